package com.me.dc.compliance.api.v1.service;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.uac.core.DCCoreUserUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceDataService {
	
	private static final Logger logger = Logger.getLogger(ComplianceDataService.class.getName());
	
	/**
	 * Fetches the list of profiles assigned for the resource id
	 */
	public HashMap<String, Object> getProfilesListForRes(Long grpResourceId, Long collectionId, Long resourceId, Long customerId, Long platformId, String applicabilityFilter){
		HashMap<String, Object> benchmarkList = new HashMap<String, Object>();
		List<HashMap<String, Object>> benchmarkJSON = new ArrayList<HashMap<String, Object>>();
		try {
			DataObject resDo = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
			Row resDoFirstRow = resDo.getFirstRow("Resource");
			String resName = (String) resDoFirstRow.get("NAME");
			benchmarkList.put("resourceName", resName);
			
			DataObject cgDo = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), grpResourceId, QueryConstants.EQUAL));
			Row cgDoFirstRow = cgDo.getFirstRow("Resource");
			String cgName = (String) cgDoFirstRow.get("NAME");
			benchmarkList.put("cgName", cgName);
				
			// Fetch all profiles for CG
			HashMap profilesList = getProfilesForCG(grpResourceId, resourceId, customerId);
			ArrayList xccdfList = (ArrayList) profilesList.get("xccdf");
			ArrayList ovalList = (ArrayList) profilesList.get("oval");
			
			//Prepare JSON for XCCDF profile
			if(!xccdfList.isEmpty()){
				SelectQuery xccdfProfilesQuery = new SelectQueryImpl(Table.getTable("XCCDFProfileMetaData"));
				xccdfProfilesQuery.addJoin(new Join("XCCDFProfileMetaData", "XCCDFPolicyToProfiles", new String[] {"PROFILE_ID"},
						new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
				xccdfProfilesQuery.addJoin(new Join("XCCDFPolicyToProfiles", "CISPolicyDetails", new String[] {"POLICYID"},
						new String[]{"POLICYID"}, Join.INNER_JOIN));
				// Only profiles from the CG list whose platform equals platformId are kept; others
				// are silently left out of the benchmarks.
				xccdfProfilesQuery.setCriteria(new Criteria(Column.getColumn("XCCDFProfileMetaData", "PROFILE_ID"), xccdfList.toArray(), QueryConstants.IN)
				                               .and(new Criteria(Column.getColumn("XCCDFProfileMetaData", "PLATFORM_ID"), platformId, QueryConstants.EQUAL)));
				// All columns are selected so rows of all three joined tables land in dataObject1,
				// which the per-profile getRow lookups for policy and CIS details rely on.
				xccdfProfilesQuery.addSelectColumn(Column.getColumn(null, "*"));
				DataObject dataObject1 = SyMUtil.getPersistence().get(xccdfProfilesQuery);
				
				if(!dataObject1.isEmpty()){
					Iterator xccdfItr =dataObject1.getRows("XCCDFProfileMetaData");
					while (xccdfItr.hasNext()) {
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						Row xccdfRow = (Row) xccdfItr.next();
			    		Long profileId = (Long) xccdfRow.get("PROFILE_ID");
			    		// Only one XCCDFPolicyToProfiles row is read per profile, so a profile
			    		// linked to several policies shows a single policy name.
			    		Row xccdfPolicyDetailsRow = dataObject1.getRow("XCCDFPolicyToProfiles", new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
			    		Long policyId = (Long) xccdfPolicyDetailsRow.get("POLICYID");
			    		Row cisPolicyDetailsRow = dataObject1.getRow("CISPolicyDetails", new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), policyId, QueryConstants.EQUAL));
			    		String policyName = (String) cisPolicyDetailsRow.get("POLICYNAME");
			    		policyName = policyName.replaceAll("_", " ");
			    		String title = (String) xccdfRow.get("TITLE");
			    		// Underscores become spaces and the "-xccdf.xml" suffix is cut, e.g.
			    		// "Foo_Bar-xccdf.xml" with title "Level 1" gives "Foo Bar Level 1". A name
			    		// without the suffix is kept whole.
			    		title=policyName.split("-xccdf.xml")[0]+ " "+title;
			    		String scapType = (String) cisPolicyDetailsRow.get("SCAPTYPE");
			    		
			    		hashMap.put("profileId", profileId);
						// profileType 1 marks XCCDF and 0 marks OVAL, the same keys used for
						// profile lists and POLICY_TYPE in isSupersededResultPresent.
						hashMap.put("profileType", 1);
			    		hashMap.put("title", title);
			    		hashMap.put("scapType", scapType);
			    		
						HashMap<String, Object> resultDataMap = getResultGraphDataForProfile(resourceId, collectionId, profileId, 1);
						if(resultDataMap != null && resultDataMap.size() > 0){
							// A profile is dropped only when a filter other than "undefined" is
							// given, the scan value differs from it, and it is not the
							// notApplicable case with an NA result. Profiles with no result data
							// never reach this check and are always listed.
							if(applicabilityFilter != null && !applicabilityFilter.equals("undefined") && !(resultDataMap.get("scan").equals(applicabilityFilter)) && !(applicabilityFilter.equals("notApplicable") && (resultDataMap.get("result") == "NA"))){
								continue; // skip to next iteration
							}
							hashMap.put("result",resultDataMap.get("result"));
	    		    		hashMap.put("successPercentage",((HashMap)resultDataMap.get("status")).get("percentage"));
						} else {
			    			//Fetch rules count from XCCDFProfileToItems
			    			SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("XCCDFProfileToItems"));
			    			ruleQuery.addJoin(new Join("XCCDFProfileToItems", "XCCDFCommonItemProperties", new String[] {"POLICYID","ITEM_ID"},
			    					new String[]{"POLICYID","ITEM_ID"}, Join.INNER_JOIN));
			    			Criteria profileCrit = new Criteria(Column.getColumn("XCCDFProfileToItems", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
			    			profileCrit=profileCrit.and(new Criteria(Column.getColumn("XCCDFCommonItemProperties", "TYPE"), "rule", QueryConstants.EQUAL));
			    			ruleQuery.setCriteria(profileCrit);
			    			// Without a stored result, only items of TYPE "rule" are counted,
			    			// giving e.g. "0/12 " followed by the localized passed-rules text,
			    			// with 0 percent.
			    			ruleQuery.addSelectColumn(new Column("XCCDFProfileToItems", "ITEM_ID").count());
			    			Long ruleCount = (long) DBUtil.getRecordCount(ruleQuery);
			    			String result = "0/"+ruleCount+" "+I18N.getMsg("dc.compliance.rules_passed");
				    		hashMap.put("result",result);
			    			hashMap.put("successPercentage", 0);
					   }
					   benchmarkJSON.add(hashMap);
					}
				}
			}	
						
			//Prepare JSON for OVAL profile
			if(!ovalList.isEmpty()){
				SelectQuery cisPolicyDetailsQuery = new SelectQueryImpl(Table.getTable("CISPolicyDetails"));
				cisPolicyDetailsQuery.setCriteria(new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), ovalList.toArray(), QueryConstants.IN));
				cisPolicyDetailsQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "*"));
				DataObject dataObject1 = SyMUtil.getPersistence().get(cisPolicyDetailsQuery);
				if(!dataObject1.isEmpty()){
					Iterator ovalItr =dataObject1.getRows("CISPolicyDetails");
					while (ovalItr.hasNext()) {
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
			    		Row cisPolicyDetailsRow = (Row) ovalItr.next();
			    		// For OVAL entries the policy id itself is used as the profile id.
			    		Long profileId = (Long) cisPolicyDetailsRow.get("POLICYID");
			    		String policyName = (String) cisPolicyDetailsRow.get("POLICYNAME");
			    		policyName = policyName.replaceAll("_", " ");
			    		policyName=policyName.split("-oval.xml")[0];
			    		String scapType = (String) cisPolicyDetailsRow.get("SCAPTYPE");
			    		
			    		hashMap.put("profileId", profileId);
						hashMap.put("profileType", 0);
			    		hashMap.put("title", policyName);
			    		hashMap.put("scapType", scapType);
				    		
						HashMap<String, Object> resultDataMap = getResultGraphDataForProfile(resourceId, collectionId, profileId, 0);
						if(resultDataMap != null && resultDataMap.size() > 0){
							// Same filter rule as the XCCDF loop; unscanned policies are always
							// listed.
							if(applicabilityFilter != null && !applicabilityFilter.equals("undefined") && !(resultDataMap.get("scan").equals(applicabilityFilter)) && !(applicabilityFilter.equals("notApplicable") && (resultDataMap.get("result") == "NA"))){
								continue; // skip to next iteration
							}
							hashMap.put("result",resultDataMap.get("result"));
							hashMap.put("successPercentage",((HashMap)resultDataMap.get("status")).get("percentage"));
						} else {
							//Fetch definition count from Defn Table
							SelectQuery defnQuery = new SelectQueryImpl(Table.getTable("OVALPolicyToDefn"));
							defnQuery.setCriteria(new Criteria(Column.getColumn("OVALPolicyToDefn", "POLICYID"), profileId, QueryConstants.EQUAL));
							defnQuery.addSelectColumn(new Column("OVALPolicyToDefn", "DEFINITIONID").count());
							// Counts OVAL definitions of the policy, shown as "0/N" just like the
							// XCCDF rule count.
							long defnCount = DBUtil.getRecordCount(defnQuery);
							String result = "0/"+defnCount+" "+I18N.getMsg("dc.compliance.rules_passed");
							hashMap.put("result",result);
							hashMap.put("successPercentage", 0);
						}
			    		benchmarkJSON.add(hashMap);
					}
				}
			}
			benchmarkList.put("benchmarks", benchmarkJSON);
		} catch (Exception ex) {
			logger.log(Level.WARNING,"Exception while fetching resource mapped profiles list", ex);
		}
		
		return benchmarkList;
	}
		
	//To check whether superseded profile/policy has result in results summary table
	public HashMap isSupersededResultPresent(Long collectionId, Long resourceId, HashMap profileIds ){
		HashMap profilesList = new HashMap();
		try {
		ArrayList xccdfList = (ArrayList) profileIds.get(1);
		ArrayList ovalList = (ArrayList) profileIds.get(0);
		
		if(xccdfList.size() > 0){
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpToProfiles"));
			selectQuery.addJoin(new Join("CustomPolicyGrpToProfiles","ProfileSupersede",new String[] {"PROFILE_ID" },new String[]
					{ "PROFILE_ID" }, Join.INNER_JOIN));
			// The match is on SUPERCEDE_PROFILE_ID, so it is the superseding profile's result that
			// counts, not the listed profile's own.
			selectQuery.addJoin(new Join("ProfileSupersede","ResultsSummaryTable",new String[] {"SUPERCEDE_PROFILE_ID" },new String[]
					{ "PROFILE_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID"), xccdfList.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "POLICY_TYPE"),1, QueryConstants.EQUAL)));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			ArrayList xccdfSuperesede = (ArrayList) DBUtil.getColumnValuesAsList(dataObject.getRows("CustomPolicyGrpToProfiles"),"PROFILE_ID");
			xccdfList.removeAll(xccdfSuperesede);
		}
		
		if(ovalList.size() > 0){
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomPolicyGrpToProfiles"));
			selectQuery.addJoin(new Join("CustomPolicyGrpToProfiles","PolicySupersede",new String[] {"PROFILE_ID" },new String[]
					{ "POLICYID" }, Join.INNER_JOIN));
			// OVAL supersede rows are joined by POLICYID, and SUPERCEDE_POLICYID is compared with
			// the results table's PROFILE_ID column under POLICY_TYPE 0.
			selectQuery.addJoin(new Join("PolicySupersede","ResultsSummaryTable",new String[] {"SUPERCEDE_POLICYID" },new String[]
					{ "PROFILE_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID"), ovalList.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "POLICY_TYPE"),0, QueryConstants.EQUAL)));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			ArrayList ovalSuperesede = (ArrayList) DBUtil.getColumnValuesAsList(dataObject.getRows("CustomPolicyGrpToProfiles"),"PROFILE_ID");
			ovalList.removeAll(ovalSuperesede);
		}		
		profilesList.put(1, xccdfList);
		profilesList.put(0, ovalList);
		} catch (Exception ex) {
			logger.log(Level.WARNING,"Exception while checking isSupersededResultPresent");
		}
		
		return profilesList;
	}
	
	/**
	 * Group ids arrive as strings under "id" and are parsed to Long; a non-numeric id throws
	 * NumberFormatException out of this method.
	 */
	public List<Long> eligibleCGList(DCUser dcUser) throws DCAPIException{
		Long customerId =  CustomerInfoUtil.getInstance().getCustomerId();
		ArrayList cgList = this.getCustomGroupsList(null,null,null,customerId,dcUser);
		Iterator itr = cgList.iterator();
		List<Long> cgIdList = new ArrayList<Long>();
		while(itr.hasNext()){
			HashMap customGroup = (HashMap) itr.next();
			cgIdList.add(Long.parseLong((String)customGroup.get("id")));
		}
		return cgIdList;
	}
	
	/**
	 * viewAccess starts true and turns false only on DCAPIException, which also forces
	 * isActionRestricted true.
	 */
	public HashMap<String, Object> getPolicyGrpCGDetails(Long grpResourceId, DCUser dcUser) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			result.put("viewAccess", Boolean.TRUE);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PoliciesCustomGroup"));
			selectQuery.addJoin(new Join("PoliciesCustomGroup", "AaaUser",
					new String[] {"CREATED_BY"}, new String[] {"USER_ID"},
					Join.INNER_JOIN));
			selectQuery.addJoin(new Join("PoliciesCustomGroup", "Resource",
					new String[] {"GROUP_RESOURCE_ID"}, new String[] {"RESOURCE_ID"},
					Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("PoliciesCustomGroup",
					"GROUP_RESOURCE_ID"), grpResourceId, QueryConstants.EQUAL));
			selectQuery.addSelectColumn(Column.getColumn("PoliciesCustomGroup", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "*"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			// No emptiness check here: a group without a PoliciesCustomGroup row ends in the
			// general catch with only viewAccess set.
			Row row = dataObject.getRow("Resource");
			Row row1 = dataObject.getRow("AaaUser");
			Row row2 = dataObject.getRow("PoliciesCustomGroup");
			Long collectionId = (Long)row2.get("COLLECTION_ID");
			DataObject dataObject1 = DataAccess.get("CollectionStatus",
					new Criteria(Column.getColumn("CollectionStatus",
							"COLLECTION_ID"), collectionId, QueryConstants.EQUAL));

			// isSuspended is left unset when the collection has no status row.
			if (!dataObject1.isEmpty()) {
				Row statusRow = dataObject1.getRow("CollectionStatus");
				int status = (int) statusRow.get("STATUS");
				if (status == 5) {
					result.put("isSuspended", Boolean.TRUE);
				} else {
					result.put("isSuspended", Boolean.FALSE);
				}
			}

			Long groupOwnedBy = (Long) DBUtil.getValueFromDB("CustomGroupExtn", "RESOURCE_ID", grpResourceId, "OWNED_BY");
			Long userId = dcUser.getUserID();
			Long loginId = dcUser.getLoginID();
			boolean isAllManagedCompRole = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
			List<Long> cgList = this.eligibleCGList(dcUser);
			// A user without the All_Managed_Computer role who does not own the group is
			// restricted unless the group is in the user's eligible list, and never gets target
			// group access.
			if (!(isAllManagedCompRole) && (groupOwnedBy == null || !groupOwnedBy.equals(userId))) {
				result.put("isActionRestricted", Boolean.TRUE);
				if(cgList.contains(grpResourceId)){
					result.put("isActionRestricted", Boolean.FALSE);
				}
				result.put("isTargetGroupAccessible", Boolean.FALSE);
			} else  {
				result.put("isActionRestricted", Boolean.FALSE);
				result.put("isTargetGroupAccessible", Boolean.TRUE);
				// Role holders get target group access, but owners do not, even when they also
				// hold the role.
				if(groupOwnedBy != null && groupOwnedBy.equals(userId)) {
					result.put("isTargetGroupAccessible", Boolean.FALSE);
				}
			}
			
			Long taskId = ComplianceUtil.getTaskIdForCG(grpResourceId);
			Map schedulerDetails=getSchedulerDetails(taskId);
			
			Long scheduleModifiedTime = ComplianceUtil.getScheduleModifiedTime(grpResourceId);
			Long latestPGModifiedTime = ComplianceUtil.getLatestPGModifiedTime(grpResourceId);
			Long lastScanTime = ComplianceUtil.getLastScanTime(grpResourceId, collectionId);
			
			// All three times are unboxed here, so a null one goes to the general catch and leaves
			// name, createdBy and collectionId unset.
			if(scheduleModifiedTime > lastScanTime || latestPGModifiedTime > lastScanTime ) {
				result.put("showModifiedBanner", Boolean.TRUE);
			} else {
				result.put("showModifiedBanner", Boolean.FALSE);
			}
			
			result.put("name", row.get("NAME"));
			result.put("createdBy", row1.get("FIRST_NAME"));
			result.put("collectionId", collectionId);
			// schedule and nextRunTime are omitted when no scheduler details exist for the task.
			if(schedulerDetails != null){
				result.put("schedule", (String)schedulerDetails.get("scheduleType"));
				result.put("nextRunTime", (String)schedulerDetails.get("nextRunTime"));
			}
		} catch (DCAPIException ex) {
			result.put("isActionRestricted", Boolean.TRUE);
			result.put("viewAccess", Boolean.FALSE);
			ex.printStackTrace();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting policy group cg details", ex);
		}
		return result;
	}
	
	
	/**
	 * Returns false by default, so an exception also denies creation. A null user falls back to
	 * the current login.
	 */
	public HashMap isCreateAuditAllowed(DCUser dcUser) {
		HashMap status = new HashMap();
		status.put("isCreateAuditAllowed", Boolean.FALSE);
		try {
			Long loginId;
			
			if ( dcUser == null ) {
				loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			} else {
				loginId = dcUser.getLoginID();
			}
			
			boolean isCGScopedTech = Boolean.FALSE;
			boolean isAllManagedCompRole = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
			List userCGList = DCCoreUserUtil.getUserMappingCG( loginId );
			if (!userCGList.isEmpty()) {
				isCGScopedTech = Boolean.TRUE;
			}
			// Allowed with the All_Managed_Computer role or with at least one mapped custom group.
			if (isAllManagedCompRole || isCGScopedTech) {
				status.put("isCreateAuditAllowed", Boolean.TRUE);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING,"Exception while checking isSupersededResultPresent");
		}
		return status;
	}
	/**
	 * userId and loginID are written into the caller's configFieldsMap before it is passed on.
	 */
	public HashMap<String, Object> fetchCGAssociationDetails(Long grpResourceId,Hashtable configFieldsMap, DCUser dcUser) {
		HashMap<String, Object> returnHash = new HashMap<>();
		try {
			Long userId = dcUser.getUserID();
			Long loginID = dcUser.getLoginID();
			configFieldsMap.put("userId", userId);
			configFieldsMap.put("loginID", loginID);
			Long collectionId = getCollectionIdFromCG(grpResourceId);
			String cgName = (String) getCGNameFromCG(grpResourceId).get("CG_NAME");
			returnHash.put("customGroup", grpResourceId);
			returnHash.put("collectionId", collectionId);
			returnHash.put("cgName",cgName);
			// returnHash is reassigned here, so later keys go into whatever map
			// getNotificationDetails returns.
			returnHash = getNotificationDetails(returnHash,collectionId,configFieldsMap);
			ArrayList<String> compliancePolicies = getCGPoliciesList(grpResourceId);
			returnHash.put("compliancePolicies",compliancePolicies);
			Long taskId = ComplianceUtil.getTaskIdForCG(grpResourceId);
			Map schedulerDetails = getSchedulerDetails(taskId);
			returnHash.put("scheduler",schedulerDetails);
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while fetching cg associate details", ex);
		}
		return returnHash;
	}

	/**
	 * Returns null when the group has no PoliciesCustomGroup row or the lookup fails; only one row
	 * is read.
	 */
	public static Long getCollectionIdFromCG(Long grpResId) {
		Long collId = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("PoliciesCustomGroup", "GROUP_RESOURCE_ID"), grpResId, QueryConstants.EQUAL);
			Persistence persistence = SyMUtil.getPersistence();
			DataObject dataObject = persistence.get("PoliciesCustomGroup", crit);
			if (!(dataObject.isEmpty())) {
				Row row = dataObject.getRow("PoliciesCustomGroup");
				collId = (Long) row.get("COLLECTION_ID");
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting collectionId form cg", ex);
		}
		return collId;
	}
	
}
