/*
 * Lists the custom groups for an app-update policy, with total count, paging, delta token and
 * sorting. getGroups takes a group view query and a count query from MDMGroupHandler and
 * left-joins both to a derived table. That table holds groups that already carry a live app-update
 * profile whose inclusion type is in a set picked from this policy's own type, and only groups
 * with no match there are kept. filterProcessor adds customer, group type, role and name-search
 * criteria, and buildResponse runs the final query and maps each row into a group model.
 * getDistributingPolicyAppInclusionType must run before the derived table is built, because its
 * result chooses that inclusion-type set.
 */
package com.me.mdm.server.apps.appupdatepolicy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupingHandler;
import com.me.dmj.core.delta.DeltaTokenUtil;
import com.me.dmj.core.paging.PagingUtil;
import com.me.dmj.core.paging.model.PagingResponse;
import com.me.mdm.server.apps.blacklist.BlacklistQueryUtils;
import com.me.mdm.server.device.api.model.MetaDataModel;
import com.me.mdm.server.device.api.model.apps.AppUpdateGroupEntryModel;
import com.me.mdm.server.device.api.model.apps.AppUpdateGroupModel;
import com.me.mdm.server.device.api.model.apps.AppUpdatePolicyListModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AppUpdatePolicyGroupTree {
	
	public AppUpdatePolicyListModel getGroups(AppUpdateGroupEntryModel appUpdateGroupEntryModel,Long  customerId) throws Exception
	{
        // The base and count queries start from every MDM group type; filterProcessor may narrow
        // this later through its own group-type IN criteria.
        List<Integer> groupTypeList=Arrays.asList(MDMGroupHandler.getAllMDMGroupTypes());      
        
        SelectQuery groupViewQuery = MDMGroupHandler.getCustomGroupsQueryForAppUpdatePolicy(groupTypeList,false,false);
        Criteria filterCriteria=filterProcessor(appUpdateGroupEntryModel,customerId);
        // Null when the profile has no published collection with an app-update config;
        // appUpdateGroupSelectQuery then falls back to inclusion type 1.
        Integer appInclusionTypeOfDistributingPolicy = getDistributingPolicyAppInclusionType(appUpdateGroupEntryModel.getProfileId());
        SelectQuery groupViewCountQuery = MDMGroupHandler.getCustomGroupsCountQuery(groupTypeList, false);
        DerivedTable appUpdateDerivedTable =appUpdateGroupSelectQuery(appInclusionTypeOfDistributingPolicy);
        // The same LEFT join goes on both queries, so groups with no derived-table row survive
        // with a null groupResourceID, and the count matches the rows the listing query can
        // return.
        Join join = new Join(Table.getTable("CustomGroup"), appUpdateDerivedTable, new String[]{"RESOURCE_ID"},
                new String[]{"groupResourceID"}, Join.LEFT_JOIN);
        groupViewQuery.addJoin(join);
        groupViewCountQuery.addJoin(join);
        // keep only groups that have no match in the derived table
        Criteria criteria = new Criteria(new Column("appUpdateAIDistributionDT", "groupResourceID"), null, QueryConstants.EQUAL);
        // Both queries get identical criteria, so the count reported in metadata equals the number
        // of rows the unpaged listing would give.
        groupViewQuery.setCriteria(criteria.and(filterCriteria));
        groupViewCountQuery.setCriteria(criteria.and(filterCriteria));
        
        // Counted before any range is set, so this is the full total and not the page size; the
        // paging calls below depend on it.
        int count=MDMDBUtil.getRecordCount(groupViewCountQuery);
        PagingUtil pagingUtil=appUpdateGroupEntryModel.getPagingUtil();
       
        AppUpdatePolicyListModel appUpdatePolicyListModel=new AppUpdatePolicyListModel();
        MetaDataModel meta = new MetaDataModel();
        meta.setTotalCount(count);
        appUpdatePolicyListModel.setMetadata(meta);
        
        DeltaTokenUtil newDeltaTokenUtil = new DeltaTokenUtil(appUpdateGroupEntryModel.getRequestUri());
        // A fresh delta token is attached whenever either the next or previous token is missing,
        // which covers the first page, the last page and a single-page result.
        if(pagingUtil.getNextToken(count) == null || pagingUtil.getPreviousToken() == null) {
        	appUpdatePolicyListModel.setDeltaToken(newDeltaTokenUtil.getDeltaToken());
        }
        
        // With zero matches no range or sort is added; buildResponse still runs and returns an
        // empty group list.
        if (count != 0) {
        	// Select-all skips both the paging block and the range, so every matching group is
        	// returned in one response.
        	if((! appUpdateGroupEntryModel.isSelectAll())) {
        		PagingResponse pagingJSON = pagingUtil.getPagingResponse(count);
            	if(pagingJSON!=null) {
            		appUpdatePolicyListModel.setPaging(pagingJSON);
            	}
        		groupViewQuery.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
        	}
            JSONObject orderByJSON = pagingUtil.getOrderByJSON();
            // Only an orderby of "devicename", in any letter case, sorts by group name; a
            // sortorder of exactly "asc" gives ascending order and any other value gives
            // descending.
            if ( (orderByJSON != null) && orderByJSON.has("orderby") && String.valueOf(orderByJSON.get("orderby")).equalsIgnoreCase("devicename") ) {
                Boolean isSortOrderASC = String.valueOf(orderByJSON.get("sortorder")).equals("asc");
                groupViewQuery.addSortColumn(new SortColumn("Resource", "NAME", isSortOrderASC));
            }
            else{
                // The default order is descending resource ID.
                groupViewQuery.addSortColumn(new SortColumn("Resource", "RESOURCE_ID", false));
            }
        }
        
        return buildResponse(appUpdatePolicyListModel, groupViewQuery);
	}
	
    /**
     * Follows the profile's recently published collection to its auto-update package config and
     * returns that config's APP_INCLUSION_TYPE. If several rows match, only the first
     * AutoAppUpdatePackageConfig row is read; if none match, the result is null.
     */
    private Integer getDistributingPolicyAppInclusionType (Long policyID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RecentPubProfileToColln"));
        selectQuery.addJoin(new Join("RecentPubProfileToColln", "AutoAppUpdateConfigToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("AutoAppUpdateConfigToCollection", "AutoAppUpdatePackageConfig", new String[]{"APP_UPDATE_CONF_ID"}, new String[]{"APP_UPDATE_CONF_ID"}, Join.INNER_JOIN));
        Criteria profileCriteria =  new Criteria(Column.getColumn("RecentPubProfileToColln", "PROFILE_ID"), policyID, QueryConstants.EQUAL);
        selectQuery.setCriteria(profileCriteria);
        selectQuery.addSelectColumn(Column.getColumn("RecentPubProfileToColln", "PROFILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("RecentPubProfileToColln", "COLLECTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AutoAppUpdateConfigToCollection", "COLLECTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AutoAppUpdatePackageConfig", "APP_UPDATE_CONF_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AutoAppUpdatePackageConfig", "APP_INCLUSION_TYPE"));
        DataObject appInclusionDO = DataAccess.get(selectQuery);
        if (!appInclusionDO.isEmpty()){
            Row row = appInclusionDO.getFirstRow("AutoAppUpdatePackageConfig");
            return (Integer) row.get("APP_INCLUSION_TYPE");
        }
        return null;
    }
	
	/**
	 * Builds the set of groups to exclude. Policy type 1 excludes groups holding type-1 configs;
	 * type 2 excludes groups holding type 1 or 2; any other value, including null, excludes only
	 * type 1. For example, for a type-2 policy, a group with a live type-1 profile drops out of
	 * the listing.
	 */
	private DerivedTable appUpdateGroupSelectQuery(Integer appInclusionTypeOfDistributingPolicy) throws Exception
	{
		Criteria dpAppInclusionType = null;
        if (Integer.valueOf(1).equals(appInclusionTypeOfDistributingPolicy)) {
            dpAppInclusionType = new Criteria(Column.getColumn("AutoAppUpdatePackageConfig", "APP_INCLUSION_TYPE"), appInclusionTypeOfDistributingPolicy, QueryConstants.EQUAL);
        } else if (Integer.valueOf(2).equals(appInclusionTypeOfDistributingPolicy)) {
            dpAppInclusionType = new Criteria(Column.getColumn("AutoAppUpdatePackageConfig", "APP_INCLUSION_TYPE"), new Integer[] { 1, appInclusionTypeOfDistributingPolicy }, QueryConstants.IN);
        } else {
            dpAppInclusionType = new Criteria(Column.getColumn("AutoAppUpdatePackageConfig", "APP_INCLUSION_TYPE"), 1, QueryConstants.EQUAL);
        }
        // Group-profile links marked for delete are left out, so a group whose assignment is being
        // removed is not excluded and still appears in the list.
        Criteria markForDeleteCriteria =  new Criteria(Column.getColumn("RecentProfileForGroup", "MARKED_FOR_DELETE"),false, QueryConstants.EQUAL);
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AutoAppUpdateConfigToCollection"));
        subQuery.addJoin(new Join("AutoAppUpdateConfigToCollection", "AutoAppUpdatePackageConfig", new String[]{"APP_UPDATE_CONF_ID"}, new String[]{"APP_UPDATE_CONF_ID"}, Join.INNER_JOIN));
        subQuery.addJoin(new Join("AutoAppUpdateConfigToCollection", "RecentPubProfileToColln", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        subQuery.addJoin(new Join("RecentPubProfileToColln", "RecentProfileForGroup", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
        // Inner joins throughout mean a group lands in the derived table only if the full chain
        // from config to collection to group assignment exists.
        subQuery.addJoin(new Join("RecentProfileForGroup", "CustomGroup", new String[] { "GROUP_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        subQuery.addSelectColumn(Column.getColumn("AutoAppUpdateConfigToCollection", "COLLECTION_ID"));
        subQuery.addSelectColumn(Column.getColumn("AutoAppUpdatePackageConfig", "APP_UPDATE_CONF_ID"));
        subQuery.addSelectColumn(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"));
        subQuery.addSelectColumn(Column.getColumn("RecentProfileForGroup", "MARKED_FOR_DELETE"));
        subQuery.addSelectColumn(Column.getColumn("RecentProfileForGroup", "GROUP_ID", "collnResourceID"));
        // The groupResourceID alias is the column getGroups joins on and tests for null, so
        // renaming it breaks both the join and the exclusion.
        subQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "groupResourceID"));
        subQuery.addSelectColumn(Column.getColumn("AutoAppUpdatePackageConfig", "APP_INCLUSION_TYPE"));
        subQuery.setCriteria(dpAppInclusionType.and(markForDeleteCriteria));
        // The name appUpdateAIDistributionDT must match the table name used in the null-match
        // criteria in getGroups.
        DerivedTable derivedTable = new DerivedTable("appUpdateAIDistributionDT", subQuery);
        return derivedTable;
	}
	
   /**
    * Builds the shared filter: group types, customer, role-based group access and an optional name
    * search, all ANDed together.
    */
   private Criteria filterProcessor(AppUpdateGroupEntryModel appUpdateGroupEntryModel,Long customerID) {
    	String groups = appUpdateGroupEntryModel.getGroups();
    	List<Integer> groupTypeList = new ArrayList<Integer>();
    	if (groups != null) {
    		// Codes are comma-separated with no trimming, so a value like "1, 2" throws
    		// NumberFormatException at " 2". Codes not among the known MDM group types are dropped
    		// without error.
    		String[] groupTypes = groups.split(",");
        	for(String groupCode : groupTypes) {
        		int temp = Integer.valueOf(groupCode);
        		if(Arrays.asList(MDMGroupHandler.getAllMDMGroupTypes()).contains(temp)) {
        			groupTypeList.add(Integer.valueOf(temp));
        		}
        	}
    	} else {
        	groupTypeList = Arrays.asList(MDMGroupHandler.getAllMDMGroupTypes());
    	}
        Criteria customerCri=new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        Criteria groupTypeCriteria=new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupTypeList.toArray(), QueryConstants.IN);
        // The role-based criteria may be null; in that case only the group-type and customer
        // criteria apply.
        Criteria criteria = BlacklistQueryUtils.getRBDAGroupsCriteriaBasedOnRole(groupTypeList);
        if(criteria!=null){
            criteria=criteria.and(groupTypeCriteria.and(customerCri));
        }
        else{
            criteria=groupTypeCriteria.and(customerCri);
        }
        String search=appUpdateGroupEntryModel.getSearchField();
        if(search!=null){
            // Substring match on the resource name, with the case-sensitivity flag passed as
            // false.
            Criteria searchCriteria = new Criteria(Column.getColumn("Resource", "NAME"), search, QueryConstants.CONTAINS, false);
            criteria = criteria.and(searchCriteria);
        }
        
        return criteria;
    }
	

	
	
	
  /**
   * Runs the listing query through CustomGroupingHandler, which returns one Hashtable per group,
   * and copies the ID, name, type and member count into the response model. A null or empty result
   * still sets an empty list rather than null.
   */
  private AppUpdatePolicyListModel buildResponse(AppUpdatePolicyListModel appUpdatePolicyListModel, SelectQuery  groupViewQuery) {
        List customGroupsList = CustomGroupingHandler.getCustomGroupDetailsList(groupViewQuery);
        Iterator groupItr = null;
        if (customGroupsList != null && !customGroupsList.isEmpty()) {
            groupItr = customGroupsList.iterator();
        }
        String resourceName = "";
        
        List<AppUpdateGroupModel> groupDetailsList=new ArrayList<>();
        
        while (groupItr != null && groupItr.hasNext()) {
            Hashtable groupDetails = (Hashtable) groupItr.next();
            AppUpdateGroupModel appUpdateGroupDetails=new AppUpdateGroupModel();
            
            // These casts assume the row values are Long and Integer; a value of another type
            // raises ClassCastException and aborts the whole response.
            Long groupID = (Long) groupDetails.get("CUSTOM_GP_ID");
            appUpdateGroupDetails.setGroupID(groupID);
            
            resourceName = (String) groupDetails.get("CUSTOM_GP_NAME");
            appUpdateGroupDetails.setName(resourceName);
           
            Integer grpType = (Integer) groupDetails.get("CUSTOM_GP_TYPE");
            appUpdateGroupDetails.setGroupType(grpType);
           
            Integer grpMemCnt = (Integer) groupDetails.get("CUSTOM_GP_MEMBER_COUNT");
            appUpdateGroupDetails.setMemberCount(grpMemCnt);
            
            groupDetailsList.add(appUpdateGroupDetails);
        }
        // The groups list goes onto the same model that already carries the metadata, paging and
        // delta token set in getGroups.
        appUpdatePolicyListModel.setGroups(groupDetailsList);
        return appUpdatePolicyListModel;
    }

}
