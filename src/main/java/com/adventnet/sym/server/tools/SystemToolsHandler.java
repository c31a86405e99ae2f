/*
 * Persists and deploys system-tools configuration collections on top of the generic collection
 * handler. For both add and modify, the base class persists the collection first; then tools and
 * reboot-option rows are recorded, and a single command-line string is written into the scheduler
 * application row of the config with ID 128, before the base deploy step runs. The Properties
 * object carries the state shared by these steps: "collectionDO", "configDOList", "isTools",
 * "isModified" and "rebootClientComputers". The command line is assembled from the parameter rows
 * of every other config, and disk cleanup (config 202) emits its values in the fixed order of
 * CLEAN_MANAGER_PARAMS. constructSingleConfigProps prepares such a Properties object from an API
 * model, and getSchedulerToolsArgsNew builds the same argument format for one config.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.systemtools.api.v1.model.SystemToolsCollection;
import com.me.dc.tools.systemtools.api.v1.service.SystemToolsService;
import com.me.dc.tools.systemtools.api.v1.util.SystemToolsCollectionUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemToolsHandler extends ConfigHandler {
    /**
     * Lazily created singleton returned by getInstance; it stays null until the first call.
     */
    private static SystemToolsHandler cfgHandler = null;
    private Logger logger = Logger.getLogger(SystemToolsHandler.class.getName());
    /**
     * Position matters here: the disk cleanup branch walks this array in order and appends each
     * value found, so reordering or inserting names changes which value lands in which slot of the
     * script arguments. A name with no matching parameter row appends nothing, so later values
     * shift left. The five storage-sense names are routed to a separate argument group instead of
     * the main one; SEQUENCE_INDEX is not among them and stays in the main group.
     */
    static final String CLEAN_MANAGER_PARAMS[] = {
        "ACTIVE_SETUP_TEMP_FOLDERS",
        "COMPRESS_OLD_FILES",
        "CONTENT_INDEXER_CLEANER",
        "DOWNLOADED_PROGRAM_FILES",
        "INTERNET_CACHE_FILES",
        "MEMORY_DUMP_FILES",
        "OFFICE_SETUP_FILES",
        "OFFLINE_FILES",
        "OFFLINE_PAGES_FILES",
        "OLD_CHKDSK_FILES",
        "RECYCLE_BIN",
        "REMOTE_DESKTOP_CACHE_FILES",
        "SETUP_LOG_FILES",
        "SYSTEM_RESTORE",
        "TEMPORARY_FILES",
        "TEMPORARY_OFFLINE_FILES",
        "UNINSTALL_BACKUP_IMAGE",
        "WEBCLIENT_WEBPUBLISHER_CACHE",
        "BRANCHCACHE",
        "DEVICE_DRIVER_PACKAGE",
        "PREVIOUS_INSTALLATIONS",
        "SERVICE_PACK_CLEANUP",
        "SYSTEM_ERROR_MEMORY_DUMP_FILES",
        "SYSTEM_ERROR_MINIDUMP_FILES",
        "TEMPORARY_SETUP_FILES",
        "TEMPORARY_SYNC_FILES",
        "THUMBNAIL_CACHE",
        "UPDATE_CLEANUP",
        "UPGRADE_DISCARDED_FILES",
        "USER_FILE_VERSION",
        "WINDOWS_DEFENDER",
        "WINDOWS_ERROR_REPORTING_ARCHIVE_FILES",
        "WINDOWS_ERROR_REPORTING_QUEUE_FILES",
        "WINDOWS_ERROR_REPORTING_SYSTEM_ARCHIVE_FILES",
        "WINDOWS_ERROR_REPORTING_SYSTEM_QUEUE_FILES",
        "WINDOWS_ESD_INSTALLATION_FILES",
        "WINDOWS_UPGRADE_LOG_FILES",
        "SEQUENCE_INDEX",
        "STORAGE_SENSE_ENABLED",
        "SS_SCHEDULER_FREQUENCY",
        "SS_TEMPORARY_FILES",
        "SS_RECYCLE_BIN",
        "SS_DOWNLOAD_FILES"
    };

    /**
     * Method to get the instance of SystemToolsHandler
     *
     * @return SystemToolsHandler class object instance
     */
    public static synchronized SystemToolsHandler getInstance() {
        // The method is synchronized on the class, so concurrent first calls still create only one
        // instance.
        if (cfgHandler == null) {
            cfgHandler = new SystemToolsHandler();
        }
        return cfgHandler;
    }

    /**
     * Add flow. The base persist runs first so the collection and config DataObjects exist before
     * updateToolsData reads COLLECTION_ID and updateSchedulerArgs updates the persisted config
     * rows; deploy runs last so it sees the updated list. DataAccessException is wrapped with code
     * 1001, SyMException is rethrown as is, and anything else is wrapped with 1002.
     */
    @Override
    public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException {
        try {
            logger.log(Level.INFO, "$$$$$$$$$$$$$$$$$$-------Add collection of System Tools-------$$$$$$$$$$$$$$$$$$");
            collectionProps = super.persistCollection(collectionProps);
            logger.log(Level.FINE, "collectionProps :{0}", collectionProps);
            DataObject dataObject = null;
            // An empty configDOList makes get(0) throw, and the generic catch turns that into
            // SyMException 1002.
            List configDOList = (List) collectionProps.get("configDOList");
            dataObject = (DataObject) configDOList.get(0);
            dataObject.getRow("SchedulerApplnConfig");
            updateToolsData(collectionProps);
            updateSchedulerArgs(collectionProps);
            collectionProps = super.deployCollection(collectionProps);
            logger.log(Level.INFO, "$$$$$$$$$$$$$$$$$$-------Add collection of System Tools-------$$$$$$$$$$$$$$$$$$");
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "DataAccessException while adding system tools", ex);
            throw new SyMException(1001, ex);
        } catch (SyMException ex) {
            logger.log(Level.WARNING, "SyMException while adding system tools", ex);
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while adding system tools", ex);
            throw new SyMException(1002, ex);
        }
        return collectionProps;
    }

    /**
     * Modify flow. It follows the same order as the add flow but starts from
     * persistModifiedCollection. After the scheduler arguments are stored, removeToolsInfo trims
     * configDOList so that only the scheduler config, plus any config without a ConfigData row,
     * reaches deployCollection.
     */
    @Override
    public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {
        try {
            logger.log(Level.INFO, "$$$$$$$$$$$$$$$$$$-------Modify collection of System Tools-------$$$$$$$$$$$$$$$$$$");
            collectionProps = super.persistModifiedCollection(collectionProps);
            logger.log(Level.FINE, "collectionProps :{0}", collectionProps);
            updateToolsData(collectionProps);
            updateSchedulerArgs(collectionProps);
            removeToolsInfo(collectionProps);
            collectionProps = super.deployCollection(collectionProps);
            logger.log(Level.INFO, "$$$$$$$$$$$$$$$$$$-------Modify collection of System Tools-------$$$$$$$$$$$$$$$$$$");
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "DataAccessException while adding system tools", ex);
            throw new SyMException(1001, ex);
        } catch (SyMException ex) {
            logger.log(Level.WARNING, "SyMException while adding system tools", ex);
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while adding system tools", ex);
            throw new SyMException(1002, ex);
        }
        return collectionProps;
    }

    /**
     * Writes the combined argument string into APPLN_ARGS of the first config whose ConfigData
     * CONFIG_ID is 128, then persists it. The loop stops at that first match whether or not it has
     * a SchedulerApplnConfig row, and if no config has ID 128 nothing is written.
     */
    private void updateSchedulerArgs(Properties collectionProps) throws DataAccessException, SyMException, Exception {
        List configDOList = (List) collectionProps.get("configDOList");
        logger.log(Level.FINE, "configDOList :{0}", configDOList);
        // The value goes through toString and Integer.valueOf, so it can be a String or an
        // Integer. A missing key throws NullPointerException and a non-numeric value throws
        // NumberFormatException.
        Integer rebootVal=Integer.valueOf(collectionProps.get("rebootClientComputers").toString());
        logger.log(Level.INFO, "rebootVal :{0}", rebootVal);
        // The string is built from all configs before the loop, so one row ends up holding the
        // arguments for every tool in the collection.
        String schedArgs = getSchedulerToolsArgs(configDOList,rebootVal);
        logger.log(Level.INFO, "schedArgs :{0}", schedArgs);
        DataObject dataObject = null;
        for (int i = 0; i < configDOList.size(); i++) {
            dataObject = (DataObject) configDOList.get(i);
            logger.log(Level.FINE, "config dataObject :{0}", dataObject);
            Row configDataRow = dataObject.getFirstRow("ConfigData");
            logger.log(Level.INFO, "configDataRow :{0}", configDataRow);
            if (configDataRow != null) {
                int configID = (Integer) configDataRow.get("CONFIG_ID");
                // Config 128 holds the scheduler application whose arguments run the tools
                if (configID == 128) {
                    if (dataObject != null) {
                        Row applnRow = dataObject.getRow("SchedulerApplnConfig");
                        if (applnRow != null) {
                            applnRow.set("APPLN_ARGS", schedArgs);
                            dataObject.updateRow(applnRow);
                            dataObject = SyMUtil.getPersistence().update(dataObject);
                            // The list entry is replaced with the DataObject returned by update,
                            // so removeToolsInfo and deployCollection work with the persisted
                            // version.
                            configDOList.set(i, dataObject);
                            return;
                        }
                    }
                    return;
                }
            }

        }
    }

    /**
     * Produces one command line: the script path, an optional -r flag, then one -t group per tool.
     * Example: with rebootVal 1 and one non-disk config whose application path is X, with a single
     * value row abc and CONFIG_DATA_ID 7, the result is $AgentInstalledPath\scripts\Tools.vbs -r
     * -t "X" "abc " "7". Configs without a ConfigData row, and the config with ID 128, contribute
     * nothing.
     */
    private String getSchedulerToolsArgs(List configDOList,Integer rebootVal) throws SyMException {
        String schedArgs = "";
        try {
            schedArgs = "$AgentInstalledPath\\scripts\\Tools.vbs";
            // Unboxing a null rebootVal throws, and the catch below wraps it as 1002; any value
            // other than 1 adds no flag.
            if(rebootVal==1){
                logger.log(Level.INFO, "dbRebootFlag is 1");
                schedArgs+=" -r";
                logger.log(Level.INFO, "schedArgs :{0}", schedArgs);
             }
            logger.log(Level.INFO, "configDOList size :{0}", configDOList.size());
            for (int i = 0; i < configDOList.size(); i++) {
                DataObject dataObject = (DataObject) configDOList.get(i);
                logger.log(Level.FINE, "config dataObject :{0}", dataObject);
                Row configDataRow = dataObject.getFirstRow("ConfigData");
                logger.log(Level.INFO, "configDataRow :{0}", configDataRow);
                dataObject.getRow("SchedulerApplnConfig");
                if (configDataRow != null) {
                    int configID = (Integer) configDataRow.get("CONFIG_ID");
                    long configDataID = (Long) configDataRow.get("CONFIG_DATA_ID");
                    if (configID != 128) {
                        String application = getApplicationPath(configID);
                        // Disk cleanup: values follow CLEAN_MANAGER_PARAMS order, storage sense values go in a separate -t argument
                        if(configID == 202){
                        schedArgs += " -t \""+application+"\" \"";
                        String storageSenseParams = " -t \"StorageSense\" ";
                        List paramList = Arrays.asList(CLEAN_MANAGER_PARAMS);
                        logger.log(Level.INFO, "Parameters List  :{0}", paramList.toString());
                        for(int j=0;j<paramList.size();j++){
                            String paramName = (String) paramList.get(j);
                            // The match is on PARAM_NAME only, among this DataObject's rows, and
                            // getRow takes a single row, so a duplicated name contributes one
                            // value.
                            Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("SystemToolConfigParams", "PARAM_NAME"), paramList.get(j), QueryConstants.EQUAL);
                            Row row = dataObject.getRow("SystemToolConfigParams",criteria);
                            String paramValue="";
                            if(row != null){
                             // Double quotes are stripped so that a value cannot end the
                             // surrounding quoted group early. A null PARAM_VALUE stays null, and
                             // the following equals call then throws, which surfaces as
                             // SyMException 1002.
                             paramValue = quotedArgValue((String) row.get("PARAM_VALUE"));
                             // The storage-sense values become their own group: true maps to 1 and
                             // false to 0, and other values such as a frequency are kept.
                             // bareArgValue also removes whitespace, so each value is a single
                             // space-separated token.
                             if(paramName.equals("STORAGE_SENSE_ENABLED") || paramName.equals("SS_SCHEDULER_FREQUENCY") || paramName.equals("SS_RECYCLE_BIN") || paramName.equals("SS_DOWNLOAD_FILES") || paramName.equals("SS_TEMPORARY_FILES")){
                                if(paramValue.equals("true") ) {
                                    paramValue ="1";
                                }
                                else if(paramValue.equals("false")) {
                                    paramValue ="0";
                                }
                                storageSenseParams+=bareArgValue(paramValue)+" ";
                            }
                            else if(paramValue.equals("true") ){
                            schedArgs += "1 ";
                            }
                            else if(paramValue.equals("false")){
                               schedArgs += "0 ";
                            }
                            else{
                                schedArgs += paramValue+" " ;   
                            }
                             }
                            }
                        // Closes the main group and appends the storage-sense group, each tagged
                        // with the config data ID. With ID 5 and storage-sense values 1 and 7, it
                        // appends " "5" -t "StorageSense" 1 7 "5". The StorageSense group is
                        // emitted even when none of its rows exist.
                        schedArgs+="\" \""+configDataID + "\""+storageSenseParams+"\""+configDataID+"\"";
                        logger.log(Level.INFO,"Arguments :{0}",schedArgs);
                    }
                        else{
                        // For tools other than disk cleanup, each SystemToolConfigData row opens
                        // its own -t group, and only parameters with that row's SYSTOOL_DATA_ID go
                        // into it. Every group is closed with the config's CONFIG_DATA_ID, not the
                        // tool data ID.
                        Iterator cfgDataIt = dataObject.getRows("SystemToolConfigData");
                        while (cfgDataIt.hasNext()) {
                             schedArgs += " -t \""+application+"\" \"";
                             Row sysToolCfgDataRow = (Row) cfgDataIt.next();
                             Long sysToolDataID = (Long) sysToolCfgDataRow.get("SYSTOOL_DATA_ID");
                             Criteria crit = new Criteria(com.adventnet.ds.query.Column.getColumn("SystemToolConfigParams", "SYSTOOL_DATA_ID"), sysToolDataID, QueryConstants.EQUAL);
                             Iterator it = dataObject.getRows("SystemToolConfigParams", crit);
                            while (it.hasNext()) {
                                Row row = (Row) it.next();
                               String paramName = (String) row.get("PARAM_NAME");
                                // Switch parameters are passed by name, the rest by value
                                if (paramName.equals("/E") || paramName.equals("/C") 
                                        || paramName.equals("/H") ||paramName.equals("/M")
                                        || paramName.equals("/X") || paramName.equals("/V")
                                        || paramName.equals("/F"))
                                {
                                    schedArgs += paramName + " ";
                                }
                                 else if(paramName.equals("/R") || paramName.equals("/I/C") || paramName.equals("/A")){
                                     schedArgs+= paramName+" ";
                                 }
                                else {
                                        // All other parameters contribute only their value, with
                                        // quotes removed, followed by a space.
                                        String paramValue = quotedArgValue((String) row.get("PARAM_VALUE"));
                                        schedArgs += paramValue + " ";
                                    }
                            }
                            schedArgs+="\" \""+configDataID+"\"";
                        }
                        }
                        logger.log(Level.INFO,"Arguments of scheduler :{0}",schedArgs);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while getting scheduler arguments for tools.", ex);
            throw new SyMException(1002, ex);
        }
        logger.log(Level.INFO, "scheduler arguments for tools :{0}", schedArgs);
        return schedArgs;
    }
    
    /**
     * Removes from the shared configDOList every config that has a ConfigData row with an ID other
     * than 128, so the later deploy only handles the scheduler config. Matches are collected first
     * and removed afterwards, which avoids changing the list while indexing through it.
     * remove(Object) drops the first element that equals each collected DataObject.
     */
    private void removeToolsInfo(Properties collectionProps)throws SyMException{
        logger.log(Level.INFO,"*********************removeToolsInfo start******************");
        try {
            List configDOList = (List) collectionProps.get("configDOList");
            List tempList = new ArrayList();
        for (int i = 0; i < configDOList.size(); i++) {
            DataObject dataObject = (DataObject) configDOList.get(i);
            Row configDataRow = dataObject.getFirstRow("ConfigData");
            if (configDataRow != null) {
                int configID = (Integer) configDataRow.get("CONFIG_ID");
                long configDataID = (Long) configDataRow.get("CONFIG_DATA_ID");
                if(configID!=128){
                   tempList.add(dataObject);
                }
            }
        }
        if(tempList.size()>0){
           for(int i=0;i<tempList.size();i++){
               DataObject tmpDO =(DataObject) tempList.get(i);
               configDOList.remove(tmpDO);
           }
        }
        logger.log(Level.INFO,"*******************configDOList after removing***************{0}",configDOList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while getting scheduler arguments for tools.", ex);
            throw new SyMException(1002, ex);
        }
        logger.log(Level.INFO,"*********************removeToolsInfo end******************");
        
    }

    /**
     * Reads APPLICATION_PATH from SystemToolConfig for the given CONFIG_ID. If the lookup throws,
     * the exception is logged and an empty string is returned, so the argument string then holds
     * -t "" for that tool instead of failing.
     */
    private String getApplicationPath(int configID) {
        String application ="";
        try {
            Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("SystemToolConfig", "CONFIG_ID"), new Integer(configID), QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("SystemToolConfig", criteria);
            application = (String)dataObject.getFirstValue("SystemToolConfig", "APPLICATION_PATH");
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception while getting application path for the configID."+configID,ex);
        }
        return application;
    }

    /**
     * Removes double quotes only and keeps whitespace, so a value like a b stays one quoted
     * argument; null is returned unchanged.
     */
    private static String quotedArgValue(String value) {
        return value == null ? null : value.replace("\"", "");
    }

    /**
     * Removes whitespace and double quotes, so each value becomes one bare token: 7 days becomes
     * 7days. Null is returned unchanged.
     */
    private static String bareArgValue(String value) {
        return value == null ? null : value.replaceAll("[\\s\"]", "");
    }

    /**
     * Returns false when the key is absent; a present value must be a Boolean, or the cast throws
     * ClassCastException.
     */
    public boolean isTools(Properties collectionProps) {
        boolean isTools = false;
        if (collectionProps.get("isTools") != null) {
            isTools = (Boolean) collectionProps.get("isTools");
        }
        return isTools;
    }

    /**
     * Does nothing unless isTools is true. For a new collection it adds a ToolsCollection row and
     * a SystemToolCfgOptions row carrying REBOOT_FLAG, then persists collectionDO. For a modified
     * collection it only rewrites an existing options row, and only when the stored flag differs.
     */
    public void updateToolsData(Properties collectionProps) throws DataAccessException, SyMException, Exception {
        DataObject collectionDO = (DataObject) collectionProps.get("collectionDO");
        Long collectionID = (Long) collectionDO.getFirstValue("Collection", "COLLECTION_ID");
        Boolean isTools = (Boolean) collectionProps.get("isTools");
        if (isTools != null && isTools) {
            Integer rebootValue=Integer.valueOf(collectionProps.get("rebootClientComputers").toString());
            Boolean isModified = (Boolean) collectionProps.get("isModified");
            // isModified is unboxed, so a missing key throws NullPointerException;
            // constructSingleConfigProps always sets it to false.
            if (!isModified) {
                Row toolsCollRow = new Row("ToolsCollection");
                toolsCollRow.set("COLLECTION_ID", collectionID);
                collectionDO.addRow(toolsCollRow);
                Row toolsOptionsRow = null;
                if(rebootValue!=null){
                    toolsOptionsRow = new Row("SystemToolCfgOptions");
                    toolsOptionsRow.set("COLLECTION_ID", collectionID);
                    toolsOptionsRow.set("REBOOT_FLAG", rebootValue);
                    collectionDO.addRow(toolsOptionsRow);
                }
                SyMUtil.getPersistence().update(collectionDO);
                
            } else {
                // When the reboot DataObject is empty, no options row is created for a modified
                // collection and the new reboot value is not stored.
                DataObject rebootDO = CollectionUtil.getRebootDataObject(collectionID);
                if(!rebootDO.isEmpty()){
                    Row rebootRow = rebootDO.getRow("SystemToolCfgOptions");
                    Integer dbRebootFlag = (Integer)rebootRow.get("REBOOT_FLAG");
                    // Comparing the boxed values with equals skips the database write when the
                    // flag has not changed.
                    if(!rebootValue.equals(dbRebootFlag)){
                        rebootRow.set("REBOOT_FLAG", rebootValue);
                        rebootDO.updateRow(rebootRow);
                        logger.log(Level.FINEST,"Reboot flag in SystemToolCfgOptions row updated...");
                        SyMUtil.getPersistence().update(rebootDO);
                        logger.log(Level.INFO,"SystemToolCfgOptions Row updated in DB...");
                    }
                }
                
            }
        }
    }

    /**
     * Builds the Properties for a new collection from the API model. The action is mapped to a
     * status, the collection DataObject, config list and target filter list are created, and every
     * config-kind flag is set to false. Any failure becomes a DCAPIException with
     * CONFIG_INTERNAL_ERROR, and the original exception is not attached.
     */
    public Properties constructSingleConfigProps(SystemToolsCollection collnObject, String action, Long loginID) throws DCAPIException {
        try {
            int status = SYMConfigUtil.getStatusFromAction(action);
            String configType = collnObject.configType;
            SystemToolsCollectionUtil stCollectionUtil = SystemToolsCollectionUtil.getInstance();
            SystemToolsService sysToolsService = new SystemToolsService();
            logger.log(Level.INFO, "#### Going to create collection DO ----  ");
            DataObject collectionDO = stCollectionUtil.createCollectionDO(collnObject, status);
            List configDOList = sysToolsService.constructConfigurationDO(collnObject, status);
            List filterDOList = SystemToolsCollectionUtil.addTargetData(collnObject, loginID);
            Properties collProps = new Properties();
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
            // Properties rejects null values, so a null iSTools makes this put throw, and the
            // caller receives the DCAPIException below.
            Boolean isTools = collnObject.iSTools;
            collProps.put("isTools", isTools);
            return collProps;
        } catch (Exception e) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
    
    /**
     * Single-config variant of getSchedulerToolsArgs. It uses the caller's DataObject and IDs,
     * does not check for config 128, and omits the script path, so the result starts with " -r" or
     * " -t". Example: with rebootVal 0 and a non-disk config with one tool data row, it returns -t
     * "app" "values " "id". Failures are wrapped as SyMException 1002.
     */
    public String getSchedulerToolsArgsNew(DataObject dataObject,int configID,long configDataID, Integer rebootVal) throws SyMException, DataAccessException {
        String schedArgs = "";
        try {   if(rebootVal==1){
                logger.log(Level.INFO, "dbRebootFlag is 1");
                schedArgs+=" -r";
                logger.log(Level.INFO, "schedArgs :{0}", schedArgs);
             }
                        // configID comes from the caller and is not read from the DataObject, so
                        // it decides both the application path and which branch runs.
                        String application = getApplicationPath(configID);
                        // Disk cleanup: values follow CLEAN_MANAGER_PARAMS order, storage sense values go in a separate -t argument
                        if(configID == 202){
                        schedArgs += " -t \""+application+"\" \"";
                        String storageSenseParams = " -t \"StorageSense\" ";
                        List paramList = Arrays.asList(CLEAN_MANAGER_PARAMS);
                        logger.log(Level.INFO, "Parameters List  :{0}", paramList.toString());
                        for(int j=0;j<paramList.size();j++){
                            String paramName = (String) paramList.get(j);
                            Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("SystemToolConfigParams", "PARAM_NAME"), paramList.get(j), QueryConstants.EQUAL);
                            Row row = dataObject.getRow("SystemToolConfigParams",criteria);
                            String paramValue="";
                            if(row != null){
                             paramValue = quotedArgValue((String) row.get("PARAM_VALUE"));
                             if(paramName.equals("STORAGE_SENSE_ENABLED") || paramName.equals("SS_SCHEDULER_FREQUENCY") || paramName.equals("SS_RECYCLE_BIN") || paramName.equals("SS_DOWNLOAD_FILES") || paramName.equals("SS_TEMPORARY_FILES")){
                                if(paramValue.equals("true") ) {
                                    paramValue ="1";
                                }
                                else if(paramValue.equals("false")) {
                                    paramValue ="0";
                                }
                                storageSenseParams+=bareArgValue(paramValue)+" ";
                            }
                            else if(paramValue.equals("true") ){
                            schedArgs += "1 ";
                            }
                            else if(paramValue.equals("false")){
                               schedArgs += "0 ";
                            }
                            else{
                                schedArgs += paramValue+" " ;   
                            }
                             }
                            }
                        // Uses the same closing format as the multi-config builder, including the
                        // StorageSense group, which is emitted even when it is empty.
                        schedArgs+="\" \""+configDataID + "\""+storageSenseParams+"\""+configDataID+"\"";
                        logger.log(Level.INFO,"Arguments :{0}",schedArgs);
                    }
                        else{
                        Iterator cfgDataIt = dataObject.getRows("SystemToolConfigData");
                        while (cfgDataIt.hasNext()) {
                             schedArgs += " -t \""+application+"\" \"";
                             Row sysToolCfgDataRow = (Row) cfgDataIt.next();
                             Long sysToolDataID = (Long) sysToolCfgDataRow.get("SYSTOOL_DATA_ID");
                             Criteria crit = new Criteria(com.adventnet.ds.query.Column.getColumn("SystemToolConfigParams", "SYSTOOL_DATA_ID"), sysToolDataID, QueryConstants.EQUAL);
                             Iterator it = dataObject.getRows("SystemToolConfigParams", crit);
                            while (it.hasNext()) {
                                Row row = (Row) it.next();
                               String paramName = (String) row.get("PARAM_NAME");
                                // Switch parameters are passed by name, the rest by value
                                if (paramName.equals("/E") || paramName.equals("/C") 
                                        || paramName.equals("/H") ||paramName.equals("/M")
                                        || paramName.equals("/X") || paramName.equals("/V")
                                        || paramName.equals("/F"))
                                {
                                    schedArgs += paramName + " ";
                                }
                                 else if(paramName.equals("/R") || paramName.equals("/I/C") || paramName.equals("/A")){
                                     schedArgs+= paramName+" ";
                                 }
                                else {
                                        String paramValue = quotedArgValue((String) row.get("PARAM_VALUE"));
                                        schedArgs += paramValue + " ";
                                    }
                            }
                            // Each tool data group is closed with the caller's configDataID.
                            schedArgs+="\" \""+configDataID+"\"";
                        }
                        }
                        logger.log(Level.INFO,"Arguments of scheduler :{0}",schedArgs);
                    }
         catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while getting scheduler arguments for tools.", ex);
            throw new SyMException(1002, ex);
        }
        logger.log(Level.INFO, "scheduler arguments for tools :{0}", schedArgs);
        return schedArgs;
    }
    
}
