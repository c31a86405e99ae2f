/*
 * Narrows the rows of several software package table views using request parameters. For
 * AutomatedPackagesView only, getSelectQuery adds a package-name column taken from a derived
 * table. setCriteria then chooses one branch by the view's unique id and builds a Criteria from
 * parameters such as packageID, groupResourceID and the filter parameters. Several branches also
 * store request attributes such as filterParamSw, isMacEnabled and trimColumn while they parse
 * those parameters.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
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
import com.adventnet.sym.server.util.ModifyMCColumnTrimUtils;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSIInventoryRetrieverAction extends DCTableRetrieverAction{

	/**
	 * Uses the shared logger named SWDeploymentLogger rather than a per-class logger.
	 */
	private static Logger out = Logger.getLogger("SWDeploymentLogger");
    /**
     * Compared in setCriteria with both the package's platform type and the request's
     * automated_status value.
     */
    public static final int LINUX			=	3;	
    public static final int HOW_TO_DOC	=	0x03;

    @Override
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		// Starts from the framework's query for the view, so the join below is added on top of its
		// tables.
		SelectQuery query = super.getSelectQuery(customViewId, viewCtx);
		// Only this view gets the extra join; UpgradeAutomatedPackagesView shares its criteria
		// branch but not this column.
		if(viewCtx.getUniqueId().equalsIgnoreCase("AutomatedPackagesView") ){
			// The subquery pairs each package-to-patch row with the package's name, so the outer
			// query needs only one join to reach PACKAGE_NAME.
			SelectQuery selectCustPatchStatus=new SelectQueryImpl(Table.getTable("SWPackageToPatchRel"));
	        Join subQJoin1 = new Join("SWPackageToPatchRel","SWPackage",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},Join.LEFT_JOIN);
	        selectCustPatchStatus.addJoin(subQJoin1);
	        selectCustPatchStatus.addSelectColumn(Column.getColumn("SWPackageToPatchRel", "*"));
	        selectCustPatchStatus.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_NAME"));
	        // The derived table reuses the alias SWPackageToPatchRel, so outer columns name it
	        // exactly as if it were the base table.
	        DerivedTable dtab = new DerivedTable("SWPackageToPatchRel",selectCustPatchStatus);
	        // A left join keeps PackageExtn patches that have no package; for those, the name
	        // column comes back null.
	        Join custPatchStausJoin = new Join(Table.getTable("PackageExtn"),dtab, new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN);
	        query.addJoin(custPatchStausJoin);
	        // The alias SWPackage.PACKAGE_NAME lets the view read the value under the same key it
	        // would have as a direct SWPackage column.
	        query.addSelectColumn(Column.getColumn(dtab.getTableName(), "PACKAGE_NAME","SWPackage.PACKAGE_NAME"));
		}
	return query;
	}

	/**
	 * Any exception below is logged and rethrown, so super.setCriteria runs only when criteria
	 * setup completed.
	 */
	@Override
   public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
   {
	HttpServletRequest request = viewCtx.getRequest();
      try
      {
          String isLinuxSDEnabled = null;
          try{
        	// If the attribute is absent, toString throws and the catch only logs it. The value
        	// stays null, so the "false" check in the automated branch fails and Linux rows are
        	// not excluded.
        	isLinuxSDEnabled = request.getAttribute("isLinuxSDEnabled").toString();
         	 
          }
          catch(Exception e){
        	  out.log(Level.WARNING, "Linux SW Enabled property not found"+e.toString());
          }
        String viewName = viewCtx.getUniqueId();
        // Read once for every view, but used only by the AssociatedConfigurationView branch.
        Long userID =ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
		if(viewName.equalsIgnoreCase("AssociatedConfigurationView"))
        {
			// A missing or non-numeric packageID makes parseLong throw, which leads to the
			// RuntimeException below.
			long packageID = Long.parseLong(request.getParameter("packageID"));
			Criteria configCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"),new Long(packageID),QueryConstants.EQUAL);
			configCri = configCri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"),0,QueryConstants.EQUAL));
			configCri = configCri.and(new Criteria(Column.getColumn("Collection","SHOW_IN_VIEW"),Boolean.TRUE,QueryConstants.EQUAL));
			// Users who lack Common_Write but hold RESTRICT_USER_TASKS see only collections mapped
			// to their own user id.
			if (!request.isUserInRole("Common_Write") && request.isUserInRole("RESTRICT_USER_TASKS") && userID != null) {
				configCri = configCri.and(new Criteria(Column.getColumn("DCUsersCollectionMapping","DC_USER_ID"),userID,QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(configCri);
		}		
        else if(viewName.equalsIgnoreCase("AssociatedGroupView"))
        {
			long packageID = Long.parseLong(request.getParameter("packageID"));
			Criteria configCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"),new Long(packageID),QueryConstants.EQUAL);
			selectQuery.setCriteria(configCri);
			// Distinct is set because the joins in this view can repeat a row for the same
			// package.
			selectQuery.setDistinct(true);
		}
		else if(viewName.equalsIgnoreCase("PublishedPackagesInGroupView") || viewName.equalsIgnoreCase("PublishedApprovalPkgInGroupView"))
        {
			long resID = Long.parseLong(request.getParameter("groupResourceID"));
			Criteria resCri = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"),new Long(resID),QueryConstants.EQUAL);
			selectQuery.setCriteria(resCri);
		}
        else if(viewName.equalsIgnoreCase("ApplicationDetailsView")||viewName.equalsIgnoreCase("PackageDetailsListView"))
        {
        	// Without packageID no criteria are set here, but the query is still made distinct.
        	if(request.getParameter("packageID") != null)
            {
                long packageID = Long.parseLong(request.getParameter("packageID"));
				// automated_status must be present and numeric whenever packageID is, or parseInt
				// throws.
				int automatedStatus = Integer.parseInt(request.getParameter("automated_status"));
				int platformId = SWPackageUtil.getInstance().getPlatformType(packageID);

				Criteria detailsCri = new Criteria(Column.getColumn("PackageExtn", "PATCHID"), new Long(packageID),QueryConstants.EQUAL);
				// The language filter (ids 0 and 1) applies only when neither the platform nor the
				// automated status equals LINUX. For example, platform 3 skips it, and so does
				// automated_status 3.
				if(platformId != LINUX && automatedStatus != LINUX){
					Criteria langcriteria= new Criteria(Column.getColumn("PatchExecutableFile", "LANGUAGEID"), new Integer[]{0,1}, QueryConstants.IN);
		            detailsCri = detailsCri.and(langcriteria);
		        }
		        selectQuery.setCriteria(detailsCri);
            }
		        selectQuery.setDistinct(true);
        }
		else if(viewName.contains("PackageCreationStatusView"))
		{
			String packIDList = request.getParameter("packageID");
			// A comma list such as "5,7" becomes {"5","7"}, and the IN criteria matches PATCHID
			// against those strings.
			String[] packID = packIDList.split(",");
			Criteria statusCriteria = new Criteria(Column.getColumn("PackageExtn", "PATCHID"),packID,QueryConstants.IN);
			selectQuery.setCriteria(statusCriteria);
		}
		else if(viewName.contains("PackagesStatusView"))
		{
			String packIDList = request.getParameter("packageID");
			String[] packID = packIDList.split(",");
			Criteria statusCriteria = new Criteria(Column.getColumn("PackageExtn", "PATCHID"),packID,QueryConstants.IN);
			selectQuery.setCriteria(statusCriteria);
		}
        else if(viewName.equalsIgnoreCase("AutomatedPackagesView") || viewName.equalsIgnoreCase("UpgradeAutomatedPackagesView"))
        {
			String vendor = request.getParameter("filterParam");
			String status = request.getParameter("statusFilter");
			String platformFilter = request.getParameter("platformFilter"); 
			// Every row in this branch must have SHOW_IN_TEMPLATE_MANUAL equal to 0 or 2. Each
			// later filter is ANDed onto this base.
			Criteria finalCrit = new Criteria(Column.getColumn("PackageExtn", "SHOW_IN_TEMPLATE_MANUAL"), new Integer[] {0,2},QueryConstants.IN);
			if(vendor != null) {
				// The raw vendor value is stored even when it is "All". Only a specific vendor
				// adds the name match, and that also requires IS_AUTOMATED true.
				request.setAttribute("filterParamSw",vendor);
				if(!vendor.equalsIgnoreCase("All")){
					Criteria vendorCriteria = new Criteria(Column.getColumn("Vendor", "NAME"),vendor, QueryConstants.EQUAL);
					vendorCriteria = vendorCriteria.and(new Criteria(Column.getColumn("PackageExtn", "IS_AUTOMATED"),Boolean.TRUE,QueryConstants.EQUAL));
					finalCrit = finalCrit.and(vendorCriteria);
				}

			}

			// Only the exact string "false" hides platform 3 and flavors 8 and 4. A null or any
			// other value leaves them visible.
			if("false".equals(isLinuxSDEnabled)) {
				Criteria platFormCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), 3, QueryConstants.NOT_EQUAL);
				Criteria flavorCrit1 = new Criteria(Column.getColumn("Flavor", "FLAVORID"), 8, QueryConstants.NOT_EQUAL);
				Criteria flavorCrit2 = new Criteria(Column.getColumn("Flavor", "FLAVORID"), 4, QueryConstants.NOT_EQUAL);
				finalCrit = finalCrit.and(platFormCrit.and(flavorCrit1.and(flavorCrit2)));
			}
			// These three conditions always apply: patch type status 0, PackageStatus 2 or 3, and
			// ISSUPERCEDED 0.
			Criteria statusCri = new Criteria(Column.getColumn("PMPatchType", "STATUS"), 0, QueryConstants.EQUAL);
			Criteria pkgStatus = new Criteria(Column.getColumn("Patch", "PackageStatus"), new Integer[]{2,3}, QueryConstants.IN);
			Criteria sbidCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
			finalCrit = finalCrit.and(statusCri.and(pkgStatus.and(sbidCri)));
			if(viewName.equalsIgnoreCase("UpgradeAutomatedPackagesView")){
				// In the upgrade view, rows with any creation status other than 0 are kept, and so
				// are rows with no creation status.
				Criteria pkgCreationSummaryCri1 = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), 0, QueryConstants.NOT_EQUAL);
				Criteria pkgCreationSummaryCri2= new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), null, QueryConstants.EQUAL);
				finalCrit = finalCrit.and(pkgCreationSummaryCri1.or(pkgCreationSummaryCri2));
			}
			if(status != null && !"all".equalsIgnoreCase(status)){
				Criteria statusCrit = null;
				Integer automated_status = 1;
				// The status filter has the form "kind:id". For example, "Type:3" splits into
				// "Type" and "3". A value without a colon makes env[1] throw.
				String env[] = status.split(":");

				String typeStr = env[0];
				String typeId = env[1];
				if(typeStr.equals("Type")){
					if(typeId.equals("3")){
						// The third argument is a raw comparator code, so the two Type cases
						// compare AUTOMATED_STATUS with 3 using codes 0 and 1 respectively.
						statusCrit = new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), 3,0);
					}else {
						statusCrit = new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), 3,1);
					}
				}
				else if(typeStr.equals("Stat") && typeId.equals("3")){
					// "Stat:3" matches rows with no creation summary status, combined with the
					// same comparator-1 test on AUTOMATED_STATUS against 3.
					statusCrit = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), null,QueryConstants.EQUAL,false); 
					statusCrit = statusCrit.and(new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), 3,1));
				}
				else {
					// Any other form, such as "Stat:2", matches that creation status string
					// together with AUTOMATED_STATUS equal to 1.
					statusCrit = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), typeId,QueryConstants.EQUAL); 
					statusCrit = statusCrit.and(new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), automated_status,QueryConstants.EQUAL));
				}
				if(statusCrit != null){
					finalCrit = finalCrit.and(statusCrit);
				}
			}
			if((platformFilter != null) && (!"all".equalsIgnoreCase(platformFilter))){
				// Flavors 4 and 8 are matched by flavor id and restricted to platform 3. Any other
				// value is parsed as a platform id, so a non-numeric value throws.
				if(platformFilter.equals("4") || platformFilter.equals("8")){
					Criteria platFormCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), 3, QueryConstants.EQUAL);
					Criteria flavorCrit = new Criteria(Column.getColumn("Flavor", "FLAVORID"),platformFilter, QueryConstants.EQUAL);
					finalCrit = finalCrit.and(flavorCrit.and(platFormCrit));
				}
				else{
					Criteria platFormCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"),Integer.parseInt(platformFilter), QueryConstants.EQUAL);
					finalCrit = finalCrit.and(platFormCrit);
				}
			}
			String period = request.getParameter("periodFilter");
			Criteria periodCrit = null;
			if((period != null) && (!"all".equalsIgnoreCase(period))) {
				Calendar cal 		= Calendar.getInstance();				// Today's Calendar
				// The period is a count of days back. For "7", the calendar moves back 7 days and
				// is reset to midnight.
				int noOfDays  = Integer.parseInt(period);
				noOfDays =  -1 * noOfDays ;
				final Date today = new Date();
				cal.setTime(today);
				cal.add(Calendar.DATE, noOfDays);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				// The date is formatted as yyyy-MM-dd and then turned into a long in the user's
				// time zone. Rows qualify when SUPPORTEDTIME is on or after that start of day.
				String strDate = formatter.format(cal.getTime());
				Long startDate = DateTimeUtil.dateInLonginUserTimeZone(strDate,"yyyy-MM-dd");
				periodCrit = new Criteria(Column.getColumn("PatchDetails","SUPPORTEDTIME"),startDate,QueryConstants.GREATER_EQUAL);
			}
			if(periodCrit != null){
				finalCrit = finalCrit.and(periodCrit);
			}
			selectQuery.setCriteria(finalCrit);
		}

		else
		{
                        String fl = request.getParameter("filterParam");
						String osFilter =  request.getParameter("osFilterParam");
                        String licenseFilter =  request.getParameter("licenseFilterParam");
                        Criteria c = null;
			Integer filterParam = null;
			Criteria finalCrit = null;
                        if(fl != null)
                        {
				 // Integer.decode accepts decimal or hex, so "8" and "0x08" give the same value.
				 filterParam = Integer.decode(fl);
				 String isMacEnabled = request.getParameter("isMacEnabled");
				 request.setAttribute("isMacEnabled" , isMacEnabled);
				// Only types 1, 2, 3, 4 and 8 are stored as filterParamSw, and only
				// MSIRepositoryView turns them into a PACKAGE_TYPE criteria.
				if(filterParam.intValue() == 0x01 || filterParam.intValue() == 0x02 || filterParam.intValue() == 0x03 || filterParam.intValue() == 0x04 || filterParam.intValue() == 0x08 )
				{
                                    request.setAttribute("filterParamSw",fl);
					if(viewName.equalsIgnoreCase("MSIRepositoryView"))
					{
                                            c = new Criteria(Column.getColumn("SWPackage", "PACKAGE_TYPE"), filterParam, QueryConstants.EQUAL);
					}

				}
			}

						Criteria crit = null;
						if(osFilter != null){
							Integer osFilterParam = Integer.decode(osFilter);
							request.setAttribute("osfilterParamSw",osFilter);
							// Any osFilterParam, even one outside 1 to 3, sets isMacEnabled to
							// "true" and overwrites the value copied from the request above.
							request.setAttribute("isMacEnabled" , "true");
							if(osFilterParam.intValue()== 0x01 || osFilterParam.intValue()== 0x02 || osFilterParam.intValue()== 0x03){
								request.setAttribute("isMacEnabled" , "true");
								if(viewName.equalsIgnoreCase("MSIRepositoryView")){
									crit = new Criteria(Column.getColumn("SWPackage", "OS_PLATFORM"), osFilterParam, QueryConstants.EQUAL);
								}
							}
						}
						Criteria liccrit = null;
                        if(licenseFilter != null)
                        {
							// Works like the OS filter: license types 1 and 2 filter only
							// MSIRepositoryView, and any license value forces isMacEnabled to
							// "true".
							Integer licenseFilterParam = Integer.decode(licenseFilter);
							request.setAttribute("licenseFilterParamSw",licenseFilter);
							request.setAttribute("isMacEnabled" , "true");
							if(licenseFilterParam.intValue()== 0x01 || licenseFilterParam.intValue()== 0x02)
							{
								request.setAttribute("isMacEnabled" , "true");
								if(viewName.equalsIgnoreCase("MSIRepositoryView"))
								{
									liccrit = new Criteria(Column.getColumn("SWPkgLicenseDetails", "PACKAGE_LICENSE_TYPE"), licenseFilterParam, QueryConstants.EQUAL);
								}
							}
						}
		                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		                Criteria customerRelNullCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"), null,QueryConstants.NOT_EQUAL);
		                Criteria packageCustomerRelCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL);
		                Criteria templatePackageCriteria = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), Boolean.TRUE,QueryConstants.EQUAL);
		                Criteria sharingPackageCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), Boolean.TRUE,QueryConstants.EQUAL);
		                Criteria userCustomerRelCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL);
		                // A package is visible if it was created from a template, or it is linked
		                // to the current customer, or it is shared with all customers and the
		                // login user is mapped to this customer.
		                Criteria customerCriteria =
		                    templatePackageCriteria.
		                        or(customerRelNullCriteria.and(packageCustomerRelCriteria)).
		                            or(sharingPackageCriteria.and(userCustomerRelCriteria));

	                    if(viewName.equalsIgnoreCase("MSIRepositoryView")){
	                    	// For MSIRepositoryView, the thread-local flag is set because the
	                    	// customer criteria above already limits the rows by customer.
	                    	CustomerInfoThreadLocal.setSkipCustomerFilter(Boolean.TRUE.toString());
	                    }

			// Each optional filter is ANDed in front of the customer criteria, so a row must pass
			// every filter that was given.
			if(c != null){
				customerCriteria = c.and(customerCriteria);
			}
			if(crit != null){
				customerCriteria = crit.and(customerCriteria);
			}
			if(liccrit != null){
				customerCriteria = liccrit.and(customerCriteria);
			}
			selectQuery.setCriteria(customerCriteria);
                        selectQuery.setDistinct(Boolean.TRUE);
                    }
			// This sits outside the branches, but MSIRepositoryView only ever reaches the final
			// else, so trimColumn follows that branch's criteria.
			if(viewName.equalsIgnoreCase("MSIRepositoryView"))
			{
				ModifyMCColumnTrimUtils.getInstance().globalViewTrim("MSIRepositoryView");
				boolean trimColumn = ModifyMCColumnTrimUtils.getInstance().getViewColumnTrimStatus("MSIRepositoryView");
				request.setAttribute("trimColumn", trimColumn);
			}

			

        }
        catch(Exception ex)
        {
			out.log(Level.WARNING, "Exception Occured while setting criteria ", ex);
			throw new RuntimeException(ex);
        }
       // This runs only when setup above completed.
       super.setCriteria(selectQuery , viewCtx);
   }
}
