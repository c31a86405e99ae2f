/*
 * Builds the SQL, template variables and paging data for software inventory table views, with a
 * separate path for the view whose unique id is "InvUserSpecificSWSummary". getSQLString decides
 * on each call whether that view takes the optimized path and stores the answer in isOptimized.
 * getNavigation, getModelAsJSON and initializeSQL then branch on that flag, so the optimized query
 * and page length come from InvSWReportViewOptimizer. getVariableValue fills the SCRITERIA and
 * ID_JOIN variables for that view with customer, software-type and per-software install-count SQL,
 * and getInvSWCountSQL builds a comparable count query through the query API.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.rangenavigator.web.NavigationConfig;
import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.components.table.web.CSRTableDataUtil;
import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.components.table.web.TablePersonalizationUtil;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.TableModel;

import org.json.JSONObject;

public class InvSWReportSQLViewController extends DMSqlViewRetrieverAction {

	static String className = InvSWReportSQLViewController.class.getName();
	static Logger logger = Logger.getLogger(className);

	/**
	 * One optimizer per controller instance; it supplies both the replacement SQL and the default
	 * page length used by getNavigation and getNavigData.
	 */
	InvSWReportViewOptimizer queryOptimizer = new InvSWReportViewOptimizer();
    /**
     * Written only by getSQLString; it stays false for every view other than
     * InvUserSpecificSWSummary.
     */
    public boolean isOptimized = false;


	/**
	 * Sets isOptimized, which getNavigation, getModelAsJSON and initializeSQL read later, so it
	 * must run before them on this instance. The flag is recomputed on every call.
	 */
	public String getSQLString(ViewContext viewCtx) throws Exception {
		// The base SQL is kept unless the optimized branch below replaces it entirely.
		String sql = super.getSQLString(viewCtx);
        logger.log(Level.FINE, "Inventory Management : sql string is : " + sql);

        HttpServletRequest request = viewCtx.getRequest();
        
        int viewID;
        // A non-empty toolID parameter decides the view id; otherwise it is looked up from the
        // view's unique id. A non-numeric toolID makes parseInt throw, and that propagates to the
        // caller.
        String toolID = request.getParameter("toolID");
        if (toolID != null && !toolID.equalsIgnoreCase("")) {
            viewID = Integer.parseInt(request.getParameter("toolID"));
        } else {
            viewID = new InventoryOptimizedViewUtil().getViewID(viewCtx.getUniqueId());
        }
        // Reset first so that a true value from an earlier call cannot carry over into a view that
        // does not qualify.
        isOptimized = false;
        if (viewCtx.getUniqueId().equalsIgnoreCase("InvUserSpecificSWSummary") && new InventoryOptimizedViewUtil().isOptimized(viewID)) {
            isOptimized = true;
            sql = queryOptimizer.getSQLString(viewCtx, request);
        }

    return sql;
	}

	/**
	 * Starts from the base value and changes it only for InvUserSpecificSWSummary; other views and
	 * other variable names get the base value back.
	 */
	public String getVariableValue(ViewContext viewCtx, String variableName) {
        String criteria = super.getVariableValue(viewCtx, variableName);
        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();

        logger.log(Level.INFO, "Inventory Management : ViewName : " + viewName);
        if ("InvUserSpecificSWSummary".equals(viewName)) {
			String domain=viewCtx.getRequest().getParameter("domain");
			domain=DMIAMEncoder.encodeSQL(domain);
			String branch=DMIAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("branchOffice"));
			String customGroup = DMIAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("customGroup"));
			// Boolean.parseBoolean gives false for a missing parameter or any value other than
			// "true" in any case, so reports count as unscheduled by default.
			Boolean isScheduleReport = Boolean.parseBoolean(viewCtx.getRequest().getParameter("isScheduledReport"));
			long techId = SYMClientUtil.getLoginId(request);
			// Managers of all computers skip the UserResourceMapping join below; everyone else is
			// limited to resources mapped to their login id.
			boolean isAdmin=DMUserHandler.isUserManagingAllComputers(techId);
			// Computed for every variable name, although only SCRITERIA uses it.
			String customerCrit=CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("InvSW.CUSTOMER_ID");

            if (variableName.equals("SCRITERIA")) {
				String sCriteria = "";
				// A null or empty customer criteria adds nothing.
				if(customerCrit!= null && !customerCrit.isEmpty()) {
					sCriteria = customerCrit;
				}
                String swCriteria = getSoftwareCriteria(viewCtx);
                // Each part is joined with " and ", so the base criteria must already be a
                // complete predicate; for base A, customer criteria C and type=2 the result is "A
                // and C and InvSW.SW_TYPE = 2". Scheduled reports leave out the software filter.
                if (sCriteria.length() > 0) {
                    criteria += " and " + sCriteria;
                }
                if(!isScheduleReport && swCriteria != null) {
                	criteria += " and " + swCriteria;
                }
            }
			// Matched case-insensitively, unlike SCRITERIA, and every branch returns early, so the
			// log line at the end is never reached for this variable.
			if(variableName.equalsIgnoreCase("ID_JOIN"))
			{
				// technicianSql carries its own WHERE, so in non-admin branches the later
				// conditions start with " and " rather than " where ".
				String groupBy=" group by InvSW.SOFTWARE_ID";
				String technicianSql=" inner join UserResourceMapping urm on INS.COMPUTER_ID=urm.RESOURCE_ID where urm.LOGIN_ID = "+techId;
				// Counts rows per SOFTWARE_ID across installed rows joined to their user relations
				// and managed computers, so each install-user pair adds one to INNER_COUNT.
				String countSql="select InvSW.SOFTWARE_ID,count(InvSW.SOFTWARE_ID) as INNER_COUNT from InvSW inner join InvSWInstalled as INS on InvSW.SOFTWARE_ID "+
				"= INS.SOFTWARE_ID  INNER JOIN InvSWInstalledToUserRel ISUR ON INS.COMPONENT_ID=ISUR.SW_INSTALLED_ID"+
				" inner join ManagedComputer on ManagedComputer.RESOURCE_ID=INS.COMPUTER_ID";
				// Each variant adds only the joins its filter column needs; the group variant
				// joins Resource to the group resource, not to the computer.
				String domainCountSql=countSql+" inner join Resource on Resource.RESOURCE_ID=INS.COMPUTER_ID";
				String branchCountSql=countSql+" inner join BranchMemberResourceRel on BranchMemberResourceRel.RESOURCE_ID=INS.COMPUTER_ID"+
				" inner join BranchOfficeDetails on BranchOfficeDetails.BRANCH_OFFICE_ID=BranchMemberResourceRel.BRANCH_OFFICE_ID";
				String groupCountSql=countSql+ " inner join CustomGroupMemberRel on CustomGroupMemberRel.MEMBER_RESOURCE_ID=INS.COMPUTER_ID"+
				" inner join Resource on Resource.RESOURCE_ID=CustomGroupMemberRel.GROUP_RESOURCE_ID";
				// Filters are tried in a fixed order (domain, then branch, then custom group, then
				// none), and only the first one present is applied.
				if(domain!=null)
				{
					if(isAdmin) {
						// The domain goes in as a quoted string literal. The count subquery is
						// inner-joined as counttable on SOFTWARE_ID, so software with no matching
						// installs drops out of the view.
						return " inner join ("+domainCountSql+ " where MANAGED_STATUS="+61+" and Resource.DOMAIN_NETBIOS_NAME = '"+domain+"'"+
					groupBy+") counttable on counttable.SOFTWARE_ID=InvSW.SOFTWARE_ID";
					}
					else
					{
						return " inner join ("+domainCountSql+technicianSql+" and MANAGED_STATUS="+61+" and Resource.DOMAIN_NETBIOS_NAME = '"+domain+"'"+
					groupBy+") counttable on counttable.SOFTWARE_ID=InvSW.SOFTWARE_ID";
					}
				}
				else if(branch!=null)
				{
					if(isAdmin) {
						// The branch id is trimmed and parsed as a long; a non-numeric value
						// throws NumberFormatException out of this method.
						return " inner join ("+branchCountSql+ " where MANAGED_STATUS="+61+" and BranchOfficeDetails.BRANCH_OFFICE_ID="+Long.parseLong(branch.trim())+
						groupBy+") counttable on counttable.SOFTWARE_ID=InvSW.SOFTWARE_ID";
					}
					else
					{
						return " inner join ("+branchCountSql+technicianSql+" and MANAGED_STATUS="+61+" and BranchOfficeDetails.BRANCH_OFFICE_ID="+Long.parseLong(branch.trim())+
						groupBy+") counttable on counttable.SOFTWARE_ID=InvSW.SOFTWARE_ID";
					}
				}
				else if(customGroup!=null && !customGroup.equalsIgnoreCase("all"))
				{

					// The selected group is widened to all of its mapped sub-groups, so members of
					// nested groups are counted too.
					Long[] customGroupIDs = InvUtil.getAllMappedSubCustomGroupIDs(Long.parseLong(customGroup));

					// Arrays.toString gives "[5, 8]", which becomes "(5, 8)" for the IN list; an
					// empty array gives "()".
					String customGroupIDConditionString = Arrays.toString(customGroupIDs).replace("[", "(")
							.replace("]", ")");
					if(isAdmin) {
						return " inner join ("+groupCountSql+ " where MANAGED_STATUS="+61+" and CustomGroupMemberRel.GROUP_RESOURCE_ID IN "+customGroupIDConditionString+
						groupBy+") counttable on counttable.SOFTWARE_ID=InvSW.SOFTWARE_ID";
					}
					else
					{
						return " inner join ("+groupCountSql+technicianSql+" and MANAGED_STATUS="+61+" and CustomGroupMemberRel.GROUP_RESOURCE_ID IN "+customGroupIDConditionString+
						groupBy+") counttable on counttable.SOFTWARE_ID=InvSW.SOFTWARE_ID";
					}
				}
				else
				{
					// With no filter, the count covers every managed computer, or only the
					// technician's mapped ones.
					if(isAdmin) {
						return " inner join ("+countSql+ " where MANAGED_STATUS="+61+
						groupBy+") counttable on counttable.SOFTWARE_ID=InvSW.SOFTWARE_ID";
					}
					else
					{
						return " inner join ("+countSql+technicianSql+" and MANAGED_STATUS="+61+
						groupBy+") counttable on counttable.SOFTWARE_ID=InvSW.SOFTWARE_ID";
					}
				}
			}
		}
        // Reached only for other views or for variables other than ID_JOIN.
        logger.log(Level.INFO, "Inventory Management : InvUserSpecificSWSummary Criteria is: " + criteria);
		return criteria;
	}
	
	
	/**
	 * Builds the same per-software count as countSql with SelectQuery instead of string
	 * concatenation. Only the exact, case-sensitive filter names "domain", "branch" and
	 * "customGroup" add a filter. No technician restriction is applied. Any exception, such as a
	 * non-numeric branch or group id, is logged and the method returns null.
	 */
	public String getInvSWCountSQL(String filter, String filterValue)
	{
		String sql = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
		
			selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));

			Column countCol = Column.getColumn("InvSW", "SOFTWARE_ID").count();
			// The alias here is lower case, unlike INNER_COUNT in the string-built subquery.
			countCol.setColumnAlias("inner_count");
			selectQuery.addSelectColumn(countCol);

	        selectQuery.addJoin(new Join(Table.getTable("InvSW"), Table.getTable("InvSWInstalled", "INS"),
		            new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
	        selectQuery.addJoin(new Join(Table.getTable("InvSWInstalled", "INS"), Table.getTable("InvSWInstalledToUserRel", "ISUR"),
	                new String[] { "COMPONENT_ID" }, new String[] { "SW_INSTALLED_ID" },  Join.INNER_JOIN));	
	        selectQuery.addJoin(new Join(Table.getTable("InvSWInstalled", "INS"), Table.getTable("ManagedComputer"),
		            new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
	            
	        // The MANAGED_STATUS = 61 condition is always present, and any filter is ANDed onto
	        // it.
	        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),
	                Integer.valueOf(61), QueryConstants.EQUAL);
	
	        if(filter != null)
	        {
	        	Criteria filterCriteria = null;
	        	if(filter.equals("domain"))
	        	{
	        		selectQuery.addJoin(new Join(Table.getTable("InvSWInstalled", "INS"), Table.getTable("Resource"),
				            new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
	        		filterCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),filterValue,QueryConstants.EQUAL);
	        	}
	        	else if(filter.equals("branch"))
	        	{
	        		selectQuery.addJoin(new Join(Table.getTable("InvSWInstalled", "INS"), Table.getTable("BranchMemberResourceRel"),
				            new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
					selectQuery.addJoin(new Join(Table.getTable("BranchMemberResourceRel"), Table.getTable("BranchOfficeDetails"),
				            new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
				    // Branch ids are parsed to long before being compared, so a non-numeric
				    // filterValue ends in the catch block.
				    filterCriteria= new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"),Long.parseLong(filterValue),QueryConstants.EQUAL);
	        	}
	        	else if(filter.equals("customGroup"))
	        	{
	        		selectQuery.addJoin(new Join(Table.getTable("InvSWInstalled", "INS"), Table.getTable("CustomGroupMemberRel"),
				            new String[] { "COMPUTER_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, Join.INNER_JOIN));
					selectQuery.addJoin(new Join(Table.getTable("CustomGroupMemberRel"), Table.getTable("Resource"),
				            new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				    // An IN criteria over the group and all of its mapped sub-group ids, matching
				    // the string-built IN list in getVariableValue.
				    filterCriteria= new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),InvUtil.getAllMappedSubCustomGroupIDs(Long.parseLong(filterValue)),QueryConstants.IN);
	        	}
	        	if(filterCriteria != null)
	        	{
	        		criteria = criteria.and(filterCriteria);	
	        	}
			}
			selectQuery.setCriteria(criteria);
	        List<Column> groupColList = new ArrayList<Column>();
	        groupColList.add(Column.getColumn("InvSW", "SOFTWARE_ID"));
	        GroupByClause groupByClause = new GroupByClause(groupColList);
			selectQuery.setGroupByClause(groupByClause);
			// The SQL text comes from RelationalAPI for the query object, so its syntax follows
			// that layer rather than the hand-written strings above.
			sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception occurred while obtaining SQL String..",e);
		}
		return sql;
	}

    /**
     * "type" takes precedence over "accessType"; when neither is present it returns null, which
     * the SCRITERIA branch treats as no software filter.
     */
    private String getSoftwareCriteria(ViewContext viewCtx) {
        String swFilterType = viewCtx.getRequest().getParameter("type");
        swFilterType = DMIAMEncoder.encodeSQL(swFilterType);
        String swCriteria = null;
        if (swFilterType != null) {
            // Trimming and parsing keep the value numeric: type=" 2 " gives "InvSW.SW_TYPE = 2",
            // and a non-numeric value throws NumberFormatException.
            swCriteria = "InvSW.SW_TYPE = " + Long.parseLong(swFilterType.trim());
            return swCriteria;
        }

        swFilterType = viewCtx.getRequest().getParameter("accessType");
        swFilterType = DMIAMEncoder.encodeSQL(swFilterType);
        if (swFilterType != null) {
            swCriteria = "InvSW.IS_USAGE_PROHIBITED = " + Long.parseLong(swFilterType.trim());
            return swCriteria;
        }
        return swCriteria;
    }

	public com.adventnet.ds.query.Range getNavigation(com.adventnet.client.view.web.ViewContext viewCtx) throws Exception
    {
        Range range;
        // Depends on isOptimized having been set by getSQLString for the same view on this
        // instance.
        if (isOptimized && viewCtx.getUniqueId().equalsIgnoreCase("InvUserSpecificSWSummary")) {

            HttpServletRequest request = viewCtx.getRequest();

            // The optimized range always starts at row 1 and ignores _FI and _PN; the page offset
            // is not applied here.
            int startIndex = 1;
            String pageLength = request.getParameter("_PL");
            int endIndex;

            if (pageLength != null) {
                endIndex = Integer.parseInt(pageLength);
            } else {
                endIndex = queryOptimizer.fetchPageLength(viewCtx);
            }

            // One row more than the page length is requested: with _PL=25 this builds Range(1,
            // 26).
            range = new Range(startIndex, endIndex + 1);
        } else {
            range = super.getNavigation(viewCtx);
        }
        return range;
    }
    
    @Override
    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
        JSONObject jsonObject;
        // On the optimized path, personalization changes are saved first, then the table model is
        // rendered, and its "navigation" entry is replaced with values from getNavigData.
        if (viewContext.getUniqueId().equalsIgnoreCase("InvUserSpecificSWSummary") && isOptimized) {
            refreshViewModelIfNeeded(viewContext);

            jsonObject = CSRTableDataUtil.getTableViewModelAsJson(viewContext);

            TableViewModel tableViewModel = (TableViewModel) viewContext.getViewModel();

            TableModel tableModel = (TableModel) tableViewModel.getTableModel();

            jsonObject.put("navigation", getNavigData(tableViewModel.getNavigationConfig(), tableModel, viewContext));

        } else {
            jsonObject = super.getModelAsJSON(viewContext);
        }
        return jsonObject;
    }
    
    /**
     * Returns without changes when there is no view state. Each of the three checks persists one
     * kind of user preference, and if any of them did, the config model is reloaded.
     */
    private void refreshViewModelIfNeeded(ViewContext viewContext) throws Exception {
        // The state is read before the model is replaced so that it can be attached to the
        // reloaded model below.
        TableViewState state = (TableViewState) viewContext.getViewState();

        if (state == null) {
            return;
        }

        boolean refreshViewModel = false;

        if (state.getColumnAliasVSColumnWidth() != null) {
            TablePersonalizationUtil.updateColumnWidthForUser(viewContext.getModel().getViewName(), WebClientUtil.getAccountId(), state.getColumnAliasVSColumnWidth());
            refreshViewModel = true;
        }

        if (state.getVisibleColumns() != null) {
            TablePersonalizationUtil.updateColumnsListForView(viewContext.getModel().getViewName(), WebClientUtil.getAccountId(), state.getVisibleColumns(), null);
            refreshViewModel = true;
        }

        // Saves preferences only when the view configuration value equals "PERSONALIZE" and the
        // state has a modified parameter.
        if ("PERSONALIZE".equals(viewContext.getModel().getViewConfiguration().getFirstValue("ViewConfiguration", 10)) && state.getModifiedParam() != null) {
            savePreferences(viewContext);
            refreshViewModel = true;
        }
        if (refreshViewModel) {
            // The model is reloaded, the old state is reattached, and the view model is cleared so
            // that it is rebuilt from the updated preferences.
            viewContext.setModel(WebViewAPI.getConfigModel(viewContext.getModel().getViewName(), true));
            viewContext.getModel().setState(state);
            viewContext.setViewModel(null);
        }
    }

    private JSONObject getNavigData(NavigationConfig navConfig, TableModel tableModel, ViewContext viewCtx) {

        // With no navigation config, null is returned and put into the JSON.
        if (navConfig == null) {
            return null;
        }
        HttpServletRequest request = viewCtx.getRequest();

        // endIndex holds a page length, not a last row index; the defaults are row 1 and 25 rows.
        int startIndex = 1, endIndex = 25;

        if (request.getParameter("_FI") != null) {
            startIndex = Integer.parseInt(request.getParameter("_FI"));
        }

        if (request.getParameter("_PL") != null) {
            endIndex = Integer.parseInt(request.getParameter("_PL"));
        }

        // A page number overrides _FI: _PN=3 with _PL=25 gives startIndex (3-1)*25+1 = 51.
        if (request.getParameter("_PN") != null) {
            int pageNum = Integer.parseInt(request.getParameter("_PN"));
            startIndex = (pageNum - 1) * endIndex + 1;
        }

        // On the first page the optimizer's page length replaces any _PL value.
        if (startIndex == 0 || startIndex == 1) {
            endIndex = queryOptimizer.fetchPageLength(viewCtx);
        }
        
        logger.log(Level.INFO, startIndex + " " + endIndex);
        
        JSONObject navigConf = new JSONObject();
        try {
            navigConf.put("total", navConfig.getTotalRecords());
            int pageLength = navConfig.getPageLength();
            navigConf.put("itemsPerPage", pageLength);
            navigConf.put("from", startIndex);
            // For startIndex 51 and length 25 this gives "to" = 75.
            navigConf.put("to", startIndex + endIndex - 1);
            int pages = navConfig.getTotalPages();
            navigConf.put("pages", pages);
            // Integer division turns a start row into a page: 51/25+1 = 3, and 1/25+1 = 1.
            int pageNum = startIndex / endIndex + 1;
            navigConf.put("currentPage", pageNum);
            // On page 1 the previous index comes from the navigation config; otherwise it is the
            // page before.
            navigConf.put("prevPageIndex", pageNum == 1 ? navConfig.getPreviousPageIndex() : pageNum - 1);
            boolean isNoCount = navConfig.isNoCount();

            String orientation = navConfig.getOrientation();
            // Both top and bottom
            navigConf.put("hasPaginationTop", true);
            navigConf.put("hasPaginationBottom", true);
            // Any orientation other than BOTH, TOP or BOTTOM turns off pagination at both the top
            // and the bottom.
            if (!orientation.equals("BOTH")) {
                navigConf.put("hasPaginationTop", orientation.equals("TOP"));
                navigConf.put("hasPaginationBottom", orientation.equals("BOTTOM"));
            }
            String type = navConfig.getNavigationType();
            navigConf.put("type", type);
            navigConf.put("naviglayout", navConfig.getNavigTemplateName());

             int rowCount = tableModel.getRowCount();

            navigConf.put("range", navConfig.getRangeList());
            navigConf.put("startLinkIndex", navConfig.getStartLinkIndex());
            navigConf.put("endLinkIndex", navConfig.getEndLinkIndex());
            navigConf.put("isNoCount", isNoCount);
            navigConf.put("showPrevPage", pageNum > 1);

            if (isNoCount) {

                // In no-count mode, Next is shown only while the table holds more rows than the
                // configured page length; otherwise "to" is recomputed from the config's end
                // index.
                navigConf.put("showNextPage", pageLength < rowCount);
                if (pageLength >= rowCount) {
                    navigConf.put("to", startIndex + navConfig.getToIndex() - 1L);
                }
            } else {
                // With counts, First and Prev appear after page 1, and Next and Last are hidden
                // only when the computed page equals the total page count.
                navigConf.put("showFirstPage", pageNum > 1);
                navigConf.put("showNextPage", !(pageNum == pages));
                navigConf.put("showLastPage", !(pageNum == pages));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting Navigation data", e);
        }
        return navigConf;
    }

    protected String initializeSQL(ViewContext viewCtx) throws Exception {

        // Calling getSQLString here sets isOptimized before it is checked on the next line.
        String sql = getSQLString(viewCtx);
        // The optimized SQL is returned as is, with no sort clause added.
        if (isOptimized && viewCtx.getUniqueId().equals("InvUserSpecificSWSummary")) {
            return sql;
        }
        String orderByString = getSorting(viewCtx);
        String limitedSql;

        // Only the last ORDER BY, found case-insensitively, is replaced, and everything after it
        // is discarded. With no ORDER BY or an empty sort string, the sort string is appended
        // after a space.
        int orderByIdx = sql.toUpperCase().lastIndexOf("ORDER BY");

        if (!orderByString.isEmpty() && orderByIdx != -1) {
            limitedSql = sql.substring(0, orderByIdx) + " " + orderByString;
        } else {
            limitedSql = sql + " " + orderByString;
        }
        return limitedSql;
    }


}
