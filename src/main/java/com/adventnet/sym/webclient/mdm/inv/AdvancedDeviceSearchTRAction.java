/*
 * Narrows the device list to rows whose looked-up column contains a user-supplied search text.
 * setFilterValues reads the criteriaId and searchText request parameters, stores an encoded form
 * of the text, and resolves the criterion's table and column through AdvSearchUtil. getBaseQuery
 * and setCriteria then read these instance fields to add a join and a wildcard LIKE filter, which
 * is placed on the base query derived from the meta query. The fields start as empty strings, so
 * if setFilterValues has not run, or failed, no join is added.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.search.AdvSearchUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AdvancedDeviceSearchTRAction extends DeviceListTRAction
{
    private static Logger advSearchErrorLogger = Logger.getLogger("AdvSearchError");
    /**
     * Tables that turn on the inherited advanceSearch flag; static, so every instance shares the
     * one list.
     */
    private static List<String> criteriatables = new ArrayList<>(Arrays.asList("MdDeviceInfo","MdModelInfo","MdSIMInfo"));
    /**
     * Filled by setFilterValues from the search view details; getBaseQuery compares it to choose a
     * join.
     */
    private String tableName = "";
    private String columnName = "";
    /**
     * Kept URL-encoded; applySearchCriteria decodes it before building the LIKE pattern.
     */
    private String searchText = "";

    @Override
    public SelectQuery getBaseQuery(final ViewContext viewCtx) throws Exception {
        final SelectQuery selectQuery = super.getBaseQuery(viewCtx);
        // Only these two tables get an extra join here, and as inner joins they drop devices with
        // no matching row in the joined table.
        if (this.tableName.equals("MdNetworkInfo")) {
            selectQuery.addJoin(new Join("Resource", "MdNetworkInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        }
        if(this.tableName.equals("ManagedDeviceExtn")) {
            // ManagedDeviceExtn links on MANAGED_DEVICE_ID rather than RESOURCE_ID.
            selectQuery.addJoin(new Join("ManagedDevice", "ManagedDeviceExtn", new String[] {"RESOURCE_ID" }, new String[]{"MANAGED_DEVICE_ID"}, Join.INNER_JOIN));
        }
        return selectQuery;
    }

    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        logger.log(Level.FINE, "Advanced Search : setCriteria in AdvSearchController");
        try {
            // The parent's criteria go on first so applySearchCriteria can AND them into the
            // search criterion; an exception in either step is logged and the query still gets
            // DISTINCT below.
            super.setCriteria(selectQuery, viewCtx);
            applySearchCriteria(selectQuery, this.tableName, this.columnName, this.searchText);
        }
        catch (final Exception ex) {
            advSearchErrorLogger.log(Level.SEVERE, "AdvSearchController : Exception occurred - setCriteria() :  ", ex);
        }
        selectQuery.setDistinct(true);
    }

    private SelectQuery applySearchCriteria(final SelectQuery selectQuery, final String table_name, final String column_name, String searchText) {
        try {
            // Reverses the URLEncoder step in setFilterValues, giving back the DMIAMEncoder
            // output.
            searchText = URLDecoder.decode(searchText, "UTF-8");
            // Wraps the trimmed text in * wildcards for a contains match, so "abc " becomes
            // "*abc*".
            Criteria searchCri = new Criteria(Column.getColumn(table_name, column_name), "*" + searchText.trim() + "*", QueryConstants.LIKE, false);
            final Criteria cri = selectQuery.getCriteria();
            if (cri != null) {
                searchCri = searchCri.and(cri);
            }
            selectQuery.setDistinct(true);
            // The combined criterion is set on the base query obtained from the meta query, not on
            // selectQuery itself.
            final SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);
            setCriteriaForBaseQuery(baseQuery, searchCri);
        }
        catch (final Exception ex) {
            advSearchErrorLogger.log(Level.SEVERE, "AdvSearchController : Exception occurred - applySearchCriteria() :  ", ex);
        }
        return selectQuery;
    }

    
    @Override
    protected void setFilterValues(final ViewContext viewCtx) {
        super.setFilterValues(viewCtx);
        try {
            final HttpServletRequest request = viewCtx.getRequest();
            // Parsing and reformatting forces criteriaId to be numeric; a missing or non-numeric
            // value throws, skipping the rest of this block so all three fields keep their
            // previous values.
            final String criteriaId = String.valueOf(Long.parseLong(request.getParameter("criteriaId")));
            this.searchText = request.getParameter("searchText");
            this.searchText = DMIAMEncoder.encodeSQLForNonPatternContext(this.searchText);
            // Encoded here and decoded again in applySearchCriteria.
            this.searchText = URLEncoder.encode(this.searchText,"UTF-8");
            final HashMap viewDetailsMap = AdvSearchUtil.getInstance().getSearchViewDetails(criteriaId);
            this.tableName = (String) viewDetailsMap.get("table_name");
            this.columnName = (String) viewDetailsMap.get("column_name");
            // advanceSearch is set to TRUE only for the three listed tables and is never reset to
            // false here.
            if(criteriatables.contains(tableName)){
                this.advanceSearch = Boolean.TRUE;
            }
        }
        catch (final Exception e) {
            advSearchErrorLogger.log(Level.SEVERE, "AdvSearchController : Exception occurred - () : setFilterValues ", e);
        }
    }
}
