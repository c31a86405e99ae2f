/*
 * Stores, locates, unpacks and reads the logs that custom-script configurations send back per
 * resource, and keeps the timestamps that decide whether a stored log may still be shown. An
 * uploaded archive lives under the customer's repository at
 * cfg/scriptlog/<collection>/<configData>/<resource>/; extractLogs unpacks the expected log file
 * beside it and deletes the archive. updateScriptLogStatus records the log path and an applied
 * time in ScriptConfigLogs, and the read paths (getLogContents, getLogFile, getViewLogHTML) all go
 * through getLogFilePathDB. That method hides the path unless its stored time matches the newest
 * agent applied time in AppliedConfigHistory, or a view-log mode applies, so updateACHTable and
 * updateScriptLogStatus should receive the same applied time.
 */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stateless helper; every member is static and the only shared state is the loggers and constants.
 */
public class ScriptLogUtil {

    /**
     * Named logger shared by the lookup and timestamp methods; other methods log through a logger
     * named after this class instead.
     */
    private static Logger logger = Logger.getLogger("ConfigLogger");
    /**
     * Marker stored in SCRIPT_LOG_PATH in place of a real path; readers compare it
     * case-insensitively and never open it as a file.
     */
    public static final String FILE_SIZE_EXCEEDED = "fileSizeExceeded";
    public static final String FILE_SIZE_NORMAL = "fileSizeMatched";
    /**
     * Companion marker for an empty log; treated like FILE_SIZE_EXCEEDED except for the message
     * shown by getViewLogHTML.
     */
    public static final String FILE_SIZE_EMPTY = "fileSizeZero";
    /**
     * Name of the entry that extractLogs expects inside the archive; the returned path assumes
     * extraction produced exactly this file.
     */
    public static final String SCRIPT_FILE_NAME = "dcCustomScriptStream.log";

    /**
     * The result ends with a separator so callers can append path segments directly.
     */
    public static String getLogDirectory(Long customerId) {
        String logDir = DCMetaDataUtil.getInstance().getClientDataRepocitoryDirAbsolute(customerId) + File.separator + "cfg" + File.separator + "scriptlog" + File.separator;
        return logDir;
    }

    /**
     * Expects customerId, resourceId and configDataID as Long and name as String in the
     * Properties; a different type fails the casts. Creates the resource directory as a side
     * effect. Example: collection 5, configData 7, resource 9, name "abc" on a platform other than
     * 1 gives <logDir>5/7/9/abc.zip.
     */
    public static String getLogAbsoluteFilename(Properties logProps) throws Exception {
        Long customerId = (Long) logProps.get("customerId");
        Long resourceId = (Long) logProps.get("resourceId");
        Long configDataID = (Long) logProps.get("configDataID");
        String name = (String) logProps.get("name");
        // The collection and its platform are derived from the configuration data, not taken from
        // the caller.
        Long collectionID = ConfigUtil.getCollectionId(configDataID);
        int platform = CollectionUtil.getCollectionPlatForm(collectionID);
        String logDir = getLogDirectory(customerId);
        logDir += collectionID + File.separator + configDataID + File.separator + resourceId + File.separator;
        if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(logDir)) {
            ApiFactoryProvider.getFileAccessAPI().createDirectory(logDir);
        }
        String filename = name;
        // platform 1 uploads its logs as 7z, others as zip
        if (platform == 1) {
            filename += ".7z";
        } else {
            filename += ".zip";
        }

        // The name is checked only after the extension is appended, and an exception is thrown
        // before any path is returned.
        if (FileUploadUtil.hasVulnerabilityInFileName(filename)) {
            throw new Exception("contains vulnerability in file name");
        }
        String absFileName = logDir + filename;
        return absFileName;
    }

    /**
     * Parent of every configData/resource log folder of one collection; clearLogs deletes at this
     * level.
     */
    public static String getCollectionLogDirectory(Long customerId, Long collectionId) {
        String logDir = getLogDirectory(customerId);
        logDir += collectionId + File.separator;
        return logDir;
    }

    /**
     * Upsert keyed on configDataID plus resourceId. STATUS_VERSION stores appliedTime, and
     * getLogFilePathDB later compares it with the newest AGENT_APPLIED_TIME, so the value must
     * match what goes into AppliedConfigHistory for the log to stay visible. Any failure is logged
     * and swallowed.
     */
    public static void updateScriptLogStatus(Long configDataID, Long resourceId, Long appliedTime, String filePath) {

        try {
            Criteria configCriteria = new Criteria(new Column("ScriptConfigLogs", "CONFIG_DATA_ID"), configDataID, QueryConstants.EQUAL);
            Criteria resourceCriteria = new Criteria(new Column("ScriptConfigLogs", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            Criteria criteria = configCriteria.and(resourceCriteria);
            // Count of existing rows for this pair decides between inserting a new row and
            // updating the first existing one.
            int count = DBUtil.getRecordCount("ScriptConfigLogs", "SCRIPT_LOG_PATH", criteria);
            if (count == 0) {
                DataObject logDO = DataAccess.constructDataObject();
                Row row = new Row("ScriptConfigLogs");
                row.set("CONFIG_DATA_ID", configDataID);
                row.set("RESOURCE_ID", resourceId);
                row.set("SCRIPT_LOG_PATH", filePath);
                row.set("STATUS_VERSION", appliedTime);
                logDO.addRow(row);
                SyMUtil.getPersistence().add(logDO);
            } else {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptConfigLogs"));
                query.addSelectColumn(new Column(null, "*"));
                query.setCriteria(criteria);
                DataObject logDO = SyMUtil.getPersistence().get(query);
                Row row = logDO.getFirstRow("ScriptConfigLogs");
                row.set("SCRIPT_LOG_PATH", filePath);
                row.set("STATUS_VERSION", appliedTime);
                logDO.updateRow(row);
                SyMUtil.getPersistence().update(logDO);
            }

        } catch (Exception ex) {
            Logger.getLogger(ScriptLogUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The platform argument is used only for the temp-file extension; the archive path itself uses
     * the platform derived in getLogAbsoluteFilename. Returns null when no archive exists or when
     * extraction throws before the destination is set.
     */
    public static String extractLogs(Properties logProps, int platform) throws Exception {
        String absFileName = getLogAbsoluteFilename(logProps);
        String destFile = null;
        File file = null;
        try {
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(absFileName)) {
                // In SAS mode the archive is copied to a local temp file named with the current
                // millisecond time, because the sanitizer works on a java.io.File.
                if (CustomerInfoUtil.isSAS()) {
                    String fileName = "";
                    if (platform == 1) {
                        fileName = System.currentTimeMillis() + "_script" + ".7z";
                    } else {
                        fileName = System.currentTimeMillis() + "_script" + ".zip";
                    }
                    file = writeTempFile(fileName, absFileName);
                } else {
                    // Outside SAS the archive itself is extracted, so the finally block removes it
                    // even when extraction fails.
                    file = new File(absFileName);
                }
                // Extraction goes into the same resource folder as the archive, which is where the
                // returned path points.
                String destnDir = new File(absFileName).getParent();

                // The sanitizer rule reuses the default rule's name and action and adds its own
                // limits plus an allowed-extension list containing only "log".
                ZipSanitizerRule defaultRule = new ZipSanitizerRule();
                ZipSanitizerRule zipSanitizerRule = new ZipSanitizerRule(defaultRule.getName(), defaultRule.getAction(),
                        4096L, 1, 1, Arrays.asList("log"), null, null, null);

                ZSecZipSanitizer.extractToFolder(zipSanitizerRule, file, new File(destnDir), true);
                destFile = destnDir + java.io.File.separator + SCRIPT_FILE_NAME;
                // The archive is removed once extracted, so a second call for the same properties
                // finds nothing and returns null.
                ApiFactory.getFileAccessAPI().deleteFile(absFileName);

                // In SAS mode the extracted local file is pushed back through the file-access API
                // and the local copy is deleted.
                if (CustomerInfoUtil.isSAS()) {
                    InputStream inputStream = new FileInputStream(destFile);
                    ApiFactory.getFileAccessAPI().writeFile(destFile, inputStream);
                    new File(destFile).delete();
                }
            }

        } catch (Exception ex) {
            Logger.getLogger(ScriptLogUtil.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (file != null && file.exists()) {
                file.delete();
            }
        }

        return destFile;
    }

    /**
     * Returns null when there is no visible path or when the stored value is one of the size
     * markers; otherwise returns one list entry per line of the log.
     */
    public static List getLogContents(Long configDataID, Long resourceId) throws Exception {
        String file_path = getLogFilePathDB(configDataID, resourceId);
        List fileContent = null;
        if (file_path != null && !file_path.equalsIgnoreCase(FILE_SIZE_EXCEEDED) && !file_path.equalsIgnoreCase(FILE_SIZE_EMPTY)) {
            fileContent = getFileContents(file_path);
        }
        return fileContent;
    }

    /**
     * A null path from the lookup makes the comparison throw, and the catch turns that into the
     * same DCAPIException used for the size markers, so callers see one error for every unusable
     * case.
     */
    public static String getLogFile(Long configDataID, Long resourceId) throws DCAPIException {
        String file_path = getLogFilePathDB(configDataID, resourceId);
        try {
            if (file_path.equalsIgnoreCase(FILE_SIZE_EXCEEDED) || file_path.equalsIgnoreCase(FILE_SIZE_EMPTY)) {
                logger.log(Level.INFO, "custom script log file size is  exceeded or empty for configDataId : " + configDataID + " resourceId : " + resourceId);
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
            }
            return file_path;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error occured while fetching custom script log file for configDataId : " + configDataID + " resourceId : " + resourceId, ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }

    }

    /**
     * Reads through the file-access API with the platform default charset and rethrows any failure
     * after logging it.
     */
    private static List getFileContents(String file) throws Exception {
        InputStream is = null;
        BufferedReader reader = null;
        List list = new ArrayList();
        String str = null;
        try {
            is = ApiFactory.getFileAccessAPI().readFile(file);
            reader = new BufferedReader(new InputStreamReader(is));
            while ((str = reader.readLine()) != null) {
                list.add(str);
            }
        } catch (Exception e) {
            Logger.getLogger(ScriptLogUtil.class.getName()).log(Level.SEVERE, "Exception while getting file contents", e);
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
        return list;
    }

    /**
     * The customer comes from the current request context, not a parameter. The whole collection
     * folder is removed, covering every configuration and resource below it. A null collectionId
     * does nothing.
     */
    public static void clearLogs(Long collectionId) throws Exception {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        if (collectionId != null) {
            String logDir = getCollectionLogDirectory(customerId, collectionId);
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(logDir)) {
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(logDir);
            }
        }
    }

    /**
     * Writes into the given payload and returns that same object. It finds the configuration data
     * of the collection through its custom script config and then runs the path lookup. logFile is
     * set to true only when a visible path exists, and errorInFile is added only for the two size
     * markers.
     */
    public static JSONObject getViewLogHTML(Long collectionId, long resourceId, JSONObject payload) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("CfgDataToCollection"));
        query.addJoin(new Join("CfgDataToCollection", "CustomScriptConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        query.addSelectColumn(new Column("CustomScriptConfig", "CONFIG_DATA_ID"));
        DataObject configDO = SyMUtil.getPersistence().get(query);
        // Only the first matching custom script configuration of the collection is used.
        Row configRow = configDO.getFirstRow("CustomScriptConfig");
        Long configDataID = (Long) configRow.get("CONFIG_DATA_ID");

        String file_path = getLogFilePathDB(configDataID, resourceId);
        String logHTML = "";
        if (file_path != null) {
            payload.put("logFile", true);
            if (file_path.equalsIgnoreCase(FILE_SIZE_EXCEEDED) || file_path.equalsIgnoreCase(FILE_SIZE_EMPTY)) {
                String infoText = "";
                if (file_path.equalsIgnoreCase(FILE_SIZE_EXCEEDED)) {
                    infoText = "Log stream is larger than 2MB";
                } else {
                    infoText = I18N.getMsg("dc.conf.csconfig.no_log_data", new Object[0]);
                }
                payload.put("errorInFile", infoText);
            }
        }

        return payload;
    }

    /**
     * Returns null when no ScriptConfigLogs row exists. When view-log mode is off, it also returns
     * null when the pair has no AppliedConfigHistory time or when that time differs from the
     * stored STATUS_VERSION. Example: STATUS_VERSION 1000 with newest applied time 1000 keeps the
     * path; 1200 clears it. If an exception occurs after the path was read, that path is returned.
     */
    private static String getLogFilePathDB(Long configDataID, Long resourceId) {
        String filePath = null;
        boolean isTimeUpdateNeeded = false;
        boolean isViewLogEnable = false;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ScriptConfigLogs"));
            Criteria configDataCriteria = new Criteria(new Column("ScriptConfigLogs", "CONFIG_DATA_ID"), configDataID, QueryConstants.EQUAL);
            Criteria resourceCriteria = new Criteria(new Column("ScriptConfigLogs", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            Criteria criteria = configDataCriteria.and(resourceCriteria);

            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(criteria);
            DataObject logDO = SyMUtil.getPersistence().get(query);
            if (!logDO.containsTable("ScriptConfigLogs")) {
                return filePath;
            }
            Row logRow = logDO.getFirstRow("ScriptConfigLogs");
            Long receivedTime = (Long) logRow.get("STATUS_VERSION");
            filePath = (String) logRow.get("SCRIPT_LOG_PATH");

            Criteria configDataCrit = new Criteria(new Column("AppliedConfigHistory", "CONFIG_DATA_ID"), configDataID, QueryConstants.EQUAL);
            Criteria resourceCrit = new Criteria(new Column("AppliedConfigHistory", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            Criteria crit = configDataCrit.and(resourceCrit);
            // Uses the maximum AGENT_APPLIED_TIME over all history rows for the pair, so only the
            // newest application can validate the log.
            Long appliedTime = (Long) DBUtil.getMaxOfValue("AppliedConfigHistory", "AGENT_APPLIED_TIME", crit);

            // View-log mode needs both the global log-post setting and the per-configuration
            // check; when it holds, the time comparison is skipped entirely.
            isTimeUpdateNeeded = ConfigurationUtil.isLogPostOfScriptEnabled();

            if (isTimeUpdateNeeded) {
                isViewLogEnable = isTimeUpdationNeeded(configDataID);
            }
            if (!isViewLogEnable) {
                if (appliedTime == null) {
                    filePath = null;
                } else if (appliedTime.compareTo(receivedTime) != 0) {
                    filePath = null;
                }
                logger.log(Level.INFO, "filePath {0}", filePath);
                return filePath;
            } else {
                logger.log(Level.INFO, " Inside isViewLogEnable filePath {0}", filePath);
                return filePath;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception Occurred while getting getLogFilePathDB", ex);
            return filePath;
        }
    }

    /**
     * The temp file is created relative to the JVM working directory; deleteOnExit is a fallback
     * in case the caller's cleanup does not run. The copy uses 4096-byte chunks and closes both
     * streams even on failure.
     */
    public static File writeTempFile(String fileName, String absFilName) throws Exception {
        File file = new File(fileName);
        file.deleteOnExit();
        FileOutputStream fileoutPutStream = null;
        InputStream fileInputStream = null;
        try {
            fileoutPutStream = new FileOutputStream(file);
            fileInputStream = ApiFactory.getFileAccessAPI().getInputStream(absFilName);
            byte[] bytes = new byte[4096];
            int temp;
            while ((temp = fileInputStream.read(bytes, 0, bytes.length)) != -1) {
                fileoutPutStream.write(bytes, 0, temp);
            }
        } finally {
            if (fileoutPutStream != null) {
                fileoutPutStream.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
        return file;
    }

    /**
     * Returns true only for the exact CONFIG_ID, ENABLE_LOGGING and SCRIPT_EXEC_TYPE combination
     * tested below. Missing rows leave the values at 0, which never match, and any exception also
     * yields false.
     */
    public static boolean isTimeUpdationNeeded(Long configDataID) throws DataAccessException {
        int ConfigId = 0, exe_frequency = 0, enable_logging = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomScriptConfig"));
            Join join = new Join("CustomScriptConfig", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);

            Criteria criteria = new Criteria(Column.getColumn("CustomScriptConfig", "CONFIG_DATA_ID"), configDataID, QueryConstants.EQUAL);
            query.addSelectColumn(new Column("CustomScriptConfig", "CONFIG_DATA_ID"));
            query.addSelectColumn(new Column("CustomScriptConfig", "ENABLE_LOGGING"));
            query.addSelectColumn(new Column("CustomScriptConfig", "SCRIPT_EXEC_TYPE"));
            query.addSelectColumn(new Column("ConfigData", "CONFIG_DATA_ID"));
            query.addSelectColumn(new Column("ConfigData", "CONFIG_ID"));
            query.addJoin(join);
            query.setCriteria(criteria);
            DataObject adminDO = SyMUtil.getPersistence().get(query);

            if (adminDO == null || adminDO.isEmpty()) {
                return false;
            }
            // Only the first row of each table is read; the criteria select a single configuration
            // data id.
            Iterator iterator = adminDO.getRows("ConfigData");
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                ConfigId = (Integer) row.get("CONFIG_ID");
            }

            iterator = adminDO.getRows("CustomScriptConfig");
            if (iterator.hasNext()) {
                Row row1 = (Row) iterator.next();
                exe_frequency = (Integer) row1.get("SCRIPT_EXEC_TYPE");
                enable_logging = (Integer) row1.get("ENABLE_LOGGING");
            }
            // only config 815 with logging enabled and execution type 0, 3 or 4 qualifies
            if ((ConfigId == 815) && (enable_logging == 1) && (exe_frequency == 4 || exe_frequency == 0 || exe_frequency == 3)) {
                return true;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error Occurred while getting isTimeUpdationNeeded", ex);
        }
        return false;
    }

    /**
     * Sets APPLIED_TIME to logTime and AGENT_APPLIED_TIME to appliedTime on the first row for the
     * collection and resource. Nothing is written when no row matches, and errors are logged at
     * INFO and swallowed.
     */
    public static void updateCollnToResTable(Long collectionId, Long resourceId, Long logTime, Long appliedTime) throws DataAccessException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CollnToResources"));

            Criteria collectionCriteria = new Criteria(new Column("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
            Criteria resourceCriteria = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            Criteria criteria = collectionCriteria.and(resourceCriteria);

            query.setCriteria(criteria);
            query.addSelectColumn(new Column("CollnToResources", "COLLECTION_ID"));
            query.addSelectColumn(new Column("CollnToResources", "RESOURCE_ID"));

            DataObject adminDO = SyMUtil.getPersistence().get(query);
            if (adminDO != null && !adminDO.isEmpty()) {
                Row row = adminDO.getRow("CollnToResources");
                row.set("APPLIED_TIME", logTime);
                row.set("AGENT_APPLIED_TIME", appliedTime);
                adminDO.updateRow(row);
                SyMUtil.getPersistence().update(adminDO);
            }
            // Logged whether or not a row was found.
            logger.log(Level.INFO, "ScriptLogUtil -> updateCollnToResTable DB updated");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error Occurred while updating time in collnToRes table", e);
        }
    }

    /**
     * Finds history through UpdatedConfigHistory, because the criteria filter on that table's
     * configuration and resource columns. Only the first joined AppliedConfigHistory row is
     * updated. Its AGENT_APPLIED_TIME is the value getLogFilePathDB later maximises and compares
     * with STATUS_VERSION.
     */
    public static void updateACHTable(Long configDataID, Long resourceId, Long logTime, Long appliedTime) throws DataAccessException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AppliedConfigHistory"));
            Join join = new Join("AppliedConfigHistory", "UpdatedConfigHistory", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.INNER_JOIN);

            Criteria configCriteria = new Criteria(new Column("UpdatedConfigHistory", "CONFIG_DATA_ID"), configDataID, QueryConstants.EQUAL);
            Criteria resourceCriteria = new Criteria(new Column("UpdatedConfigHistory", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            Criteria criteria = configCriteria.and(resourceCriteria);

            query.addJoin(join);
            query.setCriteria(criteria);
            query.addSelectColumn(new Column("AppliedConfigHistory", "HISTORY_ID"));
            query.addSelectColumn(new Column("UpdatedConfigHistory", "HISTORY_ID"));
            query.addSelectColumn(new Column("UpdatedConfigHistory", "CONFIG_DATA_ID"));
            query.addSelectColumn(new Column("UpdatedConfigHistory", "RESOURCE_ID"));

            DataObject adminDO = SyMUtil.getPersistence().get(query);
            if (adminDO != null && !adminDO.isEmpty()) {
                // getRow takes the first AppliedConfigHistory row; when several histories match,
                // the others keep their old times.
                Row row = adminDO.getRow("AppliedConfigHistory");
                row.set("APPLIED_TIME", logTime);
                row.set("AGENT_APPLIED_TIME", appliedTime);
                adminDO.updateRow(row);
                SyMUtil.getPersistence().update(adminDO);
            }
            logger.log(Level.INFO, "ScriptLogUtil -> updateACHTable DB updated");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error Occurred while updating time in ACH Table", e);
        }
    }
}
