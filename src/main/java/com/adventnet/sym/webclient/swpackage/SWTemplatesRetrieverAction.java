/*
 * Extends a base view retriever so that the package creation status view gets extra columns and a
 * row filter. For that view only, getSelectQuery takes the parent's query and adds three LEFT
 * JOINs to derived tables: package name per patch, auto-update policy per software, and package
 * creation summary per patch. setCriteria then limits the rows to the patch IDs passed in the
 * request's packageID parameter, before handing the query on to the parent.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SWTemplatesRetrieverAction extends DCViewRetrieverAction {
    /**
     * Shared logger, used only to report failures while building the criteria.
     */
    private static Logger out = Logger.getLogger("SWDeploymentLogger");

    /**
     * Views other than the status view get the parent's query unchanged; the match is
     * case-insensitive.
     */
    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception{
		SelectQuery query = super.getSelectQuery(customViewId, viewCtx);
		if (viewCtx.getUniqueId().equalsIgnoreCase("PackageCreationStatusView")) {
			/*
			 * This is to include the PACKAGE_NAME column from SWPackage table, inorder to display the package creation status in the UI
			 */
			SelectQuery selectCustPatchStatus = new SelectQueryImpl(Table.getTable("SWPackageToPatchRel"));
			// Left join, so a patch whose package row is missing still appears, with a null name.
			Join subQJoin1 = new Join("SWPackageToPatchRel", "SWPackage", new String[] { "PACKAGE_ID" },
					new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN);
			selectCustPatchStatus.addJoin(subQJoin1);
			selectCustPatchStatus.addSelectColumn(Column.getColumn("SWPackageToPatchRel", "*"));
			selectCustPatchStatus.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_NAME"));

			// The derived table takes the base table's name, so its columns are addressed through
			// that name. The outer join assumes the parent query already contains PackageExtn.
			DerivedTable dtab = new DerivedTable("SWPackageToPatchRel", selectCustPatchStatus);

			Join custPatchStausJoin = new Join(Table.getTable("PackageExtn"), dtab, new String[] { "PATCHID" },
					new String[] { "PATCHID" }, Join.LEFT_JOIN);
			query.addJoin(custPatchStausJoin);

			// The alias keeps the SWPackage-qualified name, so the UI can read the column as if it
			// came straight from SWPackage.
			query.addSelectColumn(Column.getColumn(dtab.getTableName(), "PACKAGE_NAME", "SWPackage.PACKAGE_NAME"));
			
			/*
			 * This is to include the SOFTWARE_ID column from AutoUpdateEnabledSW table, inorder to display the enable auto update info in the UI
			 */
			SelectQuery autoUpdateEnabledSwQuery	= new SelectQueryImpl(Table.getTable("AutoUpdateEnabledSW"));
			// Each enabled software row gets its policy name through POLICY_ID; a missing policy
			// yields a null name.
			Join policyJoin							= new Join(Table.getTable("AutoUpdateEnabledSW"),Table.getTable("AutoUpdatePolicy"),new String[] {"POLICY_ID"}, new String[] { "POLICY_ID" },Join.LEFT_JOIN);
			autoUpdateEnabledSwQuery.addJoin(policyJoin);
			autoUpdateEnabledSwQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "SOFTWARE_ID"));
			autoUpdateEnabledSwQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "POLICY_ID"));
			autoUpdateEnabledSwQuery.addSelectColumn(Column.getColumn("AutoUpdatePolicy", "POLICY_NAME"));
			
			DerivedTable deriviedTable = new DerivedTable("AutoUpdateEnabledSW", autoUpdateEnabledSwQuery);

			// Joined from Software, so the parent query must already include that table. Software
			// without an auto-update entry keeps null policy columns.
			Join join = new Join(Table.getTable("Software"), deriviedTable, new String[] { "SOFTWARE_ID" },
					new String[] { "SOFTWARE_ID" }, Join.LEFT_JOIN);
			query.addJoin(join);

			query.addSelectColumn(Column.getColumn(deriviedTable.getTableName(), "SOFTWARE_ID", "AutoUpdateEnabledSW.SOFTWARE_ID"));
			query.addSelectColumn(Column.getColumn(deriviedTable.getTableName(), "POLICY_ID", "AutoUpdateEnabledSW.POLICY_ID"));
			query.addSelectColumn(Column.getColumn(deriviedTable.getTableName(), "POLICY_NAME", "AutoUpdatePolicy.POLICY_NAME"));

			/*
			 * This is to include the REMARKS CREATION_STATUS DOWNLOAD_STATUS column from SWPatchPkgCreationSummary table, inorder to display
			 * the software package creation error information in the UI
			 */

			SelectQuery patchPkgCreationSummaryQuery = new SelectQueryImpl(Table.getTable("SWPatchPkgCreationSummary"));
			patchPkgCreationSummaryQuery.addSelectColumn(Column.getColumn("SWPatchPkgCreationSummary", "PATCHID"));
			patchPkgCreationSummaryQuery.addSelectColumn(Column.getColumn("SWPatchPkgCreationSummary", "DOWNLOAD_STATUS"));
			patchPkgCreationSummaryQuery.addSelectColumn(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"));
			patchPkgCreationSummaryQuery.addSelectColumn(Column.getColumn("SWPatchPkgCreationSummary", "REMARKS"));

			// Like the other two, this join is a LEFT JOIN on PATCHID. Patches with no summary row
			// still show, with null status and remarks.
			DerivedTable creationSummaryTable = new DerivedTable("SWPatchPkgCreationSummary", patchPkgCreationSummaryQuery);

			Join creationSummaryJoin = new Join(Table.getTable("PackageExtn"), creationSummaryTable,
					new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.LEFT_JOIN);
			query.addJoin(creationSummaryJoin);

			query.addSelectColumn(
					Column.getColumn(creationSummaryTable.getTableName(), "DOWNLOAD_STATUS", "SWPatchPkgCreationSummary.DOWNLOAD_STATUS"));
			query.addSelectColumn(
					Column.getColumn(creationSummaryTable.getTableName(), "CREATION_STATUS", "SWPatchPkgCreationSummary.CREATION_STATUS"));
			query.addSelectColumn(Column.getColumn(creationSummaryTable.getTableName(), "REMARKS", "SWPatchPkgCreationSummary.REMARKS"));
		}
		
		return query;	
    }
	 @Override
	     public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
	         HttpServletRequest request = viewCtx.getRequest();
	         try {
	        	 String viewName        = viewCtx.getUniqueId();
		         // The view is matched with contains and case-sensitively here, while
		         // getSelectQuery uses equalsIgnoreCase, so both checks must stay in step.
		         if (viewName.contains("PackageCreationStatusView")) {
		             String packIDList 	= request.getParameter("packageID");
		             // A packageID of "101,205" gives ["101","205"], and the criteria below
		             // becomes PATCHID IN (101, 205). If the parameter is absent, split throws,
		             // the catch logs it, and no criteria is set.
		             String[] packID 	= packIDList.split(",");
		             Criteria statusCriteria = new Criteria(Column.getColumn("PackageExtn", "PATCHID"), packID, QueryConstants.IN);
		             selectQuery.setCriteria(statusCriteria);
		         }
	         }
	            catch(Exception ex){
	            	// The failure is logged and not rethrown, so the view still loads.
	            	out.log(Level.WARNING,"Exception Occured while setting criteria ",ex);
	            }
	         // Runs whether or not the filter above was applied.
	         super.setCriteria(selectQuery, viewCtx);
	     }
}
