package com.adventnet.sym.server.filter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.activedir.ADPostUpdateActionsHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMCustomGroupUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetGenerationUtil extends TargetGenerationUtilCore {

	private static Logger out = Logger.getLogger("ConfigLogger");	//logger
	
	/**
	 * This API fetches static and dynamic custom group ids.
	 * @param loginID
	 * @param groupType
	 * @return List of Custom Group Ids
	 * @throws DataAccessException
	 * @throws SyMException
	 */
	private static List<Long> getStaticAndDynamicCGs(Long loginID, int groupType) throws SyMException, DataAccessException {
		List<Long> cgIds = new ArrayList<>();
		try {
			Row row = null;
			Long resourceID = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
			// The LEFT JOIN keeps groups that have no CustomGroupExtn row.
			selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			Criteria groupTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupType,
					QueryConstants.EQUAL);
			Criteria categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"),
					new Integer[] { 1, 2, 5 },
					QueryConstants.IN);

			selectQuery.setCriteria(groupTypeCriteria.and(categoryCriteria));
			// The share filter is added only for users who are neither admin nor holders of
			// CA_Write. Those two roles see every group of the type in categories 1, 2 and 5.
			if (!DMUserHandler.isUserInAdminRole(loginID) && !DMUserHandler.isUserInRole(loginID, "CA_Write")) {
				CustomGroupCoreUtil.appendCGShareCriteria(selectQuery,
						CustomerInfoUtil.getInstance().getCustomerId(), Arrays.asList(groupType),
						Arrays.asList(1, 5, 2),
						false);
			}
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));

			DataObject dataObject = DataAccess.get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("CustomGroup");
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					resourceID = (Long) row.get("RESOURCE_ID");
					cgIds.add(resourceID);
				}
			}
			return cgIds;
		} catch (Exception e) {
			out.log(Level.WARNING, "Exception in getStaticAndDynamicCGs ", e);
			// The exception is logged and then rethrown unchanged, so callers still see the
			// failure.
			throw e;
		}
	}

	/**
	 * Each element must be a Hashtable holding CUSTOM_GP_ID and CUSTOM_GP_NAME. An empty list
	 * gives an empty array.
	 */
	private static JSONArray getCgListFromHash(List cgList) throws JSONException {
		JSONArray cgArray = new JSONArray();
		int cgCount = cgList.size();
		for (int cgIter = 0; cgIter < cgCount; cgIter++) {
			JSONObject cg = new JSONObject();
			Hashtable cgHash = new Hashtable();
			cgHash = (Hashtable) cgList.get(cgIter);
			cg.put("cgID", cgHash.get("CUSTOM_GP_ID"));
			cg.put("cgName", cgHash.get("CUSTOM_GP_NAME"));
			cgArray.put(cg);
			}
		return cgArray;
	}

	private JSONArray getDomainsForCG(Long cgID) throws DataAccessException {
		JSONArray domains = new JSONArray();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		Criteria cgIDCrit = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgID, QueryConstants.EQUAL);
		selectQuery.setCriteria(cgIDCrit);
		SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
		selectQuery.addSortColumn(sortCol);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

		out.log(Level.FINE, "Select Query to get Custom Group : {0}", selectQuery);
		DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
		out.log(Level.FINE, "DataObject Obtained : {0}", dobj);

		if (!dobj.isEmpty()) {
			Row row = null;
			Iterator iterator = dobj.getRows("Resource");
			while (iterator.hasNext()) {
				row = (Row) iterator.next();
				// One domain name is added per Resource row, in ascending name order. Duplicates
				// are not removed.
				domains.put((String) row.get("DOMAIN_NETBIOS_NAME"));
			}
		}
		return domains;

	}

	public static JSONArray getCustomGroupsList(Criteria criteria, Long loginID) {
		JSONArray cgList = new JSONArray();

		try {
			String currentLoginName = String.valueOf(DBUtil.getValueFromDB("AaaLogin", "LOGIN_ID", loginID, "NAME"));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[] { "RESOURCE_ID" },
					new String[] { "GROUP_RESOURCE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("CustomGroupExtn", "AaaUser", new String[] { "CREATED_BY" },
					new String[] { "USER_ID" }, Join.LEFT_JOIN));
			selectQuery.setCriteria(criteria);
			SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
			selectQuery.addSortColumn(sortCol);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			out.log(Level.FINE, "Select Query to get Custom Group : {0}", selectQuery);
			DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
			out.log(Level.FINE, "DataObject Obtained : {0}", dobj);

			if (!dobj.isEmpty() && dobj.containsTable("Resource")) {
				Row row = null;
				Iterator iterator = dobj.getRows("Resource");
				List<Long> groupIds = new ArrayList<>();
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					JSONObject customGpHash = new JSONObject();
					customGpHash.put("cgID", row.get("RESOURCE_ID"));
					customGpHash.put("cgName", row.get("NAME"));
					Row cgExtnRow = dobj.getRow("CustomGroupExtn",
							new Criteria(new Column("CustomGroupExtn", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
					String loginName;
					// With no CustomGroupExtn row, the creator is reported with the "Unknown"
					// message.
					if (cgExtnRow == null) {
						loginName = I18N.getMsg("dc.rest.api.admin.cg_ui_createdBy_Unknown", new Object[0]);
					} else {
						Row aaaUserRow = dobj.getRow("AaaUser",
								new Criteria(new Column("AaaUser", "USER_ID"), cgExtnRow.get("CREATED_BY"), 0));
						loginName = String.valueOf(aaaUserRow.get("FIRST_NAME"));
					}
					if (loginName.equals(currentLoginName)) {
						customGpHash.put("cgCreatedBy",
								I18N.getMsg("dc.rest.api.admin.cg_ui_createdBy_Me", new Object[0]));
					} else {
						customGpHash.put("cgCreatedBy", loginName);
					}

					Row cgRow = dobj.getRow("CustomGroup",
							new Criteria(new Column("CustomGroup", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
					// To support static groups & smart groups
					int category = (Integer) cgRow.get("GROUP_CATEGORY");
					int groupType = (Integer) cgRow.get("GROUP_TYPE");
					// Category 2 groups get no domains or branch offices here. Their ids are
					// gathered and checked together after the loop.
					if (category != 2) {
						Map<String, Long> cgDomainNameAndId = SoMCustomGroupUtil
								.getCGActiveDomainList(customGpHash.getLong("cgID"));
						Set<String> cgDomainNameSet = cgDomainNameAndId.keySet();
						JSONArray domainsList = new JSONArray(cgDomainNameSet);
						customGpHash.put("cgDomains", domainsList);
						// For group type 2, branch offices come from the group's domains. For
						// other types they come from member resources.
						if ((Integer) cgRow.get("GROUP_TYPE") != 2) {
							customGpHash.put("cgROs", getBranchOfficeListForCG((Long) row.get("RESOURCE_ID")));
						} else {
							customGpHash.put("cgROs", getBranchOfficeListForUserCG(cgDomainNameSet));
						}
					} else {
						Long groupId = (Long) row.get("RESOURCE_ID");
						groupIds.add(groupId);
					}
					customGpHash.put("cgType", category);
					customGpHash.put("groupType", groupType);
					cgList.put(customGpHash);
				}
				// One call covers every category 2 group. Only ids that come back in the map
				// receive isTargetComputable, and the value is stored as a string.
				Map isTargetComputableMap = SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(groupIds);
				Iterator itr = cgList.iterator();
				while (itr.hasNext()) {
					JSONObject customGpHash = (JSONObject) itr.next();
					// Values are read back through toString, so the Integer or Long type stored
					// earlier does not matter.
					Integer category = Integer.parseInt(customGpHash.get("cgType").toString());
					Long groupId = Long.parseLong(customGpHash.get("cgID").toString());
					if (category.equals(2)
							&& isTargetComputableMap.containsKey(groupId)) {
						customGpHash.put("isTargetComputable", String.valueOf(isTargetComputableMap.get(groupId)));
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed. The caller gets whatever groups were added before
			// the failure, possibly none.
			out.log(Level.WARNING, "Exception occoured in getCustomGroupsList....", e);
		}
		out.log(Level.FINE, "Custom group list for group type {0} is : {1}", new Object[]{cgList});
		return cgList;
	}


	public static JSONArray getBranchOfficeListForCG(Long cgResourceID) {
		JSONArray branchOfficeArray = new JSONArray();
		try
		{
			SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
			selectQuery.addJoin(new Join("CustomGroupMemberRel", "BranchMemberResourceRel", new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			Criteria cgIDCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgResourceID, QueryConstants.EQUAL);
			selectQuery.setCriteria(cgIDCriteria);
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
			// DISTINCT lists a branch office once even when several members of the group belong to
			// it.
			selectQuery.setDistinct(true);      
			DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			while(dmDataSetWrapper.next()) {
				Long branchOfficeID = (Long)dmDataSetWrapper.getValue("BRANCH_OFFICE_ID");
				branchOfficeArray.put(branchOfficeID);
			}
		}
		catch(Exception ex)
		{
			// On failure, the offices read so far are returned and the error is only logged.
			out.log(Level.WARNING, "Exception occoured in getBranchOfficeListForCG....", ex);
		}
		return branchOfficeArray;
	}


	/**
	 * When nothing matches, this returns null, not an empty array. JSONObject.put with a null
	 * value removes the key, so "cgROs" is then absent.
	 */
	public static JSONArray getBranchOfficeListForUserCG(Set<String> cgDomainNameSet) throws DataAccessException, QueryConstructionException {
		JSONArray branchOfficeArray = null;
		SelectQuery slQuery = getInstance().domainROMappingQuery();
		Column domainCol = Column.getColumn("Resource", "NAME");
		Criteria domainCriteria = new Criteria(domainCol, cgDomainNameSet.toArray(), QueryConstants.IN, false);
		slQuery.setCriteria(domainCriteria);
		DataObject roToDomainDO = SyMUtil.getPersistence().get(slQuery);
		if(!roToDomainDO.isEmpty() && roToDomainDO.containsTable("BranchOfficeDetails")) {
			branchOfficeArray = new JSONArray();
			Iterator iterator = roToDomainDO.getRows("BranchOfficeDetails");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				branchOfficeArray.put(row.get("BRANCH_OFFICE_ID"));
			}
		}
		return branchOfficeArray;
	}

	/**
	 * The mapping is 4, 0 and 1 to 5; 8 and 20 to 1; 9 to 2; and 5 to 4. Any other value passes
	 * through. The result is not stable under repetition: 5 becomes 4, and 4 then becomes 5.
	 */
	public static int getTargetTypeForResourceTypeTable(int targetType) {
		if (targetType == 4 || targetType == 0
				|| targetType == 1) {
			return 5;
		} else if (targetType == 8
				|| targetType == 20) {
			return 1;
		} else if (targetType == 9) {
			return 2;
		} else if (targetType == 5) {
			return 4;
		} 
		return targetType;
	}
	
	
	public static JSONObject getValues(int scopeType, JSONArray scopeList, int adTargetType, int platformID, int configID) throws DataAccessException, JSONException, Exception {
		JSONObject responseObject = new JSONObject();
		JSONArray valueList = new JSONArray();
		HashMap scopListForCG = new HashMap();
		Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
		int targetType = getTargetTypeForResourceTypeTable(adTargetType);
		
		// Branch order decides the path. Type 9 with scope 3 takes the scope-group path only for
		// users mapped to custom groups, and otherwise falls to the plain custom-group path. Type
		// 9 with any other scope goes to the user-domain path.
		if ((adTargetType == 8 || adTargetType == 20 ) && scopeType == 2) { 
			valueList = getROValuesfromDataSet(scopeList, targetType, platformID, configID, adTargetType);
			
		} else if(adTargetType == 9 && scopeType == 3 && isTechMapWithCG) {
			// Keys are custom group ids and values are domain names, as the Long cast below relies
			// on.
			scopListForCG = getDomainListForCG(scopeList);
			valueList = getScopeGroupValues(scopListForCG, targetType, platformID, configID, adTargetType);
		} else if ((adTargetType == 8 || adTargetType == 9) && scopeType == 3 ) {
			valueList = getCGValuesfromDataset(scopeList, targetType, platformID, configID, adTargetType);
		} else if (adTargetType == 9) {
			valueList = getDomainValuesForUserfromDataSet(scopeList, targetType);
		} else if (adTargetType == 7 || adTargetType == 6 || adTargetType == 5) {
			valueList = getADObjectsSuggestionList(scopeList, targetType, platformID, configID);
		} else if ((adTargetType == 8 || adTargetType == 20 ) && scopeType == 4 ) {
			valueList = getDomainValuesfromDataSet(scopeList, targetType, platformID, configID, adTargetType);
		} else {
			valueList = getDomainValues(scopeList, targetType, platformID, configID, adTargetType);
		}

		responseObject.put("scopeType", scopeType);
		// The caller's adTargetType is echoed back, not the mapped targetType.
		responseObject.put("targetType", adTargetType);
		responseObject.put("values", valueList);
		return responseObject;
	}


	public static JSONArray getScopeGroupValues(HashMap domainToCGMap, int targetType, int platformID, int configID, int adTargetType) throws DataAccessException, JSONException, Exception {
		JSONArray adValueList = new JSONArray();
		List<String> domainsList = new ArrayList<>(); 
		Set cgList = domainToCGMap.keySet();

		Iterator it = cgList.iterator();
		while (it.hasNext()) {
			String domainName = (String) domainToCGMap.get(it.next());
			domainsList.add(domainName);
		}
		// A single query covers every domain. Rows are split per domain in memory below, so the
		// query must select Resource, ADResource, ADContainer and ADGroup.
		SelectQuery selectQuery = getQueryForResource(domainsList, targetType, platformID, configID, adTargetType);
		DataObject dobj = SyMUtil.getPersistence().get(selectQuery);

		int domainsCount = (int)domainsList.size();
		for(int j = 0; j < domainsCount; j++) {
			String domain = domainsList.get(j);
			JSONObject targetDescription = new JSONObject();
			JSONArray adList = new JSONArray();

			if (!dobj.isEmpty()) {
				Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, Boolean.FALSE);
				// Both checks run once per domain, not per row, because the loop below reuses
				// them.
				Boolean isADDomain = new TargetGenerationUtil().isADDomain(domain);
				Boolean isDomainSynced = !(new ADPostUpdateActionsHandler().isAdchangeSummaryEmpty(domain));
				Iterator iterator = dobj.getRows("Resource", domainCriteria);
				while (iterator.hasNext()) {
					JSONObject targetDetails = new JSONObject();
					Row row = (Row) iterator.next();
					Row adResourceRow = dobj.getRow("ADResource", new Criteria(new Column("ADResource", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
					Row adContainerRow = dobj.getRow("ADContainer", new Criteria(new Column("ADContainer","RESOURCE_ID"), row.get("RESOURCE_ID"),0));
					Row adGroupRow = dobj.getRow("ADGroup", new Criteria(new Column("ADGroup", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
					
					// A row is dropped only when all four hold: the target type is 2, the domain
					// is AD, it has synced changes and the row has no ADResource entry. Rows from
					// unsynced or non-AD domains are kept even without AD data.
					if(!(targetType == 2 && isADDomain && isDomainSynced && adResourceRow == null)) {
						targetDetails.put("name", row.get("NAME"));
						// For target type 2, or when there is no ADResource row, the id is the
						// Resource RESOURCE_ID and the dn is the domain name instead of a GUID and
						// location.
						if(adResourceRow != null && targetType != 2) {
							targetDetails.put("id", adResourceRow.get("GUID"));
							if(adContainerRow != null) {
								String location = (String) adContainerRow.get("LOCATION");
								// Worked example: "corp.local/Sales/Users/jdoe" drops its first
								// element to give "Sales/Users/jdoe", then keeps everything up to
								// and including the last slash, giving "Sales/Users/". With a
								// single slash, "corp.local/jdoe" becomes "jdoe" and the second
								// cut is skipped.
								if(location.contains("/")) { // strip the leading path element and the trailing one
									location = location.substring(location.indexOf("/") + 1, location.length());
									if(location.contains("/")) {
										location = location.substring(0, location.lastIndexOf("/") + 1);
									}
								}
								targetDetails.put("dn", location);
							}
							else if(adGroupRow != null){ // strip the leading path element and the trailing one
								String location = (String) adGroupRow.get("LOCATION");
								if(location.contains("/")) {
									location = location.substring(location.indexOf("/") + 1, location.length());
									if(location.contains("/")) {
										location = location.substring(0, location.lastIndexOf("/")+ 1);
									}
								}
								targetDetails.put("dn", location);
							} else {
								// Neither a container nor a group row exists, so the stored DN is
								// used untrimmed.
								targetDetails.put("dn",adResourceRow.get("DN"));
							}
						} else {
							targetDetails.put("id", row.get("RESOURCE_ID"));
							targetDetails.put("dn", domain);
						}
						adList.put(targetDetails);
					}
				}
			}
			// Every custom group is checked against each domain. Several groups mapped to the same
			// domain each get their own entry, and those entries share one adList instance. The
			// match ignores case.
			it = cgList.iterator(); // to find custom group Resource id using domain
			while(it.hasNext()) {
				Long cgID = (Long)it.next();
				String domainName = (String) domainToCGMap.get(cgID);
				if (domainName.equalsIgnoreCase(domain)) {				
					targetDescription.put("scopeID", cgID);
					targetDescription.put("values", adList);
					adValueList.put(targetDescription);
				}
			}
		}
		return adValueList;
	}
}
