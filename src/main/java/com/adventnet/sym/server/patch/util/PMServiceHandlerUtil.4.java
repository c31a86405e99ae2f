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
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class PMServiceHandlerUtil {

    private static final Logger LOGGER = Logger.getLogger("PatchReportsLogger");
    
    /**
     * Returns null when the branch has no BranchOfficeDetails row. The caller adds that null to
     * its customer set as it stands.
     */
    private Long getCustomerIDforBO(Long branchOfficeID) throws Exception{
        Long customerID = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        query.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"));
        query.addSelectColumn(Column.getColumn("BranchOfficeDetails","CUSTOMER_ID"));
        query.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        if(dataObject != null && !dataObject.isEmpty()) {
            customerID = (Long) dataObject.getFirstValue("BranchOfficeDetails", "CUSTOMER_ID");
        }
        return customerID;
    }
      
    /**
     * Builds and hands off one patch file per branch, then refreshes the master metadata once per
     * customer. Any exception is logged and swallowed, so branches after a failing one are skipped
     * and no master metadata is regenerated.
     */
    public void generateBranchPatchesXML(Long[] branchOfficeIDArray) {
        String sourceMethod = "generateBranchPatchesXML";
        SyMLogger.info(LOGGER, "BOSummaryUtil", sourceMethod, "generateBranchPatchesXML STARTS for boIDArray is " + Arrays.toString(branchOfficeIDArray));
        DataSet dataSet = null;
        Connection conn = null;
        DataSet dataSet2 = null;
        Connection conn2 = null;
        try {
            DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
            HashSet<Long> customerIDSet = new HashSet<Long>();
            // The array is copied into an ArrayList because getBranchIDWithDS takes an ArrayList.
            // A null array throws here and ends up in the catch. Only the IDs it returns are
            // processed.
            ArrayList<Long> tempList = getBranchIDWithDS(new ArrayList(Arrays.asList(branchOfficeIDArray)));
            if(!tempList.isEmpty())
            {
                for (Long branchOfficeID : tempList) {
                    Long customerID = getCustomerIDforBO(branchOfficeID);
                    customerIDSet.add(customerID);
                    // A fresh data object per branch keeps one branch's patch and product rows out
                    // of the next branch's file.
                    DataObject fileDO = new WritableDataObject();
                    SelectQuery query = new SelectQueryImpl(Table.getTable("BOAffPatchStatus"));
                    Criteria missingCriteria =  new Criteria(Column.getColumn("BOAffPatchStatus", "STATUS_ID"), 
                                    Integer.valueOf(202), QueryConstants.EQUAL);
                    Criteria boCriteria =  new Criteria(Column.getColumn("BOAffPatchStatus", "BRANCH_OFFICE_ID"), 
                                    branchOfficeID, QueryConstants.EQUAL);
                    query.setCriteria(boCriteria.and(missingCriteria));
                    query.addSelectColumn(Column.getColumn("BOAffPatchStatus", "PATCH_ID"));
                    query.addSelectColumn(Column.getColumn("BOAffPatchStatus", "STATUS_VERSION"));
                    // Each iteration opens its own connection. It is closed inside the loop
                    // because the finally block only sees the last one assigned.
                    conn = RelationalAPI.getInstance().getConnection();
                    dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
                    List<Long> patchIDList = new ArrayList();
                    if (dataSet != null) {
                        while (dataSet.next()) {
                            Row boAffRow = new Row("BOAffPatchStatus");
                            Long patchID =  (Long) dataSet.getValue(1);
                            boAffRow.set("PATCH_ID", patchID);
                            patchIDList.add(patchID);
                            boAffRow.set("STATUS_VERSION", ((Long)dataSet.getValue(2)));
                            fileDO.addRow(boAffRow);
                        }
                        dataSet.close();
                    }
                    conn.close();
                   // With no matching patch rows, the product lookup is skipped entirely. The file
                   // then holds only the configuration patches merged below.
                   if(!patchIDList.isEmpty()){
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedProduct"));
                    Join productDetailsjoin = new Join("AffectedProduct", "ProductDetails", new String[] {"PRODUCTID"}, new String[] {"PRODUCTID"}, Join.INNER_JOIN);
                    selectQuery.addJoin(productDetailsjoin);
                    productDetailsjoin = new Join("ProductDetails", "ProductToFlavor", new String[] {"PRODUCTID"}, new String[] {"PRODUCTID"}, Join.INNER_JOIN);
                    selectQuery.addJoin(productDetailsjoin);
                    selectQuery.setCriteria(new Criteria(Column.getColumn("AffectedProduct", "PATCHID"), patchIDList.toArray(), QueryConstants.IN));
                    Column col1 = Column.getColumn("AffectedProduct", "PATCHID");
                    Column col2 = Column.getColumn("ProductDetails", "PLATFORMID");
                    Column col3 = Column.getColumn("ProductToFlavor", "FLAVORID");
                    // Grouping by patch, platform and flavor with MAX(PRODUCTID) keeps one product
                    // per combination. For example, patch 10 with products 51 and 55 on platform
                    // 1, flavor 3 yields a single row with product 55.
                    Column col4 = Column.getColumn("AffectedProduct", "PRODUCTID").maximum();
                    selectQuery.addSelectColumn(col1);
                    selectQuery.addSelectColumn(col2);
                    selectQuery.addSelectColumn(col3);
                    selectQuery.addSelectColumn(col4);
                    List columnList = new ArrayList();
                    columnList.add(col1);
                    columnList.add(col2);
                    columnList.add(col3);
                    GroupByClause grp = new GroupByClause(columnList);
                    selectQuery.setGroupByClause(grp);
                    conn2 = RelationalAPI.getInstance().getConnection();
                    dataSet2 = RelationalAPI.getInstance().executeQuery(selectQuery, conn2);
                    if(dataSet2 != null){
                        while (dataSet2.next()) {
                            Long patchID = (Long)dataSet2.getValue(1);
                            Integer platformID =  dataSet2.getInt(2);
                            Integer flavorID = dataSet2.getInt(3);
                            Integer productID = dataSet2.getInt(4);
                            Row productRow = new Row("AffectedProduct");
                            productRow.set("PATCHID",patchID);
                            productRow.set("PRODUCTID",productID);
                            // Different groups can resolve to the same product. For example, patch
                            // 10 on platform 1 with flavors 3 and 4 might both yield product 55.
                            // findRow keeps the AffectedProduct (10,55) and ProductDetails (55,1)
                            // rows single, while two ProductToFlavor rows are added.
                            if(fileDO.findRow(productRow) == null){
                                fileDO.addRow(productRow);
                            }
                            Row detailsRow = new Row("ProductDetails");
                            detailsRow.set("PRODUCTID",productID);
                            detailsRow.set("PLATFORMID",platformID);
                            if(fileDO.findRow(detailsRow) == null){
                                fileDO.addRow(detailsRow);
                            }
                            Row flavorRow = new Row("ProductToFlavor");
                            flavorRow.set("PRODUCTID",productID);
                            flavorRow.set("FLAVORID",flavorID);
                            if(fileDO.findRow(flavorRow) == null){
                                fileDO.addRow(flavorRow);
                            }
                        }
                         dataSet2.close();
                     }
                    conn2.close();
                   }
                    // Every non-superseded configuration patch is merged into each branch's file,
                    // whatever its status for that branch. The query is rerun for every branch.
                    SelectQuery isConfigselectQuery = new SelectQueryImpl(Table.getTable("Patch"));
                    Criteria isConfigcrit =  new Criteria(Column.getColumn("Patch", "ISCONFIGURATION"),true, QueryConstants.EQUAL);
                    Criteria isSupersededcrit =  new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                    isConfigselectQuery.setCriteria(isConfigcrit.and(isSupersededcrit));
                    isConfigselectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
                    DataObject isConfigPatchDO = SyMUtil.getPersistence().get(isConfigselectQuery);
                    fileDO.merge(isConfigPatchDO);
                    Properties patchProps  = new Properties();
                    patchProps.put("BRANCH_PATCHES_DO", fileDO);
                    patchProps.put("CUSTOMER_ID", customerID);
                    patchProps.put("BRANCH_OFFICE_ID", branchOfficeID);
                    dcMetaDataUtil.generateBranchPatchesXML(patchProps);
                }

                
                // Master metadata is regenerated after all branch files are written, once per
                // distinct customer rather than once per branch.
                if (!customerIDSet.isEmpty()) 
                {
                    for (Long customerID : customerIDSet) 
                    {
                        // The current time serves as the change marker, so each run records a new
                        // value even when nothing changed.
                        dcMetaDataUtil.addOrUpdateMasterMetaDataParam("BranchPatchesChanged", String.valueOf(System.currentTimeMillis()), customerID);
                        dcMetaDataUtil.generateMasterMetaData(customerID);
                    }
                }
            }
        SyMLogger.info(LOGGER, "BOSummaryUtil",sourceMethod,"generateBranchPatchesXML ENDS");
        } catch (Exception ex) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
        } finally {
            try {
                if(dataSet != null){
                    dataSet.close();
                }
                if(conn != null){
                    conn.close();
                }
                if(dataSet2 != null){
                    dataSet2.close();
                }
                if(conn2 != null){
                    conn2.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
            }
        }
    }

    /**
     * Same flow as generateBranchPatchesXML, using the branch's BOToLanguageRel rows as the file
     * content. Errors are logged and swallowed.
     */
    public void generateBranchLanguagesXML(ArrayList<Long> branchOfficeIDArray) {
           String sourceMethod = "generateBranchLanguagesXML";
            DataSet dataSet = null;
            Connection conn = null;
           try {
            
            DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
            ArrayList<Long> tempList = getBranchIDWithDS(branchOfficeIDArray);
            HashSet<Long> customerIDSet = new HashSet<Long>();
            Long customerID;
            if(!tempList.isEmpty())
            {
                for(Long branchOfficeID : tempList)
                {
                    customerID = getCustomerIDforBO(branchOfficeID);
                    customerIDSet.add(customerID);
                    DataObject dataObject = DBUtil.getDataObjectFromDB("BOToLanguageRel","BRANCH_OFFICE_ID",branchOfficeID);
                    // A branch with no language rows still gets a file, built from an empty data
                    // object.
                    if(dataObject==null){
                        dataObject = new WritableDataObject();
                    }
                    Properties langProps = new Properties();
                    langProps.put("BRANCH_LANGUAGES_DO" , dataObject);
                    langProps.put("CUSTOMER_ID", customerID);
                    langProps.put("BRANCH_OFFICE_ID", branchOfficeID);
                    dcMetaDataUtil.generateBranchLanguagesXML(langProps);
                }
                
                if (!customerIDSet.isEmpty()) 
                {
                    for (Long cID : customerIDSet) 
                    {
                        dcMetaDataUtil.addOrUpdateMasterMetaDataParam("BranchLanguagesChanged", String.valueOf(System.currentTimeMillis()), cID);
                        dcMetaDataUtil.generateMasterMetaData(cID);
                    }
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
        } finally{
            try {
                if(dataSet != null){
                    dataSet.close();
                }
                if(conn != null){
                    conn.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
            }
        }
    }
    
    /**
     * Returns the LANGUAGE_ID values for one branch. A query failure is logged and yields an empty
     * set, which looks the same as a branch with no languages.
     */
    private HashSet<Integer> getExistingBOLang(Long boID) {

        String sourceMethod = "getExistingBOLang";
        HashSet valueSet = new HashSet();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BOToLanguageRel"));
            query.addSelectColumn(Column.getColumn("BOToLanguageRel", "LANGUAGE_ID"));
            query.setCriteria(new Criteria(Column.getColumn("BOToLanguageRel", "BRANCH_OFFICE_ID"), boID,QueryConstants.EQUAL));
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    valueSet.add(dataSet.getInt(1));
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
            }
        }
        return valueSet;
    }

    /**
     * Builds, but does not run, a distinct query for non-superseded, supported patches affecting
     * resources that are members of the given branches.
     */
    private SelectQuery getNotSupercededAffectedSupportedPatchList(Long[] branchOfficeID) {
        String sourceMethod = "getNotSupercededAffectedSupportedPatchList";
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        boolean flagSet = false;
        SelectQuery sq = null;
        try {
            // Lift the customer filter while building the query; restored in finally
            if(skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                flagSet = true;
            }
            sq = new SelectQueryImpl(Table.getTable("Patch"));
            Join j = new Join("Patch", "AffectedPatchStatus", new String[] { "PATCHID" },
                    new String[] { "PATCH_ID" }, Join.INNER_JOIN);
            sq.addJoin(j);
            j = new Join("AffectedPatchStatus", "Resource", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            sq.addJoin(j);
            j = new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" },
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            sq.addJoin(j);
            j = new Join("Patch", "PMPatchType", new String[] { "PATCHID" },
                    new String[] { "PATCHID" }, Join.INNER_JOIN);
            sq.addJoin(j);
            Criteria c;
            // The PatchDetails join is added only on the extension path. The two paths therefore
            // produce queries with different join sets.
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()){
                Join patchDetailsJoin = new Join("Patch","PatchDetails",
                       new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN);
                sq.addJoin(patchDetailsJoin);
                c = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            }else{
                c = new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                c =c.and(new Criteria(new Column("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
            }
            
            c = c.and(new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.IN));
            sq.setCriteria(c);
            // Joining through AffectedPatchStatus and Resource gives one row per affected
            // resource. DISTINCT collapses these repeats.
            sq.setDistinct(true);
        } catch (Exception e) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
    	}finally {
    		if(flagSet) {
    			 CustomerInfoThreadLocal.setSkipCustomerFilter("false");
    		}
    	}
        return sq;
        
    }

    /**
     * Failures are logged, not thrown, so callers cannot tell whether the delete happened.
     */
    public void removeOldData(String tableName, Criteria deleteCriteria) {

        String sourceMethod = "removeOldData";
        try {
            SyMLogger.debug(LOGGER, "BOSummaryUtil", "removeOldData", "tableName : " + tableName);
            SyMLogger.debug(LOGGER, "BOSummaryUtil", "removeOldData", "deleteCriteria : " + deleteCriteria);
            DataAccess.delete(tableName, deleteCriteria);
        } catch (Exception e) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
        }
    }

    /**
     * Unlike the branch variant, this one has no branch filter and lets exceptions propagate.
     */
    public SelectQuery getNotSuperceededAndSupportedPatchQuery(Long[] patchIds) throws Exception {
        
        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("Patch"));
        Join j = new Join("Patch", "AffectedPatchStatus", new String[] { "PATCHID" },
                new String[] { "PATCH_ID" }, Join.INNER_JOIN);
        selQuery.addJoin(j);
        j = new Join("AffectedPatchStatus", "Resource", new String[] { "RESOURCE_ID" },
                new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        selQuery.addJoin(j);
        Join pmpatchJoin = new Join("Patch", "PMPatchType", new String[] { "PATCHID" },
                new String[] { "PATCHID" }, Join.INNER_JOIN);
        selQuery.addJoin(pmpatchJoin);
        Criteria crit;
        if (PatchDBHandler.isSupersededPatchesExtensionSupported()){
            Join patchDetailsJoin = new Join("Patch","PatchDetails",
                       new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN);
            selQuery.addJoin(patchDetailsJoin);
            crit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
        }else{
            crit = new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
        }
        // A null array means no patch filter, so every non-superseded, supported affected patch
        // matches.
        if (patchIds != null){
            Criteria patchCrit = new Criteria(Column.getColumn("Patch", "PATCHID"), patchIds, QueryConstants.IN);
                    crit = crit.and(patchCrit);
        }
        selQuery.setCriteria(crit);
        selQuery.setDistinct(true);
        return selQuery;
    }

    /**
     * Seeds one BOPatchReports row per branch ID, lets the three update helpers fill the counts,
     * then persists the rows in one update. A null array throws at boID.length and is only logged.
     */
    public void updatePatchReports(Long[] boID) {
        String sourceMethod = "updatePatchReports";
        try {
            DataObject patchReportDO = (DataObject)SyMUtil.getPersistence().constructDataObject();
            HashMap detailsMap = new HashMap();
            Row patchRepRow = null;
            // detailsMap passes the target table and the same branch IDs to every helper alongside
            // the data object.
            detailsMap.put("TABLE_NAME","BOPatchReports");
            detailsMap.put("BO_ID",boID);
            for(int i=0;i<boID.length;i++){
                patchRepRow = new Row("BOPatchReports");
                patchRepRow.set("BRANCH_OFFICE_ID", boID[i]);
                patchReportDO.addRow(patchRepRow);
            }
            // The helpers run before the update and all work on the same data object, so each sees
            // the rows the previous ones changed.
            updateManagedComputersCount(patchReportDO,detailsMap);
            updateResourceHealthCount(patchReportDO,detailsMap);
            updateAffectedPatchCount(patchReportDO,detailsMap);
            SyMLogger.info(LOGGER, "BOSummaryUtil", "BOSummaryUtil", "updatePatchReports : DO "+patchReportDO);
            SyMUtil.getPersistence().update(patchReportDO);
        } catch (Exception e) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
        }
    }

}
