package com.me.devicemanagement.framework.webclient.search;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.search.AdvSearchUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * A view of the advanced search's results: the request's criteriaId names the table and column that the
 * request's searchText is matched against (contains, case ignored); that criterion is ANDed to the view's
 * criteria, and the rows are distinct. Without a criteriaId or a text the view lists as it is.
 */
public class AdvSearchViewRetriever extends DMViewRetrieverAction {

    private static final Logger ADV_SEARCH_ERROR_LOGGER = Logger.getLogger("AdvSearchError");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        super.setCriteria(selectQuery, viewCtx);
        HttpServletRequest request = viewCtx.getRequest();
        String criteriaId = request == null ? null : request.getParameter("criteriaId");
        String searchText = request == null ? null : request.getParameter("searchText");
        if (criteriaId == null || searchText == null || searchText.trim().isEmpty()) {
            return;
        }
        try {
            Map<String, String> details = AdvSearchUtil.getInstance().getSearchViewDetails(criteriaId);
            String tableName = details.get("table_name");
            String columnName = details.get("column_name");
            if (tableName == null || columnName == null) {
                ADV_SEARCH_ERROR_LOGGER.log(Level.WARNING, "No search criterion {0} for the view {1}", new Object[]{criteriaId, viewCtx.getUniqueId()});
                return;
            }
            Criteria search = new Criteria(Column.getColumn(tableName, columnName), "*" + searchText.trim() + "*", QueryConstants.LIKE, false);
            Criteria criteria = selectQuery.getCriteria();
            selectQuery.setCriteria(criteria == null ? search : criteria.and(search));
            selectQuery.setDistinct(true);
        } catch (Exception ex) {
            ADV_SEARCH_ERROR_LOGGER.log(Level.SEVERE, "AdvSearchViewRetriever : Exception occurred - setCriteria() : ", ex);
        }
    }
}
