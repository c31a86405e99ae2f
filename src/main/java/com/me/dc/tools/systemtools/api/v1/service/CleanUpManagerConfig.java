/*
 * Converts a system tool's option settings between a camelCase form map and persisted rows, in
 * both directions. setConfigProps stores each instance's map; getDataObject then walks an array of
 * such instances and, under one SystemToolConfigData row linked to the existing ConfigData row,
 * writes one SystemToolConfigParams row per map entry with its name turned to upper snake case,
 * plus a random SEQUENCE_INDEX row. populateConfigDetails reverses this, turning stored names back
 * to camelCase and typing each value as a string or a Boolean. The two static maps, shared by all
 * instances, drive both name conversions.
 */
package com.me.dc.tools.systemtools.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.systemtools.core.SystemTools;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CleanUpManagerConfig implements SystemTools
{

    private static Logger logger;
    private static final String TOOL_DETAILS = "toolDetails";
    /**
     * Holds the map passed to setConfigProps by reference, not as a copy; getDataObject reads it
     * from every instance in its array, so setConfigProps must have run on each one first or the
     * entry loop fails on a null map.
     */
    private LinkedHashMap toolDetails;
    private Long customerId;
    /**
     * Maps stored upper snake case parameter names to camelCase form keys; CAM_CASE_TO_CAPS holds
     * the same pairs reversed, so a new option must be added to both or one direction of the
     * conversion fails.
     */
    private static final Map CAPS_TO_CAM_CASE;
    private static final Map CAM_CASE_TO_CAPS;

    public CleanUpManagerConfig(){
        this.customerId = -1L;
    }

    /**
     * Rejects an empty map with CONFIG_FORM_INPUT_MISSING before anything is stored, so a
     * successful call leaves toolDetails non-empty.
     */
    @Override
    public void setConfigProps(final LinkedHashMap configHash, final Properties configProps) throws DCAPIException{
        if(configHash.isEmpty()){
            CleanUpManagerConfig.logger.log(Level.SEVERE, "Config Input fields missing for Scheduler Config...");
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
        }
        toolDetails = (configHash.isEmpty() ? null : configHash);
    }

    /**
     * Builds one SystemToolConfigData row for the CONFIG_DATA_ID of the first ConfigData row
     * already in dataObject, then adds parameter rows under it for every instance in
     * configDetails, so all instances share a single data row. Every element must be a
     * CleanUpManagerConfig; any other type, a missing ConfigData row or a failure while adding
     * rows ends as SyMException 1001 from the catch below.
     */
    @Override
    public DataObject getDataObject(final SystemTools[] configDetails, DataObject dataObject) throws SyMException, DataAccessException{
        try{
            final int length = configDetails.length;
            final Row configData = dataObject.getFirstRow("ConfigData");
            final Object configDataID = configData.get("CONFIG_DATA_ID");
            final Row sysToolCfgDataRow = this.getConfigDataItemRow(configDataID);
            dataObject.addRow(sysToolCfgDataRow);
            for (int i = 0; i < length; ++i) {
                final CleanUpManagerConfig cleanUpManagerConfig = (CleanUpManagerConfig)configDetails[i];
                final LinkedHashMap toolsDetails = cleanUpManagerConfig.toolDetails;
                final Iterator it = toolsDetails.entrySet().iterator();
                while (it.hasNext()) {
                    final Map.Entry entry = (Map.Entry)it.next();
                    final String mapKey = (String)entry.getKey();
                    final String property = mapKey;
                    // A null value in the map throws here on toString, which the catch turns into
                    // SyMException 1001.
                    final String value = String.valueOf(toolsDetails.get(mapKey).toString());
                    if(value != null){
                        final Row cfgParamsRow = new Row("SystemToolConfigParams");
                        cfgParamsRow.set("SYSTOOL_DATA_ID", sysToolCfgDataRow.get("SYSTOOL_DATA_ID"));
                        // A key missing from CAM_CASE_TO_CAPS gives null and throws on toString,
                        // so only known camelCase keys can be saved; for example ssRecycleBin is
                        // stored as SS_RECYCLE_BIN.
                        cfgParamsRow.set("PARAM_NAME", CleanUpManagerConfig.CAM_CASE_TO_CAPS.get(property).toString());
                        cfgParamsRow.set("PARAM_VALUE", value);
                        dataObject.addRow(cfgParamsRow);
                        CleanUpManagerConfig.logger.log(Level.FINEST, "SysToolConfigParams Row constructed for {0}...", property);
                    }
                }
            }
            // Every saved configuration also gets a random sequence index
            final Row cfgParamsRow = new Row("SystemToolConfigParams");
            cfgParamsRow.set("SYSTOOL_DATA_ID", sysToolCfgDataRow.get("SYSTOOL_DATA_ID"));
            cfgParamsRow.set("PARAM_NAME", "SEQUENCE_INDEX");
            // Both ends are inclusive, so the stored index is one of the 1112 values 4444 to 5555.
            // If an input map already held sequenceIndex, this adds a second SEQUENCE_INDEX row.
            final int randomInt = this.pickNumberInRange(4444, 5555);
            cfgParamsRow.set("PARAM_VALUE", String.valueOf(randomInt));
            dataObject.addRow(cfgParamsRow);
            CleanUpManagerConfig.logger.log(Level.FINEST, "SysToolConfigParams Row constructed for SEQUENCE_INDEX...");
        }catch (Exception ex) {
            // Any failure, including a ClassCastException from the array or a DataAccessException,
            // is logged and rethrown as SyMException 1001, so callers see one error type.
            CleanUpManagerConfig.logger.log(Level.SEVERE, "Caught exception while constructing DO for CleanUpManager Config.", ex);
            throw new SyMException(1001, ex);
        }
        return dataObject;
    }

    /**
     * Reads every SystemToolConfigData row in dataObject and, for each, the SystemToolConfigParams
     * rows with the same SYSTOOL_DATA_ID, merging them all into one map; when several rows carry
     * the same name, the one read last wins. No data rows yields an empty map.
     */
    @Override
    public LinkedHashMap populateConfigDetails(final DataObject dataObject) throws SyMException, DataAccessException{
        final LinkedHashMap cmHash = new LinkedHashMap();
        final String tableName = "SystemToolConfigData";
        try {
            final Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                final Row row = (Row)iterator.next();
                final Long sysToolDataID = (Long)row.get("SYSTOOL_DATA_ID");
                final Criteria criteria = new Criteria(Column.getColumn("SystemToolConfigParams", "SYSTOOL_DATA_ID"), sysToolDataID, QueryConstants.EQUAL);
                final Iterator it = dataObject.getRows("SystemToolConfigParams", criteria);
                while (it.hasNext()) {
                    final Row sysToolRow = (Row)it.next();
                    // A PARAM_NAME not in CAPS_TO_CAM_CASE gives a null property, which throws on
                    // the equals call below and surfaces as SyMException 1001.
                    final String property = (String)CleanUpManagerConfig.CAPS_TO_CAM_CASE.get((String)sysToolRow.get("PARAM_NAME"));
                    final String value = (String)sysToolRow.get("PARAM_VALUE");
                    // Storage sense settings keep their string values; all other options are flags
                    if (property.equals("sequenceIndex") || property.equals("ssTemporaryFiles") || property.equals("ssDownloadFiles") || property.equals("ssRecycleBin") || property.equals("ssSchedulerFrequency")) {
                        if (property.equals("sequenceIndex")) {
                            // The random index written by getDataObject is dropped here, so it
                            // never appears in the returned map.
                            continue;
                        }
                        cmHash.put(property, value);
                    }
                    else {
                        // Boolean.valueOf yields true only for the text true in any letter case;
                        // any other stored text, including null, becomes false.
                        cmHash.put(property, Boolean.valueOf(value));
                    }
                }
            }
        }
        catch (final Exception exp) {
            CleanUpManagerConfig.logger.log(Level.WARNING, "Caught DataAccessException while populating DO for CleanUpManager Configuration.", exp);
            throw new SyMException(1001, exp);
        }
        return cmHash;
    }

    /**
     * Returns a uniformly chosen int from aLowerLimit to aUpperLimit inclusive. When the lower
     * limit is not below the upper one it only logs a warning and carries on: equal limits return
     * that limit, and reversed limits such as 10 and 5 give a range of -4, a truncated product of
     * -3 to 0, and a result from 7 to 10.
     */
    private int pickNumberInRange(final int aLowerLimit, final int aUpperLimit) {
        if (aLowerLimit >= aUpperLimit) {
            CleanUpManagerConfig.logger.log(Level.WARNING,"lower limit is greater than upper limit");
        }
        final SecureRandom generator = new SecureRandom();
        // Computed in long so a span as wide as the whole int range cannot overflow; for 4444 and
        // 5555 this is 1112.
        final long range = aUpperLimit - (long)aLowerLimit + 1L;
        // nextDouble lies in [0, 1), so truncation gives 0 up to range - 1, here 0 to 1111, and
        // adding the lower limit gives 4444 to 5555.
        final long fraction = (long)(range * generator.nextDouble());
        final int randomNumber = (int)(fraction + aLowerLimit);
        return randomNumber;
    }

    /**
     * Builds the single parent row for a save, linked to the given CONFIG_DATA_ID with
     * DEFINED_ORDER fixed at 0; its SYSTOOL_DATA_ID is not set here.
     */
    private Row getConfigDataItemRow(final Object configDataID) {
        final Row sysToolCfgDataRow = new Row("SystemToolConfigData");
        sysToolCfgDataRow.set("CONFIG_DATA_ID", configDataID);
        sysToolCfgDataRow.set("DEFINED_ORDER", Integer.valueOf(0));
        return sysToolCfgDataRow;
    }

    /**
     * Turns upper snake case into camelCase by lowercasing, splitting on underscores and
     * capitalising the first letter of each later piece, so SS_RECYCLE_BIN becomes ssRecycleBin.
     * Two underscores in a row leave an empty piece, and charAt(0) then throws
     * StringIndexOutOfBoundsException.
     */
    private String toCamelcase(String inStr) {
        inStr = inStr.toLowerCase();
        final String[] arrOfStr = inStr.split("_");
        String res = arrOfStr[0];
        for (int i = 1; i < arrOfStr.length; ++i) {
            // Subtracting the space character, code 32, turns a lowercase ASCII letter into its
            // uppercase form, as 'r' (114) to 'R' (82); digits and other characters do not map
            // this way.
            final char tmp = (char)(arrOfStr[i].charAt(0) - ' ');
            final String rem = arrOfStr[i].substring(1);
            res = res + tmp + rem;
        }
        return res;
    }

    static {
        CleanUpManagerConfig.logger = Logger.getLogger("CleanUpManagerConfig");
        // Collectors.toMap throws IllegalStateException on a repeated key, so a duplicated pair in
        // either table makes class initialisation fail.
        CAPS_TO_CAM_CASE = Stream.of(new String[][] { {"UPDATE_CLEANUP", "updateCleanup" }, {"TEMPORARY_SYNC_FILES", "temporarySyncFiles" }, {"OFFLINE_FILES", "offlineFiles" }, {"SS_RECYCLE_BIN", "ssRecycleBin" }, {"DEVICE_DRIVER_PACKAGE", "deviceDriverPackage" }, {"SETUP_LOG_FILES", "setupLogFiles" }, {"UNINSTALL_BACKUP_IMAGE", "uninstallBackupImage" }, {"TEMPORARY_OFFLINE_FILES", "temporaryOfflineFiles" }, {"WINDOWS_ERROR_REPORTING_ARCHIVE_FILES", "windowsErrorReportingArchiveFiles" }, {"WINDOWS_UPGRADE_LOG_FILES", "windowsUpgradeLogFiles" }, {"DOWNLOADED_PROGRAM_FILES", "downloadedProgramFiles" }, {"REMOTE_DESKTOP_CACHE_FILES", "remoteDesktopCacheFiles" },{"SS_DOWNLOAD_FILES", "ssDownloadFiles" }, {"CONTENT_INDEXER_CLEANER", "contentIndexerCleaner" }, {"PREVIOUS_INSTALLATIONS", "previousInstallations" }, {"WINDOWS_ESD_INSTALLATION_FILES", "windowsEsdInstallationFiles" }, {"OFFICE_SETUP_FILES", "officeSetupFiles" }, {"UPGRADE_DISCARDED_FILES", "upgradeDiscardedFiles" }, {"SS_TEMPORARY_FILES", "ssTemporaryFiles" }, {"INTERNET_CACHE_FILES", "internetCacheFiles" }, {"TEMPORARY_SETUP_FILES", "temporarySetupFiles" }, {"COMPRESS_OLD_FILES", "compressOldFiles" }, {"SS_SCHEDULER_FREQUENCY", "ssSchedulerFrequency" }, {"ACTIVE_SETUP_TEMP_FOLDERS", "activeSetupTempFolders" }, {"SYSTEM_RESTORE", "systemRestore" }, {"OFFLINE_PAGES_FILES", "offlinePagesFiles" }, {"BRANCHCACHE", "branchcache" }, {"OLD_CHKDSK_FILES", "oldChkdskFiles" }, {"SERVICE_PACK_CLEANUP", "servicePackCleanup" }, {"SYSTEM_ERROR_MINIDUMP_FILES", "systemErrorMinidumpFiles" }, {"THUMBNAIL_CACHE", "thumbnailCache" }, {"USER_FILE_VERSION", "userFileVersion" }, {"WINDOWS_ERROR_REPORTING_SYSTEM_QUEUE_FILES", "windowsErrorReportingSystemQueueFiles" }, {"RECYCLE_BIN", "recycleBin" }, {"STORAGE_SENSE_ENABLED", "storageSenseEnabled" }, {"MEMORY_DUMP_FILES", "memoryDumpFiles" }, {"TEMPORARY_FILES", "temporaryFiles" }, {"WINDOWS_DEFENDER", "windowsDefender" }, {"WINDOWS_ERROR_REPORTING_SYSTEM_ARCHIVE_FILES", "windowsErrorReportingSystemArchiveFiles" }, {"WEBCLIENT_WEBPUBLISHER_CACHE", "webclientWebpublisherCache" }, {"WINDOWS_ERROR_REPORTING_QUEUE_FILES", "windowsErrorReportingQueueFiles" }, {"SYSTEM_ERROR_MEMORY_DUMP_FILES", "systemErrorMemoryDumpFiles" }, { "SEQUENCE_INDEX", "sequenceIndex"} })
                .collect(Collectors.toMap(data -> data[0], data -> data[1]));
        CAM_CASE_TO_CAPS = Stream.of(new String[][] { {"updateCleanup", "UPDATE_CLEANUP" }, {"temporarySyncFiles", "TEMPORARY_SYNC_FILES" }, {"offlineFiles", "OFFLINE_FILES" }, {"ssRecycleBin", "SS_RECYCLE_BIN" }, {"deviceDriverPackage", "DEVICE_DRIVER_PACKAGE" }, {"setupLogFiles", "SETUP_LOG_FILES" }, {"uninstallBackupImage", "UNINSTALL_BACKUP_IMAGE" }, {"temporaryOfflineFiles", "TEMPORARY_OFFLINE_FILES" }, {"windowsErrorReportingArchiveFiles", "WINDOWS_ERROR_REPORTING_ARCHIVE_FILES" }, {"windowsUpgradeLogFiles", "WINDOWS_UPGRADE_LOG_FILES" }, {"downloadedProgramFiles", "DOWNLOADED_PROGRAM_FILES" }, {"remoteDesktopCacheFiles", "REMOTE_DESKTOP_CACHE_FILES" },{"ssDownloadFiles", "SS_DOWNLOAD_FILES" }, {"contentIndexerCleaner", "CONTENT_INDEXER_CLEANER" }, {"previousInstallations", "PREVIOUS_INSTALLATIONS" }, {"windowsEsdInstallationFiles", "WINDOWS_ESD_INSTALLATION_FILES" }, {"officeSetupFiles", "OFFICE_SETUP_FILES" }, {"upgradeDiscardedFiles", "UPGRADE_DISCARDED_FILES" }, {"ssTemporaryFiles", "SS_TEMPORARY_FILES" }, {"internetCacheFiles", "INTERNET_CACHE_FILES" }, {"temporarySetupFiles", "TEMPORARY_SETUP_FILES" }, {"compressOldFiles", "COMPRESS_OLD_FILES" }, {"ssSchedulerFrequency", "SS_SCHEDULER_FREQUENCY" }, {"activeSetupTempFolders", "ACTIVE_SETUP_TEMP_FOLDERS" }, {"systemRestore", "SYSTEM_RESTORE" }, {"offlinePagesFiles", "OFFLINE_PAGES_FILES" }, {"branchcache", "BRANCHCACHE" }, {"oldChkdskFiles", "OLD_CHKDSK_FILES" }, {"servicePackCleanup", "SERVICE_PACK_CLEANUP" }, {"systemErrorMinidumpFiles","SYSTEM_ERROR_MINIDUMP_FILES" }, {"thumbnailCache", "THUMBNAIL_CACHE" }, {"userFileVersion","USER_FILE_VERSION" },{"windowsErrorReportingSystemQueueFiles", "WINDOWS_ERROR_REPORTING_SYSTEM_QUEUE_FILES" }, {"recycleBin", "RECYCLE_BIN" }, {"storageSenseEnabled", "STORAGE_SENSE_ENABLED" }, {"memoryDumpFiles", "MEMORY_DUMP_FILES" }, {"temporaryFiles", "TEMPORARY_FILES" }, {"windowsDefender", "WINDOWS_DEFENDER" }, {"windowsErrorReportingSystemArchiveFiles", "WINDOWS_ERROR_REPORTING_SYSTEM_ARCHIVE_FILES" }, {"webclientWebpublisherCache", "WEBCLIENT_WEBPUBLISHER_CACHE" }, {"windowsErrorReportingQueueFiles", "WINDOWS_ERROR_REPORTING_QUEUE_FILES" }, {"systemErrorMemoryDumpFiles", "SYSTEM_ERROR_MEMORY_DUMP_FILES" }, { "sequenceIndex", "SEQUENCE_INDEX"} })
                .collect(Collectors.toMap(data -> data[0], data -> data[1]));
    }
}
