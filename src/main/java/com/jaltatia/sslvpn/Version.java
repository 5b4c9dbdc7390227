package com.jaltatia.sslvpn;

//Version exports sslvpnOnboarding Express version information back to the consuming class:
public class Version {
	public final static String versionRelease = "9.1.0.0";
	public final static String versionInteger = "9.1.0.435";
	public final static String versionString  = "9.1.0.0 build 435";
}
