package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.dc.customgroup.core.DynamicCustomGroupUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds lookup maps for custom groups: branch office ids per group, active domains per group,
 * and the assembled list of custom groups with their domains and remote offices.
 */
public class TargetGenerationUtil extends TargetGenerationUtilCore{

	  private static Logger out = Logger.getLogger("ConfigLogger");


	 /**
     * Maps each custom group to the branch offices of its members.
     *
     * @param cgIDsList -: If list is null(not passed), all branch offices for all custom groups are fetched.
     * If passed, only the branch offices for this list of custom groups are fetched.
     * @return branch office ids keyed by custom group id
     */
    public static Map<Long, JSONArray> getBranchOfficeListForCGInMap(List<Long> cgIDsList) throws Exception {
        Map<Long, JSONArray> branchOfficeArrayForCG = new HashMap<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "BranchMemberResourceRel", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        // Without a list, no criteria is set and every group that has branch members is returned.
        if(cgIDsList != null){
        	Criteria customGroupCriteria = new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgIDsList.toArray(), 8);
            selectQuery.setCriteria(customGroupCriteria); 
        }
        selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        // Distinct rows mean a branch office is added once per group, even when several members of
        // the group belong to it.
        selectQuery.setDistinct(true);
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
        while (ds.next()) {
            Long branchID = (Long) ds.getValue("BRANCH_OFFICE_ID");
            Long cgID = (Long) ds.getValue("GROUP_RESOURCE_ID");
            if (branchOfficeArrayForCG.containsKey(cgID)) {
                branchOfficeArrayForCG.get(cgID).put(branchID);
            } else {
                JSONArray branchArray = new JSONArray();
                branchArray.put(branchID);
                branchOfficeArrayForCG.put(cgID, branchArray);
            }
        }
        return branchOfficeArrayForCG;
    }
     	
	/**
	 * Maps each custom group to its active domains, keyed by domain name with the domain resource
	 * id as value. A null list fetches all groups.
	 */
	public static Map<Long, Map<String, Long>> getCGActiveDomains(List<Long> cgIdsList) throws Exception{
		Map<Long, Map<String, Long>> allCGDomains = new HashMap<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MultiDomainCGMetaData"));
		Join join = new Join("MultiDomainCGMetaData", "Resource", new String[] {"DOMAIN_NETBIOS_ID"},
					new String[] {"RESOURCE_ID"}, 2);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(new Column("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("Resource", "NAME"));
		// The descending sort decides which resource id is kept when one group has the same domain
		// name twice, because only the first row seen is stored.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), false));
		Criteria activeStatusCriteria = new Criteria(new Column ("MultiDomainCGMetaData", "CG_STATUS"), com.adventnet.sym.server.util.DCMetaDataUtil.CG_ACTIVE, 0);
		if(cgIdsList != null){
			activeStatusCriteria = activeStatusCriteria.and(new Criteria(new Column ("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"), cgIdsList.toArray(), 8));
		}
		selectQuery.setCriteria(activeStatusCriteria);
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
		
		while(ds.next()){
			Long cgID = (Long) ds.getValue("GROUP_RESOURCE_ID");
			Long domainResID = (Long) ds.getValue("RESOURCE_ID");
			String domainName = (String) ds.getValue("NAME");
			
			if(allCGDomains.containsKey(cgID)){
				Map<String, Long> domainNameAndId = allCGDomains.get(cgID);
				// A duplicate domain name keeps the id from the earlier row.
				if(!domainNameAndId.containsKey(domainName)){
					domainNameAndId.put(domainName, domainResID);
				}
			}else{
				Map<String, Long> domainNameAndId = new HashMap<>();
				domainNameAndId.put(domainName, domainResID);
				allCGDomains.put(cgID, domainNameAndId);
			}
		}
		return allCGDomains;
	}
		
	/**
	 * Maps domain resource ids to the branch office ids returned by the domain and remote office
	 * mapping query. Rows for one domain are collected into a single list.
	 */
	public static Map<Long, List<Long>> getBranchOfficeListForUserCG() throws Exception{
		Map<Long, List<Long>> domainToBranchArray = new HashMap<>();
		SelectQuery selectQuery = getInstance().domainROMappingQuery();
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
		
		while(ds.next()){
			Long domainResID = (Long) ds.getValue("RESOURCE_ID");
			Long branchID = (Long)ds.getValue("BRANCH_OFFICE_ID");
			if(domainToBranchArray.containsKey(domainResID)){
				domainToBranchArray.get(domainResID).add(branchID);
			}else{
				List branchArray = new ArrayList<>();
				branchArray.add(branchID);
				domainToBranchArray.put(domainResID, branchArray);
				}
		}
		return domainToBranchArray;
	}
     	
	/**
	 * Lists custom groups matching the criteria, sorted by name, each with its domains and remote
	 * offices attached. Any exception is logged and whatever was built up to that point is
	 * returned, so a caller can get a partial list rather than an error.
	 */
	public static JSONArray getCustomGroupsListNewLatest(Criteria criteria, String configType){
		JSONArray cgList = new JSONArray();
		try {
			List<Long> cgIDsList = new ArrayList<>();
			List<Long> dynamicCustomGroupIDs = new ArrayList<>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			selectQuery.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 1));
			selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
			selectQuery.addJoin(new Join("CustomGroupExtn", "AaaUser", new String[]{"CREATED_BY"}, new String[]{"USER_ID"}, 1));
			selectQuery.setCriteria(criteria);
			SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
			selectQuery.addSortColumn(sortCol);
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			selectQuery.setDistinct(true);
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
			
			while(ds.next()) {
				Long cgID = (Long) ds.getValue("RESOURCE_ID");
				String cgName = (String) ds.getValue("NAME");
				int category = (Integer) ds.getValue("GROUP_CATEGORY");
				int groupType = (Integer) ds.getValue("GROUP_TYPE");
				String cgCreatedBy = (String) ds.getValue("FIRST_NAME");
				JSONObject customGpHash = new JSONObject();
				customGpHash.put("cgID", cgID);
				customGpHash.put("cgName",cgName);
				customGpHash.put("cgCreatedBy", cgCreatedBy);
				customGpHash.put("cgType",category);
				customGpHash.put("groupType", groupType);
				// category 2 marks a dynamic custom group
				if(category != 2){
					cgIDsList.add(cgID);
				}else{
					dynamicCustomGroupIDs.add(cgID);
				}
				cgList.put(customGpHash);
			}
			Map<Long, JSONArray> cgToBranchOffice = new HashMap<>();
			Map<Long, List<Long>> domainToBranchList = new HashMap<>();
			// Only non-dynamic groups are passed here, so dynamic groups (category 2) never get
			// cgDomains.
			Map<Long, Map<String, Long>> allCGDomains = getCGActiveDomains(cgIDsList);
			// Only one of the two branch maps is filled and the other stays empty. With "user",
			// the branch lookup for non multi-domain groups finds nothing. Otherwise, multi-domain
			// groups resolve to an empty remote office set.
			if("user".equalsIgnoreCase(configType)){
				domainToBranchList = getBranchOfficeListForUserCG();
			}else{
				cgToBranchOffice = getBranchOfficeListForCGInMap(cgIDsList);
			}
			
			// Dynamic groups only get isTargetComputable, stored as a string, and only when this
			// map has an entry for them.
			Map isTargetComputableMap = DynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(dynamicCustomGroupIDs);
			Iterator itr = cgList.iterator();
			while(itr.hasNext()){
				JSONObject customGpHash = (JSONObject)itr.next();
				// Values are read back from the JSONObject, so they are converted through their
				// string form rather than cast.
				Integer category= Integer.parseInt(customGpHash.get("cgType").toString());
				Long groupId = Long.parseLong(customGpHash.get("cgID").toString());
				Long groupType = Long.parseLong(customGpHash.get("groupType").toString());
				
				if(category.equals(2)){
					if(isTargetComputableMap.containsKey(groupId)){
						customGpHash.put("isTargetComputable", String.valueOf(isTargetComputableMap.get(groupId)));
					}
				}else{
					Map<String, Long> cgDomainNameAndId = allCGDomains.get(groupId);
					if(cgDomainNameAndId != null){
						Set<String> cgDomainNameSet = cgDomainNameAndId.keySet();
						// Domain names come from a HashMap key set, so their order in cgDomains is
						// not fixed.
						JSONArray domainsList = new JSONArray(cgDomainNameSet);
						customGpHash.put("cgDomains", domainsList);
					}
					
					if(groupType != 2){ //MS MULTI DOMAIN_CG - GroupType-2
						// A group with no branch offices gets null here, and putting null into a
						// JSONObject leaves no cgROs key.
						customGpHash.put("cgROs", cgToBranchOffice.get(groupId));
					}else{
						if(cgDomainNameAndId != null){
							Iterator<Long> domainItr = cgDomainNameAndId.values().iterator();
							// The set merges branch offices shared by several domains of the same
							// group, so each appears once.
							Set<Long> remoteOfficeList = new HashSet<>();
							while(domainItr.hasNext()){
								Long domainResID = domainItr.next();
								List<Long> domainBranches = domainToBranchList.get(domainResID);
								if(domainBranches != null){
									remoteOfficeList.addAll(domainBranches);
								}
							}
							customGpHash.put("cgROs", remoteOfficeList);
						}
					}
				}
			}
		}
		catch (Exception e) {
			out.log(Level.WARNING, "Exception occoured in getCustomGroupsList....", e);
		} 
		out.log(Level.FINE, "Custom group list for group type {0} is : {1}", cgList);
		return cgList;
	}
	
}
