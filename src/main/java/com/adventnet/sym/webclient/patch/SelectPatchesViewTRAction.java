/*
 * Builds the database query behind a patch-selection table view, filtered by the current customer,
 * the logged-in technician's scopes and several request parameters. getSelectQuery first builds a
 * base query on Patch through a chain of join helpers, each of which reads its own request
 * parameter. It then wraps that query as a derived table named baseQuery inside an outer meta
 * query, which adds Platform and MSPatch. A reference query made of the same tables as plain joins
 * goes with the meta query to the inherited rearrangeJoins, and a non-null result replaces the
 * meta query. Columns cross the derived-table boundary only by their alias strings, so the base
 * query's aliases and the meta query's column names must stay identical.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import com.me.devicemanagement.framework.server.util.DBUtil;

/**
 * View action whose query is assembled fresh from the request on every getSelectQuery call; it
 * keeps no per-request state in fields, so all filters come from the ViewContext passed in.
 */
public class SelectPatchesViewTRAction extends DCMetaQueryVRAction {

    private Logger logger = Logger.getLogger(SelectPatchesViewTRAction.class .getName());

    /**
     * customViewId is accepted but not read here; the query depends only on the customer, the
     * technician login and request parameters.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        SelectQuery metaQuery = null;
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // The approval setting is read once here for the JSP attribute and read again in
        // joinCustomerPatchStatusSubQuery, which uses it to swap the approved and notApproved
        // filters.
        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
        if(!isManualApprovedEnabled){
        	// The attribute is set only when manual approval is off; when it is on, nothing is
        	// written, so the page sees the attribute as absent rather than false.
        	viewCtx.getRequest().setAttribute("autoApproval", true);
        }
        SelectQuery subQuery = getBaseQuery(viewCtx);
        // The alias "baseQuery" is the table name every meta-query column uses (new
        // Column("baseQuery", ...)), so renaming it here means renaming it in getMetaQuery too.
        DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);
        metaQuery = getMetaQuery(subQueryTable);
        SelectQuery rQ = getReferenceQuery();
        // rearrangeJoins is inherited; a null return keeps the unrearranged meta query, so the
        // view still gets a usable query.
        SelectQuery rearrangedQuery = rearrangeJoins(metaQuery, rQ, viewCtx);
        if (rearrangedQuery != null) {
            metaQuery = rearrangedQuery;
        }

        return metaQuery;
    }

    
    /**
     * Order matters: each helper adds joins to the same Patch query, and
     * setSelectedPatchesCriteria runs last so it can AND its filter onto any WHERE criteria an
     * earlier helper set (the notApproved null check). Any exception is logged and the partly
     * built query is returned, possibly with no select columns.
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx){
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Patch"));
        try{
            HttpServletRequest request = viewCtx.getRequest();
            String patchStatus = request.getParameter("patchStatus");            
            // A missing parameter and "-1" both mean no filter. For example, patchStatus=-1
            // becomes "all", so joinNewPatchInfo adds nothing and the scope join falls to its LEFT
            // JOIN branch.
            patchStatus = (patchStatus == null || patchStatus.equalsIgnoreCase("-1")) ? "all" : patchStatus;
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            if (customerId==null) {
                // Thrown only to reach the catch below, which logs it; the caller still receives
                // the bare Patch query.
                throw new Exception("Invalid customerId "+customerId);
            }
            joinNewPatchInfo(selectQuery, patchStatus);
            joinFamily(selectQuery, request);
            joinPatchApplicableDetailsSubQuery(selectQuery, request);
            joinScopeAffectedPatchStatusSubQuery(selectQuery,patchStatus);
            joinCustomerPatchStatusSubQuery(selectQuery,request);
            joinPatchDetailSubQuery(selectQuery);
            joinPMPatchtype(selectQuery,request);
            setSelectedPatchesCriteria(selectQuery, viewCtx);
            selectQuery.addSelectColumn(new Column("Patch", "PATCHID", "Patch.PATCHID"));
            selectQuery.addSelectColumn(new Column("Patch", "BULLETINID", "Patch.BULLETINID"));
            // The aliases "p.ISSUPERCEDED" and "pd.RELEASEDTIME" are the exact column names
            // getMetaQuery reads from baseQuery, so they must match character for character.
            selectQuery.addSelectColumn(new Column("Patch", "ISSUPERCEDED", "p.ISSUPERCEDED"));
            // PMPatchType is joined by joinPMPatchtype; this alias is also the left-hand join
            // column that getMetaQuery uses to reach Platform.
            selectQuery.addSelectColumn(new Column("PMPatchType", "PLATFORM_ID", "PMPatchType.PLATFORM_ID"));
            selectQuery.addSelectColumn(new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
            selectQuery.addSelectColumn(new Column("PatchDetails", "RELEASEDTIME", "pd.RELEASEDTIME"));            
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred in SelectPatchesViewTRAction:",e);
        }

        return selectQuery;
    }

    private void joinPatchDetailSubQuery(SelectQuery selectQuery) {
		// Inner join, so a patch without a PatchDetails row is dropped from the view.
		selectQuery.addJoin(
				new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
	}

	/**
	 * Every column read from baseQuery is named by the alias the base query gave it. The join
	 * arrays likewise use the aliased names ("PMPatchType.PLATFORM_ID", "Patch.PATCHID") on the
	 * derived-table side. Errors are logged, and the query is returned with whatever was added
	 * before the failure.
	 */
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab){
        SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
        try
        {
            // Inner joins: a base row whose platform id or patch id has no Platform or MSPatch
            // match is removed at this outer level.
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Platform"),new String[] {"PMPatchType.PLATFORM_ID" }, new String[] { "PLATFORM_ID" }, Join.INNER_JOIN));
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MSPatch"),new String[] {"Patch.PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
            List<Column> columns = new ArrayList<Column>();
            // The CustomerPatchStatus and ScopeAffPatchStatus names below come from the aliases
            // set in joinCustomerPatchStatusSubQuery and joinScopeAffectedPatchStatusSubQuery.
            columns.add(new Column("baseQuery", "Patch.PATCHID", "Patch.PATCHID"));
            columns.add(new Column("baseQuery", "Patch.BULLETINID", "Patch.BULLETINID"));
            columns.add(new Column("baseQuery", "p.ISSUPERCEDED", "p.ISSUPERCEDED"));
            columns.add(new Column("baseQuery", "CustomerPatchStatus.CUSTOMER_ID", "CustomerPatchStatus.CUSTOMER_ID"));
            columns.add(new Column("baseQuery", "CustomerPatchStatus.PATCH_ID", "CustomerPatchStatus.PATCH_ID"));
            columns.add(new Column("baseQuery", "CustomerPatchStatus.STATUS_ID", "CustomerPatchStatus.STATUS_ID"));
            columns.add(new Column("baseQuery", "CustomerPatchStatus.STATUS", "CustomerPatchStatus.STATUS"));
            columns.add(new Column("baseQuery", "ConfigStatusDefn.LABEL", "ConfigStatusDefn.LABEL"));
            columns.add(new Column("baseQuery", "ConfigStatusDefn.IMAGE_NAME", "ConfigStatusDefn.IMAGE_NAME"));
            columns.add(new Column("baseQuery", "PMPatchType.PLATFORM_ID", "PMPatchType.PLATFORM_ID"));
            columns.add(new Column("baseQuery", "ScopeAffPatchStatus.PATCH_ID", "ScopeAffPatchStatus.PATCH_ID"));
            columns.add(new Column("baseQuery", "ScopeAffPatchStatus.TECH_ID", "ScopeAffPatchStatus.TECH_ID"));
            columns.add(new Column("baseQuery", "ScopeAffPatchStatus.SUMMARY_SCOPE_ID", "ScopeAffPatchStatus.SUMMARY_SCOPE_ID"));
            columns.add(new Column("baseQuery", "ScopeAffPatchStatus.PATCH_STATUS", "ScopeAffPatchStatus.PATCH_STATUS"));
            columns.add(new Column("baseQuery", "ScopeAffPatchStatus.STATUS_ID", "ScopeAffPatchStatus.STATUS_ID"));
            columns.add(new Column("baseQuery", "PatchDetails.DESCRIPTION", "PatchDetails.DESCRIPTION"));
            columns.add(new Column("baseQuery", "pd.RELEASEDTIME", "pd.RELEASEDTIME"));
            columns.add(new Column("Platform","PLATFORM_ID","Platform.PLAFORM_ID"));
            columns.add(new Column("Platform","PLATFORM_NAME","Platform.PLATFORM_NAME"));
            columns.add(new Column("MSPatch", "SQNUMBER", "MSPatch.SQNUMBER"));
            metaQuery.addSelectColumns(columns);
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Excepcion occurred in SelectPatchesViewTRAction::",e);
        }
        return metaQuery;
    }

    //Reference query used to rearrange the joins of the meta query.
    protected SelectQuery getReferenceQuery(){

        // Lays out the same tables as the real query, with the two status sub-queries as derived
        // tables joined to Patch, for rearrangeJoins to compare against. It is built without
        // request parameters, so it has no filter criteria.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Patch"));
        try{
            // Joined to TechnicianScopeRel on scope id alone, with no technician or customer
            // value, unlike the real sub-query.
            SelectQuery selectScopeAffPatchStatus = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
            selectScopeAffPatchStatus.addJoin(new Join("ScopeAffPatchStatus", "TechnicianScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
            selectScopeAffPatchStatus.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID", "ScopeAffPatchStatus.PATCH_ID"));
            selectScopeAffPatchStatus.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID", "ScopeAffPatchStatus.SUMMARY_SCOPE_ID"));
            selectScopeAffPatchStatus.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_STATUS", "ScopeAffPatchStatus.PATCH_STATUS"));
            selectScopeAffPatchStatus.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID", "ScopeAffPatchStatus.STATUS_ID"));
            selectScopeAffPatchStatus.addSelectColumn(Column.getColumn("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
            DerivedTable scopeaffpatchstatus = new DerivedTable("ScopeAffPatchStatus",selectScopeAffPatchStatus);
            // LEFT JOIN keeps patches that have no scope status rows, matching the real query's
            // default "all" case.
            query.addJoin(new Join(Table.getTable("Patch"),scopeaffpatchstatus, new String[]{"Patch"}, new String[]{"ScopeAffPatchStatus.PATCH_ID"}, Join.LEFT_JOIN));

            query.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));

            query.addJoin(new Join(Table.getTable("Patch"), Table.getTable("PatchDetails") , new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));

            // ConfigStatusDefn is LEFT joined here, while the real sub-query uses an INNER join.
            SelectQuery selectCustPatch = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
            selectCustPatch.addJoin(new Join("CustomerPatchStatus", "ConfigStatusDefn", new String[]{"STATUS_ID"}, new String[]{"STATUS_ID"}, Join.LEFT_JOIN));
            selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID", "CustomerPatchStatus.CUSTOMER_ID"));
            selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID", "CustomerPatchStatus.PATCH_ID"));
            selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS_ID", "CustomerPatchStatus.STATUS_ID"));
            selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS", "CustomerPatchStatus.STATUS"));
            selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME", "CustomerPatchStatus.UPDATED_TIME"));
            selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "LABEL", "ConfigStatusDefn.LABEL"));
            selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "IMAGE_NAME", "ConfigStatusDefn.IMAGE_NAME"));
            DerivedTable customerpatchstatus = new DerivedTable("CustomerPatchStatus",selectCustPatch);
            // LEFT JOIN here mirrors the "all" approval case, in which patches without a customer
            // status row remain.
            query.addJoin(new Join(Table.getTable("Patch"),customerpatchstatus, new String[]{"Patch"}, new String[]{"CustomerPatchStatus.PATCH_ID"}, Join.LEFT_JOIN));

            query.addJoin(new Join(Table.getTable("PMPatchType"),Table.getTable("Platform"), new String[]{"PLATFORM_ID"}, new String[]{"PLATFORM_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("Patch"), Table.getTable("MSPatch"),new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("Patch"), Table.getTable("NewPatchInfo"),new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));
            query.addJoin(new Join(Table.getTable("Patch"), Table.getTable("Family"),new String[]{"FAMILYID"},new String[]{"FAMILYID"},Join.INNER_JOIN));
            // The column list includes Resource.NAME even though no Resource join is added above;
            // the list is passed as built.
            List<Column> columns = new ArrayList<Column>();
            columns.add(new Column("Resource", "NAME", "Resource.NAME"));
            columns.add(new Column("Platform","PLATFORM_ID","PLATFORM.PLAFORM_ID"));
            columns.add(new Column("Platform","PLATFORM_NAME","PLATFORM.PLATFORM_NAME"));
            columns.add(new Column("MSPatch", "SQNUMBER", "MSPATCH.SQNUMBER"));
            columns.add(new Column("PatchDetails","DESCRIPTION","PATCHDETAILS.DESCRIPTION"));
            columns.add(new Column("Patch",  "PATCHID", "Patch.PATCHID"));
            columns.add(new Column("Patch", "BULLETINID", "BULLETINID"));           
            columns.add(new Column("CustomerPatchStatus","CustomerPatchStatus","CustomerPatchStatus.CUSTOMER_ID"));
            columns.add(new Column("CustomerPatchStatus","CustomerPatchStatus","CustomerPatchStatus.PATCH_ID"));
            columns.add(new Column("CustomerPatchStatus","CustomerPatchStatus","CustomerPatchStatus.STATUS_ID"));
            columns.add(new Column("CustomerPatchStatus","CustomerPatchStatus","ConfigStatusDefn.LABEL"));
            columns.add(new Column("CustomerPatchStatus","ConfigStatusDefn","ConfigStatusDefn.LABEL"));
            columns.add(new Column("CustomerPatchStatus","ConfigStatusDefn","ConfigStatusDefn.IMAGE_NAME"));
            columns.add(new Column("ScopeAffPatchStatus","ScopeAffPatchStatus","ScopeAffPatchStatus.PATCH_ID"));
            columns.add(new Column("ScopeAffPatchStatus","ScopeAffPatchStatus","ScopeAffPatchStatus.TECH_ID"));
            columns.add(new Column("ScopeAffPatchStatus","ScopeAffPatchStatus","ScopeAffPatchStatus.SUMMARY_SCOPE_ID"));
            columns.add(new Column("ScopeAffPatchStatus","ScopeAffPatchStatus","ScopeAffPatchStatus.PATCH_STATUS"));
            columns.add(new Column("ScopeAffPatchStatus","ScopeAffPatchStatus","ScopeAffPatchStatus.STATUS_ID"));            
            query.addSelectColumns(columns);
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception ocurred in SelectPatchesViewTRAction:",e);
        }
        return query;
    }

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try{
            HttpServletRequest request = viewCtx.getRequest();
            if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                setSearchCriteria(selectQuery, viewCtx);
            }
            setColumnSort(selectQuery, viewCtx);
            SelectQuery subQuery = getBaseQueryFromMetaQuery(selectQuery);
            super.setCriteria(subQuery, viewCtx);
            // Logs the full generated SQL at INFO on every call.
            logger.log(Level.INFO,RelationalAPI.getInstance().getSelectSQL(selectQuery));
        }
        catch(Exception ex){
            logger.log(Level.INFO,"exception occurred while setting criteria",ex);
        }
    }

    /**
     * Reads the second column of the first ACTableViewConfig row as the custom view id. It builds
     * the query through getSelectQuery on each call and does not store it in this class.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext)
            throws Exception {
            DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
            Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
            SelectQuery query = getSelectQuery(customViewId, viewContext);
            return query;
    }

    /**
     * Joins a per-customer approval sub-query to Patch. The customer id sits in the join
     * condition, not the WHERE clause, so with a LEFT JOIN a patch lacking a row for this customer
     * still appears, with null status columns.
     */
    private void joinCustomerPatchStatusSubQuery(SelectQuery selectQuery, HttpServletRequest request) {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
        SelectQuery selectCustPatch = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
        // Inner join: a CustomerPatchStatus row whose STATUS_ID has no ConfigStatusDefn entry is
        // excluded inside the sub-query.
        selectCustPatch.addJoin(new Join("CustomerPatchStatus", "ConfigStatusDefn", new String[]{"STATUS_ID"}, new String[]{"STATUS_ID"}, Join.INNER_JOIN));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS_ID"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"));
        selectCustPatch.addSelectColumn(Column.getColumn("CustomerPatchStatus", "USER_ID"));
        selectCustPatch.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));
        selectCustPatch.addSelectColumn(Column.getColumn("ConfigStatusDefn","IMAGE_NAME"));
        DerivedTable derivedTable = new DerivedTable("CustomerPatchStatus", selectCustPatch);

        Criteria criteria = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        String approveStatus = request.getParameter("approveStatus");
        // A null value or "-1" becomes "all", which takes the LEFT JOIN path further down with no
        // status filter.
        approveStatus = approveStatus != null && !approveStatus.equalsIgnoreCase("-1") ? approveStatus : "all";
        if(!approveStatus.equalsIgnoreCase("all")){
        	// With manual approval off, the two filters swap. For example, approveStatus=approved
        	// becomes "notApproved" and selects patches with no status row, while notApproved
        	// becomes "approved" and filters STATUS_ID 211. "declined" is never swapped.
        	approveStatus = !isManualApprovedEnabled && approveStatus.equals("approved") ? "notApproved" : 
        		(!isManualApprovedEnabled && approveStatus.equals("notApproved") ? "approved" : approveStatus);
        	switch(approveStatus){
    		case "approved" :
                // INNER JOIN plus STATUS_ID = 211 in the join condition keeps only patches with a
                // matching row for this customer.
                criteria = criteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf("211"), QueryConstants.EQUAL));
                selectQuery.addJoin(new Join(Table.getTable("Patch"), derivedTable, criteria, Join.INNER_JOIN));
    			break;
    		case "notApproved" :
                // This criterion goes into the WHERE clause after a LEFT JOIN, so it keeps the
                // patches where the join found no row for this customer (STATUS_ID null).
                Criteria notApprovedCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
                selectQuery.addJoin(new Join(Table.getTable("Patch"), derivedTable, criteria, Join.LEFT_JOIN));
	            // setCriteria replaces any existing WHERE criteria on the base query. This works
	            // here because earlier helpers only add joins, and setSelectedPatchesCriteria
	            // later ANDs onto it.
	            selectQuery.setCriteria(notApprovedCriteria);
	            break;
    		case "declined" :
                // Same inner-join pattern as the approved case, with STATUS_ID 212.
                criteria = criteria.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),Integer.valueOf("212"), QueryConstants.EQUAL));
                selectQuery.addJoin(new Join(Table.getTable("Patch"), derivedTable, criteria, Join.INNER_JOIN));
	            break;
        	}
        }else{
            selectQuery.addJoin(new Join(Table.getTable("Patch"), derivedTable, criteria, Join.LEFT_JOIN));
        }
        // Columns are aliased with the CustomerPatchStatus. and ConfigStatusDefn. prefixes that
        // getMetaQuery expects from baseQuery. USER_ID, though selected in the sub-query, is not
        // exposed.
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "CUSTOMER_ID","CustomerPatchStatus.CUSTOMER_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "PATCH_ID","CustomerPatchStatus.PATCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "STATUS_ID","CustomerPatchStatus.STATUS_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "STATUS","CustomerPatchStatus.STATUS"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "UPDATED_TIME","CustomerPatchStatus.UPDATED_TIME"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "LABEL","ConfigStatusDefn.LABEL"));
            
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "IMAGE_NAME","ConfigStatusDefn.IMAGE_NAME"));
    }
    
    private void joinPatchApplicableDetailsSubQuery(SelectQuery selectQuery, HttpServletRequest request){
    	// The "application" parameter is a product id. The join is added only when the value is
    	// present, non-empty and not "-1"; otherwise patches are not filtered by product.
    	String productId = request.getParameter("application");
    	if(productId!=null && !productId.equals("-1") && !productId.isEmpty()){
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("PatchApplicableDetails"));
			subquery.addSelectColumn(Column.getColumn("PatchApplicableDetails", "PATCHID"));
			// Inner join to Product drops applicability rows whose product id has no Product row.
			subquery.addJoin(new Join("PatchApplicableDetails", "Product", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN));
	        subquery.setCriteria(new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), productId, QueryConstants.EQUAL));
	        // DISTINCT gives one row per patch id, so the inner join to Patch cannot duplicate a
	        // patch that maps to the product through several rows.
	        subquery.setDistinct(true);
	        DerivedTable derivedTable = new DerivedTable("PatchApplicableDetails", subquery);
	        // INNER JOIN keeps only patches applicable to the chosen product.
	        selectQuery.addJoin(new Join(Table.getTable("Patch"), derivedTable, new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
    	}
    }
    
    private void joinFamily(SelectQuery selectQuery, HttpServletRequest request){
    	String familyId = request.getParameter("family");
    	// Same presence rules as the other filters: null, empty and "-1" mean no family join at
    	// all.
    	if(familyId!=null && !familyId.equals("-1") && !familyId.isEmpty()){
			Criteria familyCriteria = new Criteria(Column.getColumn("Patch", "FAMILYID"), familyId, QueryConstants.EQUAL);
			Criteria joinCriteria = new Criteria(Column.getColumn("Patch", "FAMILYID"), Column.getColumn("Family", "FAMILYID"), QueryConstants.EQUAL);
	        // The family id is part of the ON clause of an inner join, so it filters Patch rows
	        // rather than only limiting the joined Family rows.
	        selectQuery.addJoin(new Join(Table.getTable("Patch"), Table.getTable("Family"), joinCriteria.and(familyCriteria) , Join.INNER_JOIN));
    	}
    }
    
    private void joinNewPatchInfo(SelectQuery selectQuery, String patchStatus){
    	// Only the "new" status adds this join; the inner join keeps just the patches that have a
    	// NewPatchInfo row.
    	if(patchStatus.equalsIgnoreCase("new")){
            selectQuery.addJoin(new Join(Table.getTable("Patch"), Table.getTable("NewPatchInfo"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
    	}
    }
    
    private void joinPMPatchtype(SelectQuery selectQuery, HttpServletRequest request){
    	// Every filter in this method is folded into one join condition on PMPatchType, which is
    	// always added as an inner join, so it restricts patches in every case.
    	Criteria criteria = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
    	String platformList = request.getParameter("platformList");
    	String platformId = request.getParameter("platform");
    	List platforms = new ArrayList();
    	// Platforms come from two parameters combined. For example, platformList="1,2" and
    	// platform="3" yield ["1","2","3"]; with neither, the list stays empty and is still passed
    	// to the provider.
    	if(platformList!=null && !platformList.equals(""))	{
    		platforms = new ArrayList<String>(Arrays.asList(platformList.split(",")));
    	}
    	if (platformId!=null && !platformId.equals("-1") && !platformId.equals("")) {
    		platforms.add(platformId);   	
        }
    	criteria = criteria.and(EPMCriteriaProvider.getInstance().setPatchDBCriteriaForPlatforms(platforms));
    	// The allowed PMPatchType status values default to 0, 1 and 6. They drop to 0 and 1 when
    	// the patch database parameter DISABLE_PARTIALLY_SUPERCEDED is exactly "true".
    	int[] supported = {0, 1, 6};
		String fullySupercededAlone = PatchUtil.getInstance().getPatchDBParameter("DISABLE_PARTIALLY_SUPERCEDED");
		  if(fullySupercededAlone!= null && fullySupercededAlone.equals("true")){
			supported= new int[]{0, 1};
		  }
        // With the extension supported, the handler builds the criteria from the allowed statuses.
        // Otherwise ISSUPERCEDED must be 0, and STATUS is limited to the allowed statuses or to
        // {0,1}, depending on whether superseded patches are enabled.
        if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
        	criteria = criteria.and(PatchDBHandler.getSupersededPatchExtensionSupportCri(supported));
        }else{
            if(PatchDBHandler.isSupersededPatchesEnabled()){
        	  Criteria supercededCriteria  = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                criteria = criteria.and(supercededCriteria).and(Column.getColumn("PMPatchType", "STATUS"), supported, QueryConstants.IN);
            }else{
                Criteria supercededCriteria  = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                criteria = criteria.and(supercededCriteria).and(Column.getColumn("PMPatchType", "STATUS"),new int[]{0,1}, QueryConstants.IN);
            }

        }
        
        String patchType = request.getParameter("patchType");
        // An optional exact match on PMPatchType.TYPE, skipped when the value is null, empty or
        // "-1".
        if (patchType!=null && !patchType.equals("-1") && !patchType.isEmpty()) {
    		Criteria patchTypeCriteria = new Criteria(Column.getColumn("PMPatchType", "TYPE"), patchType, QueryConstants.EQUAL);
    		criteria = criteria.and(patchTypeCriteria);
        }
        
        selectQuery.addJoin(new Join("Patch", "PMPatchType", criteria, Join.INNER_JOIN));
    }

    /**
     * Joins the scope status of each patch, limited to the scopes linked to the logged-in
     * technician. Because the technician and customer filters sit in the sub-query's join
     * condition, rows from other scopes never reach the outer query.
     */
    public void joinScopeAffectedPatchStatusSubQuery(SelectQuery selectQuery,String patchStatus) throws Exception{
        Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

        SelectQuery selectScopeAffPatchStatus = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
        Criteria c1 = new Criteria(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), techId, QueryConstants.EQUAL);
        Long customerId  = CustomerInfoUtil.getInstance().getCustomerId();
        // For MSP setups the scope is also pinned to the current customer's summary scope, so a
        // technician linked to several customers sees only this customer's rows.
        if(CustomerInfoUtil.getInstance().isMSP()){
            Long customerScopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId);
            Criteria c3 = new Criteria(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), customerScopeId, QueryConstants.EQUAL);
            selectScopeAffPatchStatus.addJoin(new Join("ScopeAffPatchStatus", "TechnicianScopeRel", c1.and(c2).and(c3), Join.INNER_JOIN));
        }else{
            selectScopeAffPatchStatus.addJoin(new Join("ScopeAffPatchStatus", "TechnicianScopeRel", c1.and(c2), Join.INNER_JOIN));
        }        
        selectScopeAffPatchStatus.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"));
        selectScopeAffPatchStatus.addSelectColumn(Column.getColumn("TechnicianScopeRel", "TECH_ID"));
        selectScopeAffPatchStatus.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"));
        selectScopeAffPatchStatus.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_STATUS"));
        selectScopeAffPatchStatus.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"));
        DerivedTable derivedTable = new DerivedTable("ScopeAffPatchStatus", selectScopeAffPatchStatus);

        Join affPatchStatusTable = null;
        // "missing" and "installed" split on STATUS_ID 201 (not equal or equal) using inner joins,
        // so a patch with no matching scope row is dropped. Every other status, including "all"
        // and "new", uses a LEFT JOIN that keeps all patches.
        if(patchStatus.equalsIgnoreCase("missing")){
            Criteria  c3 = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria  c4 = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 201, QueryConstants.NOT_EQUAL);
            selectQuery.addJoin(new Join(Table.getTable("Patch"),derivedTable,c3.and(c4), Join.INNER_JOIN));
        }else if(patchStatus.equalsIgnoreCase("installed")){
            Criteria  c3 = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria  c5 = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 201, QueryConstants.EQUAL);
            selectQuery.addJoin(new Join(Table.getTable("Patch"),derivedTable,c3.and(c5), Join.INNER_JOIN));
        }else{
            affPatchStatusTable = new Join(Table.getTable("Patch"), derivedTable, new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(affPatchStatusTable);
        }
        // The aliases must match the ScopeAffPatchStatus.* names that getMetaQuery reads from
        // baseQuery.
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "PATCH_ID","ScopeAffPatchStatus.PATCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "TECH_ID","ScopeAffPatchStatus.TECH_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "SUMMARY_SCOPE_ID","ScopeAffPatchStatus.SUMMARY_SCOPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "PATCH_STATUS","ScopeAffPatchStatus.PATCH_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "STATUS_ID","ScopeAffPatchStatus.STATUS_ID"));
    }

    /**
     * Applies only to the view whose unique id is "selectedPatchesView"; every other view is left
     * unfiltered by selection.
     */
    private void setSelectedPatchesCriteria(SelectQuery selectQuery,ViewContext viewCtx){
        if(viewCtx.getUniqueId().equals("selectedPatchesView")){
            HttpServletRequest request = viewCtx.getRequest();
            // selectedValues is a comma-separated list of patch ids, such as "10,12" giving
            // ["10","12"]; a null or empty value gives an empty array for the IN criterion.
            String selectedPatches = request.getParameter("selectedValues");
            String[] patches;
            if(selectedPatches!=null && !selectedPatches.isEmpty()) {
                patches = selectedPatches.split(",");
            } else {
                patches = new String[] {};
            }
            Criteria patchesCriteria  = new Criteria(Column.getColumn("Patch", "PATCHID"), patches, QueryConstants.IN);
            // ANDing with the current criteria keeps any WHERE filter set earlier, such as the
            // notApproved null check, instead of replacing it.
            selectQuery.setCriteria(DBUtil.andCriteria(selectQuery.getCriteria(), patchesCriteria));
        }
    }

}
