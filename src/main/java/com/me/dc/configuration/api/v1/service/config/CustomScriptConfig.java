/*
 * Converts a custom-script configuration between its API map form and database rows.
 * setConfigProps reads a request map and context properties into instance fields, and
 * getDataObject then reads those fields from the first element of its array to append
 * CustomScriptConfig, ScriptFileConfig or ScriptCommandConfig, file-mapping and credential rows to
 * a DataObject. populateConfigDetails goes the other way, turning a loaded DataObject back into
 * one map with the same keys. getFrequencyType and getFrequencyString share one table between
 * frequency names and integer codes, so the two directions stay in step. setConfigProps must run
 * on an instance before it is passed to getDataObject, because getDataObject only reads fields.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ConfigConstants;
import com.adventnet.sym.server.config.ScriptRepoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.start.util.DateTime;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.credential.core.CredentialDAOUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomScriptConfig implements Configuration {

    public static final String SCRIPT_EXEC_TYPE = "executionType";

    public static final String SCRIPT_CMD = "command";

    public static final String SCRIPT_ID = "scriptId";

    public static final String SCRIPT_NAME = "name";

    public static final String SCRIPT_DES = "scriptDescription";

    public static final String SCRIPT_ARG = "arguments";

    public static final String SCRIPT_EXIT_CODE = "exitCodes";

    public static final String SCRIPT_EXEC_FREQ = "execFrequency";

    public static final String SCRIPT_EXEC_COUNT = "execCount";

    public static final String SCRIPT_EXEC_EXPTIME = "execExpTime";

    public static final String SCRIPT_ENABLE_LOG = "enableLogging";

    public static final String SCRIPT_USE_CRED = "useCredential";

    public static final String DEPENDENCY_FILES = "dependencyFiles";

    public static final String DEPENDENCY_FILE_ID = "fileID";

    public static final String DEPENDENCY_FILE_NAME = "fileName";

    public static final String REPOSITORY = "repository";

    public static final String COMMAND_LINE = "commandLine";

    public static final String ONCE = "once";

    public static final String EVERY_STARTUP = "everyStartup";

    public static final String EVERY_STARTUP_UNTIL = "everyStartupUntil";

    public static final String SUBSEQUENT_STARTUP = "subsequentStartup";

    public static final String EVERY_REFRESH = "everyRefresh";

    private static Logger configActionLog = Logger.getLogger("ConfigActionLogger");

    private String invocationSchedule;

    private String execTypeString;

    /**
     * Execution type code: 1 for a repository script identified by scriptId, 4 for a raw command
     * line; setConfigProps sets it on every call.
     */
    private Integer execType = 1;

    /**
     * Stays -1 unless the execution type is repository, where setConfigProps parses it from the
     * map.
     */
    private Long scriptId = -1L;

    private String cmdLine;

    private String scriptArgs;

    private String exitCode;

    /**
     * Frequency code from getFrequencyType: once 1, everyStartup 0, subsequentStartup 2,
     * everyStartupUntil 3, everyRefresh 4.
     */
    private Integer execFreq = 1;

    /**
     * getDataObject treats both "0" and "" as no expiry and then leaves SCRIPT_EXEC_EXP_TIME
     * unset.
     */
    private String execExpTime = "0";

    /**
     * Read from the map only when the frequency code is 2; otherwise it keeps its current value, 0
     * on a fresh instance.
     */
    private Integer execCount = 0;

    private Boolean enableLog = false;

    private ArrayList dependencyFiles = new ArrayList();

    /**
     * Dependency file IDs in the same order as dependencyFiles; the empty default makes
     * getDataObject add no mapping rows.
     */
    private Long[] deptFileIds = new Long[0];

    /**
     * -1 and "--" are the "no credential" sentinels; runAs switches to RUN_AS_USER only when both
     * have been replaced.
     */
    private Long credentialId = -1L;

    private String credentialUUID = "--";

    private Long customerId = -1L;

    /**
     * Public so that getDataObject can read it from the configuration instance passed in; -1 means
     * keep the ConfigData row's own id.
     */
    public Long detailId = -1L;

    private Integer runAs = ConfigConstants.RUN_AS_SYSTEM_USER;

    private Boolean updateStatus = false;

    /**
     * Used by populateConfigDetails to register dependency files and by getFileDetails to look
     * them up.
     */
    FileAccess dcFileAccess = new FileAccess();

    public static final String SCRIPT_STATUS_UPDATE = "updateStatus";

    public static final String IS_POST_LOG_AND_STATUS_ENABLED = "isPostLogAndStatusEnabled";

    @Override
    public void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException {
        // customerId is passed on to the repository checksum call for repository scripts.
        customerId = (Long) configProps.get("customerId");
        // Defaults for a computer configuration; a configType of "User" switches them below.
        // configType must be present, since equalsIgnoreCase is called on it directly.
        invocationSchedule = "startup";
        runAs = ConfigConstants.RUN_AS_SYSTEM_USER;
        // When this is not -1, getDataObject writes it as CONFIG_DATA_ID instead of the id on the
        // ConfigData row.
        detailId = SingleConfigUtil.getInstance().setDetailIdForConfig(configHash, configProps);
        String configType = (String) configProps.get("configType");
        if (configType.equalsIgnoreCase("User")) {
            invocationSchedule = "logon";
            runAs = ConfigConstants.RUN_AS_TARGET_USER;
        }

        // A missing executionType becomes "", which does not match "repository", so the script
        // falls to command-line type 4; only "repository" in any letter case gives 1.
        execTypeString = (configHash.get(SCRIPT_EXEC_TYPE) == null) ? "" : configHash.get(SCRIPT_EXEC_TYPE)
                .toString();
        if (execTypeString.equalsIgnoreCase(REPOSITORY)) {
            execType = 1;
        }
        else {
            execType = 4;
        }
        if (execType == 1) {
            // Repository scripts need both scriptId and arguments keys; arguments may be an empty
            // string but not absent, because getDataObject calls isEmpty on it.
            if (configHash.get(SCRIPT_ID) == null || configHash.get(SCRIPT_ARG) == null) {
                configActionLog.log(Level.SEVERE, "Input fields missing in CustomScript  Config...");
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING,
                        "dc.config.errormsg.input_missing", new String[] {});
            }
            // Parsed through toString so numeric and string values both work; a non-numeric value
            // throws NumberFormatException rather than DCAPIException.
            scriptId = Long.parseLong(configHash.get(SCRIPT_ID).toString());
            ScriptRepoUtil.checkAndAddChecksumForScript(scriptId, customerId);
            scriptArgs = (String) configHash.get(SCRIPT_ARG);
        }
        else {
            // Command-line scripts need only the command key; scriptId and arguments are ignored
            // on this path.
            if (configHash.get(SCRIPT_CMD) == null) {
                configActionLog.log(Level.SEVERE, "Input fields missing in CustomScript  Config...");
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING,
                        "dc.config.errormsg.input_missing", new String[] {});
            }
            cmdLine = (String) configHash.get(SCRIPT_CMD);
        }
        // A missing exitCodes key is stored as an empty string, and getDataObject writes it to
        // SCRIPT_MUL_EXIT_CODE.
        exitCode = configHash.get(SCRIPT_EXIT_CODE) == null ? "" : (String) configHash.get(SCRIPT_EXIT_CODE);
        // A missing key gives 1, and so does any unrecognised name, because getFrequencyType
        // defaults to 1; for example "EveryStartupUntil" gives 3.
        execFreq = configHash.get(SCRIPT_EXEC_FREQ) == null ? 1 : getFrequencyType(
                configHash.get(SCRIPT_EXEC_FREQ).toString()).intValue();
        if (execFreq == 2) {
            execCount = configHash.get(SCRIPT_EXEC_COUNT) == null ? 0 : Integer.parseInt(configHash.get(
                    SCRIPT_EXEC_COUNT).toString());
        }
        // platform is unboxed in the status check only when log posting is enabled, so it must be
        // present in that case.
        Integer platform = (Integer) configProps.get("platform");
        // Expiry is read only for everyStartupUntil (3); a missing value becomes "", which
        // getDataObject treats as no expiry.
        if (execFreq == 3) {
            execExpTime = configHash.get(SCRIPT_EXEC_EXPTIME) == null ? "" : (String) configHash
                    .get(SCRIPT_EXEC_EXPTIME);
        }
        // For once (1) logging comes from the map; the status branch below can also set it for
        // codes 0, 3 and 4, and other codes keep the current value.
        if (execFreq == 1) {
            enableLog = configHash.get(SCRIPT_ENABLE_LOG) == null ? false : (Boolean) configHash
                    .get(SCRIPT_ENABLE_LOG);
        }
        boolean isScriptFlowEnabledForLogPost = ConfigurationUtil.isLogPostOfScriptEnabled();
        // Example: with log posting enabled, platform 3 and everyRefresh (4) both updateStatus and
        // enableLogging are read; with once (1) updateStatus is forced to false.
        boolean forLinuxStatusPostHandling = isScriptFlowEnabledForLogPost && platform == 3
                && (execFreq == 4 || execFreq == 0 || execFreq == 3);
        if (forLinuxStatusPostHandling) {
            updateStatus = configHash.get(SCRIPT_STATUS_UPDATE) == null ? false : (Boolean) configHash
                    .get(SCRIPT_STATUS_UPDATE);
            enableLog = configHash.get(SCRIPT_ENABLE_LOG) == null ? false : (Boolean) configHash
                    .get(SCRIPT_ENABLE_LOG);
        }
        else {
            updateStatus = false;
        }
        // Each list entry must be a map holding fileID; the IDs are copied in list order into an
        // array sized to the list, and an entry without fileID throws on toString.
        if (configHash.get(DEPENDENCY_FILES) != null) {
            dependencyFiles = (ArrayList) configHash.get(DEPENDENCY_FILES);
            Iterator filesItr = dependencyFiles.iterator();
            deptFileIds = new Long[dependencyFiles.size()];
            int i = 0;
            while (filesItr.hasNext()) {
                LinkedHashMap fileObj = (LinkedHashMap) filesItr.next();
                deptFileIds[i++] = Long.parseLong(fileObj.get(DEPENDENCY_FILE_ID).toString());
            }
        }

        if (configHash.get("credentialDetails") != null) {
            LinkedHashMap credentialDetails = (LinkedHashMap) configHash.get("credentialDetails");
            // Missing credentialID or credentialUUID falls back to the -1 or "--" sentinel, so a
            // half-filled credentialDetails map leaves runAs unchanged.
            credentialId = credentialDetails.get("credentialID") == null ? -1L : Long.parseLong(credentialDetails
                    .get("credentialID").toString());
            credentialUUID = credentialDetails.get("credentialUUID") == null ? "--" : credentialDetails.get(
                    "credentialUUID").toString();
        }
        // A full credential overrides both the system-user and target-user defaults chosen above.
        if (credentialId != -1L && !credentialUUID.equals("--")) {
            runAs = ConfigConstants.RUN_AS_USER;
        }
    }

    @Override
    public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException {
        // Only the first element is used, and every value comes from that instance rather than
        // from this.
        CustomScriptConfig customScriptConfig = (CustomScriptConfig) configDetails[0];
        try {
            // The DataObject must already hold a ConfigData row; its CONFIG_DATA_ID is the default
            // key shared by every row added here.
            Row configData = dataObject.getFirstRow("ConfigData");
            Object configDataID = configData.get("CONFIG_DATA_ID");
            Object configID = configData.get("CONFIG_ID");
            if (customScriptConfig.detailId != -1L) {
                configDataID = customScriptConfig.detailId;
            }
            Row customScriptRow = new Row("CustomScriptConfig");
            customScriptRow.set("CONFIG_DATA_ID", configDataID);
            // SCRIPT_OPERATION stores the execution type (1 or 4), while the SCRIPT_EXEC_TYPE
            // column stores the frequency code; populateConfigDetails reads them back the same
            // way.
            customScriptRow.set("INVOCATION_SCHEDULE", customScriptConfig.invocationSchedule);
            customScriptRow.set("SCRIPT_OPERATION", customScriptConfig.execType);
            customScriptRow.set("SCRIPT_EXEC_TYPE", customScriptConfig.execFreq);
            // The Boolean flags are stored as 0 or 1, the same as ENABLE_LOGGING below.
            int updateStatus = 0;
            if (customScriptConfig.updateStatus) {
                updateStatus = 1;
            }
            customScriptRow.set("UPDATE_STATUS", updateStatus);

            String expTime = customScriptConfig.execExpTime;
            // The expiry text is parsed with the pattern "dd MMM yyyy, HH:mm:ss" into milliseconds
            // and stored in seconds; for example 12,345,000 ms becomes 12,345.
            // populateConfigDetails multiplies by 1000 again.
            if (expTime != null && !expTime.equals("0") && !expTime.equals("")) {
                long dattim = DateTime.dateInLong(expTime, "dd MMM yyyy, HH:mm:ss");
                dattim = dattim / 1000;
                customScriptRow.set("SCRIPT_EXEC_EXP_TIME", dattim);
            }
            // Always written: the parsed count for subsequentStartup, otherwise the field's
            // current value, 0 on a fresh instance.
            customScriptRow.set("SCRIPT_EXEC_COUNT", customScriptConfig.execCount);

            int enableLogintVal = 0;
            if (customScriptConfig.enableLog) {
                enableLogintVal = 1;
            }
            customScriptRow.set("ENABLE_LOGGING", enableLogintVal);
            customScriptRow.set("SHOW_SCRIPT_UI", 0);
            // Repository scripts store the script id and arguments in ScriptFileConfig;
            // command-line scripts store the command in ScriptCommandConfig.
            if (customScriptConfig.execType == 1) {

                Row fileConfigRow = new Row("ScriptFileConfig");
                // Reads back the key just set on customScriptRow, which is configDataID, so both
                // rows share it.
                fileConfigRow.set("CONFIG_DATA_ID", customScriptRow.get("CONFIG_DATA_ID"));
                fileConfigRow.set("SCRIPT_ID", customScriptConfig.scriptId);

                int encType = 0;
                // For config id 121, non-empty arguments are encrypted with crypto mode 9, and
                // ENC_TYPE records 9 so populateConfigDetails picks the matching decrypt mode; the
                // encrypted text replaces the field on the config instance.
                if (!customScriptConfig.scriptArgs.isEmpty() && configID == Integer.valueOf(121)) {
                    customScriptConfig.scriptArgs = ApiFactoryProvider.getCryptoAPI().encrypt(
                            customScriptConfig.scriptArgs, Integer.valueOf(9));
                    encType = 9;
                }
                fileConfigRow.set("SCRIPT_ARGS", customScriptConfig.scriptArgs);
                // EXIT_CODE is always 0 here, which makes populateConfigDetails return
                // SCRIPT_MUL_EXIT_CODE as the exit codes.
                fileConfigRow.set("EXIT_CODE", 0);
                fileConfigRow.set("SCRIPT_MUL_EXIT_CODE", customScriptConfig.exitCode);
                fileConfigRow.set("ENC_TYPE", encType);
                dataObject.addRow(fileConfigRow);
            }
            else {
                Row cmdConfigRow = new Row("ScriptCommandConfig");
                int encType = 0;
                // Same encryption rule as the repository branch, applied to the command line.
                if (!customScriptConfig.cmdLine.isEmpty() && configID == Integer.valueOf(121)) {
                    customScriptConfig.cmdLine = ApiFactoryProvider.getCryptoAPI().encrypt(
                            customScriptConfig.cmdLine, Integer.valueOf(9));
                    encType = 9;
                }
                cmdConfigRow.set("CONFIG_DATA_ID", configDataID);
                cmdConfigRow.set("COMMAND_LINE", customScriptConfig.cmdLine);
                cmdConfigRow.set("EXIT_CODE", 0);
                cmdConfigRow.set("SCRIPT_MUL_EXIT_CODE", customScriptConfig.exitCode);
                cmdConfigRow.set("ENC_TYPE", encType);
                dataObject.addRow(cmdConfigRow);
            }
            // Adds one ConfigDataDCFilesMapping row per dependency file id, all under the same
            // CONFIG_DATA_ID.
            if (customScriptConfig.deptFileIds.length != 0) {
                for (int i = 0; i < customScriptConfig.deptFileIds.length; i++) {
                    Row configDataFileRow = new Row("ConfigDataDCFilesMapping");
                    configDataFileRow.set("CONFIG_DATA_ID", configDataID);
                    configDataFileRow.set("FILE_ID", customScriptConfig.deptFileIds[i]);
                    dataObject.addRow(configDataFileRow);
                }
            }
            // The credential mapping row is added only when both credential fields are set and
            // isUsedCredentialActive returns true for them with collection 0L; USE_CREDENTIALS
            // gets runAs in either branch.
            if (customScriptConfig.credentialId != -1L && !customScriptConfig.credentialUUID.equals("--")
                    && SingleConfigUtil.getInstance().isUsedCredentialActive(customScriptConfig.credentialId,
                            customScriptConfig.credentialUUID, 0L)) {
                customScriptRow.set("USE_CREDENTIALS", customScriptConfig.runAs);
                Row credRow = new Row("ConfigDataCredMapping");
                credRow.set("CONFIG_DATA_ID", configDataID);
                credRow.set("CREDENTIAL_ID", customScriptConfig.credentialId);
                credRow.set("CREDENTIAL_UUID", customScriptConfig.credentialUUID);
                dataObject.addRow(credRow);
            }
            else {
                customScriptRow.set("USE_CREDENTIALS",customScriptConfig.runAs);
            }
            // Added last, after USE_CREDENTIALS has been set in one of the branches above.
            dataObject.addRow(customScriptRow);
        } catch (Exception ex) {
            configActionLog.log(Level.SEVERE, "Caught exception while constructing DO for Custom Script Config.", ex);
            throw new SyMException(1001, ex);
        }
        return dataObject;
    }

    @Override
    public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {

        // Returns a list of at most one map; an empty DataObject yields an empty list.
        ArrayList configDetailsArray = new ArrayList();
        LinkedHashMap custScriptHash = new LinkedHashMap();
        try {
            if (!configDO.isEmpty()) {
                // Stays 0 when there is no CollnToCustomerRel table, which later makes dependency
                // files register with a null customer.
                Long customerId = 0L;
                if (configDO.containsTable("CollnToCustomerRel")) {
                    customerId = (Long) configDO.getRow("CollnToCustomerRel").get("CUSTOMER_ID");
                }
                int configId = (Integer) configDO.getFirstValue("ConfigData", "CONFIG_ID");
                // A CfgDataToCollection row is required; its collection id is used when checking
                // whether the stored credential is still active.
                long collectionID = (Long) configDO.getRow("CfgDataToCollection").get("COLLECTION_ID");
                Object configDataId = configDO.getFirstValue("ConfigData", "CONFIG_DATA_ID");
                // The row key is returned under "detailId", the name used by setConfigProps
                // callers.
                custScriptHash.put("detailId", configDataId);
                Row customScriptRow = configDO.getRow("CustomScriptConfig");
                Integer scriptOperation = (Integer) customScriptRow.get("SCRIPT_OPERATION");
                Integer execType = (Integer) customScriptRow.get("SCRIPT_OPERATION");
                // Any stored operation other than 4 is reported as repository.
                String scriptExecutionType = REPOSITORY;
                if (execType == 4) {
                    scriptExecutionType = COMMAND_LINE;
                }
                custScriptHash.put(SCRIPT_EXEC_TYPE, scriptExecutionType);
                Integer useCredential = (Integer) customScriptRow.get("USE_CREDENTIALS");
                custScriptHash.put(SCRIPT_USE_CRED, useCredential);
                // getFrequencyString maps the stored code back to its name; codes outside 0 to 4
                // come back as "once".
                custScriptHash.put(SCRIPT_EXEC_FREQ,
                        getFrequencyString((Integer) customScriptRow.get("SCRIPT_EXEC_TYPE")));
                String dateTime = "";
                Long datetime = (Long) customScriptRow.get("SCRIPT_EXEC_EXP_TIME");
                // 0 means no expiry and yields ""; other values are seconds and are scaled to
                // milliseconds before formatting.
                if (datetime != 0) {
                    datetime = datetime * 1000;
                    dateTime = DateTime.longdateToString(datetime, "dd MMM yyyy, HH:mm:ss");
                }
                custScriptHash.put(SCRIPT_EXEC_EXPTIME, dateTime);
                custScriptHash.put(SCRIPT_EXEC_COUNT, customScriptRow.get("SCRIPT_EXEC_COUNT"));
                // Only 1 reads as true; any other stored value gives false.
                if (((Integer) customScriptRow.get("ENABLE_LOGGING")).intValue() == 1) {
                    custScriptHash.put(SCRIPT_ENABLE_LOG, true);
                }
                else {
                    custScriptHash.put(SCRIPT_ENABLE_LOG, false);
                }
                execFreq = (Integer) customScriptRow.get("SCRIPT_EXEC_TYPE");
                // updateStatus is returned only when log posting is enabled, the config id is 815
                // and the frequency is 0, 4 or 3; otherwise the key is absent.
                boolean populateStatus = ConfigurationUtil.isLogPostOfScriptEnabled()
                        && configId == 815
                        && (execFreq == 0
                                || execFreq == 4 || execFreq == 3);
                if (populateStatus) {
                    boolean status = (Integer) customScriptRow.get("UPDATE_STATUS") == 1 ? true : false;
                    custScriptHash.put(SCRIPT_STATUS_UPDATE, status);
                }

                // Credential details are returned only for USE_CREDENTIALS 3 when the mapping row
                // exists and the credential is still active for this collection; the credential
                // name is looked up by id.
                if ((useCredential == 3) && (configDO.containsTable("ConfigDataCredMapping"))) {
                    Row credRow = configDO.getFirstRow("ConfigDataCredMapping");
                    Long credential_id = (Long) credRow.get("CREDENTIAL_ID");
                    String credential_uuid = (String) credRow.get("CREDENTIAL_UUID");
                    if (SingleConfigUtil.getInstance().isUsedCredentialActive(credential_id, credential_uuid,
                            collectionID)) {
                        LinkedHashMap credDetails = new LinkedHashMap();
                        credDetails.put("credentialID", credential_id);
                        credDetails.put("credentialUUID", credential_uuid);
                        CredentialDAOUtil credentialDAOUtil = new CredentialDAOUtil();
                        credDetails.put("credentialName", credentialDAOUtil.getCredentialName(credential_id));
                        custScriptHash.put("credentialDetails", credDetails);
                    }
                }
                if (scriptOperation == 1) {

                    if (configDO.containsTable("ScriptFileConfig")) {
                        Row fileConfigRow = configDO.getFirstRow("ScriptFileConfig");
                        Long scriptId = (Long) fileConfigRow.get("SCRIPT_ID");
                        // Ids 0 and -1 skip the ScriptRepo lookup, so name and description are
                        // absent, but the id is still returned as a string.
                        if (scriptId != 0 && scriptId != -1) {
                            Row repoRow = DBUtil.getRowFromDB("ScriptRepo", "SCRIPT_ID", scriptId);
                            if (repoRow != null) {
                                custScriptHash.put(SCRIPT_NAME, repoRow.get("SCRIPT_NAME"));
                                custScriptHash.put(SCRIPT_DES, repoRow.get("DESCRIPTION"));
                            }
                        }
                        custScriptHash.put(SCRIPT_ID, scriptId.toString());
                        // For config id 121 and non-empty arguments, ENC_TYPE chooses decoding: 8
                        // or 9 use the crypto API in that mode, and any other value, such as 0, is
                        // decoded with Encoder.convertFromBase.
                        long encTypeFileConfig = Long.parseLong(fileConfigRow.get("ENC_TYPE").toString());
                        String scriptArg = fileConfigRow.get("SCRIPT_ARGS").toString();
                        if (!scriptArg.isEmpty() && configId == 121) {
                            if (encTypeFileConfig == 8) {
                                scriptArg = ApiFactoryProvider.getCryptoAPI().decrypt(scriptArg, Integer.valueOf(8));
                            }
                            else if (encTypeFileConfig == 9) {
                                scriptArg = ApiFactoryProvider.getCryptoAPI().decrypt(scriptArg, Integer.valueOf(9));
                            }
                            else {
                                scriptArg = Encoder.convertFromBase(scriptArg);
                            }
                        }
                        custScriptHash.put(SCRIPT_ARG, scriptArg);
                        // A non-zero EXIT_CODE is returned as a single code string; 0, which
                        // getDataObject always writes, returns the SCRIPT_MUL_EXIT_CODE text
                        // instead.
                        int exitCode = (Integer) fileConfigRow.get("EXIT_CODE");
                        if (exitCode != 0) {
                            custScriptHash.put(SCRIPT_EXIT_CODE, Integer.toString(exitCode));
                        }
                        else {
                            custScriptHash.put(SCRIPT_EXIT_CODE, fileConfigRow.get("SCRIPT_MUL_EXIT_CODE"));
                        }
                    }
                }
                else {
                    if (configDO.containsTable("ScriptCommandConfig")) {
                        Row cmdConfigRow = configDO.getFirstRow("ScriptCommandConfig");
                        String cmdLine = cmdConfigRow.get("COMMAND_LINE").toString();
                        // Same decoding rule as the repository branch, applied to the command
                        // line.
                        long encTypeCmdConfig = Long.parseLong(cmdConfigRow.get("ENC_TYPE").toString());
                        if (!cmdLine.isEmpty() && configId == 121) {
                            if (encTypeCmdConfig == 8) {
                                cmdLine = ApiFactoryProvider.getCryptoAPI().decrypt(cmdLine, Integer.valueOf(8));
                            }
                            else if (encTypeCmdConfig == 9) {
                                cmdLine = ApiFactoryProvider.getCryptoAPI().decrypt(cmdLine, Integer.valueOf(9));
                            }
                            else {
                                cmdLine = Encoder.convertFromBase(cmdLine);
                            }
                        }
                        custScriptHash.put(SCRIPT_CMD, cmdLine);
                        int exitCode = (Integer) cmdConfigRow.get("EXIT_CODE");
                        if (exitCode != 0) {
                            custScriptHash.put(SCRIPT_EXIT_CODE, Integer.toString(exitCode));
                        }
                        else {
                            custScriptHash.put(SCRIPT_EXIT_CODE, cmdConfigRow.get("SCRIPT_MUL_EXIT_CODE"));
                        }
                    }

                }
                // Each ScriptConfigDependencyFiles row is registered as a DC file and mapped
                // through ConfigDataDCFilesMapping; the source rows are then deleted and the
                // DataObject is persisted, so this conversion runs during a read.
                if (configDO.containsTable("ScriptConfigDependencyFiles")) {
                    Iterator iter = configDO.getRows("ScriptConfigDependencyFiles");
                    ArrayList DepFilesList = new ArrayList();
                    while (iter.hasNext()) {
                        Row depFileRow = (Row) iter.next();
                        String filePath = (String) depFileRow.get("FILE_URL");
                        // Outside SAS mode the stored FILE_URL is relative and gets the client
                        // data parent directory as prefix before the file name is taken.
                        if (!CustomerInfoUtil.isSAS) {
                            filePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator
                                    + filePath;
                        }
                        String fileName = ApiFactory.getFileAccessAPI().getFileName(filePath);
                        Long fileId = 0L;
                        // A customer id of null, 0 or -1 registers the file with a null customer.
                        if (customerId != null && customerId != -1L && customerId != 0L) {
                            fileId = dcFileAccess.addDCFile(fileName, filePath, customerId,
                                    "Configurations");
                        }
                        else {
                            fileId = dcFileAccess.addDCFile(fileName, filePath, null,
                                    "Configurations");
                        }
                        LinkedHashMap fileobj = new LinkedHashMap();
                        fileobj.put(DEPENDENCY_FILE_ID, fileId);
                        fileobj.put(DEPENDENCY_FILE_NAME, fileName);
                        DepFilesList.add(fileobj);
                        Row configDataFileRow = new Row("ConfigDataDCFilesMapping");
                        configDataFileRow.set("CONFIG_DATA_ID", configDataId);
                        configDataFileRow.set("FILE_ID", fileId);
                        configDO.addRow(configDataFileRow);
                    }
                    custScriptHash.put(DEPENDENCY_FILES, DepFilesList);
                    Criteria criteria = new Criteria(Column.getColumn("ScriptConfigDependencyFiles", "CONFIG_DATA_ID"),
                            configDataId, 0);
                    // Removes the ScriptConfigDependencyFiles rows matched by this CONFIG_DATA_ID,
                    // then update writes the added mapping rows and the deletions together.
                    configDO.deleteRows("ScriptConfigDependencyFiles", criteria);
                    SyMUtil.getPersistence().update(configDO);
                }
                // Builds the dependency list from the mapping rows, each file id paired with its
                // DCFiles name; files whose details lookup fails are skipped.
                if (configDO.containsTable("ConfigDataDCFilesMapping")) {
                    Iterator iter = configDO.getRows("ConfigDataDCFilesMapping");
                    ArrayList DepFilesList = new ArrayList();
                    while (iter.hasNext()) {
                        Row depFileMappingRow = (Row) iter.next();
                        Long fileId = (Long) depFileMappingRow.get("FILE_ID");
                        String fileName = "";
                        DataObject fileObj = getFileDetails(fileId);
                        if (fileObj == null) {
                            continue;
                        }
                        fileName = (String) fileObj.getFirstValue("DCFiles", "FILE_NAME");
                        LinkedHashMap fileobj = new LinkedHashMap();
                        fileobj.put(DEPENDENCY_FILE_ID, fileId);
                        fileobj.put(DEPENDENCY_FILE_NAME, fileName);
                        DepFilesList.add(fileobj);
                    }
                    custScriptHash.put(DEPENDENCY_FILES, DepFilesList);
                }
                configDetailsArray.add(custScriptHash);
            }
        } catch (Exception ex) {
            configActionLog.log(Level.SEVERE,
                    "Caught exception while populating config details for CustomScript Config.", ex);
            throw new SyMException(1001, ex);
        }
        return configDetailsArray;
    }

    /**
     * Returns null when the lookup throws, after logging a warning; populateConfigDetails skips
     * such files.
     */
    private DataObject getFileDetails(Long fileId) {
        DataObject dObj = null;
        try {
            dObj = dcFileAccess.getFileDetailsDOWithoutCustomerID(fileId, "Configurations");
        } catch (Exception ex) {
            configActionLog.log(Level.WARNING, "Exception occurred while getDCFileDetails: \n", ex);
        }
        return dObj;
    }

    /**
     * Matches names regardless of letter case; an unrecognised name gives 1, the same code as
     * "once".
     */
    private Integer getFrequencyType(String stringValue) {
        Integer styleType = 1;
        if (stringValue.equalsIgnoreCase(ONCE)) {
            styleType = 1;
        }
        else if (stringValue.equalsIgnoreCase(EVERY_STARTUP)) {
            styleType = 0;
        }
        else if (stringValue.equalsIgnoreCase(EVERY_STARTUP_UNTIL)) {
            styleType = 3;
        }
        else if (stringValue.equalsIgnoreCase(SUBSEQUENT_STARTUP)) {
            styleType = 2;
        }
        else if (stringValue.equalsIgnoreCase(EVERY_REFRESH)) {
            styleType = 4;
        }
        return styleType;
    }

    /**
     * Inverse of getFrequencyType; codes outside 0 to 4 give "once", and a null argument fails on
     * unboxing.
     */
    private String getFrequencyString(Integer oprn) {
        String oprnType = ONCE;
        if (oprn == 1) {
            oprnType = ONCE;
        }
        else if (oprn == 0) {
            oprnType = EVERY_STARTUP;
        }
        else if (oprn == 3) {
            oprnType = EVERY_STARTUP_UNTIL;
        }
        else if (oprn == 2) {
            oprnType = SUBSEQUENT_STARTUP;
        }
        else if (oprn == 4) {
            oprnType = EVERY_REFRESH;
        }
        return oprnType;
    }

    /**
     * Returns -1 unless setConfigProps ran with the repository execution type.
     */
    public Long getScriptId() {
        return scriptId;
    }
}
