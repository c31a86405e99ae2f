package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Collects general-settings usage figures for the tracker. Each query helper logs its own failure
 * and returns an empty, partial or fallback value instead of throwing, except the helpers declared
 * to throw Exception.
 */
public class MEDCTrackerGenSettingsImpl implements MEDCTracker {
    /**
     * Filled by addActionLogViewerDetails under the key ActionLogViewer_Details.
     */
    private  Properties generalSettingsTrackerProperties = new Properties();
    private Logger logger = Logger.getLogger("METrackLog");
    
    /**
     * Sorts each given group by the types of domain it spans. Every element of cgIdSet must be a
     * Long, because of the cast below. If the query fails, the counts gathered so far are still
     * returned, so all five keys are always present.
     */
    private Properties getDetailedPropertiesOfCG(Set cgIdSet) {
        Properties detailedCGData = new Properties();
        int multiAD = 0;
        int multiWG = 0;
        int singleAD = 0;
        int singleWG = 0;
        int multiCG = 0;
        final SelectQuery query = new SelectQueryImpl(Table.getTable("MultiDomainCGMetaData"));
        query.addSelectColumn(Column.getColumn("MultiDomainCGMetaData","MULTI_DOMAIN_CG_META_DATA_ID"));
        query.addSelectColumn(Column.getColumn("MultiDomainCGMetaData","GROUP_RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("MultiDomainCGMetaData","DOMAIN_NETBIOS_ID"));
        query.addSelectColumn(Column.getColumn("ManagedDomain","RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedDomain","IS_AD_DOMAIN"));
        final Join managedDomainJoin = new Join("MultiDomainCGMetaData", "ManagedDomain", new String[] { "DOMAIN_NETBIOS_ID" }, new String[] { "RESOURCE_ID" }, 2);
        final Join customGroupJoin = new Join("MultiDomainCGMetaData", "CustomGroup", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
        Criteria editableCGCriteria = new Criteria(Column.getColumn("CustomGroup", "IS_EDITABLE"), (Object)true,0);
        Criteria cgStatusCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData", "CG_STATUS"), CG_ACTIVE,0);
        Criteria cglistCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"), cgIdSet.toArray(),8);
        query.addJoin(managedDomainJoin);
        query.addJoin(customGroupJoin);
        query.setCriteria(editableCGCriteria.and(cgStatusCriteria).and(cglistCriteria));
        try{
            // One query fetches every row; the loop then filters in memory per group instead of
            // querying once per group.
            DataObject cgData = DataAccess.get(query);
            for(Object cgId : cgIdSet){
                Criteria cgIdCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData","GROUP_RESOURCE_ID"),(Long) cgId,0);
                Iterator cgIterator = cgData.getRows("MultiDomainCGMetaData",cgIdCriteria);
                int adSize = 0;
                int wgSize = 0;
                while(cgIterator.hasNext()){
                    Row cgRow = (Row) cgIterator.next();
                    Long domainId = (Long) cgRow.get("DOMAIN_NETBIOS_ID");
                    Row managedDomainRow = cgData.getRow("ManagedDomain", new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainId,0));
                    Boolean isAD = (Boolean) managedDomainRow.get("IS_AD_DOMAIN");
                    if(isAD){
                        adSize++;
                    }
                    else{
                        wgSize++;
                    }
                }
                // The order of these tests matters. A mixed group is caught first, so the single
                // and multi branches below only see groups of one domain type. Examples: 2 AD + 1
                // WG is mixed, 1 AD alone is single, 3 AD alone goes to ADAloneCGCount. A group
                // with no matching rows (0 and 0) is counted nowhere.
                if(adSize > 0 && wgSize > 0){
                    multiCG ++;
                }   
                else if(adSize == 1){
                    singleAD++;
                }
                else if(wgSize == 1){
                    singleWG++;
                }
                else if(adSize > 1){
                    multiAD++;
                }
                else if(wgSize > 1){
                    multiWG++;
                }
            }
        }
        catch(Exception e){
           logger.log(Level.SEVERE,"Error while getting detailed property of CG"+cgIdSet,e);
        }
        detailedCGData.setProperty("MixedDomainCGCount",multiCG+"");
        // ADAloneCGCount and WGAloneCGCount hold only groups with more than one domain of that
        // type; groups with exactly one domain go to the Single keys.
        detailedCGData.setProperty("ADAloneCGCount",multiAD+"");
        detailedCGData.setProperty("WGAloneCGCount",multiWG+"");
        detailedCGData.setProperty("SingleADAloneCGCount",singleAD+"");
        detailedCGData.setProperty("SingleWGAloneCGCount",singleWG+"");
        return detailedCGData;
    }
    
     /**
     * Used to list CG IDs which are used by the applied Collection.
     */
    private List<Set> getSSPCGList(final int resType) {
        // Index 0 holds collection IDs and index 1 holds custom group IDs. If building the query
        // fails, the list is returned empty, so callers must check its size before indexing.
        final List<Set> sspCg = new ArrayList<Set>();
        try {
            final HashSet<Long> customGroupIDs = new HashSet<Long>();
            final HashSet<Long> collectionIDs = new HashSet<Long>();
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("Collection"));
            query.addSelectColumn(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            query.addJoin(new Join("Collection", "FilterToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
            query.addJoin(new Join("FilterToCollection", "Filter", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
            query.addJoin(new Join("Filter", "FilterToCustomGroupRel", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
            final Criteria cgCriteria = new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), (Object)11, 0);
            final Criteria resourceType = new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), (Object)resType, 0);
            final Criteria collectionStateCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), (Object)0, 0);
            query.setCriteria(cgCriteria.and(resourceType).and(collectionStateCriteria));
           
            DataSet ds = null;
            Connection conn=null;
            final RelationalAPI relAPI = RelationalAPI.getInstance();
             try {
                conn=relAPI.getConnection();
                ds = relAPI.executeQuery((SelectQuery)query,conn);
                if (ds != null) {
                    while (ds.next()) {
                        // Column 1 is GROUP_RESOURCE_ID and column 2 is COLLECTION_ID, matching
                        // the order of addSelectColumn. Going through String.valueOf lets any
                        // numeric value type become a Long.
                        final Long cgID = Long.valueOf(String.valueOf(ds.getValue(1)));
                        final Long colID = Long.valueOf(String.valueOf(ds.getValue(2)));
                        // The sets drop duplicates, since one collection can map to many groups
                        // and one group to many collections.
                        customGroupIDs.add(cgID);
                        collectionIDs.add(colID);
                    }
                }
            }
            catch (final Exception ex) {
                
                logger.log(Level.SEVERE, "Exception in getSSPCGList", ex);
            }
            finally {
                closeConnection(ds,conn);
            }
            // This runs even after a query failure, so the sets may be partial or empty.
            sspCg.add(collectionIDs);
            sspCg.add(customGroupIDs);
        }
        catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception in getSSPCGList ", e);
        }
        return sspCg;
    }
    /**
     * Used to list CG IDs which are used by the applied configurations.
     */
    private List<Set> getConfigCGList(final int resType) {
        // Same shape as getSSPCGList: index 0 is collection IDs, index 1 is custom group IDs, and
        // the list is empty if building the query fails.
        final List<Set> configCg = new ArrayList<Set>();
        try {
            final HashSet<Long> customGroupIDs = new HashSet<Long>();
            final HashSet<Long> collectionIDs = new HashSet<Long>();
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("Collection"));
            query.addSelectColumn(new Column("FilterComponentValue", "ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            query.addJoin(new Join("Collection", "FilterToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
            query.addJoin(new Join("FilterToCollection", "Filter", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
            query.addJoin(new Join("Filter", "FilterExpression", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
            query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[] { "FILTER_EXPRESSION_ID" }, new String[] { "FILTER_EXPRESSION_ID" }, 2));
            query.addJoin(new Join("FilterComponentExpr", "FilterComponentValue", new String[] { "FILTER_COMP_EXPR_ID" }, new String[] { "FILTER_COMP_EXPR_ID" }, 2));
            final Criteria cgCriteria = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), (Object)16, 0);
            final Criteria resourceType = new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), (Object)resType, 0);
            final Criteria collectionStateCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), (Object)0, 0);
            query.setCriteria(cgCriteria.and(resourceType).and(collectionStateCriteria));
            DataSet ds = null;
            Connection conn=null;
            final RelationalAPI relAPI = RelationalAPI.getInstance();
             try {
                 conn=relAPI.getConnection();
                ds = relAPI.executeQuery((SelectQuery)query,conn);
                if (ds != null) {
                    while (ds.next()) {
                        // Here the group ID is read from FilterComponentValue.ID, the first
                        // selected column.
                        final Long cgID = Long.valueOf(String.valueOf(ds.getValue(1)));
                        final Long colID = Long.valueOf(String.valueOf(ds.getValue(2)));
                        customGroupIDs.add(cgID);
                        collectionIDs.add(colID);
                    }
                }
                
            }
            catch (final Exception ex) {
                logger.log(Level.SEVERE, "Exception in getConfigCGList", ex);
            }
            finally {
                closeConnection(ds,conn);
            }
            configCg.add(collectionIDs);
            configCg.add(customGroupIDs);
        }
        catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception in getConfigCGList ", e);
        }
        return configCg;
    }
    
    /**
      * This method consolidate Multi-Domain custom group which contains one domain type alone(AD or WG)
      * @param isADDomain to check domain type of the domain (AD or WG)
      * @param constrains additional criteria, applied when not null
      * @return int count of the CG (contains one domain type alone(AD or WG) ), -1 on error
    */
    
    private int getADDomainAloneOrWGALoneCGCount(boolean isADDomain,Criteria constrains) {
        try {
            logger.log(Level.INFO, "Entered into getADDomainAloneOrWGALoneCGCount");
            // The subquery matches groups holding a domain of the other type (it tests
            // !isADDomain). The outer criterion on GROUP_RESOURCE_ID is set against that subquery,
            // which together give the one-type-alone count. Flipping either side changes which
            // groups are counted.
            final DerivedColumn isADDomainDerivedColumn = getADOrWGDomainSubQuery(isADDomain);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MultiDomainCGMetaData"));
            selectQuery.addJoin(new Join("MultiDomainCGMetaData", "CustomGroup", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            // Distinct count, because a group has one MultiDomainCGMetaData row per domain.
            selectQuery.addSelectColumn(Column.getColumn("MultiDomainCGMetaData", "GROUP_RESOURCE_ID").distinct().count());
            final Criteria cgStatusCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData","CG_STATUS"),CG_ACTIVE, 0);
            final Criteria isADDomainSubQueryCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData","GROUP_RESOURCE_ID"),(Object)isADDomainDerivedColumn,9);
            Criteria finalCriteria = cgStatusCriteria.and(isADDomainSubQueryCriteria);
            if(constrains != null){
                finalCriteria = finalCriteria.and(constrains);
            }
            selectQuery.setCriteria(finalCriteria);
            logger.log(Level.INFO, "Completed getADDomainAloneOrWGALoneCGCount");
            return DBUtil.getRecordCount(selectQuery);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getADDomainAloneOrWGALoneCGCount ", e);
            return -1;
        }
    }
    
    /**
    * This method is used to create sub query to fetch custom which has one domain type alone(AD or WG)
    * @param isADDomain to check domain type of the domain (AD or WG)
    * @return DerivedColumn which is sub query of the MultiDomainCGMetaData to fetch custom which has one domain type alone(AD or WG)
    */
   
    private DerivedColumn getADOrWGDomainSubQuery(boolean isADDomain){
        final SelectQuery subSQ = new SelectQueryImpl(Table.getTable("MultiDomainCGMetaData"));
        subSQ.addSelectColumn(Column.getColumn("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"));
        final Join managedDomainJoin = new Join("MultiDomainCGMetaData", "ManagedDomain", new String[] { "DOMAIN_NETBIOS_ID" }, new String[] { "RESOURCE_ID" }, 2);
        final Join customGroupJoin = new Join("MultiDomainCGMetaData", "CustomGroup", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
        Criteria editableCGCriteria = new Criteria(Column.getColumn("CustomGroup", "IS_EDITABLE"), (Object)true,0);
        // The negation is needed: this selects groups that have the opposite domain type.
        Criteria isADDomainCriteria = new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), (Object)!isADDomain,0);
        subSQ.addJoin(managedDomainJoin);
        subSQ.addJoin(customGroupJoin);
        subSQ.setCriteria(editableCGCriteria.and(isADDomainCriteria));
        return new DerivedColumn("GROUP_RESOURCE_ID", subSQ);
    }
    /**
    * get Multi Domain Custom Group details information for the given group type.
    * adds below keys
    *     MultiDomainCGCount,
    *     MaxDomainCountInSingleCG,
    * @return details of multiple domain CG.
    */
    private Properties getMultiDomainCGDetails(int resourceType){
        // If the query fails, the Properties is returned without either key. An empty result gives
        // "0" for both.
        final Properties resultData = new Properties();
        final RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try{
            logger.log(Level.INFO, "Entered into getMultiDomainCGDetails");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MultiDomainCGMetaData"));
            selectQuery.addSelectColumn(Column.getColumn("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"));
            final Column domainIdCount = Column.getColumn("MultiDomainCGMetaData", "DOMAIN_NETBIOS_ID").count();
            domainIdCount.setColumnAlias("DOMAIN_ID_COUNT");
            selectQuery.addSelectColumn(domainIdCount);
            final Criteria cgStatusCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData", "CG_STATUS"), CG_ACTIVE,0);
            final Criteria cgResourceType = new Criteria(Column.getColumn("MultiDomainCGMetaData", "CG_GROUP_TYPE"), (Object)resourceType,0);
            selectQuery.setCriteria(cgStatusCriteria.and(cgResourceType));

            List < Column > groupByColumnList = new ArrayList();
            groupByColumnList.add(Column.getColumn("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"));
            // Only groups with more than one domain row are kept.
            final Criteria havingCriteria = new Criteria(domainIdCount, 1, 5); //GREATER_THAN
            selectQuery.setGroupByClause(new GroupByClause(groupByColumnList,havingCriteria));
            // Sorting by domain count descending puts the largest count in the first row. That is
            // why only the first row is read for the max. Example: counts 5, 3, 2 give
            // MaxDomainCountInSingleCG 5 and MultiDomainCGCount 3.
            selectQuery.addSortColumn(new SortColumn(domainIdCount, false));
            
            conn=relapi.getConnection();
            ds = relapi.executeQuery(selectQuery,conn);
            boolean nullCheck = true;
            int size = 0;
            int max = 0;
            while (ds.next()) {
                if(nullCheck){
                    max = (int) ds.getValue(2);
                    nullCheck = false;
                }
                size++;
            }
            resultData.put("MultiDomainCGCount", size+"");
            resultData.put("MaxDomainCountInSingleCG", max+"");
            logger.log(Level.INFO, "Completed getMultiDomainCGDetails");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in getMultiDomainCGDetails",e);
            // The finally block still closes the dataset and connection before this return.
            return resultData;
        }
        finally {
            closeConnection(ds,conn);
        }
        return resultData;
    } 
    
    /**
     * Closing the dataset and connection
     */
    private void closeConnection(DataSet ds, Connection conn) {
        // The dataset is closed before its connection. Each close has its own guard, so a failure
        // closing one still lets the other close. Null arguments are skipped.
        try {
            if (ds != null) {
                try {
                    ds.close();
                }
                catch (SQLException ex) {
                    logger.log(Level.WARNING, "Exception while closing DataSet  ", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException ex) {
                    logger.log(Level.WARNING, "Exception while closing Connection  ", ex);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception in closeConnection....", e);
        }
    }  

    private int getCountOfCGWithCriteria(Criteria cri) throws Exception{
        // Counts editable groups whose resource domain name is not "MDM". cri is always ANDed in;
        // unlike getADDomainAloneOrWGALoneCGCount, there is no null branch here.
        Criteria isValidCG=new Criteria(new Column("CustomGroup","IS_EDITABLE"),true,QueryConstants.EQUAL);
        SelectQuery customGroupQuery=new SelectQueryImpl(Table.getTable("CustomGroup"));
        customGroupQuery.addSelectColumn(Column.getColumn("CustomGroup","RESOURCE_ID").count());
        customGroupQuery.setCriteria(isValidCG.and(new Criteria(new Column("Resource","DOMAIN_NETBIOS_NAME"),"MDM",QueryConstants.NOT_EQUAL)).and(cri));
        customGroupQuery.addJoin(new Join("CustomGroup","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
        Integer cgCount=DBUtil.getRecordCount(customGroupQuery);
        return cgCount;
    }
    
    /**
     * Highest number of filter expressions used by a single dynamic custom group.
     */
    private Integer getDynamicCGMaxCriteria() {
        // One count per filter. Returns 0 when there are no dynamic groups or when the query fails
        // before any row is read.
        List<Integer> countList=new ArrayList<>();
        DataSet ds = null;
        Connection conn= null;
        try{
            RelationalAPI relAPI = RelationalAPI.getInstance();
            final SelectQuery sq = new SelectQueryImpl( new Table("FilterExpression"));
                // Grouped by FILTER_ID, so each row is the number of expressions in one filter.
                // Only filters linked through CustomGroupFilterRel are included.
                sq.addSelectColumn(new Column("FilterExpression", "FILTER_EXPRESSION_ID").count());
                sq.addJoin(new Join("FilterExpression","Filter",new String[]{"FILTER_ID"},new String[] {"FILTER_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("FilterExpression","CustomGroupFilterRel", new String[]{"FILTER_ID"},new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                List gbcList = new ArrayList();
                gbcList.add(new Column("Filter", "FILTER_ID"));
                GroupByClause gbc = new GroupByClause(gbcList);
                sq.setGroupByClause(gbc);
                    conn=relAPI.getConnection();
                    ds = relAPI.executeQuery(sq,conn);
                    if(ds != null) {
                        while(ds.next()) {
                          Integer count = (Integer) ds.getValue(1);
                          countList.add(count);
                        }
                    }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getDynamicCGMaxCriteria", ex);
        } finally{
            try { conn.close();
                ds.close();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in closing the dataset", ex);
            }
        }
        if(countList.size()>0){
            return Collections.max(countList);
        }
        return 0;
    }
    
    private Integer getDynamicCGCountWithSWName() throws Exception{
        SelectQuery query= new SelectQueryImpl(new Table("CustomGroupFilterRel"));
        // Distinct count, because the joins produce one row per component expression and a group
        // can match several times. Groups without expressions drop out of the inner joins.
        query.addSelectColumn(new Column("CustomGroupFilterRel", "GROUP_RESOURCE_ID").distinct().count());
        query.addJoin(new Join("CustomGroupFilterRel", "Filter",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("Filter", "FilterExpression",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("FilterExpression", "FilterComponentExpr",new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));

        query.setCriteria(new Criteria(new Column("FilterComponentExpr", "FILTER_CLASS_ID"),23,QueryConstants.EQUAL));
       
        int count = DBUtil.getRecordCount(query);
        return count;

    }

    private Integer getDynamicCGCount(Criteria criteria) throws Exception {
        SelectQuery query= new SelectQueryImpl(new Table("CustomGroupFilterRel"));
        // Distinct for the same reason as getDynamicCGCountWithSWName. The caller's criteria
        // replaces all filtering, so it alone decides which component expressions qualify.
        query.addSelectColumn(new Column("CustomGroupFilterRel", "GROUP_RESOURCE_ID").distinct().count());
        query.addJoin(new Join("CustomGroupFilterRel", "Filter",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("Filter", "FilterExpression",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("FilterExpression", "FilterComponentExpr",new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
       
        query.setCriteria(criteria);

        int count = DBUtil.getRecordCount(query);
        return count;

    }
    
    private void addActionLogViewerDetails(){
        JSONObject actionLogJSON = new JSONObject();
        try{
            // A missing parameter is reported as "0".
            String actionLogMEParam = METrackerUtil.getMETrackParams("ActionLogClickUsageCount").getProperty("ActionLogClickUsageCount");
            actionLogJSON.put("ActionLogClickUsageCount", (actionLogMEParam == null)?"0":actionLogMEParam);
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception in adding the Action log viewer details",ex);
        }
        // Set even when reading the parameter fails. In that case the stored value is the empty
        // JSON object "{}".
        generalSettingsTrackerProperties.setProperty("ActionLogViewer_Details",String.valueOf(actionLogJSON));
    }
}
