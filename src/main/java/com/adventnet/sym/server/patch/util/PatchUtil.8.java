package com.adventnet.sym.server.patch.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

/**
 * Helper queries for patch management: settings, platform checks, scan status and filtering of
 * resource and patch id lists.
 */
public class PatchUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Returns the PARAM_VALUE of the first PatchDBDetails row whose PARAM_NAME matches paramKey.
     * Returns null both when no row matches and when the lookup throws, so callers cannot tell the
     * two apart.
     */
    public String getPatchDBParameter(String paramKey) {
        try {
            Column col = Column.getColumn("PatchDBDetails", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            DataObject sharefolderDO = DataAccess.get("PatchDBDetails", criteria);
            if(sharefolderDO.isEmpty()){
                return null;
            }
            Row sfrow = sharefolderDO.getFirstRow("PatchDBDetails");
            String paramValue=(String) sfrow.get("PARAM_VALUE");
            return paramValue;
        } catch(Exception ex){
            logger.log(Level.WARNING, "Caught exception while retrieving Patch DB Parameter:"+paramKey+" from DB.",ex);
        }
        return null;
    }

    /**
     * Uses defaultValue whenever the instance lookup yields null, which includes a failed lookup
     * as well as a missing row.
     */
    public static String getPatchDBParameter(String paramKey, String defaultValue){
        String value=PatchUtil.getInstance().getPatchDBParameter(paramKey);
        return value == null ? defaultValue : value;
    }
    /**
     * Groups the given computers by OS_PLATFORM, leaving out platform 0, and counts the groups.
     * Zero or one group means true. An empty array, or computers that all have platform 0, also
     * give true.
     */
    public boolean isResourcesFromSamePlatform(Long[] resourceList) {
    	boolean issamePlatForm = Boolean.FALSE;
        RelationalAPI relapi = RelationalAPI.getInstance();
    	Connection conn = null;
    	int count=0;
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Computer"));
    		selectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
    		selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID").count());
    		Criteria cri = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceList, QueryConstants.IN);
    		cri = cri.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),0,QueryConstants.NOT_EQUAL));
    		selectQuery.setCriteria(cri);
    		List groupByCols = new ArrayList();
    		groupByCols.add(Column.getColumn("Computer", "OS_PLATFORM"));
    		GroupByClause gbc = new GroupByClause(groupByCols);
    		selectQuery.setGroupByClause(gbc);
    		conn = relapi.getConnection();
    		DataSet ds = relapi.executeQuery(selectQuery, conn);
            // Each row is one distinct platform, so the row count is the number of platforms. For
            // example, two Windows machines and one Mac give 2 and the result is false.
            while (ds.next()) {
		    	count++;
            }
    		ds.close();
    	} catch(Exception ee) {
    		ee.printStackTrace();
    	} finally {
    		try {
    			// This runs in finally, so if the query throws before any row is read, count stays
    			// 0 and the method still returns true.
    			if(count<=1) {
    				issamePlatForm=Boolean.TRUE;
    			}
    			if (conn != null) {
    				conn.close();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return issamePlatForm;
    }

    /**
     * True only when a PatchClientScanStatus row exists for the resource and its
     * LAST_SUCCESSFUL_SCAN is above 0. Exceptions reach the caller.
     */
    public boolean isScanDataPresent(Long resourceId) throws Exception {
        boolean scanDataPresent = false;
        Criteria crit = new Criteria(Column.getColumn("PatchClientScanStatus","RESOURCE_ID"),resourceId,QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PatchClientScanStatus"));
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("PatchClientScanStatus","RESOURCE_ID"));
        sq.addSelectColumn(Column.getColumn("PatchClientScanStatus","LAST_SUCCESSFUL_SCAN"));
        DataObject affectedDO = DataAccess.get("PatchClientScanStatus", crit);
        if (affectedDO != null && !affectedDO.isEmpty()) {
            Row patchrow = affectedDO.getFirstRow("PatchClientScanStatus");
            Long scannedTime= (Long) patchrow.get("LAST_SUCCESSFUL_SCAN");
            if(scannedTime != null && scannedTime > 0){
                scanDataPresent = true;
            }
        }
        return scanDataPresent;
    }


    /**
     * This method will return the resources of the given list that match
     *  the filters of the JSON criteria
     */
    public List getResourceListForJsonCrit(List resList, JSONArray jsonObject,Long customerId) {
        List critResList =  new ArrayList();
        try {
            int size = resList.size();
            Long reId = null;
            ArrayList<Long> resourcesLongList = new ArrayList<Long>();
            for (int i = 0; i < size; i++) {
                reId = (Long) resList.get(i);
                resourcesLongList.add(reId);
            }
            Long[] resources = resourcesLongList.toArray(new Long[]{});
            SelectQuery selctQuery = PatchFilterUtil.getInstance().getResourceSelectQuery(jsonObject,customerId);
            if (selctQuery != null) {
                Criteria resCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resources, QueryConstants.IN);
                selctQuery.setCriteria(resCrit);
                boolean isSystemFilterAvailable = false;
                isSystemFilterAvailable =  DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(jsonObject, "dc.common.COMPUTER");
                if(isSystemFilterAvailable) {
                    jsonObject =  PatchFilterUtil.getInstance().getOnlyCategoryFilters(jsonObject,"dc.common.COMPUTER");
                    if (jsonObject != null) {
                        DCViewFilter dcViewFilter = new DCViewFilter();
                        dcViewFilter.setDcViewFilterCriteriaList(jsonObject);
                        selctQuery = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(selctQuery, dcViewFilter.getDcViewFilterCriteriaList());
                    }
                }
                selctQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
                selctQuery.setDistinct(true);
                DataObject resDO = SyMUtil.getPersistence().get(selctQuery);
                Iterator iterator = resDO.getRows("Resource");
                while (iterator.hasNext()) {
                    Row resRow = (Row) iterator.next();
                    Long resourceId = (Long) resRow.get("RESOURCE_ID");
                    // A resource can appear in more than one row, so ids are added only once and
                    // keep their first-seen order.
                    if (!critResList.contains(resourceId)){
                        critResList.add(resourceId);
                    }
                }
            } else {
                // No filter query could be built, so the caller's own list object is returned
                // unchanged rather than a copy.
                critResList = resList;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return critResList;
    }

    /**
     * This method will return criteria list available for patches based on jsonObject
     */
    public List getPatchListForJsonCrit(List patchList, JSONArray jsonObject,Long customerId){
       List rePatchList =  new ArrayList();
       try {
            int size = patchList.size();
            Long patch = null;
            ArrayList<Long> patchesLongList = new ArrayList<Long>();
            for (int i = 0; i < size; i++) {
                patch = (Long) patchList.get(i);
                patchesLongList.add(patch);
            }
            Long[] patches = patchesLongList.toArray(new Long[]{});
            SelectQuery selctQuery = PatchFilterUtil.getInstance().getPatchSelectQuery(jsonObject,customerId);
            if (selctQuery != null) {
                Criteria patchCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), patches, QueryConstants.IN);
                selctQuery.setCriteria(patchCrit);
                boolean isPatchFilterAvailable = false;
                isPatchFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(jsonObject, "desktopcentral.common.patch");
                if (isPatchFilterAvailable) {
                    jsonObject = PatchFilterUtil.getInstance().getOnlyCategoryFilters(jsonObject, "desktopcentral.common.patch");
                    if (jsonObject != null) {
                        DCViewFilter dcViewFilter = new DCViewFilter();
                        dcViewFilter.setDcViewFilterCriteriaList(jsonObject);
                        selctQuery = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(selctQuery, dcViewFilter.getDcViewFilterCriteriaList());
                     }
                }
                Iterator joinsIterator = selctQuery.getJoins().iterator();
                while (joinsIterator.hasNext()) {
                    Join join = (Join)joinsIterator.next();
                    String table = join.getReferencedTableAlias();
                    Long summaryScopeID=null;
                    // The scope join is narrowed to the logged-in technician's summary scope, so
                    // patch status is counted once per patch for that scope.
                    if (table.equalsIgnoreCase("ScopeAffPatchStatus")) {
                        summaryScopeID = getSummaryScopeIdForTechnician(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
                        Criteria joinCriteria = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                        joinCriteria = joinCriteria.and(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), summaryScopeID, QueryConstants.EQUAL);
                        join.setCriteria(joinCriteria);
                    } else if (table.equalsIgnoreCase("CustomerPatchStatus")) {
                        Criteria joinCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                        // The customer here comes from CustomerInfoUtil, not from the customerId
                        // argument.
                        joinCriteria = joinCriteria.and(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
                        join.setCriteria(joinCriteria);
                    }
                }
                Column patchColumn = new Column("Patch","PATCHID");
                selctQuery.addSelectColumn(patchColumn);
                ArrayList colList = new ArrayList();
                colList.add(patchColumn);
                // Grouping on PATCHID merges the duplicate rows that the joins produce for one
                // patch.
                GroupByClause groupByClause = new GroupByClause(colList);
                selctQuery.setGroupByClause(groupByClause);
                logger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(selctQuery));
                DataObject patchDO = SyMUtil.getPersistence().get(selctQuery);
                Iterator iterator = patchDO.getRows("Patch");
                while (iterator.hasNext()) {
                    Row patchRow = (Row) iterator.next();
                    Long patchId = (Long) patchRow.get("PATCHID");
                    if (!rePatchList.contains(patchId)){
                        rePatchList.add(patchId);
                    }
                }
            } else {
                rePatchList = patchList;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return rePatchList;
    }



    /**
     * Returns the managed computers whose scan diff time is newer than this technician's last
     * summary report. Returns null, not an empty array, when nothing matches or a step throws.
     */
    public Long[] getSuccessfullyScannedResources(Long customerId, Long loginID, Boolean scanDiffInclude){
        Long[] arrayList = null;
		ArrayList<Long> list = null;
        try{
        	// With no report row, the cutoff stays at 0, so every computer with a positive
        	// LAST_SCAN_DIFF_TIME qualifies.
        	Long techSummaryTime = Long.valueOf("0");
        	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopePatchReports"));
            selectQuery.addSelectColumn(Column.getColumn("ScopePatchReports", "*"));
            selectQuery.addJoin(new Join("ScopePatchReports", "TechnicianScopeRel",new String[] { "SUMMARY_SCOPE_ID" }, new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginID, QueryConstants.EQUAL);
            boolean isAllMgdTech = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            // An MSP technician who manages all computers is linked to many scopes. Narrowing to
            // the customer's summary scope picks that customer's report time instead of any
            // scope's.
            if(customerId != null && CustomerInfoUtil.getInstance().isMSP() && isAllMgdTech){
                criteria = criteria.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), getSummaryScopeIdForCustomer(customerId), QueryConstants.EQUAL));
            }

            selectQuery.setCriteria(criteria);
            
            DataObject dObj = SyMUtil.getPersistence().get(selectQuery);
    		if (!dObj.isEmpty()) {
    			Row tempRow = dObj.getFirstRow("ScopePatchReports");
    			techSummaryTime = (Long) tempRow.get("REPORT_GENERATED_ON");
    		}
    		DataObject dobj = getSucessFulScanDiffDO(customerId, loginID,techSummaryTime,scanDiffInclude);
    		if (dobj!=null) {
    			int count = dobj.size("ManagedComputer");
    			if (count > 0) {
    				list = new ArrayList<Long>();
    				int i = 0;
    				Iterator iterator = dobj.getRows("ManagedComputer");
    				while (iterator.hasNext()) {
    					Row resRow = (Row) iterator.next();
    					Long resourceId = (Long) resRow.get("RESOURCE_ID");
    					list.add(resourceId);
    					i++;
    				}
    				arrayList = list.toArray(new Long[]{});
    			}
    		}
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return arrayList;
    }
    
    /**
     * Returns distinct ManagedComputer RESOURCE_IDs inside the current scope. Returns null if the
     * query throws.
     */
    public static DataObject getSucessFulScanDiffDO(Long customerId, Long loginID, Long techSummaryTime, Boolean scandiffInclude){
    	DataObject dobj=null;
    	try{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("PatchClientScanStatus"));
			Join mcJoin = new Join("PatchClientScanStatus", "ManagedComputer", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(mcJoin);
			Join resJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(resJoin);
	        selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
	    
			Criteria criteria = new Criteria(Column.getColumn("PatchClientScanStatus", "LAST_SCAN_DIFF_TIME"), techSummaryTime,QueryConstants.GREATER_THAN);
			Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
	    	criteria = criteria.and(scopeCriteria);
			if(customerId!=null){
				criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
			}
			// Unboxing a null scandiffInclude throws here, and the method then returns null.
			if (scandiffInclude) {
		     	Criteria scanDiffCrit = new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_DIFF"), 1, QueryConstants.EQUAL);
		     	criteria = criteria.and(scanDiffCrit);
			}
			if(loginID!=null){
				boolean isAdmin = DCCoreUserHandler.isUserManagingAllComputers(loginID);
				// Users who do not manage all computers only see resources mapped to them through
				// UserResourceMapping.
				if (!isAdmin) {
					Join userJoin = new Join("PatchClientScanStatus", "UserResourceMapping",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					selectQuery.addJoin(userJoin);
					Criteria logidCri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
					criteria = criteria.and(logidCri);
				}
			}
			selectQuery.setCriteria(criteria);
			selectQuery.setDistinct(true);
			dobj = SyMUtil.getPersistence().get(selectQuery);
    	}catch(Exception ee){
    		ee.printStackTrace();
    	}
    	return dobj;
    }

    public ArrayList getAffectedPatches(List patches,Long[] customerId,Long[] techId){
     return getAffectedPatches(patches,customerId,techId,null);
    }

    /**
     * Returns each distinct PATCH_ID from AffectedPatchStatus for resources of the given
     * customers. The result can be narrowed by technician mapping and by custom group. The
     * caller's patches list is emptied as it is read.
     */
    public ArrayList getAffectedPatches(List patches,Long[] customerId,Long[] techId,Long customGroupId){
        ArrayList affectedPatches = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        RelationalAPI relapi  = RelationalAPI.getInstance();
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        boolean flagSet = false;
        try {
            // The skip flag is changed only when it reads exactly "false". The finally block
            // restores it only in that case, so a null or "true" flag is left as it was.
            if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                flagSet = true;
            }
            Long[] patchList = null;
            ArrayList<Long> patchLongList = null;
            conn = relapi.getConnection();
            // patches are consumed in batches of at most 250 ids per query
            do{
                // For example, 600 ids run as three queries of 250, 250 and 100 on one connection.
                int size = patches.size();
                logger.log(Level.INFO, "getAffectedPatches patch size: "+size);
                if(size > 250){
                    size = 250;
                }
                Long patchId = null;
                // An empty patches list still runs the loop once. In that run patchList stays
                // null, so no PATCH_ID filter is added.
                if(size > 0){
                    patchLongList = new ArrayList<Long>();
                    for (int i = 0; i < size; i++) {
                        // Reading and removing index 0 takes ids from the front of the list. This
                        // shrinks patches until the loop condition ends the loop.
                        patchId = (Long) patches.get(0);
                        patches.remove(0);
                        patchLongList.add(patchId);
                    }
                    patchList = patchLongList.toArray(new Long[]{});
                }

                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
                Join resJoin = new Join("AffectedPatchStatus","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                selectQuery.addJoin(resJoin);
                Criteria criteria = new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerId,QueryConstants.IN);
                // A null techId skips the UserResourceMapping join, which leaves the results
                // unrestricted by technician.
                if(techId != null){
                    Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"),techId,QueryConstants.IN);
                    Criteria joincriteria = new Criteria(Column.getColumn("Resource","RESOURCE_ID"),Column.getColumn("UserResourceMapping","RESOURCE_ID"),QueryConstants.EQUAL);
                    joincriteria = joincriteria.and(userCriteria);
                    Join userJoin = new Join("Resource","UserResourceMapping",joincriteria,Join.INNER_JOIN);
                    selectQuery.addJoin(userJoin);
                }
                if(patchList != null){
                  criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus","PATCH_ID"),patchList,QueryConstants.IN));
                }
                if (customGroupId != null) {
                    // The member filter covers every group returned for customGroupId, not only
                    // that group's own id.
                    Set groupIdSet = PatchUtils.getAllAssociatedGroupId(customGroupId);
                    Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), QueryConstants.IN);
                    Criteria joincriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), QueryConstants.EQUAL);
                    joincriteria = joincriteria.and(cgCriteria);
                    Join cgJoin = new Join("Resource", "CustomGroupMemberRel", joincriteria, Join.INNER_JOIN);
                    selectQuery.addJoin(cgJoin);
                }
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus","PATCH_ID"));
                selectQuery.setDistinct(true);
                ds = relapi.executeQuery(selectQuery,conn);
                while(ds.next()){
                    Long patchId1 = (Long) ds.getValue(1);
                    // A patch affected in more than one batch is recorded only once.
                    if(!affectedPatches.contains(patchId1)){
                        affectedPatches.add(patchId1);
                    }
                }
            }while(patches.size() > 0);
        } catch (Exception ee){
            ee.printStackTrace();
        } finally {
            try{
                if(conn != null){
                    conn.close();
                }
                if(ds != null){
                    ds.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            if(flagSet){
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
        return affectedPatches;
    }

    /**
     * Delegates with no custom group.
     */
    public ArrayList getDeclinedAffectedPatches(List patches,Long customerId) {
        return getDeclinedAffectedPatches(patches,customerId,null);
    }

    /**
     * Delegates with the final flag set to false.
     */
    public ArrayList getDeclinedAffectedPatches(List patches,Long customerId, Long customGroupId) {
    	return getDeclinedAffectedPatches(patches, customerId, customGroupId, false);
    }

}
