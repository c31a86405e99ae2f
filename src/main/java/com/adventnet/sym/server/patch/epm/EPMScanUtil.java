/*
 * Fetches patch-related records into DataObjects: Patch rows by ID, distinct patch-to-product
 * pairs, product builds newer than the running build, and the two office product tables merged
 * into one. Each method builds and runs its own query, and the only shared state is the logger, so
 * the methods can be called in any order. Most failures are logged and turn into a null result,
 * while getUninstallDataObject lets DataAccessException reach the caller.
 */
package com.adventnet.sym.server.patch.epm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EPMScanUtil {
    private Logger logger=Logger.getLogger("PatchManagementLogger");
    public EPMScanUtil() {
    }
    public DataObject getUninstallDataObject(ArrayList patchList) throws DataAccessException{
        SelectQuery query = null;
        DataObject dataObject = null;

        query = new SelectQueryImpl(Table.getTable("Patch"));
        Column criteriaColumn = Column.getColumn("Patch", "PATCHID");
        Column patchcolumns = Column.getColumn("Patch", "*");
        query.addSelectColumn(patchcolumns);
        // A null or empty list adds no criteria, so every Patch row is returned; with [101, 102]
        // the query is limited to PATCHID IN (101, 102).
        if(patchList!=null && patchList.size()>0){
        // 8: IN
        Criteria criteria = new Criteria(criteriaColumn, patchList.toArray(), QueryConstants.IN);
        query.setCriteria(criteria);
        }
        try {
            // The SQL is rendered only so it can be logged; if rendering fails, the error is
            // logged and the query still runs below.
            String sql = RelationalAPI.getInstance().getSelectSQL(query);
            logger.log(Level.INFO, "\n\n\n\n"+sql+"\n\n\n\n\n");
        } catch (QueryConstructionException ex) {
            Logger.getLogger(EPMScanUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Unlike the other methods, a DataAccessException here is not caught and reaches the
        // caller.
        dataObject = ApiFactory.getEPMPersistence().get(query);
        logger.log(Level.INFO,"After replacing BinaryChecksumValues as ChecksumValues, dataobject : "+dataObject);
        return dataObject;
    }

    public DataObject getAffectedProductDo(final List patchArrayList){

          // The list is turned into an array for the IN criteria, so it must not be null.
          Criteria cPatchId = new Criteria(new Column("AffectedProduct","PATCHID"), patchArrayList.toArray(), QueryConstants.IN);
            DataObject DO = null;
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AffectedProduct"));
			sQuery.addSelectColumn(Column.getColumn("AffectedProduct", "PATCHID"));
			sQuery.addSelectColumn(Column.getColumn("AffectedProduct", "PRODUCTID"));
			sQuery.setCriteria(cPatchId);
			// Distinct keeps one row for each PATCHID/PRODUCTID pair, even when AffectedProduct
			// holds that pair more than once.
			sQuery.setDistinct(Boolean.TRUE);
            try {
                DO = SyMUtil.getPersistence().get(sQuery);
                logger.log(Level.INFO, "getAffectedProductDo DO " + DO);
            } catch (DataAccessException ex) {
                logger.log(Level.WARNING, "Exception while getting affected product id ", ex);
            }
		return DO;
	}

    public DataObject getNotSupportedProductsDO() {
        DataObject notSupportedProductsDo = null;
        int productCode = PatchUtil.getInstance().getProductCodeConstant();
        // The build number is parsed before the try, so a non-numeric property throws instead of
        // returning null.
        Long productBuildNo = Long.parseLong(SyMUtil.getProductProperty("buildnumber"));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ProductSupportedBulids"));
        // 0: EQUAL, 5: GREATER_THAN
        Criteria crit = new Criteria(Column.getColumn("ProductSupportedBulids", "PRODUCT_CODE"), Integer.valueOf(productCode), QueryConstants.EQUAL);
        // Only builds strictly newer than the running one match: if the running build is 90000, a
        // row with BUILD_NO 90100 is selected and one with 90000 is not.
        crit = crit.and(new Criteria(Column.getColumn("ProductSupportedBulids", "BUILD_NO"), productBuildNo, QueryConstants.GREATER_THAN));
        selectQuery.setCriteria(crit);
        selectQuery.addSelectColumn(Column.getColumn("ProductSupportedBulids", "PRODUCT_SUPPORTED_BUILD_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ProductSupportedBulids", "PRODUCTID"));
        selectQuery.addSelectColumn(Column.getColumn("ProductSupportedBulids", "AGENT_VERSION"));
        selectQuery.addSelectColumn(Column.getColumn("ProductSupportedBulids", "PRODUCT_CODE"));
        selectQuery.setDistinct(true);
        try {
            // Any exception is caught, and the method then returns null instead of a DataObject.
            notSupportedProductsDo = ApiFactory.getEPMPersistence().get(selectQuery);
            logger.log(Level.FINE, "getNotSupportedProducts DO " + notSupportedProductsDo);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getNotSupportedProductsDO: ", ex);
        }
        return notSupportedProductsDo;
    }
    public DataObject getOfficeDO() {
        DataObject officeDO = null;
        try{
        officeDO = DataAccess.get("OfficeDependantProduct",(Criteria) null);
        // The parent-product rows are merged into the dependant-product DataObject, so the caller
        // gets both tables in one object.
        officeDO.merge(DataAccess.get("OfficeParentProduct",(Criteria) null));
        
        }catch(Exception e){
            // On failure, whatever officeDO holds at that point is returned, which is null if the
            // first read failed.
            e.printStackTrace();
        }
        return officeDO;
    }
}
