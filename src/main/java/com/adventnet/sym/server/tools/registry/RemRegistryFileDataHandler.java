/*
 * Builds paths to per-customer registry export folders, laid out as
 * tools-data/<customer>/registry-data, and creates or deletes them. One method returns the
 * relative path with no base directory. Another prefixes the client data parent directory and
 * creates the folder on demand. The third removes one session subfolder. Every method logs its
 * exceptions instead of throwing them and returns whatever path it had built by then, which may be
 * empty.
 */
package com.adventnet.sym.server.tools.registry;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemRegistryFileDataHandler {

    /**
     * Lazily created shared instance; getInstance fills it on the first call and returns the same
     * object on every later call.
     */
    private static RemRegistryFileDataHandler remRegFileDataHandler;
    private static Logger logger = Logger.getLogger("RemRegLogger");
    final Object lockObject = new Object();

    public static RemRegistryFileDataHandler getInstance() {
        if (remRegFileDataHandler == null) {
            remRegFileDataHandler = new RemRegistryFileDataHandler();
        }
        return remRegFileDataHandler;
    }

    public String getRegExportDirectoryNoBase(Long custId){
        // The path starts empty, so the result begins with the separator: customer 5 on a
        // Unix-style system gives "/tools-data/5/registry-data".
        String registryDataPath = "";
        try {
            String fs = File.separator;
            registryDataPath = registryDataPath + fs + "tools-data" + fs + custId + fs + "registry-data";
            logger.log(Level.INFO, "Registry Backup/Export folder wihtout base directory - {0}", registryDataPath);
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "RemoteRegistryDataHandler::getRegistryExportDirectory -> Exception occured getting/creating registry folder directory :", ex);
        }
        return registryDataPath;
    }

    /**
     * Returns the absolute folder path, creating the folder first if it is missing. If the parent
     * directory lookup throws, "" is returned. If only the creation fails, the full path is still
     * returned.
     */
    public String getRegistryExportDirectory(Long custId) {
        String baseDir = "";
        try {
            baseDir = DCMetaDataUtil.getInstance().getClientDataParentDir();
            String fs = File.separator;
            baseDir = baseDir + fs + "tools-data" + fs + custId + fs + "registry-data";
            logger.log(Level.INFO, "Registry Backup/Export folder - {0}", baseDir);
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(baseDir)) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(baseDir);
            }
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "RemoteRegistryDataHandler::getRegistryExportDirectory -> Exception occured getting/creating registry folder directory :", ex);
        }
        return baseDir;
    }

    /**
     * Removes one export session folder, <resourceID>_<sessionId>, under the registry-data of the
     * resource's customer. It is a no-op if the folder does not exist, and the built path is
     * returned either way.
     */
    public String deleteRegistryExportDirectory(Long resourceID, String sessionId) {
        String baseDir = "";
        try {
            baseDir = DCMetaDataUtil.getInstance().getClientDataParentDir();
            String fs = File.separator;
            // The customer is resolved from the resource rather than passed in. The last part,
            // resource plus "_" plus session, matches the folder name RemRegistryMailManager uses,
            // e.g. resource 101 with session "7" gives ".../registry-data/101_7".
            baseDir = baseDir + fs + "tools-data" + fs + CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID) + fs + "registry-data" + fs + resourceID + "_" + sessionId;
            logger.log(Level.INFO, "Registry Export folders to be deleted - {0}", baseDir);
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(baseDir)) {
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(baseDir);
            }
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "RemoteRegistryDataHandler::deleteRegistryExportDirectory -> Exception occured deleting registry export directory :", ex);
        }
        return baseDir;
    }
}
