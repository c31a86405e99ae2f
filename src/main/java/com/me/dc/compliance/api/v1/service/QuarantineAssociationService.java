/*
 * Links a quarantine policy group to a custom group through a compliance collection, and keeps the
 * related tables and a JSON task file in step. associateQuarantinePolicyGrp gets request
 * properties from getConfigProps, which gathers a collection DataObject, a target filter list
 * built from the group's properties and a config data list. It then either creates a collection
 * with handleRequest(2) or modifies the given one with handleRequest(4). Both paths write the
 * QuarantinePolicyGrpToCG and QuarantineCustomGrp rows before calling
 * generatequarantineTaskJSONFile, because that file is read back from those rows.
 * dissociateQuarantinePolicyGrp finds the group's collection, deletes its resource status rows and
 * sends handleRequest(6).
 */
package com.me.dc.compliance.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.filter.FilterComponent;
import com.adventnet.sym.server.filter.FilterHandler;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.core.utils.QuarantineUtil;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class QuarantineAssociationService {

    private static Logger logger = Logger.getLogger(QuarantineAssociationService.class.getName());

    public QuarantineAssociationService() {

    }

    /**
     * Returns a map whose status is true, with the collectionId, when a collection id was
     * obtained, and false otherwise. The map must hold configCategory as an Integer, isModify as a
     * Boolean, platform and customGroup as numeric strings, and, when modifying, collectionId as a
     * numeric string. Any exception, including a bad or missing key, is logged and gives status
     * false. Rows deleted or written and collections created before the failure are not undone
     * here.
     */
    public HashMap<String, Object> associateQuarantinePolicyGrp(Long customerID, Long policyGrpId, Map policyGrpMap, DCUser dcuser) {
        String sourceMethod = "associateQuarantinePolicyGrp";

        HashMap<String, Object> returnMap = new HashMap<String,Object>();

        ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();

        try {
            // Unboxes the map value, so a missing key or a non-Integer value throws and ends in
            // status false.
            int configCategory = (int) policyGrpMap.get("configCategory");
            Boolean isModify = (Boolean) policyGrpMap.get("isModify");

            Long collectionId = null;

            Properties cfgProps = getConfigProps(customerID, policyGrpMap, dcuser.getUserID(), dcuser.getName(), isModify);

            cfgProps.put("platform", Integer.parseInt((String) policyGrpMap.get("platform")));
            cfgProps.put("policyGrpId", policyGrpId);

            Properties collProps = null;

            Long groupResourceId = Long.parseLong((String)policyGrpMap.get("customGroup"));
            int groupCategory = CustomGroupingHandler.getCustomGroupCategory(groupResourceId);

            List<Long> resourceIds = new ArrayList<Long>();

            // Groups whose category is 2 or 10 are not expanded into member resources, so
            // resourceIds stays empty. The create path then adds no targets, and both status
            // updates receive an empty list.
            if(groupCategory != 2 && groupCategory != 10)
            {
            	resourceIds= ComplianceAssociationService.getResourcesInCG(groupResourceId, customerID);
            }

            if (isModify) {

                // Removes every QuarantinePolicyGrpToCG row for the group, whatever its policy
                // group or customer, before a fresh row is added. Because isModify is true, the
                // group's QuarantineCustomGrp row survives. Its COLLECTION_ID, CREATION_TIME and
                // CREATED_BY are therefore kept, and the add below takes its update branch for
                // that table.
                deleteQuarantinePolicyGrpToCGDetailsForCreate(policyGrpMap);

                // On modify the collection comes from the caller's string, not from the config
                // request.
                collectionId = Long.parseLong((String)policyGrpMap.get("collectionId"));
                addQuarantinePolicyGrpToCGDetailsToDB(customerID, policyGrpId, policyGrpMap, collectionId, dcuser);
                
                // Runs after the rows are written, because the file is built from them, and before
                // the modify request.
                generatequarantineTaskJSONFile(customerID,collectionId);
                
                // The modify request relies on the collectionId and time that getConfigProps adds
                // only when isModify is true.
                collProps = new ConfigRequestHandler().handleRequest(4, cfgProps);
                // Targets are not re-added on this path; only the quarantine status of the
                // existing collection is refreshed.
                QuarantineUtil.getInstance().updateQuarantineStatusForModify(collectionId, resourceIds);
            } else {

                // The create request returns the new id in collProps. The row writing below needs
                // that id, since a new QuarantineCustomGrp row stores it as COLLECTION_ID.
                collProps = new ConfigRequestHandler().handleRequest(2, cfgProps);
                collectionId = (Long) collProps.get("collectionId");
                addQuarantinePolicyGrpToCGDetailsToDB(customerID, policyGrpId, policyGrpMap, collectionId, dcuser);
                
                generatequarantineTaskJSONFile(customerID,collectionId);
                // Targets are attached only on create, after the task file is written.
                TargetsUpdateUtilNew.addTargetsToCollection(collectionId, resourceIds);
                QuarantineUtil.getInstance().updateQuarantineStatus(collectionId, resourceIds,null,null);
            }
            
            ConfigCollection collectionObj = new ConfigCollection();
            // Notification settings are read from the same map into a fresh ConfigCollection,
            // which only the alert step below uses.
            QuarantineService.getInstance().setNotificationProperties(collectionObj, policyGrpMap);
            
            // Only category 1 builds alerts. collProps, the result of the config request, is
            // extended with the customer and an alert flag before being passed on.
            if (configCategory == 1) {
                collProps.put("customerID", customerID);
                collProps.put("isQuarantineComplianceAlert", true);
                cfgUtil.constructConfigAlerts(collectionObj, collProps);
            }
            
            // On modify, collectionId was parsed from a string and cannot be null here. Status
            // false from this branch therefore comes only from a create request that returned no
            // id while the later steps did not throw.
            if (collectionId != null) {
                returnMap.put("status",true);
                returnMap.put("collectionId", collectionId);
            } else {
                returnMap.put("status",false);
            }
           
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while associating quarantine policy grp :",ex);
            returnMap.put("status",false);
        }

        return returnMap;
    }
    
    /**
     * Builds the properties for the config request. Any exception is logged and thrown, so a
     * partly filled result is never used.
     */
    private static Properties getConfigProps(Long customerId, Map policyGrpDetails, Long userId, String userName, boolean isModify) {
        Properties cfgProps = new Properties();

        try {
            // customGroup must be a numeric string; a missing or bad value throws and is rethrown
            // below as IllegalStateException.
            Long groupid = Long.parseLong((String)policyGrpDetails.get("customGroup"));
            // Passed to createCollectionDO, where it becomes the Collection row's COLLECTION_TYPE.
            int configType = 1;

            DataObject collectionDO = createCollectionDO(customerId, groupid, configType);

            cfgProps.put("collectionDO", collectionDO);

            Hashtable cgProps = CustomGroupingHandler.getResourceProperties(groupid);
            // A single-entry list holding the group's filter DataObject paired with 1.
            ArrayList filteDoList = (ArrayList) getTargetDOList(groupid);
            cfgProps.put("filterDOList", filteDoList);
            String groupName = (String) cgProps.get("NAME");
            // GROUP_TYPE is passed to createPolicyGrpDO as its int configType, so a missing value
            // throws when unboxed.
            Integer groupType = (Integer) cgProps.get("GROUP_TYPE");

            // To construct the config data for the collection
            ArrayList quarantineRules = (ArrayList) policyGrpDetails.get("quarantineRules");
            // createPolicyGrpDO returns null when it fails, and Properties, being a Hashtable,
            // rejects null values. That failure, a missing quarantineRules entry or a null user id
            // therefore throws on the puts below and surfaces as IllegalStateException.
            List<Object[]> configDoList = createPolicyGrpDO(groupType, groupName);
            cfgProps.put("configDOList", configDoList);
            cfgProps.put("quarantineRules", quarantineRules);

            cfgProps.put("userID", userId);
            cfgProps.put("userName", userName);
            cfgProps.put("isQuarantineComplianceBasedConfig", Boolean.TRUE);
            cfgProps.put("actionToPerform", 2);
                
            // Only modify carries the existing collection id and a timestamp; the create request
            // gets neither.
            if (isModify) {
                Long collectionId = Long.parseLong((String)policyGrpDetails.get("collectionId"));
                cfgProps.put("collectionId", collectionId);
                cfgProps.put("time", SyMUtil.getCurrentTime());
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getConfigProps for quarantine policy group :",ex);
            throw new IllegalStateException("Unable to build configuration properties", ex);
        }

        return cfgProps;

    }

    /**
     * Validates customGroup, then deletes every QuarantinePolicyGrpToCG row for that group. Unless
     * isModify is true, it also deletes the group's QuarantineCustomGrp rows; a null isModify
     * counts as create. Only the empty-group DCAPIException reaches the caller. A non-numeric id
     * or a failed delete is logged and swallowed, so the caller carries on as if the delete
     * succeeded.
     */
    public static void deleteQuarantinePolicyGrpToCGDetailsForCreate(Map policyGrpMap) throws DCAPIException {
        try {
        	String customGroupIDStr = (String)policyGrpMap.get("customGroup");
        	if(customGroupIDStr == null || customGroupIDStr.equals(""))
        	{
    			throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "CustomGroup is empty", new String[]{});
        	}            
            Long customGroupId = Long.valueOf(customGroupIDStr);

            Criteria crt = new Criteria(Column.getColumn("QuarantinePolicyGrpToCG", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL);
            DataAccess.delete(crt);

            Boolean isModify = (Boolean) policyGrpMap.get("isModify");
            //if create
            if (isModify == null || !isModify) {
                crt = new Criteria(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL);
                DataAccess.delete(crt);
            }
        }
        catch(DCAPIException dce)
        {
            logger.log(Level.WARNING, "DCAPIException occurred while deleting quarantine policy group to cg details from db :", dce);
            throw dce;
        }
        catch (Exception ee) {
            logger.log(Level.WARNING, "Exception while deleting quarantine policy group to cg details from db :",ee);
        }
    }

    /**
     * Inserts or updates the QuarantinePolicyGrpToCG row for this group, policy group and
     * customer, and the group's QuarantineCustomGrp row, in one write. An empty customGroup is
     * thrown as DCAPIException; other failures are logged and rethrown, and nothing is written.
     */
    public void addQuarantinePolicyGrpToCGDetailsToDB(Long customerID, Long policyGrpId, Map policyGrpMap, Long collectionId, DCUser dcUser) throws DCAPIException {

        try {
        	String customGroupIDStr = (String)policyGrpMap.get("customGroup");
        	if(customGroupIDStr == null || customGroupIDStr.equals(""))
        	{
    			throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "CustomGroup is empty", new String[]{});
        	}            
            Long customGroupId = Long.valueOf(customGroupIDStr);
            // Stays -1 when the policy group has no QuarantinePolicyActions row. Only the first
            // row's ACTION is read; a value of 2 forces the warning text to be stored, and a null
            // ACTION makes the action==2 tests below throw.
            Integer action=-1;
             
            SelectQuery actionQuery = new SelectQueryImpl(Table.getTable("QuarantinePolicyActions"));
            Criteria actionCriteria = new Criteria(Column.getColumn("QuarantinePolicyActions", "POLICY_GRP_ID"), policyGrpId, QueryConstants.EQUAL);
            actionQuery.setCriteria(actionCriteria);
            actionQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject actionDO = SyMUtil.getPersistence().get(actionQuery);
            
            if (!actionDO.isEmpty()) {

                Row row = actionDO.getFirstRow("QuarantinePolicyActions");
                action = (Integer)row.get("ACTION");
            }
                    
            // Collects the changes to both tables, so the single DataAccess.update at the end
            // writes them together.
            DataObject dataObject = new WritableDataObject();
            
            Criteria criteria = new Criteria(Column.getColumn("QuarantinePolicyGrpToCG", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("QuarantinePolicyGrpToCG", "POLICY_GRP_ID"), policyGrpId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("QuarantinePolicyGrpToCG", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            Persistence persistence = SyMUtil.getPersistence();
            Long currentTime = System.currentTimeMillis();
            
            // startOfDay is local midnight today in the server's default zone, in epoch
            // milliseconds; the grace deadline is counted from it.
            LocalDate localDate = LocalDate.now();
		    LocalDateTime startTime = LocalTime.MIN.atDate(localDate);
		    ZonedDateTime zdt = startTime.atZone(ZoneId.systemDefault());
		    Long startOfDay = zdt.toInstant().toEpochMilli();
            
            // The policy-group row is matched on group, policy group and customer together, so the
            // same group linked under another policy group or customer gets its own row.
            DataObject dataObject1 = persistence.get("QuarantinePolicyGrpToCG", criteria);

            // An existing row keeps its keys; only the editing user and UPDATED_TIME change.
            if (!dataObject1.isEmpty()) {

                Row row = dataObject1.getRow("QuarantinePolicyGrpToCG");
                row.set("USER_ID", dcUser.getUserID());
                row.set("UPDATED_TIME", currentTime);
                dataObject1.updateRow(row);

                if (dataObject.isEmpty()) {
                    dataObject = dataObject1;
                } else {
                    dataObject.merge(dataObject1);
                }

            } else {

                Row row = new Row("QuarantinePolicyGrpToCG");
                row.set("POLICY_GRP_ID", policyGrpId);
                row.set("GROUP_RESOURCE_ID", customGroupId);
                row.set("CUSTOMER_ID", customerID);
                row.set("UPDATED_TIME", currentTime);
                row.set("USER_ID", dcUser.getUserID());

                dataObject.addRow(row);
            }

            // QuarantineCustomGrp is keyed on the group alone, and COLLECTION_ID is set only when
            // the row is first inserted, so an update never moves the group to another collection.
            Criteria criteria1 = new Criteria(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL);
            DataObject dataObject2 = SyMUtil.getPersistence().get("QuarantineCustomGrp", criteria1);

            if (!dataObject2.isEmpty()) {

                Row customGrpRow = dataObject2.getRow("QuarantineCustomGrp");
                customGrpRow.set("LAST_MODIFIED_BY", dcUser.getUserID());
                customGrpRow.set("UPDATED_TIME", currentTime);
                
                // Warning text is stored when the policy's action is 2 or enableWarnUser is true.
                // On this update path it is otherwise cleared to null, whereas a new row leaves
                // those columns unset.
                Boolean enableWarnUser=false;
                
                if(policyGrpMap.get("enableWarnUser")!=null){
                    enableWarnUser=(Boolean) policyGrpMap.get("enableWarnUser");
                }
                if(action==2 || enableWarnUser)
                {
                    customGrpRow.set("WARNING_TITLE",policyGrpMap.get("warningTitle"));
                    customGrpRow.set("WARNING_DESC",policyGrpMap.get("warningDesc"));
                }
                else{
                    customGrpRow.set("WARNING_TITLE",null);
                    customGrpRow.set("WARNING_DESC",null);
                }
                // A missing enableGracePeriod counts as false. When false, the grace title and
                // text are cleared and GRACE_PERIOD is set to -1.
                Boolean enableGracePeriod=false;
                if(policyGrpMap.get("enableGracePeriod") != null){
                enableGracePeriod =(Boolean) policyGrpMap.get("enableGracePeriod");
                }
                if(enableGracePeriod)
                {
                		customGrpRow.set("GRACE_TITLE",policyGrpMap.get("graceTitle"));
	                    customGrpRow.set("GRACE_DESC",policyGrpMap.get("graceDesc"));
	                    
	                    // gracePeriod is a whole number of days given as a string.
	                    Long gracePeriod = Long.parseLong((String)policyGrpMap.get("gracePeriod"));
	                    
	                    String graceNotificationTime = (String) policyGrpMap.get("graceNotificationTime");
	                    // graceNotificationTime must be "H:M" with numeric parts. A value with no
	                    // colon throws here, the catch below logs and rethrows it, and neither
	                    // table is written.
	                    String[] time = graceNotificationTime.split(":");

	                    Long graceHour = Long.parseLong(time[0]);
	                    Long graceMinutes = Long.parseLong(time[1]);
	                    
	                    // The deadline in epoch ms is the days plus the notification hour and
	                    // minute, added to today's local midnight. For gracePeriod "3" and time
	                    // "14:30" it is 3*86400000 + 14*3600000 + 30*60000 = 311400000 ms after
	                    // startOfDay.
	                    gracePeriod = (gracePeriod * 86400000L) + (graceHour * 3600000L) + (graceMinutes * 60000L) + startOfDay;
	                    
	                    customGrpRow.set("GRACE_PERIOD",gracePeriod);
                   
                }
                else{
                	customGrpRow.set("GRACE_TITLE",null);
                    customGrpRow.set("GRACE_DESC",null);
                    customGrpRow.set("GRACE_PERIOD",-1L);
                }

                dataObject2.updateRow(customGrpRow);

                // Combines the group row with the policy-group row already held, so one update
                // writes both.
                if (dataObject.isEmpty()) {
                    dataObject = dataObject2;
                } else {
                    dataObject.merge(dataObject2);
                }

            } else {

                // First-time insert; this is the only place COLLECTION_ID, CREATION_TIME and
                // CREATED_BY are set.
                Row customGrpRow = new Row("QuarantineCustomGrp");
                customGrpRow.set("GROUP_RESOURCE_ID", customGroupId);
                customGrpRow.set("COLLECTION_ID", collectionId);
                customGrpRow.set("CREATION_TIME", currentTime);
                customGrpRow.set("UPDATED_TIME", currentTime);
                customGrpRow.set("CREATED_BY", dcUser.getUserID());
                customGrpRow.set("LAST_MODIFIED_BY", dcUser.getUserID());
                
                Boolean enableWarnUser=false;
                if(policyGrpMap.get("enableWarnUser") != null){
                    enableWarnUser=(Boolean) policyGrpMap.get("enableWarnUser");
                }
                
                if(action==2 || enableWarnUser)
                {
                    customGrpRow.set("WARNING_TITLE",policyGrpMap.get("warningTitle"));
                    customGrpRow.set("WARNING_DESC",policyGrpMap.get("warningDesc"));
                }
                
                // Grace settings use the same parsing and arithmetic as the update branch. When
                // grace is off or missing nothing is set, so GRACE_PERIOD does not get the -1 that
                // the update branch stores.
                Boolean enableGracePeriod = (Boolean) policyGrpMap.get("enableGracePeriod");
                if(enableGracePeriod != null && enableGracePeriod)
                {
                   customGrpRow.set("GRACE_TITLE",policyGrpMap.get("graceTitle"));
                   customGrpRow.set("GRACE_DESC",policyGrpMap.get("graceDesc"));
                   
                   Long gracePeriod = Long.parseLong((String)policyGrpMap.get("gracePeriod"));
                    
                   String graceNotificationTime = (String) policyGrpMap.get("graceNotificationTime");
                   String[] time = graceNotificationTime.split(":");

                   Long graceHour = Long.parseLong(time[0]);
                   Long graceMinutes = Long.parseLong(time[1]);
                    
                   gracePeriod = (gracePeriod * 86400000L) + (graceHour * 3600000L) + (graceMinutes * 60000L) + startOfDay;
                   
                   customGrpRow.set("GRACE_PERIOD",gracePeriod);
                }
                dataObject.addRow(customGrpRow);
            }

        	// Writes the rows of both tables in one call. An exception in any earlier step skips
        	// this call, so neither table changes.
        	DataAccess.update(dataObject);
            
        } 
        catch(DCAPIException dce)
        {
            logger.log(Level.WARNING, "DCAPIException occurred while associating quarantine policy grp ", dce);
            throw dce;
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING, "Exception while adding quarantine policy group to cg details to db :", e);
            // Wrapped as an unchecked RuntimeException; the catch in associateQuarantinePolicyGrp
            // turns it into status false.
            throw new RuntimeException(e);
        }
    }
    
   /**
    * Builds, unsaved, a Collection row named QuarantineCompliance_ plus the group name, together
    * with the status, version, schedule, active period, CollectionRWStatus and customer rows tied
    * to it. Each dependent row copies COLLECTION_ID from the Collection row as built, so they all
    * carry the same value. A group with no NAME throws at toString, and a failure to construct the
    * DataObject becomes SyMException 1001.
    */
   private static DataObject createCollectionDO(Long customerID, Long custGrpid, int configType) throws SyMException {
    
        String description = "Quarantine Policies";
        Hashtable cgTable = CustomGroupingHandler.getResourceProperties(custGrpid);
        String collnName = "QuarantineCompliance_" + cgTable.get("NAME").toString();
        long time = System.currentTimeMillis();

        Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_NAME", collnName);
        collectionRow.set("CREATION_TIME", new Long(time));
        collectionRow.set("MODIFIED_TIME", new Long(time));
        collectionRow.set("IS_SINGLE_CONFIG", Boolean.FALSE);
        collectionRow.set("DESCRIPTION", description);
        collectionRow.set("COLLECTION_TYPE", configType);
        collectionRow.set("PLATFORM_ID", 1);
        collectionRow.set("IS_CONFIG_COLLECTION", Boolean.FALSE);
        collectionRow.set("APPLY_TYPE", 1);

        logger.log(Level.FINEST, "Collection row constructed...");

        //CollectionStatus

        Row collectionStatus = new Row("CollectionStatus");
        collectionStatus.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionStatus.set("STATUS", 2);

        logger.log(Level.FINEST, "CollectionStatus row constructed...");

        Row collnVersionData = new Row("CollectionVersion");
        collnVersionData.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        // VERSION and TARGET_VERSION both hold the creation time in whole seconds, cast to int;
        // for example, 5999 ms gives 5.
        collnVersionData.set("VERSION", (int) (time / 1000));
        collnVersionData.set("TARGET_VERSION", (int) (time / 1000));
        logger.log(Level.INFO, "DBG:: CollectionVersion row constructed!");

        Row schExecutionRow = new Row("CollSchExecution");
        schExecutionRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        schExecutionRow.set("SCHEDULE_ENABLE", new Integer(1));
        schExecutionRow.set("EXECUTION_OPTION", new Integer(3));

        Row activePeriodRow = new Row("CollnActivePeriod");
        activePeriodRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));

        // The customer link row is always built, but it is filled and added only when customerID
        // is non-null.
        Row collnToCustomer = new Row("CollnToCustomerRel");
        if (customerID != null) {
            collnToCustomer.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
            collnToCustomer.set("CUSTOMER_ID", new Long(customerID));
            logger.log(Level.FINEST, "CollnToCustomerRel row constructed...");
        }

        boolean isRWapplicable = ConfigUtil.getRWApplicableStatus(1901);
        Row collnRWStatusRow = new Row("CollectionRWStatus");
        collnRWStatusRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collnRWStatusRow.set("IS_REPWINDOW_ENABLED", isRWapplicable);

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

            return collectionDO;
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Caught exception while constructing Collection instance for quarantine policy group.", ex);
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Returns one pair, the filter DataObject and 1, describing the custom group as the
     * collection's target; the components from getValLogicType go under key 100. Hashtable rejects
     * null values, so a group without DOMAIN_NAME, or group properties that failed to load, makes
     * this throw. getConfigProps then rethrows the exception as IllegalStateException.
     */
    private static List getTargetDOList(Long groupResoureId) throws Exception {

        List filterDOList = new ArrayList();
        Hashtable<Serializable, Serializable> filters = new Hashtable<>();
        Properties cgProps = setCustomGroupProps(groupResoureId);
        filters.put("isTechMappedwithCG", false);
        filters.put("isTechMappedwithRO", false);
        Vector<FilterComponent> typeVec = getValLogicType(cgProps);
        filters.put(100, typeVec);
        filters.put("Target_CustomGroup_Id", groupResoureId.toString());
        filters.put("isTargetBasedConfig", Boolean.TRUE);
        filters.put("ENVIRONMENT_TYPE", (Integer) cgProps.get("environmentType"));
        filters.put("DOMAIN_NETBIOS_NAME", (String) cgProps.get("environmentValue"));
        filters.put("TECH_SELECTED_CG", (String) cgProps.get("techSelectedCG"));
        DataObject filterDO = FilterHandler.getInstance().constructFilterDO(filters);
        Object[] filterObj = new Object[2];
        filterObj[0] = filterDO;
        filterObj[1] = 1;
        filterDOList.add(filterObj);
        logger.log(Level.FINEST, "Constructed Filter DO list for quarantine policy group.");

        return filterDOList;
    }
    
    /**
     * Wraps the config data DataObject in a one-element list, paired with 0. Any failure is logged
     * and null is returned, which makes getConfigProps fail when it stores the result.
     */
    public static List<Object[]> createPolicyGrpDO(int configType, String groupName) {
        List<Object[]> configDOList = null;
        DataObject configDO = null;
        try {
            configDO = createConfigDataDO(configType,groupName);
            configDOList = new ArrayList<>();
            Object[] configObj = new Object[2];
            configObj[0] = configDO;
            configObj[1] = 0;
            configDOList.add(configObj);
           
        } catch (Exception e) {
            logger.log(java.util.logging.Level.WARNING,"createSWPackageDO - Multiple package addition........."+e);
        }
        return configDOList;
    }

    /**
     * Builds an unsaved ConfigData row labelled QuarantineCompliance_ plus the group name, and its
     * ConfigDataStatus row, which copies CONFIG_DATA_ID from the ConfigData row as built.
     * configType receives the group's GROUP_TYPE from getConfigProps and is stored as CONFIG_TYPE.
     */
    public static DataObject createConfigDataDO(int configType,String groupName) throws SyMException {
       
        String description = "Quarantine compliance";
        int status = 9;
        long time = System.currentTimeMillis();
        
        Row configDataRow = new Row("ConfigData");
        configDataRow.set("CONFIG_ID", 2004);
        configDataRow.set("LABEL", "QuarantineCompliance_" + groupName);
        configDataRow.set("CREATION_TIME", time);
        configDataRow.set("MODIFIED_TIME", time);
        configDataRow.set("DESCRIPTION", description);
        configDataRow.set("CONFIG_TYPE", configType);
       
        Row configDataStatusRow = new Row("ConfigDataStatus");
        configDataStatusRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        configDataStatusRow.set("CONFIG_STATUS", status);
        
        try {
            DataObject configDO = DataAccess.constructDataObject();
            configDO.addRow(configDataRow);
            configDO.addRow(configDataStatusRow);
            return configDO;
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING,"Caught exception while constructing ConfigData instance for quarantine policy group.", ex);
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Describes the group for the filter builder: NAME becomes includeValue, the id becomes
     * includeValueDN and DOMAIN_NAME becomes environmentValue. environmentType follows
     * GROUP_CATEGORY: 1 or 5 give 11, 2 gives 12 and any other value gives 10, so category 3
     * yields 10. Errors are logged, not thrown. They can leave the props empty, or partly filled,
     * for example without environmentValue when DOMAIN_NAME is null.
     */
    public static Properties setCustomGroupProps(Long group_resource_id) {

        Properties props = new Properties();

        try {
            Hashtable cgProps = CustomGroupingHandler.getResourceProperties(group_resource_id);

            Integer group_category = (Integer) cgProps.get("GROUP_CATEGORY");

            int environmentType = 10;

            if (group_category == 1 || group_category == 5) {
                environmentType = 11;
            } else if (group_category == 2) {
                environmentType = 12;
            }

            props.put("includeValue", cgProps.get("NAME"));
            props.put("environmentType", environmentType);
            props.put("includeValueDN", group_resource_id.toString());
            props.put("environmentValue", cgProps.get("DOMAIN_NAME"));
            props.put("includeType_i18n", "CustomGroup");
            props.put("includeType", "CustomGroup");
            props.put("techSelectedCG", "");
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Caught exception while setValidationLogicForm .", ex);
        }

        return props;
    }
    
    /**
     * Turns the group description into filter components, one per comma-separated name, each
     * paired by position with a semicolon-separated DN and given its position as its filter index.
     * With includeValue Sales and includeValueDN 42 it yields one component with index 0. When
     * there are fewer DN parts than names, the extra names reuse the name and DN of the last
     * matched position. An empty value or type gives an empty vector, and a missing one throws.
     */
    private static Vector<FilterComponent> getValLogicType(Properties cgProps) throws Exception {
        Vector<FilterComponent> typeVec = new Vector<FilterComponent>();
        String nameSpace = (String) cgProps.get("environmentValue");
        int environType = (Integer) cgProps.get("environmentType");
        String includeType = (String) cgProps.get("includeType");
        String includeValue = (String) cgProps.get("includeValue");
        String includeValueDN = (String) cgProps.get("includeValueDN");
        if (includeValue.equals("") || includeType.equals("")) {
            logger.log(Level.FINEST, "Target value is empty.");
            return typeVec;
        }
        // With no DN, the names themselves become the DNs, with commas turned into semicolons so
        // both splits give the same count.
        if (includeValueDN.equals("")) {
            includeValueDN = includeValue.replaceAll(",", ";");
        }
        logger.log(Level.FINEST, "Target includeType - {0} ; includeValue - {1} ; includeValueDN - {1}", new Object[]{includeType, includeValue, includeValueDN});
        String[] valueST = includeValue.split(",");
        String[] dnValueST = includeValueDN.split(";");
        // This initial namespace is replaced by environmentValue for every component built in the
        // loop.
        String includeValueNS = "VEMBU";

        if (includeType.equalsIgnoreCase("CustomGroup")) {
            for (int i = 0; i < valueST.length; i++) {
                if (dnValueST != null && dnValueST.length > i && !includeType.equalsIgnoreCase("Branch")) {
                    includeValue = valueST[i].trim();
                    includeValueDN = dnValueST[i];
                }
                includeValueNS = nameSpace;
                logger.log(Level.FINEST, "Target includeType - {0} ; includeValue - {1} ; includeValueDN - {2} ; includeValueNS - {3} ", new Object[]{includeType, includeValue, includeValueDN, includeValueNS});
                FilterComponent fct = FilterUtil.createFilterComponent(includeType, includeValue, includeValueDN, includeValueNS);
                fct.setFilterIndex(typeVec.size());
                typeVec.add(fct);
            }
        }
        logger.log(Level.FINEST, "Target type vector created :" + typeVec);
        return typeVec;
    }
    
    /**
     * Looks up the group's collection in QuarantineCustomGrp, deletes the QuarantineResourceStatus
     * rows quarantined by that collection, then sends handleRequest(6) for it. The status is the
     * string "true" or "false", unlike the Boolean that associateQuarantinePolicyGrp returns. Any
     * exception gives "false"; if the request fails, the status rows are already deleted.
     */
    public static HashMap<String, Object> dissociateQuarantinePolicyGrp(Long grpResourceId, DCUser dcUser) {
        String sourceMethod = "dissociatePolicyGrp";
        HashMap<String, Object> returnMap = new HashMap<String,Object>();

        try {
            Long userId = dcUser.getUserID();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QuarantineCustomGrp"));
            Criteria crt = new Criteria(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"), grpResourceId, QueryConstants.EQUAL);
            selectQuery.setCriteria(crt);

            selectQuery.addSelectColumn(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("QuarantineCustomGrp", "COLLECTION_ID"));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            Row row = dataObject.getRow("QuarantineCustomGrp");
            Long collectionId = (Long) row.get("COLLECTION_ID");

            Properties props = new Properties();
            props.put("collectionId", collectionId);
            props.put("isQuarantineComplianceBasedConfig", Boolean.TRUE);

                Criteria resCrit = new Criteria(Column.getColumn("QuarantineResourceStatus", "QUARANTINED_BY_COLLN"), collectionId, QueryConstants.EQUAL);
                DataAccess.delete(resCrit);


            new ConfigRequestHandler().handleRequest(6, props);
            
            returnMap.put("status", String.valueOf(true));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while dissociating quarantine policy grp :" ,ex);
            returnMap.put("status", String.valueOf(false));
        }
        return returnMap;
    }
    
    /**
     * Writes quarantine_task.json into the directory returned by
     * DCMetaDataUtil.checkAndCreateCollnDir. The file lists every QuarantinePolicyGrp linked to a
     * custom group whose QuarantineCustomGrp row has this COLLECTION_ID. It must run after that
     * collection's rows are written, and any failure becomes SyMException 1002.
     */
    public void generatequarantineTaskJSONFile(Long customerId, Long collectionId) throws SyMException {
    	try {
    	 
    		String collnDataDir = DCMetaDataUtil.getInstance().checkAndCreateCollnDir(customerId, collectionId);
    		String configFileNameAbsolute = collnDataDir+File.separator+ "quarantine_task.json";
    		
    		SelectQuery selectQuery = new SelectQueryImpl(new Table("QuarantineCustomGrp"));
    		selectQuery.addJoin(new Join("QuarantineCustomGrp", "QuarantinePolicyGrpToCG", new String[]{"GROUP_RESOURCE_ID"},new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
    		selectQuery.addJoin(new Join("QuarantinePolicyGrpToCG", "QuarantinePolicyGrp", new String[]{"POLICY_GRP_ID"},new String[]{"POLICY_GRP_ID"}, Join.INNER_JOIN));
    		
    		Criteria collCrit = new Criteria(Column.getColumn("QuarantineCustomGrp", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
            selectQuery.setCriteria(collCrit);
  
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            
            JSONObject jsonObject=new JSONObject();
        	
            // With no matching rows, the file is still written and holds just {}.
            if(!dataObject.isEmpty()) {
            	
            	ArrayList policyGrpIdList=new ArrayList();
            	Long modifiedTime=-1L;
            	
            	Iterator iterator = dataObject.getRows("QuarantinePolicyGrp");
            	

                while (iterator.hasNext()) {

                   Row quarantineTask = (Row) iterator.next();
                   Integer platform =(Integer) quarantineTask.get("PLATFORM_ID");
                   Long policyGrpId = (Long) quarantineTask.get("POLICY_GRP_ID");
                   // modified_time ends as the MODIFIED_TIME of the last row iterated, not
                   // necessarily the largest value.
                   modifiedTime =  (Long) quarantineTask.get("MODIFIED_TIME");
                   HashMap policyGrpIdMap=new HashMap();
                   policyGrpIdMap.put("id",policyGrpId);
                   policyGrpIdMap.put("platform",platform);
                   policyGrpIdList.add(policyGrpIdMap);

               }
            	
            	jsonObject.put("policy_group_ids", policyGrpIdList);
            	jsonObject.put("modified_time",modifiedTime);
                
            	// The warning and grace fields come from the first QuarantineCustomGrp row
            	// fetched, as stored by addQuarantinePolicyGrpToCGDetailsToDB; grace_period is
            	// that method's epoch-ms deadline or -1.
            	Row quarantineTaskrow = dataObject.getRow("QuarantineCustomGrp");
            	jsonObject.put("warning_title",quarantineTaskrow.get("WARNING_TITLE"));
            	jsonObject.put("warning_desc",quarantineTaskrow.get("WARNING_DESC"));
            	jsonObject.put("grace_title",quarantineTaskrow.get("GRACE_TITLE"));
            	jsonObject.put("grace_desc",quarantineTaskrow.get("GRACE_DESC"));
            	jsonObject.put("grace_period",quarantineTaskrow.get("GRACE_PERIOD"));
            	jsonObject.put("timeZone", "IST");
            	
            
            }
         
            
    		// getBytes uses the platform's default charset.
    		ApiFactoryProvider.getFileAccessAPI().writeFile(configFileNameAbsolute, jsonObject.toJSONString().getBytes());
          
    } catch(Exception ex) {
        logger.log(Level.WARNING,"Exception while generating quarantine_task.json file :",ex);
        throw new SyMException(1002, ex.getMessage(),ex);
       
    }
  }
    
    
}
