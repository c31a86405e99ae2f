/*
 * Narrows the select query behind software package API views. setCriteria records a sync timestamp
 * when the User-Agent parameter equals "ServiceNow". For the MSI repository view it then ANDs
 * together four things: optional filters taken from request parameters (package type, platform,
 * license type, name search), a customer visibility condition, and a package-state condition. Each
 * filter helper returns null when its parameter is absent, and getJoinedCriteria skips nulls, so
 * only the filters supplied constrain the query. Other views get their query back with its
 * criteria unchanged.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.ApiViewController;

import java.util.HashMap;

public class SDApiViewController extends ApiViewController {
    /**
     * Only the custom view with this name receives the extra criteria. The next four constants are
     * request parameter names, looked up in lower case.
     */
    private static final String MSI_REPO_VIEW = "MSIRepositoryView";
    private static final String PACKAGE_TYPE_FILTER = "packagetypefilter";
    private static final String PLATFORM_FILTER = "platformfilter";
    private static final String LICENSE_TYPE_FILTER = "licensetypefilter";
    private static final String SEARCH_PACKAGE_FILTER = "searchpackagefilter";

    @Override
    public SelectQuery setCriteria (SelectQuery selectQuery,
            APIRequest apiRequest) {
        RequestMapper.Entity.Request request = apiRequest.getRequest();
        apiRequest.getHttpServletRequest();
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = request.getViewConfiguration();
        HashMap parameterList = apiRequest.getParameterList();

        // User-Agent is read from the API parameter list like any other parameter.
        String userAgent = (String) parameterList.get("User-Agent");

        if("ServiceNow".equals(userAgent)){
            // The current time in milliseconds is stored under the integration key for every
            // ServiceNow call, whatever view is requested.
            SolutionUtil.getInstance().updateIntegrationParameter("SNOW_SWPackage_Last_Sync_Time", String.valueOf(System.currentTimeMillis()));
        }
        if (viewConfiguration != null) {
            String cvName = viewConfiguration.getCvName();
            if (MSI_REPO_VIEW.equals(cvName)) {
                selectQuery = addCriteriaToQuery(selectQuery, parameterList);
            }
        }
        
        try {
            // This builds the SQL for the finished query. A construction failure only prints a
            // stack trace, and the query is still returned.
            RelationalAPI.getInstance().getSelectSQL(selectQuery);
        } catch (QueryConstructionException e) {
            e.printStackTrace();
        }
        return selectQuery;
    }

    /** This function adds the filter, search, customer and package state criteria to the query.
     * @param selectQuery
     * @param parameterList
     * @return the query with the joined criteria set
     */
    private SelectQuery addCriteriaToQuery(SelectQuery selectQuery,HashMap parameterList ) {
        // Existing criteria may be null. Each join below keeps the running criteria when the new
        // piece is null, and vice versa.
        Criteria criteria = selectQuery.getCriteria();
        // Getting Criteria for Package Type column
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList, Column.getColumn("SWPackage", "PACKAGE_TYPE"),PACKAGE_TYPE_FILTER));
        // Getting Criteria for Platform type column
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList, Column.getColumn("SWPackage", "OS_PLATFORM"),PLATFORM_FILTER));
        // Getting Criteria for License type coumn
        criteria = getJoinedCriteria(criteria, getFilterCri(parameterList, Column.getColumn("SWPkgLicenseDetails", "PACKAGE_LICENSE_TYPE"),LICENSE_TYPE_FILTER));
        // Getting Criteria for Search packate name column
        criteria = getJoinedCriteria(criteria, getSearchCri(parameterList, Column.getColumn("SWPackage", "PACKAGE_NAME") , SEARCH_PACKAGE_FILTER));
        // Getting Criteria for Customer ID and Package Relation
        criteria = getJoinedCriteria(criteria, getCustomerIdCri());
        // only packages whose PACKAGE_STATE is 0
        Criteria alivePkgsCri = new Criteria(new Column("SWPackage", "PACKAGE_STATE"), 0, QueryConstants.EQUAL);
        // The package-state condition is ANDed onto whatever the earlier joins produced.
        criteria = criteria.and(alivePkgsCri);
        
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /** This function returns the criteria for columns 
     * @param parameterList
     * @param column
     * @param parameterName
     * @return criteria for selectQuery and null if parameter is missing or empty
     */
    private Criteria getFilterCri(HashMap parameterList, Column column , String parameterName) {
        // String.valueOf turns a missing parameter into the text "null", which is why that string
        // is compared. For example, an absent packagetypefilter adds no criterion, while "2" adds
        // PACKAGE_TYPE equal to "2".
        String parameterValue = String.valueOf(parameterList.get(parameterName.toLowerCase()));
        Criteria criteria = null;
        
        if (!"null".equalsIgnoreCase(parameterValue) && !"".equalsIgnoreCase(parameterValue)) {
            criteria = new Criteria(column, parameterValue, QueryConstants.EQUAL, Boolean.FALSE);
        }
        return criteria;
    }
    
    /**
     * Null-tolerant AND: both present gives A and B, one present gives that one, and none gives
     * null.
     */
    private Criteria getJoinedCriteria (Criteria firstCri, Criteria secondCri) {
        if (firstCri != null && secondCri != null) {
            return firstCri.and(secondCri);
        } else if (firstCri != null) {
            return firstCri;
        } else if (secondCri != null) {
            return secondCri;
        }
        return null;
    }

    private Criteria getSearchCri(HashMap parameterList, Column column, String parameterName) {
        String parameterValue = String.valueOf(parameterList.get(parameterName.toLowerCase()));
        Criteria criteria = null;
        
        if (!"null".equalsIgnoreCase(parameterValue) && !"".equalsIgnoreCase(parameterValue)) {
            // Like getFilterCri, but with CONTAINS, so a search for "zip" matches any package name
            // containing it.
            criteria = new Criteria(column, parameterValue, QueryConstants.CONTAINS, Boolean.FALSE);
        }
        return criteria;
    }
    
    private Criteria getCustomerIdCri() {
        Criteria criteria = null;
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        
        Criteria customerCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), true, QueryConstants.EQUAL);
        // A package is visible when it is marked for all customers or is related to the current
        // customer ID.
        criteria = customerCriteria.or(new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        
        return criteria;
    }
}
