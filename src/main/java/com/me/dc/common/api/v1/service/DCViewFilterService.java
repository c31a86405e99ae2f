/*
 * Serves the REST operations on saved view filters: listing a login's filters on a view, listing
 * the view's filterable columns and their distinct values, checking names, and saving, changing
 * and deleting filters. Reads join DCViewFilterDetails to DCViewFilterMapping and are limited to
 * one login. Changes and deletes first confirm through DCViewFilterUtil that the filter belongs to
 * the login. Incoming criteria become DCViewFilterCriteria objects through DCViewFilter's mapper
 * and are stored as one CriteriaColumnDetails row each, numbered from 0 and linked to the filter.
 * Unexpected failures are logged by internalError and reach the caller as a 500 DCAPIException.
 */
package com.me.dc.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The filters users save on the views of the console: a filter (DCViewFilterDetails, owned by a
 * login; an anonymous filter has no name) is shown on a view of a page (DCViewFilterMapping) and
 * holds its ordered criteria (DCViewFilterCriteria to CriteriaColumnDetails) on the view's report
 * columns (CRColumns). A filter arrives and is answered as "filterName", "pageID", "viewID" and
 * "criteria" (the criteria list of {@link DCViewFilter}).
 */
public class DCViewFilterService {

    private static final Logger LOGGER = Logger.getLogger(DCViewFilterService.class.getName());

    /** "filters": the login's named filters on the view of the page, each "filterID" and "filterName", in the order saved. */
    public Map fetchSavedFilterMap(Long pageID, Long viewID, Long loginID) throws DCAPIException {
        List filters = new ArrayList();
        try {
            Iterator rows = getFiltersOfView(pageID, viewID, loginID).getRows("DCViewFilterDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Anonymous filters have no name and are left out of the list.
                if (row.get("FILTER_NAME") != null) {
                    Map filter = new LinkedHashMap();
                    filter.put("filterID", row.get("FILTER_ID"));
                    filter.put("filterName", row.get("FILTER_NAME"));
                    filters.add(filter);
                }
            }
        } catch (Exception ex) {
            throw internalError("Exception while listing the filters of view " + viewID, ex);
        }
        Map savedFilterMap = new HashMap();
        // An empty list under "filters" means the login has no named filter on that view.
        savedFilterMap.put("filters", filters);
        return savedFilterMap;
    }

    /** The columns the view can be filtered on: "columnID", "displayName", "tableName", "columnName", "dataType", "category". */
    public List fetchCRColumnDetailsForView(Long viewID) throws DCAPIException {
        List columns = new ArrayList();
        try {
            // The view id is passed as text, and each CRColumns row becomes one map, in the order
            // the rows come back.
            Iterator rows = DCViewFilterUtil.getInstance().getCRColumnDetailsDO(String.valueOf(viewID)).getRows("CRColumns");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Map column = new LinkedHashMap();
                column.put("columnID", row.get("COLUMN_ID"));
                column.put("displayName", row.get("DISPLAY_NAME"));
                column.put("tableName", row.get("TABLE_NAME"));
                column.put("columnName", row.get("COLUMN_NAME"));
                column.put("dataType", row.get("DATA_TYPE"));
                column.put("category", row.get("COLUMN_CATEGORY"));
                columns.add(column);
            }
        } catch (Exception ex) {
            throw internalError("Exception while listing the filter columns of view " + viewID, ex);
        }
        return columns;
    }

    /**
     * The distinct values the column holds, to choose search values from: those containing
     * "filter" (ignoring case) when it is given, only those among "customSearchValues" when that
     * list is not empty, skipping "offset" values and at most "limit" of them (0 for all).
     */
    public List getColumnBrowseValues(Long columnID, Long viewID, Map filterMap, Long loginID) throws DCAPIException {
        try {
            Row columnRow = DBUtil.getRowFromDB("CRColumns", "COLUMN_ID", columnID);
            // An unknown column id is answered with 400, and the first catch below rethrows it
            // unchanged.
            if (columnRow == null) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
            }
            String tableName = (String) columnRow.get("TABLE_NAME");
            String columnName = (String) columnRow.get("COLUMN_NAME");
            Column column = Column.getColumn(tableName, columnName);
            // Null values are always excluded. The filter text and the custom values narrow the
            // result further, and both are matched without regard to case.
            Criteria criteria = new Criteria(column, null, QueryConstants.NOT_EQUAL);
            String filter = (String) filterMap.get("filter");
            if (filter != null && !filter.isEmpty()) {
                criteria = criteria.and(new Criteria(column, filter, QueryConstants.CONTAINS, false));
            }
            List customSearchValues = (List) filterMap.get("customSearchValues");
            if (customSearchValues != null && !customSearchValues.isEmpty()) {
                criteria = criteria.and(new Criteria(column, customSearchValues.toArray(), QueryConstants.IN, false));
            }
            List values = DBUtil.getDistinctColumnValue(tableName, columnName, criteria);
            // When present, "offset" and "limit" must be numbers; any other type fails as a 500.
            int offset = filterMap.get("offset") == null ? 0 : ((Number) filterMap.get("offset")).intValue();
            int limit = filterMap.get("limit") == null ? 0 : ((Number) filterMap.get("limit")).intValue();
            // Example of the clamped paging: with 10 values, offset 8 and limit 5 give from 8 and
            // to 10, so two values come back. Offset 15 gives from 10 and an empty list, and a
            // negative offset counts as 0.
            int from = Math.min(Math.max(offset, 0), values.size());
            int to = limit > 0 ? Math.min(from + limit, values.size()) : values.size();
            // A copy is returned so the result does not share the full distinct list.
            return new ArrayList(values.subList(from, to));
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw internalError("Exception while reading the values of column " + columnID, ex);
        }
    }

    /** "isFilterNameExists": the login has another filter (not filterID) of that name (ignoring case) on the view of the page. */
    public Map isFilterNameExistsCheck(String filterName, Long pageID, Long viewID, Long loginID, Long filterID) throws DCAPIException {
        boolean exists = false;
        try {
            Iterator rows = getFiltersOfView(pageID, viewID, loginID).getRows("DCViewFilterDetails");
            // The loop stops at the first match.
            while (rows.hasNext() && !exists) {
                Row row = (Row) rows.next();
                // With filterID null no row is excluded, so any filter with the same name counts.
                // With a filterID, the filter being renamed does not conflict with itself. Rows
                // without a name never match.
                exists = filterName.equalsIgnoreCase((String) row.get("FILTER_NAME")) && !row.get("FILTER_ID").equals(filterID);
            }
        } catch (Exception ex) {
            throw internalError("Exception while checking the filter name " + filterName, ex);
        }
        Map isFilterExistsMap = new HashMap();
        isFilterExistsMap.put("isFilterNameExists", exists);
        return isFilterExistsMap;
    }

    /**
     * Saves the login's filter for the view of the page; an anonymous filter keeps no name. A name
     * the login already uses on that view is refused. Answers "filterID" and "filterName".
     */
    public Map saveDCViewFilter(Boolean isAnonymous, Map dcViewFilterMap, Long loginID, String userName, String contextPath) throws DCAPIException {
        // toLong accepts a Number or numeric text. Other text throws NumberFormatException here,
        // before the try, so it is not turned into a DCAPIException.
        Long pageID = toLong(dcViewFilterMap.get("pageID"));
        Long viewID = toLong(dcViewFilterMap.get("viewID"));
        // An anonymous save ignores any given name, which also skips the duplicate-name check
        // below.
        String filterName = Boolean.TRUE.equals(isAnonymous) ? null : (String) dcViewFilterMap.get("filterName");
        if (filterName != null && Boolean.TRUE.equals(isFilterNameExistsCheck(filterName, pageID, viewID, loginID, null).get("isFilterNameExists"))) {
            // A duplicate name is refused with 409 before anything is written.
            throw new DCAPIException(Response.Status.CONFLICT, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        try {
            DataObject dataObject = new WritableDataObject();
            Row filterRow = new Row("DCViewFilterDetails");
            filterRow.set("FILTER_NAME", filterName);
            filterRow.set("LOGIN_ID", loginID);
            dataObject.addRow(filterRow);
            Row mappingRow = new Row("DCViewFilterMapping");
            // The mapping and criteria link rows take the FILTER_ID value held by the unsaved
            // details row, so that details, mapping, criteria and links all go in one add call.
            mappingRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
            mappingRow.set("VIEW_ID", viewID);
            mappingRow.set("PAGE_ID", pageID);
            dataObject.addRow(mappingRow);
            addCriteriaRows(dataObject, filterRow.get("FILTER_ID"), getCriteria(dcViewFilterMap));
            dataObject = SyMUtil.getPersistence().add(dataObject);
            // The stored id is read back from the DataObject that add returns, not from the row
            // built above.
            Long filterID = (Long) dataObject.getFirstValue("DCViewFilterDetails", "FILTER_ID");
            LOGGER.log(Level.INFO, "View filter {0} of view {1} saved by {2}", new Object[]{filterID, viewID, userName});
            Map dcViewFilter = new HashMap();
            dcViewFilter.put("filterID", filterID);
            dcViewFilter.put("filterName", filterName);
            return dcViewFilter;
        } catch (Exception ex) {
            throw internalError("Exception while saving a filter of view " + viewID, ex);
        }
    }

    /** Renames the filter when "filterName" is given and replaces its criteria with "criteria". */
    public void updateDCViewFilter(Long filterID, Map filterMap, Long loginID, String userName) throws DCAPIException {
        // Ownership is checked first: a filter not mapped to the login gets 404, and nothing is
        // changed.
        checkFilterOwner(filterID, loginID);
        try {
            // The filter is renamed only when a new name is given.
            if (filterMap.get("filterName") != null) {
                DataObject filterDO = SyMUtil.getPersistence().get("DCViewFilterDetails", new Criteria(Column.getColumn("DCViewFilterDetails", "FILTER_ID"), filterID, QueryConstants.EQUAL));
                Row filterRow = filterDO.getRow("DCViewFilterDetails");
                filterRow.set("FILTER_NAME", filterMap.get("filterName"));
                filterDO.updateRow(filterRow);
                SyMUtil.getPersistence().update(filterDO);
            }
            // Criteria are always replaced. When "criteria" is missing, getCriteria gives an empty
            // list, and the filter ends up with no criteria.
            deleteCriteria(filterID);
            DataObject dataObject = new WritableDataObject();
            addCriteriaRows(dataObject, filterID, getCriteria(filterMap));
            // The add is skipped when there are no criteria rows to store.
            if (!dataObject.isEmpty()) {
                SyMUtil.getPersistence().add(dataObject);
            }
            LOGGER.log(Level.INFO, "View filter {0} changed by {1}", new Object[]{filterID, userName});
        } catch (Exception ex) {
            throw internalError("Exception while changing filter " + filterID, ex);
        }
    }

    /** Deletes the filter with its criteria and its mapping to views. */
    public void deleteFilter(Long filterID, Long loginID, String userName) throws DCAPIException {
        checkFilterOwner(filterID, loginID);
        try {
            // Rows that refer to the filter go first: criteria, then the view mapping, then the
            // details row itself.
            deleteCriteria(filterID);
            DataAccess.delete("DCViewFilterMapping", new Criteria(Column.getColumn("DCViewFilterMapping", "FILTER_ID"), filterID, QueryConstants.EQUAL));
            DataAccess.delete("DCViewFilterDetails", new Criteria(Column.getColumn("DCViewFilterDetails", "FILTER_ID"), filterID, QueryConstants.EQUAL));
            LOGGER.log(Level.INFO, "View filter {0} deleted by {1}", new Object[]{filterID, userName});
        } catch (Exception ex) {
            throw internalError("Exception while deleting filter " + filterID, ex);
        }
    }

    public DCViewFilter getCriteriaJSONForFilter(Long filterID) throws DCAPIException {
        try {
            // The stored criteria of the filter come back as a DCViewFilter, and any failure
            // becomes a 500.
            return DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(filterID);
        } catch (Exception ex) {
            throw internalError("Exception while reading the criteria of filter " + filterID, ex);
        }
    }

    private DataObject getFiltersOfView(Long pageID, Long viewID, Long loginID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DCViewFilterDetails"));
        query.addJoin(new Join("DCViewFilterDetails", "DCViewFilterMapping", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DCViewFilterDetails", "*"));
        Criteria criteria = new Criteria(Column.getColumn("DCViewFilterMapping", "VIEW_ID"), viewID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DCViewFilterDetails", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
        // A null pageID matches the login's filters on that view under any page.
        if (pageID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("DCViewFilterMapping", "PAGE_ID"), pageID, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return SyMUtil.getPersistence().get(query);
    }

    private List<DCViewFilterCriteria> getCriteria(Map filterMap) {
        // "criteria" may be a List, as parsed from a JSON body, or any value whose text is a JSON
        // array.
        Object criteria = filterMap.get("criteria");
        if (criteria == null) {
            return new ArrayList<DCViewFilterCriteria>();
        }
        JSONObject json = new JSONObject();
        // The list is wrapped as {"criteria": [...]} because the mapper reads a whole DCViewFilter
        // document.
        json.put("criteria", criteria instanceof List ? new JSONArray((List) criteria) : new JSONArray(criteria.toString()));
        return DCViewFilter.dcViewFilterMapper(json.toString()).getDcViewFilterCriteriaList();
    }

    /** The CriteriaColumnDetails row of a criterion at that order: several search values joined with "$@$", "between" in two values. */
    public static Row criteriaColumnRow(DCViewFilterCriteria criterion, int order) {
        Row criteriaRow = new Row("CriteriaColumnDetails");
        criteriaRow.set("COLUMN_ID", criterion.getColumnID());
        criteriaRow.set("COMPARATOR", criterion.getComparator());
        criteriaRow.set("OP_CUSTOM_TYPE", criterion.getCustomComparator());
        criteriaRow.set("LOGICAL_OPERATOR", criterion.getLogicalOperator());
        criteriaRow.set("CRITERIA_ORDER", order);
        List values = criterion.getSearchValue();
        // "between" with exactly two values splits them across SEARCH_VALUE and SEARCH_VALUE_2.
        // With any other count, the values fall through to the joined form.
        if ("between".equalsIgnoreCase(criterion.getComparator()) && values.size() == 2) {
            criteriaRow.set("SEARCH_VALUE", String.valueOf(values.get(0)));
            criteriaRow.set("SEARCH_VALUE_2", String.valueOf(values.get(1)));
        } else if (!values.isEmpty()) {
            // Values ["a","b","c"] become "a$@$b$@$c". An empty list leaves SEARCH_VALUE unset.
            StringBuilder joined = new StringBuilder();
            for (Object value : values) {
                joined.append(joined.length() == 0 ? "" : "$@$").append(value);
            }
            criteriaRow.set("SEARCH_VALUE", joined.toString());
        }
        return criteriaRow;
    }

    /** One CriteriaColumnDetails row per criterion, in order, with its link to the filter. */
    private void addCriteriaRows(DataObject dataObject, Object filterID, List<DCViewFilterCriteria> criteriaList) throws Exception {
        // CRITERIA_ORDER starts at 0 and follows the order of the list.
        int order = 0;
        for (DCViewFilterCriteria criterion : criteriaList) {
            Row criteriaRow = criteriaColumnRow(criterion, order++);
            dataObject.addRow(criteriaRow);
            Row linkRow = new Row("DCViewFilterCriteria");
            linkRow.set("FILTER_ID", filterID);
            // The link row takes the criteria row's CRITERIA_COLUMN_ID before storage, just as
            // FILTER_ID is taken in saveDCViewFilter.
            linkRow.set("CRITERIA_COLUMN_ID", criteriaRow.get("CRITERIA_COLUMN_ID"));
            dataObject.addRow(linkRow);
        }
    }

    private void deleteCriteria(Long filterID) throws Exception {
        // The criteria ids are collected before the link rows are deleted, because those rows are
        // the only record tying the criteria to the filter.
        List criteriaIDs = DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get("DCViewFilterCriteria",
                new Criteria(Column.getColumn("DCViewFilterCriteria", "FILTER_ID"), filterID, QueryConstants.EQUAL)).getRows("DCViewFilterCriteria"), "CRITERIA_COLUMN_ID");
        DataAccess.delete("DCViewFilterCriteria", new Criteria(Column.getColumn("DCViewFilterCriteria", "FILTER_ID"), filterID, QueryConstants.EQUAL));
        // The IN delete is skipped when the filter had no criteria.
        if (!criteriaIDs.isEmpty()) {
            DataAccess.delete("CriteriaColumnDetails", new Criteria(Column.getColumn("CriteriaColumnDetails", "CRITERIA_COLUMN_ID"), criteriaIDs.toArray(), QueryConstants.IN));
        }
    }

    private void checkFilterOwner(Long filterID, Long loginID) throws DCAPIException {
        boolean isFilterMappedToUser;
        try {
            isFilterMappedToUser = (Boolean) DCViewFilterUtil.getInstance().getFilterDetails(filterID, loginID).get("isFilterMappedToUser");
        } catch (Exception ex) {
            throw internalError("Exception while reading filter " + filterID, ex);
        }
        // A filter that does not belong to the login, or does not exist, is answered with 404.
        if (!isFilterMappedToUser) {
            throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    private static Long toLong(Object value) {
        // Integer 12 and the text "12" both give 12L.
        return value == null ? null : Long.valueOf(String.valueOf(value));
    }

    private static DCAPIException internalError(String message, Exception ex) {
        // The cause is logged here, and callers throw the returned exception, so the client sees
        // only a generic 500 with the error key.
        LOGGER.log(Level.WARNING, message, ex);
        return new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
    }
}
