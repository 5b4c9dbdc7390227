package com.jaltatia.sslvpn;

/**
 * Error raised by the onboarding tools, carrying its SSLVPN_RESULT code beside the message.
 */
public class sslvpnException extends Exception {

	// SSLVPN_RESULT code of the failure
	private int error;

	public sslvpnException(int error, String message) {
		super(message);
		this.error = error;
	}

	public int getError() {
		return error;
	}
}
