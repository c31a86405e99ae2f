/*
 * Writes batch payloads as JSON files under a per-data-source directory in the server's web apps
 * tree and records each file through SGCBatchProcessorDAO, then later removes processed files one
 * by one or the whole data directory. Paths are built as base directory, then data source folder,
 * then file name, and getBaseDir is protected so subclasses can change the root.
 */
package com.adventnet.sym.server.integration.servicenow.sgc.batch.util;

import com.adventnet.sym.server.integration.servicenow.logger.ServiceNowLoggerConstants;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.SGCBatchConstants;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.dao.SGCBatchProcessorDAO;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;

public class SGCBatchFileCoreUtil {

    /**
     * Writes pendingData as UTF-8 JSON text, then records the file as unposted. Returns false only
     * when path building or the write throws; the DAO call logs its own errors, so true can come
     * back even when the table entry was not saved. Because the entry is added after the write, a
     * failed write leaves no table row.
     */
    public boolean createJsonFile(final Long resourceId, final String dataSource, final JSONArray pendingData) {
        final String jsonFileName = getFileName(resourceId, dataSource);
        try {
            final String jsonFilePath = getFilePath(dataSource, jsonFileName);
            ApiFactoryProvider.getFileAccessAPI().writeFile(jsonFilePath, pendingData.toString().getBytes(StandardCharsets.UTF_8));
            ServiceNowLoggerConstants.SNOW_INTEG_LOGGER.log(Level.INFO, "Data Source - {0} | Count - {1} | JSON File - {2} has been created successfully", new Object[] {dataSource, pendingData.length(), jsonFilePath});
            SGCBatchProcessorDAO.addOrUpdateFileEntry(resourceId, dataSource, jsonFileName, pendingData.length());
            return true;
        } catch (final Exception ex) {
            ServiceNowLoggerConstants.SNOW_INTEG_LOGGER.log(Level.SEVERE, "Exception in creating {0} JSON File - {1}", new Object[] {dataSource, jsonFileName});
            return false;
        }
    }

    private String getFileName(final Long resourceId, final String dataSource) {
        // For resourceId 101 and dataSource "inv" at 1700000000000 ms this yields
        // "101-inv-1700000000000.json"; two calls for the same pair in the same millisecond
        // produce the same name.
        return resourceId + "-" + dataSource + "-" + System.currentTimeMillis() + ".json";
    }

    public String getDataSourcePath(final String dataSource) throws Exception {
        return getBaseDir() + File.separator + dataSource;
    }

    protected String getBaseDir() throws Exception {
        // The canonical path resolves links and relative parts of server.home; if that property is
        // unset, new File(null) throws NullPointerException, which the callers catch.
        return new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + SGCBatchConstants.WEB_APPS_DIR + File.separator + SGCBatchConstants.SGC_DATA_DIR;
    }

    private String getFilePath(final String dataSource, final String jsonFileName) throws Exception {
        return getDataSourcePath(dataSource) + File.separator + jsonFileName;
    }

    public void deleteProcessedFiles(final String dataSourceDir, final Set<String> processedFiles) {
        // Each deletion is attempted on its own, so one failure is logged and the remaining files
        // are still tried; processedFiles must not be null.
        for (final String fileName : processedFiles) {
            try {
                final String filePath = dataSourceDir + File.separator + fileName;
                ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.INFO, "Deleting {0} ...", filePath);
                ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
            } catch (final Exception ex) {
                ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.SEVERE, "Exception in deleting {0}", fileName);
            }
        }
    }

    /**
     * Deletes the SGC data base directory (SGCBatchConstants.SGC_DATA_DIR) together with all the data source wise
     * sub directories and JSON files inside it.
     */
    public void deleteAllFiles() {
        // Whether deleteDirectory returns false or throws, the outcome is only logged and nothing
        // reaches the caller.
        try {
            final String sgcBaseDir = getBaseDir();
            ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.INFO, "Going to delete all files in servicenow-sgc-data directory : {0}", sgcBaseDir);
            if (ApiFactoryProvider.getFileAccessAPI().deleteDirectory(sgcBaseDir)) {
                ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.INFO, "Directory : servicenow-sgc-data is deleted successfully!");
            } else {
                ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.WARNING, "Failed to delete servicenow-sgc-data directory");
            }
        } catch (final Exception ex) {
            ServiceNowLoggerConstants.SNOW_SYNC_LOGGER.log(Level.SEVERE, "Exception in deleting servicenow-sgc-data");
        }
    }
}
