package com.me.devicemanagement.framework.server.search;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;

/**
 * The advanced search's helpers. A search criterion (SearchCriteria row) names the table and column that
 * the searched text is matched against; the search views read it by the request's criteriaId. The doc and
 * static file checkers are flags in the server parameters that make the search's indexer (not in this
 * tree) check the product's document and static files again on its next run.
 */
public class AdvSearchUtil {

    static final String DOC_FILE_CHECKER_PARAM = "ADV_SEARCH_DOC_FILE_CHECK";
    static final String STATIC_FILE_CHECKER_PARAM = "ADV_SEARCH_STATIC_FILE_CHECK";

    private static final AdvSearchUtil INSTANCE = new AdvSearchUtil();

    public static AdvSearchUtil getInstance() {
        return INSTANCE;
    }

    public AdvSearchProductSpecificHandler getSearchProductSpecificHandler() {
        return ApiFactoryProvider.getSearchProductSpecificHandler();
    }

    public void setDocFileChecker() {
        SyMUtil.updateSyMParameter(DOC_FILE_CHECKER_PARAM, "true");
    }

    public void setStaticFileChecker() {
        SyMUtil.updateSyMParameter(STATIC_FILE_CHECKER_PARAM, "true");
    }

    /**
     * The table ("table_name") and column ("column_name") of the search criterion; empty when there is no
     * such criterion.
     */
    public HashMap<String, String> getSearchViewDetails(String criteriaId) throws Exception {
        HashMap<String, String> details = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("SearchCriteria"));
        query.addSelectColumn(Column.getColumn("SearchCriteria", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SearchCriteria", "CRITERIA_ID"), Long.valueOf(criteriaId), QueryConstants.EQUAL));
        DataObject criteriaDO = SyMUtil.getPersistence().get(query);
        Row row = criteriaDO.getFirstRow("SearchCriteria");
        if (row != null) {
            details.put("table_name", (String) row.get("TABLE_NAME"));
            details.put("column_name", (String) row.get("COLUMN_NAME"));
        }
        return details;
    }
}
