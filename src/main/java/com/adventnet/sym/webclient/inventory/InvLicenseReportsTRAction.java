/*
 * Shapes the software license report queries for views picked by the numeric toolID request
 * parameter. fetchAndCacheSelectQuery takes the parent's query and adds joins and columns for
 * certain views: InvTechSWSummary software counts, the newest InvSWLicenseDetails row per license
 * through a derived table, or, for scheduled runs of view 1136, a whole new query built by
 * modifySelectQuery. setCriteria then turns request parameters (compliance, category, expiry days
 * or dates, swID) and the logged-in technician's scope into one Criteria, sets it on the query and
 * passes the query to the parent. Users who do not manage all computers are limited by
 * InvTechSWSummary.TECH_ID equal to their login id, so each branch that adds that filter also
 * makes sure InvTechSWSummary is joined. Neither method keeps instance state; both read toolID and
 * the view's unique id from the context on every call.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.inventory.InvSWLicenseHandler;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvLicenseReportsTRAction extends DCViewRetrieverAction
{
	static String className = InvLicenseReportsTRAction.class.getName();
	static Logger logger = Logger.getLogger(className);
	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
		String toolID = request.getParameter("toolID");
		// The request must carry a numeric toolID here: Integer.parseInt throws on a null or
		// non-numeric value, and nothing in this method catches it, so the exception reaches the
		// caller.
		int viewID = Integer.parseInt(toolID);
		String viewName =viewCtx.getUniqueId();
		// View 1136 gets the software-count column only when its unique id is
		// InvLicToRenewTempSummary; view 2171 always gets it.
		if (viewID == 2171 || (viewID == 1136 && "InvLicToRenewTempSummary".equalsIgnoreCase(viewName))) {
			Long technicianID = SYMClientUtil.getLoginId(request);
			Boolean isUserManagingAllComputers = DMUserHandler.isUserManagingAllComputers(technicianID);
			if (isUserManagingAllComputers) {
				// The string check means neither the join nor the SW_COUNT column is added a
				// second time when the query text already names InvTechSWSummary.
				if (!selectQuery.toString().contains("InvTechSWSummary")) {
					// For users managing all computers, InvSWSummary is joined under the alias
					// InvTechSWSummary, so the SW_COUNT column below resolves through that alias
					// just as it does in the other branch.
					selectQuery.addJoin(new Join("InvSW", "InvSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, "InvSW", "InvTechSWSummary", Join.LEFT_JOIN));
					selectQuery.addSelectColumn(Column.getColumn("InvTechSWSummary", "SW_COUNT", "InvTechSWSummary" + "." + "SW_COUNT"));	
				}
			} else {
				if (!selectQuery.toString().contains("InvTechSWSummary")) {
					// Left join keeps software with no InvTechSWSummary row; for those rows
					// SW_COUNT comes back null.
					selectQuery.addJoin(new Join("InvSW", "InvTechSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.LEFT_JOIN));
					selectQuery.addSelectColumn(Column.getColumn("InvTechSWSummary", "SW_COUNT", "InvTechSWSummary" + "." + "SW_COUNT"));
				}
			}
		}
		// Only queries without a subquery, and only requests with a toolID, get the license-detail
		// joins or the replacement query.
		if (!selectQuery.containsSubQuery() && toolID != null) {
			// The InvLicToRenewTempSummary view is left out here even when its toolID matches, so
			// it never gets the derived-table join.
			if ((viewID == 2171 || viewID == 1135) && !"InvLicToRenewTempSummary".equalsIgnoreCase(viewName)) {
				try
				{
					// Join each license with its latest license details row
					SelectQuery SWLICENSE = new SelectQueryImpl(Table.getTable("InvSWLicenseDetails"));
					// MAX of LICENSE_DETAILS_ID grouped by LICENSE_ID gives one row per license;
					// for example, license 7 with details rows 12 and 15 gives the derived row
					// (15, 7), and the join on 15 then picks just that one details row.
					Column swCol = new Column("InvSWLicenseDetails", "LICENSE_DETAILS_ID").maximum();
					swCol.setColumnAlias("LICENSE_DETAILS_ID");
					SWLICENSE.addSelectColumn(swCol);
					Column swCol1 = new Column("InvSWLicenseDetails", "LICENSE_ID");
					swCol1.setColumnAlias("LICENSE_ID");
					SWLICENSE.addSelectColumn(swCol1);
					List list = new ArrayList();
					Column groupByCol = Column.getColumn("InvSWLicenseDetails", "LICENSE_ID");
					list.add(groupByCol);
					GroupByClause groupBy = new GroupByClause(list);
					SWLICENSE.setGroupByClause(groupBy);
					Table table1 = Table.getTable("InvSWLicense");
					// A second instance of InvSWLicenseDetails under the alias
					// CurrencyLicenseTable, kept apart from the instance inside the derived table
					// so that the full details row can be joined back in by id.
					Table table2 = Table.getTable("InvSWLicenseDetails","CurrencyLicenseTable");
					DerivedTable dtab = new DerivedTable("SWLicenseDetails", SWLICENSE);
					// Inner joins here drop any license that has no InvSWLicenseDetails row at
					// all.
					selectQuery.addJoin(new Join(table1, dtab, new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, Join.INNER_JOIN));
					selectQuery.addJoin(new Join(dtab,table2, new String[]{"LICENSE_DETAILS_ID"}, new String[]{"LICENSE_DETAILS_ID"}, Join.INNER_JOIN));
					// Left join keeps licenses whose details row has no edition; the edition
					// columns selected below are then null.
					selectQuery.addJoin(new Join(table2, Table.getTable("InvSWLicenseEdition"), new String[]{"LICENSE_EDITION_ID"}, 
							new String[] { "LICENSE_EDITION_ID" }, Join.LEFT_JOIN));

					// Each added column gets an alias with the LICENSESUBQUERY. prefix, so the
					// result rows expose these values under those names rather than under
					// CurrencyLicenseTable or InvSWLicenseEdition.
					Column LicenseID = new Column("CurrencyLicenseTable", "LICENSE_ID");
					LicenseID.setColumnAlias("LICENSESUBQUERY.LICENSE_ID");
					selectQuery.addSelectColumn(LicenseID);
					Column LicenseDetailsID = new Column("CurrencyLicenseTable", "LICENSE_DETAILS_ID");
					LicenseDetailsID.setColumnAlias("LICENSESUBQUERY.LICENSE_DETAILS_ID");
					selectQuery.addSelectColumn(LicenseDetailsID);
					Column LicensedTo = new Column("CurrencyLicenseTable","LICENSED_TO");
					LicensedTo.setColumnAlias("LICENSESUBQUERY.LICENSED_TO");
					selectQuery.addSelectColumn(LicensedTo);
					Column PurchaseDate = new Column("CurrencyLicenseTable","PURCHASE_DATE");
					PurchaseDate.setColumnAlias("LICENSESUBQUERY.PURCHASE_DATE");
					selectQuery.addSelectColumn(PurchaseDate);
					Column ExpiryDate = new Column("CurrencyLicenseTable","EXPIRY_DATE");
					ExpiryDate.setColumnAlias("LICENSESUBQUERY.EXPIRY_DATE");
					selectQuery.addSelectColumn(ExpiryDate);
					Column LicenseKey = new Column("CurrencyLicenseTable","LICENSE_KEY");
					LicenseKey.setColumnAlias("LICENSESUBQUERY.LICENSE_KEY");
					selectQuery.addSelectColumn(LicenseKey);
					Column LicenseFile = new Column("CurrencyLicenseTable","LICENSE_FILE_NAME");
					LicenseFile.setColumnAlias("LICENSESUBQUERY.LICENSE_FILE_NAME");
					selectQuery.addSelectColumn(LicenseFile);
					Column InvoiceFile = new Column("CurrencyLicenseTable","INVOICE_FILE_NAME");
					InvoiceFile.setColumnAlias("LICENSESUBQUERY.INVOICE_FILE_NAME");
					selectQuery.addSelectColumn(InvoiceFile);
					Column Remarks = new Column("CurrencyLicenseTable","REMARKS");
					Remarks.setColumnAlias("LICENSESUBQUERY.REMARKS");
					selectQuery.addSelectColumn(Remarks);
					Column LicenseFilePath = new Column("CurrencyLicenseTable","LICENSE_CANONICAL_PATH");
					LicenseFilePath.setColumnAlias("LICENSESUBQUERY.LICENSE_CANONICAL_PATH");
					selectQuery.addSelectColumn(LicenseFilePath);
					Column InvoiceFilePath = new Column("CurrencyLicenseTable","INVOICE_CANONICAL_PATH");
					InvoiceFilePath.setColumnAlias("LICENSESUBQUERY.INVOICE_CANONICAL_PATH");
					selectQuery.addSelectColumn(InvoiceFilePath);
					Column PoFile = new Column("CurrencyLicenseTable","PO_FILE_NAME");
					PoFile.setColumnAlias("LICENSESUBQUERY.PO_FILE_NAME");
					selectQuery.addSelectColumn(PoFile);
					Column PoFilePath = new Column("CurrencyLicenseTable","PO_CANONICAL_PATH");
					PoFilePath.setColumnAlias("LICENSESUBQUERY.PO_CANONICAL_PATH");
					selectQuery.addSelectColumn(PoFilePath);
					Column InvoiceNumber = new Column("CurrencyLicenseTable","INVOICE_NUMBER");
					InvoiceNumber.setColumnAlias("LICENSESUBQUERY.INVOICE_NUMBER");
					selectQuery.addSelectColumn(InvoiceNumber);
					Column LicenseReferenceNumber = new Column("CurrencyLicenseTable","LICENSE_REF_NUMBER");
					LicenseReferenceNumber.setColumnAlias("LICENSESUBQUERY.LICENSE_REF_NUMBER");
					selectQuery.addSelectColumn(LicenseReferenceNumber);
					Column PurchaseOrderNumber = new Column("CurrencyLicenseTable","PO_NUMBER");
					PurchaseOrderNumber.setColumnAlias("LICENSESUBQUERY.PO_NUMBER");
					selectQuery.addSelectColumn(PurchaseOrderNumber);
					Column licenseVendor = new Column("CurrencyLicenseTable","VENDOR");
					licenseVendor.setColumnAlias("LICENSESUBQUERY.VENDOR");
					selectQuery.addSelectColumn(licenseVendor);
					Column licenseLocation = new Column("CurrencyLicenseTable","LOCATION");
					licenseLocation.setColumnAlias("LICENSESUBQUERY.LOCATION");
					selectQuery.addSelectColumn(licenseLocation);
					Column licenseCost = new Column("CurrencyLicenseTable","COST");
					licenseCost.setColumnAlias("LICENSESUBQUERY.COST");
					selectQuery.addSelectColumn(licenseCost);
					Column licenseEditionID = new Column("InvSWLicenseEdition","LICENSE_EDITION_ID");
					licenseEditionID.setColumnAlias("LICENSESUBQUERY.LICENSE_EDITION_ID");
					selectQuery.addSelectColumn(licenseEditionID);
					Column licenseEditionName = new Column("InvSWLicenseEdition","EDITION_NAME");
					licenseEditionName.setColumnAlias("LICENSESUBQUERY.EDITION_NAME");
					selectQuery.addSelectColumn(licenseEditionName);
					Column licenseMetric = new Column("InvSWLicenseEdition","LICENSE_METRIC");
					licenseMetric.setColumnAlias("LICENSESUBQUERY.LICENSE_METRIC");
					selectQuery.addSelectColumn(licenseMetric);
					Column licenseType = new Column("InvSWLicenseEdition","LICENSE_TYPE");
					licenseType.setColumnAlias("LICENSESUBQUERY.LICENSE_TYPE");
					selectQuery.addSelectColumn(licenseType);
				}catch(Exception e){
					// A failure part way through is logged and not rethrown; the query is returned
					// with whatever joins and columns were added before the exception.
					logger.log(Level.WARNING,"Exception while fetchAndCacheSelectQuery join ---- :",e);		
				}
			}
			else if (viewID == 1136 && InvUtil.isScheduleReport(request)) {
				// Replaces the parent's query outright, which also discards any InvTechSWSummary
				// join added above for view 1136.
				selectQuery = modifySelectQuery();
			}
		}
		return selectQuery;
	}

	/**
	 * Builds a fresh query with one row per software-to-license mapping per InvSWLicenseDetails
	 * row; unlike the derived-table path, every details row of a license is kept, not just the one
	 * with the highest id. No criteria are set here.
	 */
	private SelectQuery modifySelectQuery() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));
		// Inner joins drop mappings whose software, manufacturer, license or details row is
		// missing.
		selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSW", new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("InvSW", "InvManufacturer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWLicense", new String[] { "LICENSE_ID" }, new String[] { "LICENSE_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("InvSWLicense", "InvSWLicenseDetails", new String[] { "LICENSE_ID" }, new String[] { "LICENSE_ID" }, Join.INNER_JOIN));
		// Left joins keep licenses with no resource summary or no edition; MAPPED_RESOURCE_COUNT
		// and the edition columns are null for those rows.
		selectQuery.addJoin(new Join("InvSWLicenseDetails", "InvSWLicToResourceSummary", new String[] { "LICENSE_DETAILS_ID" }, new String[] { "LICENSE_DETAILS_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("InvSWLicenseDetails", "InvSWLicenseEdition", new String[] { "LICENSE_EDITION_ID" }, new String[] { "LICENSE_EDITION_ID" }, Join.LEFT_JOIN));

		// Each column alias is the table name and column name joined by a dot.
		selectQuery.addSelectColumn(new Column("InvLicenseToSWRel", "MANAGED_SW_ID", "InvLicenseToSWRel.MANAGED_SW_ID"));
		selectQuery.addSelectColumn(new Column("InvLicenseToSWRel", "LICENSE_ID", "InvLicenseToSWRel.LICENSE_ID"));

		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "LICENSED_TO", "InvSWLicenseDetails.LICENSED_TO"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "LICENSE_NAME", "InvSWLicenseDetails.LICENSE_NAME"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "NO_OF_COPIES", "InvSWLicenseDetails.NO_OF_COPIES"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "PURCHASE_DATE", "InvSWLicenseDetails.PURCHASE_DATE"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "EXPIRY_DATE", "InvSWLicenseDetails.EXPIRY_DATE"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "REMARKS", "InvSWLicenseDetails.REMARKS"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "LICENSE_FILE_NAME", "InvSWLicenseDetails.LICENSE_FILE_NAME"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "LICENSE_CANONICAL_PATH", "InvSWLicenseDetails.LICENSE_CANONICAL_PATH"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "INVOICE_FILE_NAME", "InvSWLicenseDetails.INVOICE_FILE_NAME"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "INVOICE_CANONICAL_PATH", "InvSWLicenseDetails.INVOICE_CANONICAL_PATH"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "LICENSE_KEY", "InvSWLicenseDetails.LICENSE_KEY"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "LICENSE_DETAILS_ID", "InvSWLicenseDetails.LICENSE_DETAILS_ID"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "LICENSE_EDITION_ID", "InvSWLicenseDetails.LICENSE_EDITION_ID"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "LICENSE_REF_NUMBER", "InvSWLicenseDetails.LICENSE_REF_NUMBER"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "INVOICE_NUMBER", "InvSWLicenseDetails.INVOICE_NUMBER"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "PO_NUMBER", "InvSWLicenseDetails.PO_NUMBER"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "PO_FILE_NAME", "InvSWLicenseDetails.PO_FILE_NAME"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "PO_FILE_PATH", "InvSWLicenseDetails.PO_FILE_PATH"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "PO_CANONICAL_PATH", "InvSWLicenseDetails.PO_CANONICAL_PATH"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "COST", "InvSWLicenseDetails.COST"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "VENDOR", "InvSWLicenseDetails.VENDOR"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseDetails", "LOCATION", "InvSWLicenseDetails.LOCATION"));

		selectQuery.addSelectColumn(new Column("InvSWLicenseEdition", "EDITION_NAME", "InvSWLicenseEdition.EDITION_NAME"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseEdition", "LICENSE_METRIC", "InvSWLicenseEdition.LICENSE_METRIC"));
		selectQuery.addSelectColumn(new Column("InvSWLicenseEdition", "LICENSE_TYPE", "InvSWLicenseEdition.LICENSE_TYPE"));
		selectQuery.addSelectColumn(new Column("InvSW", "SOFTWARE_ID", "InvSW.SOFTWARE_ID"));
		selectQuery.addSelectColumn(new Column("InvSW", "SOFTWARE_NAME", "InvSW.SOFTWARE_NAME"));
		selectQuery.addSelectColumn(new Column("InvSWLicToResourceSummary", "MAPPED_RESOURCE_COUNT", "InvSWLicToResourceSummary.MAPPED_RESOURCE_COUNT"));

		selectQuery.addSelectColumn(new Column("InvSW", "DISPLAY_NAME", "InvSW.DISPLAY_NAME"));
		selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_ID", "InvManufacturer.MANUFACTURER_ID"));
		selectQuery.addSelectColumn(new Column("InvManufacturer", "MANUFACTURER_NAME", "InvManufacturer.MANUFACTURER_NAME"));
		selectQuery.addSelectColumn(new Column("InvSW", "SOFTWARE_VERSION", "InvSW.SOFTWARE_VERSION"));
 		return selectQuery;
	}

	@Override
	public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx) 
	{
		logger.log(Level.FINE,"Inventory Management : setCriteria in InvHWReportsTRAction");
		HttpServletRequest request = viewCtx.getRequest();
		String toolID = request.getParameter("toolID");
		String viewName =viewCtx.getUniqueId();

		// Login id and all-computers flag are read once up front because several branches below
		// need them.
		Long technicianID 	= SYMClientUtil.getLoginId(request);
		Boolean isUserManagingAllComputers  = DMUserHandler.isUserManagingAllComputers(technicianID);

		try {
			Criteria criteria = null;
			// A missing or empty toolID skips all filtering here; the parent's setCriteria still
			// runs.
			if(toolID != null && !"".equals(toolID)) {
				int viewID = Integer.parseInt(toolID);
				// View 1135 gets no InvTechSWSummary join from fetchAndCacheSelectQuery, so it is
				// added here before the TECH_ID filter below refers to it.
				if (viewID == 1135 && !isUserManagingAllComputers) {
					selectQuery.addJoin(new Join("InvSW", "InvTechSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.LEFT_JOIN));
				}
				if(viewID == 2171 || viewID == 2172 || viewID == 1135 || viewID == 1139) {
					Criteria techCriteria = null;
					if (!isUserManagingAllComputers) {
						techCriteria = new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID,QueryConstants.EQUAL);
					}
					// The technician filter, if any, is passed in so the compliance filter is
					// ANDed onto it; the category filter is then combined with that result.
					criteria = getComplianceStatusCriteria(request, techCriteria);
					Criteria categoryCrit = getCategoryCriteria(request);
					criteria = InvReportsUtil.addCriteria(criteria, categoryCrit);
				} else 	if(viewID == 1144 || viewID == 1136 ) {
					criteria = getCriteriaForLicensesToRenew(request, viewID, viewName, isUserManagingAllComputers,selectQuery);
				}
				else if (viewID == 1142){
					Column swColumn = Column.getColumn("InvLicenseToSWRel","MANAGED_SW_ID");
					String managedSWID = request.getParameter("swID");
					// The raw swID parameter string is compared with MANAGED_SW_ID without being
					// parsed.
					criteria = new Criteria(swColumn,managedSWID,QueryConstants.EQUAL);
				}
				else if (viewID == 1140 && request.getParameter("swID") != null) {
					// A non-numeric swID throws NumberFormatException, which the catch below logs,
					// leaving this view without the filter built here.
					Long swID = new Long(request.getParameter("swID"));
					criteria = new Criteria(Column.getColumn("InvLicenseToSWRel","MANAGED_SW_ID"), swID, QueryConstants.EQUAL);
					if (!isUserManagingAllComputers) {
						// An inner join here drops software that has no InvTechSWSummary row,
						// unlike the left joins used for other views.
						selectQuery.addJoin(new Join("InvSW", "InvTechSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
						Criteria techCrit = new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID,QueryConstants.EQUAL);
						criteria = criteria.and(techCrit);
					}
				}
				logger.log(Level.FINE,"Inventory Management : Criteria for view with view ID "+viewID+" is : "+criteria);
				// View 1143 is handled after the chain, so criteria is still null when this block
				// starts; the conditional below covers that.
				if(viewID == 1143) {
					if (!isUserManagingAllComputers) {
						selectQuery.addJoin(new Join("InvSW", "InvTechSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.LEFT_JOIN));
						Criteria techCrit = new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID,QueryConstants.EQUAL);
						criteria = (criteria == null) ? techCrit : criteria.and(techCrit);
					}
					Criteria complianceCri 	= null;
					String compliance = request.getParameter("compliance");
					// Any compliance value other than null, all or expired must parse as an int;
					// for example, compliance=2 gives COMPLIANT_STATUS = 2.
					if(compliance != null && !"all".equals(compliance) && !"expired".equals(compliance)){
						int complianceStatus			= Integer.parseInt(compliance);
						Criteria crit					= new Criteria(Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"),new Integer(complianceStatus), QueryConstants.EQUAL);
						complianceCri = crit;  		
					}else if("expired".equals(compliance)){
						InvSWLicenseHandler licHandler = new InvSWLicenseHandler();
						// updateSWLicenseUsage(0L) runs on a new handler each time the expired
						// filter is requested, before the IS_LICENSE_EXPIRED filter is built.
						licHandler.updateSWLicenseUsage(0L);
						Column expCol = Column.getColumn("InvSWLicenseUsage", "IS_LICENSE_EXPIRED");
						Criteria crit = new Criteria(expCol,true,QueryConstants.EQUAL);
						complianceCri = crit;
					}
					criteria = InvReportsUtil.addCriteria(criteria, complianceCri);
				}
				// When no filter was built, setCriteria is not called on the query here.
				if(criteria != null){
					selectQuery.setCriteria(criteria);
				}
				// Writes the full generated SQL at INFO level on every request with a toolID.
				logger.log(Level.INFO,"Inventory Management : Query is "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
			}	
		}
		catch (Exception ex) {
			logger.log(Level.WARNING,"Inventory Management : Exception while setting criteria for license reports ",ex);		
		}
		super.setCriteria(selectQuery, viewCtx);
	}

	/**
	 * Returns null when the category parameter is missing or all. notAssigned matches a null
	 * SW_CATEGORY_ID; any other value must parse as a Long, for example category=5 gives
	 * SW_CATEGORY_ID = 5, and a non-numeric value throws to the caller.
	 */
	private Criteria getCategoryCriteria(HttpServletRequest request) throws Exception {
		Criteria categoryCrit = null;
		String swCategoryStr = request.getParameter("category");
		if(swCategoryStr != null && !"all".equals(swCategoryStr)) {
			if("notAssigned".equals(swCategoryStr)) {
				categoryCrit = new Criteria(Column.getColumn("InvSWCategory", "SW_CATEGORY_ID"), null, QueryConstants.EQUAL);
			}else {
				Long categoryID = new Long(swCategoryStr);        				
				categoryCrit = new Criteria(Column.getColumn("InvSWCategory", "SW_CATEGORY_ID"), categoryID, QueryConstants.EQUAL);
			}
		}
		return categoryCrit;
	}

	/**
	 * Returns the incoming criteria unchanged when compliance is missing or all. Otherwise it ANDs
	 * a COMPLIANT_STATUS match, or, for expired, an IS_LICENSE_EXPIRED = true match, onto the
	 * incoming criteria, or returns that match alone when the incoming criteria is null.
	 */
	private Criteria getComplianceStatusCriteria(HttpServletRequest request, Criteria criteria) throws Exception {
		Criteria crit 					= null;
		String compliance = request.getParameter("compliance");
		if(compliance != null && !"all".equals(compliance) && !"expired".equals(compliance)){
			int complianceStatus			= Integer.parseInt(compliance);
			crit					= new Criteria(Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"),new Integer(complianceStatus), QueryConstants.EQUAL);

			criteria = criteria != null ? criteria.and(crit) : crit;  		
		}else if("expired".equals(compliance)){
			InvSWLicenseHandler licHandler = new InvSWLicenseHandler();
			licHandler.updateSWLicenseUsage(0L);
			Column expCol = Column.getColumn("InvSWLicenseUsage", "IS_LICENSE_EXPIRED");
			crit = new Criteria(expCol,true,QueryConstants.EQUAL);
			criteria = criteria != null ? criteria.and(crit) : crit;
		}
		return criteria;
	}

	/**
	 * Two paths: the non-scheduled InvLicToRenewTempSummary view of 1136 filters only on
	 * technician and the expired flag; every other call, meaning view 1144 and the remaining 1136
	 * cases, builds expiry-date windows.
	 */
	private Criteria getCriteriaForLicensesToRenew(HttpServletRequest request, long viewID,String viewName, Boolean isManagingAllComputers, SelectQuery selectQuery)
			throws Exception{
		Criteria criteria = null;
		if (viewID == 1136 && "InvLicToRenewTempSummary".equalsIgnoreCase(viewName) && !InvUtil.isScheduleReport(request)) {
			String showExpired = request.getParameter("expired");
			if (!isManagingAllComputers) {
				criteria = new Criteria(new Column("InvTechSWSummary", "TECH_ID"), SYMClientUtil.getLoginId(request), QueryConstants.EQUAL);
			}
			// Only the exact string true turns on the expired filter.
			if (showExpired != null && "true".equals(showExpired)) {
				criteria = InvReportsUtil.addCriteria(criteria, new Criteria(new Column("InvSWLicenseUsage", "IS_LICENSE_EXPIRED"), true, QueryConstants.EQUAL));                              
			}
		} else {
			Column expCol = Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE");    			
			// Starts from expiry greater than zero, so rows with a zero expiry value never appear
			// on this path; this also keeps criteria non-null for the and calls below.
			criteria = new Criteria(expCol,0,QueryConstants.GREATER_THAN);
			if (!isManagingAllComputers) {
				selectQuery.addJoin(new Join("InvSW", "InvTechSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
				criteria = criteria.and(new Criteria(new Column("InvTechSWSummary", "TECH_ID"), SYMClientUtil.getLoginId(request), QueryConstants.EQUAL));        					
			}
			String daysToExpire = request.getParameter("days");
			String startDate = request.getParameter("startDate");
			String endDate = request.getParameter("endDate");
			long timeNow = System.currentTimeMillis();
			// One day is 86,400,000 ms and fits in an int, so this subtraction is safe; timeNow
			// becomes the current time minus one day and is the base of both windows below.
			timeNow = timeNow - 1 * 24 * 60 * 60 * 1000;

			if(daysToExpire != null && !"all".equals(daysToExpire)){    				
				Criteria expCrit = null;
				int noOfDays = Integer.parseInt(daysToExpire);

				// days=0 keeps expiry values at or before timeNow.
				if(noOfDays == 0){
					expCrit = new Criteria(expCol,new Long(timeNow), QueryConstants.LESS_EQUAL);
				}else{
					// The long literal forces long multiplication. For days=30, filter = 30 ×
					// 86,400,000 = 2,592,000,000 ms, added to timeNow, so the window is timeNow <
					// expiry ≤ timeNow + 30 days. A negative count puts filter below timeNow and
					// the window matches nothing.
					long filter = noOfDays * (24 * 60 * 60 * 1000L);       					
					filter = filter + timeNow;

					expCrit = new Criteria(expCol,filter, QueryConstants.LESS_EQUAL);    					
					Criteria crit1 = new Criteria(expCol,new Long(timeNow), QueryConstants.GREATER_THAN);
					expCrit = expCrit.and(crit1);     					
				}
				criteria = InvReportsUtil.addCriteria(criteria,expCrit);
			}
			// The date range applies only when both startDate and endDate are given, is inclusive
			// at both ends, and is ANDed with any days window already added.
			if((startDate != null) && (endDate != null))
			{
				long start = new InvReportsUtil().getLongValueOfDate(startDate);
				long end = new InvReportsUtil().getLongValueOfDate(endDate);

				Criteria criteria1 = new Criteria(expCol,new Long(start), QueryConstants.GREATER_EQUAL);
				Criteria criteria2 = new Criteria(expCol,new Long(end), QueryConstants.LESS_EQUAL);
				Criteria expCrit = criteria1.and(criteria2);

				criteria = criteria.and(expCrit);
			}
		}
		return criteria;
	}
}
