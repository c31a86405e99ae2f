/*
 * Manages executable-blocking policies that are tied to custom groups. It creates and updates a
 * policy and its list of blocked applications, deletes policies, reads policy and
 * saved-application data for display, checks a user's role and group scope, and bulk-imports
 * policies from a CSV file. addOrUpdateBlockPolicy is the central write path: it checks group
 * scope and application ownership, applies deletions and edits, and then either creates a new
 * config, collection and PolicyDetails row through ConfigRequestHandler or refreshes the existing
 * collection. The CSV import validates each record through CSVImporter and groups application keys
 * per custom group. It then matches those keys to stored ApplicationDetails rows or inserts new
 * ones, and finally sends one payload per group through addOrUpdateBlockPolicy, passing the
 * importer so that errors are returned instead of thrown.
 */
package com.me.dc.inventory.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.FilterComponent;
import com.adventnet.sym.server.filter.FilterHandler;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.inventory.BlockExecUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.api.authorization.CGFeatureLevelSetting;
import com.me.dc.inventory.api.authorization.CGScopeValidator;
import com.me.dc.inventory.core.csv.CSVImportType;
import com.me.dc.inventory.core.csv.CSVImporter;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.CSVException;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.simple.JSONObject;

public class InvBlockExecutableService {

    /**
     * Instance logger; sourceClass below supplies the class name that SyMLogger.error calls record
     * alongside each method name.
     */
    Logger logger = Logger.getLogger("InvBlockExecutableService");

    private static String sourceClass = InvBlockExecutableService.class.getName();
    /**
     * Sentinel custom group ID returned by getCustomGroupID when no group matches a CSV name;
     * handleIfInvalidData compares against it to fail the record.
     */
    public static final long CG_ABSENT_IN_DB =-100L;
    
    /**
     * Applies one policy payload to one custom group. A policyID of -1 means "create", and any
     * other value updates that policy. postData must carry customGroupID and the four lists
     * existingAppIDs, deletedAppIDs, newApplications and editedApplications; forceRefresh and
     * IS_POLICY_DESCRIPTION_PRESENT are optional. The result map always has "status" ("success" or
     * "failure") and "statusMessage". In the CSV flow a caught exception is also stored under
     * "exception". In the UI flow a DCAPIException is rethrown through sneakyThrow, and any other
     * exception only turns the status into failure.
     */
    public HashMap addOrUpdateBlockPolicy(HashMap postData, DCUser dcUser , Long customerID, Long policyID,CSVImporter csvImporter) {
        String sourceMethod = "addOrUpdateBlockPolicy";
        HashMap hashMap = new HashMap();
        String status = "success";

        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("Block_EXE_Policy_ID", policyID);
        String statusMessage;
        try {
            Long userID = dcUser.getUserID();
            Long techID =dcUser.getLoginID();

            // The group ID is mandatory; a missing or non-numeric value throws here, and the outer
            // catch reports it as a failure.
            Long customGroupID = Long.valueOf(postData.get("customGroupID").toString());

            List<Long> customGroupIDList= new ArrayList<>();
            customGroupIDList.add(customGroupID);

            // The scope check runs before any write. An out-of-scope group writes a security log
            // line and throws, so nothing below is touched.
            boolean isCustomGroupManaged=isCustomGroupManaged(customerID,customGroupIDList);
            logData.put("Custom_Group_ID", customGroupID);
            if(!isCustomGroupManaged){
                logData.put(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "Custom Group is not under the scope of the user.");
                SecurityOneLineLogger.log("Inventory", "Block_Exe_Changes", logData, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "Custom Group is not under the scope of the user.");
            }

            // Whether a CSVImporter is active decides three things later on: when the description
            // is overwritten, whether event logs are written, and how exceptions are reported.
            boolean isCSVImport=CSVImporter.getImmutableInstance().isImportFlow(csvImporter);
            boolean isUIFlow=!isCSVImport;

            boolean isDescriptionPresent= (Boolean)postData.getOrDefault("IS_POLICY_DESCRIPTION_PRESENT",false);
            // The UI always sends a description. A CSV import only counts as supplying one when
            // its file has a Description header. Example: an import without that column gives
            // false here, so updatePolicyDetails keeps the stored REMARKS.
            boolean isPolicyDescSupplied=(isCSVImport && isDescriptionPresent) || isUIFlow;

            String description = (String) postData.get("policyDescription");
            // All four lists must be present, though they may be empty; their size() and addAll
            // calls below would fail on a missing one, and the outer catch reports that as a
            // failure.
            ArrayList existingAppIds = (ArrayList) postData.get("existingAppIDs");
            ArrayList deletedAppIDs = (ArrayList) postData.get("deletedAppIDs");
            ArrayList newApps = (ArrayList) postData.get("newApplications");
            ArrayList editedApps = (ArrayList) postData.get("editedApplications");

            logData.put("Deleted_App_IDs", deletedAppIDs);
            logData.put("Existing_App_IDs", existingAppIds);
            logData.put("New_App_Details", newApps);
            logData.put("Edited_App_Details", editedApps);

            // Every application ID the payload refers to (existing, deleted or edited) must belong
            // to this customer. The check throws before any deletion or edit is applied.
            ArrayList<Long> appIDList=extractAppIDsFromInput(existingAppIds,deletedAppIDs,editedApps);
            isAppsRelatedToCustomer(customerID,appIDList);

            boolean isUpdatedPolicy=false;
            boolean isNewPolicy=false;

            // forceRefresh seeds the refresh flag, so a caller can push the configuration again
            // even when no application changed. Both a Boolean and the string "true" are accepted,
            // because the value goes through toString().
            boolean forceRefresh = Boolean.valueOf(postData.getOrDefault("forceRefresh", "false").toString());
            boolean isConfigRefreshAndResetStatusNeeded=forceRefresh;
            // Deletions are applied first. Removing links always forces a config push and a status
            // reset later, even on the update path where no new application is linked.
            if (deletedAppIDs.size() > 0) {
                isConfigRefreshAndResetStatusNeeded=true;
                deleteApplicationsFromPolicy(policyID, deletedAppIDs);
                isUpdatedPolicy=true;
            }

            if (editedApps.size() > 0) {
                isConfigRefreshAndResetStatusNeeded=true;
                logger.log(Level.INFO, "updating the existing policy configurations");

                // updateApplications rewrites the ApplicationDetails rows in place and returns the
                // IDs that were requested. Those rows can be linked to several policies, so the
                // collections affected are looked up from the application IDs rather than from
                // this policy alone.
                ArrayList<Long> updatedAppIDs=updateApplications(editedApps,userID);
                logData.put("Updated_App_IDs", updatedAppIDs);

                if (updatedAppIDs.size() > 0) {
                    // Every collection that uses an edited application is resolved to its custom
                    // group. Each one is then re-sent as a modify request (code 4, the same code
                    // the update path below uses), so other groups that share the application
                    // receive the change too.
                    ArrayList<Long> affectedCollections = BlockExecUtil.getAffectedCollectionIds(
                            updatedAppIDs.toArray(new Long[updatedAppIDs.size()]));

                    Hashtable<Long, Long> affectedCustomGroupIDs = BlockExecUtil.getCustomGroupId(
                            affectedCollections.toArray(new Long[affectedCollections.size()]));

                    logger.log(Level.INFO, "updating the existing policy configurations");

                    // The key of this hashtable is used as the collection ID and its value as the
                    // custom group ID passed to getConfigProps.
                    for (Long affectedCollectionID : affectedCustomGroupIDs.keySet()) {
                        Properties collProps = getConfigProps(customerID,
                                affectedCustomGroupIDs.get(affectedCollectionID), dcUser, true);
                        collProps.put("collectionId", affectedCollectionID);
                        collProps.put("targetChanged", false);
                        collProps.put("time", SyMUtil.getCurrentTime());
                        ConfigRequestHandler configRequestHandler = new ConfigRequestHandler();
                        configRequestHandler.handleRequest(4, collProps);
                    }
                }

                isUpdatedPolicy=true;
            }

            // The create path must keep this order. The config is built and submitted with request
            // 1 first, so that the config data ID exists. createPolicy then stores that same ID as
            // POLICY_ID, the applications are linked to it, and only then is the policy deployed
            // with request 5 and its status reset.
            if (policyID == -1) {
                Properties configProps = getConfigProps(customerID, customGroupID, dcUser, false);
                // The policy row reuses this config data ID holder as its key, which is why other
                // queries join PolicyDetails.POLICY_ID to CfgDataToCollection.CONFIG_DATA_ID.
                UniqueValueHolder configDataId = BlockExecUtil.getConfigDataId(configProps);

                ConfigRequestHandler configRequestHandler = new ConfigRequestHandler();
                // The properties returned by request 1 replace the local copy and are the ones
                // handed to request 5 below, so the deploy step sees whatever the first request
                // added.
                configProps = configRequestHandler.handleRequest(1, configProps);

                policyID = createPolicy(configDataId, description, userID);
                logData.put("Block_EXE_Policy_ID", policyID);
                logger.log(Level.INFO,"Successfully created the policy :"+policyID+" for the custom group : "+customGroupID);

                addApplicationsToPolicy(policyID, existingAppIds, newApps,customerID,userID);
                logger.log(Level.INFO,"Successfully added the applications to the policy.");

                configRequestHandler.handleRequest(5, configProps);
                logger.log(Level.INFO,"Successfully deployed the policy");

                BlockExecUtil.resetStatus(policyID, customGroupID);
                logger.log(Level.INFO,"Successfully updated the status for the policy :"+policyID+" for the custom group : "+customGroupID);

                // Sets the per-technician flag that canSuccessMsgForNewPolicyBeShown reports once
                // and then clears.
                InvDBUtil.addInvCustTechnicianParameter(customerID,techID,"newPolicyMsg","true");
                statusMessage = "Successfully created new block policy with given details.";

                isNewPolicy=true;
            } else {

                // On update the description, modification time and user are written first. The
                // config properties are then pointed at the policy's existing collection with
                // targetChanged false, so the modify request keeps the same targets.
                updatePolicyDetails(policyID,description,isPolicyDescSupplied,dcUser.getUserID());
                Properties configProps = getConfigProps(customerID, customGroupID, dcUser, true);
                configProps.put("collectionId", BlockExecUtil.getCollectionId(policyID));
                configProps.put("targetChanged", false);
                configProps.put("time", SyMUtil.getCurrentTime());

                boolean isNewAppToBeAdded=addApplicationsToPolicy(policyID, existingAppIds, newApps,customerID,userID);
                // The config push and status reset happen only when something changed: a deletion,
                // an edit, forceRefresh or a newly linked application. Example: a payload that
                // only changes the description leaves the flag false, so only the PolicyDetails
                // row is written.
                isConfigRefreshAndResetStatusNeeded |= isNewAppToBeAdded;
                if (isConfigRefreshAndResetStatusNeeded) {
                    ConfigRequestHandler configRequestHandler = new ConfigRequestHandler();
                    configRequestHandler.handleRequest(4, configProps);
                    BlockExecUtil.resetStatus(policyID, customGroupID);
                }
                statusMessage = "Successfully update the block policy with given details.";
                isUpdatedPolicy=true;
            }

            // Event logs are written only for UI requests, because the CSV import writes one
            // summary event itself. A new policy normally logs only the creation event; the update
            // event is also logged when the same request deleted or edited applications.
            if(!isCSVImport){
                String customGroupName=String.valueOf(DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), customGroupID, QueryConstants.EQUAL)).getRow("Resource").get("NAME"));
                String remarks="";
                if(isNewPolicy){
                    remarks="Block policy for the custom group: "+customGroupName+ " is newly created.";
                    InvUtil.addEventLog(1118, customerID, remarks, null);
                }
                if(isUpdatedPolicy){
                    remarks="Block policy for the custom group: "+customGroupName+ " is updated.";
                    InvUtil.addEventLog(1120, customerID, remarks, null);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while adding/updating block policy... ",e);
            statusMessage = "Unable to add or update the block policy with given details.";
            status = "failure";

            // The import flow receives the exception inside the map, and importBlockExePolicies
            // rethrows it. The UI flow propagates a DCAPIException, such as the scope error above,
            // to the caller unchanged.
            if(CSVImporter.getImmutableInstance().isImportFlow(csvImporter)) {
                hashMap.put("exception", e);
            } else if( e instanceof DCAPIException){
                InvUtil.sneakyThrow(e);
            }
        }
        // The status, message and security log line are written on both success and failure.
        hashMap.put("status",status);
        hashMap.put("statusMessage",statusMessage);

        logData.put("status", status);
        logData.put("statusMessage", statusMessage);
        SecurityOneLineLogger.log("Inventory", "Block_Exe_Changes", logData, Level.INFO);
        return hashMap;
    }

    /**
     * Updates the policy's bookkeeping columns. A missing PolicyDetails row is silently ignored.
     * REMARKS is replaced only when the caller supplied a description, while the modification time
     * and user are always updated.
     */
    private void updatePolicyDetails(Long policyID,String remarks, boolean isPolicyDescSupplied,Long userID) throws DataAccessException{

        Criteria policyCriteria = new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"), policyID, QueryConstants.EQUAL);
        DataObject policyDetailsDO = DataAccess.get("PolicyDetails", policyCriteria);

        if (policyDetailsDO == null || policyDetailsDO.isEmpty()) {
            return;
        }

        Row policyRow = policyDetailsDO.getFirstRow("PolicyDetails");
        if (isPolicyDescSupplied) policyRow.set("REMARKS", remarks);
        
        policyRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
        policyRow.set("LAST_MODIFIED_USER_ID", userID);
        policyDetailsDO.updateRow(policyRow);
        DataAccess.update(policyDetailsDO);

    }

    /**
     * Builds the properties for a config request on the given group. isModify marks an update of
     * an existing policy. On failure the error is logged and rethrown as an unchecked exception.
     */
    public Properties getConfigProps(Long customerID,Long customGroupID,DCUser dcUser,boolean isModify){
        Properties collProps = new Properties();
        String sourceMethod="getConfigProps";
        try {
            // The same config name is looked up again in constructConfigurationDO, so the
            // collection and the config data row refer to the same config ID.
            int currentConfigID = SYMConfigUtil.getConfigID("INV_BLOCK_EXEC");
            DataObject collectionDO = this.createCollectionDO(customerID);
            collProps.put("status", new Integer(2));
            collProps.put("CONFIG_TYPE", 1);
            collProps.put("MULTIPLE_CONFIG", false);
            collProps.put("CONFIG_ID", new Integer(currentConfigID));
            collProps.put("CONFIG_NAME", "INV_BLOCK_EXEC");

            List configDOList = new ArrayList();
            DataObject configDO = this.constructConfigurationDO();
            // Each configDOList entry is an Object[] pairing a DataObject with an Integer;
            // getTargetDOList builds its filter list in the same pair shape.
            Object[] configObj = new Object[]{configDO, new Integer(0)};
            configDOList.add(configObj);

            // For modify requests the callers also add collectionId, targetChanged and time to
            // these properties before handing them to ConfigRequestHandler.
            collProps.put("isModified", isModify);
            collProps.put("actionToPerform", new Integer(9));
            collProps.put("containsCustomScriptConfig", false);
            collProps.put("isPatchConfig", false);
            collProps.put("isPatchUninstallConfig", false);
            collProps.put("isSPConfig", false);
            collProps.put("isSWConfig", false);
            collProps.put("isUSBConfig", false);
            collProps.put("isFileFolderConfig", false);
            collProps.put("CONFIG_TYPE", 1);
            collProps.put("collectionDO", collectionDO);
            collProps.put("configDOList", configDOList);
            // The target filter ties the configuration to the custom group, so every computer in
            // the group becomes a target.
            collProps.put("filterDOList", this.getTargetDOList(customGroupID));
            collProps.put("userID", dcUser.getLoginID());
            collProps.put("userName", dcUser.getName());
            collProps.put("isTools", false);
            collProps.put("isTargetBasedConfig", true);
            collProps.put("generateTargetData", "false");

        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while adding block policy... ",ex);
            throw new RuntimeException(ex);
        } catch (SyMException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while adding block policy... ",ex);
            throw new RuntimeException(ex);
        }catch (Exception ex){
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while adding block policy... ",ex);
            throw new RuntimeException(ex);
        }

        return collProps;
    }

    /**
     * Builds an unsaved DataObject holding the Collection row and its dependent rows (status,
     * version, schedule, active period, replication-window flag, optional customer link and retry
     * settings). Each dependent row copies collectionRow.get("COLLECTION_ID"), the
     * not-yet-generated ID, so the rows stay linked when the object is persisted.
     */
    private DataObject createCollectionDO(Long customerID) throws SyMException {
        String description="Block executable policy for the selected Custom Group";
        logger.log(Level.FINEST, "Configuration Type found {0}", new Object[]{1});
        long time = System.currentTimeMillis();
        Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_NAME", "block-exe");
        collectionRow.set("CREATION_TIME", new Long(time));
        collectionRow.set("MODIFIED_TIME", new Long(time));
        collectionRow.set("IS_SINGLE_CONFIG", Boolean.TRUE);
        collectionRow.set("DESCRIPTION", description);
        collectionRow.set("COLLECTION_TYPE", Integer.valueOf(1));
        collectionRow.set("PLATFORM_ID", Integer.valueOf(1));

        collectionRow.set("IS_CONFIG_COLLECTION", Boolean.FALSE);
        collectionRow.set("DB_UPDATED_TIME", Long.valueOf(time));
        Properties collectionRetryProps = new Properties();
        // The retry settings reference the same pending COLLECTION_ID, so the retry row built from
        // them below joins the same collection.
        collectionRetryProps.put("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionRetryProps.put("IS_CONFIG_COLLECTION", Boolean.TRUE);
        collectionRetryProps.put("APPLY_ALWAYS", 0);
        collectionRetryProps.put("ENABLE_RETRY", Boolean.FALSE);
        collectionRetryProps.put("NO_OF_RETRIES", 1);
        collectionRetryProps.put("ENABLE_REFRESH_MIN_RETRY", Boolean.FALSE);
        collectionRetryProps.put("REFRESH_MIN_RETRY", 0);
        collectionRetryProps.put("ENABLE_LOGON_STARTUP_MIN_RETRY", Boolean.FALSE);
        collectionRetryProps.put("LOGON_STARTUP_MIN_RETRY", 1);
        logger.log(Level.FINEST, "Collection row constructed...");

        Row collectionStatus = new Row("CollectionStatus");
        collectionStatus.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionStatus.set("STATUS", Integer.valueOf(2));
        collectionStatus.set("DB_UPDATED_TIME", Long.valueOf(time));

        logger.log(Level.FINEST, "CollectionStatus row constructed...");

        Row collnVersionData = new Row("CollectionVersion");
        collnVersionData.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        // Both versions are the creation time in whole seconds, cast to int. Example: a time of
        // 5,000,123 ms gives 5000.
        collnVersionData.set("VERSION", Integer.valueOf((int)(time / 1000L)));
        collnVersionData.set("TARGET_VERSION", Integer.valueOf((int)(time / 1000L)));

        logger.log(Level.INFO, "DBG:: CollectionVersion row constructed!");

        Row schExecutionRow = new Row("CollSchExecution");
        schExecutionRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        schExecutionRow.set("SCHEDULE_ENABLE", new Integer(1));
        schExecutionRow.set("EXECUTION_OPTION", new Integer(3));

        Row activePeriodRow = new Row("CollnActivePeriod");
        activePeriodRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));

        Row collnToCustomer = new Row("CollnToCustomerRel");
        // The customer link row is filled and added only when a customer ID is given; otherwise
        // the collection has no CollnToCustomerRel row.
        if (customerID != null) {
            collnToCustomer.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
            collnToCustomer.set("CUSTOMER_ID", new Long(customerID.longValue()));
            collnToCustomer.set("DB_UPDATED_TIME", Long.valueOf(time));

            logger.log(Level.FINEST, "CollnToCustomerRel row constructed...");
        }

        boolean isRWapplicable = ConfigUtil.getRWApplicableStatus(1901);
        Row collnRWStatusRow = new Row("CollectionRWStatus");
        collnRWStatusRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collnRWStatusRow.set("IS_REPWINDOW_ENABLED", Boolean.valueOf(isRWapplicable));
        try {
            DataObject collectionDO = DataAccess.constructDataObject();
            collectionDO.addRow(collectionRow);
            collectionDO.addRow(collectionStatus);
            collectionDO.addRow(collnVersionData);

            collectionDO.addRow(schExecutionRow);
            collectionDO.addRow(activePeriodRow);
            collectionDO.addRow(collnRWStatusRow);

            if (customerID != null) {
                collectionDO.addRow(collnToCustomer);
            }

            if (collectionRetryProps != null) {
                // The retry row comes from CollectionUtil; a null result is skipped rather than
                // added.
                Row collectionRetry = CollectionUtil.constructCollectionRetryRow(null, collectionRetryProps);
                if (collectionRetry != null) {
                    collectionDO.addRow(collectionRetry);
                }
            }

            return collectionDO;
        } catch (DataAccessException ex) {

            // A construction failure is rethrown as a SyMException with code 1001, which
            // getConfigProps in turn wraps as a RuntimeException.
            logger.log(Level.WARNING, "Caught exception while constructing Collection instance.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Builds a single target filter for the custom group, with environment type, domain and the
     * group's filter component. It is returned as a one-element list of {filterDO, 1} pairs for
     * the config request.
     */
    private List getTargetDOList(Long customGroupID) throws Exception {
        List filterDOList = new ArrayList();
        Hashtable filters = new Hashtable();
        filters.put("Target_CustomGroup_Id", customGroupID.toString());
        filters.put("isTargetBasedConfig", Boolean.TRUE);
        Hashtable cgProps = CustomGroupingHandler.getResourceProperties(customGroupID);
        Integer group_category = (Integer)cgProps.get("GROUP_CATEGORY");
        int environmentType = 10;
        // Maps the group category to an environment type: categories 1 and 5 give 11, category 2
        // gives 12, and any other category keeps 10. Example: category 5 fails the outer test, so
        // the else branch sets 11.
        if (group_category.intValue() != 1 && group_category.intValue() != 5) {
            if (group_category.intValue() == 2) {
                environmentType = 12;
            }
        } else {
            environmentType = 11;
        }
        filters.put("ENVIRONMENT_TYPE", environmentType);
        filters.put("isTechMappedwithCG", Boolean.FALSE);
        // The filter component vector from getTypeVec is stored under the Integer key 100, next to
        // the string-keyed filter settings.
        filters.put(new Integer(100), this.getTypeVec(customGroupID));
        filters.put("isTechMappedwithRO", Boolean.FALSE);
        filters.put("DOMAIN_NETBIOS_NAME", BlockExecUtil.getDomainName(customGroupID));
        filters.put("BRANCH_LABEL", "");
        filters.put("TECH_SELECTED_CG", "");
        DataObject filterDO = FilterHandler.getInstance().constructFilterDO(filters);
        Object[] filterObj = new Object[]{filterDO, Integer.valueOf(1)};
        filterDOList.add(filterObj);
        logger.log(Level.FINEST, "Constructed Filter DO list.");

        return filterDOList;
    }
    /**
     * Returns a vector with one non-negated CustomGroup filter component when the resource exists
     * with RESOURCE_TYPE 101, and an empty vector otherwise. The filter index is the vector size
     * at insertion, which is 0.
     */
    private Vector getTypeVec(Long customerGroupID) throws DataAccessException {
        Vector vector = new Vector();

        Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), (Object)customerGroupID, QueryConstants.EQUAL).and(Column.getColumn("Resource", "RESOURCE_TYPE"), (Object)101, 0);
        DataObject dataObject = DataAccess.get("Resource", criteria);
        if (dataObject != null && !dataObject.isEmpty()) {
            Row resourceRow = dataObject.getRow("Resource");
            FilterComponent fct = FilterUtil.createFilterComponent("CustomGroup", resourceRow.get("NAME").toString(), resourceRow.get("RESOURCE_ID").toString(),resourceRow.get("DOMAIN_NETBIOS_NAME").toString());
            fct.setFilterIndex(vector.size());
            fct.setIsNegate(false);
            vector.add(fct);
        }
        return vector;
    }

    /**
     * Builds an unsaved DataObject with a ConfigData row and its ConfigDataStatus row. The status
     * row copies the pending CONFIG_DATA_ID so both rows link once persisted.
     */
    private DataObject constructConfigurationDO() throws DataAccessException {
        String description = "Inventory Block Executable";
        int configType = 1;
        int status = 2;
        long time = System.currentTimeMillis();
        Row configDataRow = new Row("ConfigData");
        configDataRow.set("CONFIG_ID", Integer.valueOf(SYMConfigUtil.getConfigID("INV_BLOCK_EXEC")));
        configDataRow.set("LABEL", "Block Executable");
        configDataRow.set("CREATION_TIME", new Long(time));
        configDataRow.set("MODIFIED_TIME", new Long(time));
        configDataRow.set("DB_UPDATED_TIME", new Long(time));
        configDataRow.set("DESCRIPTION", description);
        configDataRow.set("CONFIG_TYPE", new Integer(configType));

        logger.log(Level.FINEST, "ConfigData Row constructed...");

        Row configDataStatusRow = new Row("ConfigDataStatus");
        configDataStatusRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        configDataStatusRow.set("CONFIG_STATUS", new Integer(status));

        logger.log(Level.FINEST, "ConfigDataStatus Row constructed...");

        DataObject configDO = DataAccess.constructDataObject();
        configDO.addRow(configDataRow);
        configDO.addRow(configDataStatusRow);

        return configDO;
    }

    /**
     * Links applications to the policy and returns true when at least one new link was made. Saved
     * applications in existingAppIds are linked only if not already linked. Each entry in newApps
     * gets a new ApplicationDetails row, a customer link and a policy link. The stored APP_COUNT
     * is always recounted at the end. Example: the policy already links {5, 7}, existingAppIds is
     * [5, 9] and newApps is empty, so only 9 is linked and the method returns true.
     */
    private boolean addApplicationsToPolicy(Long policyId, ArrayList existingAppIds, ArrayList newApps,Long customerID,Long userID) throws DataAccessException,SQLException,DCAPIException{
        boolean isNewAppAdded=false;

        if (existingAppIds.size() > 0) {
            DataObject policyToAppRelDataObj = DataAccess.constructDataObject();
            // Current links are read once; each requested ID is then checked against this
            // in-memory copy, so duplicates already linked are skipped.
            DataObject dataObject = DataAccess.get("PolicyToApplicationRel", new Criteria(Column.getColumn("PolicyToApplicationRel", "POLICY_ID"), policyId, QueryConstants.EQUAL));

            for (int i = 0; i < existingAppIds.size(); i++) {
                Long appId = Long.valueOf(existingAppIds.get(i).toString());
                Row row = dataObject.getRow("PolicyToApplicationRel", new Criteria(Column.getColumn("PolicyToApplicationRel", "APP_ID"), appId, QueryConstants.EQUAL));
                if (row == null) {
                    isNewAppAdded=true;
                    policyToAppRelDataObj.addRow(createPolicyToAppRelRow(policyId, appId));
                }
            }

            DataAccess.add(policyToAppRelDataObj);
        }
        if (newApps.size() > 0) {
            isNewAppAdded=true;
            DataObject appDetailsDataObj = DataAccess.constructDataObject();
            DataObject appToCustomerRelDataObj = DataAccess.constructDataObject();
            DataObject policyAppRelDataObj = DataAccess.constructDataObject();

            for (int i = 0; i < newApps.size(); i++) {
                // APP_ID is never set, so the row gets a generated ID; its holder is read after
                // the row is filled and links the two relation rows to it.
                Row appDetailsRow = new Row("ApplicationDetails");

                HashMap newApp = (HashMap) newApps.get(i);
                String appName = newApp.get("applicationName").toString();
                String appVersion = newApp.get("applicationVersion").toString();
                int blockMethod = Integer.parseInt(newApp.get("blockMethod").toString());
                
                // Missing timestamps default to the current time: the text form through
                // Utils.getDate and the millisecond form as a number turned into a string.
                String lastModifiedTime = String.valueOf(Optional.ofNullable(newApp.get("lastModifiedTime")).orElseGet(()-> Utils.getDate(System.currentTimeMillis())));
                String lastModifiedTimeinMs =String.valueOf(Optional.ofNullable(newApp.get("lastModifiedTimeInMs")).orElseGet(()-> System.currentTimeMillis()));

                appDetailsRow.set("APP_NAME", appName);
                appDetailsRow.set("APP_VERSION", appVersion);
                appDetailsRow.set("BLOCK_METHOD", blockMethod);
                appDetailsRow.set("LAST_MODIFIED_TIME", lastModifiedTime);
                appDetailsRow.set("LAST_MODIFIED_TIME_IN_MS", lastModifiedTimeinMs);
                appDetailsRow.set("ADDED_USER_ID", userID);
                appDetailsRow.set("ADDED_TIME", System.currentTimeMillis());
                appDetailsRow.set("LAST_MODIFIED_USER_ID", userID);

                // Block method 1 is a path rule, stored as EXEC_NAME taken from pathRuleData.path
                // or else from executableName. Any other method is treated as a hash rule and
                // needs executableName, fileSize, md5Hash and sha256Hash. When the nested rule map
                // is absent, the application map itself is read, which is the flat shape CSV
                // payloads use.
                if (blockMethod == 1) {
                    HashMap pathRuleData=(HashMap)Optional.ofNullable(newApp.get("pathRuleData")).orElseGet(()->newApp);
                    String path=Optional.ofNullable(pathRuleData.get("path")).orElseGet(()->pathRuleData.get("executableName")).toString();
                    appDetailsRow.set("EXEC_NAME", path);
                } else {
                    HashMap hashRuleData=(HashMap)Optional.ofNullable(newApp.get("hashRuleData")).orElseGet(()->newApp);
                    String execName=hashRuleData.get("executableName").toString();
                    Long fileSize=Long.valueOf(hashRuleData.get("fileSize").toString());
                    String md5Hash=hashRuleData.get("md5Hash").toString();
                    String sha256Hash=hashRuleData.get("sha256Hash").toString();

                    appDetailsRow.set("EXEC_NAME", execName);
                    appDetailsRow.set("FILE_SIZE", fileSize);
                    appDetailsRow.set("MD5_HASH", md5Hash);
                    appDetailsRow.set("SHA256_HASH", sha256Hash);
                }

                UniqueValueHolder newAppID=(UniqueValueHolder)appDetailsRow.get("APP_ID");
                appDetailsDataObj.addRow(appDetailsRow);
                appToCustomerRelDataObj.addRow(createAppToCustomerRelRow(newAppID,customerID));
                policyAppRelDataObj.addRow(createPolicyToAppRelRow(policyId,newAppID));
            }
            // The application rows are added before the two relation objects that point at their
            // generated IDs.
            DataAccess.add(appDetailsDataObj);
            DataAccess.add(appToCustomerRelDataObj);
            DataAccess.add(policyAppRelDataObj);
        }
        int appCount=getPolicyAppCount(policyId);
        updatePolicyAppCount(policyId,appCount);

        return isNewAppAdded;
    }
    /**
     * Counts the policy's links with COUNT(APP_ID) grouped by POLICY_ID. No links means no group
     * row, so the count stays 0. Query errors are logged and also yield 0; only a failure while
     * closing the connection propagates as SQLException.
     */
    private int getPolicyAppCount(Long policyID)throws SQLException{
        int appCount=0;

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyToApplicationRel"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("PolicyToApplicationRel", "POLICY_ID"),policyID,QueryConstants.EQUAL));

        Column column = new Column("PolicyToApplicationRel","APP_ID");
        selectQuery.addSelectColumn(column.count());

        List groupByCols = new ArrayList();
        groupByCols.add(Column.getColumn("PolicyToApplicationRel", "POLICY_ID"));
        GroupByClause groupByClause = new GroupByClause(groupByCols);
        selectQuery.setGroupByClause(groupByClause);

        Connection connection = null;
        DataSet dataSet=null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            // At most one group exists because the criteria fix POLICY_ID, so the last value read
            // is that policy's count.
            while(dataSet.next()){
                appCount = Integer.parseInt(dataSet.getValue(1).toString());
            }
        } catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, "getPolicyAppCount", "Exception while getting application count for the policy... ",e);
        } catch (QueryConstructionException e) {
            SyMLogger.error(logger, sourceClass, "getPolicyAppCount", "Exception while getting application count for the policy... ",e);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        return appCount;
    }

    /**
     * Writes APP_COUNT to the policy row; a missing row is ignored.
     */
    private void updatePolicyAppCount(Long policyId, int appCount)throws DataAccessException{
        Criteria policyCriteria = new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"), policyId, QueryConstants.EQUAL);
        DataObject policyDetailsDO = DataAccess.get("PolicyDetails", policyCriteria);

        if (!(policyDetailsDO == null) && !policyDetailsDO.isEmpty()) {
            Row policyRow = policyDetailsDO.getFirstRow("PolicyDetails");
            policyRow.set("APP_COUNT", appCount);
            policyDetailsDO.updateRow(policyRow);
            DataAccess.update(policyDetailsDO);
        }
    }

    /**
     * Overload for applications inserted in the same call, whose ID is still a generated-value
     * holder.
     */
    private Row createPolicyToAppRelRow(Long policyID,UniqueValueHolder appID){
        Row row = new Row("PolicyToApplicationRel");
        row.set("POLICY_ID", policyID);
        row.set("APP_ID", appID);
        return row;
    }
    /**
     * Overload for already saved applications identified by their Long ID.
     */
    private Row createPolicyToAppRelRow(Long policyID,Long appID){
        Row row = new Row("PolicyToApplicationRel");
        row.set("POLICY_ID", policyID);
        row.set("APP_ID", appID);
        return row;
    }
    /**
     * Inserts the PolicyDetails row using the config data ID holder as POLICY_ID. The cast to Long
     * expects the add to have replaced the holder with the generated value.
     */
    private Long createPolicy(UniqueValueHolder configDataId,String description,Long userID) throws DataAccessException{
        Row policyDetailsRow = new Row("PolicyDetails");
        policyDetailsRow.set("POLICY_ID", configDataId);
        policyDetailsRow.set("ADDED_USER_ID", userID);
        policyDetailsRow.set("ADDED_TIME", System.currentTimeMillis());
        policyDetailsRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
        policyDetailsRow.set("LAST_MODIFIED_USER_ID", userID);
        policyDetailsRow.set("REMARKS", description);

        DataObject dObj = DataAccess.constructDataObject();
        dObj.addRow(policyDetailsRow);
        DataAccess.add(dObj);
        return (Long) policyDetailsRow.get("POLICY_ID");
    }

    /**
     * Rewrites the requested ApplicationDetails rows in one read and one update. IDs with no row
     * are skipped but still appear in the returned list. A path rule (1) clears the hash fields
     * and sets the size to 0. A hash rule (2) copies the four hash fields. Any other method
     * updates only the common fields.
     */
    private ArrayList<Long> updateApplications(ArrayList updatedApps,Long userID) throws DataAccessException {
        ArrayList<Long> updatedApplications= new ArrayList<>();

        // The IDs are taken from each edited entry's applicationID in request order; this list is
        // both the lookup filter and the return value.
        updatedApplications=(ArrayList)updatedApps.stream().map(element ->Long.parseLong(((HashMap) element).get("applicationID").toString())).collect(Collectors.toList());

        Criteria criteria = new Criteria(Column.getColumn("ApplicationDetails", "APP_ID"), updatedApplications.toArray(new Long[updatedApplications.size()]), QueryConstants.IN);
        DataObject dObj = DataAccess.get("ApplicationDetails", criteria);

        for (int i = 0; i < updatedApps.size(); i++) {
            HashMap app = (HashMap) updatedApps.get(i);

            Long appID= Long.valueOf(app.get("applicationID").toString());
            String appName = app.get("applicationName").toString();
            int blockMethod = Integer.parseInt(app.get("blockMethod").toString());
            String appVersion =  app.get("applicationVersion").toString();
            
            String lastModifiedTime =  String.valueOf(Optional.ofNullable(app.get("lastModifiedTime")).orElse(Utils.getDate(System.currentTimeMillis())));
            String lastModifiedTimeinMs = String.valueOf(Optional.ofNullable(app.get("lastModifiedTimeInMs")).orElse(System.currentTimeMillis()));

            Criteria curCriteria = new Criteria(Column.getColumn("ApplicationDetails", "APP_ID"), appID, QueryConstants.EQUAL);
            Row appDetailsRow = dObj.getRow("ApplicationDetails", curCriteria);
            if (!(appDetailsRow == null)) {
                appDetailsRow.set("APP_NAME", appName);
                appDetailsRow.set("APP_VERSION", appVersion);
                appDetailsRow.set("BLOCK_METHOD", blockMethod);
                appDetailsRow.set("LAST_MODIFIED_TIME", lastModifiedTime);
                appDetailsRow.set("LAST_MODIFIED_TIME_IN_MS", lastModifiedTimeinMs);
                appDetailsRow.set("LAST_MODIFIED_USER_ID", userID);

                if(blockMethod==1){
                    HashMap pathRuleData=(HashMap)Optional.ofNullable(app.get("pathRuleData")).orElseGet(()->app);
                    String path=Optional.ofNullable(pathRuleData.get("path")).orElseGet(()->pathRuleData.get("executableName")).toString();

                    appDetailsRow.set("EXEC_NAME", path);
                    appDetailsRow.set("MD5_HASH", "");
                    appDetailsRow.set("SHA256_HASH", "");
                    appDetailsRow.set("FILE_SIZE", 0);
                }else if(blockMethod==2){
                    HashMap hashRuleData=(HashMap)Optional.ofNullable(app.get("hashRuleData")).orElseGet(()->app);

                    appDetailsRow.set("EXEC_NAME",hashRuleData.get("executableName"));
                    appDetailsRow.set("MD5_HASH",hashRuleData.get("md5Hash"));
                    appDetailsRow.set("SHA256_HASH",hashRuleData.get("sha256Hash"));
                    appDetailsRow.set("FILE_SIZE",hashRuleData.get("fileSize"));
                }
                dObj.updateRow(appDetailsRow);
            }
        }

        DataAccess.update(dObj);
        return updatedApplications;
    }
    /**
     * Collects every application ID the payload refers to, for the ownership check. Existing and
     * deleted IDs are copied as given. Edited IDs are appended only when their string form is not
     * already present, and a missing applicationID becomes 0. Example: existing ["5"], deleted [7]
     * and edited IDs [5, 9] give known {"5","7"}, so 5 is skipped and the result is ["5", 7, 9].
     */
    public ArrayList<Long> extractAppIDsFromInput(ArrayList existingAppIDList,ArrayList deletedAppIDList,ArrayList editedAppList) {
        ArrayList<Long> appIDlist=new ArrayList<>();

        appIDlist.addAll(existingAppIDList);
        appIDlist.addAll(deletedAppIDList);

        ArrayList<Long> editedAppIDList=new ArrayList<>();
        editedAppList.stream().forEach(app->editedAppIDList.add(Long.valueOf(Objects.toString(((HashMap) app).get("applicationID"), "0"))));

        // The comparison goes through String.valueOf because the input lists may hold strings or
        // numbers; "5" and 5 count as the same ID.
        HashSet<String> knownAppIDs = new HashSet<>();
        for (Object appID : (List<?>) appIDlist) {
            knownAppIDs.add(String.valueOf(appID));
        }
        for (Long editedAppID : editedAppIDList) {
            if (knownAppIDs.add(String.valueOf(editedAppID))) {
                appIDlist.add(editedAppID);
            }
        }

        return appIDlist;
    }

    /**
     * An empty list passes without a query. Otherwise the method counts the
     * ApplicationToCustomerRel rows that match both the IDs and the customer, and requires that
     * count to equal the list size. Example: IDs [3, 4] where only 3 belongs to the customer gives
     * 1, which differs from 2, so a DCAPIException is thrown.
     */
    private void isAppsRelatedToCustomer(Long customerID, ArrayList appIDList) throws DCAPIException {

        try {
            if (appIDList.size() == 0) {
                return;
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationToCustomerRel"));
            Column appIDCol = Column.getColumn("ApplicationToCustomerRel", "APP_ID");
            Column customerIDCol = Column.getColumn("ApplicationToCustomerRel", "CUSTOMER_ID");

            // IDs are parsed through their string form so that both string and numeric entries
            // become longs for the IN criteria.
            long[] appIDsArray = appIDList.stream().mapToLong(i -> Long.valueOf(String.valueOf(i))).toArray();

            Criteria appListCriteria = new Criteria(appIDCol, appIDsArray, QueryConstants.IN);
            Criteria customerCriteria = new Criteria(customerIDCol, customerID, QueryConstants.EQUAL);

            selectQuery.addSelectColumn(appIDCol);
            selectQuery.setCriteria(appListCriteria.and(customerCriteria));

            int appPresentInDBSize = DataAccess.get(selectQuery).size("ApplicationToCustomerRel");
            // A size of -1 means no matching rows; it can never equal a non-empty list's size, so
            // the request is rejected below.
            if (appPresentInDBSize == -1) {
                logger.log(Level.SEVERE, "No apps matched in DO or DO is null");
            }

            boolean isValidApps = (appPresentInDBSize == appIDList.size());
            if (!isValidApps) {
                logger.log(Level.SEVERE, "INVALID APPS SENT FROM ANOTHER CUSTOMER");
                logger.log(Level.INFO, "AppID List {0}", appIDList);
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in customer validation of given appID", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Removes only this policy's links to the given applications; the ApplicationDetails rows and
     * links from other policies stay. The IDs are parsed through toString, so string or numeric
     * entries both work.
     */
    private void deleteApplicationsFromPolicy(Long policyId, ArrayList deletedApps)throws  DataAccessException,SQLException {
        Long[] appIDs = new Long[deletedApps.size()];
        for (int i = 0; i < deletedApps.size(); i++) {
            appIDs[i] = Long.valueOf(deletedApps.get(i).toString());
        }

        Criteria criteria = new Criteria(Column.getColumn("PolicyToApplicationRel", "POLICY_ID"),policyId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("PolicyToApplicationRel", "APP_ID"), appIDs, 8);
        DataAccess.delete("PolicyToApplicationRel", criteria);

        int appCount=getPolicyAppCount(policyId);
        appCount=appCount-deletedApps.size();
        updatePolicyAppCount(policyId,appCount);

    }

    /**
     * Deletes one policy and returns "status" and "statusMessage". The group name is read before
     * the delete so the event text can name it; if that lookup fails the text contains null. The
     * event log uses the customer ID from CustomerInfoUtil, not a parameter, and is written
     * whether or not the delete succeeded.
     */
    public Hashtable deleteBlockPolicy(DCUser dcUser,Long policyId){
        Hashtable hashtable = new Hashtable();
        String status = "success";
        String statusMessage = "Successfully removed the given policies.";
        JSONObject logData = new JSONObject();

        logData.put("Block_EXE_Policy_ID", policyId);
        String customGroupName=null;
        try {
            customGroupName=(String)BlockExecUtil.getCustomGroupDetails(policyId).get("cgName");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"Exception while retrieving custom group details for action log");
        }
        try {
            BlockExecUtil.deletePolicy(policyId,dcUser.getName());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "deleteBlockPolicy", "Exception while removing block policy... ",e);
            statusMessage = "Unable to remove given policies.";
            status = "failure";
        }
        hashtable.put("statusMessage",statusMessage);
        hashtable.put("status",status);
        logData.put("statusMessage", statusMessage);
        logData.put("status", status);
        
        String remarks="Block policy for the custom group: "+customGroupName+" is deleted.";
        InvUtil.addEventLog(1119, CustomerInfoUtil.getInstance().getCustomerId(), remarks, null);
        SecurityOneLineLogger.log("Inventory", "Delete_Block_Exe", logData, Level.INFO);
        return hashtable;
    }

    /**
     * Deletes several policies in one call. Group names are collected first, and a failed lookup
     * simply leaves that name out. The event text uses "is" for exactly one name and "are"
     * otherwise. Example: names A and B give "Block policy for the custom group: A,B are
     * deleted.".
     */
    public Hashtable deleteBlockPolicies(Map postData){
        Hashtable hashtable = new Hashtable();
        String status = "success";
        String statusMessage = "Successfully removed the given policies.";
        JSONObject logData = new JSONObject();

        ArrayList policyIDList = (ArrayList) postData.get("policyIDs");
        ArrayList cgNameList = new ArrayList();
        policyIDList.forEach(policyID -> {
            try {
                cgNameList.add(BlockExecUtil.getCustomGroupDetails(Long.valueOf(policyID.toString())).get("cgName"));
            } catch (DataAccessException e1) {
                logger.log(Level.SEVERE,"Exception while retrieving custom group name for action log");
            }
        });
        try {
            JSONArray policyIDs = new JSONArray(policyIDList);
            logData.put("Block_EXE_Policy_ID", policyIDs);
            BlockExecUtil.deletePolicy(policyIDs);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "deleteBlockPolicy", "Exception while removing block policy... ",e);

            statusMessage = "Unable to remove given policies.";
            status = "failure";
        }
        String remarks="Block policy for the custom group: "+StringUtils.join(cgNameList,",")+(cgNameList.size()==1?" is":" are")+" deleted.";
        InvUtil.addEventLog(1119, CustomerInfoUtil.getInstance().getCustomerId(), remarks, null);

        hashtable.put("statusMessage",statusMessage);
        hashtable.put("status",status);
        logData.put("statusMessage", statusMessage);
        logData.put("status", status);
        SecurityOneLineLogger.log("Inventory", "Delete_Block_Exe", logData, Level.INFO);
        return hashtable;
    }

    /**
     * Returns true when the query finds no policy in the list that is linked, through its config
     * data and collection, to a customer other than customerID. The IDs are parsed from their
     * string form, and the lookup uses the cached persistence layer.
     */
    public boolean arePoliciesUnderCustomer(ArrayList policyIDs,Long customerID) throws Exception{
        List<Long> policyIDList=new ArrayList();
        policyIDs.forEach(i -> policyIDList.add(Long.parseLong(String.valueOf(i))));

        SelectQuery query=new SelectQueryImpl(Table.getTable("PolicyDetails"));

        query.addJoin(new Join("PolicyDetails", "CfgDataToCollection",
                new String[]{"POLICY_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));

        query.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel",
                new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

        query.addSelectColumn(Column.getColumn(null, "*"));

        Criteria criteria=new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"),policyIDList.toArray(),QueryConstants.IN);
        criteria=criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"),customerID,QueryConstants.NOT_EQUAL));
        query.setCriteria(criteria);

        DataObject dataObject = SyMUtil.getCachedPersistence().get(query);

        return dataObject.isEmpty();
    }

    /**
     * Acts as a one-shot flag: the first call after a policy is created returns "true" and resets
     * the stored value to "false", so later calls return "false" until the next creation.
     */
    public HashMap canSuccessMsgForNewPolicyBeShown(Long customerID, Long techID ){
        HashMap newPolicyStatusMap = new HashMap();
        String newPolicyMsg=InvDBUtil.getInvCustTechParameter(customerID,techID,"newPolicyMsg");

        if (newPolicyMsg!=null && "true".equalsIgnoreCase(newPolicyMsg)) {
            newPolicyStatusMap.put("status","true");
            InvDBUtil.addInvCustTechnicianParameter(customerID,techID,"newPolicyMsg","false");
        }else {
            newPolicyStatusMap.put("status","false");
        }
        return newPolicyStatusMap;
    }

    /**
     * Resolves a group name to its ID through the non-dropdown branch of getCustomGroups and takes
     * the first match. No match gives CG_ABSENT_IN_DB (-100).
     */
    private Long getCustomGroupID(DCUser dcUser,Long customerID,String customGroupName){
        ArrayList customGroupList = getCustomGroups(dcUser,customGroupName, customerID,null,null,false);
        HashMap cgDetails=customGroupList.size()>0?((HashMap) customGroupList.get(0)):new HashMap();
        
        return Long.valueOf(String.valueOf(cgDetails.getOrDefault("customGroupID", CG_ABSENT_IN_DB)));
    }
    
    /**
     * Lists custom groups of the customer that are within the caller's write scope, as maps of
     * customGroupID and customGroupName. The dropdown mode applies an optional CONTAINS name
     * filter, pages only when an offset is given (limit defaults to 30) and sorts by resource ID.
     * The other mode matches the name with EQUAL. Any error is logged and whatever was collected
     * so far is returned.
     */
    public ArrayList getCustomGroups(DCUser dcUser, String searchCustomGroupName,  Long customerID, Integer offset, Integer limit,boolean cgDropdown) {
        ArrayList customGroups = new ArrayList();
        try {
            boolean fetchCgID=!cgDropdown;
            offset = offset == null ? -1 : offset;
            limit = limit == null ? 30 : limit;

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            Criteria criteria =null;
            if(cgDropdown){
                if(searchCustomGroupName != null && !"".equals(searchCustomGroupName)) {
                    criteria = new Criteria(Column.getColumn("Resource", "NAME"), searchCustomGroupName, QueryConstants.CONTAINS,false);
                }

                if (offset != -1) {
                    selectQuery.setRange(new Range(offset,limit));
                }
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "RESOURCE_ID"), true));
            }else if(fetchCgID){
               criteria = new Criteria(Column.getColumn("Resource", "NAME"), searchCustomGroupName, QueryConstants.EQUAL,false);
            }

            Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            // The name criteria may be null in dropdown mode; InvReportsUtil.formCriteria joins it
            // with the customer filter using AND.
            selectQuery.setCriteria(InvReportsUtil.formCriteria(" AND ", criteria,customerCriteria));

            CGFeatureLevelSetting cgFeatureLevelSetting = BlockExecUtil.getBlockExeCGSetting(customerID).provideWriteConfiguration();
            // Appends the group scope restriction for this customer using the block-exe write
            // setting, the same setting isCustomGroupManaged uses.
            CGScopeValidator.appendCGCriteria(selectQuery, customerID, true, false, cgFeatureLevelSetting);

            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator iterator = dataObject.getRows("Resource");

            while (iterator.hasNext()) {
                HashMap hashMap = new HashMap();
                Row row = (Row) iterator.next();
                hashMap.put("customGroupID", row.get("RESOURCE_ID"));
                hashMap.put("customGroupName", row.get("NAME"));
                customGroups.add(hashMap);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while retrieving list of Custom Group in Block Exe", e);
        }
        return customGroups;
    }

    /**
     * Builds the breadcrumb entry for the block executable page; an I18N failure is logged and the
     * partly filled table is returned.
     */
    public Hashtable getNavigationProperties() {
        Hashtable hashtable = new Hashtable();
        try {
            hashtable.put("pathName", I18N.getMsg("dc.inv.BLOCK_EXECUTABLE", new Object[0]));
            hashtable.put("pathURL", "/webclient#/uems/inventory/block-executables");
            hashtable.put("pathParameter", "");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getNavigationProperties", "Exception while constructing navigation properties for block executable... ",e);
        }
        return hashtable;
    }

    /**
     * Pages through the customer's saved applications of one block method, sorted by name, with an
     * optional case-setting name prefix filter. "path" maps to 1, "hash" to 2, and any other text
     * to -1. Without an offset every match is returned; limit defaults to 30. Each entry carries
     * only the rule map of its own method, and lastModifiedTime is returned as stored. Errors are
     * logged and yield the entries built so far.
     */
    public ArrayList getSavedExecutables(String executableName, Integer offset, Integer limit, String blockMethod,Long customerID){
        ArrayList applicationList=new ArrayList();

        offset = offset==null ? -1 : offset;
        limit = limit==null ? 30 : limit;

        SelectQuery query = new SelectQueryImpl(new Table("ApplicationDetails"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_ID"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_NAME"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_VERSION"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails", "BLOCK_METHOD"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails", "LAST_MODIFIED_TIME"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails", "EXEC_NAME"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails", "MD5_HASH"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails", "SHA256_HASH"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails", "FILE_SIZE"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails", "LAST_MODIFIED_TIME_IN_MS"));
        query.addSelectColumn((Column.getColumn("ApplicationToCustomerRel", "APP_ID", "APPLICATIONTOCUSTOMERREL_APP_ID")));

        Join customerRelationJoin=new Join("ApplicationDetails","ApplicationToCustomerRel", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN);
        query.addJoin(customerRelationJoin);

        int blockMethodInt="path".equalsIgnoreCase(blockMethod)?1:"hash".equalsIgnoreCase(blockMethod)?2:-1;
        Criteria blockCriteria=new Criteria(Column.getColumn("ApplicationDetails", "BLOCK_METHOD"),blockMethodInt,QueryConstants.EQUAL);
        Criteria customerCriteria=new Criteria(Column.getColumn("ApplicationToCustomerRel", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);

        Criteria criteria = blockCriteria.and(customerCriteria);

        query.addSortColumn(new SortColumn(Column.getColumn("ApplicationDetails", "APP_NAME"), true));
        if(offset != -1) {
            query.setRange(new Range(offset, limit));
        }

        if(executableName != null && !executableName.isEmpty()) {
            Criteria executableCriteria = new Criteria(Column.getColumn("ApplicationDetails", "APP_NAME"), executableName, QueryConstants.STARTS_WITH, false);
            criteria = criteria.and(executableCriteria);
        }

        try {
            query.setCriteria(criteria);
            DataObject dObj = DataAccess.get(query);

            if (dObj != null && !dObj.isEmpty()) {
                Iterator<Row> rowIterator = dObj.getRows("ApplicationDetails");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();

                    Hashtable app = new Hashtable();
                    app.put("applicationName", row.get("APP_NAME").toString());
                    app.put("applicationVersion" ,row.get("APP_VERSION").toString());
                    app.put("applicationID",row.get("APP_ID").toString());

                    Integer blockedMethod=Integer.parseInt(row.get("BLOCK_METHOD").toString());
                    app.put("blockMethod",row.get("BLOCK_METHOD").toString());
                    Hashtable ruleData = new Hashtable();

                    // Method 1 returns pathRuleData with only the path; every other method returns
                    // hashRuleData with the four hash fields.
                    if(blockedMethod==1){
                        ruleData.put("path",row.get("EXEC_NAME"));
                        app.put("pathRuleData",ruleData);
                    }else{
                        ruleData.put("md5Hash",row.get("MD5_HASH"));
                        ruleData.put("sha256Hash",row.get("SHA256_HASH"));
                        ruleData.put("executableName",row.get("EXEC_NAME"));
                        ruleData.put("fileSize",row.get("FILE_SIZE"));
                        app.put("hashRuleData",ruleData);
                    }
                    app.put("lastModifiedTime",row.get("LAST_MODIFIED_TIME"));
                    app.put("lastModifiedTimeInMs",row.get("LAST_MODIFIED_TIME_IN_MS"));
                    applicationList.add(app);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getSavedExecutables", "Exception while getting saved executables... ",e);
        }
        return applicationList;
    }

    /**
     * Reports "true" when the customer has at least one saved application, judged by MAX(APP_ID)
     * over the customer's links. No rows or a null maximum becomes 0, which gives "false". On any
     * error the preset "true" is kept.
     */
    public HashMap isSavedAppAvailableForDropDown(Long customerID){
        HashMap savedExeStatusMap = new HashMap();
        savedExeStatusMap.put("status","true");
        try{
            SelectQuery selectQuery =new SelectQueryImpl(Table.getTable("ApplicationDetails"));

            Join appCustomerRelJoin = new Join("ApplicationDetails", "ApplicationToCustomerRel",
                    new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN);

            Criteria customerCriteria = new Criteria(Column.getColumn("ApplicationToCustomerRel", "CUSTOMER_ID"), customerID,
                    QueryConstants.EQUAL);

            Column maxAppIDCol = Column.getColumn("ApplicationDetails", "APP_ID").maximum();
            maxAppIDCol.setColumnAlias("MAX_APP_ID");

            selectQuery.addSelectColumn(maxAppIDCol);
            selectQuery.addJoin(appCustomerRelJoin);
            selectQuery.setCriteria(customerCriteria);

            DMDataSetWrapper dataSet =DMDataSetWrapper.executeQuery(selectQuery);

            Long maxAppID=0L;
            if(dataSet.next()) maxAppID=Long.valueOf(Objects.toString(dataSet.getValue(1), "0"));

            if(maxAppID<=0L) savedExeStatusMap.put("status","false");
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception in checking if appID is available for dropdown hence would return app is available to handle exception",e);
        }
        return savedExeStatusMap;
    }

    /**
     * Merges the group name and ID, the description and times, and the blocked applications into
     * one table. If a step fails, the entries gathered before it are returned.
     */
    public Hashtable getPolicyDetails(Long policyID, Long customerID){
        Hashtable hashtable = new Hashtable();
        try {
            hashtable = getCustomGroupDetails(hashtable,policyID,customerID);
            hashtable = getPolicyDescription(hashtable,policyID,customerID);
            hashtable.put("blockedApplications",getPolicyApps(policyID,customerID));

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getPolicyDetails", "Exception while getting policy details... ",e);
        }
        return hashtable;
    }

    /**
     * Lists the policy's linked applications that also belong to the customer, each converted by
     * constructAppDetailsHashMap.
     */
    private ArrayList getPolicyApps(Long policyID, Long customerID) throws DataAccessException{
        ArrayList associatedApplications=new ArrayList();

        SelectQuery query=new SelectQueryImpl(new Table("PolicyDetails"));

        query.addSelectColumn(Column.getColumn("ApplicationDetails","APP_ID"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails","APP_NAME"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails","APP_VERSION"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails","BLOCK_METHOD"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails","LAST_MODIFIED_TIME_IN_MS"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails","EXEC_NAME"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails","MD5_HASH"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails","SHA256_HASH"));
        query.addSelectColumn(Column.getColumn("ApplicationDetails","FILE_SIZE"));

        query.addSelectColumn(Column.getColumn("PolicyDetails","POLICY_ID"));
        query.addSelectColumn(Column.getColumn("PolicyToApplicationRel","POLICY_ID"));
        query.addSelectColumn(Column.getColumn("PolicyToApplicationRel","APP_ID"));

        query.addJoin(new Join("PolicyDetails", "PolicyToApplicationRel", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("PolicyToApplicationRel", "ApplicationDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ApplicationDetails","ApplicationToCustomerRel",new String[] {"APP_ID"},new String[] {"APP_ID"},Join.INNER_JOIN));

        Criteria policyCriteria=new Criteria(Column.getColumn("PolicyDetails","POLICY_ID"),policyID,QueryConstants.EQUAL);
        Criteria appCustomerCriteria=new Criteria(Column.getColumn("ApplicationToCustomerRel","CUSTOMER_ID"),customerID, QueryConstants.EQUAL);
        query.setCriteria(policyCriteria.and(appCustomerCriteria));

        DataObject dObj=DataAccess.get(query);

        if(dObj!=null & !dObj.isEmpty()){
            Iterator<Row> rowIterator=dObj.getRows("ApplicationDetails");
            while (rowIterator.hasNext()){
                Row row=rowIterator.next();
                associatedApplications.add(constructAppDetailsHashMap(row));
            }
        }
        return associatedApplications;
    }

    /**
     * Converts an ApplicationDetails row to the API shape. Both rule maps always carry all five
     * keys, with blanks ("" or "0") for fields the rule does not use. lastModifiedTime is
     * formatted from the millisecond column. Any method other than 1 is shown as a hash rule.
     */
    private Hashtable constructAppDetailsHashMap(Row appDetailsRow){
        Hashtable app=new Hashtable();

        int blockMethod=Integer.parseInt(appDetailsRow.get("BLOCK_METHOD").toString());
        app.put("applicationID",appDetailsRow.get("APP_ID").toString());
        app.put("applicationName",appDetailsRow.get("APP_NAME").toString());
        app.put("applicationVersion",appDetailsRow.get("APP_VERSION").toString());
        app.put("blockMethod",appDetailsRow.get("BLOCK_METHOD").toString());
        
        String lastModified=Utils.getEventTime((Long)appDetailsRow.get("LAST_MODIFIED_TIME_IN_MS"));
        app.put("lastModifiedTime",lastModified);

        if(blockMethod==1){
            Hashtable pathRuleData=new Hashtable();
            pathRuleData.put("path",appDetailsRow.get("EXEC_NAME").toString());
            pathRuleData.put("executableName","");
            pathRuleData.put("md5Hash","");
            pathRuleData.put("sha256Hash","");
            pathRuleData.put("fileSize","0");
            app.put("pathRuleData",pathRuleData);
        }else {
            Hashtable hashRuleData=new Hashtable();
            hashRuleData.put("path","");
            hashRuleData.put("executableName",appDetailsRow.get("EXEC_NAME").toString());
            hashRuleData.put("md5Hash",appDetailsRow.get("MD5_HASH").toString());
            hashRuleData.put("sha256Hash",appDetailsRow.get("SHA256_HASH").toString());
            hashRuleData.put("fileSize",appDetailsRow.get("FILE_SIZE").toString());

            app.put("hashRuleData",hashRuleData);
        }
        return app;
    }

    /**
     * Finds the custom group a policy targets by following the policy ID as CONFIG_DATA_ID through
     * its collection and filter to the group Resource, restricted to the customer. No match leaves
     * both values as empty strings; otherwise the first Resource row is used.
     */
    private Hashtable getCustomGroupDetails(Hashtable policyDetails,Long policyID,Long customerID) throws DataAccessException{

        SelectQuery query=new SelectQueryImpl(new Table("ConfigData"));

        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));

        query.addJoin(new Join("ConfigData", "CfgDataToCollection",new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        Criteria policyCriteria=new Criteria(Column.getColumn("ConfigData","CONFIG_DATA_ID"),policyID,QueryConstants.EQUAL);
        Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        query.setCriteria(policyCriteria.and(customerCriteria));

        DataObject dObj=DataAccess.get(query);
        String cgName="";
        String cgID="";

        if(dObj!=null && !dObj.isEmpty()){
            Row row=dObj.getRow("Resource");
            cgName=row.get("NAME").toString();
            cgID=row.get("RESOURCE_ID").toString();
        }
        policyDetails.put("customGroupName",cgName);
        policyDetails.put("customGroupID",cgID);
        return policyDetails;
    }

    /**
     * Reads the description and the created and modified times of a policy that belongs to the
     * customer through its collection. A null REMARKS becomes "", and a missing policy gives three
     * empty strings.
     */
    private Hashtable getPolicyDescription(Hashtable hashtable,Long policyID,Long customerID) throws DataAccessException {
        SelectQuery selectQuery =new SelectQueryImpl(Table.getTable("PolicyDetails"));

        selectQuery.addSelectColumn(Column.getColumn("PolicyDetails","POLICY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("PolicyDetails","REMARKS"));
        selectQuery.addSelectColumn(Column.getColumn("PolicyDetails","ADDED_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("PolicyDetails","LAST_MODIFIED_TIME"));

        selectQuery.addJoin(new Join("PolicyDetails", "CfgDataToCollection",new String[]{"POLICY_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel",new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

        Criteria policyCriteria=new Criteria(Column.getColumn("PolicyDetails","POLICY_ID"),policyID,QueryConstants.EQUAL);
        Criteria customerCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);

        selectQuery.setCriteria(policyCriteria.and(customerCriteria));

        DataObject dObj=DataAccess.get(selectQuery);
        String description="";
        String createdtime="";
        String modifiedTime="";

        if(dObj!=null && !dObj.isEmpty()){
            Row row=dObj.getRow("PolicyDetails");
            description=Objects.toString(row.get("REMARKS"), "");
            createdtime=Utils.getEventTime((Long)row.get("ADDED_TIME"));
            modifiedTime=Utils.getEventTime((Long)row.get("LAST_MODIFIED_TIME"));
        }
        hashtable.put("description",description);
        hashtable.put("createdTime",createdtime);
        hashtable.put("lastModifiedTime",modifiedTime);
        
        return hashtable;
    }

    /**
     * Rejects a group owned by another customer with CUSTOMER_RESOURCE_MISMATCH. Otherwise it
     * returns the group's policy ID, where -1 gives status "false". A DataAccessException is only
     * logged, which leaves the table empty.
     */
    public Hashtable checkIfPolicyExistsForCustomGroup(Long customGroupID,Long customerID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        try {
            Long customerIDOfCG = CustomerInfoUtil.getInstance().getCustomerIDForResID(customGroupID);
            if(customerIDOfCG == null || customerIDOfCG.longValue() != customerID.longValue()) {
                throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_RESOURCE_MISMATCH, "dc.rest.api_customer_id_mismatch");
            }
            Long policyID=BlockExecUtil.getPolicyID(customGroupID);
            hashtable.put("status", policyID==-1? "false":"true");
            hashtable.put("policyID", policyID);
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, "checkIfPolicyExistsForCustomGroup", "Exception while getting policy details for the given custom group id... ",e);
        }
        return hashtable;
    }

    /**
     * Looks up a saved application of the customer matching the given rule and returns its details
     * plus status "true", or only status "false". Missing keys become the text "null" through
     * String.valueOf. A non-numeric fileSize becomes null; for example "2048" gives 2048 while
     * "abc" gives null. Any error is wrapped in a DCAPIException with INSUFFICIENT_DATA.
     */
    public Hashtable checkIfExecutableExists(Map postData,Long customerID) throws DCAPIException{
        Hashtable hashtable = new Hashtable();
        try {
            int blockMethod = Integer.parseInt(String.valueOf(postData.get("blockMethod")));
            String path = String.valueOf(postData.get("path"));
            String md5Hash = String.valueOf(postData.get("md5Hash"));
            String sha256Hash = String.valueOf(postData.get("sha256Hash"));
            String fileSize = String.valueOf(postData.get("fileSize"));
            
            Long fileSizeLong = StringUtils.isNumeric(fileSize) ? Long.valueOf(fileSize) : null;           

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationDetails"));

            selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_VERSION"));
            selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "BLOCK_METHOD"));
            selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "LAST_MODIFIED_TIME_IN_MS"));
            selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "EXEC_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "MD5_HASH"));
            selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "SHA256_HASH"));
            selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "FILE_SIZE"));

            Join appCustomerRelation=new Join("ApplicationDetails","ApplicationToCustomerRel",new String[] {"APP_ID"},new String[] {"APP_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(appCustomerRelation);

            // With no prior criteria passed in, the result is just this one application's rule
            // criteria; a block method other than 1 or 2 filters on the method alone.
            Criteria blockMethodCriteria=getSavedAppCriteria(null,blockMethod,path,md5Hash,sha256Hash,fileSizeLong);
            Criteria customerCriteria =new Criteria(Column.getColumn("ApplicationToCustomerRel","CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
            Criteria criteria=blockMethodCriteria.and(customerCriteria);

            selectQuery.setCriteria(criteria);
            DataObject dataObject = DataAccess.get(selectQuery);

            if (dataObject.isEmpty()) {
                hashtable.put("status", "false");
            } else {
                // When several rows match, only the first ApplicationDetails row is returned.
                Row row = dataObject.getRow("ApplicationDetails");

                hashtable =constructAppDetailsHashMap(row);

                hashtable.put("status", "true");
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "checkIfExecutableExists", "Exception while checking whether executable is already present in database... ",e);
            throw new DCAPIException(e, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return hashtable;
    }

    public boolean validateRoleCheck(DCUser dcUser) {
        Long technicianID = dcUser.getLoginID();
        // By Java precedence this is (manages all computers AND Inventory_Admin) OR CA_Write.
        // Example: a technician with CA_Write who does not manage all computers passes.
        boolean isUserManagingAllComp = DMUserHandler.isUserManagingAllComputers(technicianID) && DMUserHandler.isUserInRole(technicianID, "Inventory_Admin") || DMUserHandler.isUserInRole(technicianID, "CA_Write");
        return isUserManagingAllComp;
    }

    public boolean isUserAuthorisedForBlockPolicy(Long customerID, Long customGroupID, DCUser dcUser) {
        List<Long> customGroupIDList=Stream.of(customGroupID).collect(Collectors.toList());
        return isUserAuthorisedForBlockPolicy(customerID, customGroupIDList, dcUser);
    }

    /**
     * The role is checked first; the group-scope query runs only for users who pass it.
     */
    public boolean isUserAuthorisedForBlockPolicy(Long customerID, List<Long> customGroupIDList, DCUser dcUser) {
        boolean isValidRole = validateRoleCheck(dcUser);
        if(!isValidRole){
            return false;
        }

        boolean isValid=isCustomGroupManaged(customerID,customGroupIDList);
        return isValid;
    }
    public static boolean isCustomGroupManaged( Long customerID,Long customGroupID){
        List<Long> customGroupIDList=Stream.of(customGroupID).collect(Collectors.toList());
        return  isCustomGroupManaged( customerID,customGroupIDList);
    }
    /**
     * Validates all given groups against the customer's block-exe write setting through
     * CGScopeValidator; the single-ID overload above wraps its ID in a list.
     */
    public static boolean isCustomGroupManaged( Long customerID,List<Long> customGroupIDList){
        CGFeatureLevelSetting cgFeatureLevelSetting = BlockExecUtil.getBlockExeCGSetting(customerID).provideWriteConfiguration();
        boolean isValid = CGScopeValidator.isCustomGroupManaged(customGroupIDList, customerID, cgFeatureLevelSetting);
        return isValid;
    }

    /**
     * Resolves the uploaded file by its ID, runs the import only when the importer's preconditions
     * hold, and then deletes the file. The finally block deletes it again if it still exists, so a
     * failed import also removes it. When the preconditions fail an empty map is returned, and
     * exceptions are logged and rethrown.
     */
    public HashMap importBlockExePolicies(Long customerID, DCUser dcUser, Map fileDetails) throws Exception{
        HashMap response = new HashMap();
        Long fileID = Long.parseLong(fileDetails.get("fileID").toString());
        FileAccess fileAccess = new FileAccess();
        String csvFilePath = fileAccess.getFilePath(fileID,customerID, "Inv_block_exe_csv");
        try {
            if (CSVImporter.getImmutableInstance().checkPreconditions(dcUser.getUserID(), CSVImportType.BLOCKEXE, csvFilePath)) {
                response = importBlockExePolicies(customerID, dcUser, csvFilePath);
                fileAccess.deleteFileFromTableAndLocation(fileID, customerID, "Inv_block_exe_csv");
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception while processing inventory block exe csv import",e);
            throw e;
        }finally {
            if(ApiFactory.getFileAccessAPI().isFileExists(csvFilePath)) fileAccess.deleteFileFromTableAndLocation(fileID,customerID,"Inv_block_exe_csv");
        }
        return response;
    }

    /**
     * Runs a CSV import end to end. It rejects a bad file name, reads and validates records,
     * matches application keys against stored applications and inserts the missing ones. It then
     * builds one payload per custom group and applies each through addOrUpdateBlockPolicy with the
     * importer in hand. On any failure the importer is aborted and a generic DCAPIException is
     * thrown.
     */
    private HashMap importBlockExePolicies(Long customerID, DCUser dcUser,String csvFilePath) throws DCAPIException {
        FileAccessAPI fileAccessAPI = ApiFactory.getFileAccessAPI();
        HashMap status = new HashMap();

        CSVImporter csvImporter = null;
        Long userID = null;

        HashMap policyDetails = null;
        HashMap appIndexVsAppDetails = null;
        HashMap cgVsPolicyDescription = null;
        HashMap cgVsAppIndexSet = null;
        HashMap appIDMappings = null;
        HashMap cgAppIDRelations = null;
        HashSet appIndexSet = null;
        HashSet missingAppsIndexSet = null;

        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("User_Name", dcUser.getName());
        logData.put("User_ID", dcUser.getUserID());
        logData.put("File Name", fileAccessAPI.getFileName(csvFilePath));
        logData.put("File Path", csvFilePath);

        if(FileUploadUtil.hasVulnerabilityInFileName(fileAccessAPI.getFileName(csvFilePath))) {
            logger.log(Level.WARNING, "Block EXE CSV Import : Invalid file name");
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Provided file name has Vulnerability");
        }
        // The try-with-resources closes the input stream on every path; the file is decoded with
        // the platform default charset.
        try (InputStream fileStream = ApiFactory.getFileAccessAPI().getInputStream(csvFilePath)) {
            UEMSCSVReader csvReader = new UEMSCSVReader(new InputStreamReader(fileStream, Charset.defaultCharset()));
            userID = dcUser.getUserID();
            csvImporter = new CSVImporter(csvReader, CSVImportType.BLOCKEXE, userID).initialize();

            // A header failure ends the import early with status "success", the record counts and,
            // when records failed, the failure report, without touching any policy.
            if (csvImporter.isHeaderFailure()) {
                csvImporter.persistFailedErrorRecords(".csv");
                status.put("status", "success");
                status.put("successRecordCount", csvImporter.getSuccessRecordCount());
                status.put("failedRecordCount", csvImporter.getFailedRecordCount());
                if (csvImporter.getFailedRecordCount() != 0) {
                    status.put("failedContent", csvImporter.getImportFailedContent(".txt"));
                }
                InvUtil.addEventLog(1120, customerID, "Block Executable CSV Processing Completed", null);
                return status;
            }

            policyDetails = processBlockExeCSV(dcUser, customerID, csvReader, csvImporter);

            appIndexVsAppDetails = (HashMap) policyDetails.get("appIndexVsAppDetails");
            cgVsPolicyDescription = (HashMap) policyDetails.get("cgVsPolicyDescription");
            cgVsAppIndexSet = (HashMap) policyDetails.get("cgVsAppIndexSet");
            appIndexSet = (HashSet) policyDetails.get("appIndexSet");

            // The returned set is the same appIndexSet with every key matched in the database
            // removed; what remains are the applications that must be created.
            missingAppsIndexSet = mapAvailableAppIDsAndFindMissingApps(appIndexVsAppDetails, appIndexSet, customerID);
            HashMap newAppIndexVsAppDetails = generateNewAppIDs(missingAppsIndexSet, appIndexVsAppDetails, customerID, userID);

            // New rows get generated IDs that generateNewAppIDs does not read back, so a second
            // matching query fills applicationID into those maps before they are merged into the
            // full mapping.
            newAppIndexVsAppDetails = mapNewlyFormedAppIDs(newAppIndexVsAppDetails, customerID);
            appIndexVsAppDetails.putAll(newAppIndexVsAppDetails);

            cgAppIDRelations = getCGAppIDRelations(cgVsAppIndexSet, cgVsPolicyDescription, appIndexVsAppDetails);

            logger.log(Level.INFO, "Mappings data {0}", new org.json.JSONObject(cgAppIDRelations));

            Iterator iterator = cgAppIDRelations.keySet().iterator();
            while (iterator.hasNext()) {
                Long customGroupID = (Long) iterator.next();
                HashMap blockExePolicyData = (HashMap) cgAppIDRelations.get(customGroupID);
                // An existing policy for the group is updated; -1 makes addOrUpdateBlockPolicy
                // create one.
                Long policyID = BlockExecUtil.getPolicyID(customGroupID);
                HashMap policyUpdateStatus = addOrUpdateBlockPolicy(blockExePolicyData, dcUser, customerID, policyID,csvImporter);
                // A failed group stops the loop: its exception is wrapped and thrown so the catch
                // below aborts the importer.
                if (policyUpdateStatus.get("status").equals("failure")) throw new Exception((Exception) policyUpdateStatus.get("exception"));
            }
            csvImporter.persistFailedErrorRecords(".csv");
            csvImporter.markCompletion();
            SecurityOneLineLogger.log("Inventory", "Block_Exe_Changes", logData, Level.INFO);
            status.put("status", "success");
            status.put("successRecordCount", csvImporter.getSuccessRecordCount());
            status.put("failedRecordCount", csvImporter.getFailedRecordCount());
            status.put("statusMessage", I18N.getMsg("dc.inv.csv.success_import", new Object[0]));
            if (csvImporter.getFailedRecordCount() != 0) {
                status.put("failedContent", csvImporter.getImportFailedContent(".txt"));
            }
            // When the file held no data rows at all, the success message is replaced with the
            // no-data message.
            if (csvImporter.getSuccessRecordCount() == 0 && csvImporter.getFailedRecordCount() == 0) {
                status.put("statusMessage", I18N.getMsg("dc.som.somListPage.RemoteOffice.csv.No_datatoimport", new Object[0]));
            }
            // Clears the new-policy banner flag, so creations made by an import do not trigger the
            // one-time message.
            InvDBUtil.addInvCustTechnicianParameter(customerID, dcUser.getLoginID(), "newPolicyMsg", "false");
            InvUtil.addEventLog(1120, customerID, "Block Executable CSV Processing Completed", null);
        } catch (Exception e) {
            if (e instanceof SyMException) {
                logger.log(Level.SEVERE, "Initiation and completion parameters not updated properly. Would result in inprogress when triggered next time");
            }
            if (e instanceof IOException) {
                logger.log(Level.SEVERE, "Error due to CSVReader library");
            }
            logger.log(Level.SEVERE, "*********** Processing failed for CSV Import ***********");
            logger.log(Level.SEVERE, "Exception Trace", e);
            logger.log(Level.SEVERE, "Exception while importing blockexecutable policies for userID {0}", userID);
            logger.log(Level.SEVERE, "Failed error count {0}", csvImporter == null ? null : csvImporter.getFailedRecordCount());
            logger.log(Level.SEVERE, "Is current record in error {0}", csvImporter == null ? null : csvImporter.isErrorRecord());
            logger.log(Level.SEVERE, "policyDetails {0}", new org.json.JSONObject(policyDetails));
            logger.log(Level.SEVERE, "appIndexVsAppDetails {0}", new org.json.JSONObject(appIndexVsAppDetails));
            logger.log(Level.SEVERE, "cgVsPolicyDescription {0}", new org.json.JSONObject(cgVsPolicyDescription));
            logger.log(Level.SEVERE, "cgVsAppIndexSet {0}", new org.json.JSONObject(cgVsAppIndexSet));
            logger.log(Level.SEVERE, "appIDMappings {0}", new org.json.JSONObject(appIDMappings));
            logger.log(Level.SEVERE, "cgAppIDRelations {0}", new org.json.JSONObject(cgAppIDRelations));

            try {
                // Aborting resets the importer's state; if that fails too it is only logged, and
                // the error is still converted below.
                if (csvImporter != null) csvImporter.abort();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while setting end record. Exception would happen again on new request from same user", ex);
            }
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return status;
    }

    /**
     * Reads every remaining record and builds four structures: application key to its latest
     * details, group ID to its latest description, group ID to its distinct application keys, and
     * the set of all keys. The group-name cache is shared across records, so each name is resolved
     * once. Example: rows (G1, a.exe) and (G2, a.exe) with another application name map the key
     * "a.exe" to the second row's data, and both groups list "a.exe".
     */
    private HashMap processBlockExeCSV(DCUser dcUser, Long customerID, UEMSCSVReader csvReader, CSVImporter csvImporter) throws IOException, CSVException {
        HashMap appIndexVsAppDetails = new HashMap();
        HashMap cgNameCache = new HashMap();
        HashMap cgVsPolicyDescription = new HashMap();
        HashMap cgVsAppIndexSet = new HashMap();
        HashSet appIndexSet = new HashSet();
        HashMap processedMap = new HashMap();

        while (csvReader.readNextWithHeader()) {
            HashMap appData = processBlockExeRecord(csvReader, dcUser, customerID, csvImporter, cgNameCache);
            // The importer's error flag is cleared after each record, so the next record's
            // validation starts clean.
            csvImporter.resetError();
            if ((Boolean)appData.getOrDefault("isErrorRecord",false)) {
                continue;
            }

            // The header flag shares the group-ID map under a String key, next to the Long group
            // keys; getCGAppIDRelations reads it from there.
            cgVsPolicyDescription.put("IS_POLICY_DESCRIPTION_PRESENT",csvImporter.isHeaderPresent("Description"));
            appData.put("IS_VERSION_PRESENT",csvImporter.isHeaderPresent("Version"));

            Long customGroupID=(Long)appData.get("customGroupID");

            String appIndex = formAppIndexForAppIDMatching((String) appData.get("executableName"), (Integer) appData.get("blockMethod"), (String) appData.get("md5Hash"), (String) appData.get("sha256Hash"), (Long) appData.get("fileSize"));
            appIndexVsAppDetails = mapAppIndexWithLatestAppDataIrrespectiveOfCG(appIndex, appData, appIndexVsAppDetails);

            cgVsPolicyDescription = mapLatestPolicyDescriptionToGivenCG(cgVsPolicyDescription, customGroupID, (String) appData.get("policyDescription"));
            appIndexSet.add(appIndex);
            cgVsAppIndexSet = removeDuplicateAppEntriesForCGBasedOnAppIndex(cgVsAppIndexSet, customGroupID, appIndex);

            // Only valid records count as successes; invalid ones were already counted as failures
            // during validation.
            csvImporter.incrementSuccessRecordCount();
        }

        processedMap.put("appIndexVsAppDetails", appIndexVsAppDetails);
        processedMap.put("cgVsPolicyDescription", cgVsPolicyDescription);
        processedMap.put("cgVsAppIndexSet", cgVsAppIndexSet);
        processedMap.put("appIndexSet", appIndexSet);
        return processedMap;
    }

    /**
     * Keys are shared across groups, so a later record with the same key replaces the details
     * stored by an earlier one.
     */
    private HashMap mapAppIndexWithLatestAppDataIrrespectiveOfCG(String appIndex, HashMap appData, HashMap appIndexVsAppDetails) {
        appIndexVsAppDetails.put(appIndex, appData);
        return appIndexVsAppDetails;
    }

    /**
     * Adds the key to the group's list through CollectionUtils.union, so a repeated key appears
     * once. Example: [a] merged with [a] stays [a], while [a] merged with [b] gives [a, b].
     */
    private HashMap removeDuplicateAppEntriesForCGBasedOnAppIndex(HashMap cgVsAppIndexList, Long customGroupID, String appIndex) {
        ArrayList appList = new ArrayList();
        appList.add(appIndex);
        cgVsAppIndexList.merge(customGroupID, appList, (oldList,j)->CollectionUtils.union((ArrayList)oldList,appList ));

        return cgVsAppIndexList;
    }

    /**
     * Builds the key used to match CSV applications with stored ones. A path rule uses the
     * executable name as given. A hash rule joins the lowercased MD5, the lowercased SHA-256 and
     * the file size. Any other method gives "". Example: MD5 "Ab", SHA-256 "Cd" and size 10 give
     * "abcd10".
     */
    private String formAppIndexForAppIDMatching(String exeName, Integer blockMethod, String md5Hash, String sha256Hash, Long fileSize) {
        String appIndex = "";
        if (blockMethod == 1) appIndex = exeName;

        if (blockMethod == 2) {
            String lowerCaseMD5ForProperMatching = md5Hash.toLowerCase();
            String lowerCaseSHA256ForProperMatching = sha256Hash.toLowerCase();
            appIndex = lowerCaseMD5ForProperMatching + lowerCaseSHA256ForProperMatching + fileSize;
        }
        return appIndex;
    }

    /**
     * The last record of a group decides its policy description, even when it is empty.
     */
    private HashMap mapLatestPolicyDescriptionToGivenCG(HashMap cgVsPolicyDescription, Long customGroupID, String policyDescription) {
        cgVsPolicyDescription.put(customGroupID, policyDescription);
        return cgVsPolicyDescription;
    }

    /**
     * Reads and trims one CSV record, resolves the group name to an ID, validates the fields and
     * returns the application data. On failed validation it returns only isErrorRecord true. A
     * CSVException is rethrown because the reader cannot continue; any other exception marks the
     * record as an error.
     */
    private HashMap processBlockExeRecord(UEMSCSVReader csvReader, DCUser dcUser, Long customerID, CSVImporter csvImporter, HashMap cgNameCacheReference) throws CSVException {
        HashMap appData = new HashMap();
        try {
            String customGroupName = csvReader.get("Custom Group Name").trim();
            String policyDescription = csvReader.get("Description").trim();
            String applicationName = csvReader.get("Application Name").trim();
            String blockRule = csvReader.get("Block Rule").trim();
            String executableName = csvReader.get("Executable Name").trim();
            String version = csvReader.get("Version").trim();
            String md5Hash = csvReader.get("MD5 Hash").trim();
            String sha256Hash = csvReader.get("SHA-256 Hash").trim();
            String fileSize = csvReader.get("File Size (Bytes)").trim();

            // computeIfAbsent also caches the -100 sentinel for unknown names, so an unknown group
            // is looked up only once per import.
            cgNameCacheReference.computeIfAbsent(customGroupName, i -> getCustomGroupID(dcUser, customerID, customGroupName));
            Long customGroupID = (Long) cgNameCacheReference.getOrDefault(customGroupName, -1L);

            boolean isError = handleIfInvalidData(customGroupName, applicationName, policyDescription, executableName, version, md5Hash, sha256Hash, fileSize, customGroupID, blockRule, csvImporter);
            appData.put("isErrorRecord", isError);
            if (isError) {
                return appData;
            }

            // "path" gives 1, "hash" gives 2, case-insensitive; any other text gives 0.
            Integer blockMethod = blockRule.equalsIgnoreCase("path") ? 1 : blockRule.equalsIgnoreCase("hash") ? 2 : 0;

            // An empty size becomes 0 and hashes are lowercased, so these values line up with
            // formAppIndexForAppIDMatching and with the stored rows they are compared to.
            Long fileSizeInLongToMakeAppIndexMatchForPath = "".equals(fileSize) ? 0L : Long.valueOf(fileSize);
            String lowerCaseMD5HashToMakeAppIndexMatch = md5Hash.toLowerCase();
            String lowerCaseSHA256HashToMakeAppIndexMatch = sha256Hash.toLowerCase();
            // Path rules are stored with version "All", whatever the Version column held.
            version = blockMethod == 1 ? "All" : version;

            appData.put("customGroupID", customGroupID);
            appData.put("policyDescription", policyDescription);

            appData.put("applicationName", applicationName);
            appData.put("applicationVersion", version);
            appData.put("blockMethod", blockMethod);
            appData.put("executableName", executableName);
            appData.put("md5Hash", lowerCaseMD5HashToMakeAppIndexMatch);
            appData.put("sha256Hash", lowerCaseSHA256HashToMakeAppIndexMatch);
            appData.put("fileSize", fileSizeInLongToMakeAppIndexMatchForPath);

            // -1 marks the application as not yet matched; mapAvailableAppIDsAndFindMissingApps
            // replaces it with the stored or generated ID.
            appData.put("applicationID", -1L);

        } catch(CSVException e){
            logger.log(Level.SEVERE,"Exception due to external dependency. Would happen if stream is closed. Better to throw it since there is no way we can handle it as next record might also be closed",e);
            throw e;
        }catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in processing. Will result in mismatch b/w failed count and listed records in method processBlockExeRecord",e);
            appData.put("isErrorRecord",true);
        }
        return appData;
    }

    /**
     * Runs the importer's chained field checks for one record and returns the importer's error
     * flag. The custom group, application name, block rule and executable name are checked for
     * every rule. The path rule expects the version, hash and size columns to be left empty. The
     * hash rule checks the version length (20), hex hashes of 32 and 64 characters and a numeric
     * size with the limits given in the calls.
     */
    private boolean handleIfInvalidData(String customGroupName, String applicationName, String policyDescription, String executableName, String version, String md5Hash, String sha256Hash, String fileSize, Long customGroupID, String blockRule, CSVImporter csvImporter) {
        try {
            csvImporter.handleEmptyCondition(customGroupName, 5, "dc.inv.csv.required", "Custom Group Name");

            // A name that resolved to the sentinel fails the record even though the name itself is
            // not empty.
            if (customGroupID==CG_ABSENT_IN_DB) {
                csvImporter.handleFailedRecord("dc.inv.csv.enter_valid_input", "Custom Group Name");
            }

            csvImporter.handleLengthConditions(policyDescription, 300, 0, "dc.inv.csv.column_less_than_charactercount", "Description", String.valueOf(300)).handleSpecialCharCondition(policyDescription, "dc.inv.csv.spl_chars_not_allowed", "Description");

            csvImporter.handleEmptyCondition(applicationName, 5, "dc.inv.csv.required", "Application Name").handleSpecialCharCondition(applicationName, "dc.inv.csv.spl_chars_not_allowed", "Application Name").handleLengthConditions(applicationName, 100, 0, "dc.inv.csv.column_less_than_charactercount", "Application Name", String.valueOf(100));

            csvImporter.handleEmptyCondition(blockRule, 5, "dc.inv.csv.required", "Block Rule").handleStringConditions(blockRule, new String[]{"path", "hash"}, 4, "dc.inv.blockexe.blockrule_either_path_or_hash");

            // The special-character check skips the last four characters, the extension. Example:
            // "calc.exe" checks "calc"; a name of four characters or fewer is checked whole.
            csvImporter.handleEmptyCondition(executableName, 5, "dc.inv.csv.required", "Executable Name").handleStringConditions(executableName, new String[]{".exe", ".msi", ".bat"}, 3, "dc.inv.blockexe.end_with_extension").handleLengthConditions(executableName, 100, 0, "dc.inv.csv.column_less_than_charactercount", "Executable Name", String.valueOf(100)).handleSpecialCharCondition(executableName.substring(0, executableName.length() > 4 ? executableName.length() - 4 : executableName.length()), "dc.inv.csv.spl_chars_not_allowed", "Executable Name");


            if ("path".equalsIgnoreCase(blockRule)) {
                csvImporter.handleEmptyCondition(version, 6, "dc.inv.csv.not_required", "Version")
                        .handleEmptyCondition(md5Hash, 6, "dc.inv.csv.not_required", "MD5 Hash")
                        .handleEmptyCondition(sha256Hash, 6, "dc.inv.csv.not_required", "SHA-256 Hash")
                        .handleEmptyCondition(fileSize, 6, "dc.inv.csv.not_required", "File Size");
            }

            if ("hash".equalsIgnoreCase(blockRule)) {

                csvImporter.handleLengthConditions(version, 20, 0, "dc.inv.csv.column_less_than_charactercount", "Version", String.valueOf(20));
                csvImporter.handleEmptyCondition(md5Hash, 5, "dc.inv.csv.required", "MD5 Hash")
                        .handleIfInvalidNumber(md5Hash, 16, "dc.inv.blockexe.hash_in_hex_format", "MD5 Hash")
                        .handleLengthConditions(md5Hash, 32, 2, "dc.inv.csv.match_character_count", "MD5 Hash", String.valueOf(32));

                csvImporter.handleEmptyCondition(sha256Hash, 5, "dc.inv.csv.required", "SHA-256 Hash")
                        .handleIfInvalidNumber(sha256Hash, 16, "dc.inv.blockexe.hash_in_hex_format", "SHA-256 Hash")
                        .handleLengthConditions(sha256Hash, 64, 2, "dc.inv.csv.match_character_count", "SHA-256 Hash", String.valueOf(64));

                csvImporter.handleEmptyCondition(fileSize, 5, "dc.inv.csv.required", "File Size")
                        .handleIfInvalidNumber(fileSize, null, "dc.inv.csv.enter_valid_input", "File Size")
                        .handleNumberConditions(fileSize, 0L, 1, "dc.inv.csv.enter_valid_input", "File Size").handleNumberConditions(fileSize, 1000000000000L, 0, "dc.inv.csv.less_than_value_bytes", "File Size", String.valueOf(1000000000000L));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while validating blockexe csv data",e);
            logger.log(Level.INFO,"Custom Group->",customGroupName);
            logger.log(Level.INFO,"Custom Group ID->",customGroupID);
            logger.log(Level.INFO,"Description->",policyDescription);
            logger.log(Level.INFO,"Application Name->",applicationName);
            logger.log(Level.INFO,"Block Rule->",blockRule);
            logger.log(Level.INFO,"Executable Name->",executableName);
            logger.log(Level.INFO,"MD5 Hash->",md5Hash);
            logger.log(Level.INFO,"SHA256-Hash->",sha256Hash);
            logger.log(Level.INFO,"File Size->",fileSize);
            // If validation itself throws, the record is marked failed; if even that fails,
            // setError still flags it so the record is skipped.
            try {
                csvImporter.handleFailedRecord("dc.inv.csv.unable_validate_record");
            }catch(Exception ex){
                logger.log(Level.SEVERE,"Error in exception handling of data",ex);
                logger.log(Level.SEVERE,"Ignoring exception and proceeding by increasing failed count hence resulting in mismatch");
                csvImporter.setError();
            }
        }

        return csvImporter.isErrorRecord();
    }

    /**
     * Builds one addOrUpdateBlockPolicy payload per custom group from the parsed CSV.
     * deletedAppIDs and newApplications are always empty, because new applications were already
     * inserted and now have IDs. The description defaults to "", and the header-presence flag is
     * copied into every payload.
     */
    private HashMap getCGAppIDRelations(HashMap cgVsAppIndexSet, HashMap cgVsPolicyDescription, HashMap appIDMappings) {
        HashMap cgAppIDRelations = new HashMap();
        Iterator iterator = cgVsAppIndexSet.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Long customGroupID = (Long) entry.getKey();
            ArrayList appList = (ArrayList) entry.getValue();
            HashMap cgMap = new HashMap();
            cgMap.put("customGroupID", customGroupID);
            cgMap.put("IS_POLICY_DESCRIPTION_PRESENT",cgVsPolicyDescription.get("IS_POLICY_DESCRIPTION_PRESENT"));
            cgMap.put("policyDescription", cgVsPolicyDescription.getOrDefault(customGroupID, ""));

            cgMap.put("deletedAppIDs", new ArrayList());
            cgMap.put("newApplications", new ArrayList());

            for (Object appIndex : appList) {
                HashMap appMap = (HashMap) appIDMappings.get(appIndex.toString());
                Long appID = (Long) appMap.getOrDefault("applicationID", -1L);
                Boolean isEditedApp = (Boolean) appMap.getOrDefault("IS_EDITED", false);

                ArrayList existingAppIDs = new ArrayList();
                ArrayList editedApplications = new ArrayList();

                Optional.of(appID).filter(i -> isEditedApp).map(i -> editedApplications.add(appMap)).orElse(existingAppIDs.add(appID));
                // Each key's single-element lists are merged into the group's accumulated lists
                // with CollectionUtils.union, so an ID that repeats is kept once.
                cgMap.merge("existingAppIDs", existingAppIDs, (oldList,j)->CollectionUtils.union((ArrayList)oldList,existingAppIDs ));
                cgMap.merge("editedApplications", editedApplications, (oldList,j)->CollectionUtils.union((ArrayList)oldList,editedApplications ));
                cgAppIDRelations.put(customGroupID,cgMap);
            }
        }
        return cgAppIDRelations;
    }

    /**
     * Builds one OR criteria over every parsed application, fetches the matching rows of this
     * customer in one query and writes each row's APP_ID into its map. It also marks the map
     * IS_EDITED when the stored name differs, when a hash rule's executable name differs, or when
     * the version differs and the CSV has a Version column. Matched keys are removed from
     * appIndexSet, so what it returns is the set of missing keys. An empty map gives null criteria
     * and the set is returned unchanged.
     */
    private HashSet mapAvailableAppIDsAndFindMissingApps(HashMap appIndexVsAppDetails,HashSet appIndexSet,Long customerID) throws DataAccessException {
        Criteria applicationCriteria = null;
        Iterator iterator = appIndexVsAppDetails.values().iterator();

        while (iterator.hasNext()) {
            HashMap map = (HashMap) iterator.next();
            Integer blockMethod = Integer.valueOf(String.valueOf(map.get("blockMethod")));
            String path = String.valueOf(map.get("executableName"));
            String md5Hash = String.valueOf(map.get("md5Hash"));
            String sha256Hash = String.valueOf(map.get("sha256Hash"));
            Long fileSize = Long.valueOf(String.valueOf(map.get("fileSize")));

            applicationCriteria = getSavedAppCriteria(applicationCriteria,blockMethod,path,md5Hash,sha256Hash,fileSize);
        }

        if(applicationCriteria ==null){
            return appIndexSet;
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ApplicationDetails"));

        selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "EXEC_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "MD5_HASH"));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "SHA256_HASH"));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "FILE_SIZE"));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "BLOCK_METHOD"));
        selectQuery.addSelectColumn(Column.getColumn("ApplicationDetails", "APP_VERSION"));

        Join appCustomerRelJoin=new Join("ApplicationDetails","ApplicationToCustomerRel",new String[] {"APP_ID"},new String[] {"APP_ID"},Join.INNER_JOIN);
        selectQuery.addJoin(appCustomerRelJoin);

        Criteria customerCriteria =new Criteria(Column.getColumn("ApplicationToCustomerRel","CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
        selectQuery.setCriteria(applicationCriteria.and(customerCriteria));

        iterator = DataAccess.get(selectQuery).getRows("ApplicationDetails");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Long appID = (Long)row.get("APP_ID");
            String path = row.get("EXEC_NAME").toString();
            // Null hashes and size are replaced with "" and "0" so the key can still be formed for
            // rows that do not store them, such as path rules.
            String md5Hash = Optional.ofNullable(row.get("MD5_HASH")).orElse("").toString();
            String sha256Hash =Optional.ofNullable(row.get("SHA256_HASH")).orElse("").toString();
            Long fileSize =  Long.valueOf(Optional.ofNullable(row.get("FILE_SIZE")).orElse("0").toString());

            // Rows without a block method are logged and skipped; they cannot form a key.
            Integer blockMethod = ((Integer)Optional.ofNullable(row.get("BLOCK_METHOD")).orElse(0));
            if(blockMethod==0){
                logger.log(Level.SEVERE,"Incorrect value should not be present in DB");
                continue;
            }
            String appName = (String)row.get("APP_NAME");
            String version = (String)row.get("APP_VERSION");

            String appIndex = formAppIndexForAppIDMatching(path, blockMethod, md5Hash, sha256Hash, fileSize);

            Map app = (Map)appIndexVsAppDetails.get(appIndex);
            app.put("applicationID",appID);
            boolean isAppNameDifferent= !appName.equals(app.get("applicationName"));
            // For a path rule the executable name is the key itself, so a name difference is only
            // checked for hash rules.
            boolean isHashExeNameDifferent= !path.equals(app.get("executableName")) && blockMethod==2;

            boolean isVersionDifferent=!version.equals(app.get("applicationVersion"));
            boolean isVersionChosen=(Boolean)app.getOrDefault("IS_VERSION_PRESENT",false);
            boolean isEditedApp=isAppNameDifferent || isHashExeNameDifferent || (isVersionChosen && isVersionDifferent);
            app.put("IS_EDITED",isEditedApp);
            appIndexVsAppDetails.put(appIndex,app);

            appIndexSet=filterMissingApps(appIndexSet, appIndex);
        }
        return appIndexSet;
    }

    /**
     * Mutates and returns the same set, so the caller's appIndexSet shrinks as matches are found.
     */
    private HashSet filterMissingApps(HashSet appIndexSet,String knownAppIndex) {
        appIndexSet.remove(knownAppIndex);
        HashSet missingAppsIndexSet = appIndexSet;
        return missingAppsIndexSet;
    }

    /**
     * Inserts an ApplicationDetails row and a customer link row for each missing key in a single
     * DataAccess.add. It returns the same application maps keyed by their keys, still holding
     * applicationID -1 until mapNewlyFormedAppIDs runs.
     */
    private HashMap generateNewAppIDs(HashSet appIndexSet, HashMap appIndexVsAppDetails,Long customerID,Long userID) throws DataAccessException {
        Iterator iterator = appIndexSet.iterator();
        DataObject newAppsDataObject = new WritableDataObject();
        HashMap newAppIndexVsAppDetails = new HashMap();
        while (iterator.hasNext()) {
            String appIndex = (String)iterator.next();
            HashMap app = (HashMap)appIndexVsAppDetails.get(appIndex);

            Row appDetailsRow = new Row("ApplicationDetails");
            String appName = app.get("applicationName").toString();
            String appVersion =  app.get("applicationVersion").toString();
            int blockMethod = Integer.parseInt(app.get("blockMethod").toString());
            String lastModifiedTime =  String.valueOf(Optional.ofNullable(app.get("lastModifiedTime")).orElseGet(()-> Utils.getDate(System.currentTimeMillis())));
            String lastModifiedTimeinMs = String.valueOf(Optional.ofNullable(app.get("lastModifiedTimeInMs")).orElseGet(()-> System.currentTimeMillis()));

            appDetailsRow.set("APP_NAME", appName);
            appDetailsRow.set("APP_VERSION", appVersion);
            appDetailsRow.set("BLOCK_METHOD", blockMethod);
            appDetailsRow.set("LAST_MODIFIED_TIME", lastModifiedTime);
            appDetailsRow.set("LAST_MODIFIED_TIME_IN_MS", lastModifiedTimeinMs);
            appDetailsRow.set("ADDED_USER_ID", userID);
            appDetailsRow.set("ADDED_TIME", System.currentTimeMillis());
            appDetailsRow.set("LAST_MODIFIED_USER_ID", userID);

            if (blockMethod == 1) {
                HashMap pathRuleData=(HashMap)Optional.ofNullable(app.get("pathRuleData")).orElseGet(()->app);
                String path=Optional.ofNullable(pathRuleData.get("path")).orElseGet(()->pathRuleData.get("executableName")).toString();
                appDetailsRow.set("EXEC_NAME", path);
            } else {
                HashMap hashRuleData=(HashMap)Optional.ofNullable(app.get("hashRuleData")).orElseGet(()->app);
                String execName=hashRuleData.get("executableName").toString();
                Long fileSize=Long.valueOf(hashRuleData.get("fileSize").toString());
                String md5Hash=hashRuleData.get("md5Hash").toString();
                String sha256Hash=hashRuleData.get("sha256Hash").toString();

                appDetailsRow.set("EXEC_NAME", execName);
                appDetailsRow.set("FILE_SIZE", fileSize);
                appDetailsRow.set("MD5_HASH", md5Hash);
                appDetailsRow.set("SHA256_HASH", sha256Hash);
            }

            newAppsDataObject.addRow(appDetailsRow);
            // The relation row takes the application row's pending APP_ID holder, so it links to
            // the generated ID on insert.
            newAppsDataObject.addRow(createAppToCustomerRelRow(appDetailsRow.get("APP_ID"), customerID));

            newAppIndexVsAppDetails.put(appIndex,app);
        }

        DataAccess.add(newAppsDataObject);
        return newAppIndexVsAppDetails;
    }

    /**
     * Re-runs the matching query over the newly inserted applications to write their generated IDs
     * into the same maps. The throwaway set absorbs the key removals, and the maps themselves are
     * updated in place.
     */
    private HashMap mapNewlyFormedAppIDs(HashMap newAppIndexVsAppDetails,Long customerID) throws DataAccessException {
        HashSet otherAppSet=new HashSet();

        mapAvailableAppIDsAndFindMissingApps( newAppIndexVsAppDetails, otherAppSet,customerID);
        return newAppIndexVsAppDetails;
    }


    private Row createAppToCustomerRelRow(Object appID, Long customerID) {
        Row newAppToCustomerRelRow = new Row("ApplicationToCustomerRel");
        newAppToCustomerRelRow.set("APP_ID", appID);
        newAppToCustomerRelRow.set("CUSTOMER_ID",customerID);
        return newAppToCustomerRelRow;
    }


    /**
     * Builds the match criteria for one application and ORs it onto the accumulated criteria
     * through InvReportsUtil.addCriteria. Method 1 matches the executable name exactly. Method 2
     * matches both hashes and the file size. Any other method filters on BLOCK_METHOD alone.
     */
    private Criteria getSavedAppCriteria(Criteria criteria,Integer blockMethod,String path,String md5Hash,String sha256Hash,Long fileSize){
        Criteria appCriteria = new Criteria(Column.getColumn("ApplicationDetails", "BLOCK_METHOD"), blockMethod, QueryConstants.EQUAL);

        if (blockMethod == 1) {
            Criteria pathCriteria = new Criteria(Column.getColumn("ApplicationDetails", "EXEC_NAME"), path, QueryConstants.EQUAL);
            appCriteria = appCriteria.and(pathCriteria);

        } else if (blockMethod == 2) {

            Criteria md5HashCriteria = new Criteria(Column.getColumn("ApplicationDetails", "MD5_HASH"), md5Hash, QueryConstants.EQUAL,false);
            appCriteria = appCriteria.and(md5HashCriteria);

            Criteria sha256HashCriteria = new Criteria(Column.getColumn("ApplicationDetails", "SHA256_HASH"), sha256Hash, QueryConstants.EQUAL,false);
            appCriteria = appCriteria.and(sha256HashCriteria);

            Criteria fileSizeCriteria = new Criteria(Column.getColumn("ApplicationDetails", "FILE_SIZE"), fileSize, QueryConstants.EQUAL);
            appCriteria = appCriteria.and(fileSizeCriteria);
        }
        return InvReportsUtil.addCriteria(criteria,appCriteria," OR ");
    }
}
