/*
 * Writes event-log records for device-alert profiles through the same ComplianceDBUtil writers the
 * compliance handler uses, by overriding the BaseProfileEventLogHandler hooks. Create, update and
 * delete build a single entry from top-level request fields. The user-group and device-group hooks
 * read the user and customer from a nested compliance_json and pass the caller's remarks_args
 * array to the bulk writer, reusing the mdm.compliance remarks keys with their own event ids. The
 * per-device and per-resource hooks have empty bodies, so those actions produce no entry from this
 * handler.
 */
package com.me.mdm.server.compliance;

import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.mdm.server.compliance.dbutil.ComplianceDBUtil;
import com.me.mdm.server.profiles.BaseProfileEventLogHandler;

import java.util.logging.Logger;

import org.json.JSONObject;

public class DeviceAlertsEventLogHandler extends BaseProfileEventLogHandler {

    /**
     * Resolves to the same named Logger instance that ComplianceEventLogHandler holds.
     */
    private Logger logger = Logger.getLogger("MDMDeviceComplianceLogger");

	@Override
	public void logProfileCreation(JSONObject requestJSON) throws Exception {
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72437));
		eventLogJSON.put("remarks", "mdm.device_alerts.created");
		eventLogJSON.put("remarks_args", requestJSON.get("compliance_name")+"@@@"+requestJSON.get("created_by_name"));
		eventLogJSON.put("customer_id", Long.valueOf(requestJSON.getLong("customer_id")));
		eventLogJSON.put("user_name", DMUserHandler.getUserNameFromUserID(Long.valueOf(requestJSON.getLong("user_id"))));
		ComplianceDBUtil.complianceEventLogEntry(eventLogJSON);
		
	}
	/**
	 * Writes no remarks_args, so the entry carries only the remarks key, the customer and
	 * user_name. user_name is stored as given, including a JSON null, and get throws if the key is
	 * missing.
	 */
	@Override
	public void logProfileDeletion(JSONObject requestJSON) throws Exception {
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72439));
		eventLogJSON.put("customer_id", Long.valueOf(requestJSON.getLong("customer_id")));
		eventLogJSON.put("remarks", "mdm.device_alerts.deleted");
		eventLogJSON.put("user_name", requestJSON.get("user_name"));
		ComplianceDBUtil.complianceEventLogEntry(eventLogJSON);
	}
	/**
	 * Resolves the user name from user_id through DMUserHandler, unlike the compliance update
	 * hook, so callers must supply a numeric user_id here.
	 */
	@Override
	public void logProfileModification(JSONObject requestJSON) throws Exception {
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72438));
		eventLogJSON.put("remarks", "mdm.device_alerts.updated");
		eventLogJSON.put("customer_id", Long.valueOf(requestJSON.getLong("customer_id")));
		eventLogJSON.put("remarks_args", requestJSON.get("compliance_name")+"@@@"+requestJSON.get("last_modified_by_name"));
		eventLogJSON.put("user_name", DMUserHandler.getUserNameFromUserID(Long.valueOf(requestJSON.getLong("user_id"))));
		ComplianceDBUtil.complianceEventLogEntry(eventLogJSON);
	}
	/**
	 * The body is empty, so device association writes no event from this handler.
	 */
	@Override
	public void logProfileForDeviceAssociation(JSONObject requestJSON) throws Exception {
		
	}
   /**
    * Also empty, so device dissociation leaves no entry here.
    */
   @Override
	public void logProfileForDeviceDissociation(JSONObject requestJSON) throws Exception {
		
	}
	/**
	 * Reads user_name and customer_id from compliance_json and forwards the caller's remarks_args
	 * array to the bulk writer without resource ids. compliance_json and remarks_args must both be
	 * present, because getJSONObject and getJSONArray throw otherwise.
	 */
	@Override
	public void logProfileToUserGroupAssociation(JSONObject requestJSON) throws Exception {
		JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
		String userName = String.valueOf(complianceJSON.get("user_name"));
		Long customerId = JSONUtil.optLongForUVH(complianceJSON, "customer_id", Long.valueOf(-1L));
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72444));
		eventLogJSON.put("customer_id", customerId);
		eventLogJSON.put("remarks", "mdm.compliance.associated_user_group");
		eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
		eventLogJSON.put("user_name", userName);
		ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
		
	}
	/**
	 * Has the same shape as the user-group hook, with its own event id and the device-group
	 * remarks key.
	 */
	@Override
	public void logProfileToDeviceGroupAssociation(JSONObject requestJSON) throws Exception {
		JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
		String userName = String.valueOf(complianceJSON.get("user_name"));
		Long customerId = JSONUtil.optLongForUVH(complianceJSON, "customer_id", Long.valueOf(-1L));
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72442));
		eventLogJSON.put("customer_id", customerId);
		eventLogJSON.put("remarks", "mdm.compliance.associated_device_group");
		eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
		eventLogJSON.put("user_name", userName);
		ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
		
	}
	/**
	 * compliance_json must also contain compliance_name here, because get throws JSONException
	 * when that key is absent.
	 */
	@Override
	public void logProfileToUserGroupDissociation(JSONObject requestJSON) throws Exception {
		JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
		String userName = String.valueOf(complianceJSON.get("user_name"));
		Long customerId = JSONUtil.optLongForUVH(complianceJSON, "customer_id", Long.valueOf(-1L));
		String userGroupName = String.valueOf(complianceJSON.get("compliance_name"));
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72445));
		eventLogJSON.put("customer_id", customerId);
		eventLogJSON.put("remarks", "mdm.compliance.disassociated_user_group");
		eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
		eventLogJSON.put("user_name", userName);
		ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
	}
	/**
	 * Has the same inputs and precondition as the user-group dissociation hook, differing only in
	 * event id and remarks key.
	 */
	@Override
	public void logProfileToDeviceGroupDissociation(JSONObject requestJSON) throws Exception {
		JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
		String userName = String.valueOf(complianceJSON.get("user_name"));
		Long customerId = JSONUtil.optLongForUVH(complianceJSON, "customer_id", Long.valueOf(-1L));
		String deviceGroupName = String.valueOf(complianceJSON.get("compliance_name"));
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72443));
		eventLogJSON.put("customer_id", customerId);
		eventLogJSON.put("remarks", "mdm.compliance.disassociated_device_group");
		eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
		eventLogJSON.put("user_name", userName);
		ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
		
	}
	/**
	 * The body is empty, so assigning a device-alert profile to an MDM resource writes no entry.
	 */
	@Override
	public void logProfileToMDMResourceAssociation(JSONObject complianceJSON) throws Exception {
	}
	/**
	 * The body is empty, so removing a device-alert profile from an MDM resource also writes
	 * nothing.
	 */
	@Override
	public void logProfileToMDMResourceDissociation(JSONObject complianceJSON) throws Exception {
	
	}	
}
