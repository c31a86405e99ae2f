/*
 * Builds the database query behind several software-package list views, picking joins and filters
 * from the view's unique id and the request's parameters. getSelectQuery extends the parent's
 * query: for the repository and associated-software views it left-joins auto-update data.
 * setCriteria turns request parameters such as package type, OS, license, script and auto-update
 * flags into one combined Criteria scoped to the current customer, then hands the query to the
 * parent. The autoUpdateEnabled and policyId filters name AutoUpdateEnabledSW columns that only
 * getSelectQuery's join supplies, so the view ids checked in the two methods must stay in step.
 * Any exception while building criteria is logged and replaced by a criteria that matches no rows.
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
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SWPackageRetrieverAction extends DCViewRetrieverAction {

	private static Logger out = Logger.getLogger("SWDeploymentLogger");

	/**
	 * Accepted filterParam values, compared directly with SWPackage.PACKAGE_TYPE; a value outside
	 * this set adds no package-type filter.
	 */
	public static final int MSI = 1;	
	public static final int EXE = 2;
	public static final int MAC = 3;
	public static final int UBUNTU = 4;
	public static final int DEBIAN = 8;
	public static final int REDHAT = 32;
	
	@Override
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		// The parent builds the base query for the view; joins and columns are only added on top
		// of it.
		SelectQuery query = super.getSelectQuery(customViewId, viewCtx);
			if (viewCtx.getUniqueId().equalsIgnoreCase("MSIRepositoryView")
					|| viewCtx.getUniqueId().equalsIgnoreCase("AssociatedSoftwareView")) {
				// The sub-select is wrapped as a derived table under the same name
				// "AutoUpdateEnabledSW", so criteria in setCriteria that name AutoUpdateEnabledSW
				// columns resolve against it.
				SelectQuery autoUpdateEnabledSwQuery = new SelectQueryImpl(Table.getTable("AutoUpdateEnabledSW"));
				autoUpdateEnabledSwQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "SOFTWARE_ID"));
				autoUpdateEnabledSwQuery.addSelectColumn(Column.getColumn("AutoUpdateEnabledSW", "POLICY_ID"));
				DerivedTable deriviedTable = new DerivedTable("AutoUpdateEnabledSW", autoUpdateEnabledSwQuery);

				// Both joins are LEFT joins, so packages with no auto-update row stay in the list
				// with null SOFTWARE_ID, POLICY_ID and POLICY_NAME. The policy join hangs off the
				// derived table, so it must be added after the first join.
				Join join = new Join(Table.getTable("PackageToSoftwareRel"), deriviedTable,
						new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.LEFT_JOIN);

				Join policyJoin = new Join(deriviedTable, Table.getTable("AutoUpdatePolicy"),
						new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.LEFT_JOIN);

				query.addJoin(join);
				query.addJoin(policyJoin);

				// Each column gets an alias of the form "Table.COLUMN", giving the view the same
				// keys whether the value is present or null.
				query.addSelectColumn(Column.getColumn(deriviedTable.getTableName(), "SOFTWARE_ID",
						"AutoUpdateEnabledSW.SOFTWARE_ID"));
				query.addSelectColumn(Column.getColumn(deriviedTable.getTableName(), "POLICY_ID",
						"AutoUpdateEnabledSW.POLICY_ID"));
				query.addSelectColumn(
						Column.getColumn("AutoUpdatePolicy", "POLICY_ID", "AutoUpdatePolicy.POLICY_ID"));
				query.addSelectColumn(
						Column.getColumn("AutoUpdatePolicy", "POLICY_NAME", "AutoUpdatePolicy.POLICY_NAME"));
			}

		return query;
	}


	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) 
	{
		// One try covers every branch, so a bad or missing numeric parameter in any view ends in
		// the catch below.
		HttpServletRequest request = viewCtx.getRequest();
		try
		{
			String viewName = viewCtx.getUniqueId();
			// This branch also serves HomePageMSIRepositoryView, but several filters inside it
			// apply only when the view is MSIRepositoryView or ArchivedPackagesView.
			if(viewName.equals("MSIRepositoryView") || viewName.equals("HomePageMSIRepositoryView")|| viewName.equals("ArchivedPackagesView"))
			{
				String fl = request.getParameter("filterParam"); 
				Criteria pkgTypeCri =null;
				Criteria finalCrit=null;
				if(fl != null)
				{		
					// Integer.decode accepts hex and octal forms, so "0x8" and "010" both give 8
					// and select DEBIAN. A non-numeric value throws, and the catch below sets a
					// criteria that matches no rows.
					Integer filterParam = Integer.decode(fl);
					String isMacEnabled = request.getParameter("isMacEnabled");
					// The raw isMacEnabled parameter is copied to the request first; the OS and
					// license filters below may overwrite it with "true".
					request.setAttribute("isMacEnabled", isMacEnabled);
					// A package-type criterion is made only for the main repository view. For
					// example, filterParam=4 on ArchivedPackagesView passes decoding but adds no
					// filter.
					if((filterParam == MSI || filterParam == EXE 
							|| filterParam == MAC || filterParam == UBUNTU 
							|| filterParam == DEBIAN || filterParam == REDHAT) &&  viewName.equalsIgnoreCase("MSIRepositoryView"))
					{
						pkgTypeCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_TYPE"), filterParam , QueryConstants.EQUAL);					
					}
				}			
				Criteria scriptCrit=null;
				String scriptId = request.getParameter("scriptId");
				if(scriptId!=null)
				{
					// Parsed before the joins are added, so a non-numeric scriptId throws before
					// any script joins reach the query.
					Long scriId = Long.parseLong(scriptId);
					// The inner joins chain package to pre/post config, to config data, to script
					// file config, so only packages tied to some script remain. Distinct is set
					// because one package can have several matching config rows.
					selectQuery.addJoin(new Join("SWPackage","SWPkgPrePostConfigRel", new String[] {"PACKAGE_ID"},
							new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));
					selectQuery.addJoin(new Join("SWPkgPrePostConfigRel","ConfigData", new String[] {"CONFIG_DATA_ID"},
							new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
					selectQuery.addJoin(new Join("ConfigData", "ScriptFileConfig", new String[] {"CONFIG_DATA_ID"}, 
							new String[] {"CONFIG_DATA_ID"}, Join.INNER_JOIN));  
					scriptCrit = new Criteria(new Column("ScriptFileConfig", "SCRIPT_ID"), scriId, QueryConstants.EQUAL);
					selectQuery.setDistinct(true);
				}
				String osFilter = request.getParameter("osFilterParam");			
				Criteria osCri =null;
				if(osFilter != null)
				{
					// Any decodable OS value sets isMacEnabled to "true", but only 1, 2 or 3
					// become an OS_PLATFORM criterion, and only on the repository or archive view.
					// For example, osFilterParam=4 changes the attribute but not the rows.
					Integer osFilterParam = Integer.decode(osFilter);
					request.setAttribute("osfilterParamSw",osFilter);
					request.setAttribute("isMacEnabled","true");
					if(osFilterParam == 1 || osFilterParam == 2 || osFilterParam == 3){
						request.setAttribute("isMacEnabled", "true");
						if(viewName.equalsIgnoreCase("MSIRepositoryView") || viewName.equals("ArchivedPackagesView")) 
							osCri = new Criteria(Column.getColumn("SWPackage", "OS_PLATFORM"), osFilterParam , QueryConstants.EQUAL);							
					}							
				}
				String licenseFilter = request.getParameter("licenseFilterParam");
				Criteria liccrit =null;
				if(licenseFilter != null)
				{
					// License types 1 and 2 are the only ones turned into a criterion, and only on
					// MSIRepositoryView.
					Integer licenseFilterParam = Integer.decode(licenseFilter);
					if(licenseFilterParam == 1 || licenseFilterParam == 2 ){
						request.setAttribute("isMacEnabled", "true");
						if(viewName.equalsIgnoreCase("MSIRepositoryView") )
							liccrit = new Criteria(Column.getColumn("SWPkgLicenseDetails", "PACKAGE_LICENSE_TYPE"), licenseFilterParam , QueryConstants.EQUAL);							
					}							
				}	
				String autoUpdateFilter = request.getParameter("autoUpdateEnabled");
				Criteria autoUpdateCriteria = null;
				if(autoUpdateFilter!=null){
					// The criterion tests SOFTWARE_ID against null, so it separates packages with
					// an auto-update row from those without. Any value other than "false" keeps
					// packages that have the row, and "false" negates it to keep those without.
					autoUpdateCriteria = new Criteria(Column.getColumn("AutoUpdateEnabledSW", "SOFTWARE_ID"), null, QueryConstants.NOT_EQUAL);
					if(autoUpdateFilter.equalsIgnoreCase("false")) {autoUpdateCriteria = autoUpdateCriteria.negate();}
				}
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				Criteria customerRelNullCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"), null, QueryConstants.NOT_EQUAL);
				Criteria packageCustomerRelCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
				Criteria templatePackageCriteria = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), true, QueryConstants.EQUAL);
				Criteria sharingPackageCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), true, QueryConstants.EQUAL);
				Criteria userCustomerRelCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
				// A package passes if it was created from a template, or is linked to the current
				// customer, or is shared with all customers while the user is mapped to that
				// customer. For example, a template package passes for every customer.
				Criteria customerCriteria =	templatePackageCriteria.or((customerRelNullCriteria.and(packageCustomerRelCriteria))).or(sharingPackageCriteria.and(userCustomerRelCriteria));

				if(viewName.equals("MSIRepositoryView") || viewName.equals("ArchivedPackagesView")){
					String viewType = request.getParameter("packagesViewByUser");
					viewType = (viewType == null) ? "globalView" : viewType;
					// In "myView" the rows are further limited to packages related to the
					// logged-in user; a missing parameter defaults to the global view with no user
					// filter.
					if(viewType.equalsIgnoreCase("myView")){
						Criteria viewTypeCriteria = new Criteria(Column.getColumn("SWPackageToDCUserRel", "DC_USER_ID"), ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(), QueryConstants.EQUAL);
						customerCriteria = customerCriteria.and(viewTypeCriteria);
					}
				}

				// Archived view requires PACKAGE_STATE 1; the other two views in this branch
				// require 0.
				if(viewName.equalsIgnoreCase("ArchivedPackagesView"))
				{
					Criteria archivedPackageCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"),Integer.valueOf(1), QueryConstants.EQUAL);
					customerCriteria = customerCriteria.and( archivedPackageCri);
				}
				else
				{
					Criteria alivePackageCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"),Integer.valueOf(0), QueryConstants.EQUAL);
					customerCriteria = customerCriteria.and(alivePackageCri);
				}

				String manualPackageFilter = request.getParameter("manualPackage");
				if(manualPackageFilter != null)
					if(manualPackageFilter.equalsIgnoreCase("true")){
						// The template test is negated and put in front of the customer criteria,
						// so template packages drop out even though the OR above would admit them.
						templatePackageCriteria = templatePackageCriteria.negate();
						customerCriteria = templatePackageCriteria.and(customerCriteria);
					}

				String showUnpublishedPackages = request.getParameter("showUnpublishedPackages");
				if(showUnpublishedPackages != null &&  showUnpublishedPackages.equalsIgnoreCase(Boolean.TRUE.toString())){
					// A LEFT join plus a null CONFIG_DATA_ID keeps packages with no publish
					// configuration row, limited to OS_PLATFORM 1 or 2.
					selectQuery.addJoin(new Join("SWPackage", "SWPublishPkgConfig", new String[]{"PACKAGE_ID"}, new String[]{"PUBLISH_PACKAGE_ID"}, Join.LEFT_JOIN));
					Criteria unPublishedPkgCriteria = new Criteria(Column.getColumn("SWPublishPkgConfig", "CONFIG_DATA_ID"), null, QueryConstants.EQUAL);
					unPublishedPkgCriteria = unPublishedPkgCriteria.and(new Criteria(new Column("SWPackage", "OS_PLATFORM"), new Integer[]{1,2}, QueryConstants.IN));
					customerCriteria = unPublishedPkgCriteria.and(customerCriteria);
				}

				String showUnusedPackages = request.getParameter("showUnusedPackages");
				if(showUnusedPackages != null && showUnusedPackages.equalsIgnoreCase(Boolean.TRUE.toString())){
					// The INNER join keeps only published packages; the LEFT join to usage reports
					// with a null report id then keeps those with no usage rows, again for
					// OS_PLATFORM 1 or 2.
					selectQuery.addJoin(new Join("SWPackage", "SWPublishPkgConfig", new String[]{"PACKAGE_ID"}, new String[]{"PUBLISH_PACKAGE_ID"}, Join.INNER_JOIN));
					selectQuery.addJoin(new Join("SWPublishPkgConfig", "SSPUsageReport", new String[]{"PUBLISH_PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));
					Criteria unUsedPkgCriteria = new Criteria(Column.getColumn("SSPUsageReport", "SSP_USAGE_REPORT_ID"), null, QueryConstants.EQUAL);
					unUsedPkgCriteria = unUsedPkgCriteria.and(new Criteria(Column.getColumn("SWPackage", "OS_PLATFORM"), new Integer[]{1,2}, QueryConstants.IN));
					customerCriteria = unUsedPkgCriteria.and(customerCriteria);
				}
				// These two views carry their own customer scoping in customerCriteria, so the
				// thread-local flag is set before the parent's setCriteria runs.
				if(viewName.equals("MSIRepositoryView") || viewName.equals("ArchivedPackagesView"))
					CustomerInfoThreadLocal.setSkipCustomerFilter(Boolean.TRUE.toString());
				
				// Each optional filter is ANDed in front of the accumulated criteria; a null
				// filter means its parameter was absent or out of range and adds nothing.
				if(pkgTypeCri!= null)
					customerCriteria = pkgTypeCri.and(customerCriteria);
				if(osCri!=null)
					customerCriteria = osCri.and(customerCriteria);
				if(liccrit!=null)
					customerCriteria = liccrit.and(customerCriteria);
				if(autoUpdateCriteria!=null)
					customerCriteria = autoUpdateCriteria.and(customerCriteria);
				if(scriptCrit!=null)
					customerCriteria = scriptCrit.and(customerCriteria);

				selectQuery.setCriteria(customerCriteria);
				selectQuery.setDistinct(Boolean.TRUE);
			}			
			else if(viewName.equalsIgnoreCase("AssociatedConfigurationView"))
			{
				// Looked up before the packageID parse, so it is fetched even when the parse
				// fails.
				Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
				// A missing packageID makes parseLong throw; the catch logs it and sets a
				// criteria that matches no rows.
				long packageID = Long.parseLong(request.getParameter("packageID"));
				Criteria configCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
				// Only collections in state 0 that are shown in views are listed.
				configCri = configCri.and( new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
				configCri = configCri.and( new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), Boolean.TRUE, QueryConstants.EQUAL));
				// The per-user restriction applies only when the user lacks Common_Write, has
				// RESTRICT_USER_TASKS and has a known user id; otherwise every user's collections
				// for the package are shown.
				if(!request.isUserInRole("Common_Write"))
				{
					if(request.isUserInRole("RESTRICT_USER_TASKS"))
					{
						if(userID!=null){
							configCri = configCri.and(new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL));
						}
					}
				}
				selectQuery.setCriteria(configCri);
				selectQuery.setDistinct(Boolean.TRUE);
			}
			else if(viewName.equalsIgnoreCase("AssociatedTrashView"))
			{
				Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
				long packageID = Long.parseLong(request.getParameter("packageID"));
				Criteria configCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
				// Same rules as the configuration view, except collections must be in state 3.
				configCri = configCri.and( new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(3), QueryConstants.EQUAL));
				configCri = configCri.and( new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), Boolean.TRUE, QueryConstants.EQUAL));				if(!request.isUserInRole("Common_Write"))
				{
					if(request.isUserInRole("RESTRICT_USER_TASKS"))
					{
						if(userID!=null){
							configCri = configCri.and(new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL));
						}
					}
				}
				selectQuery.setCriteria(configCri);
				selectQuery.setDistinct(Boolean.TRUE);
			}
			else if(viewName.equalsIgnoreCase("AssociatedGroupView"))
			{
				long packageID = Long.parseLong(request.getParameter("packageID"));
				Criteria configCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
				selectQuery.setCriteria(configCri);
				selectQuery.setDistinct(true);
				Long loginID = SYMClientUtil.getLoginId(request);
				Long userID =  SYMConfigUtil.getUserID(request);
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				// Scope details go on the request before the scoped custom groups are read below.
				SWPublishTRAction.setscopeDetails(loginID, userID, request);
				boolean isAllManagedComputerUser=DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
				// Users without the All_Managed_Computer role see only groups in their scoped
				// derived table; users with that role get no extra join.
				if(!isAllManagedComputerUser){
					DerivedTable derivedTable = SWPublishTRAction.scopedCG(loginID,customerId);
					selectQuery.addJoin(new Join(Table.getTable("CustomGroup"), derivedTable,
							new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, 2));
				}
			}
			else if(viewName.equals("AssociatedSoftwareView")){
				// Without policyId this branch sets no criteria, so the query keeps whatever
				// criteria it already had.
				if(request.getParameter("policyId") != null){
					long policyId = Long.parseLong(request.getParameter("policyId"));
					// Filters on the derived AutoUpdateEnabledSW table that getSelectQuery joins
					// for this view, and keeps only packages in state 0.
					Criteria policyCriteria = new Criteria(Column.getColumn("AutoUpdateEnabledSW", "POLICY_ID"), policyId, QueryConstants.EQUAL);
					Criteria alivePackageCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"),Integer.valueOf(0), QueryConstants.EQUAL);
					policyCriteria = policyCriteria.and(alivePackageCri);
					selectQuery.setCriteria(policyCriteria);
					selectQuery.setDistinct(Boolean.TRUE);
				}
			}
		}
		catch (Exception ex)
		{
			// Joins added before a throw stay on the query, a criteria matching no rows is set,
			// and super.setCriteria below still runs.
			out.log(Level.WARNING, "Exception Occured while setting criteria ",ex);
			selectQuery.setCriteria(new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), null, QueryConstants.EQUAL));
		}

		// Runs on every path, including views that match no branch above, so the parent's own
		// criteria handling always follows.
		super.setCriteria(selectQuery, viewCtx);
	}

}
