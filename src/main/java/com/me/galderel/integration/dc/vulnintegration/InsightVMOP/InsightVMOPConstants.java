/*
 * Shared paths and literals for the API code: the location of the keystore under the server.home
 * property's conf/sslcerts directory, its passphrase, and the exception message that createReports
 * matches. An unset server.home turns the path prefix into "null".
 */
package com.me.galderel.integration.dc.vulnintegration.InsightVMOP;

import java.io.File;

public class InsightVMOPConstants {

    public static final String DC_SERVER_HOME = System.getProperty("server.home");
    public static final String INSIGHTVM_OP_KEYSTORE_DIR = DC_SERVER_HOME + File.separator + "conf" + File.separator + "sslcerts";
    public static final String INSIGHTVM_OP_KEYSTORE_PATH = INSIGHTVM_OP_KEYSTORE_DIR + File.separator + "insightvm_OP.keystore";
    public static final char[] INSIGHTVM_OPKEYSTORE_PASSPHRASE = "insightvm".toCharArray();
    public static final String INISGHTVM_REPORT_ALREADY_EXISTS = "Report already exists";
}
