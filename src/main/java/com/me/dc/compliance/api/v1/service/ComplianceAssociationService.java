/*
 * Sets up compliance scanning for a custom group and tears it down again. associatePolicyGrp calls
 * getConfigProps, which builds the collection, target filter and config data objects, and passes
 * them to ConfigRequestHandler to create or modify a collection. It then writes the policy-group
 * relation rows and a scan schedule, and when the action is "ApplyNow" it queues an agent request
 * for the group's computers. dissociatePolicyGrp reverses this: it sends the collection to request
 * code 6, removes the group's scheduled task, deletes the relation rows and clears the group's
 * scan cache entry. The shared state lives in database tables keyed by the group resource id and
 * in that cache; the class itself holds only static logging fields. On modify, the old task id is
 * read before a new schedule is created so that the old schedule can be removed afterwards.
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
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.FilterComponent;
import com.adventnet.sym.server.filter.FilterHandler;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.swpackage.SWPkgAutoUpdateHandler;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ComplianceAssociationService {
    /**
     * Shared by every method here; most methods log the exception and carry on, so these warnings
     * are often the only trace of a failed step.
     */
    private static Logger logger = Logger.getLogger(ComplianceAssociationService.class.getName());
    private static String sourceClass = ComplianceAssociationService.class.getName();

    /**
     * Expects "customGroup" and "collectionId" as numeric Strings. A missing or non-numeric value
     * makes the parse throw, and the catch then sets "status" to the String "failed".
     * associatePolicyGrp puts a Boolean under "status" instead, so callers must handle both forms.
     * customerID and dcuser are not read here.
     */
    public HashMap<String,Object> dissociatePolicyGrp(Long customerID,Map policyGrpMap, DCUser dcuser) throws DCAPIException{
        String sourceMethod = "dissociatePolicyGrp";
        HashMap<String,Object> returnMap = new HashMap<String,Object>();
        ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
        try {
            // Getting all the fields from the request Map
            Long groupid =Long.parseLong((String)policyGrpMap.get("customGroup"));
            Long collectionId = Long.parseLong((String)policyGrpMap.get("collectionId"));
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            //deleting collection
            Properties props = null;
            // Only the collection id, the login name and the compliance flag are passed for
            // request code 6. No collection or filter data objects are built on this path, unlike
            // the create and modify paths.
            props = new Properties();
            props.put("collectionId", collectionId);
            props.put("userName", loginName);
            props.put("isComplianceBasedConfig", Boolean.TRUE);
            new ConfigRequestHandler().handleRequest(6, props);
            // The task id is looked up before the relation rows are deleted. The group's scheduled
            // scan is removed before deletePolicyGrpToCGDetailsFromDB runs.
            Long taskId = ComplianceUtil.getTaskIdForCG(groupid);
            SchedulerInfo.getInstance().removeScheduleForTask(taskId);
            //deleting all the entries in the table as per the group resource id.

            deletePolicyGrpToCGDetailsFromDB(policyGrpMap);
            returnMap.put("status", "success");
            // Removes the cooling-period cache entry that the "ApplyNow" branch of
            // associatePolicyGrp adds for the same group id.
            DCApiFactoryProvider.getComplianceScanUtilAPI().removeCacheEntry(groupid);

            // Reached only when every earlier step succeeded. If any step above throws, the steps
            // already done stay done and no event is logged; for example, the collection has
            // already been passed to request code 6 if the schedule removal fails.
            DCEventLogUtil.getInstance().addEvent(14067, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "vmp.common.target_group_deleted", SWPkgAutoUpdateHandler.getInstance().getCustomGroupNameByCGId(groupid), true);

        }
        catch (Exception ex){
            returnMap.put("status", "failed");
            logger.log(Level.WARNING, "Exception while dissociating policy grp :", ex);
        }
        return returnMap;
    }

    /**
     * Creates, or with "isModify" updates, the compliance collection for a custom group. Expected
     * keys: "deployAction" as a String, "configCategory" as an Integer (the cast unboxes it),
     * "isModify" as a non-null Boolean, and "platform", "customGroup" and, on modify,
     * "collectionId" as numeric Strings. Any exception is logged and "status" is then set to
     * false.
     */
    public HashMap<String,Object> associatePolicyGrp(Long customerID,Map policyGrpMap, DCUser dcuser) throws DCAPIException{

        String sourceMethod = "associatePolicyGrp";
        HashMap<String,Object> returnMap = new HashMap<String,Object>();
        ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
        try {
            // Getting all the fields from the request Map
            String action = (String)policyGrpMap.get("deployAction");
            // Only configCategory 1 triggers alert construction further down. A Long or String
            // under this key throws ClassCastException, which ends the call with status false.
            int configCategory = (int)policyGrpMap.get("configCategory");
            Boolean isModify = (Boolean)policyGrpMap.get("isModify");
            Long collectionId = null;
            // getConfigProps throws IllegalStateException on any failure. That ends the
            // association with status false before any collection request is sent, so a bad group
            // id or a missing "scheduler" changes nothing in the database.
            Properties cfgProps = getConfigProps(customerID, policyGrpMap,dcuser.getUserID(),dcuser.getName(), isModify);
            cfgProps.put("deployAction", action);
            // Stored as an Integer after getConfigProps returns, because getConfigProps does not
            // set "platform" itself.
            cfgProps.put("platform", Integer.parseInt((String)policyGrpMap.get("platform")));
            // This status chooses the request code on both paths: when it is 2, a create sends
            // code 2 and a modify sends code 4; for any other value a create sends 1 and a modify
            // sends 3.
            int status = SYMConfigUtil.getStatusFromAction(action);
            //creating collection
            Properties collProps = null;
            // On create, the collection request comes first, because its returned properties
            // supply the new collectionId that is read in the else branch below. A null isModify
            // throws here during unboxing.
            if (!isModify) {
                if(status == 2) {
                    collProps = new ConfigRequestHandler().handleRequest(2, cfgProps);
                }
                else {
                    collProps = new ConfigRequestHandler().handleRequest(1, cfgProps);
                }
            }

            //cg related details
            Long groupid = Long.parseLong((String)policyGrpMap.get("customGroup"));
            String groupName = SWPkgAutoUpdateHandler.getInstance().getCustomGroupNameByCGId(groupid);

            // The group category decides which computers are targeted. Category 2 leaves the list
            // empty, category 10 takes every managed computer of the customer (null group id), and
            // any other category takes only the members of this group and its associated groups.
            int groupCategory = CustomGroupingHandler.getCustomGroupCategory(groupid);
            List<Long> resourceIds = new ArrayList<Long>();
            if(groupCategory != 2) {
                if(groupCategory == 10) {
                    resourceIds = getResourcesInCG(null, customerID);
                }
                else {
                    resourceIds = getResourcesInCG(groupid, customerID);
                }
                
            }
            // Modify path. The current task id is read first, because updateScheduleReport creates
            // a new schedule and removes this one only after the new one succeeds.
            if (isModify) {
                Long taskId = ComplianceUtil.getTaskIdForCG(groupid);

                // The request map has "isModify" set to true here, so only the
                // PolicyGrpToCustomGrpRel rows are deleted. The PoliciesCustomGroup row is kept
                // and then updated by addPolicyGrpToCGDetailsToDB.
                deletePolicyGrpToCGDetailsFromDB(policyGrpMap);
                // On modify, the collection id comes from the request as a numeric String rather
                // than from a handler response.
                collectionId = Long.valueOf((String)policyGrpMap.get("collectionId"));
                //adding all the policies assoc to group policy to db here
                addPolicyGrpToCGDetailsToDB(customerID,policyGrpMap,collectionId,dcuser);
                //creating the scheduler details
                updateScheduleReport(taskId,groupid,policyGrpMap,dcuser,customerID);
                // Resetting the last scan time of the collection
                ComplianceUtil.getInstance().resetLastScanTimeOfColln(collectionId);
                // The modify request goes out last, after the relation rows, the schedule and the
                // last scan time are updated. Its returned properties become collProps for the
                // alert step below.
                if(status == 2) {
                    collProps = new ConfigRequestHandler().handleRequest(4, cfgProps);
                }
                else {
                    collProps = new ConfigRequestHandler().handleRequest(3, cfgProps);
                }
            } else {
                // Reads the id the create request returned. If the handler returned no properties,
                // this throws NullPointerException and the result becomes status false.
                collectionId = (Long) collProps.get("collectionId");

                //adding all the policies assoc to group policy to db here
                addPolicyGrpToCGDetailsToDB(customerID,policyGrpMap,collectionId,dcuser);
                //creating the scheduler details
                Map schedulerResponse = addSchedulerDetails(policyGrpMap, groupid ,dcuser,customerID);
                // addSchedulerDetails catches its own errors and then returns a map without
                // "status". This check turns that silent failure into an exception. By this point
                // the collection and the relation rows already exist.
                if (!Boolean.TRUE.equals(schedulerResponse.get("status"))) {
                    throw new IllegalStateException("Scheduler details could not be added");
                }
                // Targets are added only on create. Each resource is then marked with the scan
                // status values shown; with an empty list, as for group category 2, nothing is
                // added or marked.
                TargetsUpdateUtilNew.addTargetsToCollection(collectionId, resourceIds);
                for (Long resourceid : resourceIds) {
                    ComplianceUtil.getInstance().updateClientScanStatus(collectionId, resourceid, -1, 303, "Yet To Scan", null);
                }
            }

            // A fresh ConfigCollection carries only the notification settings from the request. It
            // is used only when configCategory is 1, together with collProps.
            ConfigCollection collectionObj = new ConfigCollection();
            setNotificationProperties(collectionObj,policyGrpMap);
            if(configCategory == 1) {
                // Properties rejects null values, so a null customerID throws here and the result
                // becomes status false.
                collProps.put("customerID", customerID);
                collProps.put("isComplianceAlert", true);
                cfgUtil.constructConfigAlerts(collectionObj, collProps);
            }
            // On success the id is returned as a String, e.g. collectionId 1234 gives "1234".
            if(collectionId != null) {
                returnMap.put("status", true);
                returnMap.put("collectionId", collectionId.toString());
            }else{
                returnMap.put("status", false);
            }
            // A null action throws here, or earlier in getStatusFromAction, and ends in status
            // false. Only the exact, case-sensitive value "ApplyNow" queues an immediate agent
            // request.
            if (action.equals("ApplyNow")){

                // The path is the collection's folder followed by "\collection.xml" with a
                // backslash separator. It is sent as the only AgentRequestParams row, with
                // parameter id 1.
                String collectionPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
                collectionPath += "\\collection.xml";
                DataObject requestDO = SyMUtil.getPersistence().constructDataObject();
                Row paramRow = new Row("AgentRequestParams");
                paramRow.set("PARAM_VALUE", collectionPath);
                paramRow.set("AGENT_REQUEST_PARAM_ID", Integer.valueOf(1));
                paramRow.set("PARAM_NAME", "COLLECTION_PATH");
                requestDO.addRow(paramRow);
                // The request key ties the agent request to the collection; collection 1234 gives
                // "Collection:1234".
                String reqKey = "Collection:" + collectionId;
                // An empty platform list is passed to getComputersForCG.
                List<Integer> platformIDList = new ArrayList();
                // HashMap.get returns null when the cache holds no version for this collection,
                // and that null is then passed on as the master metadata version.
                HashMap masterMetaDataMap = (HashMap) ApiFactory.getCacheAccessAPI().getCache("COLLECTION_MASTER_DATA_VERSION", 2);
                Long masterMetaDataVersion = (Long) masterMetaDataMap.get(collectionId);
                List computers = ComplianceUtil.getInstance().getComputersForCG(groupid, platformIDList);
                Integer platFormID = CollectionUtil.getCollectionPlatForm(collectionId);
                // Request type 2002 is the same value that createConfigDataDO stores as CONFIG_ID.
                AgentRequestHandler.getInstance().createAndAddAgentRequest(2002, requestDO, computers, reqKey, masterMetaDataVersion, platFormID);

                // The cooling period and the requesting user are cached under the group id;
                // dissociatePolicyGrp removes this entry.
                int coolingPeriod = DCApiFactoryProvider.getComplianceScanUtilAPI().getScanAllCoolingPeriod();

                Long userId = dcuser.getUserID();

                DCApiFactoryProvider.getComplianceScanUtilAPI().addCacheEntry(coolingPeriod, groupid, userId);


            }
        }
        catch (Exception ex){
            returnMap.put("status", false);
            logger.log(Level.WARNING, "Exception while associating policy grp :", ex);
        }
        return returnMap;
    }

    /**
     * Missing keys fall back to the defaults: notifications off, an empty email, and 6 for both
     * the duration and the enabled days. Numeric values may be an Integer or a String, because
     * toString is parsed; for example 3 and "3" both give 3, while "abc" throws
     * NumberFormatException, which this method does not catch. The mobile user id list is cast
     * without a check, so it must be an ArrayList.
     */
    public void setNotificationProperties(ConfigCollection collnObj,Map configFieldsMap){
        collnObj.enableEmailNotify = configFieldsMap.get("enableNotification") == null ? false : (Boolean) configFieldsMap.get("enableNotification");
        collnObj.email = configFieldsMap.get("email") == null ? "" : (String) configFieldsMap.get("email");
        collnObj.emailDuration = configFieldsMap.get("notificationDuration") == null ? 6 : Integer.parseInt(configFieldsMap.get("notificationDuration").toString());
        collnObj.emailEnabledDays = configFieldsMap.get("notificationEnabledDays") == null ? 6 : Integer.parseInt(configFieldsMap.get("notificationEnabledDays").toString());

        if (configFieldsMap.get("enableMobileNotificationForUserIDs") != null){
            collnObj.enableMobNotifyForUserIds = (ArrayList<Long>) configFieldsMap.get("enableMobileNotificationForUserIDs");
        }else {
            collnObj.enableMobNotifyForUserIds = new ArrayList<>();
        }
        logger.log(Level.INFO, "Notification props of the configuration has been set");

    }

    /**
     * Creates the scan schedule and links its task to the group in TaskToPoliciesCustomGroupRel.
     * On any failure the error is logged and the returned map is empty, because every entry is put
     * only after the insert succeeds. Callers therefore test for Boolean.TRUE under "status".
     */
    public Map addSchedulerDetails(Map policyGrpMap,Long grpResourceId, DCUser dcUser,Long customerID){
        HashMap responseMap = new HashMap();
        try{
            // setNewScheduler rewrites list values in this nested map in place, so the caller's
            // request map is changed too.
            Map<String, String> schedulerMap = (Map<String, String>) policyGrpMap.get("scheduler");
            String owner = dcUser.getName();
            String reportName = "ComplianceScheduler";
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), grpResourceId, QueryConstants.EQUAL);
            DataObject dataObject1 = DataAccess.get("Resource", criteria);
            if(!dataObject1.isEmpty()){
                Row row = dataObject1.getRow("Resource");
                String cgName = (String) row.get("NAME");
                // With a Resource row named "Finance" the report name becomes
                // "Finance_ComplianceScheduler". When no row matches, the plain
                // "ComplianceScheduler" is used.
                reportName = cgName + "_" + reportName;
            }
            // The schedule is created before the relation row is inserted. If DataAccess.add then
            // fails, the schedule exists with no TaskToPoliciesCustomGroupRel row, and the map
            // comes back empty.
            Long taskID = setNewScheduler(schedulerMap,reportName,dcUser.getName(),customerID);
            DataObject dataObject =  new WritableDataObject();
            Row taskTCGRow = new Row("TaskToPoliciesCustomGroupRel");
            taskTCGRow.set("TASK_ID",taskID);
            taskTCGRow.set("GROUP_RESOURCE_ID", grpResourceId);
            dataObject.addRow(taskTCGRow);
            DataAccess.add(dataObject);

            responseMap.put("taskID", taskID.toString());
            responseMap.put("reportName", reportName);
            responseMap.put("owner", owner);
            responseMap.put("status",true);
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception while adding scheduler details :", ex);
        }
        return responseMap;
    }

    /**
     * Flattens list-valued fields into comma-joined Strings before the map is turned into JSON;
     * for example, daysOfWeek ["1","3","5"] becomes "1,3,5". A null scheduleType throws
     * NullPointerException. The list elements must be Strings, or the joining collector throws
     * ClassCastException.
     */
    public Long setNewScheduler(Map schedulerMap,String reportName ,String owner,Long customerID){

        String scheduleType = (String) schedulerMap.get("scheduleType");
        if (scheduleType.equals("Weekly")) {
            String daysOfWeek = ((ArrayList<String>) schedulerMap.get("daysOfWeek")).stream()
                    .collect(Collectors.joining(",")).toString();
            // Map.replace changes the value only when the key already exists, which it does here
            // because it was just read.
            schedulerMap.replace("daysOfWeek", daysOfWeek);
        } else if (scheduleType.equals("Monthly")) {

            String monthsList = ((ArrayList<String>) schedulerMap.get("monthsList")).stream()
                    .collect(Collectors.joining(",")).toString();
            schedulerMap.replace("monthsList", monthsList);

            // On a Monthly schedule, monthlyWeekNum is joined only when monthlyPerform is
            // "WeekDay". Otherwise it is left as it came in.
            if (schedulerMap.get("monthlyPerform").equals("WeekDay")) {
                String monthlyWeekNum = ((ArrayList<String>) schedulerMap.get("monthlyWeekNum")).stream()
                        .collect(Collectors.joining(",")).toString();
                schedulerMap.replace("monthlyWeekNum", monthlyWeekNum);

            }
        }

        // The JSON is built from the map after flattening, and the requesting user's time zone id
        // is added under "taskTimeZone".
        JSONObject scheduler = new JSONObject(schedulerMap);
        scheduler.put("taskTimeZone", ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID());

        String workFlowName = "ComplianceScanSchedule";
        String className = "com.adventnet.sym.webclient.reports.schedulereport.ScheduleReportTask";
        // The schedule name gets the current milliseconds as a suffix, so two calls in the same
        // millisecond get the same name.
        String scheduleName = "ComplianceScanSchedule_" + System.currentTimeMillis();
        Integer optType = 20001;
        String operation = optType.toString();


        // The returned id becomes the TASK_ID that addSchedulerDetails stores for the group.
        return ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(scheduler, operation, reportName, scheduleName, workFlowName, className, null, null, owner, customerID, null, true);
    }
    /**
     * Creates a new compliance scan schedule for the custom group and removes the schedule of the old task.
     *
     * @param taskID
     * @param grpResourceId
     * @param scheduleReport
     * @param dcUser
     * @param customerID
     * @return the scheduler details map
     */
    public Map updateScheduleReport(Long taskID,Long grpResourceId,Map scheduleReport, DCUser dcUser,Long customerID) throws DCAPIException{

        // The new schedule is created first. When that fails, "status" is absent, so no event is
        // logged and the old task's schedule is kept rather than removed.
        Map responseMap = addSchedulerDetails(scheduleReport,grpResourceId,dcUser,customerID);
        String srModified = "vmp.compliance.compliance_schedule_modified";
        if(Boolean.TRUE.equals(responseMap.get("status"))){
            DCEventLogUtil.getInstance().addEvent(14069, (String)responseMap.get("owner"), null, srModified, responseMap.get("reportName"), true, customerID);
            SchedulerInfo.getInstance().removeScheduleForTask(taskID);
        }
        return responseMap;
    }

    /**
     * Builds the same collection and filter data objects as getConfigProps, but with action 63 and
     * without policy or scheduler entries. It logs errors instead of throwing, and then returns
     * the properties filled so far.
     */
    private static Properties getDeleteConfigProps(Long customerId, Map policyGrpDetails, Long userId, String userName) {
        Properties cfgProps = new Properties();
        try {
            Long groupid = Long.parseLong((String)policyGrpDetails.get("customGroup"));
            int configType = 1;
            DataObject collectionDO = createCollectionDO(customerId, groupid, configType);
            cfgProps.put("collectionDO", collectionDO);
            Hashtable cgProps = CustomGroupingHandler.getResourceProperties(groupid);
            ArrayList filteDoList = (ArrayList) getTargetDOList(groupid);
            cfgProps.put("filterDOList", filteDoList);
            String groupName = (String) cgProps.get("NAME");
            Integer groupType = (Integer) cgProps.get("GROUP_TYPE");

            cfgProps.put("userID", userId);
            cfgProps.put("userName", userName);

            cfgProps.put("isComplianceBasedConfig", Boolean.TRUE);
            cfgProps.put("actionToPerform", 63);
            // Here the collection id is cast as a Long rather than parsed. A String value throws
            // ClassCastException, and a missing one throws on put because Properties rejects null;
            // both are caught and stop the fill at this point.
            Long collectionId = (Long) policyGrpDetails.get("collectionId");
            cfgProps.put("collectionId", collectionId);
            cfgProps.put("time", SyMUtil.getCurrentTime());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getConfigProps :", ex);
        }
        return cfgProps;
    }
    /**
     * It will return the Properties which are passed to the handleRequest() in ConfigRequestHandler for configuration creation
     *
     * @param customerId
     * @param policyGrpDetails
     * @param userId
     * @param userName
     * @param isModify
     * @return
     */
    private static Properties getConfigProps(Long customerId, Map policyGrpDetails, Long userId, String userName,boolean isModify) {
        // Properties is a Hashtable and rejects null values. A missing "scheduler" or
        // "compliancePolicies" makes a put throw, and the catch then logs it and throws.
        Properties cfgProps = new Properties();
        try {
            // The group id must be a numeric String; a missing or non-numeric value ends the build
            // through the catch below.
            Long groupid = Long.parseLong((String)policyGrpDetails.get("customGroup"));
            int configType = 1;
            // configType is fixed at 1 and becomes COLLECTION_TYPE of the collection row.
            DataObject collectionDO = createCollectionDO(customerId, groupid, configType);
            cfgProps.put("collectionDO", collectionDO);
            Hashtable cgProps = CustomGroupingHandler.getResourceProperties(groupid);
            ArrayList filteDoList = (ArrayList) getTargetDOList(groupid);
            cfgProps.put("filterDOList", filteDoList);
            String groupName = (String) cgProps.get("NAME");
            // The group's GROUP_TYPE is passed to createPolicyGrpDO as its configType and ends up
            // as CONFIG_TYPE of the ConfigData row. A missing value throws NullPointerException
            // during unboxing.
            Integer groupType = (Integer) cgProps.get("GROUP_TYPE");

            ArrayList policyGrpArr = (ArrayList) policyGrpDetails.get("compliancePolicies");
            HashMap scheduler = (HashMap) policyGrpDetails.get("scheduler");
            // createPolicyGrpDO returns null on failure. That null makes the put below throw, so
            // the failure surfaces as IllegalStateException.
            List<Object[]> configDoList = createPolicyGrpDO(policyGrpArr, groupType, groupName);
            cfgProps.put("configDOList", configDoList);
            cfgProps.put("compliancePolicies", policyGrpArr);
            cfgProps.put("scheduler", scheduler);

            cfgProps.put("userID", userId);
            cfgProps.put("userName", userName);

            cfgProps.put("isComplianceBasedConfig", Boolean.TRUE);
            // Creation and modify properties use action 2; the delete properties in
            // getDeleteConfigProps use 63.
            cfgProps.put("actionToPerform", 2);
            if (isModify) {
                // collectionId and time are added only on modify. A create carries neither, and
                // the handler's response supplies the new id.
                Long collectionId = Long.parseLong((String)policyGrpDetails.get("collectionId"));
                cfgProps.put("collectionId", collectionId);
                cfgProps.put("time", SyMUtil.getCurrentTime());
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getConfigProps :", ex);
            throw new IllegalStateException("Unable to build configuration properties", ex);
        }
        return cfgProps;
    }

    /**
     * The list always holds exactly one entry, the config data object paired with 0, whatever
     * policyGrpArr contains. On failure the error is logged and null is returned.
     */
    public static List<Object[]> createPolicyGrpDO(ArrayList policyGrpArr, int configType, String groupName) {
        List<Object[]> configDOList = null;
        DataObject configDO = null;
        try {
            configDO = createConfigDataDO(configType, groupName);
            configDOList = new ArrayList();
            Object[] configObj = new Object[2];
            configObj[0] = configDO;
            configObj[1] = 0;
            configDOList.add(configObj);
        } catch (Exception e) {
            logger.log(Level.WARNING, "createSWPackageDO - Multiple package addition........." + e);
        }
        return configDOList;
    }

    /**
     * Builds a ConfigData row with CONFIG_ID 2002 and a label made from the group name, e.g.
     * "Compliance_Finance". It also builds a ConfigDataStatus row with status 9. Creation and
     * modified times share one timestamp.
     */
    public static DataObject createConfigDataDO(int configType, String groupName) throws SyMException {
        String description = "Compliance scan";
        int status = 9;
        long time = System.currentTimeMillis();
        Row configDataRow = new Row("ConfigData");
        configDataRow.set("CONFIG_ID", Integer.valueOf(2002));
        configDataRow.set("LABEL", "Compliance_" + groupName);
        configDataRow.set("CREATION_TIME", Long.valueOf(time));
        configDataRow.set("MODIFIED_TIME", Long.valueOf(time));
        configDataRow.set("DESCRIPTION", description);
        configDataRow.set("CONFIG_TYPE", Integer.valueOf(configType));

        Row configDataStatusRow = new Row("ConfigDataStatus");
        // The status row takes CONFIG_DATA_ID from the config row, so both refer to the same
        // record when they are added together.
        configDataStatusRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        configDataStatusRow.set("CONFIG_STATUS", Integer.valueOf(status));
        try {
            DataObject configDO = DataAccess.constructDataObject();
            configDO.addRow(configDataRow);
            configDO.addRow(configDataStatusRow);
            return configDO;
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Caught exception while constructing ConfigData instance.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Builds six rows that share the collection row's COLLECTION_ID, plus a seventh,
     * CollnToCustomerRel, when customerID is non-null. The name is "Compliance_" followed by the
     * group NAME; a group without NAME throws NullPointerException at toString.
     */
    private static DataObject createCollectionDO(Long customerID, Long custGrpid, int configType) throws SyMException {
        String description = "SCAP Policies";
        logger.log(Level.FINEST, "Configuration Type found {0}", new Object[] { Integer.valueOf(1) });
        Hashtable cgTable = CustomGroupingHandler.getResourceProperties(custGrpid);
        String collnName = "Compliance_" + cgTable.get("NAME").toString();
        long time = System.currentTimeMillis();
        Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_NAME", collnName);
        collectionRow.set("CREATION_TIME", new Long(time));
        collectionRow.set("MODIFIED_TIME", new Long(time));
        collectionRow.set("IS_SINGLE_CONFIG", Boolean.FALSE);
        collectionRow.set("DESCRIPTION", description);
        collectionRow.set("COLLECTION_TYPE", Integer.valueOf(configType));
        collectionRow.set("PLATFORM_ID", Integer.valueOf(1));
        collectionRow.set("IS_CONFIG_COLLECTION", Boolean.FALSE);
        collectionRow.set("APPLY_TYPE", Integer.valueOf(1));
        logger.log(Level.FINEST, "Collection row constructed...");

        Row collectionStatus = new Row("CollectionStatus");
        collectionStatus.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionStatus.set("STATUS", Integer.valueOf(2));
        logger.log(Level.FINEST, "CollectionStatus row constructed...");

        Row collnVersionData = new Row("CollectionVersion");
        collnVersionData.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        // The version is the creation time in whole seconds, cast to int; for example, 5,000 ms
        // gives version 5. VERSION and TARGET_VERSION start equal.
        collnVersionData.set("VERSION", Integer.valueOf((int)(time / 1000L)));
        collnVersionData.set("TARGET_VERSION", Integer.valueOf((int)(time / 1000L)));
        logger.log(Level.INFO, "DBG:: CollectionVersion row constructed!");

        Row schExecutionRow = new Row("CollSchExecution");
        schExecutionRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        schExecutionRow.set("SCHEDULE_ENABLE", new Integer(1));
        schExecutionRow.set("EXECUTION_OPTION", new Integer(3));

        Row activePeriodRow = new Row("CollnActivePeriod");
        activePeriodRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));

        // The customer row is built in every case, but it is filled and added only when customerID
        // is non-null. A null customer therefore yields a collection without a customer link.
        Row collnToCustomer = new Row("CollnToCustomerRel");
        if (customerID != null) {
            collnToCustomer.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
            collnToCustomer.set("CUSTOMER_ID", new Long(customerID.longValue()));
            logger.log(Level.FINEST, "CollnToCustomerRel row constructed...");
        }
        // Whether the repair window is enabled comes from ConfigUtil for the value 1901 and is
        // stored on the collection.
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
            return collectionDO;
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Caught exception while constructing Collection instance.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Builds one filter data object for the group and returns it paired with Integer 1 in a
     * one-entry list. The filter Hashtable rejects null values, so a group without DOMAIN_NAME
     * throws NullPointerException when environmentValue is put. That error propagates, and
     * getConfigProps rethrows it as IllegalStateException.
     */
    private static List getTargetDOList(Long groupResoureId) throws Exception {
        List filterDOList = new ArrayList();
        Hashtable<Serializable, Serializable> filters = new Hashtable<Serializable, Serializable>();

        Properties cgProps = setCustomGroupProps(groupResoureId);

        filters.put("isTechMappedwithCG", Boolean.FALSE);
        filters.put("isTechMappedwithRO", Boolean.FALSE);
        // Key 100 holds the vector of filter components. If setCustomGroupProps failed and
        // returned empty properties, getValLogicType throws while unboxing environmentType.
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
        filterObj[1] = Integer.valueOf(1);
        filterDOList.add(filterObj);
        logger.log(Level.FINEST, "Constructed Filter DO list.");
        return filterDOList;
    }
    /**
     * Maps GROUP_CATEGORY to an environment type: 1 or 5 gives 11, 2 gives 12, and any other value
     * gives 10; for example, category 5 gives 11. A null category or a null NAME or DOMAIN_NAME
     * throws. That error is logged, and the properties filled so far are returned.
     */
    public static Properties setCustomGroupProps(Long group_resource_id) {
        Properties props = new Properties();
        try {
            Hashtable cgProps = CustomGroupingHandler.getResourceProperties(group_resource_id);
            Integer group_category = (Integer)cgProps.get("GROUP_CATEGORY");
            int environmentType = 10;
            if ((group_category.intValue() == 1) || (group_category.intValue() == 5)) {
                environmentType = 11;
            } else if (group_category.intValue() == 2) {
                environmentType = 12;
            }
            props.put("includeValue", cgProps.get("NAME"));
            props.put("environmentType", environmentType);
            // The group id is stored as the DN value, so callers get one DN entry per group, e.g.
            // "42".
            props.put("includeValueDN", group_resource_id.toString());
            props.put("environmentValue", cgProps.get("DOMAIN_NAME"));
            props.put("includeType_i18n", "CustomGroup");
            props.put("includeType", "CustomGroup");
            props.put("techSelectedCG", "");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while setValidationLogicForm .", ex);
        }
        return props;
    }
    @SuppressWarnings("unchecked")
    private static Vector<FilterComponent> getValLogicType(Properties cgProps) throws Exception {
        Vector<FilterComponent>  typeVec = new Vector();
        String nameSpace = (String)cgProps.get("environmentValue");
        int typeOfEnv = ((Integer)cgProps.get("environmentType")).intValue();
        String includeType = (String)cgProps.get("includeType");
        String includeValue = (String)cgProps.get("includeValue");
        String includeValueDN = (String)cgProps.get("includeValueDN");
        if ((includeValue.equals("")) || (includeType.equals(""))) {
            logger.log(Level.FINEST, "Target value is empty.");
            return typeVec;
        }
        // When no DN is given, it is derived from the values, with commas replaced by semicolons;
        // for example, "A,B" gives "A;B". Each value then pairs with the DN at the same index.
        if (includeValueDN.equals("")) {
            includeValueDN = includeValue.replaceAll(",", ";");
        }
        logger.log(Level.FINEST, "Target includeType - {0} ; includeValue - {1} ; includeValueDN - {1}", new Object[] { includeType, includeValue, includeValueDN });
        String[] valueST = includeValue.split(",");
        String[] dnValueST = includeValueDN.split(";");
        String includeValueNS = "VEMBU";
        if (includeType.equalsIgnoreCase("CustomGroup")) {
            for (int i = 0; i < valueST.length; i++) {
                if ((dnValueST != null) && (dnValueST.length > i)) {
                    if (!includeType.equalsIgnoreCase("Branch")) {
                        includeValue = valueST[i].trim();
                        includeValueDN = dnValueST[i];
                    }
                }
                // Every component takes the environment namespace from the properties, so the
                // initial "VEMBU" value is never passed to createFilterComponent.
                includeValueNS = nameSpace;
                logger.log(Level.FINEST, "Target includeType - {0} ; includeValue - {1} ; includeValueDN - {2} ; includeValueNS - {3} ", new Object[] { includeType, includeValue, includeValueDN, includeValueNS });

                FilterComponent fct = FilterUtil.createFilterComponent(includeType, includeValue, includeValueDN, includeValueNS);
                // Each component's filter index is its position in the vector, starting at 0.
                fct.setFilterIndex(typeVec.size());
                typeVec.add(fct);
            }
        }
        logger.log(Level.FINEST, "Target type vector created :" + typeVec);
        return typeVec;
    }

    /**
     * Deletes the group's PolicyGrpToCustomGrpRel rows, and also its PoliciesCustomGroup row
     * unless "isModify" is true. An empty or missing "customGroup" raises DCAPIException. That
     * error, like any other here, is only logged, so callers cannot tell whether the delete ran.
     */
    public void deletePolicyGrpToCGDetailsFromDB(Map policyGrpMap){
        try {
            String customGroupIDStr = (String) policyGrpMap.get("customGroup");
            if(customGroupIDStr == null || customGroupIDStr.equals("")){
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "CustomGroup is empty");
            }
            Long customGroupId = Long.valueOf(customGroupIDStr);
            Criteria crt = new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL);
            DataAccess.delete(crt);
            Boolean isModify = (Boolean) policyGrpMap.get("isModify");
            if(isModify == null || !isModify) {
                crt = new Criteria(Column.getColumn("PoliciesCustomGroup", "GROUP_RESOURCE_ID"), customGroupId, QueryConstants.EQUAL);
                DataAccess.delete(crt);
            }
        } catch (Exception ee){
            logger.log(Level.WARNING, "Exception while deleting policy group to cg details from db :", ee);
        }
    }

    /**
     * Each entry in "compliancePolicies" is a HashMap with a numeric String "id". Existing
     * relation rows get a new USER_ID and UPDATED_TIME, and missing ones are inserted. All
     * changes, together with the PoliciesCustomGroup row, are written by the single
     * DataAccess.update at the end. Errors are logged and rethrown.
     */
    public void addPolicyGrpToCGDetailsToDB(Long customerID,Map policyGrpMap, Long collectionId, DCUser dcUser){

    try {
        // A missing "compliancePolicies" throws at size(), which ends in RuntimeException. An
        // empty list writes only the PoliciesCustomGroup row.
        ArrayList compliancePolicies = (ArrayList) policyGrpMap.get("compliancePolicies");
        String customGroupIDStr = (String) policyGrpMap.get("customGroup");
        if(customGroupIDStr == null || customGroupIDStr.equals("")){
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "CustomGroup is empty");
        }
        Long customGroupId = Long.valueOf(customGroupIDStr);
        DataObject dataObject = new WritableDataObject();
        for (int i = 0; i < compliancePolicies.size(); i++) {
            String policyGrpIdStr = (String) ((HashMap) compliancePolicies.get(i)).get("id");
            Long policyGrpId = Long.valueOf(policyGrpIdStr);
            // A relation row is matched by group, policy and customer together. The same policy
            // for another customer therefore produces a new row rather than an update.
            Criteria criteria = new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"),
                    customGroupId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID"),
                    policyGrpId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "CUSTOMER_ID"),
                    customerID, QueryConstants.EQUAL));
            Persistence persistence = SyMUtil.getPersistence();
            Long currentTime = System.currentTimeMillis();
            DataObject dataObject1 = persistence.get("PolicyGrpToCustomGrpRel", criteria);
            if (!dataObject1.isEmpty()) {
                Row row = dataObject1.getRow("PolicyGrpToCustomGrpRel");
                row.set("USER_ID", dcUser.getUserID());
                row.set("UPDATED_TIME", currentTime);
                dataObject1.updateRow(row);
                // While the accumulator is still empty, it is replaced by the fetched object,
                // which keeps the fetched rows and their update state. Once rows have been added,
                // later fetched objects are merged into it.
                if (dataObject.isEmpty()) {
                    dataObject = dataObject1;
                } else {
                    dataObject.merge(dataObject1);
                }
            } else {
                Row row = new Row("PolicyGrpToCustomGrpRel");
                row.set("POLICY_GRP_ID", policyGrpId);
                row.set("GROUP_RESOURCE_ID", customGroupId);
                row.set("CUSTOMER_ID", customerID);
                row.set("UPDATED_TIME", currentTime);
                row.set("USER_ID", dcUser.getUserID());
                dataObject.addRow(row);
            }
        }
        Criteria criteria = new Criteria(Column.getColumn("PoliciesCustomGroup", "GROUP_RESOURCE_ID"), customGroupId,
                QueryConstants.EQUAL);
        Long currentTime = System.currentTimeMillis();
        DataObject dataObject2 = SyMUtil.getPersistence().get("PoliciesCustomGroup", criteria);
        if (!dataObject2.isEmpty()) {
            Row customGrpRow = dataObject2.getRow("PoliciesCustomGroup");
            customGrpRow.set("LAST_MODIFIED_BY", dcUser.getUserID());
            customGrpRow.set("UPDATED_TIME", currentTime);
            dataObject2.updateRow(customGrpRow);
            if (dataObject.isEmpty()) {
                dataObject = dataObject2;
            } else {
                dataObject.merge(dataObject2);
            }
        } else {
            Row customGrpRow = new Row("PoliciesCustomGroup");
            customGrpRow.set("GROUP_RESOURCE_ID", customGroupId);
            // COLLECTION_ID is set only when the row is inserted. An existing PoliciesCustomGroup
            // row keeps its original collection id on modify.
            customGrpRow.set("COLLECTION_ID", collectionId);
            customGrpRow.set("CREATION_TIME", currentTime);
            customGrpRow.set("UPDATED_TIME", currentTime);
            customGrpRow.set("CREATED_BY", dcUser.getUserID());
            customGrpRow.set("LAST_MODIFIED_BY", dcUser.getUserID());
            dataObject.addRow(customGrpRow);
        }
        // All inserts and updates are written by this one call, so a failure here leaves none of
        // them written.
        DataAccess.update(dataObject);
     }catch (Exception e){
         logger.log(Level.WARNING, "Exception while adding policy group to dc detilas to db :", e);
         throw new RuntimeException(e);
     }
    }
    /**
     * Returns the ids of managed computers of the customer that have MANAGED_STATUS 61 and pass
     * the Linux criteria from PatchUtil. When grpResId is non-null, only members of the group or
     * of any of its associated groups are kept. On error, the exception is logged and the ids
     * collected so far are returned, which may be an empty list.
     */
    public static List<Long> getResourcesInCG(Long grpResId, Long customerId) {
        ArrayList<Long> affectedResources = new ArrayList<Long>();
        try {
            SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ManagedComputer"));
            Join resJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(resJoin);
            selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            // All joins are inner joins, so a computer without Computer or OSFamily rows is left
            // out.
            selectQuery.addJoin(new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" },
                    new String[] { "OSFAMILY_ID" }, Join.INNER_JOIN));

            if (grpResId != null) {
                Set groupIdSet = PatchUtils.getAllAssociatedGroupId(grpResId);
                // The IN criterion matches membership in any group id of the associated set, so
                // one computer can be returned once per group.
                Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),
                        groupIdSet.toArray(), QueryConstants.IN);
                Criteria joincriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),
                        Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), QueryConstants.EQUAL)
                        .and(cgCriteria);
                Join cgJoin = new Join("Resource", "CustomGroupMemberRel", joincriteria, Join.INNER_JOIN);
                selectQuery.addJoin(cgJoin);
            }

            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId,
                    QueryConstants.EQUAL);
            criteria = criteria.and(
                    new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
            criteria = PatchUtil.getInstance().setLinuxCriteria(criteria);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            Persistence perAPI = SyMUtil.getPersistence();
            DataObject dobj = perAPI.get(selectQuery);
            if (!dobj.isEmpty()) {
                Iterator it = dobj.getRows("ManagedComputer");
                while (it.hasNext()) {
                    Row resRow = (Row) it.next();
                    Long resourceId = (Long) resRow.get("RESOURCE_ID");
                    // The contains check drops such repeats; a computer in three associated groups
                    // is added once.
                    if (!affectedResources.contains(resourceId)) {
                        affectedResources.add(resourceId);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getResourceInCG :", ex);
        }
        return affectedResources;
    }
}
