package com.me.dc.compliance.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceDataService {
	
	private static final Logger logger = Logger.getLogger(ComplianceDataService.class.getName());
	
	private List getGroupStepsResult(SelectQuery summaryQuery, Integer maximumGroupLevels) throws Exception {
		Connection connection = null;
		DataSet ds = null;
		ArrayList grpSteps = new ArrayList();
		try {
			Long startTime = System.currentTimeMillis();
			logger.log(Level.INFO, "Start Time for Summary Group Query:{0}",SyMUtil.getDate(startTime));
			connection = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(summaryQuery, connection);
			int i = 0;
			ArrayList groupsList = new ArrayList<>();
			// Keyed by display name alone and shared by every level; the value is the index within
			// the list the group was added to.
			HashMap groupNameToIndexMapping = new HashMap();
			while(ds.next()){
				HashMap rulesMap = new HashMap<>();
				List rulesList = new ArrayList();
				int j=1;
				// each group level occupies four columns: name, result, id, description
				for( i = 3+(4*maximumGroupLevels); i>=(1+4); i=i-4){
					if(ds.getValue(i-1) != null){
						HashMap groupMap = new HashMap<>();
						String groupName = (String)ds.getValue(i-4);
						// For example "x_group_Account_Policies" becomes "Account Policies".
						groupName=groupName.split("_group_")[1].replaceAll("_", " ");
						Long groupId =  (Long)ds.getValue(i-2);
						String desc = (String)ds.getValue(i-1);
						// These patterns match a literal backslash followed by n or r, not a line
						// break.
						desc = desc.replaceAll("\\\\n", "");
						desc = desc.replaceAll("\\\\r", "");
						desc = desc.replaceAll("code_block", "code_block text--red");
						desc = desc.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
						String result = (String)ds.getValue(i-3);
						List steps = new ArrayList();

						groupMap.put("itemId", groupId);
						groupMap.put("title", groupName);
						groupMap.put("summary",desc);
						if(result!=null) {
							groupMap.put("result", result + " " + I18N.getMsg("dc.compliance.rules_passed", new Object[0]));
						}
						groupMap.put("steps",steps);
						groupsList.add(groupMap);
						int k = j;
						if(k==1){
							// A group already seen on an earlier row is not added again, so rows
							// sharing ancestors build one tree.
							if(!groupNameToIndexMapping.containsKey(groupName)) {
								grpSteps.add(groupMap);
								int len = grpSteps.size();
								groupNameToIndexMapping.put(groupName,len-1);
							}
						}else{
							ArrayList subList = getStepsFromParent(grpSteps,i,j,ds,groupNameToIndexMapping);
							if(!groupNameToIndexMapping.containsKey(groupName)) {

								subList.add(groupMap);
								int len = subList.size();
								groupNameToIndexMapping.put(groupName,len-1);
							}
						}
						j++;
					}
				}
				String ruleName = (String)ds.getValue(3+(4*maximumGroupLevels));
				// For example "x_rule_1_Ensure_foo" becomes "1. Ensure foo".
				ruleName = ruleName.split("_rule_")[1].replaceAll("_", " ").replaceFirst(" ", ". ");
				String desc = String.valueOf(ds.getValue(5+(4*maximumGroupLevels)));
				String ruleResourceId = String.valueOf(ds.getValue(7+(4*maximumGroupLevels)));
				String ruleId = String.valueOf(ds.getValue(4+(4*maximumGroupLevels)));
				rulesMap.put("itemId", ruleId);
				rulesMap.put("title", ruleName);
				desc = desc.replaceAll("\\\\n", "");
				desc = desc.replaceAll("\\\\r", "");
				desc = desc.replaceAll("code_block", "code_block text--red");
				desc = desc.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
				rulesMap.put("summary", desc);
				// String.valueOf turns a SQL null into "null", so status fields are added only
				// when the resource has a result for this rule.
				if(!ruleResourceId.equalsIgnoreCase("null")){
					Integer ruleResult = (Integer)ds.getValue(8+(4*maximumGroupLevels));
					String ruleRemarks = String.valueOf(ds.getValue(9+(4*maximumGroupLevels)));
					rulesMap = ComplianceDataService.getInstance().getXCCDFResultText(rulesMap, ruleResult);
					rulesMap.put("status", rulesMap.get("status"));
					rulesMap.put("css", rulesMap.get("css"));
					rulesMap.put("fixText", rulesMap.get("fixText"));
					rulesMap.put("remarks", ruleRemarks);
				}
				// Position 3 with the final j attaches the rule to the deepest group found on this
				// row. With no groups and an empty tree, the rule goes at the top level.
				rulesList = getStepsFromParent(grpSteps,3,j,ds,groupNameToIndexMapping);
				rulesList.add(rulesMap);
			}
			if(ds != null) {
				ds.close();
			}
			Long endTime = SyMUtil.getCurrentTimeInMillis();
			logger.log(Level.INFO, "End Time for Summary Group Query:{0}", SyMUtil.getDate(endTime));
			logger.log(Level.INFO, "Time Taken for Query Execution: {0}", (endTime-startTime));

		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in handling profile group steps", e);
		} finally{
			if (connection != null) {
				connection.close();
			}
		}
		return grpSteps;
	}
	// walks down the group hierarchy to the steps list of the parent group at the given depth
	public ArrayList getStepsFromParent(ArrayList groupList,int position,int iterations,DataSet dataSet, HashMap groupNameToIndexMapping) throws SQLException {
		if (groupList.isEmpty()) {
			return groupList;
		}
		HashMap groupMap = new HashMap();
		// Starts at the top-level ancestor, column position+4*(iterations-2), then recurses one
		// level down per call until iterations is 2. With iterations 3 and position 7 it reads
		// column 11, then column 7.
		String superGroupName = (String)dataSet.getValue(position+((iterations-1)*4-4));
		superGroupName = superGroupName.split("_group_")[1].replaceAll("_", " ");
		Integer index = (Integer) groupNameToIndexMapping.get(superGroupName);
		groupMap = (HashMap) groupList.get(index);
		ArrayList subList = (ArrayList)groupMap.get("steps");
		if (iterations <= 2) {
			return subList;
		}
		iterations--;
		return getStepsFromParent(subList, position, iterations, dataSet, groupNameToIndexMapping);
	}


	//CG graph Values
	public HashMap<String, Object> modifiedGraphValuesForResourceCG(Long grpResourceId, Long collectionId, Long resourceId, Long customerId){
		HashMap<String, Object> graphValues = new HashMap<String, Object>();
		HashMap<Integer, Object> profilesList = new HashMap<Integer, Object>();
		int[] profileTypesSupported = {0, 1};
		try {
			// A null customer falls back to the current customer.
			if(customerId == null) {
				customerId = CustomerInfoUtil.getInstance().getCustomerId();
			}

			Integer rulesTotal = 0;
			Integer rulesPassed = 0;
			Integer rulesFailed = 0;
			Integer rulesUnscored = 0;
			Integer rulesError = 0;	
			Integer scanned = 0;
			Integer NACount = 0;
			Integer profileCount = 0;
			Integer successPercentage = 0;

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
			selectQuery.addJoin(new Join("PolicyGrpToCustomGrpRel","Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
			selectQuery.addJoin(new Join("PolicyGrpToCustomGrpRel","CustomPolicyGrpToProfiles", new String[]{"POLICY_GRP_ID"}, new String[]{"POLICY_GRP_ID"},2));

			Criteria criteria = new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel","GROUP_RESOURCE_ID"),grpResourceId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel","CUSTOMER_ID"),customerId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("CustomPolicyGrpToProfiles");  
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					Integer profileType = (Integer)row.get("PROFILE_TYPE");
					// Sets drop repeated profile IDs, but profileCount still counts every row.
					HashSet profileSet = new HashSet();
					if(profilesList.containsKey(profileType)) {
						profileSet = (HashSet) profilesList.get(profileType);
					}
					Long profileId = (Long)row.get("PROFILE_ID");
					profileSet.add(profileId);
					profileCount++;
					profilesList.put(profileType, profileSet);
				}
			}
			//convert profile sets to lists, with an empty list for each missing type
			for(int profileType :profileTypesSupported){ 
				List <Long> profiles = new ArrayList<Long>();
				if(profilesList.containsKey(profileType)) {
					HashSet profilesSet = (HashSet) profilesList.get(profileType);
					profiles = new ArrayList<Long>(profilesSet); 
				}
				profilesList.put(profileType, profiles);
			}

			//isSuperseded and Profile graph Status
			HashMap filteredProfilesList = isSupersededResultPresent(collectionId, resourceId, profilesList);
			HashMap<Long, HashMap> profilesToResultMap = getResultGraphDataForProfileList(resourceId, collectionId, filteredProfilesList);

			for(Long profileID : profilesToResultMap.keySet()){
				HashMap resultDataMap = (HashMap) profilesToResultMap.get(profileID);
				HashMap status = (HashMap) resultDataMap.get("status");
				if(status != null) {
					String percentage = String.valueOf(status.get("percentage"));
					if(percentage.contentEquals("NA")){
						NACount++;
					}
					scanned = scanned + (Integer) status.get("totalRules");
					// rulesTotal always equals scanned.
					rulesTotal = scanned;
					HashMap breakDown = (HashMap) status.get("breakdown");
					rulesPassed += (Integer) breakDown.get("passed");
					rulesFailed +=(Integer) breakDown.get("failed");
					rulesUnscored +=(Integer) breakDown.get("unscored");
					rulesError +=(Integer) breakDown.get("error");
				}
			}

			//aggregated data for the group
			HashMap status = new HashMap();
			HashMap breakDown = new HashMap();

			status.put("totalRules", rulesTotal);
			status.put("scanned", scanned);
			status.put("attention", rulesFailed);

			breakDown.put("passed", rulesPassed);
			breakDown.put("failed", rulesFailed);
			breakDown.put("unscored", rulesUnscored);
			breakDown.put("error", rulesError);

			status.put("breakdown", breakDown);

			//percentage calculation for groups
			if (scanned != 0) {
				// Unscored rules are left out of the denominator: 30 passed of 50 scanned with 10
				// unscored gives 30*100/40 = 75.
				successPercentage = Math.round((Float.valueOf(rulesPassed * 100).floatValue() / (scanned - rulesUnscored)));
			}

			// Shows "NA" only when every profile reported "NA". With no profiles and no results
			// both counts are 0, so it is also "NA".
			if(profileCount.intValue() == NACount.intValue()){
				status.put("percentage", "NA");
			}else{
				status.put("percentage", successPercentage);
			}
			graphValues.put("status", status);
			
			Criteria collnCrit = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
			collnCrit = collnCrit.and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
			DataObject scanStatusDo = DataAccess.get("CollnToResources", collnCrit);
			
			// A STATUS value other than 18, 7 or 6 leaves "scan" unset. No row at all means
			// "YET_TO_SCAN".
			if (!scanStatusDo.isEmpty()) {
				Row row = scanStatusDo.getRow("CollnToResources");//No I18N
				int scanStatus = (Integer) row.get("STATUS");//No I18N
				if (scanStatus == 18) {
					graphValues.put("scan", "SCAN_SCHEDULED");//No I18N
				} else if (scanStatus == 7) {
					graphValues.put("scan", "SCAN_FAILED");//No I18N
				} else if (scanStatus == 6) {
					graphValues.put("scan", "SCAN_SUCCEEDED");//No I18N
				}
			} else {
				graphValues.put("scan", "YET_TO_SCAN");//No I18N
			}

		}catch(Exception ex){
			logger.log(Level.WARNING, "Exception while fetching resource mapped profiles list", ex);
		}
		return graphValues;
	}
}
