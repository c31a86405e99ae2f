/*
 * Feeds the computers-by-software inventory report. It fills the view's SQL placeholders with
 * customer, scope and software criteria, can swap the base SQL for an optimized query, re-applies
 * sorting, and builds the pagination JSON sent to the client. getSQLString and initializeSQL both
 * consult isOptimized, whose answer is cached, so the query form and the sorting step agree within
 * a request. getNavigation asks for one row beyond the page length, and getNavigData reads the
 * fetched row count to decide whether a next page exists when totals are not counted. Placeholder
 * handling applies only when the view's unique ID is InvComputersBySoftware; other views get the
 * inherited value.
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
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.TableModel;

import org.json.JSONObject;

public class InvSoftwareAuditViewController extends DMSqlViewRetrieverAction {
	public static final String NOT_IN = "not in";
	public static final String IN = "in";
	public static final String NOT_LIKE = "not like";
	public static final String LIKE = "like";
	public static final String NOTLIKE = "notlike";
	/**
	 * Each empty-comparison pattern comes in two forms: a *_CHECK literal used with contains, and
	 * a regex form with the closing parenthesis escaped for replaceAll; the WITH_QUOTE forms are
	 * the replacements, which compare against an empty string literal.
	 */
	public static final String NOT_EQUAL_WITHOUT_QUOTE_CHECK = "!= )";
	public static final String NOT_EQUAL_WITHOUT_QUOTE = "!= \\)";
	public static final String NOT_EQUAL_WITH_QUOTE = "!= ''\\)";
	public static final String EQUAL_WITHOUT_QUOTE = "= \\)";
	public static final String EQUAL_WITHOUT_QUOTE_CHECK = "= )";
	public static final String EQUAL_WITH_QUOTE = "= ''\\)";
	public static final String AND_STR = " and ";
	static String className = InvSoftwareAuditViewController.class.getName();
    static Logger logger = Logger.getLogger(className);

	@Override
	public String getVariableValue(ViewContext viewCtx,
			String variableName) {

		// The inherited substitution is computed first, so any placeholder not handled below, and
		// every other view, falls through to it at the end.
		String scrit = super.getVariableValue(viewCtx, variableName);
		String crit = "";
		String uniqueID = viewCtx.getUniqueId();
		HttpServletRequest request = viewCtx.getRequest();		
		logger.log(Level.INFO,"Inventory Management : ViewName : {0}",new Object[]{uniqueID});
		// String.valueOf turns a missing parameter into the text "null", so the later
		// equalsIgnoreCase("true") checks are false instead of throwing.
		String isScheduleReport = String.valueOf(request.getParameter("isScheduledReport"));
		String scheduleId = DMIAMEncoder.encodeSQL(request.getParameter("scheduleID"));
		logger.log(Level.INFO,"Inventory Management :  isScheduledReport : {0}",new Object[]{isScheduleReport});
		SYMClientUtil.getLoginId(request);
		
		if("InvComputersBySoftware".equals(uniqueID))
		{
			String branchOffice =request.getParameter("branchOffice");
			String domain =request.getParameter("domain");
			String customGroup =request.getParameter("customGroup");
			 
			// SCRITERIA is prefixed with " and " so it can follow an existing condition in the
			// view's WHERE clause.
			if(variableName.equals("SCRITERIA")) {
				return AND_STR+scrit;
			}
			if(variableName.equals("MULTIPLESW")) {
				String criteriaList = request.getParameter("criteriaList");
				
				try{
					// Scheduled reports that are not custom ones carry their software list in the
					// criteriaJSON state parameter, which replaces the request's criteriaList.
					if(isScheduleReport.equalsIgnoreCase("true") && !ReportCriteriaUtil.getInstance().isCustomScheduleReport(scheduleId)){   //if loaded from schedule then pick the criteria list from JSON    
					String criteriaJSONString = (String)viewCtx.getStateParameter("criteriaJSON");
					String viewId = request.getParameter("viewId");

				     criteriaList = InvSWUtils.getComputerWithOrWithoutSoftwareCriteria(criteriaJSONString, viewId,"SWNAME");
					}
					if(criteriaList != null && !criteriaList.trim().isEmpty()) {
							crit  = InvSWUtils.constructMultipleSWSubQuery(criteriaList);
					}
					else {
						crit = "1=1"; // do not prevent the execution if the criteria list is empty
					}
				}
				catch(Exception e) {
					// On failure crit keeps its empty initial value, and that empty string is what
					// gets returned.
					SyMLogger.error(logger, "InvSoftwareAuditViewController", "getVariableVale","Exception occurred while constructing criteria for comptuer with/without specific software report .. ",e);
				}
				logger.log(Level.INFO, "criteria: {0}",new Object[]{crit});
				return crit;
			}
			if (variableName.equals("CustomGRPCRI")) {
				// The customer restriction may be an empty string; the non-scheduled branch adds
				// it only when it is not empty.
				String customerCrit = CustomerInfoUtil.getInstance()
						.getCustomerCritForACSQLString("Resource.CUSTOMER_ID");
				if(isScheduleReport.equalsIgnoreCase("true") && !ReportCriteriaUtil.getInstance().isCustomScheduleReport(scheduleId)){	// if loaded from schedule then use the scheduled criteria
					scrit = super.getVariableValue(viewCtx, variableName);
					if(scrit != null && !scrit.trim().equalsIgnoreCase("")){
			    		// Scheduled criteria can hold comparisons with no value, such as "= )";
			    		// replaceEmptyCri turns them into comparisons with '' so no comparison is
			    		// left without an operand.
			    		scrit = replaceEmptyCri(scrit);
						return AND_STR+scrit  + " and " + customerCrit;
		    		}else{
			    		return AND_STR+customerCrit;
			    	}
				}else{
					if (!customerCrit.equals("")) {
						crit = " and " + customerCrit;
					}
					// Only one scope filter applies, checked in the order domain, branch office,
					// custom group; for example domain=CORP together with branchOffice=5 filters
					// on the domain only. The value "all" switches off the domain and custom group
					// filters, and an empty string switches off the branch filter.
					if (domain != null && !"all".equals(domain)) {
						domain = DMIAMEncoder.encodeSQLForNonPatternContext(domain);
						Criteria criteria = new Criteria(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"),domain,QueryConstants.EQUAL);
						crit = crit +" and "+criteria.toString();
					} else if (branchOffice != null && !branchOffice.equals("")) {
						// A non-numeric branchOffice or customGroup throws NumberFormatException
						// out of this method.
						Long branchID = new Long(branchOffice);
						Criteria criteria = new Criteria(Column.getColumn("BranchMemberResourceRel","BRANCH_OFFICE_ID"),branchID,QueryConstants.EQUAL);
						crit = crit +" and "+criteria.toString();
					} else if (customGroup != null && !"all".equals(customGroup)) {
						Long customGRPID = new Long(customGroup);		
						// The IN criterion matches any ID in the collection that
						// InvUtil.getAllMappedSubCustomGroupIDs returns for the chosen group.
						Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),InvUtil.getAllMappedSubCustomGroupIDs(customGRPID),QueryConstants.IN);
						crit = crit +" and "+criteria.toString();
					}
					logger.log(Level.INFO," Domain = {0} branchoffice = {1} customGroup = {2}",new Object[]{domain,branchOffice,customGroup});
					return crit;
				}
			}
		}
		// Views and placeholders not handled above get the inherited value, with null turned into
		// an empty string.
		return scrit == null ? "" : scrit;
	 }
	
	/**
	 * Example: "NAME = ) and OS != )" becomes "NAME = '') and OS != '')".
	 */
	private String replaceEmptyCri(String criteria){
		if (criteria.contains(NOT_EQUAL_WITHOUT_QUOTE_CHECK)) {
			criteria = criteria.replaceAll(NOT_EQUAL_WITHOUT_QUOTE, NOT_EQUAL_WITH_QUOTE);
		}
		if (criteria.contains(EQUAL_WITHOUT_QUOTE_CHECK)) {
			criteria = criteria.replaceAll(EQUAL_WITHOUT_QUOTE, EQUAL_WITH_QUOTE);
		}
		return criteria;
	}
	
    /**
     * Starts from the inherited SQL and, when the optimized flag is set, replaces it with the
     * optimizer's meta query; if building that query throws, the inherited SQL is returned
     * instead.
     */
    @Override
    public String getSQLString(ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
        String sQuery = super.getSQLString(viewCtx);
        try{
             InvSoftwareAuditQueryOptimizer queryOptimizer = new InvSoftwareAuditQueryOptimizer();
            if(isOptimized())  {
                logger.info("Executing Optimized Query for the View : InvComputerBySoftware");
                sQuery = queryOptimizer.getMetaQuery(viewCtx, request);
            }
            logger.log(Level.INFO,"Final SQL for the report is {0}",new Object[]{sQuery});
       }
        catch(Exception ex){
    	logger.log(Level.SEVERE,"Exception in InvSoftwareAuditQueryOptimizer while forming Query",ex); 
        }

        return sQuery;
    }

    /**
     * Looks up the comparator stored for the SWNAME placeholder of view ID 1138 in the given
     * scheduled report's criteria. Returns the COMPARATOR of the first CriteriaColumnDetails row
     * found, or null when nothing matches or the read fails.
     */
    private String getComparatorVal(String scheduleId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CriteriaColumnDetails"));
        selectQuery.addJoin(new Join("CriteriaColumnDetails","SRToCriteriaRel",new String[]{"CRITERIA_COLUMN_ID"},new String[]{"CRITERIA_COLUMN_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CriteriaColumnDetails","PlaceHolderToCRColumnRel",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("SRToCriteriaRel","SCHEDULE_REP_ID"), scheduleId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("PlaceHolderToCRColumnRel","VIEW_ID"), Integer.valueOf(1138), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("PlaceHolderToCRColumnRel","PLACE_HOLDER"), "SWNAME", QueryConstants.EQUAL));
        selectQuery.addSelectColumn(new Column("CriteriaColumnDetails","CRITERIA_COLUMN_ID"));
        selectQuery.addSelectColumn(new Column("CriteriaColumnDetails","COLUMN_ID"));
        selectQuery.addSelectColumn(new Column("CriteriaColumnDetails","COMPARATOR"));
        selectQuery.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow("CriteriaColumnDetails");
                return row.get("COMPARATOR").toString();
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"Exception while getting comparator",e);
        }
        return null;
    }
    
    /**
     * The flag comes from the INVCOMPUTERS_BY_SOFTWARE_IS_OPTIMIZED inventory parameter and is
     * true only for the exact text "true". The first lookup caches the result, including false
     * when the parameter is missing, so later calls such as the one from initializeSQL skip the
     * database. Any exception yields false.
     */
    private boolean isOptimized() {
    	try{
		String VIEW_NAME = "INVCOMPUTERS_BY_SOFTWARE_IS_OPTIMIZED";
		boolean isOptimized = false;
		Boolean cacheValue = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(VIEW_NAME, 2);
		if(cacheValue!=null) {
			return cacheValue;
		}
		String value   =  InvDBUtil.getInvParameter(VIEW_NAME);
		if(value!=null) {
			isOptimized = "true".equals(value) ? Boolean.TRUE : Boolean.FALSE;
		}
		ApiFactoryProvider.getCacheAccessAPI().putCache(VIEW_NAME, Boolean.valueOf(isOptimized), 2);
		return isOptimized;
    	}
    	catch(Exception e) {
    		logger.log(Level.SEVERE,"Exception while checking is optimized",e);
    	}
    	return false;
    	
    }
    
    
    /**
     * Always returns a range that starts at 1. Its end is the page length from _PL, or the stored
     * page length for the logged-in user, plus one; for example _PL=25 gives Range(1, 26). A
     * non-numeric _PL throws NumberFormatException.
     */
    @Override
    public Range getNavigation(ViewContext viewContext) throws Exception {
        HttpServletRequest request = viewContext.getRequest();
        long techID = SYMClientUtil.getLoginId(request);
        int startIndex = 1;
        String pageLength = request.getParameter("_PL");
        int endIndex;
        if (pageLength != null) {
            endIndex = Integer.parseInt(pageLength);
        } else {
            endIndex = InvSoftwareAuditQueryOptimizer.fetchPageLength("InvComputersBySoftware",techID);
        }

        return new Range(startIndex, endIndex+1);
    }
    
    /**
     * Personalization changes are applied before the JSON is built, so the model reflects them.
     * The navigation entry is then set from getNavigData, overwriting any navigation entry already
     * present.
     */
    @Override
    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception{
        //to refresh view parameters if needed
        refreshViewModelIfNeeded(viewContext);

        JSONObject jsonObject = CSRTableDataUtil.getTableViewModelAsJson(viewContext);
        
        TableViewModel tableModel = (TableViewModel)viewContext.getViewModel();
        TableModel tModel = (TableModel)tableModel.getTableModel();
        
        /*
         * To get the Navigation Data for the Optimized View
         */
        jsonObject.put("navigation", getNavigData(tableModel.getNavigationConfig(),tModel,viewContext));
        
        return jsonObject;
    }
    
    /**
     * Saves column widths, the visible column list and, for views configured as PERSONALIZE with a
     * modified parameter, the user's preferences. If any of these was saved, the configuration
     * model is reloaded, the existing state is attached to the new model, and the old view model
     * is dropped. With no state, nothing happens.
     */
    private void refreshViewModelIfNeeded(ViewContext viewContext) throws Exception {
        TableViewState state = (TableViewState) viewContext.getViewState();
        if (state == null)
        {
            return;
        }
        boolean refreshViewModel = false;
        if (state.getColumnAliasVSColumnWidth() != null) // Persisting Column Width on refresh/reload
        {
            TablePersonalizationUtil.updateColumnWidthForUser(viewContext.getModel().getViewName(), WebClientUtil.getAccountId(), state.getColumnAliasVSColumnWidth());
            refreshViewModel = true;
        }
        if (state.getVisibleColumns() != null)
        {
            TablePersonalizationUtil.updateColumnsListForView(viewContext.getModel().getViewName(), WebClientUtil.getAccountId(), state.getVisibleColumns(), null);
            refreshViewModel = true;
        }
        if ("PERSONALIZE".equals(viewContext.getModel().getViewConfiguration().getFirstValue("ViewConfiguration", 10)) && state.getModifiedParam() != null)
        {
        	savePreferences(viewContext);
            refreshViewModel = true;
        }
        if (refreshViewModel)
        {
            viewContext.setModel(WebViewAPI.getConfigModel(viewContext.getModel().getViewName(), true));
            viewContext.getModel().setState(state);
            viewContext.setViewModel(null);
        }
    }
     
    /**
     * Returns null when the view has no navigation config. startIndex comes from _FI (default 1),
     * and endIndex actually holds a page length: _PL when given, else the stored length on the
     * first page, else 25. Example: _FI=51 and _PL=25 give from 51, to 75 and currentPage 51/25+1
     * = 3.
     */
    private JSONObject getNavigData(NavigationConfig navigationConfig,TableModel tModel,ViewContext vc) {
        if(navigationConfig == null) {
            return null;
        }
        
        HttpServletRequest request = vc.getRequest();
        long techID = SYMClientUtil.getLoginId(request);
        int startIndex = 1;
        int endIndex = 25;
        String index     = request.getParameter("_FI");
        String length = request.getParameter("_PL");
        if (index != null)
        {
            startIndex = Integer.parseInt(index);
        }

        if (length != null) {
            endIndex = Integer.parseInt(length);
        }
        else {
            if(startIndex == 0 || startIndex == 1) {
                endIndex = InvSoftwareAuditQueryOptimizer.fetchPageLength("InvComputersBySoftware",techID);
            }
        }
        logger.log(Level.INFO,"StartIndex : {0} EndIndex : {1}",new Object[]{startIndex,endIndex});
        JSONObject navigConf = new JSONObject();
        // Any exception, including division by zero when the page length is 0 or a null
        // orientation, is logged and the partly filled object is returned.
        try {
            navigConf.put("total", navigationConfig.getTotalRecords());
            int pageLength = (int)navigationConfig.getPageLength();
            navigConf.put("itemsPerPage", pageLength);
            navigConf.put("from", startIndex);
            navigConf.put("to", startIndex + endIndex - 1);
            int pages = navigationConfig.getTotalPages();
            navigConf.put("pages", pages);
            int pageNum = (startIndex / endIndex) + 1;
            navigConf.put("currentPage", pageNum);
            navigConf.put("prevPageIndex", (pageNum != 1)?(pageNum-1):navigationConfig.getPreviousPageIndex());
            boolean isNoCount = navigationConfig.isNoCount();
            String orientation = navigationConfig.getOrientation();
            navigConf.put("hasPaginationTop", true);
            navigConf.put("hasPaginationBottom", true);
            // BOTH shows pagination at the top and the bottom; TOP or BOTTOM shows only that one;
            // any other value turns both off.
            if(!orientation.equals("BOTH")){
				navigConf.put("hasPaginationTop", orientation.equals("TOP"));
				navigConf.put("hasPaginationBottom", orientation.equals("BOTTOM"));
			}
            String type = navigationConfig.getNavigationType();
            navigConf.put("type", type);
            navigConf.put("naviglayout", navigationConfig.getNavigTemplateName());
            int rowCount =tModel.getRowCount();
            navigConf.put("range",navigationConfig.getRangeList());
            navigConf.put("startLinkIndex", navigationConfig.getStartLinkIndex());
            navigConf.put("endLinkIndex", navigationConfig.getEndLinkIndex());
            navigConf.put("isNoCount", isNoCount);
            navigConf.put("showPrevPage", pageNum > 1);
            // Without a total count, a fetched row count above the page length means the extra row
            // came back, so a next page exists. Otherwise "to" is recomputed from the config's
            // to-index.
            if(isNoCount){
                navigConf.put("showNextPage",pageLength < rowCount);
                if(pageLength >= rowCount){
                    navigConf.put("to", startIndex + navigationConfig.getToIndex() - 1L);
                }
            } else {
                navigConf.put("showFirstPage", pageNum > 1);
                navigConf.put("showNextPage", pageNum != pages);
                navigConf.put("showLastPage", pageNum != pages);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while setting Navigation data",e);
        }
        return navigConf;
    }
    
    /**
     * Sorting is applied only when the query is not optimized or is a SELECT DISTINCT; an
     * optimized non-distinct query is returned as built. With a sort string and an ORDER BY in the
     * SQL, everything from the last ORDER BY onward is cut and the new sort appended. Otherwise
     * the sort string, possibly empty, is appended after a space.
     */
    protected String initializeSQL(ViewContext viewCtx) throws Exception 
    {
    	String orderByString = "";
		String sql = getSQLString(viewCtx);
		if(!isOptimized() || sql.toUpperCase().startsWith("SELECT DISTINCT") ){
			orderByString = getSorting(viewCtx);
			int orderByIdx = sql.toUpperCase().lastIndexOf("ORDER BY");
			String limitedSql;
			if (!(orderByString.isEmpty()) && (orderByIdx!=-1))  {
				limitedSql = sql.substring(0, orderByIdx) + " " + orderByString;
			} else {
				limitedSql = sql+" "+orderByString;
			}
			sql = limitedSql;
		}
		return sql;
    }
}
