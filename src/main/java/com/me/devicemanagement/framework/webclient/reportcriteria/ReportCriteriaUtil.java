package com.me.devicemanagement.framework.webclient.reportcriteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The criteria a report schedule was saved with, for the scheduled run of a report's view. A schedule
 * of a report (the scheduleID the view is run with) made with its own criteria (a custom schedule
 * report) keeps them as criteria rows (CriteriaColumnDetails, each on a report column of CRColumns)
 * linked by ScheduleRepCustomCriteria (SCHEDULE_ID, TASK_ID of the schedule's task,
 * CRITERIA_COLUMN_ID); the other schedules run with the view's saved filter. Criteria combine in their
 * order, each joined to those before it by its logical operator (AND, else OR), as the view filters do.
 * <p>
 * Also the console-wide choice of showing computer names in full in the views instead of trimmed
 * (SyMParameter MC_COLUMN_TRIM, "false" while full names are shown).
 */
public class ReportCriteriaUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportCriteriaUtil.class.getName());
    private static final String REL = "ScheduleRepCustomCriteria";
    private static final String CRITERIA = "CriteriaColumnDetails";
    private static final String VALUE_SEPARATOR = "\\$@\\$";
    private static final String TRIM_PARAM = "MC_COLUMN_TRIM";
    private static final ReportCriteriaUtil INSTANCE = new ReportCriteriaUtil();

    /** The schedules found to be custom schedule reports. */
    private final Set<String> customScheduleReports = ConcurrentHashMap.newKeySet();

    public static ReportCriteriaUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the schedule was made with its own criteria. */
    public boolean isCustomScheduleReport(String scheduleId) {
        if (scheduleId != null && customScheduleReports.contains(scheduleId)) {
            return true;
        }
        if (hasCustomScheduleCriteria(scheduleId)) {
            addCustomScheduleReportToList(scheduleId);
            return true;
        }
        return false;
    }

    /** Remembers that the schedule is a custom schedule report. */
    public void addCustomScheduleReportToList(String scheduleId) {
        if (scheduleId != null) {
            customScheduleReports.add(scheduleId);
        }
    }

    /** Whether criteria are saved for the schedule (an id that is not a number has none). */
    public boolean hasCustomScheduleCriteria(String scheduleId) {
        Long id = toID(scheduleId);
        if (id == null) {
            return false;
        }
        try {
            return !SyMUtil.getPersistence().get(REL, new Criteria(Column.getColumn(REL, "SCHEDULE_ID"), id, QueryConstants.EQUAL)).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the criteria of schedule " + scheduleId, ex);
            return false;
        }
    }

    /** The schedule's criteria as SQL (for example CGResource.NAME = 'x'); "" when it has none. */
    public String getScheduleReportCriteriaString(String scheduleId) {
        return toSQL(getCriteriaRows(scheduleRel("SCHEDULE_ID", toID(scheduleId)), null));
    }

    /**
     * For a scheduled run, the schedule's criteria on the view's columns bound to the placeholder
     * (CRColumnPlaceHolder, the view's criteria placeholders), as SQL; "" otherwise.
     */
    public String getPlaceHolderCriteriaString(String isScheduleReport, String scheduleId, String viewId, String placeHolder) {
        if (!"true".equalsIgnoreCase(isScheduleReport) || toID(viewId) == null) {
            return "";
        }
        ArrayList columnIDs = DCViewFilterUtil.getInstance().getColumnIdsForPlaceHolder(viewId, placeHolder, 1);
        if (columnIDs.isEmpty()) {
            return "";
        }
        return toSQL(getCriteriaRows(scheduleRel("SCHEDULE_ID", toID(scheduleId)), columnIDs));
    }

    /**
     * The criteria the task's report schedules were made with, as HTML for the report mail (each
     * column's name, comparator and values); "" when they have none.
     */
    public String getReportCriteria(Long taskID) {
        List<Map<String, Object>> rows = getCriteriaRows(scheduleRel("TASK_ID", taskID), null);
        if (rows.isEmpty()) {
            return "";
        }
        StringBuilder html = new StringBuilder("<p style=\"font-size: 12px;\"><b>")
                .append(escape(I18N.getMsg("dc.rep.scheduleReport.criteria"))).append("</b></p><ul style=\"font-size: 12px;\">");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            html.append("<li>");
            if (i > 0) {
                html.append(escape("AND".equalsIgnoreCase((String) row.get("LOGICAL_OPERATOR")) ? "AND" : "OR")).append(' ');
            }
            Object values = row.get("SEARCH_VALUE");
            html.append(escape(String.valueOf(row.get("DISPLAY_NAME")))).append(' ')
                    .append(escape(String.valueOf(row.get("COMPARATOR")))).append(' ')
                    .append(escape(values == null ? "" : values.toString().replaceAll(VALUE_SEPARATOR, ", ")));
            if (row.get("SEARCH_VALUE_2") != null) {
                html.append(" - ").append(escape(row.get("SEARCH_VALUE_2").toString()));
            }
            html.append("</li>");
        }
        return html.append("</ul>").toString();
    }

    /** Whether the views show computer names in full (null when it was never set). */
    public static Boolean getTrimStatus() {
        String trim = SyMUtil.getSyMParameter(TRIM_PARAM);
        return trim == null || trim.isEmpty() ? null : "false".equalsIgnoreCase(trim);
    }

    /** Records whether the views show computer names in full. */
    public static void updateViewGlobalSettings(boolean showFullName) {
        SyMUtil.updateSyMParameter(TRIM_PARAM, String.valueOf(!showFullName));
    }

    private static Criteria scheduleRel(String column, Long id) {
        return id == null ? null : new Criteria(Column.getColumn(REL, column), id, QueryConstants.EQUAL);
    }

    private static Long toID(String value) {
        try {
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * The criteria rows linked by the rel rows the criteria select (those on the given columns only,
     * when columnIDs is given), in their order, each with its column's TABLE_NAME_ALIAS, COLUMN_NAME,
     * DATA_TYPE and DISPLAY_NAME.
     */
    private static List<Map<String, Object>> getCriteriaRows(Criteria relCriteria, List columnIDs) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (relCriteria == null) {
            return result;
        }
        try {
            DataObject rels = SyMUtil.getPersistence().get(REL, relCriteria);
            List<Object> criteriaIDs = new ArrayList<>();
            Iterator relRows = rels.getRows(REL);
            while (relRows.hasNext()) {
                criteriaIDs.add(((Row) relRows.next()).get("CRITERIA_COLUMN_ID"));
            }
            if (criteriaIDs.isEmpty()) {
                return result;
            }
            DataObject criteriaDO = SyMUtil.getPersistence().get(CRITERIA, new Criteria(Column.getColumn(CRITERIA, "CRITERIA_COLUMN_ID"), criteriaIDs.toArray(), QueryConstants.IN));
            List<Row> criteriaRows = new ArrayList<>();
            Iterator rows = criteriaDO.getRows(CRITERIA);
            while (rows.hasNext()) {
                criteriaRows.add((Row) rows.next());
            }
            criteriaRows.sort((a, b) -> Integer.compare(order(a), order(b)));
            Map<Object, Row> columns = new HashMap<>();
            for (Row criteria : criteriaRows) {
                Object columnID = criteria.get("COLUMN_ID");
                if (columnIDs != null && !containsID(columnIDs, columnID)) {
                    continue;
                }
                Row column = columns.get(columnID);
                if (column == null) {
                    DataObject columnDO = SyMUtil.getPersistence().get("CRColumns", new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnID, QueryConstants.EQUAL));
                    column = columnDO.isEmpty() ? null : columnDO.getFirstRow("CRColumns");
                    columns.put(columnID, column);
                }
                if (column == null) {
                    continue;
                }
                Map<String, Object> entry = new HashMap<>();
                for (String name : new String[]{"COMPARATOR", "SEARCH_VALUE", "SEARCH_VALUE_2", "OP_CUSTOM_TYPE", "LOGICAL_OPERATOR"}) {
                    entry.put(name, criteria.get(name));
                }
                Object alias = column.get("TABLE_NAME_ALIAS");
                entry.put("TABLE_NAME_ALIAS", alias == null ? column.get("TABLE_NAME") : alias);
                entry.put("COLUMN_NAME", column.get("COLUMN_NAME"));
                entry.put("DATA_TYPE", column.get("DATA_TYPE"));
                entry.put("DISPLAY_NAME", column.get("DISPLAY_NAME") == null ? column.get("COLUMN_NAME") : I18N.getMsg((String) column.get("DISPLAY_NAME")));
                result.add(entry);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the criteria of the report schedule", ex);
        }
        return result;
    }

    private static int order(Row row) {
        Object order = row.get("CRITERIA_ORDER");
        return order == null ? Integer.MAX_VALUE : ((Number) order).intValue();
    }

    private static boolean containsID(List columnIDs, Object columnID) {
        for (Object id : columnIDs) {
            if (id != null && columnID != null && String.valueOf(id).equals(String.valueOf(columnID))) {
                return true;
            }
        }
        return false;
    }

    private static String toSQL(List<Map<String, Object>> rows) {
        Criteria combined = null;
        for (Map<String, Object> row : rows) {
            Criteria criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria((String) row.get("DATA_TYPE"), (String) row.get("TABLE_NAME_ALIAS"),
                    (String) row.get("COLUMN_NAME"), (String) row.get("COMPARATOR"), (String) row.get("OP_CUSTOM_TYPE"),
                    row.get("SEARCH_VALUE") == null ? null : row.get("SEARCH_VALUE").toString(),
                    row.get("SEARCH_VALUE_2") == null ? null : row.get("SEARCH_VALUE_2").toString());
            if (criteria == null) {
                continue;
            }
            if (combined == null) {
                combined = criteria;
            } else if ("AND".equalsIgnoreCase((String) row.get("LOGICAL_OPERATOR"))) {
                combined = combined.and(criteria);
            } else {
                combined = combined.or(criteria);
            }
        }
        return combined == null ? "" : combined.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The handler class (CRColumnFilterHandler.HANDLER_CLASS) of each of the report columns that has one, by the
     * column's alias (CRColumns.COLUMN_NAME_ALIAS, else its name).
     */
    public HashMap getSpecialHandlerClass(ArrayList columnIDs) {
        HashMap<String, String> handlerByAlias = new HashMap<>();
        if (columnIDs == null || columnIDs.isEmpty()) {
            return handlerByAlias;
        }
        try {
            DataObject handlers = SyMUtil.getPersistence().get("CRColumnFilterHandler",
                    new Criteria(Column.getColumn("CRColumnFilterHandler", "COLUMN_ID"), columnIDs.toArray(), QueryConstants.IN));
            Iterator columns = SyMUtil.getPersistence().get("CRColumns",
                    new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnIDs.toArray(), QueryConstants.IN)).getRows("CRColumns");
            while (columns.hasNext()) {
                Row column = (Row) columns.next();
                Object handler = handlers.getValue("CRColumnFilterHandler", "HANDLER_CLASS",
                        new Criteria(Column.getColumn("CRColumnFilterHandler", "COLUMN_ID"), column.get("COLUMN_ID"), QueryConstants.EQUAL));
                if (handler != null) {
                    Object alias = column.get("COLUMN_NAME_ALIAS");
                    handlerByAlias.put(alias != null ? alias.toString() : (String) column.get("COLUMN_NAME"), handler.toString());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the handlers of the columns " + columnIDs, ex);
        }
        return handlerByAlias;
    }
}
