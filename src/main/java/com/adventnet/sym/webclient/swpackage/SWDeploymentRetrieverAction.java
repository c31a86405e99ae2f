/*
 * Builds and filters the query behind several software package list views, choosing by the view's
 * unique id. getSelectQuery adds left-joined derived tables for package-to-patch links,
 * auto-update-enabled software and package creation summaries, along with the aliased columns the
 * views read. setCriteria then replaces the query's criteria from request parameters for the
 * automated, upgrade, status and application details views. The SWPatchPkgCreationSummary columns
 * that setCriteria filters on come from the join that getSelectQuery adds for the same views. An
 * Exception while setting criteria is logged, and the superclass's setCriteria runs afterwards
 * either way.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SWDeploymentRetrieverAction extends DCViewRetrieverAction
{ 
	private static Logger out =  Logger.getLogger("SWDeploymentLogger");
	/**
	 * Compared against both package platform ids and automated_status values in setCriteria.
	 */
	public static final int LINUX=3;
	public static final int HOW_TO_DOC=3;
	/**
	 * Starts from the superclass query and only adds joins and columns, so views other than the
	 * three named below come back unchanged.
	 */
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception
	   {
	      SelectQuery query = super.getSelectQuery(customViewId,viewCtx);
	      
	        // Only the automated and status views get the package name and state columns; the
	        // upgrade view does not.
	        if(viewCtx.getUniqueId().equalsIgnoreCase("AutomatedPackagesView") || viewCtx.getUniqueId().equalsIgnoreCase("PackagesStatusView")) {
	        	
	        	// Subquery of package-to-patch links whose package has a PACKAGE_STATE other than
	        	// 2, carrying the package name and state. The derived table keeps the
	        	// SWPackageToPatchRel name, so its columns are referenced under that name.
	        	SelectQuery selectCustPatchStatus = new SelectQueryImpl(Table.getTable("SWPackageToPatchRel"));
	        	Join subQJoin1 = new Join("SWPackageToPatchRel", "SWPackage", new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, Join.LEFT_JOIN);
	        	selectCustPatchStatus.addJoin(subQJoin1);
	        	Criteria notDeleted = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"),2, QueryConstants.NOT_EQUAL);
	        	selectCustPatchStatus.setCriteria(notDeleted);
            	selectCustPatchStatus.addSelectColumn(Column.getColumn("SWPackageToPatchRel", "*"));
	        	selectCustPatchStatus.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_NAME"));
	        	selectCustPatchStatus.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_STATE"));
	        	DerivedTable dtab = new DerivedTable("SWPackageToPatchRel", selectCustPatchStatus);
	        	
	        	// The left join on PATCHID keeps every PackageExtn row even when no matching
	        	// package exists; the added columns are then null.
	        	Join custPatchStausJoin = new Join(Table.getTable("PackageExtn"), dtab, new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.LEFT_JOIN);
	        	query.addJoin(custPatchStausJoin);
	        	// The third argument is the alias the view reads, so the column is exposed as
	        	// SWPackage.PACKAGE_NAME even though it comes from the derived table.
	        	query.addSelectColumn(Column.getColumn(dtab.getTableName(), "PACKAGE_NAME", "SWPackage.PACKAGE_NAME"));
	        	query.addSelectColumn(Column.getColumn(dtab.getTableName(), "PACKAGE_STATE", "SWPackage.PACKAGE_STATE"));
	        }
	        // This block also covers the upgrade view, so all three views get the auto-update and
	        // creation-summary columns.
	        if(viewCtx.getUniqueId().equalsIgnoreCase("AutomatedPackagesView") || viewCtx.getUniqueId().equalsIgnoreCase("UpgradeAutomatedPackagesView")
	        		|| viewCtx.getUniqueId().equalsIgnoreCase("PackagesStatusView")) {
	            SelectQuery autoUpdateEnabledSwQuery = new SelectQueryImpl(Table.getTable("AutoUpdateEnabledSW"));
	            autoUpdateEnabledSwQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "SOFTWARE_ID"));
	            DerivedTable deriviedTable = new DerivedTable("AutoUpdateEnabledSW", autoUpdateEnabledSwQuery);

	            // Because this is a left join, a non-null AutoUpdateEnabledSW.SOFTWARE_ID in a row
	            // means that software has an AutoUpdateEnabledSW entry.
	            Join join = new Join(Table.getTable("Software"), deriviedTable, new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.LEFT_JOIN);
	            query.addJoin(join);
	            

	            query.addSelectColumn(Column.getColumn(deriviedTable.getTableName(), "SOFTWARE_ID", "AutoUpdateEnabledSW.SOFTWARE_ID"));
	            
	            // Creation summary per patch, left-joined on PATCHID, so patches with no summary
	            // row carry null statuses. setCriteria tests CREATION_STATUS for null in the
	            // upgrade view and for the Stat:3 status filter.
	            SelectQuery patchPkgCreationSummaryQuery = new SelectQueryImpl(Table.getTable("SWPatchPkgCreationSummary"));
	            patchPkgCreationSummaryQuery.addSelectColumn(Column.getColumn("SWPatchPkgCreationSummary", "PATCHID"));
	            patchPkgCreationSummaryQuery.addSelectColumn(Column.getColumn("SWPatchPkgCreationSummary", "DOWNLOAD_STATUS"));
	            patchPkgCreationSummaryQuery.addSelectColumn(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"));
	            patchPkgCreationSummaryQuery.addSelectColumn(Column.getColumn("SWPatchPkgCreationSummary", "REMARKS"));
	            DerivedTable creationSummaryTable = new DerivedTable("SWPatchPkgCreationSummary", patchPkgCreationSummaryQuery);
	             
	            Join creationSummaryJoin =  new Join(Table.getTable("PackageExtn"), creationSummaryTable, new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN);
	            query.addJoin(creationSummaryJoin);
	            

	            query.addSelectColumn(Column.getColumn(creationSummaryTable.getTableName(), "DOWNLOAD_STATUS", "SWPatchPkgCreationSummary.DOWNLOAD_STATUS"));
	            query.addSelectColumn(Column.getColumn(creationSummaryTable.getTableName(), "CREATION_STATUS", "SWPatchPkgCreationSummary.CREATION_STATUS"));
	            query.addSelectColumn(Column.getColumn(creationSummaryTable.getTableName(), "REMARKS", "SWPatchPkgCreationSummary.REMARKS"));
	            
	        }
	        return query;
	   }
	   /**
	    * Rebuilds the criteria for four view ids, replacing whatever the query held rather than
	    * adding to it, then passes the query to the superclass. The status view is matched with a
	    * case-sensitive contains, so any id containing PackagesStatusView goes there. The other
	    * ids are compared in full, ignoring case.
	    */
	   public void setCriteria ( SelectQuery selectQuery , ViewContext viewCtx  ) {
	      HttpServletRequest request = viewCtx.getRequest();
	      try{
	    	  
    	    	String viewName = viewCtx.getUniqueId();
	    		ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
    	    	if(viewName.equalsIgnoreCase("AutomatedPackagesView") || viewName.equalsIgnoreCase("UpgradeAutomatedPackagesView")){
    	    		/**
    	    		 * Automated package views, including the upgrade view
    	    		 **/
    	    		String vendor = request.getParameter("filterParam");
    	    		String status = request.getParameter("statusFilter");
    	    		String platformFilter = request.getParameter("platformFilter");
    	    		
    	    		// Base filter that both automated views start from: SHOW_IN_TEMPLATE_MANUAL
    	    		// must be 0 or 2.
    	    		Criteria finalCrit = new Criteria(Column.getColumn("PackageExtn", "SHOW_IN_TEMPLATE_MANUAL"),new Integer[]{0,2} , QueryConstants.IN);
    	    	
    	    		// The vendor is echoed to the request as filterParamSw even when it is All.
    	    		// Only a specific vendor adds the name match, together with IS_AUTOMATED true.
    	    		if(vendor != null){
    	    			request.setAttribute("filterParamSw", vendor);
    	    			if(!vendor.equalsIgnoreCase("All")){
    	    			Criteria vendorCriteria=new Criteria(Column.getColumn("Vendor", "NAME"), vendor, QueryConstants.EQUAL);
    	    			vendorCriteria=vendorCriteria.and(new Criteria(Column.getColumn("PackageExtn", "IS_AUTOMATED"), true, QueryConstants.EQUAL));
    	    			finalCrit = finalCrit.and(vendorCriteria);
    	    			}
    	    		}
    	    		
	    	    
    	    		// Always applied in these two views: PMPatchType STATUS 0, Patch PackageStatus
    	    		// 2 or 3, and ISSUPERCEDED 0.
    	    		Criteria statusCri =new Criteria(Column.getColumn("PMPatchType", "STATUS"), 0, QueryConstants.EQUAL);
    	    		Criteria pkgStatus = new Criteria(Column.getColumn("Patch", "PackageStatus"),new Integer[]{2,3}, QueryConstants.IN);
    	    		Criteria sbidCri =  new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
    	    		
    	    		finalCrit = finalCrit.and(statusCri.and(pkgStatus.and(sbidCri)));
    	    		// The upgrade view keeps rows whose CREATION_STATUS is not 0 or is null. The
    	    		// null test is needed because the summary is left-joined, and in SQL a
    	    		// not-equal comparison against null alone would drop rows that have no
    	    		// summary.
    	    		if(viewName.equalsIgnoreCase("UpgradeAutomatedPackagesView")){
    	    			Criteria pkgCreationSummaryCri1 = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), 0, QueryConstants.NOT_EQUAL);
    	    			Criteria pkgCreationSummaryCri2 = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), null, QueryConstants.EQUAL);
    	    			
    	    			finalCrit=finalCrit.and(pkgCreationSummaryCri1.or(pkgCreationSummaryCri2));
    	    		}
    	    		// Flavor ids 1, 2, 4 and 8 are always allowed. 32 is added only when the
    	    		// customer is neither MSP nor SAS, which matches the check on platform filter
    	    		// 32 below.
    	    		if(viewName.equalsIgnoreCase("AutomatedPackagesView")){
    	    			ArrayList flavorList = new ArrayList();
    	    			    flavorList.add(1);
							flavorList.add(2);
							flavorList.add(4);
							flavorList.add(8);
							if(!CustomerInfoUtil.getInstance().isMSP() && !CustomerInfoUtil.isSAS()){
								flavorList.add(32);
							}
						  Criteria flavourCri = new Criteria(Column.getColumn("PatchToFlavor", "FLAVORID"), flavorList.toArray(), QueryConstants.IN);
						  finalCrit = finalCrit.and(flavourCri); 
					  }
	    	    		
    	    		// Sets the base criteria now. The later setCriteria call replaces it with a
    	    		// version that also holds the status, platform and period filters. If one of
    	    		// those steps throws, the query keeps this base.
    	    		selectQuery.setCriteria(finalCrit);
    	    		if(status != null && !"all".equalsIgnoreCase(status)){
    	    			Criteria statusCrit = null;
    	    			Integer automated_status = 1;
    	    			// statusFilter has the form prefix:id. Type:3 keeps AUTOMATED_STATUS 3,
    	    			// and any other Type:n excludes it. Stat:3 keeps rows with a null
    	    			// CREATION_STATUS that are not AUTOMATED_STATUS 3. Any other value, such
    	    			// as Stat:1, matches CREATION_STATUS to the id together with
    	    			// AUTOMATED_STATUS 1. A value without a colon throws when env[1] is read;
    	    			// the catch below logs it and the base criteria stay in place.
    	    			String env[] = status.split(":");
    	    			String typeStr = env[0];
    	    			String typeId = env[1];
    	    			if(typeStr.equals("Type")){    	    				
        	    			if(typeId.equals("3")){
        	    				statusCrit = new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), 3, QueryConstants.EQUAL);
        	    			}
        	    			else{
        	    				statusCrit = new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), 3, QueryConstants.NOT_EQUAL);
        	    			}
        	    		}   
        	    			else if(typeStr.equals("Stat") && typeId.equals("3")){ 
        	    				statusCrit = new Criteria(Column.getColumn("SWPatchPkgCreationSummary","CREATION_STATUS"),null,QueryConstants.EQUAL,false);
        	    				statusCrit = statusCrit.and(new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), 3, QueryConstants.NOT_EQUAL));     				
        	    				}
        	    			else
        	    			{
    	    				statusCrit = new Criteria(Column.getColumn("SWPatchPkgCreationSummary","CREATION_STATUS"),typeId,QueryConstants.EQUAL);
    	    				statusCrit = statusCrit.and(new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"),automated_status,QueryConstants.EQUAL));
        	    			}
    	    			// Every branch above assigns statusCrit, so this test always passes once
    	    			// the branches run.
    	    			if(statusCrit != null){
    	    				finalCrit = finalCrit.and(statusCrit);
    	    			}
    	    		}

    	    		// Values 4 and 8, and 32 when the customer is neither MSP nor SAS, filter on
    	    		// PLATFORM_ID equal to LINUX (3) plus a matching Flavor FLAVORID. For 32 under
    	    		// MSP or SAS, no platform filter is added. Any other value is parsed as the
    	    		// PLATFORM_ID itself, and a non-numeric one throws NumberFormatException,
    	    		// which the catch below logs.
    	    		if(platformFilter != null && (!"all".equalsIgnoreCase(platformFilter))){
    	    			if(platformFilter.equals("4") || platformFilter.equals("8")){
    	    				Criteria platFormCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), LINUX, QueryConstants.EQUAL);
    	    				Criteria flavorCrit = new Criteria(Column.getColumn("Flavor", "FLAVORID"), platformFilter, QueryConstants.EQUAL);
    	    				finalCrit = finalCrit.and(flavorCrit.and(platFormCrit));
    	    			}
    	    			else if(platformFilter.equals("32")){
    	    				if(!CustomerInfoUtil.getInstance().isMSP() && !CustomerInfoUtil.isSAS()){
    	    					Criteria platFormCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), LINUX, QueryConstants.EQUAL);
    	    					Criteria flavorCrit = new Criteria(Column.getColumn("Flavor", "FLAVORID"), platformFilter, QueryConstants.EQUAL);
    	    					finalCrit = finalCrit.and(flavorCrit.and(platFormCrit));
    	    				}
    	    			}
    	    			else{
    	    				Criteria platFormCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), Integer.parseInt(platformFilter), QueryConstants.EQUAL);
	    					finalCrit = finalCrit.and(platFormCrit);
    	    			}
    	    			
    	    		}
    	    		
    	    		// periodFilter is a day count measured back from today to local midnight. For
    	    		// example, 7 on a Thursday afternoon gives the previous Thursday at 00:00:00.
    	    		String period= request.getParameter("periodFilter");
    	    		Criteria periodCrit = null;
    	    		if(period!=null && !"all".equalsIgnoreCase(period)){
    	    			    Calendar cal = Calendar.getInstance();
    	    				int noOfDays = Integer.parseInt(period);
    	    				noOfDays = noOfDays * -1;
    	    				Date today = new Date();
    	    				cal.setTime(today);
    	    				cal.add(Calendar.DATE, noOfDays); 
    	    				cal.set(Calendar.HOUR_OF_DAY, 0);
    	    				cal.set(Calendar.MINUTE, 0);
    	    				cal.set(Calendar.SECOND, 0); 
    	    				// The milliseconds of the current time are still in the calendar, so
    	    				// dividing and multiplying by 1000 drops them. The resulting instant
    	    				// is the lower bound for SUPPORTEDTIME.
    	    				long filter=(cal.getTime().getTime()/1000)*1000;
    	    				periodCrit= new Criteria(Column.getColumn("PatchDetails", "SUPPORTEDTIME"),new Long(filter), QueryConstants.GREATER_EQUAL);
    	    		}
    	    		// Skipped when periodFilter is missing or all, which leaves finalCrit as built
    	    		// above.
    	    		if(periodCrit!=null)
    	    	    	finalCrit=finalCrit.and(periodCrit);
    	    		// Replaces the base criteria set earlier with the full combination.
    	    		selectQuery.setCriteria(finalCrit);
    	    		
    	    	}
    	    	else if(viewName.contains("PackagesStatusView")){
    	    		// packageID is a comma-separated list of PATCHID values; for example, 12,15
    	    		// gives PATCHID IN (12, 15). A missing parameter throws on split, and the
    	    		// catch only logs it.
    	    		String packIDList = request.getParameter("packageID");
    	    		String[] packID = packIDList.split(",");
    	    		Criteria statusCriteria=new Criteria(Column.getColumn("PackageExtn", "PATCHID"), packID, QueryConstants.IN);
    	    		selectQuery.setCriteria(statusCriteria);
    	    		
    	    	}
    	    	else if(viewName.equalsIgnoreCase("ApplicationDetailsView")){
    	    		if(request.getParameter("packageID")!=null){
    	    			// Both parameters are parsed as numbers. A missing or non-numeric
    	    			// automated_status throws, which the catch below logs before any criteria
    	    			// are set for this view.
    	    			long packageID =Long.parseLong(request.getParameter("packageID"));
    	    			int automatedStatus = Integer.parseInt(request.getParameter("automated_status"));
    	    			int platformId = SWPackageUtil.getInstance().getPlatformType(packageID);
    	    			Criteria detailsCri = new Criteria(Column.getColumn("PackageExtn", "PATCHID"), packageID, QueryConstants.EQUAL);
    	    			// The LANGUAGEID 0-or-1 filter is added only when neither the package's
    	    			// looked-up platform nor the automated_status parameter equals LINUX (3).
    	    			if(!(platformId == LINUX) && !(automatedStatus == LINUX)){
	    	    			Criteria langcriteria = new Criteria(Column.getColumn("PatchExecutableFile","LANGUAGEID"), new Integer[]{0,1},QueryConstants.IN);
	    	    			detailsCri =detailsCri.and(langcriteria);
    	    			}
    	    			selectQuery.setCriteria(detailsCri);
    	    		}  
    	    		// DISTINCT is set for this view whether or not packageID was given.
    	    		selectQuery.setDistinct(true);
 
    	    	}
    	    
	      }catch( Exception ex ) {
	        // Exceptions are logged with their stack trace and not rethrown, so execution
	        // continues to the superclass call with whatever criteria were set before the failure.
	        out.log(Level.WARNING, "Exception Occurred while setting criteria for Software Retriever action",ex);
	      }
	      // Runs last, after any view-specific criteria have been set on the query, including when
	      // setting them failed.
	      super.setCriteria(selectQuery,viewCtx);
	   }

}
