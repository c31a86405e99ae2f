/*
 * Builds the per-computer patch view query for a table view and applies request filters, user
 * scope, branch, deployment status and saved filter criteria to it. getSelectQuery builds an inner
 * query over ManagedComputer, Resource, Computer and OSFamily and wraps it as the derived table
 * "baseQuery". It then builds an outer meta query that left-joins detail tables to it, plus a
 * reference query with the same joins on plain tables, and hands both to the inherited
 * rearrangeJoins. setCriteria then pulls the inner query back out of the meta query and adds the
 * WHERE conditions. It adds Missing/Installed/Failed patch counts in one of two ways: counts
 * computed live from patch status rows when a patch-category filter is present
 * (addJoinsForPatchFilter), or counts read from stored per-resource count tables otherwise
 * (addJoinsForComputerFilter). getModelAsJSON echoes the active filter criteria back to the client
 * with remapped column IDs.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigConstants;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything here extends DCMetaQueryVRAction, which supplies the inherited query steps
 * (rearrangeJoins, getBaseQueryFromMetaQuery, setSearchCriteria, setColumnSort and the base
 * setCriteria) that the methods below call in a fixed order.
 */
public class SystemFilterViewController extends DCMetaQueryVRAction{
	
	private static final Logger logger = Logger.getLogger(SystemFilterViewController.class.getName());
	/**
	 * Builds the inner query, wraps it as "baseQuery", builds the meta query over it and the
	 * matching reference query, then lets rearrangeJoins produce the final form; customViewId is
	 * not used. When PatchFeatureFlags reports isVMPProfessional, the view is refused with a
	 * RuntimeException before any query is built.
	 */
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
	    if(PatchFeatureFlags.getInstance().isVMPProfessional()) {
	        throw new RuntimeException("You are not authorized to access the specified View.");
	    }	    
		SelectQuery metaQuery = null ;
		SelectQuery subQuery = getBaseQuery(viewCtx);
		DerivedTable subQueryTable = new DerivedTable("baseQuery",subQuery);
		metaQuery = getMetaQuery(subQueryTable);
		
		// The reference query joins the same tables under the same aliases as the meta query, but
		// directly rather than through the derived table, so the two can be handed to
		// rearrangeJoins side by side.
		SelectQuery referenceQuery = getReferenceQuery();
		
		// The custom computer columns go into both queries so that they stay aligned when
		// rearrangeJoins compares or swaps them.
		addComputerCustomColumn(referenceQuery,viewCtx);
		addComputerCustomColumn(metaQuery,viewCtx);
		
		// The caller's getCount value is saved, forced to "false" while rearrangeJoins runs, then
		// written back, lower-cased, or as "" if it was absent, so rearrangeJoins always sees
		// "false" here whatever the caller set.
		Object getCountViewCtxValue = viewCtx.getTransientState("getCount");
		String getCount = getCountViewCtxValue ==null ? "" : getCountViewCtxValue.toString().toLowerCase(Locale.ROOT);
		viewCtx.setTransientState("getCount","false");
		SelectQuery interChangedQuery = rearrangeJoins(metaQuery,referenceQuery,viewCtx);
		viewCtx.setTransientState("getCount",getCount);
		
		// A null result from rearrangeJoins means the meta query built above is used as it is.
		if (interChangedQuery != null) {
			metaQuery = interChangedQuery;
		}
		return metaQuery;
	}
	
	/**
	 * Adds every WHERE condition to the inner query that sits inside the given meta query, and the
	 * extra joins those conditions need. It chooses between the patch-filter path and the
	 * stored-count path, then applies column sort. Any exception is logged and rethrown as a
	 * RuntimeException, so a bad parameter such as a non-numeric branchId fails the whole view
	 * rather than returning partial results.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx)
	{
		HttpServletRequest request=viewCtx.getRequest();
		try
		{
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			SelectQuery subQuery = getBaseQueryFromMetaQuery(selectQuery);
			Long loginID = SYMClientUtil.getLoginId(request);
			boolean allManagedComputer=DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
			boolean isPatchFilterApplied=false;
			JSONArray criteriaArray = null;
			boolean isSortApplied=false;
			Criteria productCriteria = null;
			// For MSP setups, the framework's per-customer filtering is switched off for this
			// thread through CustomerInfoThreadLocal. The CUSTOMER_ID test added below on alias r
			// does the customer scoping instead.
			if(CustomerInfoUtil.getInstance().isMSP())
			{
				CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			}
			
			// Every row must have m.MANAGED_STATUS equal to 61; the later conditions are ANDed
			// onto this one.
			Criteria condition=new Criteria(Column.getColumn("m", "MANAGED_STATUS"),Integer.valueOf(61),QueryConstants.EQUAL);
			//platform check
			Criteria platformCrit = new Criteria(Column.getColumn("computer","OS_PLATFORM"),new Integer[]{2,1},QueryConstants.IN);
			// OS_PLATFORM 3 is accepted only when the OSFamily flavor is in
			// PatchConstants.LINUX_FLAVORS and the processor architecture is in
			// ConfigConstants.LINUX_AMD. Platforms 1 and 2 are accepted with no further test.
			Criteria linuxCrit = new Criteria(Column.getColumn("computer","OS_PLATFORM"),3,QueryConstants.EQUAL);
			// To apply patch management to only specific linux flavours.
			linuxCrit = linuxCrit.and((new Criteria(Column.getColumn("OSFamily","OSFLAVOR_ID"),PatchConstants.LINUX_FLAVORS,QueryConstants.IN)));
			Criteria linuxArchCrit = new Criteria(Column.getColumn("computer","PROCESSOR_ARCHITECTURE"),ConfigConstants.LINUX_AMD,QueryConstants.IN);
			platformCrit = platformCrit.or(linuxCrit.and(linuxArchCrit));
			condition = condition.and(platformCrit);
			
			// When no customer ID is resolved, no customer condition is added and rows are not
			// limited by r.CUSTOMER_ID.
			if(customerID != null){
				Criteria customerCriteria = new Criteria(Column.getColumn("r", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
				condition = condition.and(customerCriteria);
			}
			String osCategory=request.getParameter("osCategory");
			String win10Version=request.getParameter("win10Version");
			String deploymentStatus=request.getParameter("deploymentStatus");
			// The osCategory and win10Version parameters become contains-style LIKE patterns. For
			// example, osCategory "Server" gives the pattern "*Server*" on computer.OS_NAME; empty
			// or absent values add nothing.
			if(osCategory!=null && !osCategory.equals("")){
				Criteria osCategoryCriteria = new Criteria(Column.getColumn("computer","OS_NAME"),'*'+osCategory+'*',QueryConstants.LIKE);
				condition= condition.and(osCategoryCriteria);
			}
			if(win10Version!=null && !win10Version.equals("")){
				Criteria win10VersionCriteria = new Criteria(Column.getColumn("computer","SERVICE_PACK"),'*'+win10Version+'*',QueryConstants.LIKE);
				condition= condition.and(win10VersionCriteria);
			}
			// The ResourceDeploymentStatus join is added only if the inner query does not already
			// list that table, so a second join of the same table is avoided. Only "failed"
			// (DEPLOY_STATUS_ID 206) and "rebootPending" (207) add a condition; any other
			// non-empty value adds the inner join but no status test.
			if(deploymentStatus!=null && !deploymentStatus.equals("")){
				Criteria deploymentStatusCriteria  = null;
				if(!subQuery.getTableList().contains(new Table("ResourceDeploymentStatus"))){
					subQuery.addJoin(new Join("ManagedComputer","ResourceDeploymentStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},"m","ResourceDeploymentStatus",Join.INNER_JOIN));
				}
				if(deploymentStatus.equals("failed")){
					deploymentStatusCriteria = new Criteria(new Column("ResourceDeploymentStatus","DEPLOY_STATUS_ID"),206,QueryConstants.EQUAL);
					condition= condition.and(deploymentStatusCriteria);
				}
				else if(deploymentStatus.equals("rebootPending")){
					deploymentStatusCriteria = new Criteria(new Column("ResourceDeploymentStatus","DEPLOY_STATUS_ID"),207,QueryConstants.EQUAL);
					condition= condition.and(deploymentStatusCriteria);
				}
			}
			String branchId=request.getParameter("branchId");
			// A branchId of "-1" or "" means no branch filter. Otherwise bmr and bod are
			// inner-joined and the rows are limited to that BRANCH_OFFICE_ID, and a non-numeric
			// value throws from Long.parseLong.
			if(branchId!=null && !branchId.equals("-1") && !branchId.equals("")){
				subQuery.addJoin(new Join("ManagedComputer","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},"m","bmr",Join.INNER_JOIN));
				subQuery.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},"bmr","bod",Join.INNER_JOIN));
				condition = condition.and(new Criteria(new Column("bod","BRANCH_OFFICE_ID"),Long.valueOf(Long.parseLong(branchId)),QueryConstants.EQUAL));
			}
						
			
			// Users without the All_Managed_Computer role see only computers that have a
			// UserResourceMapping row for their login ID. The login test sits in the join
			// condition itself, so unmapped computers drop out of the inner join.
			if(!allManagedComputer){
				Criteria joinCriteria = new Criteria(new Column("m","RESOURCE_ID"),new Column("UserResourceMapping","RESOURCE_ID"),QueryConstants.EQUAL);
				joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"),loginID,QueryConstants.EQUAL));
				subQuery.addJoin(new Join("ManagedComputer","m","UserResourceMapping","UserResourceMapping",joinCriteria,Join.INNER_JOIN));
			}
			String criteriaJSONString = request.getParameter("criteriaJSON");
			String dcViewFilterID=request.getParameter("dcViewFilterID");
			// A saved filter ID is looked up only when no criteriaJSON parameter came with the
			// request, so an explicit criteriaJSON always wins.
			if(dcViewFilterID != null && criteriaJSONString==null){
				criteriaJSONString =  String.valueOf(DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper());
			}
			// isPatchFilterApplied becomes true only when the criteria array holds an entry of the
			// "desktopcentral.common.patch" category; that choice selects the live-count path
			// below.
			if (criteriaJSONString != null) {
				
				JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
				criteriaArray = criteriaJSON.getJSONArray("criteria");
				isPatchFilterApplied = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "desktopcentral.common.patch","");			
			}
			
			String columnName = request.getParameter("_SB");
			String sortOrder = request.getParameter("_SO");
			// Without an explicit sort order, the sort column is taken from field index 13 of the
			// view's ACTableViewConfig row, even if _SB was sent.
			if(sortOrder == null){
				Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
				columnName = (String) tableRow.get(13);
			}
			// Each criteria entry is turned into a Criteria and sorted into one of three groups:
			// Product-table entries, patch-category entries and all other (system) entries. Inside
			// a group, each entry after the first is joined to what came before with that entry's
			// own logical operator. For example, A, then B with "or", then C with "and" gives (A
			// or B) and C.
			if(criteriaJSONString != null && isPatchFilterApplied){
				Criteria patchFilterCriteria = null;
				Criteria systemFilterCriteria = null;
				for(int i=0; i<criteriaArray.length();i++){
					String searchValue1 = null,searchValue2 = null;
					JSONObject json = criteriaArray.getJSONObject(i);
					DCViewFilterCriteria dc = DCViewFilterCriteria.dcViewFilterCriteriaMapper(json);
					List list = dc.getSearchValue();
					String columnID = String.valueOf(dc.getColumnID());
					String operator = dc.getLogicalOperator();
					String comparator = dc.getComparator();
					String customComparator = dc.getCustomComparator();
		    		
		    		JSONObject columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
		    		
		    		String columnAlias = columnDetails.getString("columnName");
		    		String tableAlias = columnDetails.getString("tableName");
		    		String category = columnDetails.getString("category");
		    		String dataType = columnDetails.getString("dataType");
		    		String displayName = columnDetails.getString("displayName");
		    		
		    		
		    		// For "between", the first two search values are kept apart as the two bounds.
		    		// Any other comparator joins all values with "$@$", so ["a","b","c"] becomes
		    		// "a$@$b$@$c" for the IN-style handling in getDCViewFilterCriteria.
		    		if(list!=null && !list.isEmpty()){
		    			searchValue1 = (String) list.get(0);
		    			if(comparator.equalsIgnoreCase("between")){
		    				searchValue2 = (String) list.get(1);
		    			}
		    			else {
							//to handle search values of 'in' comparator
							searchValue1 = (String) list.stream().collect(Collectors.joining("$@$"));
						}
		    		}
		    		
		    		// The psl STATUS_ID column is forced to the CHAR data type for criteria
		    		// building, whatever type the column details report.
		    		if(columnAlias.equalsIgnoreCase("STATUS_ID") && tableAlias.equalsIgnoreCase("psl")) {
		    			dataType = "CHAR";
		    		}
		    		
		    		CustomerInfoUtil.getInstance().getCustomerId();
	    			// When PATCH_APPROVAL is not enabled for the customer, cps columns get special
	    			// handling. STATUS_ID values are remapped, and UPDATED_TIME entries are
	    			// skipped entirely with continue, so they join no group.
	    			boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
	    			if(tableAlias.equalsIgnoreCase("cps") && !isManualApprovedEnabled){
	    				if(columnAlias.equalsIgnoreCase("STATUS_ID")){
	    					// Each value is checked in order: "null" becomes "-1", and "211"
	    					// becomes "null". For example, "null$@$211$@$5" becomes
	    					// "-1$@$null$@$5". A value turned into "-1" is not affected by the
	    					// second test.
	    					String[] values=searchValue1.split(Pattern.quote("$@$"));
	    					for(int j=0;j<values.length;j++) {
		    					if(values[j].equals("null")) {
		    						values[j]="-1";
		    					}
		    					if(values[j].equals("211")) {
		    						values[j]="null";
		    					}
	    					}
	    					searchValue1=String.join("$@$", values);
	    				}
	    				else if(columnAlias.equalsIgnoreCase("UPDATED_TIME")){
	    					continue;
	    				}
	    			}
	    			
	    				// The default Criteria comes from the column's type, table and column
	    				// aliases, comparator and search values. For the two display names checked
	    				// next, it may be replaced by a handler's own criteria.
	    				Criteria	criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableAlias, columnAlias, comparator, customComparator, searchValue1, searchValue2);
	    			// For these two display names, the handler class registered for the column ID
	    			// is loaded by reflection and built with its no-argument constructor. If no
	    			// handler is registered, the default criteria is kept.
	    			if(displayName.equalsIgnoreCase("dc.admin.cg.CG") || displayName.equalsIgnoreCase("dc.admin.dpo.computers_with_eol_os"))
					{
    			 
    					String handlerClass = DCViewFilterUtil.getInstance().getDCViewFilterHandler(Long.valueOf(columnID));
    			 
		    			if(handlerClass !=null ){
		    				DCViewFilterHandler dcViewFilterHandler = (DCViewFilterHandler) Class.forName(handlerClass).newInstance();
		    				criteria = dcViewFilterHandler.getDCViewFilterCriteria(dc);
		    			 }
					}
	    			
    				// The Product table is checked first, so a Product-table entry goes to
    				// productCriteria even when its category is the patch category.
    				if(tableAlias.equals("Product")){
		    			if(productCriteria==null){
		    				productCriteria=criteria;
		    			}
		    			else{
		    				if(operator.equalsIgnoreCase("and")) {
			    				productCriteria=productCriteria.and(criteria);
			    			}
			    			else {
			    				productCriteria=productCriteria.or(criteria);
			    			}
		    			}
		    		}
		    		else if(patchFilterCriteria==null && category.equalsIgnoreCase("desktopcentral.common.patch")){
		    			patchFilterCriteria = criteria ;
		    		}else if (systemFilterCriteria==null && !category.equalsIgnoreCase("desktopcentral.common.patch")){
		    			systemFilterCriteria = criteria;
		    		}
	    			else{
		    			if(operator.equalsIgnoreCase("and")) {
		    				if(category.equalsIgnoreCase("desktopcentral.common.patch")) {
			    				patchFilterCriteria=patchFilterCriteria.and(criteria);
		    				}else {
		    					systemFilterCriteria=systemFilterCriteria.and(criteria);
		    				}
		    			}
		    			else {
		    				if(category.equalsIgnoreCase("desktopcentral.common.patch")) {
			    				patchFilterCriteria=patchFilterCriteria.or(criteria);
		    				}else {
		    					systemFilterCriteria=systemFilterCriteria.or(criteria);
		    				}
		    			}
	    			}
	    				
				}						
				// Patch and product criteria are used inside the patchCount count subquery and not
				// in the outer WHERE. System criteria and the count test are ANDed onto condition
				// below.
				addJoinsForPatchFilter(selectQuery,subQuery,patchFilterCriteria,productCriteria,viewCtx);
				// The inherited setCriteria runs on the inner query and the criteria it leaves is
				// then cleared, so the inner query's WHERE is the condition built here, set a few
				// lines later.
				super.setCriteria(subQuery, viewCtx);				
				subQuery.setCriteria(null);
				condition = condition.and(systemFilterCriteria);
								
				Column missingColumn= Column.getColumn("patchCount", "subMissing");
				missingColumn.setDataType("INTEGER");
				Column installedColumn = Column.getColumn("patchCount", "subInstalled");
				installedColumn.setDataType("INTEGER");
				// The count columns are read by their subquery aliases from patchCount and typed
				// INTEGER. Rows are kept only when subMissing is greater than 0 or the
				// subInstalled test holds; a computer with no patchCount row has null counts and
				// fails the subMissing test.
				Criteria countCriteria = new Criteria(missingColumn,0,QueryConstants.GREATER_THAN);
				countCriteria = countCriteria.or( installedColumn,0,5);
				condition = condition.and(countCriteria);				
				
				subQuery.setCriteria(condition);
				// setSearchCriteria is applied to the outer meta query only after the inner
				// query's criteria is final.
				setSearchCriteria(selectQuery, viewCtx);	
			}else{
				// Sorting by Missing, Installed or Failed needs those columns inside the derived
				// table, which isSortApplied tells addJoinsForComputerFilter to do.
				if("Missing".equalsIgnoreCase(columnName) || "Installed".equalsIgnoreCase(columnName) || "Failed".equalsIgnoreCase(columnName)){
					isSortApplied=true;
				}
				// Here condition is set first and the inherited setCriteria runs after it, the
				// reverse of the patch-filter branch.
				addJoinsForComputerFilter(selectQuery,subQuery,isSortApplied);
				subQuery.setCriteria(condition);
				super.setCriteria(subQuery, viewCtx);
			}
			// Sorting is applied last, after every select column it may refer to has been added,
			// and the final SQL is logged at INFO.
			setColumnSort(selectQuery, viewCtx);
			logger.log(Level.INFO,"ByPatches View Query:"+RelationalAPI.getInstance().getSelectSQL(selectQuery));
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING,"Exception occured in ByPatches View Query formation :",e);
			throw new RuntimeException(e);
		}
	}
	/**
	 * The select column aliases such as "r.RESOURCE_ID" and "computer.os_platform" are the names
	 * the meta query uses to address these columns through the "baseQuery" derived table, so
	 * renaming one here breaks the joins and selects in getMetaQuery. The aliases m, r, computer
	 * and OSFamily are the ones setCriteria's conditions refer to.
	 */
	protected  SelectQuery getBaseQuery(ViewContext viewCtx) {
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ManagedComputer", "m"));
			try
			{
				subQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "m", "r",Join.INNER_JOIN));
				subQuery.addJoin(new Join(Table.getTable("Resource", "r"),Table.getTable("Computer", "computer"),new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
				subQuery.addJoin(new Join("Computer","OSFamily",new String[]{"OSFAMILY_ID"},new String[]{"OSFAMILY_ID"},"computer","OSFamily",Join.INNER_JOIN));
				subQuery.addSelectColumn (new Column("r", "RESOURCE_ID", "r.RESOURCE_ID"));
				subQuery.addSelectColumn (new Column("r", "CUSTOMER_ID", "r.CUSTOMER_ID"));
				subQuery.addSelectColumn (new Column("r", "NAME", "r.NAME"));
				subQuery.addSelectColumn (new Column("r", "DOMAIN_NETBIOS_NAME", "r.DOMAIN_NETBIOS_NAME"));
				subQuery.addSelectColumn (new Column("m", "RESOURCE_ID", "m.RESOURCE_ID"));
				subQuery.addSelectColumn (new Column("m", "FRIENDLY_NAME", "m.FRIENDLY_NAME"));
				subQuery.addSelectColumn (new Column("m", "MANAGED_STATUS", "m.MANAGED_STATUS"));
				subQuery.addSelectColumn (new Column("computer", "OS_PLATFORM", "computer.os_platform"));	
				subQuery.addSelectColumn (new Column("computer", "PROCESSOR_ARCHITECTURE", "Computer.PROCESSOR_ARCHITECTURE"));
				subQuery.addSelectColumn (new Column("OSFamily", "OSFLAVOR_ID", "OSFamily.OSFLAVOR_ID"));
			}catch(Exception e)
			{
				// A failure is only logged, and the partly built query is still returned.
				logger.log(Level.WARNING,"Exception occured in ByPatches View Query formation:",e);
			}
		return subQuery;	
	}

	/**
	 * Each detail table is joined on a base-query column alias, for example "r.RESOURCE_ID" to
	 * RESOURCE_ID. The bmr and bod joins are INNER, so computers with no branch membership row are
	 * dropped. All other joins are LEFT and keep computers that have no detail row.
	 * LiveStatusSettings is joined per customer, not per resource.
	 */
	protected  SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
		SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);
		try
		{
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("PatchMgmtOSInfo", "poi"),new String[]{"r.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("BranchMemberResourceRel", "bmr"),new String[]{"m.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"},"bmr", "bod",Join.INNER_JOIN));	
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("AgentContact", "ac"),new String[]{"r.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("ResourceMACIP", "rmip"),new String[]{"r.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));	
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("OSPlatformType", "opt"),new String[]{"computer.os_platform"}, new String[]{"OS_PLATFORM_ID"},Join.LEFT_JOIN));
			metaQuery.addJoin(new Join("PatchMgmtOSInfo","OSLanguage",new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"},"poi","osl",Join.LEFT_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("PatchClientScanStatus", "pcss"),new String[]{"r.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));	
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("ManagedComputerExtn", "mce"),new String[]{"r.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));	
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("ResourceLiveStatus"),new String[]{"r.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("LiveStatusSettings"),new String[]{"r.CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"},Join.LEFT_JOIN));	
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("PMResHealthStatus"),new String[]{"r.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("ResourceDeploymentStatus"),new String[]{"r.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("ResourceToRebootDetails"),new String[]{"r.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
			metaQuery.addJoin(new Join(baseQueryDtab, new Table("ADResource", "adr"),new String[]{"r.RESOURCE_ID"}, new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
			// Columns from the derived table are selected by the alias names given in getBaseQuery
			// and keep those same aliases in the result.
			metaQuery.addSelectColumn(new Column("baseQuery","r.RESOURCE_ID","r.RESOURCE_ID"));
			metaQuery.addSelectColumn(new Column("baseQuery","r.CUSTOMER_ID","r.CUSTOMER_ID"));
			metaQuery.addSelectColumn(new Column("baseQuery","r.NAME","r.NAME"));
			metaQuery.addSelectColumn(new Column("baseQuery","r.DOMAIN_NETBIOS_NAME","r.DOMAIN_NETBIOS_NAME"));
			metaQuery.addSelectColumn(new Column("baseQuery","m.FRIENDLY_NAME","m.FRIENDLY_NAME"));
			metaQuery.addSelectColumn(new Column("baseQuery","computer.os_platform","computer.os_platform"));
			metaQuery.addSelectColumn(new Column("baseQuery","Computer.PROCESSOR_ARCHITECTURE","Computer.PROCESSOR_ARCHITECTURE"));
			metaQuery.addSelectColumn(new Column("baseQuery","OSFamily.OSFLAVOR_ID","OSFamily.OSFLAVOR_ID"));
			metaQuery.addSelectColumn(new Column("poi","OS_NAME","poi.OS_NAME"));
			metaQuery.addSelectColumn(new Column("poi","SERVICE_PACK","poi.SERVICE_PACK"));
			metaQuery.addSelectColumn(new Column("bod","BRANCH_OFFICE_NAME","bod.BRANCH_OFFICE_NAME"));
			metaQuery.addSelectColumn(new Column("ac","LOGGED_ON_USERS","ac.LOGGED_ON_USERS"));
			metaQuery.addSelectColumn(new Column("ac","LAST_BOOTUP_TIME","ac.LAST_BOOTUP_TIME"));
			metaQuery.addSelectColumn(new Column("ac","LAST_CONTACT_TIME","ac.LAST_CONTACT_TIME"));
			metaQuery.addSelectColumn(new Column("ac","LAST_DS_CONTACT_TIME","ac.LAST_DS_CONTACT_TIME"));
			metaQuery.addSelectColumn(new Column("rmip","IP_ADDRESS","rmip.IP_ADDRESS"));	
			metaQuery.addSelectColumn(new Column("rmip","MAC_ADDRESS","rmip.MAC_ADDRESS"));	
			metaQuery.addSelectColumn(new Column("pcss","SCAN_STATUS_ID","pcss.SCAN_STATUS_ID"));	
			metaQuery.addSelectColumn(new Column("pcss","LAST_SCAN_TIME","pcss.LAST_SCAN_TIME"));	
			metaQuery.addSelectColumn(new Column("pcss","LAST_SUCCESSFUL_SCAN","pcss.LAST_SUCCESSFUL_SCAN"));
			metaQuery.addSelectColumn(new Column("pcss","REMARKS","pcss.REMARKS"));	
			metaQuery.addSelectColumn(new Column("pcss","REMARKS_ARGS","pcss.REMARKS_ARGS"));
			metaQuery.addSelectColumn(new Column("opt","OS_PLATFORM_NAME","opt.OS_PLATFORM_NAME"));
			metaQuery.addSelectColumn(new Column("osl","I18N","osl.I18N"));
			metaQuery.addSelectColumn(new Column("mce","OWNER","mce.OWNER"));
			metaQuery.addSelectColumn(new Column("mce","LOCATION","mce.LOCATION"));
			metaQuery.addSelectColumn(new Column("mce","SEARCH_TAG","mce.SEARCH_TAG"));
			metaQuery.addSelectColumn(new Column("mce","DESCRIPTION","mce.DESCRIPTION"));
			metaQuery.addSelectColumn(new Column("mce","OWNER_EMAIL_ID","mce.OWNER_EMAIL_ID"));
			metaQuery.addSelectColumn(new Column("ResourceLiveStatus","STATUS","ResourceLiveStatus.STATUS"));
			metaQuery.addSelectColumn(new Column("ResourceLiveStatus","STATUS_UPDATE_TIME","ResourceLiveStatus.STATUS_UPDATE_TIME"));
			metaQuery.addSelectColumn(new Column("LiveStatusSettings","LAST_SYNC_TIME","LiveStatusSettings.LAST_SYNC_TIME"));
			metaQuery.addSelectColumn(new Column("PMResHealthStatus","HEALTH_STATUS","PMResHealthStatus.HEALTH_STATUS"));
			metaQuery.addSelectColumn(new Column("ResourceDeploymentStatus","LAST_PATCHED_TIME","ResourceDeploymentStatus.LAST_PATCHED_TIME"));
			metaQuery.addSelectColumn(new Column("ResourceDeploymentStatus","DEPLOY_STATUS_ID","ResourceDeploymentStatus.DEPLOY_STATUS_ID"));
			metaQuery.addSelectColumn(new Column("ResourceToRebootDetails","REBOOT_REQ_STATUS","ResourceToRebootDetails.REBOOT_REQ_STATUS"));
			metaQuery.addSelectColumn(new Column("adr","DESCRIPTION","adr.DESCRIPTION"));			
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception occured in ByPatches View Query formation:",e);
		}
		return metaQuery;
	}
	/**
	 * Mirrors getMetaQuery with the same table aliases, join types and result column aliases, but
	 * joins the real tables directly from ManagedComputer. Columns added here must be added in
	 * getMetaQuery too, or the two queries stop matching. Failures are logged and the partial
	 * query is returned.
	 */
	protected  SelectQuery getReferenceQuery() {
			SelectQuery referenceQuery = new SelectQueryImpl(Table.getTable("ManagedComputer", "m"));
			try
			{
				referenceQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "m", "r",Join.INNER_JOIN));
				referenceQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "m", "computer",Join.INNER_JOIN));
				referenceQuery.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"},new String[]{"OSFAMILY_ID"}, "computer", "OSFamily",Join.INNER_JOIN));
				referenceQuery.addJoin(new Join("Resource", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "r", "poi",Join.LEFT_JOIN));
				referenceQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "m", "bmr",Join.INNER_JOIN));
				referenceQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"}, "bmr", "bod",Join.INNER_JOIN));
				referenceQuery.addJoin(new Join("Resource", "AgentContact", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "r", "ac",Join.LEFT_JOIN));
				referenceQuery.addJoin(new Join("Resource", "ResourceMACIP", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "r", "rmip",Join.LEFT_JOIN));
				referenceQuery.addJoin(new Join("Computer", "OSPlatformType", new String[]{"OS_PLATFORM"},new String[]{"OS_PLATFORM_ID"}, "computer", "opt",Join.LEFT_JOIN));
				referenceQuery.addJoin(new Join("PatchMgmtOSInfo","OSLanguage",new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"},"poi","osl",Join.LEFT_JOIN));
				referenceQuery.addJoin(new Join("Resource", "PatchClientScanStatus", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "r", "pcss",Join.LEFT_JOIN));
				referenceQuery.addJoin(new Join("Resource", "ManagedComputerExtn", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "r", "mce",Join.LEFT_JOIN));	
				referenceQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "r", "ResourceLiveStatus",Join.LEFT_JOIN));
				referenceQuery.addJoin(new Join("Resource", "LiveStatusSettings", new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},"r", "LiveStatusSettings",Join.LEFT_JOIN));
				referenceQuery.addJoin(new Join("Resource", "PMResHealthStatus", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "r", "PMResHealthStatus",Join.LEFT_JOIN));
				referenceQuery.addJoin(new Join("Resource", "ResourceDeploymentStatus", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "r", "ResourceDeploymentStatus",Join.LEFT_JOIN));
				referenceQuery.addJoin(new Join("Resource", "ResourceToRebootDetails", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "r", "ResourceToRebootDetails",Join.LEFT_JOIN));
				referenceQuery.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "r", "adr",Join.LEFT_JOIN));
				referenceQuery.addSelectColumn (new Column("r", "RESOURCE_ID", "r.RESOURCE_ID"));
				referenceQuery.addSelectColumn (new Column("r", "CUSTOMER_ID", "r.CUSTOMER_ID"));
				referenceQuery.addSelectColumn (new Column("r", "NAME", "r.NAME"));
				referenceQuery.addSelectColumn (new Column("r", "DOMAIN_NETBIOS_NAME", "r.DOMAIN_NETBIOS_NAME"));
				referenceQuery.addSelectColumn (new Column("m", "RESOURCE_ID", "m.RESOURCE_ID"));
				referenceQuery.addSelectColumn (new Column("m", "FRIENDLY_NAME", "m.FRIENDLY_NAME"));
				referenceQuery.addSelectColumn (new Column("m", "MANAGED_STATUS", "m.MANAGED_STATUS"));
				referenceQuery.addSelectColumn (new Column("poi","OS_NAME","poi.OS_NAME"));
				referenceQuery.addSelectColumn (new Column("poi","SERVICE_PACK","poi.SERVICE_PACK"));			
				referenceQuery.addSelectColumn (new Column("bod","BRANCH_OFFICE_NAME","bod.BRANCH_OFFICE_NAME"));
				referenceQuery.addSelectColumn (new Column("ac","LOGGED_ON_USERS","ac.LOGGED_ON_USERS"));
				referenceQuery.addSelectColumn (new Column("ac","LAST_BOOTUP_TIME","ac.LAST_BOOTUP_TIME"));
				referenceQuery.addSelectColumn (new Column("ac","LAST_CONTACT_TIME","ac.LAST_CONTACT_TIME"));
				referenceQuery.addSelectColumn (new Column("ac","LAST_DS_CONTACT_TIME","ac.LAST_DS_CONTACT_TIME"));
				referenceQuery.addSelectColumn (new Column("rmip","IP_ADDRESS","rmip.IP_ADDRESS"));	
				referenceQuery.addSelectColumn (new Column("rmip","MAC_ADDRESS","rmip.MAC_ADDRESS"));	
				referenceQuery.addSelectColumn (new Column("pcss","SCAN_STATUS_ID","pcss.SCAN_STATUS_ID"));	
				referenceQuery.addSelectColumn (new Column("pcss","LAST_SCAN_TIME","pcss.LAST_SCAN_TIME"));	
				referenceQuery.addSelectColumn (new Column("pcss","LAST_SUCCESSFUL_SCAN","pcss.LAST_SUCCESSFUL_SCAN"));
				referenceQuery.addSelectColumn(new Column("pcss","REMARKS","pcss.REMARKS"));	
				referenceQuery.addSelectColumn(new Column("pcss","REMARKS_ARGS","pcss.REMARKS_ARGS"));
				referenceQuery.addSelectColumn(new Column("opt","OS_PLATFORM_NAME","opt.OS_PLATFORM_NAME"));
				referenceQuery.addSelectColumn(new Column("osl","I18N","osl.I18N"));
				referenceQuery.addSelectColumn(new Column("mce","OWNER","mce.OWNER"));
				referenceQuery.addSelectColumn(new Column("mce","LOCATION","mce.LOCATION"));
				referenceQuery.addSelectColumn(new Column("mce","SEARCH_TAG","mce.SEARCH_TAG"));
				referenceQuery.addSelectColumn(new Column("mce","DESCRIPTION","mce.DESCRIPTION"));
				referenceQuery.addSelectColumn(new Column("mce","OWNER_EMAIL_ID","mce.OWNER_EMAIL_ID"));
				referenceQuery.addSelectColumn(new Column("ResourceLiveStatus","STATUS","ResourceLiveStatus.STATUS"));
				referenceQuery.addSelectColumn(new Column("ResourceLiveStatus","STATUS_UPDATE_TIME","ResourceLiveStatus.STATUS_UPDATE_TIME"));
				referenceQuery.addSelectColumn(new Column("LiveStatusSettings","LAST_SYNC_TIME","LiveStatusSettings.LAST_SYNC_TIME"));
				referenceQuery.addSelectColumn(new Column("computer","OS_PLATFORM","computer.os_platform"));	
				referenceQuery.addSelectColumn(new Column("computer","PROCESSOR_ARCHITECTURE","Computer.PROCESSOR_ARCHITECTURE"));
				referenceQuery.addSelectColumn(new Column("OSFamily","OSFLAVOR_ID","OSFamily.OSFLAVOR_ID"));
				referenceQuery.addSelectColumn(new Column("PMResHealthStatus","HEALTH_STATUS","PMResHealthStatus.HEALTH_STATUS"));
				referenceQuery.addSelectColumn(new Column("ResourceDeploymentStatus","LAST_PATCHED_TIME","ResourceDeploymentStatus.LAST_PATCHED_TIME"));
				referenceQuery.addSelectColumn(new Column("ResourceDeploymentStatus","DEPLOY_STATUS_ID","ResourceDeploymentStatus.DEPLOY_STATUS_ID"));
				referenceQuery.addSelectColumn(new Column("ResourceToRebootDetails","REBOOT_REQ_STATUS","ResourceToRebootDetails.REBOOT_REQ_STATUS"));
				referenceQuery.addSelectColumn(new Column("adr","DESCRIPTION","adr.DESCRIPTION"));	
			}catch(Exception e)
			{
				logger.log(Level.WARNING,"Exception occured in ByPatches View Query formation:",e);
			}
		return referenceQuery;	
	}
	
	/**
	 * Reads the custom view ID from field index 2 of the view's ACTableViewConfig row and returns
	 * a newly built query from getSelectQuery; nothing is stored by this method.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
		SelectQuery query = getSelectQuery(customViewId,viewCtx);
        return query;

	}
	
	/**
	 * Builds a per-computer count subquery, joins it to the inner query as the derived table
	 * "patchCount", and exposes its counts as Missing, Installed and Failed. The counts are COUNTs
	 * of patch IDs chosen by CASE expressions, limited by the patch filter, product and
	 * supersedence criteria. In the result, computers with no matching patches show 0 rather than
	 * null.
	 */
	public void addJoinsForPatchFilter(SelectQuery metaQuery, SelectQuery baseQuery, Criteria filterCriteria, Criteria productCriteria, ViewContext viewCtx)throws Exception 
	{
		HttpServletRequest request=viewCtx.getRequest();
		Long loginID = SYMClientUtil.getLoginId(request);
		boolean allManagedComputer=DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
		
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		// When a customer ID is resolved, Resource is inner-joined with a CUSTOMER_ID test in the
		// join condition, which limits the counted computers to that customer.
		SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("ManagedComputer"));
		Join join1;
		Join join2;
		Join join3;
		Join join4;
		Join join5;
		Join join7;

        if(customerID != null){
			Criteria customerCriteria = new Criteria(new Column("Resource","RESOURCE_ID"),new Column("ManagedComputer","RESOURCE_ID"),QueryConstants.EQUAL);
			customerCriteria = customerCriteria.and(new Criteria(new Column("Resource","CUSTOMER_ID"),customerID, QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("ManagedComputer", "Resource", customerCriteria,Join.INNER_JOIN));
		}
		
		// InstallPatchStatus is a LEFT join on both PATCH_ID and RESOURCE_ID, so missing patches
		// with no install record are still counted; only the Failed case reads its columns.
		join1=new Join("ManagedComputer", "AffectedPatchStatus", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, "ManagedComputer", "aps",Join.INNER_JOIN);
		join2=new Join("AffectedPatchStatus", "InstallPatchStatus", new String[]{"PATCH_ID","RESOURCE_ID"},new String[]{"PATCH_ID","RESOURCE_ID"}, "aps", "i",Join.LEFT_JOIN);
		join3=new Join("AffectedPatchStatus", "Patch", new String[]{"PATCH_ID"},new String[]{"PATCHID"}, "aps", "p", Join.INNER_JOIN);
		join4=new Join("Patch", "PatchDetails", new String[]{"PATCHID"},new String[]{"PATCHID"}, "p", "pd", Join.INNER_JOIN);
		
		// ppl holds one row per PATCHID that has a PMPatchLocation of TYPE 0. The inner join
		// therefore keeps only such patches, and the GROUP BY stops several locations from
		// multiplying the count rows.
		SelectQuery subquery1=new SelectQueryImpl(Table.getTable("PMPatchLocation"));
		subquery1.addSelectColumn(new Column("PMPatchLocation","PATCHID"));
		subquery1.addGroupByColumn(new Column("PMPatchLocation","PATCHID"));
		subquery1.setCriteria(new Criteria (new Column("PMPatchLocation","TYPE"),new Integer(0),QueryConstants.EQUAL));
		DerivedTable derivedSubQuery1= new DerivedTable("ppl", subquery1);		
		join5= new Join(Table.getTable("Patch", "p"), derivedSubQuery1, new String[]{"PATCHID"},new String[]{"PATCHID"} , Join.INNER_JOIN);
		
		join7 = new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, "p", "ppt",Join.INNER_JOIN);	
		
		// COUNT skips nulls, so each CASE gives a patch ID only for rows of its status and null
		// otherwise. For example, rows with aps.STATUS_ID 202, 202 and 201, where one 202 row has
		// i.DEPLOY_STATUS_ID 206, give Missing 2, Installed 1 and Failed 1.
		CaseExpression missing = new CaseExpression("Missing");
		missing.setDataType("INTEGER");
		Column missingStatus = new Column("aps", "STATUS_ID", "aps.STATUS_ID");
		Column missingPatchId = new Column("aps", "PATCH_ID", "aps.PATCH_ID");
		Criteria condition = new Criteria(missingStatus,Integer.valueOf(202),QueryConstants.EQUAL);
	    missing.addWhen(condition, missingPatchId);
	    missing.elseVal(null);
	    
	    CaseExpression installed = new CaseExpression("Installed");
		Column installedStatus = new Column("aps", "STATUS_ID", "aps.STATUS_ID");
		Column installedPatchId = new Column("aps", "PATCH_ID", "aps.PATCH_ID");
     	Criteria condition1 = new Criteria(installedStatus, Integer.valueOf(201), QueryConstants.EQUAL);
     	installed.addWhen(condition1, installedPatchId);
     	installed.elseVal(null);
     	
     	CaseExpression failed = new CaseExpression("Failed");
     	Column failedStatus = new Column("aps", "STATUS_ID", "aps.STATUS_ID");
     	Column failedDeployStatus = new Column("i", "DEPLOY_STATUS_ID", "i.DEPLOY_STATUS_ID");
     	Column failedPatchId = new Column("i", "PATCH_ID", "i.PATCH_ID");
     	Criteria condition2 = (new Criteria(failedStatus,Integer.valueOf(202),QueryConstants.EQUAL)).and(new Criteria(failedDeployStatus, Integer.valueOf(206), QueryConstants.EQUAL));
     	failed.addWhen(condition2, failedPatchId);
     	failed.elseVal(null);
     	
		// The sub-prefixed aliases are what setCriteria's count test and the COALESCE columns
		// below refer to.
		Column missingCount=missing.count();
		Column installedCount=installed.count();
		Column failedCount=failed.count();
		
		missingCount.setColumnAlias("subMissing");
		installedCount.setColumnAlias("subInstalled");
		failedCount.setColumnAlias("subFailed");
		selectQuery.addJoin(join1);
		selectQuery.addJoin(join2);
		selectQuery.addJoin(join3);
		
		// Product criteria become a grouped PatchApplicableDetails subquery limited to
		// AFFECTEDSTATUS 1. It is inner-joined to p, so only patches matching the product filter
		// are counted. It is added after join3 so that alias p already exists.
		if(productCriteria!=null)
        {
			SelectQuery subquery2 = new SelectQueryImpl(Table.getTable("PatchApplicableDetails"));
			Column selectColumn = new Column("PatchApplicableDetails","PATCHID");
			subquery2.addSelectColumn(selectColumn);
			subquery2.addGroupByColumn(new Column("PatchApplicableDetails","PATCHID"));
			super.setCriteria(subquery2, viewCtx);
			subquery2.setCriteria(null);
			// As in setCriteria, the criteria left by the inherited setCriteria is thrown away and
			// replaced with product criteria plus the AFFECTEDSTATUS test.
			subquery2.setCriteria(productCriteria.and(new Criteria(new Column("PatchApplicableDetails","AFFECTEDSTATUS"),new Integer(1),QueryConstants.EQUAL)));
			DerivedTable derivedSubQuery2= new DerivedTable("patchapplicable", subquery2);
			selectQuery.addJoin(new Join(Table.getTable("Patch", "p"), derivedSubQuery2, new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN));
		}
		
		selectQuery.addJoin(join4);
		selectQuery.addJoin(join5);
		selectQuery.addJoin(join7);
		
		String criteriaJSONString = request.getParameter("criteriaJSON");
		String dcViewFilterID=request.getParameter("dcViewFilterID");
		JSONArray criteriaArray = null;
		if(dcViewFilterID != null && criteriaJSONString==null){
			criteriaJSONString =  String.valueOf(DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper());
		}

		if (criteriaJSONString != null) {
			JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
			criteriaArray = criteriaJSON.getJSONArray("criteria");
		}
		
		// CustomerPatchStatus is left-joined at most once, and only when some criterion's table
		// name contains "cps". It is matched on patch ID and the current customer so that cps
		// conditions in filterCriteria have a table to refer to.
		for(int i=0; i < criteriaArray.length();i++)
	    {
	    	JSONObject json = criteriaArray.getJSONObject(i);
	    	DCViewFilterCriteria dc = DCViewFilterCriteria.dcViewFilterCriteriaMapper(json);
    		JSONObject columnDetails = PatchFilterUtil.getInstance().getColumnDetails(dc.getColumnID().toString());
    		String tableAlias = columnDetails.getString("tableName");
    		if(tableAlias.contains("cps")) {
    			Criteria joinCriteria = new  Criteria(new Column("p","PATCHID"),new Column("cps","PATCH_ID"), QueryConstants.EQUAL);
    			joinCriteria=joinCriteria.and(new Criteria(new Column("cps","CUSTOMER_ID"),customerID, QueryConstants.EQUAL));
    			selectQuery.addJoin(new Join(new Table("Patch","p"),new Table("CustomerPatchStatus","cps"), joinCriteria,Join.LEFT_JOIN));
    			break;
    		}
		}
		
		// Again the inherited setCriteria runs and its criteria is cleared, so the count
		// subquery's WHERE is exactly the criteria built below.
		super.setCriteria(selectQuery, viewCtx);
		selectQuery.setCriteria(null);
		Column isSupersededCol = new Column("p","ISSUPERCEDED","p.ISSUPERCEDED");
		Column statusCol = new Column("ppt","STATUS");
		Criteria criteria;
		// With the superseded-patches extension, a patch passes if pd.RELEASEDTIME is at least the
		// value from getSupersededMonthsInMills or if the ISSUPERCEDED and ppt.STATUS test holds.
		// Without it, the patch must have ISSUPERCEDED 0 and a ppt.STATUS of 0 or 6.
		if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
			Column releaseTimeCol = new Column("pd","RELEASEDTIME");
			Criteria supercededCriteria = new Criteria(releaseTimeCol, Long.valueOf(PatchDBHandler.getSupersededMonthsInMills()),QueryConstants.GREATER_EQUAL);
			Criteria supercededCriteria2 = (new Criteria(isSupersededCol,new Integer(0),QueryConstants.EQUAL)).and(statusCol,new Integer(0),0);
			criteria= supercededCriteria.or(supercededCriteria2);	
		}else {
			criteria= new Criteria(isSupersededCol,new Integer(0),QueryConstants.EQUAL);
			criteria= criteria.and(new Criteria(statusCol,new Integer[]{0,6},QueryConstants.IN));
		}
		if(!allManagedComputer){
			criteria= criteria.and(new Criteria(new Column("UserResourceMapping","LOGIN_ID"),loginID, QueryConstants.EQUAL));
		}
		if(filterCriteria!=null){
			criteria= criteria.and(filterCriteria);
		}
		selectQuery.addSelectColumn(missingCount);
		selectQuery.addSelectColumn(installedCount);
		selectQuery.addSelectColumn(failedCount);
		selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID","ManagedComputer.RESOURCE_ID"));
		selectQuery.setCriteria(criteria);
		// Grouping by ManagedComputer.RESOURCE_ID gives one count row per computer, and that alias
		// is the join key used next.
		selectQuery.addGroupByColumn(new Column("ManagedComputer", "RESOURCE_ID","ManagedComputer.RESOURCE_ID"));
		DerivedTable subquery = new DerivedTable("patchCount", selectQuery);
		
        // A LEFT join keeps every computer in the inner query; computers with no row in patchCount
        // get null counts, which the COALESCE columns turn into 0.
        baseQuery.addJoin(new Join(new Table("ManagedComputer","m"), subquery, new String[]{"RESOURCE_ID"},new String[]{"ManagedComputer.RESOURCE_ID"}, Join.LEFT_JOIN));
        
        // Each raw count is passed through SURROUND_WITH_QUOTES and then COALESCE(…, 0), and typed
        // INTEGER under the plain names Missing, Installed and Failed.
        Column subMissing = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null,"subMissing")});
        Column subInstalled = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null,"subInstalled")});
        Column subFailed = Function.createFunction("SURROUND_WITH_QUOTES", new Object[]{new Column(null,"subFailed")});
        
        Column columnCOALESCE = Column.createFunction("COALESCE",new Object[] { subMissing, 0 });
        columnCOALESCE.setDataType("INTEGER");
        columnCOALESCE.setColumnAlias("Missing");
        
        Column columnCOALESCE1 = Column.createFunction("COALESCE",new Object[] { subInstalled, 0 });
        columnCOALESCE1.setDataType("INTEGER");
        columnCOALESCE1.setColumnAlias("Installed");
        
        Column columnCOALESCE2 = Column.createFunction("COALESCE",new Object[] { subFailed, 0 });
        columnCOALESCE2.setDataType("INTEGER");
        columnCOALESCE2.setColumnAlias("Failed");
        
        // The three columns are added to the inner query so the meta query can select them as
        // baseQuery.Missing, baseQuery.Installed and baseQuery.Failed below.
        baseQuery.addSelectColumn(columnCOALESCE1);
        baseQuery.addSelectColumn(columnCOALESCE2);
        baseQuery.addSelectColumn(columnCOALESCE);
                
        Column col1 =new Column("baseQuery","Missing","Missing");
       	col1.setDataType("INTEGER");
        Column col2 =new Column("baseQuery","Installed","Installed");
        col2.setDataType("INTEGER");
        Column col3 =new Column("baseQuery","Failed","Failed");
        col3.setDataType("INTEGER");
       
        metaQuery.addSelectColumn(col1);
        metaQuery.addSelectColumn(col2);
        metaQuery.addSelectColumn(col3);
	}
	
	/**
	 * Adds Missing, Installed and Failed from the stored per-resource count tables instead of
	 * counting patch rows. Missing is the sum of the MS, third-party, driver and BIOS missing
	 * columns; for example 3+2+0+1 gives 6. Installed is the sum of the four installed columns,
	 * and Failed is FAILED_PATCHES.
	 */
	public void addJoinsForComputerFilter(SelectQuery metaQuery, SelectQuery baseQuery,boolean isSortApplied) throws Exception 
	{  
		Column missingSum=Column.createOperation(Operation.operationType.ADD,Column.getColumn("PMResourcePatchCount", "MISSING_MS_PATCHES"),Column.getColumn("PMResourcePatchCount", "MISSING_TP_PATCHES"));
		missingSum=Column.createOperation(Operation.operationType.ADD,missingSum,Column.getColumn("PMResourcePatchCount", "MISSING_DRIVER_PATCHES"));
		missingSum=Column.createOperation(Operation.operationType.ADD,missingSum,Column.getColumn("PMResourcePatchCount", "MISSING_BIOS_PATCHES"));
		missingSum.setDataType("INTEGER");
		missingSum.setColumnAlias("Missing");
		
		
	    Column installedSum=Column.createOperation(Operation.operationType.ADD,Column.getColumn("PMResourcePatchCount", "INSTALLED_MS_PATCHES"),Column.getColumn("PMResourcePatchCount", "INSTALLED_DRIVER_PATCHES"));
		Column installedPartial=installedSum;
		installedSum=Column.createOperation(Operation.operationType.ADD,installedSum,Column.getColumn("PMResourcePatchCount", "INSTALLED_TP_PATCHES"));
		Column installedTotal=installedSum;
		installedSum=Column.createOperation(Operation.operationType.ADD,installedSum,Column.getColumn("PMResourcePatchCount", "INSTALLED_BIOS_PATCHES"));
		installedSum.setDataType("INTEGER");
		installedSum.setColumnAlias("Installed");
		   	    
	    Column failed=new Column("ResourceFailedPatchesCount","FAILED_PATCHES","Failed");	    
	    // DUMMY_COL(0) is the INTEGER fallback each CASE returns when its expression matches null.
	    // That covers computers with no count row, since the LEFT joins then give null columns and
	    // the sums become null.
	    Column dummy=Column.createFunction("DUMMY_COL", new Object[]{0});
	    dummy.setDataType("INTEGER");
        
        // Each CASE carries its final column name, so the same expressions serve both placements
        // below.
        CaseExpression caseExpression= new CaseExpression("Missing");
        Column columnExp=missingSum;
        columnExp.setDataType("INTEGER");
        Criteria condition = new Criteria(columnExp,null, QueryConstants.EQUAL);
        caseExpression.addWhen(condition, dummy);
        caseExpression.elseVal(columnExp);
        
        CaseExpression caseExpression1 = new CaseExpression("Installed");
        Column columnExp1=installedSum;
        columnExp1.setDataType("INTEGER");
        Criteria condition1= new Criteria(columnExp1,null, QueryConstants.EQUAL);
        caseExpression1.addWhen(condition1, dummy);
        caseExpression1.elseVal(columnExp1);
        
        CaseExpression caseExpression2 = new CaseExpression("Failed");
        Column columnExp2=failed;
        columnExp2.setDataType("INTEGER");
        Criteria condition2= new Criteria(columnExp2,null, QueryConstants.EQUAL);
        caseExpression2.addWhen(condition2, dummy);
        caseExpression2.elseVal(columnExp2);
        
        		        
        // When sorting by a count, the expressions and the two count-table joins go inside the
        // inner query, and the meta query reads them back as baseQuery columns. Otherwise they are
        // computed in the meta query, with the count tables joined on the derived table's
        // "r.RESOURCE_ID".
        if (isSortApplied) {
        	baseQuery.addSelectColumn(caseExpression);
        	baseQuery.addSelectColumn(caseExpression1);
        	baseQuery.addSelectColumn(caseExpression2);
        	baseQuery.addJoin(new Join("Resource","ResourceFailedPatchesCount",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},"r","ResourceFailedPatchesCount",Join.LEFT_JOIN));
        	baseQuery.addJoin(new Join("Resource","PMResourcePatchCount",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},"r","PMResourcePatchCount",Join.LEFT_JOIN));
            
			metaQuery.addSelectColumn(new Column("baseQuery", "Missing", "Missing"));
	        metaQuery.addSelectColumn(new Column("baseQuery", "Installed", "Installed"));
	        metaQuery.addSelectColumn(new Column("baseQuery", "Failed", "Failed"));
		
		} else {
			metaQuery.addSelectColumn(caseExpression);
		    metaQuery.addSelectColumn(caseExpression1);
		    metaQuery.addSelectColumn(caseExpression2);
			metaQuery.addJoin(new Join(new DerivedTable("baseQuery", baseQuery),new Table("ResourceFailedPatchesCount"), new String []{"r.RESOURCE_ID"},new String []{"RESOURCE_ID"}, Join.LEFT_JOIN));
		    metaQuery.addJoin(new Join(new DerivedTable("baseQuery", baseQuery),new Table("PMResourcePatchCount"), new String []{"r.RESOURCE_ID"},new String []{"RESOURCE_ID"}, Join.LEFT_JOIN));
		}
	}
	/**
	 * Adds the active filter criteria to the table model JSON so the client can show them. The
	 * criteria come from the criteriaJSON parameter, or from the saved filter when only
	 * dcViewFilterID is sent. Their column IDs are remapped through changeColumndIDForDetailedView
	 * with the fixed ID 17262.
	 */
	@Override
	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {

		JSONObject jsonObject = super.getModelAsJSON(viewContext);
		JSONObject tableModel = jsonObject.getJSONObject("TableModel");		
		String dcViewFilterID=viewContext.getRequest().getParameter("dcViewFilterID");
		jsonObject.getString("name");
		String criteriaJSONstr = viewContext.getRequest().getParameter("criteriaJSON");
		JSONObject criteriaJSON = new JSONObject();
		
		if(criteriaJSONstr != null){
			criteriaJSON=new JSONObject(criteriaJSONstr);
		}
				
		// As in setCriteria, a saved filter id is used only when no criteriaJSON parameter is sent.
		if(dcViewFilterID != null && criteriaJSONstr==null){
			criteriaJSON =  DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.parseLong(dcViewFilterID)).dcViewFilterMapper();
		}
		// With no criteria, meaning neither parameter was sent or the parsed object has no keys,
		// the model is returned unchanged.
		if(criteriaJSON.length() == 0 ){
			return jsonObject;
		}
		
		// The criteria JSON must hold a "criteria" array, or getJSONArray throws. If remapping
		// leaves an empty array, nothing is added.
		JSONArray newCriteriaArray = PatchFilterUtil.getInstance().changeColumndIDForDetailedView(Long.valueOf("17262"), criteriaJSON.getJSONArray("criteria"));
		
		if (newCriteriaArray.length() > 0) {
			JSONObject newCriteriaJSON = new JSONObject();
			newCriteriaJSON.put("criteria",newCriteriaArray);
			// getJSONObject returns the object stored in the model, so the added criteriaJSON
			// shows under "TableModel" as well as under the lowercase "tableModel" key that is
			// also written.
			tableModel.put("criteriaJSON", newCriteriaJSON.toString());
			jsonObject.put("tableModel", tableModel);
		}
		return jsonObject;
	}
	
	
}
