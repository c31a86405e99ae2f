/*
 * Holds fixed settings for the scanner integration: the keystore location and passphrase used for
 * TLS to the scanner server, and named numeric family IDs.
 */
package com.me.galderel.integration.dc.vulnintegration;

import java.io.File;

public class TenableSCConstants {

	/**
	 * Read once when the class loads. If server.home is unset, concatenation turns the null into
	 * the text "null" at the start of every path below.
	 */
	public static final String DC_SERVER_HOME = System.getProperty("server.home"); 
	public static final String Tenablesc_KEYSTORE_DIR = DC_SERVER_HOME+ File.separator + "conf" +File.separator + "sslcerts";
	public static final String Tenablesc_KEYSTORE_PATH = Tenablesc_KEYSTORE_DIR + File.separator + "tenablesc.keystore";
	/**
	 * Passed with the path above to getSSLSocketFactory whenever the keystore is used.
	 */
	public static final char[] Tenablesc_KEYSTORE_PASSPHRASE="changeit".toCharArray();
	
	public static final int TENABLESC_WINDOWS_FAM_ID = 20;
	public static final int TENABLESC_WINDOWS_MICROSOFT_BULLETINS_FAM_ID = 10;
	public static final int TENABLESC_DATABASES_FAM_ID = 31 ;
	public static final int TENABLESC_MISC_FAM_ID = 23;
	public static final int TENABLESC_CENTOS_LOCAL_SECURITY_CHECK_FAM_ID = 18;
	public static final int TENABLESC_DEBIAN_LOCAL_SECURITY_CHECKS_FAM_ID = 3;
	public static final int TENABLESC_ORACLE_LINUX_LOCAL_SECURITY_CHECKS_FAM_ID = 53;
	public static final int TENABLESC_RED_HAT_LOCAL_SECURITY_CHECKS_FAM_ID = 1;
	public static final int TENABLESC_ROCKY_LINUX_LOCAL_SECURITY_CHECKS_FAM_ID = 63;
	public static final int TENABLESC_SUSE_LOCAL_SECURITY_CHECKS_FAM_ID = 8;
	public static final int TENABLESC_UBUNTU_LOCAL_SECURITY_CHECKS_FAM_ID = 14;
}
