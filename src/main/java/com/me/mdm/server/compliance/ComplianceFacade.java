/*
 * Adds, reads, changes and removes a customer's compliance profiles, and distributes their
 * collection to device groups. Every public method that takes a compliance_id first calls
 * getProfileRow, which throws COM0008 unless the profile belongs to the request's customer. A
 * profile spans Profile, ProfileToCustomerRel, ComplianceProfileData and a recent collection. Add
 * and modify build the stored policies with toStoredPolicies, and group changes go through
 * ProfileAssociateHandler with the properties getGroupProperties builds.
 */
package com.me.mdm.server.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.config.ProfileHandler;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.profiles.ProfileFacade;
import com.me.mdm.server.profiles.api.model.DeviceAlertsBasicDetailsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A customer's compliance profiles (device alerts are those of profile type 13). Each is a
 * profile of the customer with one collection, which is what is distributed to groups; its
 * policies are kept as given, in ComplianceProfileData. The alert recipients and whether the
 * device user is alerted (device_alert_email_ids, alert_user) are kept as every policy's action:
 * action.action_attributes[0] with alert_email_ids and alert_user.
 */
public class ComplianceFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMDeviceComplianceLogger");
    /**
     * PROFILE_TYPE of device alert profiles; it is also the type a new profile gets when the
     * request has no profile_type.
     */
    private static final int DEVICE_ALERTS_TYPE = 13;

    /**
     * Adds the compliance profile (compliance_name, description, policies, profile_type,
     * customer_id, user_id); answers {compliance_id, collection_id}.
     */
    public JSONObject addComplianceProfile(JSONObject request) throws Exception {
        Long customerId = request.getLong("customer_id");
        Long userId = request.optLong("user_id");
        DataObject dataObject = DataAccess.constructDataObject();
        Row profile = new Row("Profile");
        // The name defaults to "Compliance" and is reused as the collection's name below.
        profile.set("PROFILE_NAME", request.optString("compliance_name", "Compliance"));
        profile.set("PROFILE_TYPE", request.optInt("profile_type", DEVICE_ALERTS_TYPE));
        profile.set("LAST_MODIFIED_BY", userId);
        Row customer = new Row("ProfileToCustomerRel");
        // The related rows take their ids from the unsaved Profile row, so all three rows go in
        // one DataAccess.add call.
        customer.set("PROFILE_ID", profile.get("PROFILE_ID"));
        customer.set("CUSTOMER_ID", customerId);
        Row data = new Row("ComplianceProfileData");
        data.set("COMPLIANCE_ID", profile.get("PROFILE_ID"));
        data.set("DESCRIPTION", request.optString("description", null));
        data.set("PROFILE_JSON", toStoredPolicies(request).toString());
        data.set("LAST_MODIFIED_BY", userId);
        data.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
        for (Row row : new Row[]{profile, customer, data}) {
            dataObject.addRow(row);
        }
        // The profile id is read from the data object that DataAccess.add returns. The collection
        // is created only after that add completes.
        Long complianceId = (Long) DataAccess.add(dataObject).getFirstValue("Profile", "PROFILE_ID");
        DataObject collectionDO = DataAccess.constructDataObject();
        Row collection = new Row("Collection");
        collection.set("COLLECTION_NAME", request.optString("compliance_name", "Compliance"));
        collectionDO.addRow(collection);
        JSONObject response = new JSONObject();
        response.put("compliance_id", complianceId);
        response.put("collection_id", ProfileFacade.addRecentProfileCollection(collectionDO, complianceId, null));
        LOGGER.log(Level.INFO, "Compliance profile {0} added for customer {1}", new Object[]{response, customerId});
        return response;
    }

    /**
     * The customer's compliance profile (compliance_id, customer_id): compliance_id,
     * compliance_name, description and policies; COM0008 when it is not the customer's.
     */
    public JSONObject getComplianceProfile(JSONObject request) throws Exception {
        Long complianceId = request.getLong("compliance_id");
        Row profile = getProfileRow(complianceId, request.optLong("customer_id"));
        Row data = DataAccess.get("ComplianceProfileData", dataCriteria(complianceId)).getFirstRow("ComplianceProfileData");
        // The stored policies JSON is the base of the answer, and the id and name are put over it.
        // Without a data row the answer holds only compliance_id and compliance_name.
        JSONObject response = data == null ? new JSONObject() : new JSONObject((String) data.get("PROFILE_JSON"));
        response.put("compliance_id", complianceId);
        response.put("compliance_name", profile.get("PROFILE_NAME"));
        if (data != null && data.get("DESCRIPTION") != null) {
            response.put("description", data.get("DESCRIPTION"));
        }
        return response;
    }

    /**
     * Replaces the name, description and policies of the customer's compliance profile.
     */
    public void modifyComplianceProfile(JSONObject request) throws Exception {
        Long complianceId = request.getLong("compliance_id");
        // This call is only the ownership check; the Profile row is read again below into its own
        // data object so that it can be updated.
        getProfileRow(complianceId, request.optLong("customer_id"));
        Long userId = request.optLong("user_id");
        DataObject profileDO = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), complianceId, QueryConstants.EQUAL));
        Row profile = profileDO.getFirstRow("Profile");
        // A request without compliance_name keeps the current name.
        profile.set("PROFILE_NAME", request.optString("compliance_name", (String) profile.get("PROFILE_NAME")));
        profile.set("LAST_MODIFIED_BY", userId);
        profileDO.updateRow(profile);
        DataAccess.update(profileDO);

        DataObject dataDO = DataAccess.get("ComplianceProfileData", dataCriteria(complianceId));
        // A profile that has no ComplianceProfileData row gets one added here instead of updated.
        boolean added = dataDO.isEmpty();
        Row data = added ? new Row("ComplianceProfileData") : dataDO.getFirstRow("ComplianceProfileData");
        data.set("COMPLIANCE_ID", complianceId);
        // Unlike the name, description and policies are always replaced. A request without them
        // stores a null description and {"policies":[]}.
        data.set("DESCRIPTION", request.optString("description", null));
        data.set("PROFILE_JSON", toStoredPolicies(request).toString());
        data.set("LAST_MODIFIED_BY", userId);
        data.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
        if (added) {
            dataDO.addRow(data);
            DataAccess.add(dataDO);
        } else {
            dataDO.updateRow(data);
            DataAccess.update(dataDO);
        }
        LOGGER.log(Level.INFO, "Compliance profile {0} modified", complianceId);
    }

    /**
     * Takes the customer's compliance profile off its groups and deletes it.
     */
    public void removeComplianceProfile(JSONObject request) throws Exception {
        Long complianceId = request.getLong("compliance_id");
        getProfileRow(complianceId, request.optLong("customer_id"));
        // Groups that currently hold the profile are disassociated first, while the profile's
        // collection links still exist, because getGroupProperties looks up the recent collection
        // by profile id.
        List<Long> groups = new ArrayList<>(ProfileUtil.getInstance().getGroupsAssignedForProfile(complianceId).keySet());
        if (!groups.isEmpty()) {
            ProfileAssociateHandler.disassociateCollectionForGroup(getGroupProperties(complianceId, groups, request, 2));
        }
        // Rows that refer to the profile are deleted first, with ProfileToCustomerRel and then
        // Profile last.
        Criteria profileCriteria = new Criteria(Column.getColumn("ComplianceToResource", "COMPLIANCE_ID"), complianceId, QueryConstants.EQUAL);
        DataAccess.delete("ComplianceToResource", profileCriteria);
        DataAccess.delete("ComplianceProfileData", dataCriteria(complianceId));
        DataAccess.delete("RecentProfileToColln", new Criteria(Column.getColumn("RecentProfileToColln", "PROFILE_ID"), complianceId, QueryConstants.EQUAL));
        DataAccess.delete("ProfileToCollection", new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), complianceId, QueryConstants.EQUAL));
        DataAccess.delete("ProfileToCustomerRel", new Criteria(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"), complianceId, QueryConstants.EQUAL));
        DataAccess.delete("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), complianceId, QueryConstants.EQUAL));
        LOGGER.log(Level.INFO, "Compliance profile {0} removed", complianceId);
    }

    /**
     * The customer's device alert profiles, last modified first.
     */
    public List<DeviceAlertsBasicDetailsModel> getDeviceAlertsList(Long customerId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
        query.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        // The LEFT_JOIN keeps profiles that have no ComplianceProfileData row; for those,
        // description, time and modifier stay unset.
        query.addJoin(new Join("Profile", "ComplianceProfileData", new String[]{"PROFILE_ID"}, new String[]{"COMPLIANCE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Profile", "*"));
        query.addSelectColumn(Column.getColumn("ComplianceProfileData", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), DEVICE_ALERTS_TYPE, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        List<DeviceAlertsBasicDetailsModel> alerts = new ArrayList<>();
        Iterator<Row> rows = dataObject.getRows("Profile");
        while (rows.hasNext()) {
            Row profile = rows.next();
            Long complianceId = (Long) profile.get("PROFILE_ID");
            DeviceAlertsBasicDetailsModel alert = new DeviceAlertsBasicDetailsModel();
            alert.setComplianceId(complianceId);
            alert.setComplianceName((String) profile.get("PROFILE_NAME"));
            // Picks this profile's data row out of the joined result instead of running a query
            // for each profile.
            Row data = dataObject.getRow("ComplianceProfileData", dataCriteria(complianceId));
            if (data != null) {
                alert.setDescription((String) data.get("DESCRIPTION"));
                alert.setModifiedTime((Long) data.get("LAST_MODIFIED_TIME"));
                if (data.get("LAST_MODIFIED_BY") != null) {
                    // The user name is looked up once for each profile that has a modifier.
                    alert.setModifiedByName(DMUserHandler.getUserNameFromUserID((Long) data.get("LAST_MODIFIED_BY")));
                }
            }
            alerts.add(alert);
        }
        // Sorts by modified time, newest first, with a missing time counted as 0, so such profiles
        // go last. For example, times 900, null and 500 sort to 900, 500, null.
        alerts.sort((a, b) -> Long.compare(b.getModifiedTime() == null ? 0L : b.getModifiedTime(), a.getModifiedTime() == null ? 0L : a.getModifiedTime()));
        return alerts;
    }

    /**
     * Refuses (COM0008) an id that is not a device alert profile.
     */
    public void isValidDeviceAlertProfile(Long alertId) throws Exception {
        DataObject profile = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), alertId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), DEVICE_ALERTS_TYPE, QueryConstants.EQUAL)));
        if (profile.isEmpty()) {
            throw new APIHTTPException("COM0008", new Object[]{"alert_id - " + alertId});
        }
    }

    /**
     * Distributes (distribution_key "associate") the compliance profile's collection to the groups
     * (group_ids, or the single group_id), or takes it off them ("disassociate").
     */
    public void associateOrDisassociateComplianceToDeviceGroups(JSONObject request) throws Exception {
        Long complianceId = request.getLong("compliance_id");
        getProfileRow(complianceId, request.optLong("customer_id"));
        List<Long> groups = new ArrayList<>();
        JSONArray groupIds = request.optJSONArray("group_ids");
        // When group_ids is present, only group_ids is used and group_id is ignored. An empty
        // group_ids array therefore leaves the list empty, and the method returns without doing
        // anything.
        for (int i = 0; groupIds != null && i < groupIds.length(); i++) {
            groups.add(groupIds.getLong(i));
        }
        if (groupIds == null && request.has("group_id")) {
            groups.add(request.getLong("group_id"));
        }
        if (groups.isEmpty()) {
            return;
        }
        // Any distribution_key other than "disassociate", including a missing one, associates. The
        // last argument is 2 for removal and 1 for distribution.
        if ("disassociate".equals(request.optString("distribution_key"))) {
            ProfileAssociateHandler.disassociateCollectionForGroup(getGroupProperties(complianceId, groups, request, 2));
        } else {
            ProfileAssociateHandler.associateCollectionForGroup(getGroupProperties(complianceId, groups, request, 1));
        }
    }

    /**
     * Builds the properties that ProfileAssociateHandler takes: the profile mapped to its recent
     * collection id, the groups as the resources, the command ProfileUtil gives for the action,
     * and the customer. The user id and name are added only when given. customer_id is required
     * here, since getLong throws when it is missing.
     */
    private Properties getGroupProperties(Long complianceId, List<Long> groups, JSONObject request, int action) throws Exception {
        HashMap<Long, Long> profileCollectionMap = new HashMap<>();
        // The map holds just this one profile, so each call acts on a single collection.
        profileCollectionMap.put(complianceId, ProfileHandler.getRecentProfileCollectionID(complianceId));
        Properties properties = new Properties();
        properties.put("profileCollectionMap", profileCollectionMap);
        properties.put("resourceList", groups);
        properties.put("commandName", ProfileUtil.getInstance().getProfileCommand(5, action));
        properties.put("customerId", request.getLong("customer_id"));
        properties.put("isGroup", true);
        if (request.has("user_id")) {
            properties.put("loggedOnUser", request.getLong("user_id"));
        }
        if (request.optString("user_name", null) != null) {
            properties.put("loggedOnUserName", request.getString("user_name"));
        }
        return properties;
    }

    /**
     * The policies to keep: each given policy with the alert recipients and the user alert as
     * its action.
     */
    private JSONObject toStoredPolicies(JSONObject request) {
        JSONObject attributes = new JSONObject();
        // A missing device_alert_email_ids is stored as an empty array, and a missing alert_user
        // is stored as false.
        attributes.put("alert_email_ids", request.optJSONArray("device_alert_email_ids") == null ? new JSONArray() : request.getJSONArray("device_alert_email_ids"));
        attributes.put("alert_user", request.optBoolean("alert_user", false));
        JSONObject action = new JSONObject();
        // This one action object is put into every stored policy and replaces any action a policy
        // already had.
        action.put("action_attributes", new JSONArray().put(attributes));
        JSONArray policies = request.optJSONArray("policies") == null ? new JSONArray() : request.getJSONArray("policies");
        JSONArray stored = new JSONArray();
        for (int i = 0; i < policies.length(); i++) {
            // Each policy is copied through its string form, so the put below does not change the
            // request's own policies. For example, [{"a":1}] with alert_user true and no
            // recipients is stored as
            // [{"a":1,"action":{"action_attributes":[{"alert_email_ids":[],"alert_user":true}]}}].
            JSONObject policy = new JSONObject(policies.getJSONObject(i).toString());
            policy.put("action", action);
            stored.put(policy);
        }
        JSONObject profile = new JSONObject();
        profile.put("policies", stored);
        return profile;
    }

    private Row getProfileRow(Long complianceId, Long customerId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
        // With the inner join and the customer criterion, a profile of another customer or an
        // unknown id gives an empty result and COM0008.
        query.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Profile", "*"));
        query.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Profile", "PROFILE_ID"), complianceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        if (dataObject.isEmpty()) {
            throw new APIHTTPException("COM0008", new Object[]{"compliance_id - " + complianceId});
        }
        // Only the Profile row is returned; callers use it for PROFILE_NAME or just for the check.
        return dataObject.getFirstRow("Profile");
    }

    /**
     * Shared by the reads, the delete, and the in-memory row lookup in getDeviceAlertsList.
     */
    private Criteria dataCriteria(Long complianceId) {
        return new Criteria(Column.getColumn("ComplianceProfileData", "COMPLIANCE_ID"), complianceId, QueryConstants.EQUAL);
    }
}
