/*
 * Builds the query for a table view of managed computers that are not linked, through any
 * collection, to an APD task, together with customer, branch office, health, scan, patch-count,
 * network, live-status and OS details. getSelectQuery wraps getBaseQuery, which holds the
 * not-mapped filter and core columns, as the derived table baseQuery. It then builds
 * getMetaQuery's outer query over that table, which adds patch totals and status joins.
 * getReferenceQuery builds the same view as one flat query, and both are handed to rearrangeJoins.
 * setCriteria runs later on the finished query: it pushes customer, Linux and view filters into
 * the inner query and turns null patch counts into 0 for display and sorting. The inner query's
 * aliases become the column names that the outer query, its joins and the sort code look up, so
 * the three builders must keep their aliases in step.
 */
package com.me.uems.patch_mgmt.deployment.apd.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no per-request state; the only field is the logger, so each call builds new query objects
 * from scratch.
 */
public class APDNotMappedSystemsViewController extends DCMetaQueryVRAction
{

    private static final Logger out = Logger.getLogger(APDNotMappedSystemsViewController.class.getName());

    /**
     * Entry point that returns the view's query; customViewId is not read here. The result is
     * either the nested meta query or the query rearrangeJoins returns in its place.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception
    {
    	// The unchecked exception stops the view for the VMP Professional edition before any query
    	// is built.
    	if(PatchFeatureFlags.getInstance().isVMPProfessional()){
    		throw new RuntimeException("You are not authorized to access the specified View.");
    	}
        SelectQuery metaQuery = null;
        // getBaseQuery catches and logs its own failures, so what arrives here may be null or only
        // partly built. The name baseQuery is how getMetaQuery and setCriteria address its
        // columns.
        SelectQuery subQuery = getBaseQuery(viewCtx);
        DerivedTable dtable = new DerivedTable("baseQuery", subQuery);
        metaQuery = getMetaQuery(dtable);

        // The flat reference query describes the same result columns without nesting, and is only
        // passed on to rearrangeJoins.
        SelectQuery referenceQuery = getReferenceQuery();

        // Both queries receive the same custom columns, so neither lacks them when they are passed
        // together to rearrangeJoins.
        addComputerCustomColumn(referenceQuery, viewCtx);       // this method is called if any computer custom columns is included in this view
        addComputerCustomColumn(metaQuery, viewCtx);            // this method is called if any computer custom columns is included in this view
        SelectQuery rearrangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);   // returns null when no rearrangement is needed

        if (rearrangedQuery != null)
        {
            metaQuery = rearrangedQuery;
        }

        return metaQuery;

    }

    /**
     * This method will return the select query for this view
     * @param viewCtx
     * @return the baseQuery
     */
    protected SelectQuery getBaseQuery(ViewContext viewCtx)
    {
    	// Stays null if a failure happens before the Resource query is created. After that point,
    	// a failure returns whatever joins and columns were already added, because the catch only
    	// logs.
    	SelectQuery selectQuery = null;
    	try{
    		// Every resource ID found in a collection linked to an APD task, via APDTasks,
    		// TaskToCollection and CollnToResources. A resource in several such collections
    		// appears several times, which is harmless here because mapped rows are discarded by
    		// the null test below.
    		SelectQuery subQuery1 = new SelectQueryImpl( Table.getTable("APDTasks"));
    		subQuery1.addJoin(new Join("APDTasks","TaskToCollection",new String[]{"TASK_ID"},new String[]{"TASK_ID"},Join.INNER_JOIN));
    		subQuery1.addJoin(new Join("TaskToCollection","CollnToResources",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
    		subQuery1.addSelectColumn(new Column("CollnToResources", "RESOURCE_ID","CollnToResources.RESOURCE_ID"));
    		DerivedTable APDMappedSystem = new DerivedTable("mappedResource",subQuery1);

    		SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("ManagedComputer"));
    		// Left-joins every managed computer to the mapped IDs. The derived side's key is the
    		// alias CollnToResources.RESOURCE_ID given above, not a plain column name.
    		subQuery2.addJoin(new Join(Table.getTable("ManagedComputer"), APDMappedSystem,new String[]{"RESOURCE_ID"},new String[]{"CollnToResources.RESOURCE_ID"},Join.LEFT_JOIN));
    		subQuery2.addSelectColumn(new Column("ManagedComputer","RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
    		// The null-equals test keeps only computers for which the left join found no match.
    		// Example: with computers 101, 102 and 103, and 102 in an APD collection,
    		// notMappedResource holds 101 and 103.
    		subQuery2.setCriteria(new Criteria(new Column("mappedResource","CollnToResources.RESOURCE_ID"), null, QueryConstants.EQUAL));
    		DerivedTable notMappedSystem = new DerivedTable("notMappedResource",subQuery2);

    		selectQuery = new SelectQueryImpl(Table.getTable("Resource"));

    		// Inner joins drop any resource that lacks a ManagedComputer, CustomerInfo, Computer,
    		// branch membership, branch office or OSFamily row. Only PMResHealthStatus is
    		// optional, so a computer with no health row still shows, with a null status.
    		selectQuery.addJoin(new Join("Resource","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join("Resource","CustomerInfo",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.INNER_JOIN));
    		// The not-mapped table is joined on its aliased column ManagedComputer.RESOURCE_ID,
    		// and Computer is then chained from that same alias.
    		selectQuery.addJoin(new Join(Table.getTable("Resource"), notMappedSystem,new String[]{"RESOURCE_ID"},new String[]{"ManagedComputer.RESOURCE_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join(notMappedSystem, Table.getTable("Computer"),new String[]{"ManagedComputer.RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join("Computer","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join("BranchMemberResourceRel","PMResHealthStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
    		selectQuery.addJoin(new Join("Computer","OSFamily",new String[]{"OSFAMILY_ID"},new String[]{"OSFAMILY_ID"},Join.INNER_JOIN));

    		// Each alias is written as Table.COLUMN. Once this query becomes the baseQuery derived
    		// table, these strings are its column names, and getMetaQuery, setCriteria and the
    		// sort code look them up by exactly these strings.
    		selectQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
    		selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
    		selectQuery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_NAME", "CustomerInfo.CUSTOMER_NAME"));
    		selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
    		selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
    		selectQuery.addSelectColumn(new Column("PMResHealthStatus", "HEALTH_STATUS", "PMResHealthStatus.HEALTH_STATUS"));
    		selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
    		// OS_PLATFORM, OSFAMILY_ID and Computer.RESOURCE_ID serve as join keys for
    		// getMetaQuery's OSPlatformType, OSFamily and PatchMgmtOSInfo joins. The outer query
    		// does not select them.
    		selectQuery.addSelectColumn(new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM"));
    		selectQuery.addSelectColumn(new Column("Computer", "OSFAMILY_ID", "Computer.OSFAMILY_ID"));
    		selectQuery.addSelectColumn(new Column("Computer", "RESOURCE_ID", "Computer.RESOURCE_ID"));
    	}
    	catch (Exception e)
        {
        	// Logs only the exception's string at INFO, with no stack trace, and the method
        	// carries on to return.
        	out.log(Level.INFO,"Exception occured in APD Not Mapped Systems view:" + e);
        }
        return selectQuery;
    }


   /**
    * This method returns the outer selectQuery SELECT Tables FROM basequery.
    *
    * @param baseQueryDtab
    * @return SelectQuery
    */
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab)
    {
    	// The outer query reads from the derived table, so every base column is named as baseQuery
    	// plus its inner alias. It is created outside the try, so it is not null even when the
    	// joins below fail; a failure simply returns it partly joined.
    	SelectQuery selectQuery = new SelectQueryImpl(baseQueryDtab);
    	try{
    		// Per-resource patch totals. The inner join limits them to resources that have a
    		// ManagedComputer row.
    		SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("PMResourcePatchCount"));
    		subQuery1.addJoin(new Join("PMResourcePatchCount","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
    		// MISSING adds the four missing counts: for example, 3 MS, 1 third-party, 0 driver and
    		// 2 BIOS give 6. If any term is null, the SQL sum is null as well, and the case
    		// expressions in setCriteria show that as 0.
    		Column column = Column.createOperation(Operation.operationType.ADD, Column.getColumn("PMResourcePatchCount", "MISSING_MS_PATCHES"), Column.getColumn("PMResourcePatchCount", "MISSING_TP_PATCHES"));
    		column = Column.createOperation(Operation.operationType.ADD, column, Column.getColumn("PMResourcePatchCount", "MISSING_DRIVER_PATCHES"));
    		column = Column.createOperation(Operation.operationType.ADD, column, Column.getColumn("PMResourcePatchCount", "MISSING_BIOS_PATCHES"));
    		column.setDataType("INTEGER");
    		column.setColumnAlias("MISSING");
    		// INSTALLED adds the four installed counts in the same way. The order of its terms
    		// differs from MISSING but does not change the total.
    		Column column1 = Column.createOperation(Operation.operationType.ADD, Column.getColumn("PMResourcePatchCount", "INSTALLED_MS_PATCHES"), Column.getColumn("PMResourcePatchCount", "INSTALLED_DRIVER_PATCHES"));
    		column1 = Column.createOperation(Operation.operationType.ADD, column1, Column.getColumn("PMResourcePatchCount", "INSTALLED_TP_PATCHES"));
    		column1 = Column.createOperation(Operation.operationType.ADD, column1, Column.getColumn("PMResourcePatchCount", "INSTALLED_BIOS_PATCHES"));
    		column1.setDataType("INTEGER");
    		column1.setColumnAlias("INSTALLED");
    		subQuery1.addSelectColumn(column);
    		subQuery1.addSelectColumn(column1);
    		subQuery1.addSelectColumn(new Column("PMResourcePatchCount","RESOURCE_ID", "PMResourcePatchCount.RESOURCE_ID"));
    		// PatchesCount is the table name that the outer select and setCriteria's sort use to
    		// reach MISSING and INSTALLED.
    		DerivedTable PatchesCount = new DerivedTable("PatchesCount",subQuery1);

    		// Left joins keep a computer that has no patch-count, MAC/IP, scan-status,
    		// failed-count or live-status row, and leave those columns null.
    		selectQuery.addJoin(new Join(baseQueryDtab, PatchesCount,new String[]{"Resource.RESOURCE_ID"},new String[]{"PMResourcePatchCount.RESOURCE_ID"},Join.LEFT_JOIN));
    		selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceMACIP"),new String[]{"Resource.RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
    		selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchClientScanStatus"),new String[]{"Resource.RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
    		selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceFailedPatchesCount"),new String[]{"Resource.RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
    		// OSPlatformType, OSFamily and PatchMgmtOSInfo are inner joins, so a computer without
    		// a matching row in any of them drops out of the view. OSFamily is also inner-joined
    		// inside the base query.
    		selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("OSPlatformType"),new String[]{"Computer.OS_PLATFORM"},new String[]{"OS_PLATFORM_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceLiveStatus"),new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
    		// Live-status settings are matched by customer, through the base query's
    		// Resource.CUSTOMER_ID, rather than by resource.
    		selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("LiveStatusSettings"),new String[]{"Resource.CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.LEFT_JOIN));
                selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("OSFamily"),new String[]{"Computer.OSFAMILY_ID"},new String[]{"OSFAMILY_ID"},Join.INNER_JOIN));
                selectQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchMgmtOSInfo"),new String[]{"Computer.RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));

    		// Base columns reuse their inner alias both as the column name and as the outer alias,
    		// so the result keys match the ones the flat reference query produces.
    		selectQuery.addSelectColumn(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
    		selectQuery.addSelectColumn(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
    		selectQuery.addSelectColumn(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
    		selectQuery.addSelectColumn(new Column("baseQuery", "CustomerInfo.CUSTOMER_NAME", "CustomerInfo.CUSTOMER_NAME"));
    		selectQuery.addSelectColumn(new Column("baseQuery", "BranchOfficeDetails.BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
    		selectQuery.addSelectColumn(new Column("baseQuery", "PMResHealthStatus.HEALTH_STATUS", "PMResHealthStatus.HEALTH_STATUS"));
    		selectQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));
    		selectQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
    		selectQuery.addSelectColumn(new Column("PatchClientScanStatus", "REMARKS", "PatchClientScanStatus.REMARKS"));
    		selectQuery.addSelectColumn(new Column("PatchesCount", "MISSING", "PatchesCount.MISSING"));
    		selectQuery.addSelectColumn(new Column("PatchesCount", "INSTALLED", "PatchesCount.INSTALLED"));
    		// FAILED_PATCHES is exposed under the alias ResourceFailedPatchesCount.FAILED_PATCH.
    		// That is the name setCriteria matches for the failed-patch case expression and sort.
    		selectQuery.addSelectColumn(new Column("ResourceFailedPatchesCount", "FAILED_PATCHES", "ResourceFailedPatchesCount.FAILED_PATCH"));
                selectQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
                selectQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
    		selectQuery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
    		selectQuery.addSelectColumn(new Column("ResourceMACIP", "MAC_ADDRESS", "ResourceMACIP.MAC_ADDRESS"));
    		selectQuery.addSelectColumn(new Column("baseQuery", "Resource.CUSTOMER_ID", "Resource.CUSTOMER_ID"));
    		// The alias uses the upper-case OSPLATFORMTYPE rather than the table name's casing,
    		// and getReferenceQuery uses the same spelling.
    		selectQuery.addSelectColumn(new Column("OSPlatformType", "OS_PLATFORM_ID", "OSPLATFORMTYPE.OS_PLATFORM_ID"));
    		selectQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
    		selectQuery.addSelectColumn(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
    		selectQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
                selectQuery.addSelectColumn(new Column("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));

    	}
    	catch (Exception e)
        {
        	out.log(Level.INFO,"Exception occured in APD Not Mapped Systems view:" + e);
        }
        return selectQuery;
    }

    /**
     * Reads the custom view ID from the first ACTableViewConfig row of the view configuration, at
     * column index 2, and returns what getSelectQuery builds with it.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        DataObject tableViewDO = viewContext.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = this.getSelectQuery(customViewId, viewContext);
        return query;
    }

    /**
     * Runs on the query from getSelectQuery. Filters go into the inner query found by
     * getBaseQueryFromMetaQuery, search goes into the outer query, and the patch-count columns are
     * swapped for case expressions that show 0 in place of null. Any exception is logged and
     * leaves the query as far as it had been modified.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        HttpServletRequest request = viewCtx.getRequest();
        try {
            // When the customer ID is null, no customer filter is added.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

            SelectQuery subQuery = getBaseQueryFromMetaQuery(selectQuery);

            if(customerID !=null) {
            Criteria criteria =  new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),
                        customerID ,QueryConstants.EQUAL);
            // Replaces whatever criteria the inner query held. The Linux step below is built from
            // the current criteria, so this must come first.
            subQuery.setCriteria(criteria);
            }

	    // PatchUtil builds the Linux criteria from the inner query's current criteria, which may
	    // be null when there was no customer ID.
	    subQuery.setCriteria(PatchUtil.getInstance().setLinuxCriteria(subQuery.getCriteria()));

            // Search is applied to the outer query only when SEARCH_COLUMN and SEARCH_VALUE are
            // both present and non-empty.
            if(request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0) {
                if(request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                    	setSearchCriteria(selectQuery, viewCtx);
                }
            }
            // The framework's own criteria are added to the inner query, not to the outer one
            // passed in.
            super.setCriteria(subQuery, viewCtx);
            // DUMMY_COL with the argument 0 is the value the case expressions return in place of a
            // null count.
            Column dummy = Column.createFunction("DUMMY_COL", new Object[] { 0 });
		   dummy.setDataType("INTEGER");
		   String columnName = request.getParameter("_SB");
		   String sortOrder = request.getParameter("_SO");
		   boolean isAsc = false;
		   // Without an _SO parameter, the sort column and order come from view configuration
		   // fields 13 and 14. Any _SB value sent on its own is overwritten.
		   if (sortOrder == null) {
			   final Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
			   columnName = (String)tableRow.get(13);
               sortOrder = (String)tableRow.get(14);
		   }
		   // Only A or ASC, compared case-sensitively, gives an ascending sort; any other value,
		   // or null, sorts descending.
		   if (sortOrder != null && (sortOrder.equals("A") || sortOrder.equals("ASC"))) {
			   isAsc = true;
		   }
		   // The case expressions go into the outer query by default. When the view is sorted on
		   // the column one of them replaces, it goes into the inner query instead, next to the
		   // sort added there below.
		   SelectQuery caseExpressionQuery = selectQuery;
		   SelectQuery caseExpressionQuery1 = selectQuery;
		   if ((columnName != null) && (columnName.equalsIgnoreCase("PatchesCount.MISSING") || columnName.equalsIgnoreCase("PatchesCount.INSTALLED"))) {
			   caseExpressionQuery = subQuery;
		   }
		   if ((columnName != null) && (columnName.equalsIgnoreCase("ResourceFailedPatchesCount.FAILED_PATCH"))) {
			   caseExpressionQuery1 = subQuery;
		   }


		   // Carries the same alias as the column it replaces. When MISSING is null, for example
		   // for a computer with no PatchesCount row, it yields 0; otherwise it yields the value,
		   // so 6 stays 6.
		   CaseExpression caseExpression = new CaseExpression("PatchesCount.MISSING");
		   Column column = Column.createFunction("SURROUND_WITH_QUOTES", new Object[] { new Column(null, "MISSING") });
		   column.setDataType("INTEGER");
		   Criteria condition = new Criteria(column, null, QueryConstants.EQUAL);
		   caseExpression.addWhen(condition, dummy);
		   caseExpression.elseVal(column);

		   // Same rule for INSTALLED: null becomes 0, any other total passes through unchanged.
		   CaseExpression caseExpression1 = new CaseExpression("PatchesCount.INSTALLED");
		   Column column1 = Column.createFunction("SURROUND_WITH_QUOTES", new Object[] { new Column(null, "INSTALLED") });
		   column1.setDataType("INTEGER");
		   Criteria condition1 = new Criteria(column1, null, QueryConstants.EQUAL);
		   caseExpression1.addWhen(condition1, dummy);
		   caseExpression1.elseVal(column1);

		   // The failed-patch case tests the ResourceFailedPatchesCount column directly, under the
		   // same alias as the column it replaces.
		   CaseExpression caseExpression2 = new CaseExpression("ResourceFailedPatchesCount.FAILED_PATCH");
		   Column column2 = new Column("ResourceFailedPatchesCount", "FAILED_PATCHES", "ResourceFailedPatchesCount.FAILED_PATCH");
                   column2.setDataType("INTEGER");
                   Criteria condition2 = new Criteria(column2, null, QueryConstants.EQUAL);
                   caseExpression2.addWhen(condition2, dummy);
                   caseExpression2.elseVal(column2);

		   // These column objects repeat the table, name and alias getMetaQuery used for the
		   // columns that the case expressions take the place of.
		   caseExpressionQuery.removeSelectColumn(new Column("PatchesCount", "MISSING", "PatchesCount.MISSING"));
		   caseExpressionQuery.removeSelectColumn(new Column("PatchesCount", "INSTALLED", "PatchesCount.INSTALLED"));
		   caseExpressionQuery.addSelectColumn(caseExpression);
		   caseExpressionQuery.addSelectColumn(caseExpression1);
		   caseExpressionQuery1.removeSelectColumn(new Column("ResourceFailedPatchesCount", "FAILED_PATCHES", "ResourceFailedPatchesCount.FAILED_PATCH"));
		   caseExpressionQuery1.addSelectColumn(caseExpression2);
		   // For a patch-count or failed-patch sort, the inner query is ordered by the case
		   // expression, so missing counts sort as 0. The outer query is ordered by the baseQuery
		   // column that carries the sort alias.
		   if ((columnName != null) && (columnName.equalsIgnoreCase("PatchesCount.MISSING"))) {
			   subQuery.addSortColumn(new SortColumn(caseExpression, isAsc));
			   selectQuery.addSortColumn(new SortColumn(Column.getColumn("baseQuery", columnName), isAsc));
		   } else if ((columnName != null) && (columnName.equalsIgnoreCase("PatchesCount.INSTALLED"))) {
			   subQuery.addSortColumn(new SortColumn(caseExpression1, isAsc));
			   selectQuery.addSortColumn(new SortColumn(Column.getColumn("baseQuery", columnName), isAsc));
		   } else if((columnName != null) && (columnName.equalsIgnoreCase("ResourceFailedPatchesCount.FAILED_PATCH"))){
                           subQuery.addSortColumn(new SortColumn(caseExpression2, isAsc));
                           selectQuery.addSortColumn(new SortColumn(Column.getColumn("baseQuery", columnName), isAsc));
            } else {
                // Any other column uses the framework's standard sort on the outer query.
                setColumnSort(selectQuery, viewCtx);
            }
            // The final SQL text is logged at INFO on every successful call.
            out.log(Level.INFO,"APD Not Mapped Systems view Query:" + RelationalAPI.getInstance().getSelectSQL(selectQuery));
        }
          catch (Exception e)
        {
        	out.log(Level.INFO,"Exception occured in APD Not Mapped Systems view:" + e);
        }
    }

    /**
     * Builds the same view as one flat query. The not-mapped filter and the PatchesCount totals
     * are built as in getBaseQuery and getMetaQuery, but every other table is joined directly
     * rather than through a baseQuery derived table. A change to either builder needs the matching
     * change here.
     */
    protected SelectQuery getReferenceQuery() {
    	// Null is returned only when a failure happens before the Resource query is created; a
    	// later failure returns the partly built query.
    	SelectQuery selectQuery = null;
    	try{
    		SelectQuery subQuery1 = new SelectQueryImpl( Table.getTable("APDTasks"));
    		subQuery1.addJoin(new Join("APDTasks","TaskToCollection",new String[]{"TASK_ID"},new String[]{"TASK_ID"},Join.INNER_JOIN));
    		subQuery1.addJoin(new Join("TaskToCollection","CollnToResources",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
    		subQuery1.addSelectColumn(new Column("CollnToResources", "RESOURCE_ID","CollnToResources.RESOURCE_ID"));
    		DerivedTable APDMappedSystem = new DerivedTable("mappedResource",subQuery1);

    		SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("ManagedComputer"));
    		subQuery2.addJoin(new Join(Table.getTable("ManagedComputer"), APDMappedSystem,new String[]{"RESOURCE_ID"},new String[]{"CollnToResources.RESOURCE_ID"},Join.LEFT_JOIN));
    		subQuery2.addSelectColumn(new Column("ManagedComputer","RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
    		subQuery2.setCriteria(new Criteria(new Column("mappedResource","CollnToResources.RESOURCE_ID"), null, QueryConstants.EQUAL));
    		DerivedTable notMappedSystem = new DerivedTable("notMappedResource",subQuery2);

                // The same per-resource totals as in getMetaQuery: MISSING and INSTALLED each add
                // four counts, and any null term makes the sum null.
                SelectQuery subQuery3 = new SelectQueryImpl(Table.getTable("PMResourcePatchCount"));
                subQuery3.addJoin(new Join("PMResourcePatchCount","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
                Column column = Column.createOperation(Operation.operationType.ADD, Column.getColumn("PMResourcePatchCount", "MISSING_MS_PATCHES"), Column.getColumn("PMResourcePatchCount", "MISSING_TP_PATCHES"));
                column = Column.createOperation(Operation.operationType.ADD, column, Column.getColumn("PMResourcePatchCount", "MISSING_DRIVER_PATCHES"));
                column = Column.createOperation(Operation.operationType.ADD, column, Column.getColumn("PMResourcePatchCount", "MISSING_BIOS_PATCHES"));
                column.setDataType("INTEGER");
                column.setColumnAlias("MISSING");
                Column column1 = Column.createOperation(Operation.operationType.ADD, Column.getColumn("PMResourcePatchCount", "INSTALLED_MS_PATCHES"), Column.getColumn("PMResourcePatchCount", "INSTALLED_DRIVER_PATCHES"));
                column1 = Column.createOperation(Operation.operationType.ADD, column1, Column.getColumn("PMResourcePatchCount", "INSTALLED_TP_PATCHES"));
                column1 = Column.createOperation(Operation.operationType.ADD, column1, Column.getColumn("PMResourcePatchCount", "INSTALLED_BIOS_PATCHES"));
                column1.setDataType("INTEGER");
                column1.setColumnAlias("INSTALLED");
                subQuery3.addSelectColumn(column);
                subQuery3.addSelectColumn(column1);
                subQuery3.addSelectColumn(new Column("PMResourcePatchCount","RESOURCE_ID", "PMResourcePatchCount.RESOURCE_ID"));
                DerivedTable PatchesCount = new DerivedTable("PatchesCount",subQuery3);

                selectQuery = new SelectQueryImpl(Table.getTable("Resource"));

    		selectQuery.addJoin(new Join("Resource","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join("Resource","CustomerInfo",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join(Table.getTable("Resource"), notMappedSystem,new String[]{"RESOURCE_ID"},new String[]{"ManagedComputer.RESOURCE_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join(notMappedSystem, Table.getTable("Computer"),new String[]{"ManagedComputer.RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join("Computer","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join("BranchMemberResourceRel","PMResHealthStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
    		// Patch totals join from Resource, while MAC/IP and scan status join from
    		// BranchMemberResourceRel on the same resource ID. All are left joins, so these rows
    		// are optional, as in the meta query.
    		selectQuery.addJoin(new Join(Table.getTable("Resource"),PatchesCount,new String[]{"RESOURCE_ID"},new String[]{"PMResourcePatchCount.RESOURCE_ID"},Join.LEFT_JOIN));
    		selectQuery.addJoin(new Join("BranchMemberResourceRel","ResourceMACIP",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
    		selectQuery.addJoin(new Join("BranchMemberResourceRel","PatchClientScanStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
    		selectQuery.addJoin(new Join("Resource","ResourceFailedPatchesCount",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
    		// OSPlatformType, OSFamily and PatchMgmtOSInfo remain inner joins, matching the meta
    		// query, but OSFamily is joined only once here.
    		selectQuery.addJoin(new Join("Computer","OSPlatformType",new String[]{"Computer.OS_PLATFORM"},new String[]{"OS_PLATFORM_ID"},Join.INNER_JOIN));
    		selectQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[]{"Resource.RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
    		selectQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[]{"Resource.CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("Computer","OSFamily",new String[]{"Computer.OSFAMILY_ID"},new String[]{"OSFAMILY_ID"},Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Computer","PatchMgmtOSInfo",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));

    		// Selects the same 22 aliases as getMetaQuery's outer select, in a different order.
    		selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
    		selectQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
    		selectQuery.addSelectColumn(new Column("Resource", "CUSTOMER_ID", "Resource.CUSTOMER_ID"));
    		selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
    		selectQuery.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_NAME", "CustomerInfo.CUSTOMER_NAME"));
    		selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
                selectQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
                selectQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));

    		selectQuery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
    		selectQuery.addSelectColumn(new Column("ResourceMACIP", "MAC_ADDRESS", "ResourceMACIP.MAC_ADDRESS"));
    		selectQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));
    		selectQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
    		selectQuery.addSelectColumn(new Column("PatchClientScanStatus", "REMARKS", "PatchClientScanStatus.REMARKS"));
    		selectQuery.addSelectColumn(new Column("PMResHealthStatus", "HEALTH_STATUS", "PMResHealthStatus.HEALTH_STATUS"));
    		selectQuery.addSelectColumn(new Column("PatchesCount", "MISSING", "PatchesCount.MISSING"));
    		selectQuery.addSelectColumn(new Column("PatchesCount", "INSTALLED", "PatchesCount.INSTALLED"));
    		selectQuery.addSelectColumn(new Column("ResourceFailedPatchesCount", "FAILED_PATCHES", "ResourceFailedPatchesCount.FAILED_PATCH"));
    		selectQuery.addSelectColumn(new Column("OSPlatformType", "OS_PLATFORM_ID", "OSPLATFORMTYPE.OS_PLATFORM_ID"));
    		selectQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));
    		selectQuery.addSelectColumn(new Column("LiveStatusSettings", "LAST_SYNC_TIME", "LiveStatusSettings.LAST_SYNC_TIME"));
    		selectQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
                selectQuery.addSelectColumn(new Column("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));
    	}
    	catch (Exception e)
        {
        	out.log(Level.INFO,"Exception occured in APD Not Mapped Systems view:" + e);
        }
    	return selectQuery;


    }
}
