/*
 * Turns compliance profile lifecycle requests into event log entries, with each method mapping one
 * action to a fixed event id and remarks key. Create, modify and delete read the compliance name,
 * customer and acting user from top-level request keys, then write one entry through
 * complianceEventLogEntry. The association and dissociation methods instead read the user and
 * customer from a nested "compliance_json" object and pass the caller's "remarks_args" array
 * through unchanged. They write through complianceBulkEventLogEntry and add "resource_ids" only
 * for device and resource targets. Methods keep no state between calls, so any order works.
 */
package com.me.mdm.server.compliance;

import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.mdm.server.compliance.dbutil.ComplianceDBUtil;
import com.me.mdm.server.profiles.BaseProfileEventLogHandler;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ComplianceEventLogHandler extends BaseProfileEventLogHandler {

    private Logger logger = Logger.getLogger("MDMDeviceComplianceLogger");

	@Override
	public void logProfileCreation(JSONObject requestJSON) throws Exception {
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72401));
		eventLogJSON.put("remarks", "mdm.compliance.created");
		eventLogJSON.put("remarks_args", requestJSON.get("compliance_name")+"@@@"+requestJSON.get("created_by_name"));
		eventLogJSON.put("customer_id", Long.valueOf(requestJSON.getLong("customer_id")));
		eventLogJSON.put("user_name", DMUserHandler.getUserNameFromUserID(Long.valueOf(requestJSON.getLong("user_id"))));
		ComplianceDBUtil.complianceEventLogEntry(eventLogJSON);
		
	}
	/**
	 * Unlike creation, the second remarks argument is the acting "user_name" itself, which is also
	 * stored as the entry's user name, so no user lookup happens here.
	 */
	@Override
	public void logProfileDeletion(JSONObject requestJSON) throws Exception {
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72403));
		eventLogJSON.put("customer_id", Long.valueOf(requestJSON.getLong("customer_id")));
		eventLogJSON.put("remarks", "mdm.compliance.deleted");
		eventLogJSON.put("remarks_args", requestJSON.get("compliance_name")+"@@@"+requestJSON.get("user_name"));
		eventLogJSON.put("user_name", requestJSON.get("user_name"));
		eventLogJSON.put("event_id", Integer.valueOf(72403));
		ComplianceDBUtil.complianceEventLogEntry(eventLogJSON);
	}
	/**
	 * The remarks pair the compliance name with "last_modified_by_name", while the entry's user
	 * name comes from "user_name". getString requires that key, so a request without it throws
	 * before anything is written.
	 */
	@Override
	public void logProfileModification(JSONObject requestJSON) throws Exception {
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72402));
		eventLogJSON.put("remarks", "mdm.compliance.modified");
		eventLogJSON.put("customer_id", Long.valueOf(requestJSON.getLong("customer_id")));
		eventLogJSON.put("remarks_args", requestJSON.get("compliance_name")+"@@@"+requestJSON.get("last_modified_by_name"));
		String user = requestJSON.getString("user_name");
		eventLogJSON.put("user_name", user);
		ComplianceDBUtil.complianceEventLogEntry(eventLogJSON);
	}
	/**
	 * The user and customer come from the nested "compliance_json", not the top level. A missing
	 * customer id falls back to the -1 passed to optLongForUVH. A missing "user_name" makes get
	 * throw, and a JSON null becomes the text "null" through String.valueOf. Device ids are copied
	 * from the nested "resource_list" into "resource_ids" for the bulk writer.
	 */
	@Override
	public void logProfileForDeviceAssociation(JSONObject requestJSON) throws Exception {
		JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
		String userName = String.valueOf(complianceJSON.get("user_name"));
		Long customerId = JSONUtil.optLongForUVH(complianceJSON, "customer_id", Long.valueOf(-1L));
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72404));
		eventLogJSON.put("customer_id", customerId);
		eventLogJSON.put("remarks", "mdm.compliance.associated_device");
		eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
		eventLogJSON.put("user_name", userName);
		eventLogJSON.put("resource_ids",complianceJSON.getJSONArray("resource_list"));
		ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
		
	}
	/**
	 * Mirrors device association with its own event id and remarks key. The request must carry
	 * both a top-level "remarks_args" array and a nested "resource_list" array, or getJSONArray
	 * throws.
	 */
	@Override
	public void logProfileForDeviceDissociation(JSONObject requestJSON) throws Exception {
		JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
		String userName = String.valueOf(complianceJSON.get("user_name"));
		Long customerId = JSONUtil.optLongForUVH(complianceJSON, "customer_id", Long.valueOf(-1L));
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72405));
		eventLogJSON.put("customer_id", customerId);
		eventLogJSON.put("remarks", "mdm.compliance.disassociated_device");
		eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
		eventLogJSON.put("user_name", userName);
		eventLogJSON.put("resource_ids",complianceJSON.getJSONArray("resource_list"));
		ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
	}
	/**
	 * Group-level events carry no "resource_ids". Only the caller's "remarks_args" array describes
	 * what was linked.
	 */
	@Override
	public void logProfileToUserGroupAssociation(JSONObject requestJSON) throws Exception {
		JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
		String userName = String.valueOf(complianceJSON.get("user_name"));
		Long customerId = JSONUtil.optLongForUVH(complianceJSON, "customer_id", Long.valueOf(-1L));
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72408));
		eventLogJSON.put("customer_id", customerId);
		eventLogJSON.put("remarks", "mdm.compliance.associated_user_group");
		eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
		eventLogJSON.put("user_name", userName);
		ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
	}
	/**
	 * Same shape as the user group association, differing only in event id and remarks key.
	 */
	@Override
	public void logProfileToDeviceGroupAssociation(JSONObject requestJSON) throws Exception {
		JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
		String userName = String.valueOf(complianceJSON.get("user_name"));
		Long customerId = JSONUtil.optLongForUVH(complianceJSON, "customer_id", Long.valueOf(-1L));
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72406));
		eventLogJSON.put("customer_id", customerId);
		eventLogJSON.put("remarks", "mdm.compliance.associated_device_group");
		eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));
		eventLogJSON.put("user_name", userName);
		ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
		
	}
	/**
	 * The request must also hold a top-level "compliance_name", since get throws when it is
	 * absent. The entry itself is built only from the nested user, the customer and the remarks
	 * array.
	 */
	@Override
	public void logProfileToUserGroupDissociation(JSONObject requestJSON) throws Exception {
		JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
		String userName = String.valueOf(complianceJSON.get("user_name"));
		Long customerId = JSONUtil.optLongForUVH(complianceJSON, "customer_id", Long.valueOf(-1L));
		String userGroupName = String.valueOf(requestJSON.get("compliance_name"));
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72409));
		eventLogJSON.put("customer_id", customerId);
		eventLogJSON.put("remarks", "mdm.compliance.disassociated_user_group");
		eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));		
		eventLogJSON.put("user_name", userName);
		ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
	}
	/**
	 * Here "compliance_name" is read from the nested object instead, so that is where it must be
	 * present. The entry has the same fields as the other group events.
	 */
	@Override
	public void logProfileToDeviceGroupDissociation(JSONObject requestJSON) throws Exception {
		JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
		String userName = String.valueOf(complianceJSON.get("user_name"));
		Long customerId = JSONUtil.optLongForUVH(complianceJSON, "customer_id", Long.valueOf(-1L));
		String deviceGroupName = String.valueOf(complianceJSON.get("compliance_name"));
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72407));
		eventLogJSON.put("customer_id", customerId);
		eventLogJSON.put("remarks", "mdm.compliance.disassociated_device_group");
		eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));			
		eventLogJSON.put("user_name", userName);
		ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
		
	}
	/**
	 * Unlike the device methods, resource ids come from the top-level "resource_ids" array rather
	 * than the nested "resource_list". The logged user name is still the nested one from
	 * compliance_json.
	 */
	@Override
	public void logProfileToMDMResourceAssociation(JSONObject requestJSON) throws Exception {
		JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
		String userName = String.valueOf(complianceJSON.get("user_name"));
		Long customerId = JSONUtil.optLongForUVH(complianceJSON, "customer_id", Long.valueOf(-1L));
		String deviceGroupName = String.valueOf(complianceJSON.get("compliance_name"));
		JSONObject eventLogJSON = new JSONObject();
		String currentUserId = requestJSON.optString("user_name", "--");
		eventLogJSON.put("event_id", Integer.valueOf(72418));
		eventLogJSON.put("customer_id", customerId);
		eventLogJSON.put("remarks", "mdm.compliance.associated_user");
		eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));			
		eventLogJSON.put("user_name", userName);
		eventLogJSON.put("resource_ids",requestJSON.getJSONArray("resource_ids"));
		ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);
	}
	/**
	 * Counterpart of resource association with its own event id. Both "remarks_args" and
	 * "resource_ids" are required arrays at the top level of the request.
	 */
	@Override
	public void logProfileToMDMResourceDissociation(JSONObject requestJSON) throws Exception {
		JSONObject complianceJSON = requestJSON.getJSONObject("compliance_json");
		String userName = String.valueOf(complianceJSON.get("user_name"));
		Long customerId = JSONUtil.optLongForUVH(complianceJSON, "customer_id", Long.valueOf(-1L));
		String deviceGroupName = String.valueOf(complianceJSON.get("compliance_name"));
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", Integer.valueOf(72419));
		eventLogJSON.put("customer_id", customerId);
		eventLogJSON.put("remarks", "mdm.compliance.disassociated_user");
		eventLogJSON.put("remarks_args", requestJSON.getJSONArray("remarks_args"));			
		eventLogJSON.put("user_name", userName);
		eventLogJSON.put("resource_ids",requestJSON.getJSONArray("resource_ids"));
		ComplianceDBUtil.complianceBulkEventLogEntry(eventLogJSON);	
	}
}
