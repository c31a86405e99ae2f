/*
 * Keeps app configuration JSON text in a shared cache, keyed by a configuration id, and falls back
 * to reading the file under the customer data parent path when the cache has no entry.
 * getAppConfigData checks the relative path with testForPathTraversal before touching the cache or
 * the disk, and puts what it read from disk back into the cache. Only strings no longer than
 * MDMFileUtil.fileSizeCacheThreshold are cached. Id -1 is never written or reset.
 * deleteAppConfigJson removes only the file, so a cached copy stays until resetAppConfigCache
 * removes it or its time-to-live ends.
 */
package com.me.mdm.server.apps.config;

import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.core.security.MDMSecurityException;
import com.me.mdm.files.MDMFileUtil;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppConfigDataUtil {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AppConfigDataUtil appConfigDataUtil = null;
    public static final String CONFIGURATION_ARRAY = "Configuration";
    public Logger logger = Logger.getLogger("MDMConfigLogger");

    public static AppConfigDataUtil getInstance() {
        if (appConfigDataUtil == null) {
            appConfigDataUtil = new AppConfigDataUtil();
        }
        return appConfigDataUtil;
    }

    /**
     * The put, get and reset methods all build their key here, so they address the same entry; for
     * example, id 42 gives "42_app_config_json".
     */
    private String getCacheKey(Long appConfigId) {
        return appConfigId.toString() + "_app_config_json";
    }

    public void putAppConfigDataToCache(Long appConfigId, String managedAppConfiguration) {
        // Id -1 is skipped, so nothing is ever cached under "-1_app_config_json".
        if (appConfigId.longValue() != -1L) {
            String cacheName = getCacheKey(appConfigId);
            writeToCache(cacheName, managedAppConfiguration);
        }
    }

    private void writeToCache(String cacheName, String managedConfiguration) {
        // The check counts characters. A configuration over the threshold is never cached, so
        // every read of it goes to disk.
        if (managedConfiguration.length() <= MDMFileUtil.fileSizeCacheThreshold.intValue()) {
            // Region 2 is also the region that getCache and removeCache use in this class. Entries
            // expire after MDMFileUtil.fileCacheTimeTTL.
            ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, managedConfiguration, 2, MDMFileUtil.fileCacheTimeTTL.intValue());
            logger.log(Level.INFO, "AppConfigData json added in cache - {0}", cacheName);
        } else {
            logger.log(Level.INFO, "AppConfigData greater than threshold - {0}", cacheName);
        }
    }

    public String getAppConfigData(Long appConfigId, String filePath) {
        String appConfigData = "";
        try {
            logger.log(Level.INFO, "Generating AppConfig json for {0}", filePath);
            // The path is checked before the cache lookup, so a rejected path never returns cached
            // data for that id.
            if (MDMFileUtil.testForPathTraversal(filePath)) {
                String cacheName = getCacheKey(appConfigId);
                appConfigData = (String)ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2);
                if (appConfigData == null) {
                    String fullFilePath = MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + File.separator + filePath;
                    // The bytes are decoded with the platform default charset.
                    appConfigData = new String(ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(fullFilePath));
                    writeToCache(cacheName, appConfigData);
                } else {
                    logger.log(Level.INFO, "File read from cache - {0}", filePath);
                }
            } else {
                throw new MDMSecurityException("PATH_TRAVERSAL", this.getClass().getName() + ".--");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while reading file content", ex);
        }
        return appConfigData;
    }

    public void deleteAppConfigJson(String filePath) throws Exception {
        // A null or empty path does nothing.
        if (!MDMStringUtils.isEmpty(filePath)) {
            // Unlike getAppConfigData, this method passes the security exception on to the caller.
            if (MDMFileUtil.testForPathTraversal(filePath)) {
                String fullFilePath = MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + File.separator + filePath;
                ApiFactoryProvider.getFileAccessAPI().deleteFile(fullFilePath);
            } else {
                throw new MDMSecurityException("PATH_TRAVERSAL", this.getClass().getName() + ".--");
            }
        }
    }

    public void resetAppConfigCache(Long appConfigId) {
        if (appConfigId.longValue() != -1L) {
            String cacheName = getCacheKey(appConfigId);
            ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName, 2);
            logger.log(Level.INFO, "Cache key {0} reset successfully", cacheName);
        }
    }
}
