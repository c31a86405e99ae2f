/*
 * Turns policy-enforcement lifecycle requests (create, delete, update, and association or
 * dissociation with devices, user groups, device groups and MDM resources) into event-log JSON
 * objects and hands each one to ComplianceDBUtil. Each method builds a fresh JSONObject with a
 * fixed event_id, a remarks key, remarks_args, customer_id and user_name, then makes exactly one
 * write call. Create, delete and update call complianceEventLogEntry with a single "@@@"-joined
 * argument string. Every association and dissociation method calls complianceBulkEventLogEntry
 * instead, reads the user and customer from a nested compliance_json object, and passes the
 * caller's remarks_args array through unchanged.
 */
package com.me.mdm.server.compliance;

import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.mdm.server.compliance.dbutil.ComplianceDBUtil;
import com.me.mdm.server.profiles.BaseProfileEventLogHandler;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Overrides the BaseProfileEventLogHandler hooks so that each profile event is written as a
 * policy-enforcement entry with its own event id and remarks key.
 */
public class PolicyEnforcementEventLogHandler extends BaseProfileEventLogHandler {

    private Logger logger = Logger.getLogger("MDMDeviceComplianceLogger");

    /**
     * Needs compliance_name, created_by_name, customer_id and user_id in requestJSON. The acting
     * user's name is looked up from user_id through DMUserHandler rather than read from the
     * request.
     */
    @Override
    public void logProfileCreation(JSONObject requestJSON) throws Exception {
        JSONObject eventLogJSON = new JSONObject();
        eventLogJSON.put("event_id", 72601);
        eventLogJSON.put("remarks", "mdm.policy.enforcement.created");
        // remarks_args is one string of two values joined by "@@@". For example, compliance_name
        // "Wifi Policy" and created_by_name "admin" give "Wifi Policy@@@admin". get throws
        // JSONException if either key is absent.
        eventLogJSON.put("remarks_args", requestJSON.get("compliance_name")+"@@@"+requestJSON.get("created_by_name"));
        eventLogJSON.put("customer_id", requestJSON.getLong("customer_id"));
        eventLogJSON.put("user_name", DMUserHandler.getUserNameFromUserID(requestJSON.getLong("user_id")));
        ComplianceDBUtil.complianceEventLogEntry(eventLogJSON);
    }

    /**
     * user_name is copied with get, so any JSON type is accepted. It also fills the second remarks
     * argument, where creation uses the creator name. No lookup by user id happens here.
     */
    @Override
    public void logProfileDeletion(JSONObject requestJSON)throws Exception  {
        JSONObject eventLogJSON = new JSONObject();
         eventLogJSON.put("customer_id", requestJSON.getLong("customer_id"));
        eventLogJSON.put("remarks", "mdm.policy.enforcement.deleted");
        eventLogJSON.put("remarks_args", requestJSON.get("compliance_name")+"@@@"+requestJSON.get("user_name"));
        eventLogJSON.put("user_name", requestJSON.get("user_name"));
        eventLogJSON.put("event_id", 72602);
        ComplianceDBUtil.complianceEventLogEntry(eventLogJSON);
    }

    /**
     * The second remarks argument is last_modified_by_name, while user_name comes separately
     * through getString, which throws unless the value is a string.
     */
    @Override
    public void logProfileModification(JSONObject requestJSON) throws Exception{
        JSONObject eventLogJSON = new JSONObject();
        eventLogJSON.put("event_id", 72603);
        eventLogJSON.put("remarks", "mdm.policy.enforcement.updated");
        eventLogJSON.put("customer_id", requestJSON.getLong("customer_id"));
        eventLogJSON.put("remarks_args", requestJSON.get("compliance_name")+"@@@"+requestJSON.get("last_modified_by_name"));
        eventLogJSON.put("user_name", requestJSON.getString("user_name"));
        ComplianceDBUtil.complianceEventLogEntry(eventLogJSON);
    }

    /**
     * The caller and customer are read from the nested compliance_json, while remarks_args must
     * already be a JSONArray at the top level and is passed through as is. resource_ids comes from
     * compliance_json.resource_list, and the entry goes to the bulk writer.
     */
    @Override
    public void logProfileForDeviceAssociation(JSONObject requestJSON) throws Exception{
       JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
        // String.valueOf turns a JSON null into the text "null" rather than failing; only a
        // missing key throws.
        String userName = String.valueOf(complianceJSON.get("user_name"));
        // -1L is the default handed to JSONUtil.optLongForUVH, and whatever it returns is stored
        // without further checks.
        Long customerId = JSONUtil.optLongForUVH(complianceJSON,"customer_id", -1L);

       JSONObject eventLogJSON = new JSONObject();
        eventLogJSON.put("event_id", 72609);
        eventLogJSON.put("customer_id", customerId);
        eventLogJSON.put("remarks", "mdm.policy.enforcement.associated_device");
        eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
        eventLogJSON.put("user_name", userName);
        eventLogJSON.put("resource_ids",complianceJSON.getJSONArray("resource_list"));
        ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
    }

    /**
     * Mirrors device association with event 72608 and the disassociated_device remarks key, and
     * expects the same input shape, including compliance_json.resource_list.
     */
    @Override
    public void logProfileForDeviceDissociation(JSONObject requestJSON) throws Exception{
        JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
        String userName = String.valueOf(complianceJSON.get("user_name"));
        Long customerId = JSONUtil.optLongForUVH(complianceJSON,"customer_id", -1L);


        JSONObject eventLogJSON = new JSONObject();
        eventLogJSON.put("event_id", 72608);
        eventLogJSON.put("customer_id", customerId);
        eventLogJSON.put("remarks", "mdm.policy.enforcement.disassociated_device");
        eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
        eventLogJSON.put("user_name", userName);
        eventLogJSON.put("resource_ids",complianceJSON.getJSONArray("resource_list"));
        ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
    }

    /**
     * The group variants send no resource_ids, so the bulk entry carries only customer, user,
     * event and the caller's remarks_args array.
     */
    @Override
    public void logProfileToUserGroupAssociation(JSONObject requestJSON) throws Exception {
         JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
         String userName = String.valueOf(complianceJSON.get("user_name"));
         Long customerId = JSONUtil.optLongForUVH(complianceJSON,"customer_id", -1L);
         JSONObject eventLogJSON = new JSONObject();
         eventLogJSON.put("event_id", 72605);
         eventLogJSON.put("customer_id", customerId);
         eventLogJSON.put("remarks", "mdm.policy.enforcement.associated_user_group");
         eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
         eventLogJSON.put("user_name", userName);
         ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);

    }
    /**
     * Same input and output shape as the user-group association, differing only in event 72607 and
     * the associated_device_group remarks key.
     */
    @Override
    public void logProfileToDeviceGroupAssociation(JSONObject requestJSON) throws Exception{
         JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
         String userName = String.valueOf(complianceJSON.get("user_name"));
         Long customerId = JSONUtil.optLongForUVH(complianceJSON,"customer_id", -1L);
         JSONObject eventLogJSON = new JSONObject();
         eventLogJSON.put("event_id", 72607);
         eventLogJSON.put("customer_id", customerId);
         eventLogJSON.put("remarks", "mdm.policy.enforcement.associated_device_group");
         eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
         eventLogJSON.put("user_name", userName);
         ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
    }

    /**
     * Needs compliance_json with user_name, a top-level remarks_args array, and also a top-level
     * compliance_name, since get throws when that key is absent.
     */
    @Override
    public void logProfileToUserGroupDissociation(JSONObject requestJSON) throws Exception{
        JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
        String userName = String.valueOf(complianceJSON.get("user_name"));
        Long customerId = JSONUtil.optLongForUVH(complianceJSON,"customer_id", -1L);
       String compliance_name =String.valueOf(requestJSON.get("compliance_name"));;

        JSONObject eventLogJSON = new JSONObject();
        eventLogJSON.put("event_id",72604);
        eventLogJSON.put("customer_id", customerId);
        eventLogJSON.put("remarks","mdm.policy.enforcement.disassociated_user_group");
        eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
        eventLogJSON.put("user_name",userName);
        ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
    }

    /**
     * compliance_name is read from compliance_json here rather than from the top level, so the
     * nested object must carry it or get throws before anything is logged.
     */
    @Override
    public void logProfileToDeviceGroupDissociation(JSONObject requestJSON) throws Exception{
        JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
        String userName = String.valueOf(complianceJSON.get("user_name"));
        Long customerId = JSONUtil.optLongForUVH(complianceJSON,"customer_id", -1L);
        String compliance_name =String.valueOf(complianceJSON.get("compliance_name"));;

        JSONObject eventLogJSON = new JSONObject();
        eventLogJSON.put("event_id",72606);
        eventLogJSON.put("customer_id", customerId);
        eventLogJSON.put("remarks","mdm.policy.enforcement.disassociated_device_group");
        eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
        eventLogJSON.put("user_name",userName);
        ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
    }
    /**
     * Unlike device association, resource_ids is taken from the top-level request rather than
     * compliance_json.resource_list. compliance_json must also hold compliance_name.
     */
    @Override
    public void logProfileToMDMResourceAssociation(JSONObject requestJSON) throws Exception{
        JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
        String userName = String.valueOf(complianceJSON.get("user_name"));
        Long customerId = JSONUtil.optLongForUVH(complianceJSON,"customer_id", -1L);
        String compliance_name =String.valueOf(complianceJSON.get("compliance_name"));;

        JSONObject eventLogJSON = new JSONObject();
        requestJSON.optString("user_name","--");
        eventLogJSON.put("event_id", 72610);
        eventLogJSON.put("customer_id", customerId);
        eventLogJSON.put("remarks","mdm.policy.enforcement.associated_user");
        eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
        eventLogJSON.put("user_name",userName);
        eventLogJSON.put("resource_ids",requestJSON.getJSONArray("resource_ids"));
        ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);

    }

    /**
     * Also requires a string user_name at the top level, because getString throws when it is
     * absent or not a string. The logged user name still comes from compliance_json, and
     * resource_ids is again read from the top-level request.
     */
    @Override
    public void logProfileToMDMResourceDissociation(JSONObject requestJSON) throws Exception{
        JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
        String userName = String.valueOf(complianceJSON.get("user_name"));
        Long customerId = JSONUtil.optLongForUVH(complianceJSON,"customer_id", -1L);
        String compliance_name =String.valueOf(complianceJSON.get("compliance_name"));;

        JSONObject eventLogJSON = new JSONObject();
        requestJSON.getString("user_name");
        eventLogJSON.put("event_id", 72611);
        eventLogJSON.put("customer_id", customerId);
        eventLogJSON.put("remarks","mdm.policy.enforcement.disassociated_user");
        eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
        eventLogJSON.put("user_name",userName);
        eventLogJSON.put("resource_ids",requestJSON.getJSONArray("resource_ids"));
        ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
    }
}
