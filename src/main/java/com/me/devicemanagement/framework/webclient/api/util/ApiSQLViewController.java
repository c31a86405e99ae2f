package com.me.devicemanagement.framework.webclient.api.util;

import com.adventnet.client.view.web.ViewConfigModel;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Answers a list request of the legacy REST API from a view built on SQL text (the definition's "sql", with ${NAME}
 * variables): the module's controller fills the variables from the request in setVariableValues, the sort of the
 * mapping is appended, and the rows come back one JSON object a row, paged by the request.
 */
public class ApiSQLViewController extends ApiViewController {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

    /** " ORDER BY" the mapping's sort column, ascending unless its order is DESC or false; "" without a sort column. */
    public String getSortString(APIRequest apiRequest) {
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = apiRequest.getRequest().getViewConfiguration();
        String sortCol = viewConfiguration == null ? null : viewConfiguration.getSortCol();
        if (sortCol == null || sortCol.trim().isEmpty()) {
            return "";
        }
        String sortOrder = viewConfiguration.getSortOrder();
        boolean descending = "DESC".equalsIgnoreCase(sortOrder) || "false".equalsIgnoreCase(sortOrder);
        return " ORDER BY " + sortCol + (descending ? " DESC" : " ASC");
    }

    /**
     * Fills the variables that the module's controller left: SCRITERIA, the view's own criteria, holds for every
     * row; any other variable is dropped.
     */
    public String setVariableValues(APIRequest apiRequest, String queryString) {
        Matcher m = VARIABLE.matcher(queryString);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, "SCRITERIA".equals(m.group(1)) ? "(1 = 1)" : "");
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public JSONArray getViewData(APIRequest apiRequest) throws Exception {
        String cvName = apiRequest.getRequest().getViewConfiguration().getCvName();
        ViewConfigModel model = WebViewAPI.getConfigModel(cvName, false);
        if (model == null || model.getProperty("sql") == null) {
            throw new IllegalArgumentException("No SQL view " + cvName);
        }
        String sql = setVariableValues(apiRequest, model.getProperty("sql")) + getSortString(apiRequest);
        JSONArray rows;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(sql, connection);
            rows = APIUtil.getInstance().constructJSONFromDS(dataSet);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        apiRequest.setTotalRecords(rows.length());
        return APIUtil.getInstance().setPageLength(apiRequest, rows);
    }
}
