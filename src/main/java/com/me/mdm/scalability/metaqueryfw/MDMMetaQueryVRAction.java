/*
 * Builds paged, sorted and filtered table views on a two-level query: a subclass's base query is
 * wrapped as a derived table aliased "baseQuery" inside a meta query, and paging, sort and search
 * criteria are mostly applied to that inner query while the meta query gets its own range and
 * sort. Helpers find the inner query by that alias; rearrangeJoins hands the queries to
 * DynamicViewQueryGeneratorUtil.reconstructQuery once for the sort column and once per search
 * column, each call taking the previous result. Request parameters (_FI, _PL, _PN, _SB, _SO) and
 * rows of the ACTableViewConfig view configuration supply the settings. getModelAsJSON saves user
 * personalization, reloads the view model if needed, then adds a navigation block rebuilt from the
 * same paging parameters.
 */
package com.me.mdm.scalability.metaqueryfw;

import com.adventnet.client.components.rangenavigator.web.NavigationConfig;
import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.components.table.web.CSRTableDataUtil;
import com.adventnet.client.components.table.web.TablePersonalizationUtil;
import com.adventnet.client.components.table.web.TableUtil;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.mdm.MDMEmberTableRetrieverAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.TableModel;

import org.json.JSONObject;

/**
 * Subclasses supply the five abstract query builders; the concrete methods here only locate and
 * modify the inner query by its alias.
 */
public abstract class MDMMetaQueryVRAction extends MDMEmberTableRetrieverAction {
	/**
	 * Both lookup methods compare derived-table aliases to this value with equals, so the case
	 * must match exactly.
	 */
	protected static final String BASE_QUERY_ALIAS = "baseQuery";
	/**
	 * Index 0 of the two-element list from reconstructQuery, and also index 0 of a "table.column"
	 * split, which picks the table part.
	 */
	private static final Integer BASE_QUERY_IDX = 0;
	/**
	 * Index of the rebuilt meta query in the list returned by reconstructQuery.
	 */
	private static final Integer META_QUERY_IDX = 1;
	private static String className = MDMMetaQueryVRAction.class.getName();
	private static Logger out = Logger.getLogger(className);

	@Override
	public abstract SelectQuery getSelectQuery(Object renderType, ViewContext viewContext) throws Exception;

	protected abstract SelectQuery getBaseQuery(ViewContext viewContext) throws Exception;

	/**
	 * Receives the derived table that wraps the base query, so the meta query can select from it.
	 */
	protected abstract SelectQuery getMetaQuery(DerivedTable baseQueryTable, ViewContext viewContext);

	protected abstract SelectQuery getReferenceQuery(ViewContext viewContext) throws Exception;

	@Override
	protected abstract SelectQuery fetchAndCacheSelectQuery(ViewContext vctx) throws Exception;

	/**
	 * Returns the subquery of the first derived table aliased baseQuery; when there is none, the
	 * given query itself is returned, so callers then change that query directly.
	 */
	public SelectQuery getBaseQueryFromMetaQuery(SelectQuery selectQuery) throws Exception {
		List<DerivedTable> derivedTables = selectQuery.getDerivedTables();
		for (DerivedTable derivedTable : derivedTables) {
			if (derivedTable.getTableAlias().equals(BASE_QUERY_ALIAS)) {
				return (SelectQuery) derivedTable.getSubQuery();
			}
		}
		return selectQuery;
	}

	/**
	 * Unlike getBaseQueryFromMetaQuery, a missing baseQuery derived table is an error here: it is
	 * logged and thrown.
	 */
	public DerivedTable getBaseQueryDerivedTable(SelectQuery metaQuery) throws Exception {
		List<DerivedTable> derivedTables = metaQuery.getDerivedTables();
		for (DerivedTable derivedTable : derivedTables) {
			if (derivedTable.getTableAlias().equals(BASE_QUERY_ALIAS)) {
				return derivedTable;
			}
		}
		out.log(Level.SEVERE, "getBaseQueryDerivedTable : No BaseQueryDerivedTable in given SelectQuery");
		throw new Exception("getBaseQueryDerivedTable : No BaseQueryDerivedTable in given SelectQuery");
	}

	/**
	 * The inherited sort step is overridden to do nothing; setColumnSort in this class applies
	 * sorting to both query levels.
	 */
	@Override
	public void setSortColumn(SelectQuery metaQuery, ViewContext viewContext) throws Exception {

	}

	/**
	 * Any failure, such as a non-numeric _FI, _PL or _PN, is caught at the end and logged, and the
	 * queries keep whatever ranges they already had.
	 */
	public void setRange(SelectQuery metaQuery, ViewContext viewContext) throws DataAccessException {
		try {
			int startIndex = 0, pageLength = 25;
			HttpServletRequest request = viewContext.getRequest();
			String isScheduledReport = request.getParameter("isScheduledReport") == null ? ""
					: request.getParameter("isScheduledReport").toLowerCase(Locale.ROOT);
			int reportType = viewContext.getRenderType();
			Boolean isExport = false;
			// isExport is true for every render type except 4, and the early return below then
			// applies, so ranges are set only for render type 4.
			if (reportType != 4) { // Export
				isExport = true;
			}
			Object getCountViewCtxValue = viewContext.getTransientState("getCount");
			String getCount = getCountViewCtxValue == null ? ""
					: getCountViewCtxValue.toString().toLowerCase(Locale.ROOT);

			// No range is set when only a count is wanted, for scheduled reports, or when isExport
			// is true, so those queries fetch every row.
			if ((viewContext.getTransientState("fetchCountOnly") != null
					&& ((Boolean) viewContext.getTransientState("fetchCountOnly")))
					|| getCount.equals("true") || isScheduledReport.equals("true") || isExport) {
				return;
			}

			if (request.getParameter("_FI") != null) {
				startIndex = Integer.parseInt(request.getParameter("_FI"));
			}

			if (request.getParameter("_PL") != null) {
				pageLength = Integer.parseInt(request.getParameter("_PL"));
			}

			if (request.getParameter("_PN") != null) {
				int pageNum = Integer.parseInt(request.getParameter("_PN"));
				// _PN overrides _FI: with _PN=3 and a page length of 25, startIndex = 2 * 25 + 1 =
				// 51.
				startIndex = ((pageNum - 1) * pageLength) + 1;
			}

			// On the first page (index 0 or 1) the page length comes from the view configuration
			// instead of _PL and is raised by one.
			if (startIndex == 0 || startIndex == 1) {
				pageLength = fetchPageLength(viewContext);
				pageLength++;
			}

			SelectQuery baseQuery = getBaseQueryFromMetaQuery(metaQuery);

			// Trace for _PN=3, _PL=25: base Range(51, 26), then pageLength becomes 26 and the meta
			// query gets Range(1, 26). With no paging parameters and a configured length of 25:
			// pageLength 26, base Range(0, 27), meta Range(1, 26) because startIndex is 0.
			Range range = new Range(startIndex, (pageLength + 1));
			baseQuery.setRange(range); // Range should be +1 to get the nextIsAvailable

			// A start index of 1 still adds one here, so the first page requested with _FI=1 gives
			// the meta query Range(1, 27) from a configured length of 25.
			if (startIndex != 0 && startIndex != -1) {
				pageLength++;
			}
			metaQuery.setRange(new Range(1, pageLength));

		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception in DCMetaQueryVRAction setRange() : " + e);
		}
	}

	/**
	 * With scrolling enabled, the INITIALFETCHEDROWS value is used; otherwise column index 12 of
	 * the first ACTableViewConfig row is used, with 25 when it is null. Any exception, such as a
	 * missing row, leaves the default 25.
	 */
	public Integer fetchPageLength(ViewContext viewCtx) {
		Integer endIndex = 25;
		try {

			Row r = viewCtx.getModel().getViewConfiguration().getRow("ACTableViewConfig");
			if ((Boolean) r.get("ISSCROLLENABLED")) {

				endIndex = (Integer) r.get("INITIALFETCHEDROWS");

			} else {
				/* PAGINATION */
				Integer pageLength = (Integer) viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig",
						12);
				endIndex = pageLength == null ? 25 : pageLength;

			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception while getting the range from presistense: " + e);
		}
		return endIndex;
	}

	/*
	 * This will interchange join table of sort column and with base table.
	 */
	public SelectQuery rearrangeJoins(SelectQuery metaQuery, SelectQuery referenceQuery, ViewContext viewContext) {
		// Throws inside getBaseQueryDerivedTable when the meta query has no baseQuery table; that
		// is caught at the end and the method returns null.
		try {
			DerivedTable derivedTable = getBaseQueryDerivedTable(metaQuery);
			SelectQuery baseQuery = (SelectQuery) derivedTable.getSubQuery();
			Boolean isMax = false;
			// isMax is passed unchanged to every reconstructQuery call below.
			if (baseQuery.getGroupByClause() != null) {
				isMax = true; // Grouped base queries are flagged for reconstructQuery
			}
			// Keyed by exact alias, so the CaseExpression check below is case-sensitive, while the
			// loop that resolves the sort column ignores case.
			Map<String, Column> referenceColumnsMap = new HashMap<>();
			for (Column column : referenceQuery.getSelectColumns()) {
				referenceColumnsMap.put(column.getColumnAlias(), column);
			}
			DynamicViewQueryGeneratorUtil dvqg = new DynamicViewQueryGeneratorUtil();
			HttpServletRequest request = viewContext.getRequest();
			SelectQuery localBaseQuery = baseQuery;
			SelectQuery localMetaQuery = metaQuery;
			List<SelectQuery> selectQueryList = new ArrayList<>();
			List<Column> refQueryColumnList = referenceQuery.getSelectColumns();
			// Aliases of derived and function columns, given to reconstructQuery so it can treat
			// them apart from plain columns.
			List<String> derivedColumns = getDerivedColumnsList(refQueryColumnList);

			// The sort column falls back to column index 13 of the first ACTableViewConfig row,
			// the same fallback setColumnSort uses.
			String sortColumnName = request.getParameter("_SB");
			if ((sortColumnName == null) || sortColumnName.equals("")) {
				Row tableRow = viewContext.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
				sortColumnName = (String) tableRow.get(13);
			}

			// Skipped when the sort column is a case expression of the reference query
			if (!(referenceColumnsMap.get(sortColumnName) instanceof CaseExpression)) {
				Column col2;
				for (Column col : refQueryColumnList) {
					if (!col.getColumnAlias().equalsIgnoreCase(sortColumnName)) {
						continue;
					}
					col2 = col;
					// Function wrappers are peeled off until a plain column remains, so the table
					// alias of the underlying column is the one used.
					while (col2.getFunction() != 0) {
						col2 = col2.getColumn();
					}
					// For example alias "osName" over LOWER(Device.OS) becomes "Device.OS", and
					// "Device" is then the table name passed on. When no select column matches,
					// the raw value is split as is.
					sortColumnName = col2.getTableAlias() + "." + col2.getColumnName();
					break;
				}
				try {
					String tableName = sortColumnName.split("\\.")[BASE_QUERY_IDX];
					selectQueryList = dvqg.reconstructQuery(referenceQuery, localBaseQuery, localMetaQuery, derivedTable,
							tableName, derivedColumns, BASE_QUERY_ALIAS, isMax);
					localBaseQuery = selectQueryList.get(BASE_QUERY_IDX);
					localMetaQuery = selectQueryList.get(META_QUERY_IDX);
				} catch (Exception e) {
					out.log(Level.SEVERE, "Exception while interchanging sort column: " + e);
				}
			}
			// Interchange search columns to from base table to join table.
			if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0
					&& request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
				String searchColumn = request.getParameter("SEARCH_COLUMN");
				List<String> searchColumnList = Arrays.asList(searchColumn.split(","));
				for (String searchColumnName : searchColumnList) {
					Column col2;
					for (Column col : refQueryColumnList) {
						if (!col.getColumnAlias().equalsIgnoreCase(searchColumnName)) {
							continue;
						}
						col2 = col;
						while (col2.getFunction() != 0) {
							col2 = col2.getColumn();
						}
						searchColumnName = col2.getTableAlias() + "." + col2.getColumnName();
						break;
					}
					try {
						// With "name,os" two rebuilds run in order, and a failure on one column
						// keeps the queries from the last successful rebuild and continues with
						// the next column.
						String tableName = searchColumnName.split("\\.")[BASE_QUERY_IDX];
						selectQueryList = dvqg.reconstructQuery(referenceQuery, localBaseQuery, localMetaQuery,
								derivedTable, tableName, derivedColumns, BASE_QUERY_ALIAS, isMax);
						localBaseQuery = selectQueryList.get(BASE_QUERY_IDX);
						localMetaQuery = selectQueryList.get(META_QUERY_IDX);
					} catch (Exception e) {
						out.log(Level.SEVERE, "Exception while interchanging search column" + searchColumnName + ": " + e);
					}
				}
			}
			Object getCountViewCtxValue = viewContext.getTransientState("getCount");
			String getCount = getCountViewCtxValue == null ? ""
					: getCountViewCtxValue.toString().toLowerCase(Locale.ROOT);
			// If no reconstructQuery call succeeded, the original queries are returned. When
			// getCount is "true", the base query is returned instead of the meta query.
			if (getCount.equals("true")) {
				return localBaseQuery;
			}
			return localMetaQuery;
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception while interchanging the joins: " + e);
			return null;
		}
	}

	/**
	 * Does nothing when only a count is requested, since a count needs no order.
	 */
	public void setColumnSort(SelectQuery metaQuery, ViewContext viewContext) {
		try {
			HttpServletRequest request = viewContext.getRequest();
			Object getCountViewCtxValue = viewContext.getTransientState("getCount");
			String getCount = getCountViewCtxValue == null ? ""
					: getCountViewCtxValue.toString().toLowerCase(Locale.ROOT);
			if (getCount.equals("true")) {
				return;
			}
			SelectQuery baseQuery = getBaseQueryFromMetaQuery(metaQuery);
			String sortColumnAlias = request.getParameter("_SB");
			if (sortColumnAlias == null || sortColumnAlias.equals("")) {
				Row tableRow = viewContext.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
				sortColumnAlias = (String) tableRow.get(13);
			}
			// The order falls back to column index 14 of the configuration row; it is ascending
			// when that is null, "A" or "ASC", and descending for any other value, such as "D".
			String sortOrder = request.getParameter("_SO");
			if (sortOrder == null || sortOrder.equals("")) {
				Row tableRow = viewContext.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
				sortOrder = (String) tableRow.get(14);
			}

			boolean isAsc = false;
			if (sortOrder == null || (sortOrder.equals("A") || sortOrder.equals("ASC"))) {
				isAsc = true;
			}
			String isScheduledReport = request.getParameter("isScheduledReport") == null ? ""
					: request.getParameter("isScheduledReport").toLowerCase(Locale.ROOT);
			int reportType = viewContext.getRenderType();
			Boolean isExport = false;
			if (reportType != 4) { // Export
				isExport = true;
			}
			// The base query is sorted only when isExport is false and this is not a scheduled
			// report, which by the rule above means render type 4.
			List<Column> selectColumns = baseQuery.getSelectColumns();
			if (!isExport && !isScheduledReport.equals("true")) {
				for (int i = 0; i < selectColumns.size(); i++) {
					Column column = selectColumns.get(i);
					String columnAlias = column.getColumnAlias();
					if (columnAlias == null) {
						columnAlias = column.getColumnName();
					}
					// Matching is exact and case-sensitive against the alias, or the column name
					// when the alias is null; only the first match is sorted, and a null sort
					// alias matches nothing.
					if (columnAlias.equals(sortColumnAlias)) {
						SortColumn sortColumn = new SortColumn(column, isAsc);
						baseQuery.addSortColumn(sortColumn);
						break;
					}
				}
			}
			// The meta query is sorted in every case, so the outer result order holds even when
			// the inner query is not sorted.
			List<Column> mqSelectColumns = metaQuery.getSelectColumns();
			for (int i = 0; i < mqSelectColumns.size(); i++) {
				Column column = mqSelectColumns.get(i);
				String columnAlias = column.getColumnAlias();
				if (columnAlias == null) {
					columnAlias = column.getColumnName();
				}
				if (columnAlias.equals(sortColumnAlias)) {
					SortColumn sortColumn = new SortColumn(column, isAsc);
					metaQuery.addSortColumn(sortColumn);
					break;
				}
			}

		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception while applying sort to the query: " + e);
		}

	}

	/**
	 * Method that sets search criteria query generated based on user chosen search
	 * criteria
	 * 
	 */
	public void setSearchCriteria(SelectQuery metaQuery, ViewContext viewCtx) {
		// Spot criteria are ANDed onto any criteria the base query already has; errors, including
		// those thrown by getSpotCriteria, are logged and leave the query unchanged.
		try {
			SelectQuery baseQuery = getBaseQueryFromMetaQuery(metaQuery);
			Criteria criteria = getSpotCriteria(viewCtx, baseQuery.getSelectColumns());
			if (criteria != null) {
				if (baseQuery.getCriteria() != null) {
					baseQuery.setCriteria(baseQuery.getCriteria().and(criteria));
				} else {
					baseQuery.setCriteria(criteria);
				}
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Error While adding search Criteria to DetailedView: " + e);
		}
	}

	/**
	 * Method that forms criteria based on search criteria and comparator
	 * 
	 */

	public Criteria formCriteria(Column column, Object value, int compare, int columnType) throws Exception {

		// Starts from a plain comparison with the flag false; comparators 16 to 19 replace it with
		// fixed null or boolean tests, and 25 yields null.
		Criteria crit = new Criteria(column, value, compare, false);
		switch (compare) {
		case 16:// is null
			crit = new Criteria(column, null, QueryConstants.EQUAL, false);
			break;
		case 17:// is not null
			crit = new Criteria(column, null, QueryConstants.NOT_EQUAL, false);
			break;
		case 18:// yes
			crit = new Criteria(column, "true", QueryConstants.EQUAL, true);
			break;
		case 19:// no
			crit = new Criteria(column, "false", QueryConstants.EQUAL, true);
			break;
		case 25:
			crit = null;
			break;
		}
		return crit;
	}

	/**
	 * Method that generates criteria for spot filter based on search column,
	 * search value and comparator value chosen by user
	 * 
	 */
	public Criteria getSpotCriteria(ViewContext viewContext, List<Column> columns) throws Exception {
		// Returns null when no search column is set, so callers add no criteria.
		TableViewState tableViewState = (TableViewState) viewContext.getViewState();
		String[] searchColumns = tableViewState.getSearchColumns();
		if (searchColumns.length == 0) {
			return null;
		}
		int[] comparators = tableViewState.getSearchComparators();
		String[] searchValues = tableViewState.getSearchValues();
		// Missing values are padded with empty strings, so two columns with one value search the
		// second column for "".
		if (searchValues.length < searchColumns.length) {
			int filledLength = searchValues.length;
			searchValues = Arrays.copyOf(searchValues, searchColumns.length);
			Arrays.fill(searchValues, filledLength, searchColumns.length, "");
		}
		DataObject viewDataObject = viewContext.getModel().getViewConfiguration();
		// Without advanced search the comparators array is ignored: type-12 columns use comparator
		// 12 and all others 0.
		boolean isAdvancedSearch = ((boolean) viewDataObject.getFirstValue("ACTableViewConfig", 20));

		Map<String, Column> colsMap = new LinkedHashMap<String, Column>();
		for (final Column column : columns) {
			Column column2 = column;
			while (column2.getFunction() != 0) {
				column2 = column2.getColumn();
			}
			// Keys are the lower-cased alias of the select column, mapped to the unwrapped column,
			// so search columns are looked up without regard to case.
			colsMap.put(column.getColumnAlias().toLowerCase(), column2);
		}
		int idx = 0;
		Criteria searchCriteria = null;
		for (String searchColumn : searchColumns) {
			// A search column with no matching select alias gives a null column, and the exception
			// that follows propagates to the caller.
			Column column = colsMap.get(searchColumn.toLowerCase());
			int comparator = isAdvancedSearch ? comparators[idx] : (column.getType() == 12 ? 12 : 0);

			String value = (column.getType() == 12 && comparator != 0)
					? TableUtil.escapeSpecialCharacters(searchValues[idx])
					: searchValues[idx];
			// Both sides are wrapped in LOWER and the escaped value is enclosed in "%", so
			// searching "Pixel" compares LOWER(column) with LOWER('%Pixel%').
			if (column.getType() == 12 && comparator != 0) {
				Column searchCol = Function.createFunction("LOWER", new Object[] { column });
				searchCol.setDataType("CHAR");
				Column searchVal = Function.createFunction("LOWER", new Object[] { "%" + value + "%" });
				searchVal.setDataType("CHAR");

				Criteria crit = formCriteria(searchCol, searchVal, comparator, column.getType());

				// All column criteria are joined with AND, in the order the search columns were
				// given.
				searchCriteria = searchCriteria == null ? crit : searchCriteria.and(crit);
			} else {

				Criteria crit = formCriteria(column, value, comparator, column.getType());
				searchCriteria = searchCriteria == null ? crit : searchCriteria.and(crit);
			}
			++idx;
		}
		return searchCriteria;
	}

	/**
	 * Method that checks for derived functions in Query and adds it to a list
	 * 
	 */
	public List<String> getDerivedColumnsList(List<Column> orgQueryColumnList) {
		List<String> derivedColumnName = new ArrayList<String>();
		try {
			for (Column column : orgQueryColumnList) {
				if ((column instanceof DerivedColumn) || (column instanceof Function)) {
					derivedColumnName.add(column.getColumnAlias());
				}
			}

		} catch (Exception e) {
			out.log(Level.SEVERE, "Error while retrieving derived Column names: " + e);
		}
		return derivedColumnName;
	}

	/**
	 * Builds the JSON model for the client-side table.
	 * 
	 */
	@Override
	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		// Personalization is saved and the model reloaded before the JSON is built, so the table
		// data reflects the updated column settings.
		refreshViewModelIfNeeded(viewContext);
		JSONObject jsonObject = CSRTableDataUtil.getTableViewModelAsJson(viewContext);
		TableViewModel tableViewModel = (TableViewModel) viewContext.getViewModel();
		TableModel tableModel = (TableModel) tableViewModel.getTableModel();
		jsonObject.put("navigation", this.getNavigData(tableViewModel.getNavigationConfig(), tableModel, viewContext));
		return jsonObject;
	}

	/**
	 * Returns at once without view state. Column widths and visible columns are saved for the
	 * current account, and preferences are saved when ViewConfiguration column index 10 is
	 * "PERSONALIZE" and a modified parameter exists.
	 */
	private void refreshViewModelIfNeeded(ViewContext viewContext) throws Exception {
		TableViewState state = (TableViewState) viewContext.getViewState();
		if (state == null) {
			return;
		}
		boolean refreshViewModel = false;
		if (state.getColumnAliasVSColumnWidth() != null) {
			TablePersonalizationUtil.updateColumnWidthForUser(viewContext.getModel().getViewName(),
					WebClientUtil.getAccountId(), state.getColumnAliasVSColumnWidth());
			refreshViewModel = true;
		}
		if (state.getVisibleColumns() != null) {
			TablePersonalizationUtil.updateColumnsListForView(viewContext.getModel().getViewName(),
					WebClientUtil.getAccountId(), state.getVisibleColumns(), null);
			refreshViewModel = true;
		}
		if ("PERSONALIZE"
				.equals(viewContext.getModel().getViewConfiguration().getFirstValue("ViewConfiguration", 10))
				&& state.getModifiedParam() != null) {
			this.savePreferences(viewContext);
			refreshViewModel = true;
		}
		// When anything was saved, the configuration model is reloaded, the current state is set
		// on it, and the view model is cleared so it is built again from the new configuration.
		if (refreshViewModel) {
			viewContext.setModel(WebViewAPI.getConfigModel(viewContext.getModel().getViewName(), true));
			viewContext.getModel().setState(state);
			viewContext.setViewModel(null);
		}
	}

   /**
    * Recomputes the start index and page length from the same parameters as setRange, but the
    * first page uses the configured length without the extra row. Any exception returns an empty
    * JSON object.
    */
   private JSONObject getNavigData(NavigationConfig navConfig, TableModel tableModel, ViewContext viewContext) {
		try {
			int startIndex = 1;
			int endIndex = 25;
			viewContext.getUniqueId();
			HttpServletRequest request = viewContext.getRequest();

			if (request.getParameter("_FI") != null) {
				startIndex = Integer.parseInt(request.getParameter("_FI"));
			}

			if (request.getParameter("_PL") != null) {
				endIndex = Integer.parseInt(request.getParameter("_PL"));
			}

			if (request.getParameter("_PN") != null) {
				int pageNum = Integer.parseInt(request.getParameter("_PN"));
				startIndex = ((pageNum - 1) * endIndex) + 1;
			}

			if (startIndex == 0 || startIndex == 1) {
				endIndex = fetchPageLength(viewContext);
			}

			int from = startIndex;
			int rowCount = tableModel.getRowCount();
			// "from" is 0 when the table has no rows, whatever the start index.
			if (rowCount == 0) {
				from = 0;
			}

			out.log(Level.INFO, startIndex + " " + endIndex);
			if (navConfig == null) {
				return null;
			}
			JSONObject navigConf = new JSONObject();
			long totalRecords = navConfig.getTotalRecords();
			navigConf.put("total", totalRecords);
			int pageLength = navConfig.getPageLength();
			navigConf.put("itemsPerPage", endIndex);
			navigConf.put("from", from);
			// For _PN=3 and _PL=25: start 51, to 75, and currentPage = 51 / 25 + 1 = 3. With start
			// 1 and length 25 the page is 1 and "to" is 25.
			navigConf.put("to", (startIndex + endIndex - 1));

			int pages = navConfig.getTotalPages();
			navigConf.put("pages", pages);

			int pageNum = (startIndex / endIndex) + 1;
			navigConf.put("currentPage", pageNum);

			// On page 1 the previous index comes from the navigation config instead.
			navigConf.put("prevPageIndex", pageNum != 1 ? (pageNum - 1) : navConfig.getPreviousPageIndex());
			boolean isNoCount = navConfig.isNoCount();
			String orientation = navConfig.getOrientation();
			navigConf.put("hasPaginationTop", true);
			navigConf.put("hasPaginationBottom", true);

			// Both positions are shown for "BOTH"; otherwise only top for "TOP" and only bottom
			// for "BOTTOM", and any other value hides both.
			if (!orientation.equals("BOTH")) {
				navigConf.put("hasPaginationTop", orientation.equals("TOP"));
				navigConf.put("hasPaginationBottom", orientation.equals("BOTTOM"));
			}
			
			String type = navConfig.getNavigationType();
			navigConf.put("type", type);

			navigConf.put("naviglayout", navConfig.getNavigTemplateName());
			
			navigConf.put("range", navConfig.getRangeList());
			navigConf.put("startLinkIndex", navConfig.getStartLinkIndex());
			navigConf.put("endLinkIndex", navConfig.getEndLinkIndex());
			navigConf.put("isNoCount", isNoCount);
			navigConf.put("showPrevPage", pageNum > 1);

			// Without a total count, more pages are assumed when the model holds more rows than
			// the configured page length, which the extra fetched row allows; otherwise "to" is
			// recomputed from the config's to index.
			if (isNoCount) {
				navigConf.put("showNextPage", pageLength < rowCount);
				if (pageLength >= rowCount) {
					navigConf.put("to", startIndex + navConfig.getToIndex() - 1L);
				}
			} else {
				// With a count, first, next and last links follow from comparing the current page
				// with the total page count.
				navigConf.put("showFirstPage", pageNum > 1);
				navigConf.put("showNextPage", pageNum != pages);
				navigConf.put("showLastPage", pageNum != pages);
			}
			return navigConf;
		} catch (Exception ex) {
			Logger.getLogger(MDMMetaQueryVRAction.class.getName()).log(Level.SEVERE, "Exception in getNavigData", ex);
			return new JSONObject();
		}
	}

	/**
	 * Always starts at 1 and ignores _FI and _PN; _PL=50 gives Range(1, 51), and no _PL gives
	 * Range(1, 26).
	 */
	public Range getNavigation(final ViewContext viewContext) throws Exception {
		final HttpServletRequest request = viewContext.getRequest();
		int startIndex = 1;
		int endIndex = 25;
		if (request.getParameter("_PL") != null) {
			endIndex = Integer.parseInt(request.getParameter("_PL"));
		}
		return new Range(startIndex, endIndex + 1);
	}

	/**
	 * Default implementation returns null.
	 * 
	 * @return SelectQuery
	 */
	public SelectQuery getOrgQuery() {
		return null;
	}

	/**
	 * Default implementation returns null.
	 * 
	 * @return SelectQuery
	 */
	public SelectQuery getSubQuery() {
		return null;
	}
}
