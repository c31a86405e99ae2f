/*
 * Builds the query behind a table view of declined patches for the current customer, plus an
 * Installed column that counts resources per patch. getSelectQuery checks the user's role, wraps
 * the filtered patch rows from getBaseQuery in a derived table named baseQuery, adds the lookup
 * joins from getMetaQuery on top, and lets the inherited rearrangeJoins reshape the result against
 * getReferenceQuery. setCriteria then takes the base query back out of the meta query, applies
 * search and sorting, and attaches the per-patch counts from getInstalledCountQuery either inside
 * the base query or on the outer query, depending on the sort column. Column aliases such as
 * Patch.PATCHID set in the base query are the names the outer query and setCriteria use to reach
 * derived-table columns, so they must stay in step.
 */
package com.me.uems.patch_mgmt.decline_patch.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the view's query through getSelectQuery and setCriteria on top of DCMetaQueryVRAction;
 * the only state it holds is its logger.
 */
public class DeclinePatchInstalledViewController extends DCMetaQueryVRAction {

	
	private String className = DeclinePatchInstalledViewController.class.getName();
	/**
	 * Every catch block in this class logs to this logger at SEVERE and then returns or carries on
	 * instead of rethrowing.
	 */
	private Logger logger = Logger.getLogger( className );  
	

	/**
	 * Returns one row per patch: the patch id under alias daps.PATCH_ID and the number of matching
	 * DeclinedAffPatchStatus rows under alias count. It returns null if building the query fails.
	 */
	public SelectQuery getInstalledCountQuery(){
		
		SelectQuery installedCountQuery = null;
		
		try{


			installedCountQuery = new SelectQueryImpl(Table.getTable("DeclinedAffPatchStatus"));

			// The status filter, the resource match and the managed-status filter are all part of
			// the inner join condition, so status rows without a matching managed computer are not
			// counted.
			Criteria dapsStatusCri = new Criteria(Column.getColumn("DeclinedAffPatchStatus", "STATUS_ID"), 201, QueryConstants.EQUAL);
			Criteria dapsResIdCri = new Criteria(Column.getColumn("DeclinedAffPatchStatus", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
			Criteria mcStatusCri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
			installedCountQuery.addJoin(new Join("DeclinedAffPatchStatus", "ManagedComputer", dapsStatusCri.and(dapsResIdCri).and(mcStatusCri), Join.INNER_JOIN));

			Criteria resId2 = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL);
			// Joining Resource on the current customer id keeps other customers' computers out of
			// the count.
			Criteria customerId = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
			installedCountQuery.addJoin(new Join("ManagedComputer", "Resource", resId2.and(customerId), Join.INNER_JOIN));

			// The alias daps.PATCH_ID is the key that both joins in setCriteria use to attach this
			// table, so it must not change.
			Column dapsPatchIdCol = new Column("DeclinedAffPatchStatus", "PATCH_ID", "daps.PATCH_ID");
			Column dapsResCount = Column.getColumn("DeclinedAffPatchStatus", "RESOURCE_ID").count();
			// setCriteria reads this aggregate by the alias count inside its Installed case
			// expression.
			dapsResCount.setColumnAlias("count");
			dapsResCount.setType(Types.INTEGER);
			installedCountQuery.addSelectColumn(dapsPatchIdCol);
			installedCountQuery.addSelectColumn(dapsResCount);

			// Grouping by patch id gives one count per patch, so a patch declined on three
			// matching computers yields count 3.
			installedCountQuery.addGroupByColumn(dapsPatchIdCol);
			
			return installedCountQuery;

		}catch( Exception e ){
			logger.log( Level.SEVERE , "Error While forming meta query: {0}" , new Object[]{e} );
			return null;
		}
	}

	/**
	 * Returns null when the login lacks the All_Managed_Computer role. Otherwise it returns the
	 * meta query built over the base query, replaced by the rearranged version whenever
	 * rearrangeJoins gives a non-null result.
	 */
	public SelectQuery getSelectQuery(Object customViewId,
			ViewContext viewCtx) throws Exception {
		SelectQuery metaQuery = null;
		try {

			Long loginID = SYMClientUtil.getLoginId(viewCtx.getRequest());
			if (!DCCoreUserHandler.isUserInRole(loginID,"All_Managed_Computer")) {
				return metaQuery;
			}
			
			// The derived-table name baseQuery is the table name that getMetaQuery and setCriteria
			// use in every Column.getColumn("baseQuery", ...) reference.
			SelectQuery subQuery = getBaseQuery( viewCtx );
			DerivedTable subQueryTable = new DerivedTable( "baseQuery" , subQuery );
			
			// Final Query
			metaQuery  = getMetaQuery(subQueryTable);
			
			SelectQuery referenceQuery  = getReferenceQuery();
			// When rearrangeJoins returns null, the original meta query is kept unchanged.
			SelectQuery interChangedQuery = rearrangeJoins( metaQuery, referenceQuery, viewCtx );
			if( interChangedQuery != null ){
				metaQuery = interChangedQuery;
			}

			
		} catch( Exception e ){
			// After a failure this returns metaQuery as far as it got. For example, if
			// rearrangeJoins throws, the meta query without rearrangement is returned.
			logger.log( Level.SEVERE , "Error While forming meta query: {0}" , new Object[]{e} );
		}
		return metaQuery;
	}
	

	/**
	 * Builds the inner query of declined patches for one computer group and the current customer,
	 * joined to patch location, patch, patch details and patch type. Which superseded-patch filter
	 * applies depends on the flags in PatchDBHandler.
	 */
	protected SelectQuery getBaseQuery(ViewContext viewContext)
	{
		SelectQuery baseQuery = null;

		try
		{
			HttpServletRequest request = viewContext.getRequest();

			baseQuery = new SelectQueryImpl(Table.getTable("DeclinedPatches"));

			// A missing groupResourceId matches group id 0. A non-numeric value makes parseLong
			// throw, and the catch block then returns the query with only its base table.
			long cgId = 0;
			if (request.getParameter("groupResourceId") != null) {
				cgId = Long.parseLong(request.getParameter("groupResourceId"));
			}
			// The group and customer criteria are not used as a where clause. They are ANDed into
			// the PMPatchLocation join condition further down.
			Criteria cgIdCri = new Criteria(Column.getColumn("DeclinedPatches", "GROUP_RESOURCE_ID"), cgId,
					QueryConstants.EQUAL);
			Criteria customerIdCri = new Criteria(Column.getColumn("DeclinedPatches", "CUSTOMER_ID"),
					CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
			// This inner join keeps only declined-patch rows whose group is a CustomGroup with
			// category 10 and type 1.
			Criteria allComputerCategoryCrit = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 10 , QueryConstants.EQUAL);
			Criteria computerTypeCrit = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, QueryConstants.EQUAL);
			Criteria cgIdCri2 = new Criteria(Column.getColumn("DeclinedPatches", "GROUP_RESOURCE_ID"),
					Column.getColumn("CustomGroup", "RESOURCE_ID"), QueryConstants.EQUAL);
			baseQuery.addJoin(new Join("DeclinedPatches", "CustomGroup", cgIdCri2.and(allComputerCategoryCrit).and(computerTypeCrit),
					Join.INNER_JOIN));

			// The alias DeclinedPatches.PATCH_ID becomes the derived-table column that setCriteria
			// joins the installed counts to in its non-Installed branch.
			Column dpPatchIdCol = new Column("DeclinedPatches", "PATCH_ID", "DeclinedPatches.PATCH_ID");
			Column pplPatchIdCol = new Column("PMPatchLocation", "PATCHID");
			Criteria patchIdCri = new Criteria(dpPatchIdCol, pplPatchIdCol, QueryConstants.EQUAL);
			Criteria pplTypeCri = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), 0,
					QueryConstants.EQUAL);
			// Only PMPatchLocation rows with TYPE 0 and LANGUAGEID 0 or 1 satisfy this join.
			Criteria pplLangIdCri = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), new Integer[] {
					Integer.valueOf(0), Integer.valueOf(1) },
					QueryConstants.IN);
			baseQuery.addJoin(new Join("DeclinedPatches", "PMPatchLocation", cgIdCri.and(customerIdCri).and(patchIdCri).and(pplTypeCri)
					.and(pplLangIdCri), Join.INNER_JOIN));

			Column patchIdCol = new Column("PMPatchType", "PATCHID", "PMPatchType.PATCHID");
			Column platformIdCol = new Column("PMPatchType", "PLATFORM_ID", "PMPatchType.PLATFORM_ID");
			Criteria patchIdCri2 = new Criteria(dpPatchIdCol, patchIdCol, QueryConstants.EQUAL);
			// patchIdCri2 picks up the optional platform request parameter as an equality on
			// PMPatchType.PLATFORM_ID; it is then used as the join condition in the
			// isSupersededPatchesEnabled branch.
			if (request.getParameter("platform") != null) {
				patchIdCri2 = patchIdCri2.and(new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"),
						request.getParameter("platform"), QueryConstants.EQUAL));
			}

			// Superseded patch changes
			Column patchIdColPatch = Column.getColumn("Patch", "PATCHID");

			Criteria patchId = new Criteria(dpPatchIdCol, patchIdColPatch, QueryConstants.EQUAL);
			Criteria supercededCri = null;
			
			// Exactly one branch runs, and each branch joins Patch, PatchDetails and PMPatchType,
			// because the select columns below refer to all three.
			if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
				baseQuery.addJoin(new Join("DeclinedPatches", "Patch", patchId, Join.INNER_JOIN));
				// Rows pass when the release time is at or after the value from
				// getSupersededMonthsInMills, or when PMPatchType.STATUS is 0.
				Criteria releaseTimeCri = new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"),
						PatchDBHandler.getSupersededMonthsInMills(), QueryConstants.GREATER_EQUAL);
				Criteria patchStatusCri = new Criteria(Column.getColumn("PMPatchType", "STATUS"), 0, QueryConstants.EQUAL);
				supercededCri = releaseTimeCri.or(patchStatusCri);
				
				Criteria patchDetailsIdCri = new Criteria(patchIdColPatch, Column.getColumn("PatchDetails", "PATCHID"), QueryConstants.EQUAL);
				// The release-time or status condition is part of the PatchDetails join condition.
				baseQuery.addJoin(new Join("Patch", "PatchDetails", patchDetailsIdCri.and(supercededCri), Join.INNER_JOIN));
				
				Criteria patchIdCri4 = new Criteria(dpPatchIdCol, patchIdCol, QueryConstants.EQUAL);
				// This join also requires PMPatchType.STATUS to be 0 for the declined patch.
				baseQuery.addJoin(new Join("DeclinedPatches", "PMPatchType",
						patchIdCri4.and(patchStatusCri), Join.INNER_JOIN));
			}
			else if(PatchDBHandler.isSupersededPatchesEnabled()){
				baseQuery.addJoin(new Join("DeclinedPatches", "Patch", patchId, Join.INNER_JOIN));
				baseQuery.addJoin(new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" },
						Join.INNER_JOIN));
				
				List<Integer> pmPatchTypeList = new ArrayList<Integer>();
				pmPatchTypeList.add(0);
				pmPatchTypeList.add(6);
				
				// In this branch, PMPatchType rows with STATUS 0 or 6 are accepted.
				supercededCri = new Criteria(Column.getColumn("PMPatchType", "STATUS"), pmPatchTypeList.toArray(), QueryConstants.IN);
				baseQuery.addJoin(new Join("DeclinedPatches", "PMPatchType", patchIdCri2.and(supercededCri), Join.INNER_JOIN));
			}
			else {
				
				Criteria patchIdCri5 = new Criteria(dpPatchIdCol, patchIdColPatch, QueryConstants.EQUAL);
				
				// Without either superseded option, only patches with ISSUPERCEDED equal to 0 are
				// kept, through the Patch join condition.
				supercededCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
				
				baseQuery.addJoin(new Join("DeclinedPatches", "Patch", patchIdCri5.and(supercededCri), Join.INNER_JOIN));
				
				baseQuery.addJoin(new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" },
						Join.INNER_JOIN));
				
				// PMPatchType is joined from Patch here, while the other two branches join it from
				// DeclinedPatches.
				baseQuery.addJoin(new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" },
						Join.INNER_JOIN));
			}
			//Superseded patch changes-end.
			
			baseQuery.addSelectColumn(platformIdCol);
			

			baseQuery.addSelectColumn(dpPatchIdCol);
			baseQuery.addSelectColumn(patchIdCol);
			baseQuery.addSelectColumn(Column.getColumn("DeclinedPatches", "UPDATED_TIME", "DeclinedPatches.UPDATED_TIME"));
			// USER_ID and DESCRIPTION_ID have no table prefix because getMetaQuery joins AaaUser
			// and DCDeclinedDescriptions on exactly these names.
			baseQuery.addSelectColumn(Column.getColumn("DeclinedPatches", "USER_ID", "USER_ID"));
			baseQuery.addSelectColumn(Column.getColumn("DeclinedPatches", "DESCRIPTION_ID", "DESCRIPTION_ID"));

			baseQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID", "Patch.PATCHID"));
			baseQuery.addSelectColumn(Column.getColumn("Patch", "BULLETINID", "Patch.BULLETINID"));
			baseQuery.addSelectColumn(Column.getColumn("Patch", "UNINSTALL_STATUS", "Patch.UNINSTALL_STATUS"));
			baseQuery.addSelectColumn(Column.getColumn("Patch", "PATCHNAME", "Patch.PATCHNAME"));
			baseQuery.addSelectColumn(Column.getColumn("Patch", "SEVERITYID", "Patch.SEVERITYID"));
			baseQuery.addSelectColumn(Column.getColumn("Patch", "FAMILYID", "Patch.FAMILYID"));
			baseQuery.addSelectColumn(Column.getColumn("Patch", "VENDORID", "Patch.VENDORID"));

			baseQuery.addSelectColumn(Column.getColumn("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
			baseQuery.addSelectColumn(Column.getColumn("PatchDetails", "RELEASEDTIME", "PatchDetails.RELEASEDTIME"));

		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error while constructing SubQuery: {0} ", new Object[] { e });
		}

		return baseQuery;
	}
	


	/**
	 * Wraps the base query's derived table in an outer query that adds readable names for
	 * severity, vendor, family, platform, user and decline description. It returns null if
	 * building the query fails.
	 */
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab){
		
		SelectQuery metaQuery = null;
		
		try{
			
			metaQuery = new SelectQueryImpl(baseQueryDtab);
			
			// These four joins are inner joins, so a base row whose severity, vendor, family or
			// platform id has no lookup row is dropped from the view.
			metaQuery.addJoin( new Join( baseQueryDtab , Table.getTable("PMSeverity") ,  new String[]{ "Patch.SEVERITYID" } , new String[]{ "SEVERITYID" } , Join.INNER_JOIN ));
			metaQuery.addJoin( new Join( baseQueryDtab , Table.getTable("Vendor") ,  new String[]{ "Patch.VENDORID" } , new String[]{ "VENDORID" } , Join.INNER_JOIN ));
			metaQuery.addJoin( new Join( baseQueryDtab , Table.getTable("Family") ,  new String[]{ "Patch.FAMILYID" } , new String[]{ "FAMILYID" } , Join.INNER_JOIN ));
			metaQuery.addJoin( new Join( baseQueryDtab , Table.getTable("Platform") ,  new String[]{ "PMPatchType.PLATFORM_ID" } , new String[]{ "PLATFORM_ID" } , Join.INNER_JOIN ));
			// The user and description joins are left joins, so patches declined without a user or
			// description still appear, with null names.
			metaQuery.addJoin( new Join( baseQueryDtab , Table.getTable("AaaUser") ,  new String[]{ "USER_ID" } , new String[]{ "USER_ID" } , Join.LEFT_JOIN ));
			metaQuery.addJoin( new Join( baseQueryDtab , Table.getTable("DCDeclinedDescriptions") ,  new String[]{ "DESCRIPTION_ID" } , new String[]{ "DESCRIPTION_ID" } , Join.LEFT_JOIN ));
	
			// Select Columns
			metaQuery.addSelectColumn(Column.getColumn("baseQuery", "Patch.PATCHID", "Patch.PATCHID"));
			metaQuery.addSelectColumn(Column.getColumn("baseQuery", "Patch.BULLETINID", "Patch.BULLETINID"));
			metaQuery.addSelectColumn(Column.getColumn("baseQuery", "Patch.UNINSTALL_STATUS", "Patch.UNINSTALL_STATUS"));
			metaQuery.addSelectColumn(Column.getColumn("baseQuery", "Patch.PATCHNAME", "Patch.PATCHNAME"));
			metaQuery.addSelectColumn(Column.getColumn("baseQuery", "Patch.SEVERITYID", "Patch.SEVERITYID"));
	
			metaQuery.addSelectColumn(Column.getColumn("baseQuery", "PatchDetails.DESCRIPTION", "PatchDetails.DESCRIPTION"));
			metaQuery.addSelectColumn(Column.getColumn("baseQuery", "PatchDetails.RELEASEDTIME", "PatchDetails.RELEASEDTIME"));
			
			// These columns come from the joined lookup tables rather than from the derived table,
			// so they keep their own table names.
			metaQuery.addSelectColumn(Column.getColumn("PMSeverity", "I18N", "PMSeverity.I18N"));
			metaQuery.addSelectColumn(Column.getColumn("PMSeverity", "NAME", "PMSeverity.NAME"));
			metaQuery.addSelectColumn(Column.getColumn("Platform", "PLATFORM_NAME", "Platform.PLATFORM_NAME"));
			metaQuery.addSelectColumn(Column.getColumn("Vendor", "NAME", "Vendor.NAME"));
			metaQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "AaaUser.FIRST_NAME"));
			metaQuery.addSelectColumn(Column.getColumn("Family", "NAME", "Family.NAME"));
	
			metaQuery.addSelectColumn(Column.getColumn("baseQuery", "DeclinedPatches.UPDATED_TIME", "DeclinedPatches.UPDATED_TIME"));
			metaQuery.addSelectColumn(Column.getColumn("DCDeclinedDescriptions", "DESCRIPTION_MSG", "DCDeclinedDescriptions.DESCRIPTION_MSG"));

		}catch( Exception e ){
			logger.log( Level.SEVERE , "Error While forming meta query: {0}" , new Object[]{e} );
			return null;
		}
		
		return metaQuery;
	}
	
	/**
	 * Describes the same join graph as the base and meta queries, using the real tables and the
	 * same select aliases, but without any filters. getSelectQuery passes it to rearrangeJoins
	 * alongside the meta query.
	 */
	protected SelectQuery getReferenceQuery(){
		
		SelectQuery selectQuery = null;
		try{

			selectQuery = new SelectQueryImpl(Table.getTable("DeclinedPatches"));
			selectQuery.addJoin( new Join( "DeclinedPatches" , "CustomGroup" ,  new String[]{ "GROUP_RESOURCE_ID" } , new String[]{ "RESOURCE_ID" } , Join.INNER_JOIN));
			selectQuery.addJoin( new Join( "DeclinedPatches" , "PMPatchLocation" ,  new String[]{ "PATCH_ID" } , new String[]{ "PATCHID" } , Join.INNER_JOIN));
			selectQuery.addJoin( new Join( "DeclinedPatches" , "Patch" ,  new String[]{ "PATCH_ID" } , new String[]{ "PATCHID" } , Join.INNER_JOIN ));
			selectQuery.addJoin( new Join( "DeclinedPatches" , "PMPatchType" ,  new String[]{ "PATCH_ID" } , new String[]{ "PATCHID" } , Join.INNER_JOIN ));
			selectQuery.addJoin( new Join( "Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" },
					Join.INNER_JOIN));
			selectQuery.addJoin( new Join( "Patch", "PMSeverity", new String[] { "SEVERITYID" }, new String[] { "SEVERITYID" },
					Join.INNER_JOIN));
			selectQuery.addJoin( new Join( "PMPatchType", "Platform", new String[] { "PLATFORM_ID" }, new String[] { "PLATFORM_ID" },
					Join.INNER_JOIN));
			selectQuery.addJoin( new Join( "Patch", "Vendor", new String[] { "VENDORID" }, new String[] { "VENDORID" }, Join.INNER_JOIN));
			// The AaaUser and DCDeclinedDescriptions joins are left joins here as well, matching
			// getMetaQuery.
			selectQuery.addJoin( new Join( "DeclinedPatches", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin( new Join( "Patch", "Family", new String[] { "FAMILYID" }, new String[] { "FAMILYID" }, Join.INNER_JOIN));
			selectQuery.addJoin( new Join( "DeclinedPatches", "DCDeclinedDescriptions", new String[] { "DESCRIPTION_ID" },
					new String[] { "DESCRIPTION_ID" }, Join.LEFT_JOIN));
	
			selectQuery.addSelectColumn( Column.getColumn( "Patch", "PATCHID", "Patch.PATCHID"));
			selectQuery.addSelectColumn( Column.getColumn( "Patch", "BULLETINID", "Patch.BULLETINID"));
			selectQuery.addSelectColumn( Column.getColumn( "Patch", "PATCHNAME", "Patch.PATCHNAME"));
			selectQuery.addSelectColumn( Column.getColumn( "Patch", "UNINSTALL_STATUS", "Patch.UNINSTALL_STATUS"));
			selectQuery.addSelectColumn( Column.getColumn( "PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
			selectQuery.addSelectColumn( Column.getColumn( "PatchDetails", "RELEASEDTIME", "PatchDetails.RELEASEDTIME"));
			selectQuery.addSelectColumn( Column.getColumn( "Patch", "SEVERITYID", "Patch.SEVERITYID"));
			selectQuery.addSelectColumn( Column.getColumn( "PMSeverity", "I18N", "PMSeverity.I18N"));
			selectQuery.addSelectColumn( Column.getColumn( "PMSeverity", "NAME", "PMSeverity.NAME"));
			selectQuery.addSelectColumn( Column.getColumn( "Platform", "PLATFORM_NAME", "Platform.PLATFORM_NAME"));
			selectQuery.addSelectColumn( Column.getColumn( "Vendor", "NAME", "Vendor.NAME"));
			selectQuery.addSelectColumn( Column.getColumn( "DeclinedPatches", "UPDATED_TIME", "DeclinedPatches.UPDATED_TIME"));
			selectQuery.addSelectColumn( Column.getColumn( "AaaUser", "FIRST_NAME", "AaaUser.FIRST_NAME"));
			selectQuery.addSelectColumn( Column.getColumn( "Family", "NAME", "Family.NAME"));
			selectQuery.addSelectColumn( Column.getColumn( "DCDeclinedDescriptions", "DESCRIPTION_MSG", "DCDeclinedDescriptions.DESCRIPTION_MSG"));
			// DESCRIPTION_ID is selected here but not in getMetaQuery.
			selectQuery.addSelectColumn( Column.getColumn( "DCDeclinedDescriptions", "DESCRIPTION_ID", "DCDeclinedDescriptions.DESCRIPTION_ID"));
		}
		catch(Exception e){
			logger.log( Level.SEVERE , "Error While forming reference query: {0}" , new Object[]{e} );
			return null;
		}
		return selectQuery;
		
	}
	/**
	 * Reads a value from the view configuration and passes it as customViewId to getSelectQuery.
	 * It returns whatever that builds, which is null for users without the required role.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		// The value is taken by column index 2 of the first ACTableViewConfig row.
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
		SelectQuery query = getSelectQuery(customViewId, viewCtx);
		return query;
	}
	/**
	 * Adds search criteria, the Installed count column and sort order to the meta query, then
	 * defers to the inherited setCriteria. Any exception is logged, and the inherited call is then
	 * skipped.
	 */
	@Override
	public void setCriteria(SelectQuery metaQuery, ViewContext viewCtx) {

		try {
			HttpServletRequest request = viewCtx.getRequest();
			// _SB holds the sort column and _SO holds the sort order from the request.
			String columnName = request.getParameter("_SB");
			String sortOrder = request.getParameter("_SO");
			
			boolean isAsc=false;
			// The base query is taken back out of the meta query and wrapped again under the name
			// baseQuery, so joins built on subQueryTable line up with the meta query's existing
			// references.
			SelectQuery baseQuery = getBaseQueryFromMetaQuery(metaQuery);
			DerivedTable subQueryTable = new DerivedTable( "baseQuery" , baseQuery );

			// From the request, only A or ASC counts as ascending; a missing or other value sorts
			// descending.
			if ((sortOrder != null) && (sortOrder.equals("A") || sortOrder.equals("ASC"))) {
				isAsc=true;
			}
			// Search criteria are applied only when both SEARCH_COLUMN and SEARCH_VALUE are
			// present and non-empty.
			if (viewCtx.getRequest().getParameter("SEARCH_COLUMN") != null
					&& viewCtx.getRequest().getParameter("SEARCH_COLUMN").length() > 0) {
				if (viewCtx.getRequest().getParameter("SEARCH_VALUE") != null
						&& viewCtx.getRequest().getParameter("SEARCH_VALUE").length() > 0) {
						setSearchCriteria(metaQuery, viewCtx);
				}
			}
			SelectQuery patchInstalledCountQuery = getInstalledCountQuery();
			String patchInstalledCountQueryAlias = "patchInstalledCount";
			DerivedTable resourceInfoTable = new DerivedTable(patchInstalledCountQueryAlias, patchInstalledCountQuery);

			// The Installed value is 0 when the left-joined count is null and the count itself
			// otherwise. For example, a patch with no counted rows has no patchInstalledCount
			// match and shows 0, while a patch with 4 shows 4.
			CaseExpression caseExpression = new CaseExpression("Installed");
			Criteria countZeroCri = new Criteria(Column.getColumn("patchInstalledCount", "count"), null, QueryConstants.EQUAL);
			Column nonCompliant = Column.createFunction("DUMMY_COL", new Object[]
					{ new Integer(0) });
			nonCompliant.setDataType("INTEGER");
			caseExpression.addWhen(countZeroCri, nonCompliant);
			Column colName = new Column("patchInstalledCount", "count");
			colName.setType(Types.INTEGER);
			caseExpression.elseVal(colName);

			caseExpression.setType(Types.INTEGER);

			// With no _SB parameter, the sort column and order come from columns 13 and 14 of the
			// view configuration. Here a null order counts as ascending, unlike the request case.
			if (columnName == null) {
				Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
				columnName = (String) tableRow.get(13);
				
				Row sortOrdertableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
				sortOrder =  (String) sortOrdertableRow.get(14);
				
				if (sortOrder == null || sortOrder.equals("A") || sortOrder.equals("ASC")){
					isAsc = true;
				}
			}

			// Sorting by Installed needs the value inside the base query, so the case expression
			// and the count join are added there, joined on the real DeclinedPatches.PATCH_ID
			// column. The outer query then selects and sorts baseQuery.Installed.
			if (columnName != null && columnName.equalsIgnoreCase("Installed")) {
				baseQuery.addSelectColumn(caseExpression);
				baseQuery.addJoin(new Join(Table.getTable("DeclinedPatches"), resourceInfoTable,
						new String[] { "PATCH_ID" }, new String[] { "daps.PATCH_ID" }, Join.LEFT_JOIN));
				// Exports skip the sort inside the base query, but the outer sort on Installed is
				// still added.
				if (request.getParameter("isExport") == null
						|| !String.valueOf(request.getParameter("isExport")).equals("true")) {
					baseQuery.addSortColumn(new SortColumn(caseExpression, isAsc));
				}
				metaQuery.addSelectColumn(Column.getColumn("baseQuery", "Installed", "Installed"));
				metaQuery.addSortColumn(new SortColumn(Column.getColumn("baseQuery", "Installed", "Installed"), isAsc));
			} else {
				// For every other sort column, the count is computed on the outer query by joining
				// the derived table's DeclinedPatches.PATCH_ID alias to the counts' daps.PATCH_ID.
				metaQuery.addSelectColumn(caseExpression);
				metaQuery.addJoin(new Join(subQueryTable, resourceInfoTable,
						new String[] { "DeclinedPatches.PATCH_ID" }, new String[] { "daps.PATCH_ID" }, Join.LEFT_JOIN));

				// The sort column must have the form Table.Column. Without a dot, or with a null
				// name, this line and the next index throw, and the catch block logs the error and
				// skips super.setCriteria.
				String[] columnDetails = columnName.split("\\.");
				GroupByClause groupByClause = baseQuery.getGroupByClause();
				// The base query gets its own sort only when it has no group-by clause and the
				// request is not an export. The outer sort is left to setColumnSort.
				if (groupByClause == null) {
					Column sc = new Column(columnDetails[0], columnDetails[1], columnDetails[0] + "." + columnDetails[1]);

					if (request.getParameter("isExport") == null
							|| !String.valueOf(request.getParameter("isExport")).equals("true")) {
						baseQuery.addSortColumn(new SortColumn(sc, isAsc));
					}
				}
				setColumnSort(metaQuery, viewCtx);
			}

			// The inherited setCriteria runs last, after the joins and columns above are in place.
			super.setCriteria(metaQuery, viewCtx);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error While Set Criteria: {0}", new Object[] { e });
		}
	}
}
