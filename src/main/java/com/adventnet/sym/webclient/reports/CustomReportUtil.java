package com.adventnet.sym.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom reports as their views show them (DCCRViewController): a report a user saved
 * (CRSaveViewDetails, its view named CRVIEWNAME) with its filter (the CriteriaColumnDetails rows
 * related by CRToCriteriaRel, on CRColumns columns); who may open it; and its filter as SQL added to
 * the view's query.
 */
public class CustomReportUtil {

    private static final Logger LOGGER = Logger.getLogger("CustomReportLogger");

    private static Row getSavedView(String viewName) throws Exception {
        DataObject viewDO = SyMUtil.getPersistence().get("CRSaveViewDetails",
                new Criteria(Column.getColumn("CRSaveViewDetails", "CRVIEWNAME"), viewName, QueryConstants.EQUAL));
        return viewDO.isEmpty() ? null : viewDO.getFirstRow("CRSaveViewDetails");
    }

    /**
     * Deletes the custom report of the view for the customer (with its query, view and column
     * settings, as CustomReportsCoreUtil.deleteMultipleCR does), on behalf of the system.
     */
    public void deletexistingCR(String viewName, Long customerID) {
        try {
            Row view = getSavedView(viewName);
            if (view == null) {
                return;
            }
            java.util.List viewIDs = new java.util.ArrayList();
            viewIDs.add(view.get("CRSAVEVIEW_ID"));
            com.me.dc.reports.core.CustomReportsCoreUtil.deleteMultipleCR(viewIDs, (Long) view.get("USER_ID"), "DC-SYSTEM-USER", true, customerID);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot delete custom report " + viewName + " of customer " + customerID, ex);
        }
    }

    /**
     * Drops the filters built for custom reports that were never saved: the CriteriaColumnDetails
     * rows that no saved custom report holds (CRToCriteriaRel).
     */
    public void deleteTempCustomReport() throws Exception {
        java.util.List savedCriteria = new java.util.ArrayList();
        java.util.Iterator rows = SyMUtil.getPersistence().get("CRToCriteriaRel", (Criteria) null).getRows("CRToCriteriaRel");
        while (rows.hasNext()) {
            savedCriteria.add(((Row) rows.next()).get("CRITERIA_COLUMN_ID"));
        }
        Criteria temporary = savedCriteria.isEmpty()
                ? new Criteria(Column.getColumn("CriteriaColumnDetails", "CRITERIA_COLUMN_ID"), null, QueryConstants.NOT_EQUAL)
                : new Criteria(Column.getColumn("CriteriaColumnDetails", "CRITERIA_COLUMN_ID"), savedCriteria.toArray(), QueryConstants.NOT_IN);
        int count = SyMUtil.getPersistence().delete(temporary);
        LOGGER.log(Level.INFO, "{0} filters of unsaved custom reports removed", count);
    }

    /** Whether the user (AaaUser id) saved the custom report of the view. */
    public static boolean crViewAuthorization(String viewName, Long userID) {
        try {
            Row view = getSavedView(viewName);
            return view != null && userID != null && userID.equals(view.get("USER_ID"));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot check the user's access to custom report " + viewName, ex);
            return false;
        }
    }

    /**
     * Whether the user may open the view's custom report through the scheduled report: the user
     * created the schedule (ScheduledReportTask.CREATED_BY) and the schedule sends this report
     * (ScheduledReportToReportRel.REPORT_ID, the report's view id).
     */
    public static boolean scheduleRepCRViewAuth(String viewName, Long userID, Long scheduleID) {
        try {
            Row view = getSavedView(viewName);
            if (view == null || view.get("VIEWID") == null) {
                return false;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduledReportTask"));
            query.addJoin(new Join("ScheduledReportTask", "ScheduledReportToReportRel", new String[]{"SCHEDULED_REPORT_ID"}, new String[]{"SCHEDULED_REPORT_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ScheduledReportTask", "SCHEDULED_REPORT_ID"));
            query.setCriteria(new Criteria(Column.getColumn("ScheduledReportTask", "SCHEDULED_REPORT_ID"), scheduleID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ScheduledReportTask", "CREATED_BY"), userID, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("ScheduledReportToReportRel", "REPORT_ID"), ((Number) view.get("VIEWID")).intValue(), QueryConstants.EQUAL)));
            return !SyMUtil.getPersistence().get(query).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot check the schedule's access to custom report " + viewName, ex);
            return false;
        }
    }

    /** The saved filter of the view's custom report as criteria JSON; null when it has none. */
    public static String getCriteriaJSONString(String viewName) {
        try {
            Row view = getSavedView(viewName);
            if (view == null) {
                return null;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("CriteriaColumnDetails"));
            query.addJoin(new Join("CriteriaColumnDetails", "CRToCriteriaRel", new String[]{"CRITERIA_COLUMN_ID"}, new String[]{"CRITERIA_COLUMN_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CriteriaColumnDetails", "*"));
            query.setCriteria(new Criteria(Column.getColumn("CRToCriteriaRel", "CRSAVEVIEW_ID"), view.get("CRSAVEVIEW_ID"), QueryConstants.EQUAL));
            query.addSortColumn(new com.adventnet.ds.query.SortColumn("CriteriaColumnDetails", "CRITERIA_ORDER", true));
            DataObject criteriaDO = SyMUtil.getPersistence().get(query);
            if (criteriaDO.isEmpty()) {
                return null;
            }
            return DCViewFilterUtil.getInstance().convertToViewFilterModel(criteriaDO).dcViewFilterMapper().toString();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the filter of custom report " + viewName, ex);
            return null;
        }
    }

    /**
     * The filter as an SQL condition on the report columns (CRColumns), as
     * DCViewFilterUtil.getNativeDCViewFilterCriteria forms it. Null when no criterion forms a
     * condition.
     */
    public static String getNativeDCViewFilterCriteria(String criteriaJSONString) {
        try {
            return DCViewFilterUtil.getInstance().getNativeDCViewFilterCriteria(DCViewFilter.dcViewFilterMapper(criteriaJSONString).getDcViewFilterCriteriaList(), null);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot form the SQL of the custom report filter " + criteriaJSONString, ex);
            return null;
        }
    }

    /**
     * On a server serving several customers, the condition keeping the report's rows to the current
     * customer's (its resources, Resource.CUSTOMER_ID), when the report's saved query reads the
     * resources; null otherwise.
     */
    public static String customerCriteria(String viewName) {
        try {
            Row view = getSavedView(viewName);
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Object savedQuery = view == null ? null : view.get("QR_QUERY");
            if (customerID == null || savedQuery == null || !savedQuery.toString().toUpperCase(Locale.ROOT).contains("RESOURCE")) {
                return null;
            }
            return "Resource.CUSTOMER_ID = " + customerID.longValue();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot form the customer condition of custom report " + viewName, ex);
            return null;
        }
    }

    /**
     * The query with the condition added to its outermost WHERE clause, as "WHERE (condition) AND
     * (its former condition)", or as a WHERE clause of its own before the outermost GROUP BY,
     * HAVING or ORDER BY when it has none; the query unchanged without a condition.
     */
    public static String addNativeCriteriaToQuery(String query, String criteria) {
        if (query == null || criteria == null || criteria.trim().isEmpty()) {
            return query;
        }
        String upper = query.toUpperCase(Locale.ROOT);
        int where = indexAtTopLevel(upper, " WHERE ", 0);
        int clauseEnd = query.length();
        for (String clause : new String[]{" GROUP BY ", " HAVING ", " ORDER BY "}) {
            int index = indexAtTopLevel(upper, clause, where < 0 ? 0 : where);
            if (index >= 0 && index < clauseEnd) {
                clauseEnd = index;
            }
        }
        if (where >= 0) {
            int at = where + " WHERE ".length();
            return query.substring(0, at) + "(" + criteria + ") AND (" + query.substring(at, clauseEnd) + ")" + query.substring(clauseEnd);
        }
        return query.substring(0, clauseEnd) + " WHERE (" + criteria + ")" + query.substring(clauseEnd);
    }

    /** The first index of the keyword from the position on that is outside parentheses and quotes; -1 when none. */
    private static int indexAtTopLevel(String upperQuery, String keyword, int from) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < upperQuery.length(); i++) {
            char c = upperQuery.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && i >= from && upperQuery.startsWith(keyword, i)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * The details (TableDetails with its ColumnDetails row) of the dynamic column, a custom column
     * the product added to the table; an empty DataObject when the column is not a dynamic one,
     * null when it cannot be read.
     */
    public static DataObject getDataObjectForDynamicColumn(String tableName, String columnName) {
        Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL, false))
                .and(new Criteria(Column.getColumn("ColumnDetails", "IS_DYNAMIC"), Boolean.TRUE, QueryConstants.EQUAL));
        return SyMUtil.getColumnDetailsForColumn(criteria);
    }
}
