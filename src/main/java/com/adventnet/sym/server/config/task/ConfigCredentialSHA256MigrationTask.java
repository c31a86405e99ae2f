/*
 * Re-encrypts stored configuration credentials from encryption type 8 or base64 to type 9, then
 * regenerates the config XML files of the collections it touched. executeTask runs seven passes in
 * a fixed order: install-certificate, script and local-user config columns, then Windows
 * ScriptRepo arguments, Wi-Fi profiles, software pre/post script files and commands, software
 * package passwords, and network share credentials. Each pass catches its own exceptions and
 * returns a flag, and the CONFIG_SHA256_MIGRATION parameter is set only when all seven are TRUE.
 * Every pass selects only rows whose ENC_TYPE is not 9 and marks what it converts with 9, so a
 * rerun does not select those rows again.
 */
package com.adventnet.sym.server.config.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.config.WirelessConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.Encoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Run by the scheduler through executeTask, or directly through init; it keeps no state between
 * runs other than the constants below.
 */
public class ConfigCredentialSHA256MigrationTask implements SchedulerExecutionInterface {

    /**
     * The config passes log to ConfigLogger, while the software package and network share passes
     * log to SWDeploymentLogger.
     */
    private static Logger configLogger = Logger.getLogger("ConfigLogger");
    private static Logger swDeployLogger = Logger.getLogger("SWDeploymentLogger");

    /**
     * Compared with ScriptRepo.OS_PLATFORM; only scripts with this platform value have their
     * repository arguments converted.
     */
    public static final int WINDOWS = 0x01;

    /**
     * Action selectors used by migrateToSHA256 for config 121: 1 converts
     * ScriptFileConfig.SCRIPT_ARGS and 2 converts ScriptCommandConfig.COMMAND_LINE, while 0 is
     * passed for every other config ID.
     */
    public static final int SCRIPT_FILE_CONFIG = 1;
    public static final int SCRIPT_COMMAND_CONFIG = 2;

    /**
     * Named values for the isSingleConfig argument, matched against Collection.IS_SINGLE_CONFIG.
     */
    public static final boolean IS_SINGLE_CONFIG = Boolean.TRUE;
    public static final boolean IS_NOT_SINGLE_CONFIG = Boolean.FALSE;

    /**
     * Named values for includedUserDefTemplate; TRUE makes getBaseQueryForCollnCfgData start from
     * DCTemplate and require SHOW_IN_VIEW to be false.
     */
    final boolean INCLUDE_USERDEFINED_TEMPLATE_CONFIG = Boolean.TRUE;
    final boolean DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG = Boolean.FALSE;

    /**
     * Initial and overriding values of the xmlGenerationRequired flag in migrateToSHA256.
     */
    public static final boolean GENERATE_XML_TRUE = Boolean.TRUE;
    public static final boolean GENERATE_XML_FALSE = Boolean.FALSE;

    /**
     * Compared with WirelessSettingsConfig.WIRELESS_SETTING_ACTION to decide where a Wi-Fi profile
     * file path is read from.
     */
    public static final int ADD_PROFILE = 0x01;
    public static final int IMPORT_PROFILE = 0x02;
    public static final int MODIFY_PROFILE = 0x03;

    /**
     * Config IDs queried by getDeployedConfigFromApplicable; only the IDs that appear in at least
     * one collection are processed.
     */
    public static final int[] configIdArr = new int[]{
        135, 121, 126, 417 //Install Certificate, scripts , Local Users
    };

    public static final int[] collnStatusArr = new int[]{
        2, 1, 9, 25, 3, 16, 10, 4, 11, 5, 75
    };

    /**
     * Each pass turns its own exceptions into a FALSE flag, so a failure in one pass does not keep
     * the later passes from running.
     */
    @Override
    public void executeTask(Properties props) {
        configLogger.log(Level.INFO, "SHA256 Migration STARTED..");
        try {
            //Install Cert, Script Configs, Local User Account
            Boolean configColumnFlag = migrateConfigColumnValues();
            //Script Repo Alone Configs
            Boolean scriptFlag = migrateScriptRepoValues();
            //WIFI and Software Deployment - Pre Post Configs
            Boolean wifiFlag = migrateWifiConfig();
            // Called twice because the pre/post pass handles a single script table per call.
            Boolean filePrePostFlag = migraeteSWPrePostConfig("ScriptFileConfig");
            Boolean commandPrePostFlag = migraeteSWPrePostConfig("ScriptCommandConfig");
            //Software deployment config
            Boolean sdFlag = migrateSHA256SDConfig();
            Boolean networkShareFlag = migrateSHA256NetworkShareSettings();

            configLogger.log(Level.INFO, "ConfigCredentialSHA256MigrationTask Task Status of Flags--> configColumnFlag: " + configColumnFlag + " scriptFlag: " + scriptFlag
                    + " wifiFlag: " + wifiFlag + " filePrePostFlag: " + filePrePostFlag + " commandPrePostFlag: " + commandPrePostFlag + " sdFlag: " + sdFlag
                    + " networkShareFlag: " + networkShareFlag
            );

            // If any flag is FALSE the parameter stays unset and only the log line above shows
            // which pass failed; rows already saved by the passes stay converted.
            if (configColumnFlag && scriptFlag && wifiFlag && filePrePostFlag && commandPrePostFlag && sdFlag && networkShareFlag) {
                SyMUtil.updateSyMParameter("CONFIG_SHA256_MIGRATION", "true");
            }
        } catch (Exception ex) {
            // Only the message and cause are logged here, not the stack trace.
            configLogger.log(Level.WARNING, "Exception while migrating task ConfigCredentialSHA256MigrationTask " + ex.getMessage() + " - " + ex.getCause());
        }
        configLogger.log(Level.INFO, "SHA256 Migration ENDED..");
    }

    /**
     * Runs the same migration as the scheduler entry point, passing an empty Properties object.
     */
    public void init() {
        executeTask(new Properties());
    }

    /**
     * For each applicable config ID and each distinct collection status it has, calls
     * migrateToSHA256 once for each kind of collection that exists: single, non-single, trashed
     * non-single and trashed single. Example: config 126 with statuses [2, 1] and only untrashed
     * single configs makes two calls, (126, 2, 0, 0, single) and (126, 1, 0, 0, single).
     * User-defined templates get one extra call per config ID after the status loop.
     */
    private Boolean migrateConfigColumnValues() {
        Boolean migrationStatus = Boolean.TRUE;
        // getDeployedConfigFromApplicable swallows its own exceptions, so an empty list makes this
        // pass do nothing and still return TRUE.
        ArrayList configIdList = getDeployedConfigFromApplicable();
        configLogger.log(Level.INFO, "Applicable Config Id - " + configIdList);
        try {
            for (Object obj : configIdList) {
                // Config IDs come back as Integer objects in a raw list and are unboxed here.
                int configId = (int) obj;
                ArrayList statusList = getAllStatusOfConfigId(configId);
                configLogger.log(Level.INFO, "Status Id List of Config Id " + configId + " -> " + statusList);
                for (Object statusObj : statusList) {
                    int statusId = (int) statusObj;

                    // The count helpers filter by config ID only, not by status, so they only tell
                    // whether a kind of collection exists at all. The same count query runs again
                    // for every status, and migrateToSHA256 narrows the result by status and
                    // state.
                    if (getSingleConfigCount(configId) > 0) { // Single config 
                        configLogger.log(Level.INFO, "#### SINGLE CONFIG ####");
                        // Config 121 keeps its values in two tables, so each kind of collection
                        // needs one ScriptFileConfig call and one ScriptCommandConfig call.
                        if (configId == 121) {
                            migrateToSHA256(configId, statusId, SCRIPT_FILE_CONFIG, 0, IS_SINGLE_CONFIG, DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                            migrateToSHA256(configId, statusId, SCRIPT_COMMAND_CONFIG, 0, IS_SINGLE_CONFIG, DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                        } else {
                            migrateToSHA256(configId, statusId, 0, 0, IS_SINGLE_CONFIG, DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                        }
                    }
                    // Config 417 only goes through the single and trashed single branches; the
                    // collection and trashed collection lookups are skipped for it.
                    if (configId != 417) {
                        if (getCollectionConfigCount(configId) > 0) { // Collection config
                            configLogger.log(Level.INFO, "#### COLLECTION CONFIG ####");
                            if (configId == 121) {
                                migrateToSHA256(configId, statusId, SCRIPT_FILE_CONFIG, 0, IS_NOT_SINGLE_CONFIG, DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                                migrateToSHA256(configId, statusId, SCRIPT_COMMAND_CONFIG, 0, IS_NOT_SINGLE_CONFIG, DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                            } else {
                                migrateToSHA256(configId, statusId, 0, 0, IS_NOT_SINGLE_CONFIG, DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                            }
                        }
                        // State 3 is the trash state. The calls above pass state 0 and so leave
                        // these collections out, which is why they need their own call.
                        if (getTrashedCollectionCount(configId) > 0) { // Trash state: 3
                            configLogger.log(Level.INFO, "#### TRASHED COLLECTION CONFIG ####");
                            if (configId == 121) {
                                migrateToSHA256(configId, statusId, SCRIPT_FILE_CONFIG, 3, IS_NOT_SINGLE_CONFIG, DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                                migrateToSHA256(configId, statusId, SCRIPT_COMMAND_CONFIG, 3, IS_NOT_SINGLE_CONFIG, DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                            } else {
                                migrateToSHA256(configId, statusId, 0, 3, IS_NOT_SINGLE_CONFIG, DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                            }
                        }
                    }
                    // Same as the trashed collection branch, but for single configs, and it runs
                    // for every config ID, 417 included.
                    if (getTrashedSingleConfigCount(configId) > 0) { // Single config - Trash state: 3
                        configLogger.log(Level.INFO, "#### TRASHED SINGLE CONFIG.. ####");
                        if (configId == 121) {
                            migrateToSHA256(configId, statusId, SCRIPT_FILE_CONFIG, 3, IS_SINGLE_CONFIG, DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                            migrateToSHA256(configId, statusId, SCRIPT_COMMAND_CONFIG, 3, IS_SINGLE_CONFIG, DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                        } else {
                            migrateToSHA256(configId, statusId, 0, 3, IS_SINGLE_CONFIG, DONT_INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                        }
                    }
                }
                // Templates are handled once per config ID, outside the status loop. Status is
                // fixed at 1 with state 0 and the single config flag, because
                // getBaseQueryForCollnCfgData adds those filters to the template query. Status 1
                // also turns off XML generation in migrateToSHA256.
                if (getUserDefinedTemplateCount(configId) > 0) {
                    configLogger.log(Level.INFO, "#### USER DEFINED TEMPLATE ####");
                    if (configId == 121) {
                        migrateToSHA256(configId, 1, SCRIPT_FILE_CONFIG, 0, IS_SINGLE_CONFIG, INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                        migrateToSHA256(configId, 1, SCRIPT_COMMAND_CONFIG, 0, IS_SINGLE_CONFIG, INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                    } else {
                        migrateToSHA256(configId, 1, 0, 0, IS_SINGLE_CONFIG, INCLUDE_USERDEFINED_TEMPLATE_CONFIG);
                    }
                }
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while migrateConfigColumnValues - ", ex.getMessage());
            // Any failure, from a count query or from a migrateToSHA256 call, stops the remaining
            // config IDs. Rows already saved by earlier calls stay converted.
            migrationStatus = Boolean.FALSE;
        }
        return migrationStatus;
    }

    /**
     * Builds one query for the given config, status, state and single flag, limited to credential
     * rows whose ENC_TYPE is not 9. It then passes the loaded rows to
     * updateEncryptedValuesUsingColumn, together with the table and column to convert. Each switch
     * case adds the joins from ConfigData to its credential table and records that table and
     * column in the two lists. Failures are logged with their stack trace and rethrown as a bare
     * Exception, which ends the calling pass.
     */
    private void migrateToSHA256(int configId, int collectionStatus, int action, int collectionState, boolean isSingleConfig, boolean includedUserDefTemplate) throws Exception {
        try {
            boolean xmlGenerationRequired = GENERATE_XML_TRUE;
            configLogger.log(Level.INFO, "CONFIG_ID : " + configId + ", STATUS : " + collectionStatus + ", COLLECTION_STATE : " + collectionState + ", ACTION : " + action + ", IS SINGLE CONFIG : " + isSingleConfig + ", User Def Template : " + includedUserDefTemplate);

            List tableNameList = new ArrayList();
            List columnNameList = new ArrayList();
            String encTypeColumnName = "ENC_TYPE";
            SelectQuery selectQuery = null;

            // Collections with status 9 or 1 still have their rows converted, but no XML is
            // regenerated for them.
            if (collectionStatus == 9 || collectionStatus == 1) {
                xmlGenerationRequired = GENERATE_XML_FALSE;
            }

            // The base query already sets a full criteria, so the and() calls below extend it
            // instead of replacing it.
            selectQuery = getBaseQueryForCollnCfgData(collectionStatus, collectionState, includedUserDefTemplate);

            Criteria issingleConfig = new Criteria(Column.getColumn("Collection", "IS_SINGLE_CONFIG"), isSingleConfig, QueryConstants.EQUAL);
            selectQuery.setCriteria(selectQuery.getCriteria().and(issingleConfig));

            switch (configId) {
                case 135:
                    // Certificate passwords sit one level below ConfigData, in items reached
                    // through ConfigDataItem.
                    selectQuery.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("ConfigDataItem", "InstallCertificateConfig", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));

                    Criteria certCri = new Criteria(Column.getColumn("InstallCertificateConfig", "ENC_TYPE"), 9, QueryConstants.NOT_EQUAL);
                    selectQuery.setCriteria(selectQuery.getCriteria().and(certCri));

                    tableNameList.add("InstallCertificateConfig");
                    columnNameList.add("CERTIFICATE_PASSWORD");
                    encTypeColumnName = "ENC_TYPE";

                    break;

                case 121:
                    if (action == SCRIPT_FILE_CONFIG) {

                        selectQuery.addJoin(new Join("ConfigData", "ScriptFileConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                        // ScriptRepo is joined so that updateEncryptedValuesUsingColumn can find
                        // each script's repository row by SCRIPT_ID inside the same DataObject,
                        // without another query.
                        selectQuery.addJoin(new Join("ScriptFileConfig", "ScriptRepo", new String[]{"SCRIPT_ID"}, new String[]{"SCRIPT_ID"}, Join.INNER_JOIN));

                        Criteria scriptFileCri = new Criteria(Column.getColumn("ScriptFileConfig", "ENC_TYPE"), 9, QueryConstants.NOT_EQUAL);
                        selectQuery.setCriteria(selectQuery.getCriteria().and(scriptFileCri));

                        tableNameList.add("ScriptFileConfig");
                        columnNameList.add("SCRIPT_ARGS");
                        encTypeColumnName = "ENC_TYPE";
                    } else { //SCRIPT_COMMAND_CONFIG
                        // Command configs keep their text in COMMAND_LINE and need no ScriptRepo
                        // lookup.
                        selectQuery.addJoin(new Join("ConfigData", "ScriptCommandConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));

                        Criteria scriptCmdCri = new Criteria(Column.getColumn("ScriptCommandConfig", "ENC_TYPE"), 9, QueryConstants.NOT_EQUAL);
                        selectQuery.setCriteria(selectQuery.getCriteria().and(scriptCmdCri));

                        tableNameList.add("ScriptCommandConfig");
                        columnNameList.add("COMMAND_LINE");
                        encTypeColumnName = "ENC_TYPE";
                    }

                    break;

                case 126:
                    selectQuery.addJoin(new Join("ConfigData", "LocalUserConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));

                    // Passwords are stored per user in LocalUserProps, which is reached through
                    // LocalUserConfig.USER_ACCOUNT_CFG_ID.
                    selectQuery.addJoin(new Join("LocalUserConfig", "LocalUserProps", new String[]{"USER_ACCOUNT_CFG_ID"}, new String[]{"USER_ACCOUNT_CFG_ID"}, Join.INNER_JOIN));

                    Criteria localUserProps = new Criteria(Column.getColumn("LocalUserProps", "ENC_TYPE"), 9, QueryConstants.NOT_EQUAL);
                    selectQuery.setCriteria(selectQuery.getCriteria().and(localUserProps));

                    tableNameList.add("LocalUserProps");
                    columnNameList.add("PASSWORD");
                    encTypeColumnName = "ENC_TYPE";

                    break;
                // This case lists only the WirelessConfig table and no column, so
                // updateEncryptedValuesUsingColumn changes no values for it. Wi-Fi passwords and
                // profile files are handled by migrateWifiConfig.
                case 133:
                    selectQuery.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("ConfigDataItem", "WirelessConfigProps", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("ConfigData", "WirelessConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                    Criteria wifiCri = new Criteria(Column.getColumn("WirelessConfig", "ENC_TYPE"), 9, QueryConstants.NOT_EQUAL);
                    selectQuery.setCriteria(selectQuery.getCriteria().and(wifiCri));

                    tableNameList.add("WirelessConfig");
                    encTypeColumnName = "ENC_TYPE";
                    break;
            }

            // The rows are loaded first and then counted with a second query, and the count alone
            // decides whether the update and XML steps run.
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            int rowCount = DBUtil.getRecordCount(selectQuery);
            if (rowCount > 0) {
                dataObject = updateEncryptedValuesUsingColumn(configId, dataObject, tableNameList, columnNameList, encTypeColumnName, action, xmlGenerationRequired);
                configLogger.log(Level.INFO, " MIGRATE SUCCESS - CONFIG_ID : " + configId + ", STATUS : " + collectionStatus + ", COLLECTION_STATE : " + collectionState + ", ACTION : " + action);
            } else {
                configLogger.log(Level.INFO, " ROW EMPTY FOR - CONFIG_ID : " + configId + ", STATUS : " + collectionStatus + ", COLLECTION_STATE : " + collectionState + ", ACTION : " + action);
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while migrating migrateAESValueToSHA256 - ", ex);
            throw new Exception();
        }
    }

    /**
     * Builds the shared query that joins Collection to CfgDataToCollection and ConfigData, with
     * CollectionStatus and CollnToCustomerRel also joined. It filters by status, state,
     * SHOW_IN_VIEW, and IS_CONFIG_COLLECTION true. For templates the query starts at DCTemplate,
     * reaches Collection through CollectionTemplate and requires SHOW_IN_VIEW false; otherwise it
     * starts at Collection and requires SHOW_IN_VIEW true.
     */
    private SelectQuery getBaseQueryForCollnCfgData(int collectionStatus, int collnState, boolean includedUserDefTemplate) {
        SelectQuery selectQuery = null;
        boolean showInView = Boolean.TRUE;

        if (includedUserDefTemplate) {
            selectQuery = new SelectQueryImpl(Table.getTable("DCTemplate"));

            Join dcTemplateJoin = new Join("DCTemplate", "CollectionTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN);
            Join collnTemplateJoin = new Join("CollectionTemplate", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);

            selectQuery.addJoin(dcTemplateJoin);
            selectQuery.addJoin(collnTemplateJoin);

            showInView = Boolean.FALSE;
        } else {
            selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            showInView = Boolean.TRUE;
        }

        Join cfgDataCollnJoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        Join cfgDataJoin = new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);

        Join collnStatusJoin = new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        // CollnToCustomerRel rows are loaded with the result, so generateConfigXMLFile can read
        // each collection's CUSTOMER_ID from the same DataObject.
        Join collnCustomerRel = new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);

        selectQuery.addJoin(cfgDataCollnJoin);
        selectQuery.addJoin(cfgDataJoin);
        selectQuery.addJoin(collnStatusJoin);
        selectQuery.addJoin(collnCustomerRel);
        // Selecting every column brings the rows of all joined tables into the DataObject, and the
        // update and XML steps read them from there by table name.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        Criteria collnStatusCri = new Criteria(Column.getColumn("CollectionStatus", "STATUS"), collectionStatus, QueryConstants.EQUAL);
        Criteria collStateCri = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), collnState, QueryConstants.EQUAL);
        Criteria collnShowInViewCri = new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), showInView, QueryConstants.EQUAL);
        Criteria isConfigCollection = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, QueryConstants.EQUAL);

        // Example: status 2, state 3 and no template gives STATUS = 2 AND COLLECTION_STATE = 3 AND
        // SHOW_IN_VIEW = true AND IS_CONFIG_COLLECTION = true.
        Criteria finalCri = collnStatusCri.and(collStateCri.and(collnShowInViewCri.and(isConfigCollection)));
        selectQuery.setCriteria(finalCri);
        return selectQuery;
    }

    /**
     * Rewrites each listed column of each row in the listed tables to a type 9 value in memory,
     * then saves the whole DataObject with one update. If asked, it then regenerates the config
     * XML from the saved result. Type 8 values go through convertAEStoSHA256 and any other type
     * goes through convertBASE64toSHA256. The update comes after the loops, so a failed conversion
     * saves nothing from this call; the failure is logged and rethrown as a bare Exception.
     */
    private DataObject updateEncryptedValuesUsingColumn(int configId, DataObject dataObject, List tableNameList, List columnNameList, String encTypeColumnName, int action, boolean xmlGenerationRequired) throws Exception {
        DataObject updatedDataObject = null;
        try {
            configLogger.log(Level.INFO, " updateEncryptedValuesUsingColumn - CONFIG_ID : " + configId + ", tableNameList : " + tableNameList + ", columnNameList : " + columnNameList + ", encTypeColumnName : " + encTypeColumnName);
            String sha256convertedString = "";
            Iterator itr = null;
            Row row = null;

            for (Object tableName : tableNameList) {
                itr = dataObject.getRows(tableName.toString());
                while (itr.hasNext()) {
                    row = (Row) itr.next();
                    // ENC_TYPE is read once per row, before the column loop, and cast to int, so
                    // every selected row needs a non-null value here.
                    int oldEncType = (int) row.get(encTypeColumnName);

                    for (Object columnName : columnNameList) {
                        String column = columnName.toString();
                        // Null or empty values are only logged. The row keeps its old ENC_TYPE and
                        // can be selected again on a later run.
                        if (row.get(column) == null || row.get(column).toString().isEmpty()) {
                            configLogger.log(Level.INFO, "NULL Value for Column - " + tableName + "." + column);
                        } else {
                            // Encryption type 8 is AES, 9 is SHA256, anything else is BASE64 encoded
                            if (oldEncType != 8 && oldEncType != 9) {
                                sha256convertedString = convertBASE64toSHA256((String) row.get(column));
                            } else if (oldEncType == 8) {
                                sha256convertedString = convertAEStoSHA256((String) row.get(column));
                            }

                            // The value and ENC_TYPE change together, so later passes and reruns,
                            // which filter on ENC_TYPE not equal to 9, skip this row.
                            row.set(column, sha256convertedString);
                            row.set(encTypeColumnName, 9);
                            dataObject.updateRow(row);
                        }

                        // The repository check runs for every ScriptFileConfig SCRIPT_ARGS column,
                        // even when that config's own argument was empty above.
                        if (column.equals("SCRIPT_ARGS") && tableName.toString().equals("ScriptFileConfig")) {
                            long scriptId = (long) row.get("SCRIPT_ID");
                            // The repository row comes from the ScriptRepo join that
                            // migrateToSHA256 adds for config 121.
                            Row scriptRow = dataObject.getRow("ScriptRepo", new Criteria(Column.getColumn("ScriptRepo", "SCRIPT_ID"), scriptId, QueryConstants.EQUAL));
                            Integer osPlatform = (Integer) scriptRow.get("OS_PLATFORM");

                            // Only Windows scripts with non-empty type 8 arguments are converted
                            // here. Others are left as they are and only logged.
                            if (scriptRow.get("SCRIPT_ARGS") == null || scriptRow.get("SCRIPT_ARGS").toString().isEmpty() || osPlatform != WINDOWS || !Integer.valueOf(8).equals(scriptRow.get("ENC_TYPE"))) {
                                // When several configs share one script, the first of them sets
                                // the repository row to type 9, and the type 8 check above then
                                // leaves it alone for the others.
                                configLogger.log(Level.INFO, " NULL Value detected for Column SCRIPTREPO.SCRIPT_ARGS..");
                            } else {
                                // Marking the repository row with type 9 keeps
                                // migrateScriptRepoValues, which runs after this pass, from
                                // selecting and converting it a second time.
                                String encryptedString = convertAEStoSHA256((String) scriptRow.get("SCRIPT_ARGS"));
                                scriptRow.set("SCRIPT_ARGS", encryptedString);
                                scriptRow.set("ENC_TYPE", 9);
                                dataObject.updateRow(scriptRow);
                                configLogger.log(Level.INFO, "SCRIPT UPDATED - " + scriptRow.get("SCRIPT_NAME").toString());
                            }

                        }
                    }
                }
            }

            // This single update saves every changed row, ScriptRepo rows included. The DataObject
            // it returns is the one used for XML generation.
            updatedDataObject = SyMUtil.getPersistence().update(dataObject);
            if (xmlGenerationRequired) {
                generateConfigXMLFile(configId, updatedDataObject);
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while updating column values updateEncryptedValuesUsingColumn - ", ex);
            throw new Exception();
        }
        return updatedDataObject;
    }

    /**
     * Decrypts a type 8 value and re-encrypts the plain text as type 9. An empty input returns the
     * empty string. A null input makes isEmpty throw, and that exception, like any crypto failure,
     * is logged and rethrown as a bare Exception.
     */
    private String convertAEStoSHA256(String encryptedValue) throws Exception {
        String sha256EncryptedVal = "";
        try {
            if (!encryptedValue.isEmpty() && encryptedValue != "") {
                String aesDecryptedVal = ApiFactoryProvider.getCryptoAPI().decrypt(encryptedValue, 8);
                sha256EncryptedVal = ApiFactoryProvider.getCryptoAPI().encrypt(aesDecryptedVal, 9);
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while converting convertAEStoSHA256 - ", ex);
            throw new Exception();
        }
        return sha256EncryptedVal;
    }

    /**
     * Decodes a base64 value with Encoder.convertFromBase and encrypts the result as type 9. Empty
     * and null inputs behave as they do in convertAEStoSHA256.
     */
    private String convertBASE64toSHA256(String encryptedValue) throws Exception {
        String sha256EncryptedVal = "";
        try {
            if (!encryptedValue.isEmpty() && encryptedValue != "") {
                String baseDecryptedVal = Encoder.convertFromBase(encryptedValue);
                sha256EncryptedVal = ApiFactoryProvider.getCryptoAPI().encrypt(baseDecryptedVal, 9);
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while converting convertBASE64toSHA256 - ", ex);
            throw new Exception();
        }
        return sha256EncryptedVal;
    }

    /**
     * Does the reverse of convertAEStoSHA256: it decrypts type 9 and re-encrypts as type 8. There
     * is no empty-string check, so every input goes to the crypto API.
     */
    private String convertSHA256toAES(String encryptedValue) throws Exception {
        String aesEncryptedVal = "";
        try {
            String sha256DecryptedVal = ApiFactoryProvider.getCryptoAPI().decrypt(encryptedValue, 9);
            aesEncryptedVal = ApiFactoryProvider.getCryptoAPI().encrypt(sha256DecryptedVal, 8);
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while converting convertSHA256toAES - ", ex);
            throw new Exception();
        }
        return aesEncryptedVal;
    }

    /**
     * Converts SCRIPT_ARGS of Windows ScriptRepo rows that are not yet at type 9 and saves them
     * all in one update. Type 8 values are decrypted and re-encrypted. Other values are treated as
     * base64, unless the script is linked to a template in ScriptRepoToTemplateRel, in which case
     * the stored value is encrypted as it stands. Any exception ends the pass before the update,
     * so nothing is saved and FALSE is returned.
     */
    private Boolean migrateScriptRepoValues() {
        Boolean migrationStatus = Boolean.TRUE;
        try {
            Criteria scriptCri = new Criteria(Column.getColumn("ScriptRepo", "ENC_TYPE"), 9, QueryConstants.NOT_EQUAL);
            Criteria osCriteria = new Criteria(Column.getColumn("ScriptRepo", "OS_PLATFORM"), WINDOWS, QueryConstants.EQUAL);
            scriptCri = scriptCri.and(osCriteria);
            DataObject dataObject = SyMUtil.getPersistence().get("ScriptRepo", scriptCri);
            Row row = null;

            // All template links are loaded once and then scanned for every script that is neither
            // type 8 nor type 9, rather than queried per script.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScriptRepoToTemplateRel"));
            selectQuery.addSelectColumn(Column.getColumn("ScriptRepoToTemplateRel", "SCRIPT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ScriptRepoToTemplateRel", "SCRIPT_TEMPLATE_ID"));
            DataObject dataObjectRel = SyMUtil.getPersistence().get(selectQuery);

            Iterator itr = dataObject.getRows("ScriptRepo");

            while (itr.hasNext()) {
                row = (Row) itr.next();
                int encType = (int) row.get("ENC_TYPE");
                Boolean isTemplateScript = Boolean.FALSE;

                String shaEncryptedString = null;

                // Rows with no arguments keep their old ENC_TYPE.
                if (row.get("SCRIPT_ARGS") == null || row.get("SCRIPT_ARGS").toString().isEmpty()) {
                    configLogger.log(Level.INFO, " SCRIPT_ARGS Column is not available - migrateScriptRepoValues ");
                } else {
                    // The query excludes ENC_TYPE 9, so every row that reaches this point takes
                    // one of the two branches below.
                    if (encType == 8) {
                        shaEncryptedString = convertAEStoSHA256((String) row.get("SCRIPT_ARGS"));
                    } else if (encType != 9) {
                        long scriptId = (long) row.get("SCRIPT_ID");
                        Iterator itr2 = dataObjectRel.getRows("ScriptRepoToTemplateRel");
                        while (itr2.hasNext()) {
                            Row row2 = (Row) itr2.next();
                            long scriptIdTemplate = (long) row2.get("SCRIPT_ID");
                            configLogger.log(Level.INFO, " Script ID: " + scriptId + " ScriptTemplateId: " + scriptIdTemplate);

                            // Example: script 42 with ENC_TYPE 0 and a ScriptRepoToTemplateRel row
                            // for SCRIPT_ID 42 is encrypted directly to type 9, with no base64
                            // decoding.
                            if (scriptId == scriptIdTemplate) {
                                isTemplateScript = Boolean.TRUE;
                                configLogger.log(Level.INFO, " SCRIPT ID: " + scriptId + " is template script");
                                break;
                            }
                        }

                        if (isTemplateScript) {
                            shaEncryptedString = ApiFactoryProvider.getCryptoAPI().encrypt((String) row.get("SCRIPT_ARGS"), 9);
                            configLogger.log(Level.INFO, " SCRIPT_ARGS is not encrypted as it is created from Template. Now encrypting it!");
                        } else {
                            shaEncryptedString = convertBASE64toSHA256((String) row.get("SCRIPT_ARGS"));
                        }
                    }

                    row.set("SCRIPT_ARGS", shaEncryptedString);
                    row.set("ENC_TYPE", 9);
                    dataObject.updateRow(row);
                }
            }
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while converting migrateScriptRepoValues - ", ex);
            migrationStatus = Boolean.FALSE;
        }
        return migrationStatus;
    }

    /**
     * Base query for the count and status helpers: collections joined to their ConfigData and
     * CollectionStatus rows, filtered only by CONFIG_ID. The inner join with CollectionStatus
     * leaves out collections that have no status row. Callers add their own conditions to the
     * returned criteria with and().
     */
    private SelectQuery getConfigBaseQuery(Object configId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
        Join cfgDataCollnJoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
        Join cfgDataJoin = new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
        Join collnStatusJoin = new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);

        selectQuery.addJoin(cfgDataCollnJoin);
        selectQuery.addJoin(cfgDataJoin);
        selectQuery.addJoin(collnStatusJoin);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        Criteria configIdCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL);

        selectQuery.setCriteria(configIdCri);
        return selectQuery;
    }

    /**
     * Counts template collections for a config ID by going from DCTemplate through
     * CollectionTemplate and Collection to ConfigData. It applies no status, state or SHOW_IN_VIEW
     * filter. So a positive count does not ensure that the later template call in migrateToSHA256,
     * which adds those filters, finds any rows; if it finds none, that call only logs an empty
     * result.
     */
    private int getUserDefinedTemplateCount(Object configId) throws Exception {
        int count = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCTemplate"));
            Join dcTemplateJoin = new Join("DCTemplate", "CollectionTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN);
            Join collnTemplateJoin = new Join("CollectionTemplate", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);

            selectQuery.addJoin(dcTemplateJoin);
            selectQuery.addJoin(collnTemplateJoin);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            Join cfgDataCollnJoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            Join cfgDataJoin = new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);

            selectQuery.addJoin(cfgDataCollnJoin);
            selectQuery.addJoin(cfgDataJoin);

            Criteria configIdCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL);
            selectQuery.setCriteria(configIdCri);
            count = DBUtil.getRecordCount(selectQuery);
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while getUserDefinedTemplateCount - ", ex);
            throw new Exception();
        }

        return count;
    }

    /**
     * Counts non-single config collections of a config ID in any state, including the trash state
     * 3.
     */
    private int getCollectionConfigCount(Object configid) throws Exception {
        int count = 0;
        try {
            SelectQuery selectQuery = getConfigBaseQuery(configid);
            Criteria cri = new Criteria(Column.getColumn("Collection", "IS_SINGLE_CONFIG"), Boolean.FALSE, QueryConstants.EQUAL);
            selectQuery.setCriteria(selectQuery.getCriteria().and(cri));
            count = DBUtil.getRecordCount(selectQuery);
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while getCollectionConfigCount - ", ex);
            throw new Exception();
        }

        return count;
    }

    /**
     * Counts single config collections of a config ID in any state.
     */
    private int getSingleConfigCount(Object configid) throws Exception {
        int count = 0;
        try {
            SelectQuery selectQuery = getConfigBaseQuery(configid);
            Criteria cri = new Criteria(Column.getColumn("Collection", "IS_SINGLE_CONFIG"), Boolean.TRUE, QueryConstants.EQUAL);
            selectQuery.setCriteria(selectQuery.getCriteria().and(cri));
            count = DBUtil.getRecordCount(selectQuery);
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while getSingleConfigCount - ", ex);
            throw new Exception();
        }

        return count;
    }

    /**
     * Counts non-single collections of a config ID that are in state 3.
     */
    private int getTrashedCollectionCount(Object configid) throws Exception {
        int count = 0;
        try {
            SelectQuery selectQuery = getConfigBaseQuery(configid);
            Criteria cri = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 3, QueryConstants.EQUAL);
            Criteria cri2 = new Criteria(Column.getColumn("Collection", "IS_SINGLE_CONFIG"), Boolean.FALSE, QueryConstants.EQUAL);
            selectQuery.setCriteria(selectQuery.getCriteria().and(cri.and(cri2)));
            count = DBUtil.getRecordCount(selectQuery);
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while getTrashedCollectionCount - ", ex);
            throw new Exception();
        }

        return count;
    }

    /**
     * Counts single config collections of a config ID that are in state 3.
     */
    private int getTrashedSingleConfigCount(Object configid) throws Exception {
        int count = 0;
        try {
            SelectQuery selectQuery = getConfigBaseQuery(configid);
            Criteria cri = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 3, QueryConstants.EQUAL);
            Criteria cri2 = new Criteria(Column.getColumn("Collection", "IS_SINGLE_CONFIG"), Boolean.TRUE, QueryConstants.EQUAL);
            selectQuery.setCriteria(selectQuery.getCriteria().and(cri.and(cri2)));
            count = DBUtil.getRecordCount(selectQuery);
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while getTrashedSingleConfigCount - ", ex);
            throw new Exception();
        }

        return count;
    }

    /**
     * Returns the distinct CollectionStatus.STATUS values of visible config collections for a
     * config ID, in the order the rows come back. The count runs first, so no rows are loaded when
     * there are none and the list is then empty. Failures are rethrown as a bare Exception.
     */
    private ArrayList getAllStatusOfConfigId(Object configid) throws Exception {
        int count = 0;
        ArrayList statusList = new ArrayList();

        try {
            SelectQuery selectQuery = getConfigBaseQuery(configid);
            Criteria cri = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), Boolean.TRUE, QueryConstants.EQUAL);
            Criteria collnShowInViewCri = new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), Boolean.TRUE, QueryConstants.EQUAL);
            Criteria finalcri = cri.and(collnShowInViewCri);
            selectQuery.setCriteria(selectQuery.getCriteria().and(finalcri));

            count = DBUtil.getRecordCount(selectQuery);
            if (count > 0) {
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator itr = dataObject.getRows("CollectionStatus");
                    while (itr.hasNext()) {
                        Row collectionRow = (Row) itr.next();
                        int collectionStatus = (int) collectionRow.get("STATUS");
                        // contains compares the boxed Integers by value, so each status is listed
                        // only once.
                        if (!statusList.contains(collectionStatus)) {
                            statusList.add(collectionStatus);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while getStatusOfConfiguration - ", ex);
            throw new Exception();
        }

        return statusList;
    }

    /**
     * For each CfgDataToCollection row in the saved DataObject, this reloads that collection's
     * configurations and merges them through ConfigHandler. It then writes each merged DataObject
     * as XML into the collection's data directory, under the file name for configId. A collection
     * that appears in several CfgDataToCollection rows is regenerated once per row.
     */
    private void generateConfigXMLFile(int configId, DataObject dataObject) throws Exception {
        try {
            configLogger.log(Level.INFO, " generateConfigXMLFile for Config Id : " + configId);
            Iterator itr = dataObject.getRows("CfgDataToCollection");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                long collectionId = (Long) row.get("COLLECTION_ID");
                long customerId = (long) dataObject.getValue("CollnToCustomerRel", "CUSTOMER_ID", new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));

                // The configurations are read again from the database, so the XML reflects the
                // values saved by the update just before this call.
                List configDOList = ConfigUtil.getConfigurations(collectionId);

                Properties props = new Properties();
                props.put("configDOList", configDOList);
                configDOList = ConfigHandler.getInstance().mergeConfigDOForFiles(props);

                Iterator configDoItr = configDOList.iterator();
                while (configDoItr.hasNext()) {
                    DataObject configDataObj = (DataObject) configDoItr.next();

                    String collnDataDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collectionId);
                    String configFileName = DCMetaDataUtil.getInstance().getConfigFileName(configId);
                    // The path depends only on customer, collection and configId, so every
                    // DataObject in the merged list is written to this same path.
                    String configFileNameAbsolute = collnDataDir + File.separator + configFileName;

                    configLogger.log(Level.INFO, "XML Generate for configFileNameAbsolute: " + configFileNameAbsolute);

                    // Script configs carry their DCFiles rows under the alias ScriptRepoDCFiles,
                    // and the table is renamed back to DCFiles before generateXML reads it.
                    if (configDataObj.containsTable("ScriptRepoDCFiles")) {
                        ConfigHandler.getInstance().changeAliasTableToOriginalTableName(configDataObj, "ScriptRepoDCFiles", "DCFiles");
                    }
                    DCMetaDataUtil.getInstance().generateXML(configDataObj, configFileNameAbsolute);
                }
                configLogger.log(Level.INFO, " Config XML Regenerated for CollectionId " + collectionId);
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while generateConfigXMLFile - ", ex);
            throw new Exception();
        }

    }

    /**
     * Returns each config ID from configIdArr that appears in at least one collection, once each,
     * as Integer objects. On failure it logs the error and returns whatever it had collected so
     * far, which may be an empty list.
     */
    private ArrayList getDeployedConfigFromApplicable() {
        ArrayList configIdList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
            Join cfgDataCollnJoin = new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            Join cfgDataJoin = new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);

            selectQuery.addJoin(cfgDataCollnJoin);
            selectQuery.addJoin(cfgDataJoin);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            // The IN criteria takes the whole array, so one query covers all four config IDs.
            Criteria configIdCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configIdArr, QueryConstants.IN);

            selectQuery.setCriteria(configIdCri);

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("ConfigData");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    int configId = (int) row.get("CONFIG_ID");
                    if (!configIdList.contains(configId)) {
                        configIdList.add(configId);
                    }
                }
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while getDeployedConfigFromApplicable - ", ex);
        }

        return configIdList;
    }

    /**
     * Migrates the configurations with config ID 133, one collection at a time. Certificate and
     * profile passwords in WirelessConfigProps and each profile XML file are re-encrypted from
     * type 8 to type 9, and WirelessConfig.ENC_TYPE is set to 9. Re-encrypted files are staged and
     * written only while the collection's flag is still TRUE, and the config DO is saved only in
     * that same branch. Afterwards XML is regenerated for each collected ID whose status is not 9
     * or 1.
     */
    private Boolean migrateWifiConfig() {

        Boolean migrationStatus = Boolean.TRUE;
        try {
            configLogger.log(Level.INFO, "Migrating WIFI configurations... ");
            SelectQuery query = new SelectQueryImpl(Table.getTable("WirelessConfig"));
            query.addJoin(new Join("WirelessConfig", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
            Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), 133, QueryConstants.EQUAL);
            // NOT_IN with a one-element array gives the same filter as ENC_TYPE not equal to 9.
            criteria = criteria.and(new Criteria(Column.getColumn("WirelessConfig", "ENC_TYPE"), new int[]{9}, QueryConstants.NOT_IN));
            query.setCriteria(criteria);
            ArrayList collnIdList = new ArrayList();
            DataObject dataObject = null;
            try {
                dataObject = SyMUtil.getPersistence().get(query);
                Iterator itr = dataObject.getRows("CfgDataToCollection");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long collectionId = (Long) row.get("COLLECTION_ID");
                    // Each collection is kept once, in first-seen order, and null IDs are dropped.
                    if (!collnIdList.contains(collectionId) && collectionId != null) {
                        collnIdList.add(collectionId);
                    }
                }
            } catch (Exception ex) {
                configLogger.log(Level.WARNING, "Caught exception while retrieving managed domain resource ids from DB: ", ex);
                throw new Exception();
            }
            configLogger.log(Level.INFO, "Wifi collnIdList ... " + collnIdList);
            for (int i = 0; i < collnIdList.size(); i++) {

                Long collectionID = (Long) collnIdList.get(i);
                // constructConfigProps returns the collection's configuration list, which is
                // merged and customized before its rows are read.
                Properties props = ConfigHandler.getInstance().constructConfigProps(collectionID, Boolean.TRUE);
                DataObject collnDO = (DataObject) props.get("collectionDO");
                configLogger.log(Level.INFO, "COLLECTION_ID ... " + collectionID);
                List configDOList = (List) props.get("configDOList");
                configDOList = ConfigHandler.getInstance().mergeConfigDOForFiles(props);
                configDOList = ConfigHandler.getInstance().customizeConfigDO(configDOList);

                int configSize = configDOList.size();
                // The flag belongs to the collection, not to a single config DO. Once it turns
                // FALSE, the remaining config DOs of that collection also skip their file and save
                // steps.
                Boolean collnMigrationStatus = Boolean.TRUE;

                for (int j = 0; j < configSize; j++) {
                    DataObject configDO = (DataObject) configDOList.get(j);
                    Iterator iter = configDO.getRows("WirelessConfigProps");
                    if (iter != null) {
                        while (iter.hasNext()) {
                            Row credRow = (Row) iter.next();
                            String oldCertPassword = (String) credRow.get("CERTIFICATE_PASSWORD");
                            // Both passwords are always decrypted as type 8. An empty result
                            // leaves the stored value as it is.
                            String certPassword = ApiFactoryProvider.getCryptoAPI().decrypt(oldCertPassword, 8);
                            if (!(certPassword.isEmpty())) {
                                try {
                                    String cryptPassword = ApiFactoryProvider.getCryptoAPI().encrypt(certPassword, 9);
                                    credRow.set("CERTIFICATE_PASSWORD", cryptPassword);
                                } catch (Exception e) {
                                    collnMigrationStatus = Boolean.FALSE;
                                    configLogger.log(Level.WARNING, "Exception while encrypting the password :", e);
                                    // An encryption failure is rethrown and ends the whole pass,
                                    // not only this collection.
                                    throw new Exception();
                                }
                            }
                            String oldProfPassword = (String) credRow.get("PROFILE_PASSWORD");
                            String profPassword = ApiFactoryProvider.getCryptoAPI().decrypt(oldProfPassword, 8);
                            if (!(profPassword.isEmpty())) {
                                try {
                                    String cryptPassword = ApiFactoryProvider.getCryptoAPI().encrypt(profPassword, 9);
                                    credRow.set("PROFILE_PASSWORD", cryptPassword);
                                } catch (Exception e) {
                                    collnMigrationStatus = Boolean.FALSE;
                                    configLogger.log(Level.WARNING, "Exception while encrypting the password :", e);
                                    throw new Exception();
                                }
                            }
                            // This change exists only in memory. It is saved by the WirelessConfig
                            // update further down, and only if the collection's flag is still
                            // TRUE.
                            configDO.updateRow(credRow);
                        }
                    }

                    List pendingFiles = new ArrayList();
                    if (collnMigrationStatus == Boolean.TRUE) {
                        Iterator settingIter = configDO.getRows("WirelessSettingsConfig");
                        // The path is declared outside the row loop. A settings row whose action
                        // is neither add, import nor modify therefore reuses the previous row's
                        // path, or the empty string for the first row.
                        String profile_xml_path = "";
                        if (settingIter != null) {
                            while (settingIter.hasNext()) {
                                Row settingRow = (Row) settingIter.next();
                                if (settingRow != null) {
                                    String clientDataParentDir = DCMetaDataUtil.getInstance().getClientDataParentDir();
                                    int settingsAction = (int) settingRow.get("WIRELESS_SETTING_ACTION");
                                    Long configDataItemId = (Long) settingRow.get("CONFIG_DATA_ITEM_ID");
                                    // Imported profiles are stored as DCFiles entries reached
                                    // through ConfigDataItemDCFilesMapping. Added or modified
                                    // profiles keep a relative path under the client data parent
                                    // directory.
                                    if (settingsAction == IMPORT_PROFILE) {
                                        Criteria cri = new Criteria(Column.getColumn("ConfigDataItemDCFilesMapping", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL);
                                        long fileId = (long) configDO.getValue("ConfigDataItemDCFilesMapping", "FILE_ID", cri);
                                        Criteria filecri = new Criteria(Column.getColumn("DCFiles", "FILE_ID"), fileId, QueryConstants.EQUAL);
                                        profile_xml_path = (String) configDO.getValue("DCFiles", "FILE_SYSTEM_LOCATION", filecri);
                                        configLogger.log(Level.WARNING, "WIFI IMPORT PROFILE profile_xml_path :" + profile_xml_path + " CONFIG_DATE_ITEM - " + configDataItemId);

                                    } else if (settingsAction == ADD_PROFILE || settingsAction == MODIFY_PROFILE) {
                                        profile_xml_path = (String) settingRow.get("PROFILE_XML_FILE_PATH");
                                        profile_xml_path = clientDataParentDir + File.separator + profile_xml_path;
                                        configLogger.log(Level.WARNING, "WIFI ADD PROFILE profile_xml_path :" + profile_xml_path + " CONFIG_DATE_ITEM - " + configDataItemId);
                                    }

                                    // Profile files that do not exist are skipped without changing
                                    // the flag.
                                    if (ApiFactory.getFileAccessAPI().isFileExists(profile_xml_path)) {
                                        String fileContent = WirelessConfigHandler.getInstance().readStringFromFile(profile_xml_path, Boolean.TRUE);
                                        String decodedFileContent = ApiFactoryProvider.getCryptoAPI().decrypt(fileContent, 8);
                                        // A null decryption result, or content of 55000 characters
                                        // or more, marks the collection as failed. Its files are
                                        // then not rewritten and its WirelessConfig rows keep
                                        // their old ENC_TYPE.
                                        if (decodedFileContent != null && fileContent.length() < 55000) {
                                            String encodedFileContent = ApiFactoryProvider.getCryptoAPI().encrypt(decodedFileContent, 9);
                                            pendingFiles.add(new String[]{profile_xml_path, encodedFileContent});
                                        } else {
                                            collnMigrationStatus = Boolean.FALSE;
                                            if (decodedFileContent == null) {
                                                configLogger.log(Level.WARNING, "Wifi File Missing :"+profile_xml_path);
                                            } else {
                                                configLogger.log(Level.WARNING, "Wifi File size exceeded:"+profile_xml_path);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Files are written only here, after every settings row has been read and
                    // re-encrypted, so a failure on any profile leaves all files of this config DO
                    // untouched.
                    if (collnMigrationStatus == Boolean.TRUE) {
                        for (Object pending : pendingFiles) {
                            String[] fileEntry = (String[]) pending;
                            WirelessConfigHandler.getInstance().writeStringToFile(fileEntry[0], fileEntry[1], Boolean.TRUE);
                        }
                        Iterator wifiConfigRow = configDO.getRows("WirelessConfig");
                        while (wifiConfigRow.hasNext()) {
                            Row wifiActionROw = (Row) wifiConfigRow.next();
                            wifiActionROw.set("ENC_TYPE", 9);
                            configDO.updateRow(wifiActionROw);
                            // The config DO is saved once per WirelessConfig row, and this save
                            // also carries the password changes made above.
                            SyMUtil.getPersistence().update(configDO);
                        }
                    }

                }

            }

            // This second loop regenerates XML for every collected ID, including those whose
            // migration flag turned FALSE.
            Iterator collnItr = collnIdList.iterator();
            while (collnItr.hasNext()) {
                Long collnId = (Long) collnItr.next();

                if (checkIfCollectionReqXMLGeneration(collnId)) {
                    List configDOList = ConfigUtil.getConfigurations(collnId);

                    Properties props = new Properties();
                    props.put("configDOList", configDOList);
                    configDOList = ConfigHandler.getInstance().mergeConfigDOForFiles(props);
                    long customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collnId);

                    Iterator configDoItr = configDOList.iterator();
                    while (configDoItr.hasNext()) {
                        DataObject configDataObj = (DataObject) configDoItr.next();

                        String collnDataDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collnId);
                        // The file name is looked up for config ID 133, the same ID the query
                        // above filters on.
                        String configFileName = DCMetaDataUtil.getInstance().getConfigFileName(133);
                        String configFileNameAbsolute = collnDataDir + File.separator + configFileName;
                        DCMetaDataUtil.getInstance().generateXML(configDataObj, configFileNameAbsolute);
                    }
                    configLogger.log(Level.INFO, "Config XML Regenerated for WIFI collectionId : " + collnId);
                } else {
                    configLogger.log(Level.INFO, "This COLLECTION_ID either DRAFTED or USER DEFINED TEMPLATES : " + collnId);
                }
            }
        } catch (Exception ex) {
            migrationStatus = Boolean.FALSE;
            configLogger.log(Level.WARNING, "Caught exception while Migrating WIFI configuration: ", ex);
        }
        return migrationStatus;
    }

    /**
     * Converts pre/post script rows linked to software packages through SWPkgPrePostCollnRel, one
     * script table per call: SCRIPT_ARGS in ScriptFileConfig or COMMAND_LINE in
     * ScriptCommandConfig. Each row is converted from type 8, saved, and then has its collection's
     * config XML regenerated before the next row is handled. The first exception ends the call
     * with FALSE.
     */
    private Boolean migraeteSWPrePostConfig(String scriptTable) {
        Boolean migrationStatus = Boolean.TRUE;
        try {
            configLogger.log(Level.INFO, "Migrating SW PRE POST configurations... " + scriptTable);
            SelectQuery query = new SelectQueryImpl(Table.getTable("SWPkgPrePostCollnRel"));
            query.addJoin(new Join("SWPkgPrePostCollnRel", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));

            if (scriptTable.equals("ScriptFileConfig")) {
                query.addJoin(new Join("ConfigData", "ScriptFileConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                query.setCriteria(new Criteria(Column.getColumn("ScriptFileConfig", "ENC_TYPE"), 9, QueryConstants.NOT_EQUAL));
            } else {
                query.addJoin(new Join("ConfigData", "ScriptCommandConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                query.setCriteria(new Criteria(Column.getColumn("ScriptCommandConfig", "ENC_TYPE"), 9, QueryConstants.NOT_EQUAL));
            }
            // Counting first avoids loading any rows when nothing is left to convert.
            int count = DBUtil.getRecordCount(query);

            if (count > 0) {
                DataObject dataObject = SyMUtil.getPersistence().get(query);
                Iterator itr = dataObject.getRows(scriptTable);

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();

                    long configDataId = 0l;
                    if (scriptTable.equals("ScriptFileConfig")) {
                        configDataId = (Long) row.get("CONFIG_DATA_ID");
                        // Empty arguments are left as they are, ENC_TYPE included, so these rows
                        // are selected again on a rerun.
                        if (row.get("SCRIPT_ARGS") != null && !row.get("SCRIPT_ARGS").toString().isEmpty()) {
                            String encryptedStr = convertAEStoSHA256(row.get("SCRIPT_ARGS").toString());
                            row.set("SCRIPT_ARGS", encryptedStr);
                            row.set("ENC_TYPE", 9);
                        }

                    } else {
                        configDataId = (Long) row.get("CONFIG_DATA_ID");
                        // COMMAND_LINE has no empty check. A null value throws on toString and
                        // ends the call with FALSE, while an empty value comes back empty from
                        // convertAEStoSHA256 and is still marked type 9.
                        String encryptedStr = convertAEStoSHA256(row.get("COMMAND_LINE").toString());
                        row.set("COMMAND_LINE", encryptedStr);
                        row.set("ENC_TYPE", 9);
                    }

                    dataObject.updateRow(row);
                    // The whole DataObject is saved after each row, so rows converted before a
                    // later failure stay saved.
                    SyMUtil.getPersistence().update(dataObject);

                    // The collection is found by CONFIG_DATA_ID among the CfgDataToCollection rows
                    // that the same query loaded.
                    Row cfgRow = dataObject.getRow("CfgDataToCollection", new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
                    long collnId = (long) cfgRow.get("COLLECTION_ID");

                    List configDOList = ConfigUtil.getConfigurations(collnId);

                    Properties props = new Properties();
                    props.put("configDOList", configDOList);
                    configDOList = ConfigHandler.getInstance().mergeConfigDOForFiles(props);

                    // For packages created from a template there is no customer ID lookup, and
                    // their directory is resolved from the collection ID alone.
                    Boolean isCreatedFromTemplate = isPrePostFromTemplate(collnId);
                    Long customerId = null;
                    if (!isCreatedFromTemplate) {
                        customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collnId);
                    }

                    Iterator configDoItr = configDOList.iterator();
                    while (configDoItr.hasNext()) {
                        DataObject configDataObj = (DataObject) configDoItr.next();
                        String collnDataDir;
                        if (customerId != null) {
                            collnDataDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collnId);
                        } else {
                            collnDataDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(collnId);
                        }
                        // The file name for config ID 121 is used for both script tables.
                        String configFileName = DCMetaDataUtil.getInstance().getConfigFileName(121);
                        String configFileNameAbsolute = collnDataDir + File.separator + configFileName;

                        if (configDataObj.containsTable("ScriptRepoDCFiles")) {
                            ConfigHandler.getInstance().changeAliasTableToOriginalTableName(configDataObj, "ScriptRepoDCFiles", "DCFiles");
                        }
                        DCMetaDataUtil.getInstance().generateXML(configDataObj, configFileNameAbsolute);
                    }

                    configLogger.log(Level.INFO, "Config XML Regenerated for SWPrePost collectionId : " + collnId);

                }

                configLogger.log(Level.INFO, "SW Package Pre Post Configs MIGRATE SUCCESS for Script Table -" + scriptTable);
            } else {
                configLogger.log(Level.INFO, "SW Package PrePost Configs ROW EMPTY Script Table -" + scriptTable);
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while migraeteSWPrePostConfig - Script Table -" + scriptTable + " -> " + ex);
            migrationStatus = Boolean.FALSE;
        }
        return migrationStatus;
    }

    /**
     * Reads IS_CREATED_FROM_TEMPLATE from the first SWPackage linked to the collection through
     * SWPkgPrePostCollnRel. Failures are logged and rethrown as a bare Exception, which ends the
     * calling pre/post pass with FALSE.
     */
    private Boolean isPrePostFromTemplate(long collnId) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackage"));
            query.addJoin(new Join("SWPackage", "SWPkgPrePostCollnRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("SWPkgPrePostCollnRel", "COLLECTION_ID"), collnId, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
            query.addSelectColumn(Column.getColumn("SWPkgPrePostCollnRel", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"));

            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Row row = dataObject.getFirstRow("SWPackage");
            Boolean isCreatedFromTemplate = (Boolean) row.get("IS_CREATED_FROM_TEMPLATE");
            return isCreatedFromTemplate;
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Exception while checking if pre post collection from template package" + ex);
            throw new Exception();
        }
    }

    /**
     * Re-encrypts SWPackageConfig passwords from type 8 to type 9 for each collection. It then
     * regenerates each collection's config XML under the file name for config ID 124. Collections
     * are chosen only from rows whose password is neither empty nor "--" and whose ENC_TYPE is not
     * 9. Any exception ends the pass with FALSE, and config DOs already saved stay converted.
     */
    private Boolean migrateSHA256SDConfig() {

        Boolean migrationStatus = Boolean.TRUE;
        try {
            swDeployLogger.log(Level.INFO, "Migrating Software configurations... ");
            SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackageConfig"));
            query.addJoin(new Join("SWPackageConfig", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID").distinct());
            query.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
            Criteria criteria = new Criteria(Column.getColumn("SWPackageConfig", "PASSWORD"), "", QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SWPackageConfig", "PASSWORD"), "--", QueryConstants.NOT_EQUAL));
            Criteria criteriaFinal = criteria.and(new Criteria(Column.getColumn("SWPackageConfig", "ENC_TYPE"), new int[]{9}, QueryConstants.NOT_IN));
            query.setCriteria(criteriaFinal);

            ArrayList collnIdList = new ArrayList();
            DataObject dataObject = null;
            try {
                dataObject = SyMUtil.getPersistence().get(query);
                Iterator itr = dataObject.getRows("CfgDataToCollection");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long collectionId = (Long) row.get("COLLECTION_ID");
                    // IDs are added without a duplicate check; the query asks for distinct
                    // COLLECTION_ID values.
                    collnIdList.add(collectionId);
                }
            } catch (Exception ex) {
                swDeployLogger.log(Level.SEVERE, "Caught exception while retrieving managed domain resource ids from DB: ", ex);
                throw new Exception();
            }
            for (int i = 0; i < collnIdList.size(); i++) {

                Long collectionID = (Long) collnIdList.get(i);
                Properties props = ConfigHandler.getInstance().constructConfigProps(collectionID, Boolean.TRUE);
                List configDOList = (List) props.get("configDOList");
                // Only customizeConfigDO is applied here, without the merge step that the Wi-Fi
                // pass uses.
                configDOList = ConfigHandler.getInstance().customizeConfigDO(configDOList);
                int configSize = configDOList.size();

                for (int j = 0; j < configSize; j++) {
                    DataObject configDO = (DataObject) configDOList.get(j);
                    Iterator iter = configDO.getRows("SWPackageConfig");
                    while (iter.hasNext()) {
                        Row credRow = (Row) iter.next();
                        // A collection's config DOs hold all of its package configs, including
                        // ones already at type 9, so those are skipped here because the query
                        // filter does not apply to them.
                        if (Integer.valueOf(9).equals(credRow.get("ENC_TYPE"))) {
                            continue;
                        }
                        String oldPassword = (String) credRow.get("PASSWORD");
                        String password = ApiFactoryProvider.getCryptoAPI().decrypt(oldPassword, 8);
                        try {
                            // A null decryption result leaves the row as it is.
                            if (password != null) {
                                String cryptPassword = ApiFactoryProvider.getCryptoAPI().encrypt(password, 9);
                                credRow.set("PASSWORD", cryptPassword);
                                credRow.set("ENC_TYPE", 9);
                                configDO.updateRow(credRow);
                            }
                        } catch (Exception e) {
                            swDeployLogger.log(Level.WARNING, "Exception while encrypting the password :", e);
                            throw new Exception();
                        }
                    }
                    // Each config DO is saved as soon as its rows are converted.
                    SyMUtil.getPersistence().update(configDO);
                }

            }

            // XML is regenerated for every listed collection, with no status check.
            Iterator collnItr = collnIdList.iterator();
            while (collnItr.hasNext()) {
                long collnId = (long) collnItr.next();
                List configDOList = ConfigUtil.getConfigurations(collnId);

                Properties props = new Properties();
                props.put("configDOList", configDOList);
                configDOList = ConfigHandler.getInstance().mergeConfigDOForFiles(props);

                long customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collnId);

                Iterator configDoItr = configDOList.iterator();
                while (configDoItr.hasNext()) {
                    DataObject configDataObj = (DataObject) configDoItr.next();

                    String collnDataDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collnId);
                    String configFileName = DCMetaDataUtil.getInstance().getConfigFileName(124);

                    String configFileNameAbsolute = collnDataDir + File.separator + configFileName;
                    DCMetaDataUtil.getInstance().generateXML(configDataObj, configFileNameAbsolute);

                }
                swDeployLogger.log(Level.INFO, "Config XML Regenerated for collectionId : " + collnId);
            }
        } catch (Exception ex) {
            swDeployLogger.log(Level.SEVERE, "Caught exception while Migrating SHA256 SD Config", ex);
            migrationStatus = Boolean.FALSE;
        }
        return migrationStatus;
    }

    /**
     * Re-encrypts every DCConfigCredentials password not yet at type 9 from type 8 to type 9, and
     * saves all rows in one update. An encryption failure on one row sets FALSE but the loop goes
     * on, so the other rows are still saved. A decryption failure happens outside the inner try
     * and skips the update entirely.
     */
    private Boolean migrateSHA256NetworkShareSettings() {
        Boolean migrationStatus = Boolean.TRUE;
        try {
            swDeployLogger.log(Level.INFO, "Migrating Network Share Credentials to SHA256....");
            SelectQuery query = new SelectQueryImpl(Table.getTable("DCConfigCredentials"));
            query.addSelectColumn(Column.getColumn("DCConfigCredentials", "*"));
            Criteria shaCriteria = new Criteria(Column.getColumn("DCConfigCredentials", "ENC_TYPE"), 9, QueryConstants.NOT_EQUAL);
            query.setCriteria(shaCriteria);
            DataObject resultDO = null;
            resultDO = SyMUtil.getPersistence().get(query);
            if (resultDO != null && !resultDO.isEmpty()) {
                Iterator iter = resultDO.getRows("DCConfigCredentials");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    String oldPassword = (String) row.get("PASSWORD");
                    String password = ApiFactoryProvider.getCryptoAPI().decrypt(oldPassword, 8);
                    try {
                        // A null decryption result leaves the row with its old value and ENC_TYPE.
                        if (password != null) {
                            String cryptPassword = ApiFactoryProvider.getCryptoAPI().encrypt(password, 9);
                            row.set("PASSWORD", cryptPassword);
                            row.set("ENC_TYPE", 9);
                            resultDO.updateRow(row);
                        }
                    } catch (Exception e) {
                        swDeployLogger.log(Level.WARNING, "Exception while encrypting the password in Network share credentials to sha256:", e);
                        migrationStatus = Boolean.FALSE;
                    }
                }
                SyMUtil.getPersistence().update(resultDO);
            }
        } catch (Exception ex) {
            swDeployLogger.log(Level.SEVERE, "Caught exception while Migrating network share settings", ex);
            migrationStatus = Boolean.FALSE;
        }
        return migrationStatus;
    }

    /**
     * Returns FALSE for status 9 or 1, the same statuses for which migrateToSHA256 skips XML
     * generation, and TRUE otherwise. It also returns TRUE when the lookup throws, so a failed
     * lookup still leads to regeneration.
     */
    public boolean checkIfCollectionReqXMLGeneration(long collectionId) {
        boolean required = Boolean.TRUE;
        try {
            Criteria cri = new Criteria(new Column("CollectionStatus", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
            DataObject resultDO = SyMUtil.getPersistence().get("CollectionStatus", cri);
            // Only the STATUS of the row matching this collection ID is read.
            int statusId = (int) resultDO.getValue("CollectionStatus", "STATUS", cri);
            if (statusId == 9 || statusId == 1) {
                required = Boolean.FALSE;
            }
        } catch (Exception ex) {
            configLogger.log(Level.WARNING, "Caught exception in checkIfCollectionReqXMLGeneration - ", ex);
        }
        return required;
    }

    /**
     * Returns TRUE when the collection has any CollectionTemplate row. On an exception it logs and
     * returns FALSE.
     */
    public boolean isUserDefTemplateColln(long collectionId) {
        boolean isUserDefinedTemplate = Boolean.FALSE;
        try {
            Criteria cri = new Criteria(new Column("CollectionTemplate", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
            DataObject resultDO = SyMUtil.getPersistence().get("CollectionTemplate", cri);
            isUserDefinedTemplate = !resultDO.isEmpty();
        } catch (Exception ex) {
            swDeployLogger.log(Level.SEVERE, "Caught exception while Migrating network share settings", ex);
        }
        return isUserDefinedTemplate;
    }
}
