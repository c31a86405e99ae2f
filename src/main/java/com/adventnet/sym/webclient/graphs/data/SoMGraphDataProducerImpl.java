/*
 * Builds the label-to-count maps behind a set of dashboard graphs. getGraphValues picks a branch
 * by graph name, ignoring case, and each branch fills a fresh map: agent last-contact buckets
 * counted from one cached DataObject, live-status and OS-platform counts from grouped COUNT
 * queries read through executeQueryAndLoadResultToMap, AD added/deleted record counts, and
 * distribution-server upgrade counts. Most queries are narrowed to the current customer id when
 * one is set, to SoMUtil's scope criteria, and to the resources visible to the logged-in user. Any
 * exception is logged, and whatever map was built so far is returned, or null.
 */
package com.adventnet.sym.webclient.graphs.data;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.integration.mdm.mdmactions.MobileDeviceAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * The logger used in the catch blocks is not declared here, so it comes from GraphDataProducer.
 */
public class SoMGraphDataProducerImpl extends GraphDataProducer {

    /**
     * These are map keys that must equal the STATUS values returned by the grouped live-status
     * query, because query rows are stored under their status value.
     */
    protected static final int LIVE = 1;
    protected static final int DOWN = 2;
    protected static final int UNKNOWN = 3;
    /**
     * These are map keys matched against the grouped Computer.OS_PLATFORM values in
     * getOSPlatformMap.
     */
    protected static final int WINDOWS = 1;
    protected static final int MAC = 2;
    protected static final int LINUX = 3;

    /**
     * Returns null for an unrecognised graph name, because no branch assigns data. If a step
     * throws after the map is created, the caller gets the partly filled map, since the catch only
     * logs.
     */
    @Override
    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap)
            throws Exception {
        HashMap<String, Long> data = null;
        try {
            if (graphName.equalsIgnoreCase("lastcontact_agent_summary")) {
                data = new HashMap<String, Long>();
                DataObject lastContactDO = SoMUtil.getInstance().getAgentLastContactDO();
                // The contact data is loaded once, and every bucket below filters the same
                // in-memory rows, so there is one fetch rather than five queries.
                if(lastContactDO.isEmpty()) {
                    // With no agent contact data, zero counts are shown only when vulnerability management is disabled
                    if(new VMPApplicationAddOnHandler().isVulnerabilityDisabled()) {
                        data.put("equal_3_day",0L);
                        data.put("4_day_to_7_day",0L);
                        data.put("8_day_to_15_day",0L);
                        data.put("16_day_to_30_day",0L);
                        data.put("greater_30_day",0L);
                    } else {
                        // Null rather than a zero map lets the caller tell "no data to show" apart
                        // from "all buckets empty".
                        data = null;
                    }
                } else {
                    // Each bucket counts the AgentContact rows matching a criteria built by
                    // SoMUtil, by walking the row iterator with getIteratorSize. An empty match
                    // therefore yields 0L, not a missing key.
                    data.put("equal_3_day", getIteratorSize(lastContactDO.getRows("AgentContact", SoMUtil.getInstance().getLastContactCriteria(3, 1))));
                    data.put("4_day_to_7_day", getIteratorSize(lastContactDO.getRows("AgentContact", SoMUtil.getInstance().getLastContactCriteria(4, 4))));
                    data.put("8_day_to_15_day", getIteratorSize(lastContactDO.getRows("AgentContact", SoMUtil.getInstance().getLastContactCriteria(8, 8))));
                    data.put("16_day_to_30_day", getIteratorSize(lastContactDO.getRows("AgentContact", SoMUtil.getInstance().getLastContactCriteria(16, 14))));
                    data.put("greater_30_day", getIteratorSize(lastContactDO.getRows("AgentContact", SoMUtil.getInstance().getLastContactCriteria(30, 0))));
                }
            } else if (graphName.equalsIgnoreCase("liveagent_summary")) {
                data = new HashMap<String, Long>();
                HashMap<Integer,Integer> liveStatusMap = getLiveStatusMap();
                // The Integer count is unboxed and widened to long. Because getLiveStatusMap seeds
                // all three keys with 0, a status with no rows reads 0 rather than throwing on a
                // null unbox.
                data.put("live_status", 
                         Long.valueOf(liveStatusMap.get(LIVE)));
                data.put("offline_status", 
                          Long.valueOf(liveStatusMap.get(DOWN)));
                data.put("unknown_status", 
                          Long.valueOf(liveStatusMap.get(UNKNOWN)));
            } else if (graphName.equalsIgnoreCase("somadstatus_summary")) {                
                data = new HashMap<String, Long>();                
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                // When no customer id is set, no filter is built and the count is taken with a
                // null criteria.
                Criteria customerCriteria = null;
                if(customerId != null){
                    customerCriteria = new Criteria(Column.getColumn("SomAdCompAdded", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                }
                data.put("ad_added_count", (long)DBUtil.getRecordCount("SomAdCompAdded", "SOM_AD_COMP_ID", customerCriteria));
                // The criteria must be rebuilt for the second table. Reusing the first one would
                // point the deleted count at SomAdCompAdded.CUSTOMER_ID.
                customerCriteria = null;
                if(customerId != null){
                    customerCriteria = new Criteria(Column.getColumn("SomAdCompDeleted", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                }
                data.put("ad_deleted_count", (long)DBUtil.getRecordCount("SomAdCompDeleted", "RESOURCE_ID", customerCriteria));
            }
            else if (graphName.equalsIgnoreCase("osplatform_summary")) {
                data = new HashMap<String, Long>();
                HashMap<Integer,Integer> osPlatformMap = getOSPlatformMap();
                data.put("Windows",Long.valueOf(osPlatformMap.get(WINDOWS)));
                data.put("Mac",Long.valueOf(osPlatformMap.get(MAC)));
                data.put("Linux",Long.valueOf(osPlatformMap.get(LINUX)));

                // The Android count comes from the mobile-device API rather than from the Computer
                // table. If the response lacks android_count, getLong throws, and the catch
                // returns a map holding only the three desktop platforms.
                JSONObject objectParam = new JSONObject();
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                objectParam.put("CUSTOMER_ID", customerId);
                JSONObject response = DCApiFactoryProvider.getDCModernMgmtAPI().mobileDeviceActionListener(MobileDeviceAction.FETCH_RAP_MOBILE_DEVICE_COUNT, objectParam);
                data.put("Android", (response.getLong("android_count")));

            }else if (graphName.equalsIgnoreCase("dsupgradation_summary")) {
                data = new HashMap<>();
                HashMap<String,Long> dsUpgradationMap = getDSUpgradationStatusMap();
                // The internal keys UpgradeSuccess and UpgradeFailed are renamed to the labels
                // this graph expects.
                data.put("upgrade_success", dsUpgradationMap.get("UpgradeSuccess"));
                data.put("upgrade_failed", dsUpgradationMap.get("UpgradeFailed"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while generating values for Config graph :: " + graphName, e);
        }
        return data;
    }
    /**
     * Seeds all three statuses with 0, then overwrites them with the per-status counts from a
     * query grouped on STATUS. On any failure the seeded zeros are returned after logging.
     */
    HashMap<Integer, Integer> getLiveStatusMap(){
        HashMap<Integer,Integer> liveStatusMap = new HashMap<Integer,Integer>();
        liveStatusMap.put(LIVE, 0);
        liveStatusMap.put(DOWN, 0);
        liveStatusMap.put(UNKNOWN, 0);
        try{
            SelectQuery liveStatusQuery = new SelectQueryImpl(Table.getTable("ResourceLiveStatus"));
            liveStatusQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "RESOURCE_ID").count());
            liveStatusQuery.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS"));
            // The inner joins through ManagedComputer and Resource restrict the counts to managed
            // computers, and make Resource.CUSTOMER_ID available for the customer filter.
            liveStatusQuery.addJoin(new Join("ResourceLiveStatus", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            liveStatusQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            if(CustomerInfoUtil.getInstance().getCustomerId() != null ){
                liveStatusQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
            }
            // The customer criteria is set before this call, and the criteria is read back
            // afterwards. The scope merge below therefore keeps whatever the query carries once
            // this step returns.
            liveStatusQuery = SoMUtil.getInstance().getQueryJoiningUserResource(liveStatusQuery, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
            // Grouping on STATUS yields one row per status: column 1 is the count and column 2 is
            // the status. This is the order executeQueryAndLoadResultToMap relies on.
            List gbcList = new ArrayList();
            gbcList.add(Column.getColumn("ResourceLiveStatus", "STATUS"));
            liveStatusQuery.setGroupByClause(new GroupByClause(gbcList));
            Criteria criteria = SoMUtil.getInstance().getScopeCriteria();            
            Criteria scopeCriteria = liveStatusQuery.getCriteria();
            if(scopeCriteria!= null){
                // setCriteria replaces the existing criteria, so the criteria already on the query
                // must be ANDed in first or the customer filter would be lost.
                criteria = criteria.and(scopeCriteria);
            }
            liveStatusQuery.setCriteria(criteria);
            executeQueryAndLoadResultToMap(liveStatusQuery, liveStatusMap);
                    
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in Iterating Live Status Table -> SoM Dashboard",e);
        }
        return liveStatusMap;
    }

    /**
     * Stores each row as key = column 2, value = column 1. Rows overwrite the seeded zeros, and a
     * key not seeded is added as an extra entry. For example, a row (5, 1) sets key 1 to 5. The
     * dataset is closed before the connection, and both are closed even when the query throws.
     */
    private void executeQueryAndLoadResultToMap(SelectQuery query, Map resultMap) throws QueryConstructionException, SQLException {
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            conn = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, conn);
            if(dataSet != null){
                while(dataSet.next()){
                        resultMap.put(dataSet.getValue(2), dataSet.getValue(1));
                }
            }
        } finally {
            if (dataSet!=null) {
                dataSet.close();
            }
            if (conn!=null) {
                conn.close();
            }
        }
    }

    /**
     * Works like getLiveStatusMap but groups on OS_PLATFORM. The filter is chosen among three
     * cases, and here the scope criteria is applied before the user-resource join step.
     */
    HashMap<Integer, Integer> getOSPlatformMap(){
        HashMap<Integer,Integer> osPlatformMap = new HashMap<Integer,Integer>();
        osPlatformMap.put(WINDOWS, 0);
        osPlatformMap.put(MAC, 0);
        osPlatformMap.put(LINUX, 0);
        try {
            SelectQuery osPlatformQuery = new SelectQueryImpl(Table.getTable("Computer"));
            osPlatformQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID").count());
            osPlatformQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            osPlatformQuery.addJoin(new Join("Computer", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
            osPlatformQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            // For an MSP setup with no customer selected under a bundled integration, the query
            // joins CustomerInfo and counts only computers whose customer has SCOPE equal to 1,
            // ANDed with the scope criteria.
            if(CustomerInfoUtil.getInstance().isMSP() && CustomerInfoUtil.getInstance().getCustomerId()==null && ApiFactoryProvider.getIntegrationDMAPI().isBundledIntegration()){
                osPlatformQuery.addJoin(new Join("Resource", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"},Join.INNER_JOIN));
                osPlatformQuery.setCriteria(new Criteria(Column.getColumn("CustomerInfo", "SCOPE"), Integer.valueOf(1),QueryConstants.EQUAL).and(SoMUtil.getInstance().getScopeCriteria()));
            }
            else if(CustomerInfoUtil.getInstance().getCustomerId() != null ){
                osPlatformQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL).and(SoMUtil.getInstance().getScopeCriteria()));
            }
            else {
                // With no customer id and no bundled MSP case, only the scope criteria limits the
                // count.
                osPlatformQuery.setCriteria(SoMUtil.getInstance().getScopeCriteria());
            }
            osPlatformQuery = SoMUtil.getInstance().getQueryJoiningUserResource(osPlatformQuery, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
            List gbcList = new ArrayList();
            gbcList.add(Column.getColumn("Computer", "OS_PLATFORM"));
            osPlatformQuery.setGroupByClause(new GroupByClause(gbcList));
            executeQueryAndLoadResultToMap(osPlatformQuery, osPlatformMap);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in Iterating Live Status Table -> SoM Dashboard",ex);
        }
        return osPlatformMap;
    }
    /**
     * Consumes the iterator to count its elements, so the iterator cannot be reused afterwards. An
     * empty iterator gives 0.
     */
    long getIteratorSize(Iterator itr) {
        long size = 0;
        while (itr.hasNext()) {
            itr.next();
            size++;
        }
        return size;
    }

    /**
     * Unlike the other helpers, this method lets exceptions propagate, so a failure here ends in
     * getGraphValues' catch and null map values are never put. The rows are fetched once and then
     * split by DS_VERSION in memory.
     */
    private HashMap<String, Long> getDSUpgradationStatusMap() throws Exception {
        List<String> excludeVersionList = SoMUtil.getInstance().getDSAgentExcludeVersionList();
        SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("DisServerDetails"));
        Column dsVerCol=new Column("DisServerDetails","DS_VERSION");
        dsQuery.addSelectColumn(new Column("DisServerDetails","BRANCH_OFFICE_ID"));
        dsQuery.addSelectColumn(new Column("DisServerDetails","RESOURCE_ID"));
        dsQuery.addSelectColumn(dsVerCol);
        dsQuery.addJoin(new Join("DisServerDetails", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

        if(CustomerInfoUtil.getInstance().getCustomerId() != null ){
            dsQuery.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
        }
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        // Users without the All_Managed_Computer role are limited to the branch offices mapped to
        // their login through UserRemoteOfficeMapping.
        boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        if (!isAdmin) {
            dsQuery.addJoin(new Join("DisServerDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            Criteria loginCriteria = new Criteria(new Column("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            Criteria existingCriteria = dsQuery.getCriteria();
            // The login filter is ANDed with any customer filter already set, or used alone when
            // there is none.
            dsQuery.setCriteria(existingCriteria != null ? existingCriteria.and(loginCriteria) : loginCriteria);
        }

        DataObject distributionDO = SyMUtil.getPersistence().get(dsQuery);
        HashMap<String, Long> dsUpgradeMap = new HashMap<>();
        // The two counts use independent filters: failed means the version is not in the exclude
        // list, and success means the version equals the master agent version. A row can therefore
        // be counted in both counts or in neither, depending on those values.
        dsUpgradeMap.put("UpgradeFailed",getIteratorSize(distributionDO.getRows("DisServerDetails",new Criteria(dsVerCol, excludeVersionList.toArray(new String[excludeVersionList.size()]), QueryConstants.NOT_IN))));
        dsUpgradeMap.put("UpgradeSuccess",getIteratorSize(distributionDO.getRows("DisServerDetails", new Criteria(dsVerCol, AgentUtil.getMasterAgentVersion(), QueryConstants.EQUAL))));

        return dsUpgradeMap;
    }
}
