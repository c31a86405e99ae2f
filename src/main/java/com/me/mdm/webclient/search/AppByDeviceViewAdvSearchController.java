/*
 * Builds the query for the application-by-device search view. The cached base query first gets an
 * application subquery added. setCriteria then reads searchText and criteriaId from the request
 * and looks up the table and column the criterion names. It ANDs a wildcard match on that column
 * into the query before calling the parent's setCriteria. The search filter is added only when the
 * criterion's table is MdAppDetails; any other table, or any exception, leaves it out and logs a
 * warning.
 */
package com.me.mdm.webclient.search;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.mdm.MDMEmberTableRetrieverAction;
import com.adventnet.sym.webclient.mdm.reports.AppByDeviceViewController;
import com.me.devicemanagement.framework.server.search.AdvSearchUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppByDeviceViewAdvSearchController extends MDMEmberTableRetrieverAction {

	public static final Logger logger = Logger.getLogger("InventoryLog");

	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
		// The parent builds and caches the query, and the subquery is added to the returned object
		// before callers receive it.
		SelectQuery xmlQuery = super.fetchAndCacheSelectQuery(viewContext);
		AppByDeviceViewController appByDeviceViewController = new AppByDeviceViewController();
		appByDeviceViewController.addApplicationBySearchViewSubQuery(viewContext, xmlQuery, false);
		return xmlQuery;
	}

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		String searchText = request.getParameter("searchText");
		String criteriaId = request.getParameter("criteriaId");
		try {
			// The text is SQL-encoded first and then URL-encoded; applySearchCriteria removes only
			// the URL layer, so the column is matched against the SQL-encoded text.
			searchText = DMIAMEncoder.encodeSQLForNonPatternContext(searchText);
			searchText = URLEncoder.encode(searchText, "UTF-8");
			HashMap<String, String> viewSearchDetails = AdvSearchUtil.getInstance().getSearchViewDetails(criteriaId);
			// Missing keys become empty strings, so a criterion with no table name falls to the
			// warning branch.
			String tableName = viewSearchDetails.getOrDefault("table_name", "");
			String columnName = viewSearchDetails.getOrDefault("column_name", "");
			if (tableName.equalsIgnoreCase("MdAppDetails")) {
				applySearchCriteria(selectQuery, tableName, columnName, searchText);
			} else {
				logger.log(Level.WARNING,
						"Search criteria table name should be {0}, but its {1}. So skipping search criteria for ApplicationByDeviceSearch", new String[]{"MdAppDetails", tableName});
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while setting search criteria for ApplicationByDeviceSearch view in setCriteria() :: ", e);
		}
		// This runs even when the search setup failed, so the parent's setCriteria is still
		// called.
		super.setCriteria(selectQuery, viewCtx);
	}

	private void applySearchCriteria(SelectQuery selectQuery, String tableName, String columnName, String searchText) {
		try {
			searchText = URLDecoder.decode(searchText, "UTF-8");
			// The stars on both sides match the text anywhere in the value, so "  chrome " becomes
			// "*chrome*".
			String searchPattern = "*" +searchText.trim()+ "*";
			// comparator 2: pattern match on the search column
			Criteria searchCriteria = new Criteria(Column.getColumn(tableName, columnName), searchPattern, QueryConstants.LIKE, false);
			Criteria queryCriteria = selectQuery.getCriteria();
			// Existing criteria are kept and combined with AND; with none, the search criterion
			// stands alone.
			if (queryCriteria != null) {
				queryCriteria = queryCriteria.and(searchCriteria);
			} else {
				queryCriteria = searchCriteria;
			}
			selectQuery.setCriteria(queryCriteria);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while setting search criteria for ApplicationByDeviceSearch view in applySearchCriteria() :: ", ex);
		}
	}
}
