package com.me.mdm.server.deploy;

import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.File;
import java.io.IOException;

/**
 * Where MDM keeps its files: the client data folders of the server, and, under the customer data folder,
 * each customer's profile files, one folder a collection.
 */
public class MDMMetaDataUtil {

    private static final String PROFILES_FOLDER = "profiles";

    public static String getClientDataParentDir() {
        try {
            return DCMetaDataUtil.getInstance().getClientDataParentDir();
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot get the client data folder", ex);
        }
    }

    public static String getClientDataDir(Long customerId) {
        try {
            return DCMetaDataUtil.getInstance().getClientDataDir(customerId);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot get the client data folder of customer " + customerId, ex);
        }
    }

    /**
     * The folder of the collection's profile files, relative to the customer data folder.
     */
    public static String mdmProfileRelativeDirPath(Long customerId, Long collectionId) {
        return relativeDir(customerId, PROFILES_FOLDER, collectionId);
    }

    /**
     * The folder, under the customer data folder, of the collection's files of the kind named; created when
     * missing.
     */
    public static String checkAndCreateMdmProfileDir(Long customerId, String folderName, Long collectionId) throws IOException {
        File dir = new File(MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + File.separator
                + relativeDir(customerId, folderName, collectionId));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create the folder " + dir);
        }
        return dir.getPath();
    }

    public static String getFileCanonicalPath(String path) throws IOException {
        return new File(path).getCanonicalPath();
    }

    private static String relativeDir(Long customerId, String folderName, Long collectionId) {
        return customerId + File.separator + folderName + File.separator + collectionId;
    }
}
