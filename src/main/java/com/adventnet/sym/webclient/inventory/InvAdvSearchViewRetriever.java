/*
 * Extends the advanced-search view retriever so that two inventory search views get extra joins,
 * columns and filters on top of the query the parent builds. fetchAndCacheSelectQuery starts from
 * the parent's query and picks its additions by the view's unique ID. For InvSWSummarySearch it
 * adds software-count columns. For InvLicByComplianceSearch it adds a derived table that holds one
 * aggregated row of license details per license. setCriteria adds a software-count filter, plus a
 * technician filter for users who do not manage all computers outside MSP setups, and then hands
 * over to the parent. Both methods repeat the same admin and MSP test, so the join chosen in one
 * matches the criterion added in the other.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.webclient.search.AdvSearchViewRetriever;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvAdvSearchViewRetriever extends AdvSearchViewRetriever {
    public static String className               =    InvAdvSearchController.class.getName();
	public static Logger logger              =     Logger.getLogger(className);

    /**
     * Returns the parent's query for the view, altered in place. InvSWSummarySearch returns early
     * with the two SW_COUNT columns added. InvLicByComplianceSearch gets the derived license table
     * and its columns. Every view other than InvSWSummarySearch reaches setDistinct(true) at the
     * end. Exceptions in the first branch are logged and rethrown; exceptions in the second branch
     * propagate without a log entry.
     */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        // The joins added below name InvManagedSW and InvSWLicense as their left side, so they
        // rely on those tables being present in this base query.
        SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
        String viewName = viewCtx.getUniqueId();
        logger.log(Level.INFO, "Inventory Management : inside fetchAndCacheSelectQuery method for the view : "+viewName);
        if("InvSWSummarySearch".equals(viewName)){
            try{
                // countCol always reads InvSWSummary.SW_COUNT; the managed-count column is chosen
                // below to match whichever table ends up under the InvTechSWSummary name.
                Column countCol = Column.getColumn("InvSWSummary", "SW_COUNT","InvSWSummary.SW_COUNT");
                Column managedCol = Column.getColumn("InvTechSWSummary", "SW_COUNT","InvTechSWSummary.SW_COUNT");

                HttpServletRequest request = viewCtx.getRequest();
                // The login ID drives the admin test here and also the TECH_ID filter in
                // setCriteria. Together, isAdmin and isMSP decide which table backs the
                // InvTechSWSummary name.
                Long technicianID = SYMClientUtil.getLoginId(request);
                Boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
                Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

                // Joins the overall summary to each managed software row on MANAGED_SW_ID =
                // SOFTWARE_ID; this join is added in both cases below.
                selectQuery.addJoin(new Join("InvManagedSW", "InvSWSummary", new String[]{"MANAGED_SW_ID"},new String[]{"SOFTWARE_ID"}, 1));
                if(!(isAdmin || isMSP)){
                // Restricted technician outside MSP: the real InvTechSWSummary table is joined on
                // the same keys, so the managed count comes from per-technician rows that
                // setCriteria then narrows by TECH_ID.
                selectQuery.addJoin(new Join("InvManagedSW", "InvTechSWSummary", new String[]{"MANAGED_SW_ID"},new String[]{"SOFTWARE_ID"}, 1));
                managedCol = Column.getColumn("InvTechSWSummary", "SW_COUNT", "InvTechSWSummary.SW_COUNT");
                }
                else{
                // Admin or MSP: InvSWSummary is joined a second time under the alias
                // InvTechSWSummary. Column references and the InvTechSWSummary.SW_COUNT alias
                // still resolve without the per-technician table, and both counts then come from
                // InvSWSummary.
                selectQuery.addJoin(new Join("InvManagedSW", "InvSWSummary", new String[]{"MANAGED_SW_ID"},new String[]{"SOFTWARE_ID"}, "InvManagedSW", "InvTechSWSummary", 1));
                managedCol = Column.getColumn("InvSWSummary", "SW_COUNT", "InvTechSWSummary.SW_COUNT");
                }

                // Both columns keep table-qualified aliases, so the view reads them as
                // InvSWSummary.SW_COUNT and InvTechSWSummary.SW_COUNT whichever branch ran.
                selectQuery.addSelectColumn(countCol);
                selectQuery.addSelectColumn(managedCol);

                // Returning here skips setDistinct(true) below, so this method does not make this
                // view's query DISTINCT.
                return selectQuery;
            } catch(Exception ex){
                logger.log(Level.SEVERE, "Exception occured while adding select column for the view : "+viewName, ex);
                throw ex;
            }

        }
        else if(viewName.equals("InvLicByComplianceSearch")) {
            Table invLicense = Table.getTable("InvSWLicense");
            SelectQuery subSQ = new SelectQueryImpl(Table
                                                    .getTable("InvSWLicenseDetails"));
            // Each details row is joined to its edition by LICENSE_EDITION_ID, so edition name,
            // metric and type can be aggregated along with it.
            subSQ.addJoin(new Join("InvSWLicenseDetails", "InvSWLicenseEdition", new String[]{"LICENSE_EDITION_ID"},new String[]{"LICENSE_EDITION_ID"}, 1));
            // Every subquery column is wrapped in maximum() because the subquery is grouped by
            // LICENSE_ID. Each alias equals its column name, which is the name the outer query
            // uses to read it from SWLicenseDetails. Each maximum is taken on its own: for a
            // license whose details rows have IDs 10 and 12 and expiry dates in the opposite
            // order, LICENSE_DETAILS_ID is 12 while EXPIRY_DATE comes from row 10.
            Column managedSWCol = new Column("InvSWLicenseDetails", "LICENSE_DETAILS_ID")
                .maximum();
            managedSWCol.setColumnAlias("LICENSE_DETAILS_ID");
            subSQ.addSelectColumn(managedSWCol);
            Column licIDCol = new Column("InvSWLicenseDetails", "LICENSE_ID").maximum();
            licIDCol.setColumnAlias("LICENSE_ID");
            subSQ.addSelectColumn(licIDCol);
            
            Column licenseTo = new Column("InvSWLicenseDetails", "LICENSED_TO")
                .maximum();
            licenseTo.setColumnAlias("LICENSED_TO");
            subSQ.addSelectColumn(licenseTo);
            
            Column purchaseDate = new Column("InvSWLicenseDetails", "PURCHASE_DATE")
                .maximum();
            purchaseDate.setColumnAlias("PURCHASE_DATE");
            subSQ.addSelectColumn(purchaseDate);
            
            Column expiryDate = new Column("InvSWLicenseDetails", "EXPIRY_DATE")
                .maximum();
            expiryDate.setColumnAlias("EXPIRY_DATE");
            subSQ.addSelectColumn(expiryDate);
            
            Column licensekey = new Column("InvSWLicenseDetails", "LICENSE_KEY")
                .maximum();
            licensekey.setColumnAlias("LICENSE_KEY");
            subSQ.addSelectColumn(licensekey);
            
            Column licensefile = new Column("InvSWLicenseDetails", "LICENSE_FILE_NAME")
                .maximum();
            licensefile.setColumnAlias("LICENSE_FILE_NAME");
            subSQ.addSelectColumn(licensefile);
            
            Column invoiceFile = new Column("InvSWLicenseDetails", "INVOICE_FILE_NAME")
                .maximum();
            invoiceFile.setColumnAlias("INVOICE_FILE_NAME");
            subSQ.addSelectColumn(invoiceFile);
            
            Column poFile = new Column("InvSWLicenseDetails", "PO_FILE_NAME").maximum(); 
            poFile.setColumnAlias("PO_FILE_NAME");
            subSQ.addSelectColumn(poFile);
            
            Column licensefilepath = new Column("InvSWLicenseDetails", "LICENSE_CANONICAL_PATH")
                .maximum();
            licensefilepath.setColumnAlias("LICENSE_CANONICAL_PATH");
            subSQ.addSelectColumn(licensefilepath);
            
            Column invoiceFilepath = new Column("InvSWLicenseDetails", "INVOICE_CANONICAL_PATH")
            .maximum();
            invoiceFilepath.setColumnAlias("INVOICE_CANONICAL_PATH");
            subSQ.addSelectColumn(invoiceFilepath);

            Column poFilepath = new Column("InvSWLicenseDetails", "PO_CANONICAL_PATH").maximum();
            poFilepath.setColumnAlias("PO_CANONICAL_PATH");
            subSQ.addSelectColumn(poFilepath);

            Column remarks = new Column("InvSWLicenseDetails", "REMARKS").maximum();
            remarks.setColumnAlias("REMARKS");
            subSQ.addSelectColumn(remarks);

            Column invoiceNumber = new Column("InvSWLicenseDetails", "INVOICE_NUMBER").maximum();
            invoiceNumber.setColumnAlias("INVOICE_NUMBER");
            subSQ.addSelectColumn(invoiceNumber);

            Column licenseReferenceNumber = new Column("InvSWLicenseDetails", "LICENSE_REF_NUMBER").maximum();
            licenseReferenceNumber.setColumnAlias("LICENSE_REF_NUMBER");
            subSQ.addSelectColumn(licenseReferenceNumber);

            Column purchaseOrderNumber = new Column("InvSWLicenseDetails", "PO_NUMBER").maximum();
            purchaseOrderNumber.setColumnAlias("PO_NUMBER");
            subSQ.addSelectColumn(purchaseOrderNumber);

            Column licenseVendor = new Column("InvSWLicenseDetails", "VENDOR").maximum();
            licenseVendor.setColumnAlias("VENDOR");
            subSQ.addSelectColumn(licenseVendor);

            Column location = new Column("InvSWLicenseDetails", "LOCATION").maximum();
            location.setColumnAlias("LOCATION");
            subSQ.addSelectColumn(location);

            Column licenseCost = new Column("InvSWLicenseDetails", "COST").maximum();
            licenseCost.setColumnAlias("COST");
            subSQ.addSelectColumn(licenseCost);

            Column licenseEditionID = new Column("InvSWLicenseDetails", "LICENSE_EDITION_ID").maximum();
            licenseEditionID.setColumnAlias("LICENSE_EDITION_ID");
            subSQ.addSelectColumn(licenseEditionID);

            Column licenseEditionName = new Column("InvSWLicenseEdition", "EDITION_NAME").maximum();
            licenseEditionName.setColumnAlias("EDITION_NAME");
            subSQ.addSelectColumn(licenseEditionName);

            Column licenseMetric = new Column("InvSWLicenseEdition", "LICENSE_METRIC").maximum();
            licenseMetric.setColumnAlias("LICENSE_METRIC");
            subSQ.addSelectColumn(licenseMetric);

            Column licenseType = new Column("InvSWLicenseEdition", "LICENSE_TYPE").maximum();
            licenseType.setColumnAlias("LICENSE_TYPE");
            subSQ.addSelectColumn(licenseType);

            List list = new ArrayList();
            // Grouping by LICENSE_ID gives one subquery row per license, so each InvSWLicense row
            // matches at most one derived row.
            Column groupByCol = Column.getColumn("InvSWLicenseDetails", "LICENSE_ID");
            list.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(list);
            subSQ.setGroupByClause(groupBy);

            // SWLicenseDetails is the name every outer column below refers to, so renaming it
            // means renaming all of them.
            DerivedTable dtab = new DerivedTable("SWLicenseDetails", subSQ);
            // Links InvSWLicense to the derived table on LICENSE_ID with join type 2, not the type
            // 1 used by the other joins in this method.
            selectQuery.addJoin(new Join(invLicense, dtab, new String[] { "LICENSE_ID" },
                                         new String[] { "LICENSE_ID" }, 2));
            
            // Each outer column reads one subquery alias and renames it with the LICENSESUBQUERY.
            // prefix. A column added to the subquery needs a matching entry here to appear in the
            // results.
            Column licenseID = new Column("SWLicenseDetails", "LICENSE_ID");
            licenseID.setColumnAlias("LICENSESUBQUERY.LICENSE_ID");
            selectQuery.addSelectColumn(licenseID);
            
            Column licenseDetailsID = new Column("SWLicenseDetails", "LICENSE_DETAILS_ID");
            licenseDetailsID.setColumnAlias("LICENSESUBQUERY.LICENSE_DETAILS_ID");
            selectQuery.addSelectColumn(licenseDetailsID);

            Column licensedToCol = new Column("SWLicenseDetails", "LICENSED_TO");
            licensedToCol.setColumnAlias("LICENSESUBQUERY.LICENSED_TO");
            selectQuery.addSelectColumn(licensedToCol);
            
            Column purchaseDateCol = new Column("SWLicenseDetails", "PURCHASE_DATE");
            purchaseDateCol.setColumnAlias("LICENSESUBQUERY.PURCHASE_DATE");
            selectQuery.addSelectColumn(purchaseDateCol);

            Column expiryDateCol = new Column("SWLicenseDetails", "EXPIRY_DATE");
            expiryDateCol.setColumnAlias("LICENSESUBQUERY.EXPIRY_DATE");
            selectQuery.addSelectColumn(expiryDateCol);

            Column licensekeyCol = new Column("SWLicenseDetails", "LICENSE_KEY");
            licensekeyCol.setColumnAlias("LICENSESUBQUERY.LICENSE_KEY");
            selectQuery.addSelectColumn(licensekeyCol);

            Column licensefileCol = new Column("SWLicenseDetails", "LICENSE_FILE_NAME");
            licensefileCol.setColumnAlias("LICENSESUBQUERY.LICENSE_FILE_NAME");
            selectQuery.addSelectColumn(licensefileCol);

            Column invoiceFileCol = new Column("SWLicenseDetails", "INVOICE_FILE_NAME");
            invoiceFileCol.setColumnAlias("LICENSESUBQUERY.INVOICE_FILE_NAME");
            selectQuery.addSelectColumn(invoiceFileCol);

            Column remarksCol = new Column("SWLicenseDetails", "REMARKS");
            remarksCol.setColumnAlias("LICENSESUBQUERY.REMARKS");
            selectQuery.addSelectColumn(remarksCol);

            Column licensefilepathCol = new Column("SWLicenseDetails", "LICENSE_CANONICAL_PATH");
            licensefilepathCol.setColumnAlias("LICENSESUBQUERY.LICENSE_CANONICAL_PATH");
            selectQuery.addSelectColumn(licensefilepathCol);

            Column invoiceFilepathCol = new Column("SWLicenseDetails", "INVOICE_CANONICAL_PATH");
            invoiceFilepathCol.setColumnAlias("LICENSESUBQUERY.INVOICE_CANONICAL_PATH");
            selectQuery.addSelectColumn(invoiceFilepathCol);
            
            Column poFileCol = new Column("SWLicenseDetails", "PO_FILE_NAME");
            poFileCol.setColumnAlias("LICENSESUBQUERY.PO_FILE_NAME");
            selectQuery.addSelectColumn(poFileCol);
            
            Column poFilepathCol = new Column("SWLicenseDetails", "PO_CANONICAL_PATH");
            poFilepathCol.setColumnAlias("LICENSESUBQUERY.PO_CANONICAL_PATH");
            selectQuery.addSelectColumn(poFilepathCol);

            Column invoiceNumberCol = new Column("SWLicenseDetails", "INVOICE_NUMBER");
            invoiceNumberCol.setColumnAlias("LICENSESUBQUERY.INVOICE_NUMBER");
            selectQuery.addSelectColumn(invoiceNumberCol);

            Column licenseReferenceNumberCol = new Column("SWLicenseDetails", "LICENSE_REF_NUMBER");
            licenseReferenceNumberCol.setColumnAlias("LICENSESUBQUERY.LICENSE_REF_NUMBER");
            selectQuery.addSelectColumn(licenseReferenceNumberCol);

            Column purchaseOrderNumberCol = new Column("SWLicenseDetails", "PO_NUMBER");
            purchaseOrderNumberCol.setColumnAlias("LICENSESUBQUERY.PO_NUMBER");
            selectQuery.addSelectColumn(purchaseOrderNumberCol);

            Column licenseVendorCol = new Column("SWLicenseDetails", "VENDOR");
            licenseVendorCol.setColumnAlias("LICENSESUBQUERY.VENDOR");
            selectQuery.addSelectColumn(licenseVendorCol);

            Column locationCol = new Column("SWLicenseDetails", "LOCATION");
            locationCol.setColumnAlias("LICENSESUBQUERY.LOCATION");
            selectQuery.addSelectColumn(locationCol);

            Column licenseCostCol = new Column("SWLicenseDetails", "COST");
            licenseCostCol.setColumnAlias("LICENSESUBQUERY.COST");
            selectQuery.addSelectColumn(licenseCostCol);

            Column licenseEditionIDCol = new Column("SWLicenseDetails", "LICENSE_EDITION_ID");
            licenseEditionIDCol.setColumnAlias("LICENSESUBQUERY.LICENSE_EDITION_ID");
            selectQuery.addSelectColumn(licenseEditionIDCol);

            Column licenseEditionNameCol = new Column("SWLicenseDetails", "EDITION_NAME");
            licenseEditionNameCol.setColumnAlias("LICENSESUBQUERY.EDITION_NAME");
            selectQuery.addSelectColumn(licenseEditionNameCol);

            Column licenseMetricCol = new Column("SWLicenseDetails", "LICENSE_METRIC");
            licenseMetricCol.setColumnAlias("LICENSESUBQUERY.LICENSE_METRIC");
            selectQuery.addSelectColumn(licenseMetricCol);

            Column licenseTypeCol = new Column("SWLicenseDetails", "LICENSE_TYPE");
            licenseTypeCol.setColumnAlias("LICENSESUBQUERY.LICENSE_TYPE");
            selectQuery.addSelectColumn(licenseTypeCol);
        }
        // Reached by InvLicByComplianceSearch and by every view other than InvSWSummarySearch.
        selectQuery.setDistinct(true);
        return selectQuery;
    }


	/**
	 * Sets view-specific criteria, then always calls the parent's setCriteria. For
	 * InvSWSummarySearch the criterion built here is set on the query before the parent runs;
	 * other views get nothing here.
	 */
	@Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        logger.log(Level.INFO, "Inventory Management : inside fetchAndCacheSelectQuery method for the view : "+viewName);
        if("InvSWSummarySearch".equals(viewName)){
		Long technicianID = SYMClientUtil.getLoginId(request);
		// Base filter: InvSWSummary.SW_COUNT compared with 0 using comparison code 5.
		Criteria c = new Criteria(Column.getColumn("InvSWSummary", "SW_COUNT"), 0, 5);
       		// The technician filter uses the same isUserManagingAllComputers and isMSP checks as
       		// the join choice in fetchAndCacheSelectQuery, so it applies only when the real
       		// InvTechSWSummary table is joined.
       		if(!(DMUserHandler.isUserManagingAllComputers(technicianID) || CustomerInfoUtil.getInstance().isMSP())) {
                // Compares InvTechSWSummary.TECH_ID with the login ID fetched above and ANDs the
                // result with the count filter.
                c = c.and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, 0));
                SyMLogger.info(logger, "", "", "Default criteria set is : "+c);
			}
            // Set before the parent's setCriteria call below.
            selectQuery.setCriteria(c);

        }
        super.setCriteria(selectQuery, viewCtx);
    }
}
