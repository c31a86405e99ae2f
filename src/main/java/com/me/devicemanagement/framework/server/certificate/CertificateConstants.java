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
        String directory = getDataFolderPath(dataFolder) + File.separator + customerID + File.separator + SERVER_CERTIFICATES_FOLDER;
        return isDirectory ? directory : directory + File.separator + ROOT_CERTIFICATE_FILE;
    }

    private static String getDataFolderPath(String dataFolder) {
        return SyMUtil.getServerHomeDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + dataFolder;
    }

    /**
     * The server's own root CA (DMRootCA.crt, DMRootCA.key) and the leaf certificate it signed (server.crt) as
     * each web server reads them: beside the web server settings under conf of the server home, and under
     * nginx/conf for nginx; the root CA the agents fetch stands in client-data's server-certificates folder.
     */
    public static final String ROOT_CERT_PATH_APACHE = webServerFile("conf", ROOT_CERTIFICATE_FILE);
    public static final String ROOT_KEY_PATH_APACHE = webServerFile("conf", "DMRootCA.key");
    public static final String LEAF_CERT_PATH_APACHE = webServerFile("conf", "server.crt");
    public static final String ROOT_CERT_PATH_NGINX = webServerFile("nginx" + File.separator + "conf", ROOT_CERTIFICATE_FILE);
    public static final String ROOT_KEY_PATH_NGINX = webServerFile("nginx" + File.separator + "conf", "DMRootCA.key");
    public static final String LEAF_CERT_PATH_NGINX = webServerFile("nginx" + File.separator + "conf", "server.crt");
    public static final String SERVER_ROOT_CLIENT_DATA_PATH = getDataFolderPath("client-data") + File.separator + SERVER_CERTIFICATES_FOLDER
            + File.separator + ROOT_CERTIFICATE_FILE;

    private static String webServerFile(String folder, String fileName) {
        return SyMUtil.getServerHomeDir() + File.separator + folder + File.separator + fileName;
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
