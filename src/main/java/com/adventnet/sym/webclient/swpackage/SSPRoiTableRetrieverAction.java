/*
 * Builds the database queries behind the self-service portal usage and ROI report views, and hands
 * derived figures to the page as request attributes. fetchAndCacheSelectQuery starts from the
 * parent's cached query, reads filter and sort parameters from the request, and picks a builder
 * from SSPUsageReportUtils by view name. Some views are wrapped in a derived table so a row limit
 * applies before the view's own paging. Two summary views and the most-installed-packages view
 * also run the query once here to compute a maximum or a total for chart scaling. setCriteria then
 * adds customer and request-driven filters before the parent's criteria handling runs.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.softwaredeployment.core.SSPUsageReportUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SSPRoiTableRetrieverAction extends DCViewRetrieverAction {

	/**
	 * Shared by all instances and named after the usage report so every report class logs to one
	 * place.
	 */
	private static Logger logger = Logger.getLogger("SSPUsageReportLogger");
	/**
	 * One helper per action instance; it only builds queries from the arguments passed, so nothing
	 * is kept between requests here.
	 */
	private SSPUsageReportUtils sspUsageReportUtils = new SSPUsageReportUtils(); 
	
	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		String viewname = viewCtx.getUniqueId();
		// The parent's cached query is the starting point; each branch below either extends it or
		// replaces it with a new query.
		SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
		
		String roFilterStr = request.getParameter("roFilter");
		String durationFilterStr = request.getParameter("durationFilter");
		String roiSortColumn = request.getParameter("roiSortColumn");
		String roiSortOrderStr = request.getParameter("roiSortOrder");
		// Left null when the parameter is absent, so the query builder can tell "no order
		// requested" apart from an explicit false.
		Boolean roiSortOrder = roiSortOrderStr!=null? Boolean.valueOf(Boolean.parseBoolean(roiSortOrderStr)) : null;
		String isAscendingStr = request.getParameter("isAscending");
		boolean isAscending =  isAscendingStr != null?  Boolean.parseBoolean(isAscendingStr) : false;
		String packageIdStr = request.getParameter("packageID");
		// A non-numeric packageID makes Long.valueOf throw, and that exception leaves this method,
		// which declares throws Exception.
		Long packageId = packageIdStr!=null? Long.valueOf(packageIdStr) : null;
		String isExtendedStr = request.getParameter("isExtended");
		Boolean isExtended = isExtendedStr != null? Boolean.parseBoolean(isExtendedStr) : false;
		
		// The regex strips leading and trailing whitespace and runs of commas at either end before
		// splitting, so " ,a,b, " becomes "a,b" and then the list [a, b]; an absent parameter
		// gives null, meaning no filter.
		List roFilter = roFilterStr==null ? null : new ArrayList(Arrays.asList(roFilterStr.replaceAll("(^(\\s*?\\,+)+\\s?)|(^\\s+)|(\\s+$)|((\\s*?\\,+)+\\s?$)", "").split(",")));
		List durationFilter = durationFilterStr==null ? null : new ArrayList(Arrays.asList(durationFilterStr.replaceAll("(^(\\s*?\\,+)+\\s?)|(^\\s+)|(\\s+$)|((\\s*?\\,+)+\\s?$)", "").split(",")));
		long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		
		// View names are matched case-insensitively; a view that matches no branch keeps the
		// parent's query unchanged.
		if(viewname.equalsIgnoreCase("SSPRoiSummary"))
		{
			// The compact view shows only the top remote offices, while the extended view returns
			// the full, unlimited query.
			if(!isExtended)
			{
			SelectQuery subquery = sspUsageReportUtils.getSSPRoiSummary(selectQuery,loginId, customerId, roFilter, durationFilter,packageId,roiSortColumn,roiSortOrder);
			// Limiting the inner query first keeps the top rows after its sort; wrapping it as a
			// derived table and selecting * lets the outer query page and sort without losing that
			// limit.
			subquery.setRange(new Range(1, SSPUsageReportUtils.defaultRemoteOfficeGraphLimit));
			DerivedTable derivedTable = new DerivedTable("roiOfRemoteOffice", subquery);
        	selectQuery = new SelectQueryImpl(derivedTable);
        	selectQuery.addSelectColumn(new Column(null, "*"));
			}
			else{
				selectQuery = sspUsageReportUtils.getSSPRoiSummary(selectQuery, loginId, customerId, roFilter, durationFilter,packageId,roiSortColumn,roiSortOrder);
			}
			
		}
		else{
		
			if(viewname.equalsIgnoreCase("SSPUserInstallationSummary")) {
				// The builder gets a fresh query on SSPUsageReport instead of the cached view
				// query, so the parent's columns play no part here.
				SelectQuery subquery = new SelectQueryImpl(new Table("SSPUsageReport"));
				selectQuery = sspUsageReportUtils.getSSPUserInstallationSummary(subquery,loginId, customerId, roFilter, durationFilter,isAscending);
				Connection connection = null;
				DataSet dataSet = null;
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				// Stays 0 when the query fails or returns no rows, so the page always receives a
				// numeric maxValue.
				long maxValue = 0l;
				try {
					connection = relationalAPI.getConnection();
					dataSet = relationalAPI.executeQuery(selectQuery, connection);
					logger.log(Level.FINE, "Iterating through dataset for users installation count per remote office.");
					while(dataSet.next()) {
						// The second result column holds the per-office count; the running maximum
						// becomes the top value of the chart's scale.
						long count = (Long) dataSet.getValue(2);
						if(maxValue < count) {
							maxValue = count;
						}
					}
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "SQLException while getting users installation count per remote office. Message :: "+e.getMessage(), e);
				} catch (QueryConstructionException e) {
					logger.log(Level.SEVERE, "QueryConstructionException while getting users installation count per remote office. Message :: "+e.getMessage(), e);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while getting users installation count per remote office. Message :: "+e.getMessage(), e);
				} finally {
					if(dataSet != null) {
						try { dataSet.close(); } catch (SQLException e) { logger.log(Level.SEVERE, "Error in closing dataset while getting users installation count per remote office. Message :: "+e.getMessage(), e);}
					}
					if(connection != null) {
						try { connection.close(); } catch (SQLException e) { logger.log(Level.SEVERE, "Error in closing connection while getting users installation count per remote office. Message :: "+e.getMessage(), e);}
					}
				}
				// Set after the finally block, so the attribute is present even when the query
				// failed.
				request.setAttribute("maxValue", maxValue);	
			}
			else if(viewname.equalsIgnoreCase("SSPPackageInstallationSummary"))
			{
		
				// Same pattern as the user summary: a fresh SSPUsageReport query, then one pass to
				// find the largest count in column two.
				SelectQuery subquery = new SelectQueryImpl(new Table("SSPUsageReport"));
				
				selectQuery=sspUsageReportUtils.getSSPPackageInstallationSummary(subquery,loginId, customerId, roFilter, durationFilter,isAscending);
				Connection connection = null;
				DataSet dataSet = null;
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				long maxValue = 0l;
				try {
					connection = relationalAPI.getConnection();
					dataSet = relationalAPI.executeQuery(selectQuery, connection);
					logger.log(Level.FINE, "Iterating through dataset for packages installation count per remote office.");
					while(dataSet.next()) {
						long count = (Long) dataSet.getValue(2);
						if(maxValue < count) {
							maxValue = count;
						}
					}
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "SQLException while getting packages installation count per remote office. Message :: "+e.getMessage(), e);
				} catch (QueryConstructionException e) {
					logger.log(Level.SEVERE, "QueryConstructionException while getting packages installation count per remote office. Message :: "+e.getMessage(), e);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while getting packages installation count per remote office. Message :: "+e.getMessage(), e);
				} finally {
					if(dataSet != null) {
						try { dataSet.close(); } catch (SQLException e) { logger.log(Level.SEVERE, "Error in closing dataset while getting packages installation count per remote office. Message :: "+e.getMessage(), e);}
					}
					if(connection != null) {
						try { connection.close(); } catch (SQLException e) { logger.log(Level.SEVERE, "Error in closing connection while getting packages installation count per remote office. Message :: "+e.getMessage(), e);}
					}
				}
				request.setAttribute("maxValue", maxValue);	
			}
			else if (viewname.equalsIgnoreCase("SSPMostInstalledUsers")) {
				// The row limit is read from SdParams on every request; a value that is not an
				// integer makes parseInt throw out of this method.
				int configuredLimit =  Integer.parseInt((String)DBUtil.getValueFromDB("SdParams", "PARAM_NAME", "MOST_INSTALLED_USERS_GRAPH_LIMIT", "PARAM_VALUE"));
				
				// Unlike the two summary views, this builder extends the cached view query before
				// it is limited and wrapped.
				SelectQuery subquery = sspUsageReportUtils.getSSPMostInstalledUsers(selectQuery,loginId, customerId, roFilter, durationFilter);
				subquery.setRange(new Range(1, configuredLimit));
			
				DerivedTable derivedTable = new DerivedTable("mostInstallUsers", subquery);
	        	selectQuery = new SelectQueryImpl(derivedTable);
	        	selectQuery.addSelectColumn(new Column(null, "*"));
			}
			else if (viewname.equalsIgnoreCase("SSPMostInstalledPackages")) {
				
				// Mirrors the most-installed-users branch, with its own configured limit and
				// derived-table alias.
				int configuredLimit =  Integer.parseInt((String)DBUtil.getValueFromDB("SdParams", "PARAM_NAME", "MOST_INSTALLED_PACKAGES_GRAPH_LIMIT", "PARAM_VALUE"));
				
				SelectQuery subquery = sspUsageReportUtils.getSSPMostInstalledPackages(selectQuery,loginId, customerId, roFilter, durationFilter);
				subquery.setRange(new Range(1, configuredLimit));
			
				DerivedTable derivedTable = new DerivedTable("mostInstallPackages", subquery);
	        	selectQuery = new SelectQueryImpl(derivedTable);
	        	selectQuery.addSelectColumn(new Column(null, "*"));
	        	Connection connection = null;
	    		DataSet dataSet = null;
	    		RelationalAPI relationalAPI = RelationalAPI.getInstance();
	    		// Sums column two over the limited rows only, so with a limit of 5 and counts 10,
	    		// 7 and 3 the page receives 20 as the total for percentage shares.
	    		Long recordSum = 0l;
	    		try {
	    			connection = relationalAPI.getConnection();
	    			dataSet = relationalAPI.executeQuery(selectQuery, connection);
	    			logger.log(Level.FINE, "Iterating through dataset for Packages with most installation");
	    			while(dataSet.next()) {
	    				recordSum += (Long) dataSet.getValue(2);
	    			}
	    		} catch (SQLException e) {
	    			logger.log(Level.SEVERE, "SQLException while getting Packages with most installation. Message :: "+e.getMessage(), e);
	    		} catch (QueryConstructionException e) {
	    			logger.log(Level.SEVERE, "QueryConstructionException while getting Packages with most installation. Message :: "+e.getMessage(), e);
	    		} catch (Exception e) {
	    			logger.log(Level.SEVERE, "Exception while getting Packages with most installation. Message :: "+e.getMessage(), e);
	    		} finally {
	    			if(dataSet != null) {
	    				try { dataSet.close(); } catch (SQLException e) { logger.log(Level.SEVERE, "Error in closing dataset while getting Packages with most installation. Message :: "+e.getMessage(), e);}
	    			}
	    			if(connection != null) {
	    				try { connection.close(); } catch (SQLException e) { logger.log(Level.SEVERE, "Error in closing connection while getting Packages with most installation. Message :: "+e.getMessage(), e);}
	    			}
	    		}
	    		// Like maxValue, set even after a failed query, in which case it is 0 or the
	    		// partial sum reached before the failure.
	    		request.setAttribute("sumValue", recordSum);	
			}
		}
		return selectQuery;
	}
	
	@Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        // Each view gets its own filter set; views not named here get no extra criteria and only
        // the parent's handling.
        String viewName = viewCtx.getUniqueId();
        try{
        	HttpServletRequest request = viewCtx.getRequest();
		Criteria criteria = null;
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // Usage report filters are ANDed together, starting with the customer; an empty or absent
        // parameter adds nothing.
        if(viewName.equalsIgnoreCase("SSPUsageReport")) {
        	// This inner catch logs and moves on, so filters added before the failure are still
        	// applied below.
        	try{
        		Criteria custCriteria = new Criteria(new Column("BranchOfficeDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        		criteria = criteria == null ? custCriteria: criteria.and(custCriteria);
        		
        		String domain = request.getParameter("domain");
        		if(domain != null && !domain.isEmpty()) {
        			Criteria domainCriteria = new Criteria(new Column("UserResource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
        			criteria = criteria==null ? domainCriteria : criteria.and(domainCriteria);
        		}
        		
        		String branchOffice = request.getParameter("branchOffice");
    			if(branchOffice != null && !branchOffice.isEmpty()) {
    				Criteria roCriteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOffice, QueryConstants.EQUAL);
    				criteria = criteria==null ? roCriteria : criteria.and(roCriteria);
    			}
    			
    			String actionFilter = request.getParameter("actionFilter");
    			// "all" means no action filter; install maps to 0, reinstall to 1, uninstall to 2,
    			// and any other value keeps the default 0.
    			if(actionFilter != null && !actionFilter.isEmpty() && !actionFilter.equalsIgnoreCase("all") ) {
    				int actionType= 0;
    				if (actionFilter.equalsIgnoreCase("install")){
    					actionType=0;
    				}
    				if (actionFilter.equalsIgnoreCase("reinstall")){
    					actionType=1;
    				}
    				else if (actionFilter.equalsIgnoreCase("uninstall")){
    					actionType=2;
    				}
    				Criteria actionCriteria = new Criteria(new Column("SSPUsageReport","ACTION_TYPE"), actionType, QueryConstants.EQUAL);
    				criteria=criteria==null ? actionCriteria : criteria.and(actionCriteria);
    			}
                            
                        String platformFilter = request.getParameter("platformFilter");
                        // The platform value is compared as given against Computer.OS_PLATFORM,
                        // again skipped for "all".
                        if(platformFilter != null && !platformFilter.isEmpty() && !platformFilter.equalsIgnoreCase("all")){
                            Criteria platformCrit = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformFilter, QueryConstants.EQUAL);
                            criteria=criteria==null ? platformCrit : criteria.and(platformCrit);
                        }
    			
        	} catch (Exception e) {
        		logger.log(Level.SEVERE, "Exception while setting criteria for SSPUsageReport view :: ", e);
        	}
        }
        else if(viewName.equalsIgnoreCase("SSPOverallSummary")) {
        	// Overall and package summaries read per-customer summary tables, so only the customer
        	// column needs filtering.
        	criteria = new Criteria(new Column("SSPCustomerwiseSummary", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        }
        else if(viewName.equalsIgnoreCase("SSPPackageSummary")) {
        	criteria = new Criteria(new Column("SSPPackagewiseSummary", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        	String packageId = request.getParameter("packageID");
        	// The package id is compared as the raw request string.
        	criteria = criteria.and(new Criteria(new Column("SSPPackagewiseSummary", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
        }	
			// The criteria replace whatever the query had, and this is skipped when no branch
			// built any.
			if(criteria!=null) {
	            selectQuery.setCriteria(criteria);
	        }
        }
        catch(Exception e) {
        	logger.log(Level.SEVERE,"Exception while setting criteria for view "+viewName+". Error message : "+e.getMessage());
        }
        // Runs after the catch, so the parent's criteria handling happens even when building these
        // filters failed.
        super.setCriteria(selectQuery, viewCtx);      
    }
	
}
