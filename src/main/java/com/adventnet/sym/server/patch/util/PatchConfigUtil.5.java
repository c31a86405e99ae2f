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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the counts behind the patch dashboard graphs. Each method runs one grouped query and
 * releases its DataSet and Connection before returning.
 */
public class PatchConfigUtil {
    
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Counts CollectionToApprovalSettings rows with IS_AUTOMATIC true. Any query error is logged
     * and 0 is returned, so 0 can mean either none or failure.
     */
    public int getAutoApproveEnableCount(){
        int count = 0;
        Connection conn = null;
        DataSet ds = null;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CollectionToApprovalSettings"));
            Criteria crit = new Criteria(Column.getColumn("CollectionToApprovalSettings", "IS_AUTOMATIC"), true, QueryConstants.EQUAL);
            sq.addSelectColumn(Column.getColumn("CollectionToApprovalSettings", "COLLECTION_ID").count());
            sq.setCriteria(crit);

            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            // A COUNT without GROUP BY yields one row, so the branch only guards against an empty
            // DataSet.
            if (ds.next()) {
                count = Integer.valueOf(ds.getInt(1));
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,"Exception Occured ", e);
        }
        finally{
            // The DataSet is closed before its Connection. Errors while closing are logged and not
            // rethrown.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO,"Exception Occured ", e);            
            }
        }
        return count;
    }

    
//Update Patch System Health Graph data
    
    public HashMap<String, Long> updateHealthGraphByFilters(String domainFilter, String branchFilter, String langFilter, String cgFilter, String healthFilter, String osFilter) throws Exception, DataAccessException, UnsupportedEncodingException {
        /**
         * This function counts managed systems per health status based on the given filters
         */
        HashMap<String, Long> data = new HashMap<String, Long>();
        // These stay 0 when the query fails, because the catch below swallows the exception and
        // the map is still built.
        int hsysValue = 0, vsysValue = 0, hvsValue = 0, hnvValue = 0;
        Connection conn = null;
        DataSet dataSet = null;
        try {
            Column c1 = new Column("Resource", "RESOURCE_ID");
            Column c2 = new Column("PMResHealthStatus", "HEALTH_STATUS");
            Criteria mainCriteria =null;

            Table t1 = new Table("ManagedComputer");           
            SelectQuery query1 = new SelectQueryImpl(t1);

            Criteria mainJoinCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"),Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL); 
            Join mainJoin = new Join("ManagedComputer", "Resource", mainJoinCriteria,Join.LEFT_JOIN);
            query1.addJoin(mainJoin);

            Criteria joinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),Column.getColumn("PMResHealthStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Join join = new Join("Resource", "PMResHealthStatus", joinCriteria, Join.LEFT_JOIN);
            query1.addJoin(join);

            // Scoping uses the login id returned for "PatchMgmt". Users without the
            // All_Managed_Computer role only see resources mapped to them, through the inner join
            // on UserResourceMapping.
            Long user = DMUserHandler.getLoginId("PatchMgmt");
            if (!DMUserHandler.isUserInRole(user, "All_Managed_Computer")) {
                Criteria joinc1 = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), user, QueryConstants.EQUAL);
                Criteria joinc3 = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL);
                joinc1 = joinc1.and(joinc3);
                Join join2 = new Join("Resource", "UserResourceMapping", joinc1, Join.INNER_JOIN);
                query1.addJoin(join2);
            }

            query1.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query1.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN));

            Criteria managedSysCriteria=new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            managedSysCriteria = PatchUtil.getInstance().setLinuxCriteria(managedSysCriteria);
            mainCriteria = managedSysCriteria;
            
            // Unlike the other filters, "All" is matched ignoring case here. A non-numeric value
            // throws inside the try, so the caller gets all-zero counts instead of an exception.
            if(osFilter != null && !osFilter.equalsIgnoreCase("All")){
                int platformId = Integer.parseInt(osFilter);
                Criteria platformCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformId, QueryConstants.EQUAL);

                mainCriteria = mainCriteria.and(platformCriteria);
            }


            if(domainFilter!=null && !domainFilter.equals("all")){
                // The domain filter arrives URL-encoded and is decoded as UTF-8 before it is
                // compared.
                domainFilter = URLDecoder.decode(domainFilter, "UTF-8");
                Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter, QueryConstants.EQUAL, false);

                if(mainCriteria!=null) {
                    mainCriteria = mainCriteria.and(domainCriteria);
                }
                else {
                    mainCriteria= domainCriteria;
                }
            }

            if(branchFilter!=null && !branchFilter.equals("all")){
                long branchId = Long.parseLong(branchFilter);
                // The inner join keeps only resources that have a BranchMemberResourceRel row.
                Join join4 = new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                        query1.addJoin(join4);
                Criteria branchCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL);

                if(mainCriteria!=null) {
                    mainCriteria = mainCriteria.and(branchCriteria);
                }
                else {
                    mainCriteria= branchCriteria;
                }
            }

            if(langFilter!=null && !langFilter.equals("-1")){
                int langId = Integer.parseInt(langFilter);
                Join join5 = new Join("Resource", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                        query1.addJoin(join5);
                Criteria langCriteria = new Criteria(Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID"), langId, QueryConstants.EQUAL);

                if(mainCriteria!=null) {
                    mainCriteria = mainCriteria.and(langCriteria);
                }
                else {
                    mainCriteria= langCriteria;
                }
            }

            // The group filter matches membership in any id returned by
            // PatchUtils.getAllAssociatedGroupId for the chosen group.
            if(cgFilter!=null && !cgFilter.equals("all")){
                long cgId = Long.parseLong(cgFilter);
                Set groupIdSet = PatchUtils.getAllAssociatedGroupId(cgId);
                Join join6 = new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN);
                query1.addJoin(join6);
                Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), QueryConstants.IN);

                if(mainCriteria!=null) {
                    mainCriteria = mainCriteria.and(cgCriteria);
                }
                else {
                    mainCriteria= cgCriteria;
                }
            }

            // Maps the filter to a HEALTH_STATUS value: "healthy" 1, "vul" 2, "highlyVul" 3,
            // "unknown" 0 or null. Null or any other value adds no health condition.
            Criteria healthy = null;
            if(healthFilter!=null && healthFilter.equals("healthy")){
                healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),1, QueryConstants.EQUAL);
            }
            else if(healthFilter!=null && healthFilter.equals("vul")){
                healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),2, QueryConstants.EQUAL);
            }
            else if(healthFilter!=null && healthFilter.equals("highlyVul")){
                healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),3, QueryConstants.EQUAL);
            }
            else if(healthFilter!=null && healthFilter.equals("unknown")){
                // PMResHealthStatus is left-joined, so computers without a health row have a null
                // status. The null alternative is what lets "unknown" include them.
                healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),0, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"),null, QueryConstants.EQUAL));
            }
            if (healthy!=null){

                if(mainCriteria!=null) {
                    mainCriteria = mainCriteria.and(healthy);
                }
                else {
                    mainCriteria= healthy;
                }
            }
            query1.setCriteria(mainCriteria);
            query1.addSelectColumn(c2);
            // The count of Resource.RESOURCE_ID is taken per HEALTH_STATUS group.
            query1.addSelectColumn(c1.count());       
            List groupList = new ArrayList();
            groupList.add(new Column("PMResHealthStatus","HEALTH_STATUS"));
            GroupByClause gr = new GroupByClause(groupList);
            query1.setGroupByClause(gr);    

            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query1, conn);   

            // Null and 0 arrive as separate groups and are summed with +=, while 1, 2 and 3 each
            // occur once and are assigned. For example, groups (null, 3) and (0, 2) give
            // health_not_available 5.
            while (dataSet.next()) {
                // The casts assume both columns come back as Integer. A ClassCastException ends
                // the loop, and the counts read so far are kept.
                Integer val = (Integer) dataSet.getValue(1);
                if (val == null || val == 0) {
                    hnvValue += (Integer) dataSet.getValue(2);
                } else if (val == 3) {
                    hvsValue = (Integer) dataSet.getValue(2);
                } else if (val == 2) {
                    vsysValue = (Integer) dataSet.getValue(2);
                } else if (val == 1) {
                    hsysValue = (Integer) dataSet.getValue(2);
                }

            }

        } catch (Exception e) {
            logger.log(Level.INFO,"EXCEPTION:::::::::::::"+e);
            logger.log(Level.INFO,"Exception Occured ", e);
        }
        finally{
            try {
                if (dataSet != null){
                    dataSet.close();
                }

                if (conn != null){
                    conn.close();
                }
            } 
            catch (Exception e) {
                logger.log(Level.INFO,"Exception Occured ", e);
              
            }
        }

        data.put("health_not_available",(long)hnvValue);
        data.put("healthy_systems", (long)hsysValue);
        data.put("vulnerable_systems", (long)vsysValue);
        data.put("highly_vulnerable_systems", (long)hvsValue);

        return data;
    }

    /**
     * Counts managed computers of the current customer per scan outcome, plus a TOTAL. Filter
     * values are parsed outside the try, so a non-numeric filter throws to the caller.
     */
    public HashMap<String,Long> updateScanSystemGraphByFilters(String domainFilter, String scanFilter, String branchFilter,String healthFilter,String cgFilter, String platformFilter, String liveStatusFilter, String scanStatusStr) throws Exception {
        HashMap<String,Long> scanSystemGraphData=new HashMap<String, Long>();
        long scan_success=0, scan_failed=0, scan_notDone=0, scan_inprogress=0, totalCount = 0L;
        Long techID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Long custID = CustomerInfoUtil.getInstance().getCustomerId();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        Join join1          = new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        // This is a left join, so computers with no scan row get a null SCAN_STATUS_ID, which is
        // later counted as not scanned.
        Join join2          = new Join("ManagedComputer", "PatchClientScanStatus", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);
        Join join3          = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN);
        Criteria joinCriteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
        Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID") , custID , QueryConstants.EQUAL);
        // The customer condition sits in the inner join, so resources of other customers never
        // reach the WHERE clause.
        Join resJoin = new Join("ManagedComputer", "Resource", joinCriteria.and(custCriteria), Join.INNER_JOIN);

        query.addJoin(resJoin);
        query.addJoin(join1);
        query.addJoin(join2);
        query.addJoin(join3);

        Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL);
        Criteria crit = PatchUtil.getInstance().setLinuxCriteria(managedStatusCrit);

        // This uses the login id from the auth API, not the "PatchMgmt" lookup used for the health
        // graph.
        if (!DMUserHandler.isUserInRole(techID, "All_Managed_Computer")) {
            Criteria userJoinCrit = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), Column.getColumn("UserResourceMapping", "RESOURCE_ID"), QueryConstants.EQUAL);
            userJoinCrit = userJoinCrit.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, QueryConstants.EQUAL));
            Join userJoin = new Join("ManagedComputer", "UserResourceMapping", userJoinCrit, Join.INNER_JOIN);
            query.addJoin(userJoin);
        }

        if(branchFilter!=null && !branchFilter.equals("all")){
            int branchId = Integer.parseInt(branchFilter);

            Join join4 = new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
            query.addJoin(join4);

            Criteria branchCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL);
           
            crit = crit.and(branchCriteria);

        }

        if(domainFilter!=null && !domainFilter.equals("all")){
            domainFilter = URLDecoder.decode(domainFilter, "UTF-8");
            Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter, QueryConstants.EQUAL, false);

            crit = crit.and(domainCriteria);
        }
        
        if(platformFilter != null && !platformFilter.equals("all")){
            int platformId = Integer.parseInt(platformFilter);
            Criteria platformCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformId, QueryConstants.EQUAL);

            crit = crit.and(platformCriteria);
        }

        if(cgFilter != null && !cgFilter.equals("all")){
            Set groupIdSet = PatchUtils.getAllAssociatedGroupId(cgFilter);

            Join join6 = new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN);
            query.addJoin(join6);
            Criteria customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupIdSet.toArray(), QueryConstants.IN);
            crit = crit.and(customGpCriteria);
         
        }

        if(scanFilter != null && !scanFilter.equals("all")){
            int scanStatusId = Integer.parseInt(scanFilter);

            Criteria scanStatusCriteria = new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), scanStatusId, QueryConstants.EQUAL);

            crit = crit.and(scanStatusCriteria);
        }
        // Here "-1" disables the health filter. "unknown" uses a left join and matches any status
        // outside 1 to 3 or no row at all. Every other value uses an inner join, so a value
        // matching none of the names still drops computers that lack a health row.
        if(healthFilter != null && !healthFilter.equals("-1")){
            Criteria healthy = null;
            if(healthFilter.equals("unknown")){
                Join join7 = new Join("ManagedComputer", "PMResHealthStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
                query.addJoin(join7);
                healthy = new Criteria(Column.getColumn("PMResHealthStatus","HEALTH_STATUS"), new Integer[]{1,2,3}, QueryConstants.NOT_IN);
                healthy = healthy.or(new Criteria(Column.getColumn("PMResHealthStatus","HEALTH_STATUS"),null, QueryConstants.EQUAL));
            }
        else {
                Join join7 = new Join("ManagedComputer", "PMResHealthStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                query.addJoin(join7);
            if(healthFilter!=null && healthFilter.equals("healthy")){
                healthy = new Criteria(Column.getColumn("PMResHealthStatus","HEALTH_STATUS"),1, QueryConstants.EQUAL);
            }
            else if(healthFilter!=null && healthFilter.equals("vul")){
                healthy = new Criteria(Column.getColumn("PMResHealthStatus","HEALTH_STATUS"),2, QueryConstants.EQUAL);
            }
            else if(healthFilter!=null && healthFilter.equals("highlyVul")){
                        // The null alternative only matches joined rows whose HEALTH_STATUS is
                        // null, because the join here is inner.
                        healthy = new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"), 3, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("PMResHealthStatus", "HEALTH_STATUS"), null, QueryConstants.EQUAL));
            }

            }
            if (healthy!=null){
                crit = crit.and(healthy);
            }

        }
        
        // Status 229 also matches a null SCAN_STATUS_ID. This keeps the filter consistent with the
        // loop below, which counts null as 229.
        if(scanStatusStr != null) {

            int scanStatusId = Integer.parseInt(scanStatusStr);

            Criteria scanStatusCriteria;
            if (scanStatusId == 229) {
                Criteria scanNotDone = new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), null, QueryConstants.EQUAL);
                scanStatusCriteria = scanNotDone.or(new Criteria(Column.getColumn("PatchClientScanStatus",
                        "SCAN_STATUS_ID"), scanStatusId, QueryConstants.EQUAL));
            } 
            else {
                scanStatusCriteria = new Criteria(Column.getColumn("PatchClientScanStatus","SCAN_STATUS_ID"), scanStatusId, QueryConstants.EQUAL);
            }

            if (scanStatusId == 229) {
                scanStatusCriteria = scanStatusCriteria.or(new Criteria(Column.getColumn("PatchClientScanStatus","SCAN_STATUS_ID"), null, QueryConstants.EQUAL));
            }

            crit = crit.and(scanStatusCriteria);
        }
        if(liveStatusFilter != null && !liveStatusFilter.equals("all")){
            Long liveStatusId = new Long(liveStatusFilter);

            // The inner join drops computers that have no ResourceLiveStatus row.
            Join join8 = new Join("ManagedComputer", "ResourceLiveStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            query.addJoin(join8);
            Criteria liveStatusCriteria = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), liveStatusId, QueryConstants.EQUAL);

            crit = crit.and(liveStatusCriteria);
        }
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("ManagedComputer","RESOURCE_ID").count());
        query.addSelectColumn(Column.getColumn("PatchClientScanStatus","SCAN_STATUS_ID"));
        query.addGroupByColumn(Column.getColumn("PatchClientScanStatus","SCAN_STATUS_ID"));

        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            // 228 is counted as success, 226 as failed and 227 as in progress. Null becomes 229,
            // and 229 or any other status is summed into not scanned. For example, (null, 4) and
            // (229, 2) give not_scanned 6.
            while (ds != null && ds.next()) {
                int count = (Integer) ds.getValue(1);
                Integer scanStatus = (Integer) ds.getValue(2);
                if (scanStatus == null) {
                    scanStatus = 229;
                }
                if (scanStatus == 228) {
                    scan_success = count;
                }
                else if (scanStatus == 226) {
                    scan_failed = count;
                }
                else if (scanStatus == 227) {
                    scan_inprogress = count;
                }
                else {
                    scan_notDone +=  count;
                }
            }
        } catch (Exception e) {
        
        } finally {
            // Close failures are not caught and propagate through the declared throws Exception.
            // If ds.close() fails, conn.close() is skipped.
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        // TOTAL is the sum of the four buckets, so with success 10, failed 2, in progress 1 and
        // not scanned 6 it is 19.
        totalCount = scan_failed + scan_inprogress+ scan_success+ scan_notDone;

        scanSystemGraphData.put("scan_success",scan_success);
        scanSystemGraphData.put("scan_inprogress",scan_inprogress);
        scanSystemGraphData.put("scan_failed",scan_failed);
        scanSystemGraphData.put("not_scanned",scan_notDone);
        scanSystemGraphData.put("TOTAL", totalCount);
        return scanSystemGraphData;
    }
}
