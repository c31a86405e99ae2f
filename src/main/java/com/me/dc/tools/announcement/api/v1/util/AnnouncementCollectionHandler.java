/*
 * Builds, persists and deploys collections of system tools, and turns each tool configuration's
 * stored parameters into one argument string for the scheduler configuration. The add and modify
 * paths share one order of steps: persist through the inherited ConfigHandler, write the tools
 * rows with updateToolsData, write the scheduler arguments with updateSchedulerArgs, then deploy.
 * The modify path also prunes configDOList before deploying. Every step reads and writes one
 * shared Properties map whose keys (collectionDO, configDOList, isTools, isModified,
 * rebootClientComputers) are filled by constructSingleConfigProps, which uses createCollectionDO
 * and its row setters to build the in-memory rows.
 */
package com.me.dc.tools.announcement.api.v1.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.announcement.api.v1.model.ToolsCommonCollection;
import com.me.dc.tools.announcement.core.ToolsCollectionUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no per-instance fields; every operation works only on the Properties map, rows or data
 * objects passed to it, so the one shared instance can serve all callers.
 */
public class AnnouncementCollectionHandler extends ConfigHandler {

    /**
     * Created lazily and assigned only inside the synchronized getInstance.
     */
    private static AnnouncementCollectionHandler colHandler = null;

    private static final Logger LOGGER = Logger.getLogger(AnnouncementCollectionHandler.class.getName());

    /**
     * Parameter names read for configuration 202, in the order their values are appended to the
     * scheduler arguments. The values are positional, so reordering or inserting a name changes
     * what the script receives. A name with no matching row adds nothing, which shifts every later
     * value. The five names STORAGE_SENSE_ENABLED, SS_SCHEDULER_FREQUENCY, SS_TEMPORARY_FILES,
     * SS_RECYCLE_BIN and SS_DOWNLOAD_FILES go into a separate "StorageSense" group.
     */
    static final String[] CLEAN_MANAGER_PARAMS = {
        "ACTIVE_SETUP_TEMP_FOLDERS", "COMPRESS_OLD_FILES", "CONTENT_INDEXER_CLEANER", "DOWNLOADED_PROGRAM_FILES", "INTERNET_CACHE_FILES", "MEMORY_DUMP_FILES",
        "OFFICE_SETUP_FILES", "OFFLINE_FILES", "OFFLINE_PAGES_FILES", "OLD_CHKDSK_FILES", "RECYCLE_BIN", "REMOTE_DESKTOP_CACHE_FILES", "SETUP_LOG_FILES",
        "SYSTEM_RESTORE", "TEMPORARY_FILES", "TEMPORARY_OFFLINE_FILES", "UNINSTALL_BACKUP_IMAGE", "WEBCLIENT_WEBPUBLISHER_CACHE", "BRANCHCACHE", "DEVICE_DRIVER_PACKAGE",
        "PREVIOUS_INSTALLATIONS", "SERVICE_PACK_CLEANUP", "SYSTEM_ERROR_MEMORY_DUMP_FILES", "SYSTEM_ERROR_MINIDUMP_FILES", "TEMPORARY_SETUP_FILES",
        "TEMPORARY_SYNC_FILES", "THUMBNAIL_CACHE", "UPDATE_CLEANUP", "UPGRADE_DISCARDED_FILES", "USER_FILE_VERSION", "WINDOWS_DEFENDER", "WINDOWS_ERROR_REPORTING_ARCHIVE_FILES",
        "WINDOWS_ERROR_REPORTING_QUEUE_FILES", "WINDOWS_ERROR_REPORTING_SYSTEM_ARCHIVE_FILES", "WINDOWS_ERROR_REPORTING_SYSTEM_QUEUE_FILES", "WINDOWS_ESD_INSTALLATION_FILES",
        "WINDOWS_UPGRADE_LOG_FILES", "SEQUENCE_INDEX", "STORAGE_SENSE_ENABLED", "SS_SCHEDULER_FREQUENCY", "SS_TEMPORARY_FILES", "SS_RECYCLE_BIN", "SS_DOWNLOAD_FILES"
    };

    /**
     * Synchronized so that two threads making the first call at the same time still share a single
     * instance.
     */
    public static synchronized AnnouncementCollectionHandler getInstance() {
        if (colHandler == null) {
            colHandler = new AnnouncementCollectionHandler();
        }
        return colHandler;
    }

    @Override
    public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException {
        try {
            LOGGER.log(Level.INFO, "$$$$$$$$$$$$$$$$$$-------Add collection of System Tools-------$$$$$$$$$$$$$$$$$$");
            collectionProps = super.persistCollection(collectionProps);
            LOGGER.log(Level.FINE, "collectionProps :{0}", new Object[]{collectionProps});
            this.updateToolsData(collectionProps);
            this.updateSchedulerArgs(collectionProps);
            collectionProps = super.deployCollection(collectionProps);
            LOGGER.log(Level.INFO, "$$$$$$$$$$$$$$$$$$-------Add collection of System Tools-------$$$$$$$$$$$$$$$$$$");
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "DataAccessException while adding system tools", ex);
            throw new SyMException(1001, ex);
        } catch (SyMException ex) {
            LOGGER.log(Level.WARNING, "SyMException while adding system tools", ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while adding system tools", ex);
            throw new SyMException(1002, ex);
        }
        return collectionProps;
    }

    @Override
    public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {
        try {
            LOGGER.log(Level.INFO, "$$$$$$$$$$$$$$$$$$-------Modify collection of System Tools-------$$$$$$$$$$$$$$$$$$");
            collectionProps = super.persistModifiedCollection(collectionProps);
            LOGGER.log(Level.FINE, "collectionProps :{0}", new Object[]{collectionProps});
            this.updateToolsData(collectionProps);
            this.updateSchedulerArgs(collectionProps);
            this.removeToolsInfo(collectionProps);
            collectionProps = super.deployCollection(collectionProps);
            LOGGER.log(Level.INFO, "$$$$$$$$$$$$$$$$$$-------Modify collection of System Tools-------$$$$$$$$$$$$$$$$$$");
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "DataAccessException while adding system tools", ex);
            throw new SyMException(1001, ex);
        } catch (SyMException ex) {
            LOGGER.log(Level.WARNING, "SyMException while adding system tools", ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while adding system tools", ex);
            throw new SyMException(1002, ex);
        }
        return collectionProps;
    }

    /**
     * Builds the argument string once from the whole list, then finds the first entry whose
     * ConfigData has CONFIG_ID 128. It stores the string in that entry's SchedulerApplnConfig
     * APPLN_ARGS, persists it, and stops. Entries without a ConfigData row are skipped. If the
     * first 128 entry has no SchedulerApplnConfig row, the method returns without writing
     * anything.
     */
    private void updateSchedulerArgs(Properties collectionProps) throws DataAccessException, SyMException, Exception {
        List configDOList = (List) collectionProps.get("configDOList");
        LOGGER.log(Level.FINE, "configDOList :{0}", new Object[]{configDOList});
        // Read as an Integer and compared with 1 in getSchedulerToolsArgs to decide whether " -r"
        // is added.
        Integer rebootVal = (Integer) collectionProps.get("rebootClientComputers");
        LOGGER.log(Level.INFO, "rebootVal :{0}", rebootVal);
        String schedArgs = this.getSchedulerToolsArgs(configDOList, rebootVal);
        LOGGER.log(Level.INFO, "schedArgs :{0}", schedArgs);
        DataObject dataObject = null;
        for (int i = 0; i < configDOList.size(); ++i) {
            dataObject = (DataObject) configDOList.get(i);
            LOGGER.log(Level.FINE, "config dataObject :{0}", new Object[]{dataObject});
            Row configDataRow = dataObject.getFirstRow("ConfigData");
            LOGGER.log(Level.INFO, "configDataRow :{0}", new Object[]{configDataRow});
            if (configDataRow == null) {
                continue;
            }
            int configID = (Integer) configDataRow.get("CONFIG_ID");
            // Only the scheduler configuration receives the combined tool arguments
            if (configID != 128) {
                continue;
            }
            if (dataObject != null) {
                Row applnRow = dataObject.getRow("SchedulerApplnConfig");
                if (applnRow != null) {
                    applnRow.set("APPLN_ARGS", schedArgs);
                    dataObject.updateRow(applnRow);
                    // The list element is replaced with the data object returned by persistence,
                    // so later steps such as deployCollection work on the persisted version.
                    dataObject = SyMUtil.getPersistence().update(dataObject);
                    configDOList.set(i, dataObject);
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Starts from the script path, adds " -r" when rebootVal is 1, then appends one or more groups
     * of the form -t "application" "params" "configDataID" for each configuration other than 128.
     * Example: reboot 1 and one configuration whose single tool row has the switch /C and another
     * parameter with value X give $AgentInstalledPath\scripts\Tools.vbs -r -t "APP" "/C X " "55",
     * where 55 is the CONFIG_DATA_ID.
     */
    private String getSchedulerToolsArgs(List configDOList, Integer rebootVal) throws SyMException {
        String schedArgs = "";
        try {
            // $AgentInstalledPath stays as a literal token in the string; nothing here replaces
            // it.
            schedArgs = "$AgentInstalledPath\\scripts\\Tools.vbs";
            if (rebootVal == 1) {
                LOGGER.log(Level.INFO, "dbRebootFlag is 1");
                schedArgs += " -r";
                LOGGER.log(Level.INFO, "schedArgs :{0}", new Object[]{schedArgs});
            }
            LOGGER.log(Level.INFO, "configDOList size :{0}", new Object[]{configDOList.size()});
            for (int i = 0; i < configDOList.size(); ++i) {
                DataObject dataObject = (DataObject) configDOList.get(i);
                LOGGER.log(Level.FINE, "config dataObject :{0}", new Object[]{dataObject});
                Row configDataRow = dataObject.getFirstRow("ConfigData");
                LOGGER.log(Level.INFO, "configDataRow :{0}", new Object[]{configDataRow});
                if (configDataRow == null) {
                    continue;
                }
                int configID = (Integer) configDataRow.get("CONFIG_ID");
                long configDataID = (long) configDataRow.get("CONFIG_DATA_ID");
                // The scheduler configuration receives the arguments, so it must not add a group
                // of its own.
                if (configID == 128) {
                    continue;
                }
                // getApplicationPath returns an empty string when its lookup throws, so the group
                // then carries an empty quoted application name instead of failing.
                String application = this.getApplicationPath(configID);
                // Configuration 202 reads its parameters by name in CLEAN_MANAGER_PARAMS order.
                // Other parameters add "1 " for true, "0 " for false and the raw value otherwise.
                // Storage names go to the second group, with true and false turned into 1 and 0.
                // Example: RECYCLE_BIN=true, TEMPORARY_FILES=false, STORAGE_SENSE_ENABLED=true and
                // SS_SCHEDULER_FREQUENCY=7 with data ID 9 give -t "APP" "1 0 " "9" -t
                // "StorageSense" 1 7 "9".
                if (configID == 202) {
                    schedArgs = schedArgs + " -t \"" + application + "\" \"";
                    String storageSenseParams = " -t \"StorageSense\" ";
                    final List paramList = Arrays.asList(CLEAN_MANAGER_PARAMS);
                    LOGGER.log(Level.INFO, "Parameters List  :{0}", paramList.toString());
                    for (final Object paramList1 : paramList) {
                        final String paramName = (String) paramList1;
                        final Criteria criteria = new Criteria(Column.getColumn("SystemToolConfigParams", "PARAM_NAME"), (String) paramList1, QueryConstants.EQUAL);
                        // Looks the name up across every SystemToolConfigParams row in this data
                        // object, not within one tool row.
                        final Row row = dataObject.getRow("SystemToolConfigParams", criteria);
                        String paramValue = "";
                        if (row != null) {
                            paramValue = (String) row.get("PARAM_VALUE");
                            if (paramName.equals("STORAGE_SENSE_ENABLED") || paramName.equals("SS_SCHEDULER_FREQUENCY") || paramName.equals("SS_RECYCLE_BIN")
                                    || paramName.equals("SS_DOWNLOAD_FILES") || paramName.equals("SS_TEMPORARY_FILES")) {
                                if (paramValue.equals("true")) {
                                    paramValue = "1";
                                } else if (paramValue.equals("false")) {
                                    paramValue = "0";
                                }
                                storageSenseParams = storageSenseParams + paramValue + " ";
                            } else if (paramValue.equals("true")) {
                                schedArgs += "1 ";
                            } else if (paramValue.equals("false")) {
                                schedArgs += 0;
                                schedArgs += " ";
                            } else {
                                schedArgs = schedArgs + paramValue + " ";
                            }
                        }
                    }
                    // Closes the quoted parameter block and adds the data ID. The storage group
                    // follows with its values unquoted, and the data ID is repeated after it.
                    schedArgs = schedArgs + "\" \"" + configDataID + "\"" + storageSenseParams + "\"" + configDataID + "\"";
                    LOGGER.log(Level.INFO, "Arguments :{0}", new Object[]{schedArgs});
                } else {
                    // Every other configuration adds one group per SystemToolConfigData row, using
                    // only the parameter rows with that row's SYSTOOL_DATA_ID. Each group ends
                    // with the ConfigData ID, not the SYSTOOL_DATA_ID, so several groups from one
                    // configuration share the same trailing ID.
                    Iterator cfgDataIt = dataObject.getRows("SystemToolConfigData");
                    while (cfgDataIt.hasNext()) {
                        schedArgs = schedArgs + " -t \"" + application + "\" \"";
                        Row sysToolCfgDataRow = (Row) cfgDataIt.next();
                        Long sysToolDataID = (Long) sysToolCfgDataRow.get("SYSTOOL_DATA_ID");
                        Criteria crit = new Criteria(Column.getColumn("SystemToolConfigParams", "SYSTOOL_DATA_ID"), sysToolDataID, QueryConstants.EQUAL);
                        Iterator it = dataObject.getRows("SystemToolConfigParams", crit);
                        while (it.hasNext()) {
                            Row row = (Row) it.next();
                            String paramName = (String) row.get("PARAM_NAME");
                            // These names are switches and are emitted as the name itself; any
                            // other parameter contributes only its value, without its name.
                            if (paramName.equals("/E") || paramName.equals("/C") || paramName.equals("/H") || paramName.equals("/M") || paramName.equals("/X")
                                    || paramName.equals("/V") || paramName.equals("/F") || paramName.equals("/R") || paramName.equals("/I/C") || paramName.equals("/A")) {
                                schedArgs = schedArgs + paramName + " ";
                            } else {
                                String paramValue = (String) row.get("PARAM_VALUE");
                                schedArgs = schedArgs + paramValue + " ";
                            }
                        }
                        schedArgs = schedArgs + "\" \"" + configDataID + "\"";
                    }
                }
                LOGGER.log(Level.INFO, "Arguments of scheduler :{0}", new Object[]{schedArgs});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while getting scheduler arguments for tools.", ex);
            throw new SyMException(1002, ex);
        }
        LOGGER.log(Level.INFO, "scheduler arguments for tools :{0}", new Object[]{schedArgs});
        return schedArgs;
    }

    /**
     * Leaves in configDOList only the configuration 128 entries and any entries that have no
     * ConfigData row. The list is changed in place, so the caller's Properties map sees the
     * result.
     */
    private void removeToolsInfo(Properties collectionProps) throws SyMException {
        LOGGER.log(Level.INFO, "*********************removeToolsInfo start******************");
        try {
            List<DataObject> configDOList = (List<DataObject>) collectionProps.get("configDOList");
            List<DataObject> tempList = new ArrayList<>();
            for (int i = 0; i < configDOList.size(); ++i) {
                DataObject dataObject = configDOList.get(i);
                Row configDataRow = dataObject.getFirstRow("ConfigData");
                if (configDataRow == null) {
                    continue;
                }
                int configID = (Integer) configDataRow.get("CONFIG_ID");
                long configDataID = (long) configDataRow.get("CONFIG_DATA_ID");
                if (configID == 128) {
                    continue;
                }
                // Entries to drop are collected first and removed afterwards, because removing by
                // index inside the loop would skip the element after each removal.
                tempList.add(dataObject);
            }
            if (tempList.size() > 0) {
                for (int i = 0; i < tempList.size(); ++i) {
                    DataObject tmpDO = tempList.get(i);
                    // List.remove(Object) drops the first element equal to tmpDO, so each
                    // collected entry removes one occurrence.
                    configDOList.remove(tmpDO);
                }
            }
            LOGGER.log(Level.INFO, "*******************configDOList after removing***************{0}", new Object[]{configDOList});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while getting scheduler arguments for tools.", ex);
            throw new SyMException(1002, ex);
        }
        LOGGER.log(Level.INFO, "*********************removeToolsInfo end******************");
    }

    /**
     * Queries SystemToolConfig for the given CONFIG_ID and reads the APPLICATION_PATH of the first
     * row. Any exception is logged and the empty default is returned, so callers never see a
     * lookup failure.
     */
    private String getApplicationPath(int configID) {
        String application = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemToolConfig", "CONFIG_ID"), new Integer(configID), QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("SystemToolConfig", criteria);
            application = (String) dataObject.getFirstValue("SystemToolConfig", "APPLICATION_PATH");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while getting application path for the configID." + configID, ex);
        }
        return application;
    }

    /**
     * Returns false when the key is absent; when it is present, the stored value must be a Boolean
     * for the cast to succeed.
     */
    public boolean isTools(Properties collectionProps) {
        boolean isTools = false;
        if(collectionProps.get("isTools") != null) {
            isTools = (boolean) collectionProps.get("isTools");
        }
        return isTools;
    }

    /**
     * Does nothing unless isTools is true. For a new collection (isModified false) it adds a
     * ToolsCollection row, adds a SystemToolCfgOptions row when a reboot value is given, and
     * persists collectionDO. For a modified collection it loads the stored reboot options and
     * rewrites REBOOT_FLAG only when the value differs; if no stored options exist, nothing is
     * written.
     */
    public void updateToolsData(Properties collectionProps) throws DataAccessException, SyMException, Exception {
        DataObject collectionDO = (DataObject) collectionProps.get("collectionDO");
        Long collectionID = (Long) collectionDO.getFirstValue("Collection", "COLLECTION_ID");
        Boolean isTools = (Boolean) collectionProps.get("isTools");
        if (isTools != null && isTools.booleanValue() == true) {
            final Integer rebootValue = (Integer) collectionProps.get("rebootClientComputers");
            final Boolean isModified = (Boolean) collectionProps.get("isModified");

            // isModified is unboxed here, so the key must be present whenever isTools is true;
            // constructSingleConfigProps always sets it to false.
            if (isModified == false) {
                final Row toolsCollRow = new Row("ToolsCollection");
                toolsCollRow.set("COLLECTION_ID", collectionID);
                collectionDO.addRow(toolsCollRow);
                Row toolsOptionsRow = null;

                if (rebootValue != null) {
                    toolsOptionsRow = new Row("SystemToolCfgOptions");
                    toolsOptionsRow.set("COLLECTION_ID", collectionID);
                    toolsOptionsRow.set("REBOOT_FLAG", rebootValue);
                    collectionDO.addRow(toolsOptionsRow);
                }
                SyMUtil.getPersistence().update(collectionDO);
            } else {
                final DataObject rebootDO = CollectionUtil.getRebootDataObject(collectionID);
                if (!rebootDO.isEmpty()) {
                    final Row rebootRow = rebootDO.getRow("SystemToolCfgOptions");
                    final Integer dbRebootFlag = (Integer) rebootRow.get("REBOOT_FLAG");
                    // Comparing with equals means an unchanged flag causes no database write.
                    if (!rebootValue.equals(dbRebootFlag)) {
                        rebootRow.set("REBOOT_FLAG", rebootValue);
                        rebootDO.updateRow(rebootRow);
                        LOGGER.log(Level.FINEST, "Reboot flag in SystemToolCfgOptions row updated...");
                        SyMUtil.getPersistence().update(rebootDO);
                        LOGGER.log(Level.INFO, "SystemToolCfgOptions Row updated in DB...");
                    }
                }
            }
        }
    }

    /**
     * Builds the Properties map for a new single-configuration tools collection. The status
     * derived from the action is used for both the collection and its configurations, every other
     * feature flag is false, and isModified is false, so updateToolsData takes its insert path.
     * Any failure is reported as DCAPIException CONFIG_INTERNAL_ERROR with a message key and no
     * arguments.
     */
    public Properties constructSingleConfigProps(final ToolsCommonCollection collnObject, final String action, final List filterDOList) throws DCAPIException {
        try {
            final int status = SYMConfigUtil.getStatusFromAction(action);
            final String configType = collnObject.configType;
            LOGGER.log(Level.INFO, "#### Going to create collection DO ----  ");
            final DataObject collectionDO = createCollectionDO(collnObject, status);
            final List configDOList = ToolsCollectionUtil.getInstance().constructConfigurationDO(collnObject, status);
            final Properties collProps = new Properties();
            collProps.put("isModified", false);
            collProps.put("actionToPerform", status);
            collProps.put("containsCustomScriptConfig", false);
            collProps.put("isPatchConfig", false);
            collProps.put("isPatchUninstallConfig", false);
            collProps.put("isSPConfig", false);
            collProps.put("isSWConfig", false);
            collProps.put("isUSBConfig", false);
            collProps.put("isFileFolderConfig", false);
            collProps.put("isOSXConfig", false);
            collProps.put("isWirelessConfig", false);
            collProps.put("CONFIG_TYPE", configType);
            collProps.put("isTargetBasedConfig", false);
            collProps.put("collectionDO", collectionDO);
            collProps.put("configDOList", configDOList);
            collProps.put("filterDOList", filterDOList);
            final Boolean isTools = collnObject.iSTools;
            collProps.put("isTools", isTools);
            return collProps;
        } catch (final Exception e) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Builds the same tool groups as getSchedulerToolsArgs for one data object, but without the
     * script path prefix and without skipping configuration 128. The result therefore starts with
     * " -r" or " -t". Example: reboot 0, configuration 202, no matching parameters and data ID 5
     * give -t "APP" "" "5" -t "StorageSense" "5", with a leading space.
     */
    public String getSchedulerToolsArgsNew(final DataObject dataObject, final int configID, final long configDataID, final Integer rebootVal) throws SyMException, DataAccessException {
        String schedArgs = "";
        try {
            if (rebootVal == 1) {
                LOGGER.log(Level.INFO, "dbRebootFlag is 1");
                schedArgs += " -r";
                LOGGER.log(Level.INFO, "schedArgs :{0}", new Object[]{schedArgs});
            }
            final String application = this.getApplicationPath(configID);
            if (configID == 202) {
                schedArgs = schedArgs + " -t \"" + application + "\" \"";
                String storageSenseParams = " -t \"StorageSense\" ";
                final List paramList = Arrays.asList(CLEAN_MANAGER_PARAMS);
                LOGGER.log(Level.INFO, "Parameters List  :{0}", paramList.toString());
                // Walks CLEAN_MANAGER_PARAMS by index; the order, and the skipping of names
                // without rows, are the same as in the list-based method.
                for (int j = 0; j < paramList.size(); ++j) {
                    final String paramName = (String) paramList.get(j);
                    final Criteria criteria = new Criteria(Column.getColumn("SystemToolConfigParams", "PARAM_NAME"), (String) paramList.get(j), QueryConstants.EQUAL);
                    final Row row = dataObject.getRow("SystemToolConfigParams", criteria);
                    String paramValue = "";
                    if (row != null) {
                        paramValue = (String) row.get("PARAM_VALUE");
                        if (paramName.equals("STORAGE_SENSE_ENABLED") || paramName.equals("SS_SCHEDULER_FREQUENCY") || paramName.equals("SS_RECYCLE_BIN")
                                || paramName.equals("SS_DOWNLOAD_FILES") || paramName.equals("SS_TEMPORARY_FILES")) {
                            if (paramValue.equals("true")) {
                                paramValue = "1";
                            } else if (paramValue.equals("false")) {
                                paramValue = "0";
                            }
                            storageSenseParams = storageSenseParams + paramValue + " ";
                        } else if (paramValue.equals("true")) {
                            schedArgs += "1 ";
                        } else if (paramValue.equals("false")) {
                            schedArgs += 0;
                            schedArgs += " ";
                        } else {
                            schedArgs = schedArgs + paramValue + " ";
                        }
                    }
                }
                schedArgs = schedArgs + "\" \"" + configDataID + "\"" + storageSenseParams + "\"" + configDataID + "\"";
                LOGGER.log(Level.INFO, "Arguments :{0}", new Object[]{schedArgs});
            } else {
                // One group per SystemToolConfigData row, each ending with the configDataID
                // argument.
                final Iterator cfgDataIt = dataObject.getRows("SystemToolConfigData");
                while (cfgDataIt.hasNext()) {
                    schedArgs = schedArgs + " -t \"" + application + "\" \"";
                    final Row sysToolCfgDataRow = (Row) cfgDataIt.next();
                    final Long sysToolDataID = (Long) sysToolCfgDataRow.get("SYSTOOL_DATA_ID");
                    final Criteria crit = new Criteria(Column.getColumn("SystemToolConfigParams", "SYSTOOL_DATA_ID"), sysToolDataID, QueryConstants.EQUAL);
                    Iterator it = dataObject.getRows("SystemToolConfigParams", crit);
                    while (it.hasNext()) {
                        final Row row2 = (Row) it.next();
                        final String paramName2 = (String) row2.get("PARAM_NAME");
                        if (paramName2.equals("/E") || paramName2.equals("/C") || paramName2.equals("/H") || paramName2.equals("/M") || paramName2.equals("/X")
                                || paramName2.equals("/V") || paramName2.equals("/F") || paramName2.equals("/R") || paramName2.equals("/I/C") || paramName2.equals("/A")) {
                            schedArgs = schedArgs + paramName2 + " ";
                        } else {
                            final String paramValue2 = (String) row2.get("PARAM_VALUE");
                            schedArgs = schedArgs + paramValue2 + " ";
                        }
                    }
                    schedArgs = schedArgs + "\" \"" + configDataID + "\"";
                }
            }
            LOGGER.log(Level.INFO, "Arguments of scheduler :{0}", new Object[]{schedArgs});
        } catch (final Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while getting scheduler arguments for tools.", ex);
            throw new SyMException(1002, ex);
        }
        LOGGER.log(Level.INFO, "scheduler arguments for tools :{0}", new Object[]{schedArgs});
        return schedArgs;
    }

    /**
     * Builds, without persisting, one data object holding the Collection row and its dependent
     * rows for status, version, scheduled execution, active period and replication window. A
     * CollnToCustomerRel row is added only when a customer ID is given. A single timestamp is used
     * for every time field, so creation, status and version times agree.
     */
    public DataObject createCollectionDO(final ToolsCommonCollection collnObject, final int status) throws SyMException {
        Long customerID = null;
        Properties collectionRetryProps = null;
        final long time = System.currentTimeMillis();
        final Row collectionRow = new Row("Collection");
        this.setCollectionRow(collectionRow, collnObject, time);
        final Row collectionStatus = new Row("CollectionStatus");
        // Each dependent row copies whatever COLLECTION_ID value the new Collection row holds,
        // which keeps them linked when the data object is later written.
        collectionStatus.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionStatus.set("STATUS", Integer.valueOf(status));
        collectionStatus.set("DB_UPDATED_TIME", Long.valueOf(time));
        LOGGER.log(Level.FINEST, "CollectionStatus row constructed...");
        final Row collnVersionRow = new Row("CollectionVersion");
        collnVersionRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        this.setCollnVersionRow(collnVersionRow, time);
        final Row schExecutionRow = new Row("CollSchExecution");
        schExecutionRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        this.setSchExecutionRow(schExecutionRow);
        final Row collnTimePeriodRow = new Row("CollnActivePeriod");
        collnTimePeriodRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        this.setCollnActivePeriodRow(collnTimePeriodRow, collnObject);
        customerID = collnObject.customerId;
        final Row collnToCustomer = new Row("CollnToCustomerRel");
        if (customerID != null) {
            collnToCustomer.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
            collnToCustomer.set("CUSTOMER_ID", customerID);
            collnToCustomer.set("DB_UPDATED_TIME", Long.valueOf(time));
        }
        final Row rwCollnRow = new Row("CollectionRWStatus");
        this.setCollectionRWStatus(rwCollnRow, collectionRow);
        try {
            final DataObject collectionDO = DataAccess.constructDataObject();
            collectionDO.addRow(collectionRow);
            collectionDO.addRow(collectionStatus);
            collectionDO.addRow(collnVersionRow);
            collectionDO.addRow(schExecutionRow);
            collectionDO.addRow(collnTimePeriodRow);
            collectionDO.addRow(rwCollnRow);
            if (customerID != null) {
                collectionDO.addRow(collnToCustomer);
            }
            if (collectionRetryProps != null) {
                final Row collectionRetry = CollectionUtil.constructCollectionRetryRow(null, collectionRetryProps);
                if (collectionRetry != null) {
                    collectionDO.addRow(collectionRetry);
                }
            }
            return collectionDO;
        } catch (final DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Caught exception while constructing Collection instance.", ex);
            throw new SyMException(1001, ex);
        }
    }

    public static List addTargetData(final ToolsCommonCollection collnObj, final Long loginID) throws Exception {
        final List dataobjectlist = new ArrayList();
        return dataobjectlist;
    }

    /**
     * COLLECTION_TYPE is 1 only when configType equals "Computer" exactly, since this check is
     * case-sensitive, unlike the one in createConfigDataDO; otherwise it is 2. A description that
     * is blank after trimming is stored as "--". The description must not be null, because trim is
     * called on it.
     */
    public void setCollectionRow(final Row collectionRow, final ToolsCommonCollection collnObject, final long time) {
        int collectionType = 2;
        if (collnObject.configType.equals("Computer")) {
            collectionType = 1;
        }
        final Integer applyAlways = 1;
        String description = "--";
        description = collnObject.description;
        if (description.trim().equals("")) {
            description = "--";
        }
        collectionRow.set("COLLECTION_NAME", collnObject.label);
        collectionRow.set("CREATION_TIME", Long.valueOf(time));
        collectionRow.set("MODIFIED_TIME", Long.valueOf(time));
        collectionRow.set("IS_SINGLE_CONFIG", collnObject.isSingleConfig);
        collectionRow.set("IS_CONFIG_COLLECTION", collnObject.isConfigCollection);
        collectionRow.set("DESCRIPTION", description);
        collectionRow.set("COLLECTION_TYPE", Integer.valueOf(collectionType));
        collectionRow.set("PLATFORM_ID", Integer.valueOf(collnObject.platform));
        collectionRow.set("IS_CONFIG_COLLECTION", collnObject.isConfigCollection);
        collectionRow.set("SHOW_IN_VIEW", Boolean.TRUE);
        collectionRow.set("APPLY_TYPE", applyAlways);
        collectionRow.set("DB_UPDATED_TIME", Long.valueOf(time));
    }

    public void setCollnVersionRow(final Row collnVersionRow, final long time) {
        // Milliseconds are divided by 1000 and truncated to an int. For example, 1,700,000,000,123
        // ms gives 1,700,000,000, which fits in an int, and the same value goes into all three
        // version columns.
        final Long versionTime = time / 1000L;
        collnVersionRow.set("VERSION", Integer.valueOf(versionTime.intValue()));
        collnVersionRow.set("TARGET_VERSION", Integer.valueOf(versionTime.intValue()));
        collnVersionRow.set("RESET_VERSION", Integer.valueOf(versionTime.intValue()));
    }

    public void setSchExecutionRow(final Row schExecutionRow) {
        schExecutionRow.set("EXECUTION_OPTION", Integer.valueOf(3));
        schExecutionRow.set("EXECUTION_OPTION", Integer.valueOf(3));
    }

    /**
     * Both bounds are always -1; nothing from the collection object is read.
     */
    public void setCollnActivePeriodRow(final Row collnTimePeriodRow, final ToolsCommonCollection collnObject) {
        collnTimePeriodRow.set("START_TIME", Integer.valueOf(-1));
        collnTimePeriodRow.set("END_TIME", Integer.valueOf(-1));
    }

    /**
     * Links the row to the collection and stores the replication-window flag as false.
     */
    public void setCollectionRWStatus(final Row rwCollnRow, final Row collectionRow) {
        rwCollnRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        rwCollnRow.set("IS_REPWINDOW_ENABLED", Boolean.FALSE);
    }

    /**
     * Creates the first data object with createConfigDataDO, then merges in the ConfigData and
     * ConfigDataStatus rows of one new data object for each further count. The i == 0 condition
     * guarantees at least one configuration even when configCount is zero or negative. For
     * example, configCount 3 yields one data object with three ConfigData rows and three status
     * rows. Exceptions are logged at FINEST and swallowed, so null comes back if the first
     * creation fails.
     */
    public static DataObject createMultipleConfigDataDO(final ToolsCommonCollection collnObj, final int configCount, final int configId, final int status) {
        DataObject configDO = null;
        try {
            int i = 0;
            while (i < configCount || i == 0) {
                if (configDO != null) {
                    final DataObject configNewDo = createConfigDataDO(collnObj, configId, status);
                    final Row configrow = configNewDo.getRow("ConfigData");
                    final Row configdataStatus = configNewDo.getRow("ConfigDataStatus");
                    configDO.addRow(configrow);
                    configDO.addRow(configdataStatus);
                } else {
                    configDO = createConfigDataDO(collnObj, configId, status);
                }
                ++i;
            }
        } catch (final Exception e) {
            LOGGER.log(Level.FINEST, "Error while adding config with Add More");
        }
        return configDO;
    }

    /**
     * Builds a ConfigData row for the given config ID, with CONFIG_TYPE 1, one timestamp for all
     * three time columns and a blank description stored as "--". A ConfigDataStatus row copies its
     * CONFIG_DATA_ID from the ConfigData row. A DataAccessException while building the data object
     * becomes SyMException 1001.
     */
    public static DataObject createConfigDataDO(final ToolsCommonCollection collnObj, final int configId, final int status) throws SyMException {
        String description = "--";
        int configType = 1;
        description = collnObj.description;
        if (description.trim().equals("")) {
            description = "--";
        }
        if (collnObj.configType.equalsIgnoreCase("Computer")) {
            configType = 1;
        }
        final long time = System.currentTimeMillis();
        final Row configDataRow = new Row("ConfigData");
        configDataRow.set("CONFIG_ID", Integer.valueOf(configId));
        configDataRow.set("LABEL", collnObj.label);
        configDataRow.set("CREATION_TIME", Long.valueOf(time));
        configDataRow.set("MODIFIED_TIME", Long.valueOf(time));
        configDataRow.set("DB_UPDATED_TIME", Long.valueOf(time));
        configDataRow.set("DESCRIPTION", description);
        configDataRow.set("CONFIG_TYPE", Integer.valueOf(configType));
        final Row configDataStatusRow = new Row("ConfigDataStatus");
        configDataStatusRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        configDataStatusRow.set("CONFIG_STATUS", Integer.valueOf(status));
        try {
            final DataObject configDO = DataAccess.constructDataObject();
            configDO.addRow(configDataRow);
            configDO.addRow(configDataStatusRow);
            return configDO;
        } catch (final DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
    }

}
