/*
 * Integer result codes for the sslvpn tools: zero means success and each other value names one
 * failure reason. SSLVPNProps.load returns SUCCESS and passes UNABLE_TO_OPEN_PROP_FILE to
 * sslvpnException. Codes are compared by value, so every number must stay unique.
 */
package com.jaltatia.sslvpn;

public class SSLVPN_RESULT {
	
	public static int SUCCESS = 0;
	public static int TEMPLATE_FILE_REQUIRED = 1;
	public static int KEY_FILE_REQUIRED = 2;
	public static int OUTPUT_FILE_REQUIRED = 3;
	public static int UNABLE_TO_OPEN_PROP_FILE = 4;
	public static int UNABLE_TO_OPEN_XML_FILE = 5;
	public static int UNABLE_TO_OPEN_KEY_FILE = 6;
	public static int UNABLE_TO_OPEN_OUTPUT_FILE = 7;
	public static int INVALID_PROP_FILE = 8;
	public static int INVALID_PROP_FILE_SERVICE_MISMATCH = 9;
	public static int INVALID_PROP_FILE_MANDITORY_FIELD_MISSING = 10;
	public static int INVALID_XML_FILE = 11;
	public static int INVALID_XML_FILE_SERVICE_MISSING = 12;
	public static int INVALID_KEY_FILE = 13;
	public static int INTERNAL_ERROR = 14;
	public static int ID_CERT_NOT_FOUND = 15;
	public static int INVALID_ID_CERT = 16;
	public static int UNABLE_TO_OPEN_INV_FILE = 17;
	public static int INVALID_INV_FILE = 18;
	
	
}
