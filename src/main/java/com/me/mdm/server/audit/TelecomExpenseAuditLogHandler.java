/*
 * Handles audit logging for telecom expense policies by reusing the profile audit logic. It
 * overrides only the remarks key choice and the lookup of the resources a collection applies to.
 */
package com.me.mdm.server.audit;

import com.adventnet.sym.server.mdm.util.JSONUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelecomExpenseAuditLogHandler extends ProfilesAuditLogHandler{

	@Override
	protected String getEvenLogRemarksKey(Boolean isGroup) {
		String sEventLogRemarksKey = isGroup ? "mdm.data.policy_group_association" : "mdm.data.policy.device_association" ;
		return sEventLogRemarksKey;
	}	
	
    @Override
	protected List getCollectionApplicableResourceList(Long collectionId, JSONObject collectionApplicableResource, List resourceList) {
		if(collectionApplicableResource != null && collectionApplicableResource.length() != 0){
			// Entries are keyed by the collection id as a string. With org.json, opt returns
			// null for a missing key.
			JSONArray applicableResources = (JSONArray) collectionApplicableResource.opt(String.valueOf(collectionId));
			if(applicableResources != null && applicableResources.length() != 0){
				resourceList = JSONUtil.convertJSONArrayToList(applicableResources);
			}
			else{
				resourceList = null;
			}
		}
		else{
			resourceList = null;
		}
		return resourceList;
	}
}
