/*
 * Turns device alert requests into compliance profile calls on a ComplianceFacade and reads alert
 * event counts from the database. Add and modify serialize the model to JSON, rename the identity
 * keys to snake_case and tag profile_type 13 before calling the facade. After that they hand group
 * ids to the private associate helper, and modify calls the dissociate helper first. When no
 * groups are given, the customer's all-managed-mobile-device group is used instead.
 * getAlertEventCount builds one joined query over rule status history and counts distinct history
 * rows for each alert type.
 */
package com.me.mdm.server.profiles.api.service;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.mdm.server.compliance.ComplianceFacade;
import com.me.mdm.server.customgroup.AllManagedDeviceGroupHandler;
import com.me.mdm.server.profiles.api.model.DeviceAlertEmailIdsModel;
import com.me.mdm.server.profiles.api.model.DeviceAlertGroupDetailsModel;
import com.me.mdm.server.profiles.api.model.DeviceAlertsEventCountModel;
import com.me.mdm.server.profiles.api.model.DeviceAlertsListModel;
import com.me.mdm.server.profiles.api.model.DeviceAlertsModel;
import com.me.mdm.server.profiles.api.model.DeviceAlertsPolicyModel;
import com.me.mdm.server.util.CalendarUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state besides the facade, so every method takes its customer, user and ids
 * from its arguments or from the model it is given.
 */
public class DeviceAlertsService
{
    /**
     * Static and shared by all instances, and used only by the two group helpers, which log a
     * failure and then rethrow it.
     */
    protected static Logger logger = Logger.getLogger("MDMDeviceComplianceLogger");

    /**
     * Each service instance makes its own facade at construction, and every profile add, read,
     * list, modify, delete and group change goes through it.
     */
    ComplianceFacade complianceFacade = new ComplianceFacade();

    /**
     * Adds device alert profile with respective policies, action during device alerts and ties the compliance to device groups
     *
     * @param deviceAlertsModel
    * @return DeviceAlertsModel
     * @throws Exception
     */
    public DeviceAlertsModel addDeviceAlertProfile(DeviceAlertsModel deviceAlertsModel) throws Exception
    {
        //Getting JSON from DeviceAlertsModel for addComplianceProfile parameter
        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson writes the model with its own property names, so the camelCase identity keys are
        // taken out and put back as user_id and customer_id.
        JSONObject alertProfileJson = new JSONObject(objectMapper.writeValueAsString(deviceAlertsModel));
        alertProfileJson.remove("userId");
        alertProfileJson.remove("customerId");
        alertProfileJson.put("user_id", deviceAlertsModel.getUserId());
        alertProfileJson.put("customer_id", deviceAlertsModel.getCustomerId());
        alertProfileJson.put("profile_type", 13);

        //Adding compliance profile
        JSONObject alertJSON = complianceFacade.addComplianceProfile(alertProfileJson);
        // The new id must be stored on the model before the associate step runs, because
        // associateAlertsToGroupsOrDevices reads getComplianceId to build its request.
        deviceAlertsModel.setComplianceId(alertJSON.getLong("compliance_id"));

        List addGroupIds = new ArrayList();
        // Explicit groups are used as given. A null or empty list instead yields a single entry,
        // the customer's all-managed-mobile-device group id.
        if (deviceAlertsModel.getGroupIds() != null && !deviceAlertsModel.getGroupIds().isEmpty()) {
            addGroupIds.addAll(deviceAlertsModel.getGroupIdsAsList());
        } else {
            addGroupIds.add(new AllManagedDeviceGroupHandler().getAllDeviceGroup("ALL_MANAGED_MOBILE_DEVICE_GROUP", deviceAlertsModel.getCustomerId()));
        }
        // The associate helper reads only getAddGroupIds, so this list decides which groups get
        // the new profile.
        deviceAlertsModel.setAddGroupIds(addGroupIds);

        //Associating alerts to groups/devices
        associateAlertsToGroupsOrDevices(deviceAlertsModel);
        return deviceAlertsModel;
    }

    /**
     * Get complete details of device alert profile based on complaince id
     *
     * @param deviceAlertsModel
     * @param alertId
     * @return DeviceAlertsModel
     * @throws Exception
     */
    public DeviceAlertsModel getDeviceAlertProfile(DeviceAlertsModel deviceAlertsModel, Long alertId) throws Exception
    {
        //Getting JSON from DeviceAlertsModel for getComplianceProfile parameters
        ObjectMapper objectMapper = new ObjectMapper();
        // The lookup needs only the caller's identity and the compliance id. The model's other
        // fields are filled from the facade's answer below.
        JSONObject alertProfileJson = new JSONObject();
        alertProfileJson.put("user_id", deviceAlertsModel.getUserId());
        alertProfileJson.put("customer_id", deviceAlertsModel.getCustomerId());
        alertProfileJson.put("compliance_id", alertId);

        //Getting compliance profile details in JSON and modifying it to DeviceAlertsModel to return it back to controller
        alertProfileJson = complianceFacade.getComplianceProfile(alertProfileJson);
        Gson gson= new Gson();

        //Parsing alert policies and its action attributes
        JSONArray policiesJson = alertProfileJson.getJSONArray("policies");
        List<DeviceAlertEmailIdsModel> emailIdsModels = new ArrayList<>();
        List<DeviceAlertsPolicyModel> deviceAlertsPolicyModels = new ArrayList<DeviceAlertsPolicyModel>();
        // Each policy element is turned back into text and read by Jackson into a policy model.
        // The action lookup after the loop needs at least one policy, since getJSONObject(0)
        // throws a JSONException on an empty array.
        for(int i = 0; i< policiesJson.length(); i++){
            DeviceAlertsPolicyModel policyModel = objectMapper.readValue(policiesJson.get(i).toString(), DeviceAlertsPolicyModel.class);
            deviceAlertsPolicyModels.add(policyModel);
        }
        //Action attributes are read from the first policy only
        JSONObject actionAttribute = policiesJson.getJSONObject(0).getJSONObject("action").getJSONArray("action_attributes").getJSONObject(0);
        // Every entry of alert_email_ids becomes one email model. A missing key makes getJSONArray
        // throw rather than yield an empty list.
        JSONArray emailIds = actionAttribute.getJSONArray("alert_email_ids");
        for(int i = 0; i< emailIds.length(); i++){
            DeviceAlertEmailIdsModel emailIdsModel = objectMapper.readValue(emailIds.get(i).toString(), DeviceAlertEmailIdsModel.class);
            emailIdsModels.add(emailIdsModel);
        }
        deviceAlertsModel.setComplianceId(alertId);
        // optString with a null default leaves a missing name or description as null on the model
        // instead of an empty string.
        deviceAlertsModel.setComplianceName(alertProfileJson.optString("compliance_name", null));
        deviceAlertsModel.setDescription(alertProfileJson.optString("description", null));
        // getBoolean throws if alert_user is absent from the first action attribute, so the read
        // fails instead of defaulting.
        deviceAlertsModel.setAlertUser(actionAttribute.getBoolean("alert_user"));
        deviceAlertsModel.setPolicies(deviceAlertsPolicyModels);
        deviceAlertsModel.setDeviceAlertEmailIds(emailIdsModels);

        //Get associated groups for the profile id
        Map<Long, String> groupMaps = ProfileUtil.getInstance().getGroupsAssignedForProfile(alertId);
        //Removing the all-managed-mobile-devices group for display
        groupMaps.remove(new AllManagedDeviceGroupHandler().getAllDeviceGroup("ALL_MANAGED_MOBILE_DEVICE_GROUP", deviceAlertsModel.getCustomerId()));
        // Each remaining map entry becomes one group detail model holding its id and name. The
        // list order follows the map's iteration order.
        List<DeviceAlertGroupDetailsModel> groupIds = new ArrayList();
        for(Long key : groupMaps.keySet()) {
            DeviceAlertGroupDetailsModel groupDetailsModel = new DeviceAlertGroupDetailsModel();
            groupDetailsModel.setGroupId(key);
            groupDetailsModel.setGroupName(groupMaps.get(key));
            groupIds.add(groupDetailsModel);
        }
        deviceAlertsModel.setGroupIds(groupIds);
        return deviceAlertsModel;
    }

    /**
     * Get list of device alert profiles
     *
     * @param customerId
     * @return DeviceAlertsListModel
     * @throws Exception
     */
    public DeviceAlertsListModel getDeviceAlertsProfilesList(long customerId) throws Exception
    {
        DeviceAlertsListModel deviceAlertsListModel = new DeviceAlertsListModel();
        // The list is built entirely by the facade for the given customer. This method only wraps
        // it in the response model.
        deviceAlertsListModel.setDeviceAlerts(complianceFacade.getDeviceAlertsList(customerId));
        return deviceAlertsListModel;
    }

    /**
     * Modify the device alert profile details based on compliance id
     *
     * @param deviceAlertsModel
     * @param alertId
     * @throws Exception
     */
    public void modifyDeviceAlertProfile(DeviceAlertsModel deviceAlertsModel, Long alertId) throws Exception
    {
        //Getting JSON from DeviceAlertsModel for modifyComplianceProfile parameters
        ObjectMapper objectMapper = new ObjectMapper();
        // userName is also taken out and put back as user_name, because modify and its group
        // requests carry the user's name as well as the ids.
        JSONObject alertProfileJson = new JSONObject(objectMapper.writeValueAsString(deviceAlertsModel));
        alertProfileJson.remove("userId");
        alertProfileJson.remove("customerId");
        alertProfileJson.remove("userName");

        // Runs before any group or profile change. If it throws, nothing below runs and the stored
        // profile stays untouched.
        complianceFacade.isValidDeviceAlertProfile(alertId);

        alertProfileJson.put("user_name", deviceAlertsModel.getUserName());
        alertProfileJson.put("user_id", deviceAlertsModel.getUserId());
        alertProfileJson.put("customer_id", deviceAlertsModel.getCustomerId());
        alertProfileJson.put("profile_type", 13);
        alertProfileJson.put("compliance_id", alertId);
        // Setting the path id on the model makes both group helpers send this alertId, whatever
        // compliance id the request body held.
        deviceAlertsModel.setComplianceId(alertId);

        List addGroupIds = new ArrayList();
        List<Long> profileList = new ArrayList<>();
        profileList.add(alertId);
        // These are the groups the profile is bound to now. The diff below compares the requested
        // groups against this list.
        List associatedGroups = ProfileUtil.getInstance().getGroupsWithAssociatedProfileIds(profileList);
        if (deviceAlertsModel.getGroupIds() != null && !deviceAlertsModel.getGroupIds().isEmpty()) {
            List newGroupIds = deviceAlertsModel.getGroupIdsAsList();
            List existingGroupIds = associatedGroups;

            List toRemoveGroupIds = new ArrayList();
            toRemoveGroupIds.addAll(existingGroupIds);
            toRemoveGroupIds.removeAll(newGroupIds);

            deviceAlertsModel.setRemoveGroupIds(toRemoveGroupIds);

            newGroupIds.removeAll(existingGroupIds);
            deviceAlertsModel.setAddGroupIds(newGroupIds);

        } else {
            //Since group ids are not available, we now have to enforce alert profile for all-managed-devices.
            //So, all groups associated will be removed.
            Long allDevicesGroup = new AllManagedDeviceGroupHandler().getAllDeviceGroup("ALL_MANAGED_MOBILE_DEVICE_GROUP", deviceAlertsModel.getCustomerId());
            // If the profile already sits on the all-devices group, only the profile content is
            // updated. No dissociate or associate request is sent, and any other associated groups
            // stay as they are.
            if(associatedGroups.contains(allDevicesGroup))
            {
                //since profile already enforced on All-managed devices, we can just modify
                complianceFacade.modifyComplianceProfile(alertProfileJson);
                return;
            }
            // Otherwise every currently associated group is queued for removal, and the
            // all-devices group becomes the only group to add.
            deviceAlertsModel.setRemoveGroupIds(associatedGroups);
            //Associate all-managed-devices when no groups are specified
            addGroupIds.add(allDevicesGroup);
            deviceAlertsModel.setAddGroupIds(addGroupIds);
        }

        //Dissociating alerts from groups
        dissociateAlertsFromGroups(deviceAlertsModel);

        // Runs after the old groups are dissociated and before the new ones are associated, so the
        // updated profile is the one distributed to the added groups.
        complianceFacade.modifyComplianceProfile(alertProfileJson);

        //Associating alerts to groups/devices
        associateAlertsToGroupsOrDevices(deviceAlertsModel);
    }

    /**
     * Remove the device alert profile based on compliance id
     *
     * @param customerId
     * @param user
     * @param alertId
     * @throws Exception
     */
    public void deleteDeviceAlertProfile(long customerId,User user,Long alertId) throws Exception
    {
        // Unlike the other calls, delete takes its identity from the explicit customerId and the
        // User object rather than from a model.
        JSONObject alertProfileJson = new JSONObject();
        alertProfileJson.put("user_id", user.getUserID());
        alertProfileJson.put("customer_id", customerId);
        alertProfileJson.put("user_name", user.getName());
        alertProfileJson.put("compliance_id", alertId);
        alertProfileJson.put("profile_type", 13);

        // Removal, together with anything it does to group bindings, is left wholly to the facade.
        // This service sends no dissociate request of its own here.
        complianceFacade.removeComplianceProfile(alertProfileJson);
    }

    /**
     * Dissociates device alerts compliance from device groups
     *
     * @param deviceAlertsModel
     * @throws Exception
     */
    private void dissociateAlertsFromGroups(DeviceAlertsModel deviceAlertsModel) throws Exception
    {
        try {
            JSONObject complianceJSON = new JSONObject();
            // The same facade method handles both directions, and this key picks removal. The
            // associate helper sends "associate" instead.
            complianceJSON.put("distribution_key", "disassociate");
            complianceJSON.put("compliance_id", deviceAlertsModel.getComplianceId());
            complianceJSON.put("customer_id", deviceAlertsModel.getCustomerId());
            complianceJSON.put("user_name", deviceAlertsModel.getUserName());
            complianceJSON.put("user_id", deviceAlertsModel.getUserId());

            List<Long> groupIds = deviceAlertsModel.getRemoveGroupIds();
            // A null or empty remove list returns before any facade call, for example when the
            // requested groups already match the existing ones.
            if(groupIds == null || groupIds.isEmpty()){
                return;
            }

            // More than one id is sent as a group_ids JSON array, and exactly one as a scalar
            // group_id, for example [7] becomes group_id 7.
            if(groupIds.size()>1) {
                complianceJSON.put("group_ids", JSONUtil.getInstance().convertListToJSONArray(groupIds));
            } else{
                complianceJSON.put("group_id", groupIds.get(0));
            }
            complianceFacade.associateOrDisassociateComplianceToDeviceGroups(complianceJSON);
        }catch (Exception ex) {
            // The exception is logged and then rethrown unchanged, so the caller's modify flow
            // stops at this point.
            logger.log(Level.SEVERE,"exception in getDeviceAlertProfileId",ex);
            throw ex;
        }
    }

    /**
     * Associates device alerts compliance to device groups
     *
     * @param deviceAlertsModel
     * @throws Exception
     */
    private void associateAlertsToGroupsOrDevices(DeviceAlertsModel deviceAlertsModel) throws Exception
    {
        try {
            JSONObject complianceJSON = new JSONObject();
            complianceJSON.put("distribution_key", "associate");
            complianceJSON.put("compliance_id", deviceAlertsModel.getComplianceId());
            complianceJSON.put("customer_id", deviceAlertsModel.getCustomerId());
            complianceJSON.put("user_name", deviceAlertsModel.getUserName());
            complianceJSON.put("user_id", deviceAlertsModel.getUserId());

            List<Long> groupIds = deviceAlertsModel.getAddGroupIds();
            // An empty add list skips the facade call. In modify this happens when every requested
            // group was already associated.
            if(groupIds == null || groupIds.isEmpty()){
                return;
            }

            if(groupIds.size()>1) {
                complianceJSON.put("group_ids", JSONUtil.getInstance().convertListToJSONArray(groupIds));
            } else{
                // A single id is unboxed to a primitive long for the scalar group_id key. Two or
                // more ids go out as an array, as in the dissociate helper.
                complianceJSON.put("group_id", groupIds.get(0).longValue());
            }
            complianceFacade.associateOrDisassociateComplianceToDeviceGroups(complianceJSON);
        }catch (Exception ex) {
            logger.log(Level.SEVERE,"exception in getDeviceAlertProfileId",ex);
            throw ex;
        }
    }

    /**
     * Get count of different alerts  of specified type  with  alert start and end time
     *
     * @param customerId
     * @param queryParameters
     * @return DeviceAlertsEventCountModel
     * @throws Exception
     */
    public DeviceAlertsEventCountModel getAlertEventCount(long customerId,MultivaluedMap<String, String> queryParameters) throws Exception {

        // Reading query parameters used for filtering
        String alertType = "";
        // Filters default to empty, which means all alert types and no time bound.
        String alertStartTime = "";
        String alertEndTime = "";
        // Once alertType is present, alertStartTime and alertEndTime are read too, each by its
        // first value. Callers must therefore send all three together.
        if (queryParameters != null && queryParameters.containsKey("alertType")) {
            alertType = ((List) queryParameters.get("alertType")).toArray()[0].toString();
            alertStartTime = ((List) queryParameters.get("alertStartTime")).toArray()[0].toString();
            alertEndTime = ((List) queryParameters.get("alertEndTime")).toArray()[0].toString();
        }

        DeviceAlertsEventCountModel deviceAlertsEventCountModel = new DeviceAlertsEventCountModel();
        // The query starts at rule status history and uses inner joins only. A history row counts
        // only if it links through device status and compliance resource to a managed device, and
        // through rule criteria to a device alert criterion and a rule engine row.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RuleStatusHistory"));
        selectQuery.addJoin(new Join("RuleStatusHistory", "RuleToDeviceStatus", new String[]{"RULE_STATUS_HISTORY_ID"},
                new String[]{"RULE_STATUS_HISTORY_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("RuleToDeviceStatus", "ComplianceToResource", new String[]{"COMPLIANCE_STATUS_ID"},
                new String[]{"COMPLIANCE_STATUS_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ComplianceToResource", "ManagedDevice", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("RuleStatusHistory", "RulesToRuleCriteria", new String[]{"RULE_ID"},
                new String[]{"RULE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("RulesToRuleCriteria", "RuleCriteria", new String[]{"RULE_CRITERIA_ID"},
                new String[]{"RULE_CRITERIA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("RuleCriteria", "DeviceAlertRuleCriteria", new String[]{"RULE_CRITERIA_ID"},
                new String[]{"RULE_CRITERIA_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("RulesToRuleCriteria", "RuleEngine", new String[]{"RULE_ID"},
                new String[]{"RULE_ID"}, Join.INNER_JOIN));
        // The fixed filters keep criteria type 3 and rule status 802 and limit the rows to the
        // given customer's rule engine entries.
        Criteria cri = new Criteria(Column.getColumn("RuleCriteria", "RULE_CRITERIA_TYPE"), 3, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("RuleStatusHistory", "RULE_STATUS"), 802, QueryConstants.EQUAL));
        cri = cri.and(new Criteria(Column.getColumn("RuleEngine", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        // "all" in any letter case, or an empty value, adds no type filter. Any other value is
        // parsed as an int, and non-numeric text throws NumberFormatException.
        if (!alertType.equalsIgnoreCase("all") && !alertType.isEmpty()) {
            cri = cri.and(new Criteria(Column.getColumn("DeviceAlertRuleCriteria", "ALERT_TYPE"), Integer.parseInt(alertType), QueryConstants.EQUAL));
        }
        if (alertStartTime != null && !alertStartTime.isEmpty()) {
            // Dates are parsed as yyyy-MM-dd, so the start bound is midnight at the start of that day
            // and the end bound is midnight after the end day, in the JVM default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            long start = 0L;
            long end = 0L;
            Criteria alertTimeCri;
            // A start value that does not match yyyy-MM-dd makes parse throw a ParseException,
            // which leaves the method.
            start = sdf.parse(alertStartTime).getTime();
            if (alertEndTime != null && !alertEndTime.isEmpty()) {
                end = CalendarUtil.getInstance().getEndTimeOfTheDay(sdf.parse(alertEndTime).getTime()).getTime();
                // Both bounds are formatted as timestamp strings with a zone offset. Start is
                // inclusive and end is exclusive, so a start of 2 and end of 3 covers two whole
                // days.
                alertTimeCri = new Criteria(new Column("RuleStatusHistory", "RULE_EVALUATED_TIME"), CalendarUtil.getInstance().getDateAsString(start, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ")), QueryConstants.GREATER_EQUAL);
                alertTimeCri = alertTimeCri.and(new Criteria(new Column("RuleStatusHistory", "RULE_EVALUATED_TIME"), CalendarUtil.getInstance().getDateAsString(end, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ")), QueryConstants.LESS_THAN));
            } else {
                // Without an end date only the lower bound applies, so every evaluation from the
                // start day onward is counted.
                alertTimeCri = new Criteria(new Column("RuleStatusHistory", "RULE_EVALUATED_TIME"), CalendarUtil.getInstance().getDateAsString(start, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ")), QueryConstants.GREATER_EQUAL);
            }
            cri = cri.and(alertTimeCri);
        }
        selectQuery.setCriteria(cri);
        Column alertTypeColumn = Column.getColumn("DeviceAlertRuleCriteria", "ALERT_TYPE");
        // Each CASE yields the history id only when ALERT_TYPE matches, and its distinct count
        // gives that type's total. For example, distinct rows of types 1, 1 and 2 give
        // simAlertCount 2 and passcodeFailAlertCount 1.
        CaseExpression simAlertExp = new CaseExpression("simAlertCount");
        simAlertExp.addWhen(new Criteria(alertTypeColumn, 1, QueryConstants.EQUAL), Column.getColumn("RuleStatusHistory", "RULE_STATUS_HISTORY_ID"));
        Column simAlertCountColumn = MDMUtil.getInstance().getDistinctCountCaseExpressionColumn(simAlertExp,4, "simAlertCount");
        CaseExpression passcodeFailAlertExp = new CaseExpression("passcodeFailAlertCount");
        passcodeFailAlertExp.addWhen(new Criteria(alertTypeColumn, 2, QueryConstants.EQUAL), Column.getColumn("RuleStatusHistory", "RULE_STATUS_HISTORY_ID"));
        Column passcodeFailAlertColumn = MDMUtil.getInstance().getDistinctCountCaseExpressionColumn(passcodeFailAlertExp,4, "passcodeFailAlertCount");
        CaseExpression passcodeChangeAlertExp = new CaseExpression("passcodeChangeAlertCount");
        passcodeChangeAlertExp.addWhen(new Criteria(alertTypeColumn, 3, QueryConstants.EQUAL), Column.getColumn("RuleStatusHistory", "RULE_STATUS_HISTORY_ID"));
        Column passcodeChangeAlertColumn = MDMUtil.getInstance().getDistinctCountCaseExpressionColumn(passcodeChangeAlertExp,4, "passcodeChangeAlertCount");
        CaseExpression locationServiceAlertExp = new CaseExpression("locationServiceAlertCount");
        locationServiceAlertExp.addWhen(new Criteria(alertTypeColumn, 4, QueryConstants.EQUAL), Column.getColumn("RuleStatusHistory", "RULE_STATUS_HISTORY_ID"));
        Column locationServiceAlertColumn = MDMUtil.getInstance().getDistinctCountCaseExpressionColumn(locationServiceAlertExp,4, "locationServiceAlertCount");
        CaseExpression rebootAlertExp = new CaseExpression("rebootAlertCount");
        rebootAlertExp.addWhen(new Criteria(alertTypeColumn, 5, QueryConstants.EQUAL), Column.getColumn("RuleStatusHistory", "RULE_STATUS_HISTORY_ID"));
        Column rebootAlertColumn = MDMUtil.getInstance().getDistinctCountCaseExpressionColumn(rebootAlertExp,4, "rebootAlertCount");
        // A distinct count over all filtered rows, so a history id repeated by the joins is
        // counted once. With the rows above, totalCount is 3.
        Column totalCount = Column.getColumn("RuleStatusHistory", "RULE_STATUS_HISTORY_ID").distinct().count();
        totalCount.setColumnAlias("totalCount");
        selectQuery.addSelectColumn(simAlertCountColumn);
        selectQuery.addSelectColumn(passcodeFailAlertColumn);
        selectQuery.addSelectColumn(passcodeChangeAlertColumn);
        selectQuery.addSelectColumn(locationServiceAlertColumn);
        selectQuery.addSelectColumn(rebootAlertColumn);
        selectQuery.addSelectColumn(totalCount);
        // The select holds aggregate columns only, and just its first row is read.
        org.json.simple.JSONArray res = MDMUtil.executeSelectQuery(selectQuery);
        JSONObject resultJson = new JSONObject();
        // An empty result leaves resultJson empty, and optInt then sets every count to 0.
        if (res.size() > 0) {
            resultJson = new JSONObject(res.get(0).toString());
        }

        // Each alias set on the CASE columns above is read back by the same name, so renaming one
        // side without the other silently yields 0.
        deviceAlertsEventCountModel.setSimAlertCount(resultJson.optInt("simAlertCount"));
        deviceAlertsEventCountModel.setPasscodeFailAlertCount(resultJson.optInt("passcodeFailAlertCount"));
        deviceAlertsEventCountModel.setPasscodeChangeAlertCount(resultJson.optInt("passcodeChangeAlertCount"));
        deviceAlertsEventCountModel.setLocationServiceAlertCount(resultJson.optInt("locationServiceAlertCount"));
        deviceAlertsEventCountModel.setRebootAlertCount(resultJson.optInt("rebootAlertCount"));
        deviceAlertsEventCountModel.setTotalCount(resultJson.optInt("totalCount"));

        return deviceAlertsEventCountModel;
    }
}
