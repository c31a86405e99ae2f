package com.me.devicemanagement.framework.server.certificate;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;

/**
 * Where a customer's root CA (DMRootCA.crt and its key) is kept: its server copy under server-data, and the copy the
 * agents fetch under client-data, in the customer's server-certificates folder beside the secure communication details.
 */
public class CertificateConstants {

    public static final String ROOT_CERTIFICATE_FILE = "DMRootCA.crt";
    static final String SERVER_CERTIFICATES_FOLDER = "server-certificates";

    /** The folder of the customer's root CA and key on the server, or with isDirectory false the certificate file. */
    public static String getCxRootCertServerDataPath(Long customerID, boolean isDirectory) {
        return getCxRootCertPath("server-data", customerID, isDirectory);
    }

    /** The folder of the customer's root CA the agents fetch, or with isDirectory false the certificate file. */
    public static String getCxRootCertClientDataPath(Long customerID, boolean isDirectory) {
        return getCxRootCertPath("client-data", customerID, isDirectory);
    }

    private static String getCxRootCertPath(String dataFolder, Long customerID, boolean isDirectory) {
        String directory = SyMUtil.getServerHomeDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator
                + dataFolder + File.separator + customerID + File.separator + SERVER_CERTIFICATES_FOLDER;
        return isDirectory ? directory : directory + File.separator + ROOT_CERTIFICATE_FILE;
    }

    public static final String DS_LEAF_CERTIFICATE_FILE = "DSLeaf.crt";
    static final String DS_CERTIFICATES_FOLDER = "ds";

    /**
     * The folder of the leaf certificate issued (by the customer's root CA) to the distribution
     * server of the remote office, on the server: server-certificates/ds/&lt;branch office id&gt;
     * under the customer's server-data; with isDirectory false the certificate file
     * (DS_LEAF_CERTIFICATE_FILE) in it.
     */
    public static String getDSLeafCertServerDataPath(long customerID, long branchOfficeID, boolean isDirectory) {
        String directory = getCxRootCertServerDataPath(customerID, true) + File.separator + DS_CERTIFICATES_FOLDER + File.separator + branchOfficeID;
        return isDirectory ? directory : directory + File.separator + DS_LEAF_CERTIFICATE_FILE;
    }
}
