package com.me.devicemanagement.framework.webclient.api.util;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewConfigModel;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;

import java.sql.Connection;

import org.json.JSONArray;

/**
 * Answers a list request of the legacy REST API from the view its mapping names: the view's query as its definition
 * gives it, changed by updateSelectQuery and narrowed by setCriteria of the module's controller, sorted as the
 * mapping says, one JSON object a row (without the columns the definition leaves out where empty), paged by the request.
 */
public class ApiViewController {

    /** Adds the module's columns and joins to the view's query; the query as it is here. */
    public SelectQuery updateSelectQuery(SelectQuery selectQuery, APIRequest apiRequest) throws Exception {
        return selectQuery;
    }

    /** Adds the module's criteria from the request's parameters; none here. */
    public SelectQuery setCriteria(SelectQuery selectQuery, APIRequest apiRequest) {
        return selectQuery;
    }

    /** The rows of the request's view, one JSON object a row; the request keeps the count of all rows. */
    public JSONArray getViewData(APIRequest apiRequest) throws Exception {
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = apiRequest.getRequest().getViewConfiguration();
        ViewConfigModel model = WebViewAPI.getConfigModel(viewConfiguration.getCvName(), false);
        if (model == null) {
            throw new IllegalArgumentException("No view " + viewConfiguration.getCvName());
        }
        SelectQuery selectQuery = DMViewRetrieverAction.buildQuery(model);
        selectQuery = updateSelectQuery(selectQuery, apiRequest);
        selectQuery = setCriteria(selectQuery, apiRequest);
        setSortColumn(selectQuery, viewConfiguration);
        JSONArray rows;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            rows = APIUtil.getInstance().constructJSONFromDS(dataSet);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        // A column whose definition says column.ALIAS.empty=absent is left out of the rows where it is empty.
        for (String alias : model.getColumnAliases()) {
            if ("absent".equals(model.getProperty("column." + alias + ".empty"))) {
                for (int i = 0; i < rows.length(); i++) {
                    if ("--".equals(rows.getJSONObject(i).opt(alias.toLowerCase()))) {
                        rows.getJSONObject(i).remove(alias.toLowerCase());
                    }
                }
            }
        }
        apiRequest.setTotalRecords(rows.length());
        return APIUtil.getInstance().setPageLength(apiRequest, rows);
    }

    /** Sorts by the mapping's sort column (a selected column's alias or name), descending when its order says so. */
    private void setSortColumn(SelectQuery selectQuery, RequestMapper.Entity.Request.ViewConfiguration viewConfiguration) {
        String sortCol = viewConfiguration.getSortCol();
        if (sortCol == null || sortCol.trim().isEmpty()) {
            return;
        }
        for (Object selected : selectQuery.getSelectColumns()) {
            Column column = (Column) selected;
            String alias = column.getColumnAlias() != null ? column.getColumnAlias() : column.getTableAlias() + "." + column.getColumnName();
            if (sortCol.equalsIgnoreCase(alias) || sortCol.equalsIgnoreCase(column.getColumnName())) {
                boolean ascending = !"desc".equalsIgnoreCase(viewConfiguration.getSortOrder()) && !"false".equalsIgnoreCase(viewConfiguration.getSortOrder());
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(column.getTableAlias(), column.getColumnName()), ascending));
                return;
            }
        }
    }
}
