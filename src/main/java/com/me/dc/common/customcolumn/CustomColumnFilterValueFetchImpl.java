/*
 * Lists the distinct values of one report column so a filter can offer them for browsing, one page
 * at a time. getColumnBrowseValues reads the column's table and name from its CRColumns row and
 * builds a distinct, ascending select on that column. For non-admin logins it joins through
 * UserResourceMapping to keep only rows mapped to that login. It then puts the dynamic column's
 * default value first, followed by the queried values, each as a map with displayValue and
 * searchValue. Failures are logged rather than thrown, so the caller gets an empty or partial
 * list, which is then sliced by offset and limit.
 */
package com.me.dc.common.customcolumn;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.CriteriaColumnValue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CustomColumnFilterValueFetchImpl implements CriteriaColumnValue {

    private Logger logger = Logger.getLogger(this.getClass().getName());

    @Override
    public List getColumnBrowseValues(final Long columnID, final Long viewID, final Map filterMap, Long loginID) {
        List searchValues = new ArrayList();
        // filterMap must hold Integer offset and limit: they are unboxed below, outside the try,
        // so a missing key throws NullPointerException instead of being logged.
        Integer offset = (Integer) filterMap.get("offset");
        Integer limit = (Integer) filterMap.get("limit");

        try {
            // getCRColumnDO returns null for an unknown columnID, so the get below throws and the
            // catch leaves searchValues empty.
            Row crColumnRow = getCRColumnDO(columnID);
            Boolean isAdmin = DMUserHandler.isUserInAdminRole(loginID);
            String tableName = (String) crColumnRow.get("TABLE_NAME");
            String columnName = (String) crColumnRow.get("COLUMN_NAME");

            SelectQuery selectQuery = getDistinctSelectQuery(tableName, columnName);

            // Admins get values from every row; other users only get values from rows reachable
            // through their UserResourceMapping entries.
            if (!isAdmin) {
                addUserSpecificJoinToSelectQuery(selectQuery, tableName, loginID);
            }

            // get dynamic column default value for the dynamic column
            String defaultValue = getDynamicColumnValue(tableName, columnName);

            getDistinctValues(searchValues, selectQuery, defaultValue);

        } catch (Exception e) {

            logger.log(Level.INFO,"Exception occured while searching values for the CRColumns",e);
        }

        //getting the stream based on offset and limit
        limit = limit == 0 ? searchValues.size() : limit;
        // Offset is 1-based, except that 0 and 1 both start at the first value: offset 11 with
        // limit 10 skips 10 and returns values 11 to 20.
        offset = offset == 0 ? offset : offset - 1;
        // The default-value entry, when present, is the first element and counts toward this
        // paging.
        searchValues = (List) searchValues.stream().skip(offset).limit(limit).collect(Collectors.toList());

        return searchValues;
    }

    /**
     * Returns DEFAULT_VALUE from the first ColumnDetails row, or null when no details exist for
     * the table and column.
     */
    private String getDynamicColumnValue(String tableName, String columnName) throws Exception {
        String defaultValue = null;
        DataObject columnDetails = DCApiFactoryProvider.getReportAPI().fetchDynamicColumnDetails(tableName, columnName, null);
        if (columnDetails != null && !columnDetails.isEmpty()) {
            Row columnRow = columnDetails.getFirstRow("ColumnDetails");
            defaultValue = (String) columnRow.get("DEFAULT_VALUE");
        }
        return defaultValue;
    }

    /**
     * Appends to the caller's list instead of returning one. A default of "N/A" with query values
     * "n/a" and "Yes" gives [N/A, Yes], because values equal to the default ignoring case are
     * skipped, and null values are skipped too.
     */
    private void getDistinctValues(List searchValues, SelectQuery selectQuery, String defaultValue) throws Exception {
        Connection con = RelationalAPI.getInstance().getConnection();
        DataSet distinctValuesDS = null;

        try {
            distinctValuesDS = RelationalAPI.getInstance().executeQuery(selectQuery, con);
            // The default is added only after the query has run, so a failing query adds nothing
            // at all.
            if (defaultValue != null) {
                HashMap defaultJSONObject = new HashMap();
                defaultJSONObject.put("displayValue", defaultValue);
                defaultJSONObject.put("searchValue", defaultValue);
                searchValues.add(defaultJSONObject);
            }
            while (distinctValuesDS.next()) {
                HashMap searchObject = new HashMap();
                Object value = distinctValuesDS.getValue(1);
                if (value != null) {
                    if (!(value.toString().equalsIgnoreCase(defaultValue))) {
                        searchObject.put("displayValue", value);
                        searchObject.put("searchValue", value);
                        searchValues.add(searchObject);
                    }
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while getting distinct Values from CRColumns", e);
        } finally {
            con.close();
            if (distinctValuesDS != null) {
                distinctValuesDS.close();
            }
        }
    }

    /**
     * Only two tables get a join to UserResourceMapping. For any other table the LOGIN_ID criteria
     * below is still set, but without a join to that table.
     */
    private void addUserSpecificJoinToSelectQuery(SelectQuery selectQuery, String tableName, Long loginID) {

        if (tableName.equalsIgnoreCase("ManagedComputerCustomFields")) {
            selectQuery.addJoin(new Join("ManagedComputerCustomFields", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        } else if (tableName.equalsIgnoreCase("InvSWCustomFields")) {

            selectQuery.addJoin(new Join("InvSWCustomFields", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            // Software rows reach the user mapping through installations:
            // InvSWInstalled.COMPUTER_ID is matched to UserResourceMapping.RESOURCE_ID.
            selectQuery.addJoin(new Join("InvSWInstalled", "UserResourceMapping", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        }

        Criteria loginIDCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);

        // setCriteria replaces the query's criteria; the query from getDistinctSelectQuery has
        // none, so nothing is lost.
        selectQuery.setCriteria(loginIDCriteria);
    }

    private SelectQuery getDistinctSelectQuery(String tableName, String columnName) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        Column selCol = new Column(tableName, columnName);
        // To avoid duplicate values
        selCol = selCol.distinct();
        selectQuery.addSelectColumn(selCol);
        // The true flag sorts ascending on the selected column, which fixes the order that offset
        // and limit page through.
        selectQuery.addSortColumn(new SortColumn(tableName, columnName, true));
        return selectQuery;
    }

    /**
     * Returns the first CRColumns row for the id, or null when none matches or the read fails with
     * DataAccessException.
     */
    public Row getCRColumnDO(Long columnID) {
        Row CRColumnRow = null;
        Criteria criteria = new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), (Object) columnID, QueryConstants.EQUAL);

        try {
            DataObject dataObject = SyMUtil.getPersistence().get("CRColumns", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                CRColumnRow = dataObject.getFirstRow("CRColumns");
            }
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "Error in getting the Column Name", e);
        }
        return CRColumnRow;
    }

}
