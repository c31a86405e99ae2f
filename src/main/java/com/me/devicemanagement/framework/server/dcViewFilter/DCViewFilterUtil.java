package com.me.devicemanagement.framework.server.dcViewFilter;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View filters: a filter (DCViewFilterDetails, owned by a login) holds ordered criteria
 * (DCViewFilterCriteria -> CriteriaColumnDetails), each naming a report column (CRColumns) with a
 * comparator and search values. This class reads saved filters and turns criteria into query
 * Criteria. Several search values arrive joined with "$@$"; "between" takes two bounds.
 */
public class DCViewFilterUtil
{
    private static final Logger LOGGER = Logger.getLogger(DCViewFilterUtil.class.getName());
    private static final String VALUE_SEPARATOR = "\\$@\\$";
    private static DCViewFilterUtil dcViewFilterUtil = null;

    public static synchronized DCViewFilterUtil getInstance()
    {
        if (dcViewFilterUtil == null) {
            dcViewFilterUtil = new DCViewFilterUtil();
        }
        return dcViewFilterUtil;
    }

    /**
     * The Criteria for one condition on tableName.columnName. Comparators: equal / not equal (IN /
     * NOT IN for several values), like / not like, contains, startswith, endswith, greater /
     * after, lesser / before, between, in, empty / not empty. For dates a customComparator naming a
     * period (today, yesterday, this_week, last_week, this_month, last_month, current_quarter,
     * last_quarter) gives that period's range. Null when the comparator is unknown or a value is
     * missing.
     */
    public Criteria getDCViewFilterCriteria(String dataType, String tableName, String columnName, String comparator, String customComparator, String searchValue1, String searchValue2)
    {
        Column column = Column.getColumn(tableName, columnName);
        try {
            if (comparator == null) {
                return null;
            }
            String comp = comparator.trim().toLowerCase();
            if (comp.equals("empty")) {
                return new Criteria(column, null, QueryConstants.EQUAL);
            }
            if (comp.equals("not empty")) {
                return new Criteria(column, null, QueryConstants.NOT_EQUAL);
            }
            if (isDateType(dataType) && customComparator != null && !customComparator.trim().isEmpty()) {
                Hashtable startEndDates = Utils.getStartAndEndDates(customComparator, Boolean.TRUE);
                if (startEndDates != null) {
                    Long[] range = {(Long) startEndDates.get("startDate"), (Long) startEndDates.get("endDate")};
                    return new Criteria(column, range, comp.startsWith("not") ? QueryConstants.NOT_BETWEEN : QueryConstants.BETWEEN);
                }
            }
            if (searchValue1 == null) {
                return null;
            }
            if (comp.equals("between")) {
                Object[] range = {toValue(dataType, searchValue1), toValue(dataType, searchValue2)};
                return new Criteria(column, range, QueryConstants.BETWEEN);
            }
            String[] values = searchValue1.split(VALUE_SEPARATOR);
            Object[] typedValues = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                typedValues[i] = toValue(dataType, values[i]);
            }
            switch (comp) {
                case "equal":
                    return typedValues.length > 1 ? new Criteria(column, typedValues, QueryConstants.IN, false) : new Criteria(column, typedValues[0], QueryConstants.EQUAL, false);
                case "not equal":
                    return typedValues.length > 1 ? new Criteria(column, typedValues, QueryConstants.NOT_IN, false) : new Criteria(column, typedValues[0], QueryConstants.NOT_EQUAL, false);
                case "in":
                    return new Criteria(column, typedValues, QueryConstants.IN, false);
                case "like":
                case "contains":
                    return anyOf(column, typedValues, QueryConstants.CONTAINS, false);
                case "not like":
                    return anyOf(column, typedValues, QueryConstants.NOT_CONTAINS, true);
                case "startswith":
                    return anyOf(column, typedValues, QueryConstants.STARTS_WITH, false);
                case "endswith":
                    return anyOf(column, typedValues, QueryConstants.ENDS_WITH, false);
                case "greater":
                case "after":
                    return new Criteria(column, typedValues[0], QueryConstants.GREATER_THAN);
                case "lesser":
                case "before":
                    return new Criteria(column, typedValues[0], QueryConstants.LESS_THAN);
                default:
                    LOGGER.log(Level.WARNING, "Unknown view filter comparator {0}", comparator);
                    return null;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while forming view filter criteria for " + tableName + "." + columnName, ex);
            return null;
        }
    }

    /**
     * ANDs the criteria of the given filter conditions onto the query's criteria. Each condition
     * is resolved through its CRColumns row (TABLE_NAME_ALIAS, COLUMN_NAME_ALIAS, DATA_TYPE), or
     * by the column's filter handler where one is registered, the tables it compares joined into
     * the query when missing as the relations of the column's sub-module say (checkAndAddJoin), and chained
     * to the ones before it with its logical operator, left to right; the first one's operator is
     * ignored.
     */
    public SelectQuery getDCViewFilterCriteria(SelectQuery selectQuery, List<DCViewFilterCriteria> dcViewFilterCriteriaList)
    {
        Criteria viewFilterCriteria = null;
        ArrayList tableNameList = fetchTableNamesFromList(new ArrayList(selectQuery.getTableList()));
        try {
            for (DCViewFilterCriteria dcViewFilterCriteria : dcViewFilterCriteriaList) {
                Long columnID = dcViewFilterCriteria.getColumnID();
                if (columnID == null) {
                    continue;
                }
                Row columnRow = getCRColumnRow(columnID);
                if (columnRow == null) {
                    continue;
                }
                String handler = getDCViewFilterHandler(columnID);
                String[] searchValues = getSearchValues(dcViewFilterCriteria);
                Criteria criteria = handler != null ? ((DCViewFilterHandler) Class.forName(handler).newInstance()).getDCViewFilterCriteria(dcViewFilterCriteria)
                        : getDCViewFilterCriteria((String) columnRow.get("DATA_TYPE"), (String) columnRow.get("TABLE_NAME_ALIAS"),
                        (String) columnRow.get("COLUMN_NAME_ALIAS"), dcViewFilterCriteria.getComparator(), dcViewFilterCriteria.getCustomComparator(), searchValues[0], searchValues[1]);
                if (criteria == null) {
                    continue;
                }
                Criteria subModule = new Criteria(Column.getColumn("CRJoinRelation", "SUB_MODULE_ID"), columnRow.get("SUB_MODULE_ID"), QueryConstants.EQUAL);
                for (Column column : criteriaColumns(criteria, new ArrayList<Column>())) {
                    String tableName = column.getTableAlias();
                    if (!tableNameList.contains(tableName)) {
                        checkAndAddJoin(selectQuery, tableNameList, new ArrayList(), tableName, getJoinDO(subModule), getjoinCriteriaDO(subModule));
                    }
                }
                if (viewFilterCriteria == null) {
                    viewFilterCriteria = criteria;
                } else if ("and".equalsIgnoreCase(dcViewFilterCriteria.getLogicalOperator())) {
                    viewFilterCriteria = viewFilterCriteria.and(criteria);
                } else {
                    viewFilterCriteria = viewFilterCriteria.or(criteria);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while constructing view filter criteria", ex);
            throw new RuntimeException(ex);
        }
        if (viewFilterCriteria != null) {
            Criteria baseCriteria = selectQuery.getCriteria();
            selectQuery.setCriteria(baseCriteria == null ? viewFilterCriteria : baseCriteria.and(viewFilterCriteria));
        }
        return selectQuery;
    }

    /** The columns, with their table aliases, that the criteria compare, added to columns; none for null criteria. */
    public static List<Column> criteriaColumns(Criteria criteria, List<Column> columns)
    {
        if (criteria != null && criteria.isComposite()) {
            criteriaColumns(criteria.getLeftCriteria(), columns);
            criteriaColumns(criteria.getRightCriteria(), columns);
        } else if (criteria != null && criteria.getColumn() != null && criteria.getColumn().getTableAlias() != null) {
            columns.add(criteria.getColumn());
        }
        return columns;
    }

    /**
     * The condition as SQL for views built from native queries, on tableAlias.columnAlias; the same
     * condition getDCViewFilterCriteria forms. Null when it forms none.
     */
    public String constructNativeCriteria(String tableAlias, String columnAlias, String dataType, DCViewFilterCriteria dcViewFilterCriteria) throws QueryConstructionException
    {
        String[] searchValues = getSearchValues(dcViewFilterCriteria);
        Criteria criteria = getDCViewFilterCriteria(dataType, tableAlias, columnAlias, dcViewFilterCriteria.getComparator(),
                dcViewFilterCriteria.getCustomComparator(), searchValues[0], searchValues[1]);
        return criteria == null ? null : Ansi92SQLGenerator.getDefault().formCriteria(criteria, new ArrayList<Table>());
    }

    /** The conditions on the view's columns bound to the placeholder (CRColumnPlaceHolder, type 1) as SQL, as the list form forms them. */
    public String getNativeDCViewFilterCriteria(String viewID, String placeHolder, List<DCViewFilterCriteria> dcViewFilterCriteriaList) throws Exception
    {
        return getNativeDCViewFilterCriteria(dcViewFilterCriteriaList, getColumnIdsForPlaceHolder(viewID, placeHolder, 1));
    }

    /**
     * The conditions on the columns of columnIDs (any CRColumns column when null) as SQL for views built from native
     * queries: each as its column's filter handler forms it natively where one is registered, else as
     * constructNativeCriteria does, chained as getDCViewFilterCriteria chains them. Null when none applies.
     */
    public String getNativeDCViewFilterCriteria(List<DCViewFilterCriteria> dcViewFilterCriteriaList, List columnIDs) throws Exception
    {
        String viewFilterCriteria = null;
        for (DCViewFilterCriteria dcViewFilterCriteria : dcViewFilterCriteriaList) {
            Row columnRow = columnIDs == null || columnIDs.contains(dcViewFilterCriteria.getColumnID()) ? getCRColumnRow(dcViewFilterCriteria.getColumnID()) : null;
            if (columnRow == null) {
                continue;
            }
            String handler = getDCViewFilterHandler(dcViewFilterCriteria.getColumnID());
            String criteria = handler != null ? ((DCViewFilterHandler) Class.forName(handler).newInstance()).getNativeDCViewFilterCriteria(dcViewFilterCriteria)
                    : constructNativeCriteria((String) columnRow.get("TABLE_NAME_ALIAS"), (String) columnRow.get("COLUMN_NAME_ALIAS"), (String) columnRow.get("DATA_TYPE"), dcViewFilterCriteria);
            if (criteria != null && !criteria.trim().isEmpty()) {
                viewFilterCriteria = viewFilterCriteria == null ? "(" + criteria + ")"
                        : "(" + viewFilterCriteria + ("and".equalsIgnoreCase(dcViewFilterCriteria.getLogicalOperator()) ? " AND (" : " OR (") + criteria + "))";
            }
        }
        return viewFilterCriteria;
    }

    /** True when a condition of criteriaArray is on a CRColumns column of the given category. */
    public boolean isFilterAvailableInCriteriaJSON(JSONArray criteriaArray, String category)
    {
        return isFilterAvailableInCriteriaJSON(criteriaArray, category, null, null);
    }

    /** As the four-argument form with no table name; an empty column name means any column. */
    public boolean isFilterAvailableInCriteriaJSON(JSONArray criteriaArray, String category, String columnName)
    {
        return isFilterAvailableInCriteriaJSON(criteriaArray, category, columnName == null || columnName.isEmpty() ? null : columnName, null);
    }

    /**
     * True when a condition of criteriaArray is on a CRColumns column of the given category and,
     * when given, of that column and table name.
     */
    public boolean isFilterAvailableInCriteriaJSON(JSONArray criteriaArray, String category, String columnName, String tableName)
    {
        if (criteriaArray == null) {
            return false;
        }
        try {
            for (int i = 0; i < criteriaArray.length(); i++) {
                JSONObject criteriaDetails = criteriaArray.getJSONObject(i);
                if (criteriaDetails.isNull("columnID")) {
                    continue;
                }
                Row columnRow = getCRColumnRow(Long.valueOf(criteriaDetails.get("columnID").toString()));
                if (columnRow != null && category.equals(columnRow.get("COLUMN_CATEGORY"))
                        && (columnName == null || columnName.equals(columnRow.get("COLUMN_NAME")))
                        && (tableName == null || tableName.equals(columnRow.get("TABLE_NAME")))) {
                    return true;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking the filter category " + category, ex);
        }
        return false;
    }

    /** The saved filter filterID with its criteria in CRITERIA_ORDER; no criteria when none are saved. */
    public DCViewFilter getCriteriaJSONForFilter(Long filterID) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DCViewFilterCriteria"));
        query.addJoin(new Join("DCViewFilterCriteria", "CriteriaColumnDetails", new String[]{"CRITERIA_COLUMN_ID"}, new String[]{"CRITERIA_COLUMN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DCViewFilterCriteria", "*"));
        query.addSelectColumn(Column.getColumn("CriteriaColumnDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("DCViewFilterCriteria", "FILTER_ID"), filterID, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("CriteriaColumnDetails", "CRITERIA_ORDER"), true));
        return convertToViewFilterModel(SyMUtil.getPersistence().get(query));
    }

    /** The CRColumns rows of the columns a view offers for filtering (ViewToCRColumnsRel). */
    public DataObject getCRColumnDetailsDO(String viewID) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CRColumns"));
        query.addJoin(new Join("CRColumns", "ViewToCRColumnsRel", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CRColumns", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ViewToCRColumnsRel", "VIEW_ID"), Long.valueOf(viewID), QueryConstants.EQUAL));
        return SyMUtil.getPersistence().get(query);
    }

    /**
     * isFilterNameExists: a saved filter filterID exists; isFilterMappedToUser: it belongs to
     * loginID.
     */
    public Map getFilterDetails(Long filterID, Long loginID) throws DataAccessException
    {
        Map filterDetails = new HashMap();
        DataObject dataObject = SyMUtil.getPersistence().get("DCViewFilterDetails", new Criteria(Column.getColumn("DCViewFilterDetails", "FILTER_ID"), filterID, QueryConstants.EQUAL));
        boolean exists = dataObject != null && !dataObject.isEmpty();
        filterDetails.put("isFilterNameExists", exists);
        filterDetails.put("isFilterMappedToUser", exists && loginID != null && loginID.equals(dataObject.getFirstRow("DCViewFilterDetails").get("LOGIN_ID")));
        return filterDetails;
    }

    /** The filter model of the CriteriaColumnDetails rows of criteriaDO, in their order. */
    public DCViewFilter convertToViewFilterModel(DataObject criteriaDO) throws DataAccessException
    {
        JSONArray criteriaArray = new JSONArray();
        if (criteriaDO != null && !criteriaDO.isEmpty()) {
            Iterator<Row> rows = criteriaDO.getRows("CriteriaColumnDetails");
            while (rows.hasNext()) {
                Row row = rows.next();
                JSONArray searchValue = new JSONArray();
                Object value = row.get("SEARCH_VALUE");
                if (value != null) {
                    for (String part : value.toString().split(VALUE_SEPARATOR)) {
                        searchValue.put(part);
                    }
                }
                if (row.get("SEARCH_VALUE_2") != null) {
                    searchValue.put(row.get("SEARCH_VALUE_2").toString());
                }
                JSONObject criteria = new JSONObject();
                criteria.put("columnID", row.get("COLUMN_ID"));
                criteria.put("comparator", row.get("COMPARATOR"));
                criteria.put("customComparator", row.get("OP_CUSTOM_TYPE") == null ? JSONObject.NULL : row.get("OP_CUSTOM_TYPE"));
                criteria.put("searchValue", searchValue);
                criteria.put("logicalOperator", row.get("LOGICAL_OPERATOR") == null ? JSONObject.NULL : row.get("LOGICAL_OPERATOR"));
                criteriaArray.put(criteria);
            }
        }
        DCViewFilter dcViewFilter = new DCViewFilter();
        dcViewFilter.setDcViewFilterCriteriaList(criteriaArray);
        return dcViewFilter;
    }

    /** The two search values: for "between" its bounds, else all values joined with "$@$". */
    private String[] getSearchValues(DCViewFilterCriteria dcViewFilterCriteria)
    {
        String[] searchValues = new String[2];
        List value = dcViewFilterCriteria.getSearchValue();
        if (value != null && !value.isEmpty()) {
            if ("between".equalsIgnoreCase(dcViewFilterCriteria.getComparator())) {
                searchValues[0] = String.valueOf(value.get(0));
                searchValues[1] = String.valueOf(value.get(1));
            } else {
                searchValues[0] = (String) value.stream().map(String::valueOf).collect(Collectors.joining("$@$"));
            }
        }
        return searchValues;
    }

    private Row getCRColumnRow(Long columnID) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CRColumns"));
        query.addSelectColumn(Column.getColumn("CRColumns", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnID, QueryConstants.EQUAL));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return dataObject == null || dataObject.isEmpty() ? null : dataObject.getFirstRow("CRColumns");
    }

    private Criteria anyOf(Column column, Object[] values, int comparator, boolean all)
    {
        Criteria criteria = null;
        for (Object value : values) {
            Criteria one = new Criteria(column, value, comparator, false);
            criteria = criteria == null ? one : (all ? criteria.and(one) : criteria.or(one));
        }
        return criteria;
    }

    private boolean isDateType(String dataType)
    {
        return dataType != null && (dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP"));
    }

    private Object toValue(String dataType, String value)
    {
        if (value == null || dataType == null) {
            return value;
        }
        String trimmed = value.trim();
        switch (dataType.toUpperCase()) {
            case "INTEGER":
            case "TINYINT":
                return Integer.valueOf(trimmed);
            case "BIGINT":
            case "DATE":
            case "DATETIME":
            case "TIMESTAMP":
                return Long.valueOf(trimmed);
            case "BOOLEAN":
                return Boolean.valueOf(trimmed);
            default:
                return value;
        }
    }

    /**
     * The class (a DCViewFilterHandler) that builds the criteria of a filter on the column, when one is
     * registered for it (CRColumnFilterHandler); null otherwise.
     */
    public String getDCViewFilterHandler(Long columnID) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("CRColumnFilterHandler",
                    new Criteria(Column.getColumn("CRColumnFilterHandler", "COLUMN_ID"), columnID, QueryConstants.EQUAL));
            return dobj.isEmpty() ? null : (String) dobj.getFirstValue("CRColumnFilterHandler", "HANDLER_CLASS");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the filter handler of column " + columnID, ex);
            return null;
        }
    }

    /** The view's columns bound to the placeholder of the kind (CRColumnPlaceHolder). */
    public ArrayList getColumnIdsForPlaceHolder(String viewID, String placeHolder, int placeHolderType) {
        ArrayList columnIDs = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("CRColumnPlaceHolder", "VIEW_ID"), Long.valueOf(viewID), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CRColumnPlaceHolder", "PLACE_HOLDER"), placeHolder, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("CRColumnPlaceHolder", "PLACE_HOLDER_TYPE"), placeHolderType, QueryConstants.EQUAL));
            Iterator rows = SyMUtil.getPersistence().get("CRColumnPlaceHolder", criteria).getRows("CRColumnPlaceHolder");
            while (rows.hasNext()) {
                columnIDs.add(((Row) rows.next()).get("COLUMN_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the columns of placeholder " + placeHolder, ex);
        }
        return columnIDs;
    }

    // ---- joins of report sub-modules (CRJoinRelation, CRJoinCriteria) ----------------------------

    /** The names (aliases where set) of the query's tables, in order. */
    public ArrayList fetchTableNamesFromList(ArrayList tableList) {
        ArrayList names = new ArrayList();
        if (tableList != null) {
            for (Object entry : tableList) {
                if (entry instanceof com.adventnet.ds.query.Table) {
                    com.adventnet.ds.query.Table table = (com.adventnet.ds.query.Table) entry;
                    names.add(table.getTableAlias() != null ? table.getTableAlias() : table.getTableName());
                } else if (entry != null) {
                    names.add(entry.toString());
                }
            }
        }
        return names;
    }

    /** The join relations (CRJoinRelation rows) matching the criteria, e.g. those of a sub-module. */
    public DataObject getJoinDO(Criteria criteria) throws DataAccessException {
        return SyMUtil.getPersistence().get("CRJoinRelation", criteria);
    }

    /** The column pairs (CRJoinCriteria rows) of the join relations matching the criteria (on CRJoinRelation). */
    public DataObject getjoinCriteriaDO(Criteria criteria) throws DataAccessException {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("CRJoinCriteria"));
        query.addJoin(new com.adventnet.ds.query.Join("CRJoinCriteria", "CRJoinRelation", new String[]{"RELATION_ID"}, new String[]{"RELATION_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CRJoinCriteria", "*"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("CRJoinRelation", "RELATION_ID"));
        query.setCriteria(criteria);
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(com.adventnet.ds.query.Column.getColumn("CRJoinCriteria", "COLUMN_ORDER"), true));
        return SyMUtil.getPersistence().get(query);
    }

    /**
     * Joins tableName into the query when it is not there yet, through the relations given: the
     * relation whose CHILD_TABLE is tableName is used, its PARENT_TABLE joined first (the same way)
     * when that is missing too. Tables joined are added to tableNameList and their Joins to
     * joinList. A table no relation leads to is logged and left out; relations leading in a circle
     * stop at the repeat.
     */
    public void checkAndAddJoin(com.adventnet.ds.query.SelectQuery selectQuery, ArrayList tableNameList, ArrayList joinList, String tableName,
                                DataObject joinDO, DataObject joinCriteriaDO) throws DataAccessException {
        addJoinFor(selectQuery, tableNameList, joinList, tableName, joinDO, joinCriteriaDO, new java.util.HashSet<String>());
    }

    private void addJoinFor(com.adventnet.ds.query.SelectQuery selectQuery, ArrayList tableNameList, ArrayList joinList, String tableName,
                            DataObject joinDO, DataObject joinCriteriaDO, java.util.Set<String> visiting) throws DataAccessException {
        if (tableName == null || tableNameList.contains(tableName) || !visiting.add(tableName)) {
            return;
        }
        Row relation = joinDO == null ? null : joinDO.getRow("CRJoinRelation",
                new Criteria(com.adventnet.ds.query.Column.getColumn("CRJoinRelation", "CHILD_TABLE"), tableName, QueryConstants.EQUAL));
        if (relation == null) {
            LOGGER.log(Level.WARNING, "No join relation leads to {0}; not joined", tableName);
            return;
        }
        String parent = (String) relation.get("PARENT_TABLE");
        addJoinFor(selectQuery, tableNameList, joinList, parent, joinDO, joinCriteriaDO, visiting);
        if (!tableNameList.contains(parent)) {
            return;
        }
        ArrayList<String> parentColumns = new ArrayList<>();
        ArrayList<String> childColumns = new ArrayList<>();
        if (joinCriteriaDO != null) {
            java.util.Iterator pairs = joinCriteriaDO.getRows("CRJoinCriteria",
                    new Criteria(com.adventnet.ds.query.Column.getColumn("CRJoinCriteria", "RELATION_ID"), relation.get("RELATION_ID"), QueryConstants.EQUAL));
            while (pairs.hasNext()) {
                Row pair = (Row) pairs.next();
                parentColumns.add((String) pair.get("PARENT_COLUMN"));
                childColumns.add((String) pair.get("CHILD_COLUMN"));
            }
        }
        if (parentColumns.isEmpty()) {
            LOGGER.log(Level.WARNING, "The relation of {0} has no columns; not joined", tableName);
            return;
        }
        Object joinType = relation.get("JOIN_TYPE");
        com.adventnet.ds.query.Join join = new com.adventnet.ds.query.Join(parent, tableName, parentColumns.toArray(new String[0]),
                childColumns.toArray(new String[0]), joinType == null ? com.adventnet.ds.query.Join.LEFT_JOIN : ((Number) joinType).intValue());
        selectQuery.addJoin(join);
        joinList.add(join);
        tableNameList.add(tableName);
    }
}
