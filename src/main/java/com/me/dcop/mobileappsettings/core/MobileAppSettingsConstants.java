/*
 * Keys of the mobile app settings page map, the fixed https mode value, and the property names
 * read from the NAT configuration.
 */
package com.me.dcop.mobileappsettings.core;

public class MobileAppSettingsConstants {
	public static final String USER_NAME = "userName";
	public static final String SERVER_MODE = "serverMode";
	public static final String LOGIN_QR_CODE = "loginQrCode";
	public static final String HTTPS = "https";
	public static final String FQDN_NAME = "serverFQDNName";
	public static final String WEBSERVER_PORT = "webserverPort";
	public static final String NAT_ADDRESS = "NAT_ADDRESS";
	public static final String NAT_HTTPS_PORT = "NAT_HTTPS_PORT";
}
