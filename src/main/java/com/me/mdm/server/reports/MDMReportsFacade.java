/*
 * Builds the JSON lists behind the reports API, each from one joined query. These are the
 * predefined report views nested under their sub-category and category, the customer's saved query
 * reports, and the customer's scheduled report tasks with the ids of their reports. The nesting
 * methods read all rows at once, index the parent objects by id in insertion-ordered maps, then
 * walk the child rows and append each to its parent's array. A failure in a method's
 * query-and-build step is logged and rethrown as an APIHTTPException with code COM0004.
 */
package com.me.mdm.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The report lists of the MDM reports API: the predefined report views by category and sub-category
 * (ViewParams, ReportSubCategory, ReportCategory), the query reports saved for the customer
 * (CRSaveViewDetails with a query, CRToCustomerRel) and the scheduled report tasks of the customer
 * (ScheduleRepTask, TaskDetails, ScheduleRepToReportRel).
 */
public class MDMReportsFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");

    /**
     * {"categories": [{"category_id", "category_name", "sub_categories": [{"sub_category_id",
     * "sub_category_name", "reports": [{"view_id", "view_name", "title"}]}]}]}, sub-categories in their
     * display order.
     */
    public JSONObject getMDMPreDefinedReports(JSONObject request) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ViewParams"));
            // Inner joins leave out any view with no sub-category and any sub-category with no
            // category, so neither reaches the result.
            query.addJoin(new Join("ViewParams", "ReportSubCategory", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ReportSubCategory", "ReportCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ViewParams", "*"));
            query.addSelectColumn(Column.getColumn("ReportSubCategory", "*"));
            query.addSelectColumn(Column.getColumn("ReportCategory", "*"));
            // Sorted by category, then sub-category display order, then view id. The maps below
            // keep whatever order the rows come back in.
            query.addSortColumn(new SortColumn(Column.getColumn("ReportSubCategory", "CATEGORY_ID"), true));
            query.addSortColumn(new SortColumn(Column.getColumn("ReportSubCategory", "ORDER_OF_DISPLAY"), true));
            query.addSortColumn(new SortColumn(Column.getColumn("ViewParams", "VIEW_ID"), true));
            DataObject dataObject = MDMUtil.getPersistence().get(query);

            // Categories are indexed by CATEGORY_ID so the sub-category rows can find their
            // parent. Each category starts with an empty sub_categories array.
            Map<Object, JSONObject> categories = new LinkedHashMap<>();
            Iterator categoryRows = dataObject.getRows("ReportCategory");
            while (categoryRows.hasNext()) {
                Row row = (Row) categoryRows.next();
                categories.put(row.get("CATEGORY_ID"), new JSONObject().put("category_id", row.get("CATEGORY_ID"))
                        .put("category_name", row.get("CATEGORY_NAME")).put("sub_categories", new JSONArray()));
            }
            Map<Object, JSONObject> subCategories = new LinkedHashMap<>();
            Iterator subCategoryRows = dataObject.getRows("ReportSubCategory");
            while (subCategoryRows.hasNext()) {
                Row row = (Row) subCategoryRows.next();
                JSONObject subCategory = new JSONObject().put("sub_category_id", row.get("SUB_CATEGORY_ID"))
                        .put("sub_category_name", row.get("SUB_CATEGORY_NAME")).put("reports", new JSONArray());
                subCategories.put(row.get("SUB_CATEGORY_ID"), subCategory);
                // A sub-category whose category is not in the map is still indexed, so its views
                // are gathered, but it appears nowhere in the output.
                JSONObject category = categories.get(row.get("CATEGORY_ID"));
                if (category != null) {
                    category.getJSONArray("sub_categories").put(subCategory);
                }
            }
            Iterator viewRows = dataObject.getRows("ViewParams");
            while (viewRows.hasNext()) {
                Row row = (Row) viewRows.next();
                // The ViewParams id goes through toInteger before the lookup. A view whose
                // sub-category key does not match is dropped without a log.
                JSONObject subCategory = subCategories.get(toInteger(row.get("SUB_CATEGORY_ID")));
                if (subCategory != null) {
                    subCategory.getJSONArray("reports").put(new JSONObject().put("view_id", row.get("VIEW_ID"))
                            .put("view_name", row.get("VIEW_NAME")).put("title", row.get("TITLE")));
                }
            }
            // The categories array takes the map's values in insertion order; they are the same
            // JSON objects the loops above filled.
            return new JSONObject().put("categories", new JSONArray(categories.values()));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the predefined reports", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * The query reports saved for the customer of the request: {"query_reports": [{"query_id", "query_name",
     * "display_name", "description", "user_id"}]}.
     */
    public JSONObject getQueryReportList(JSONObject request) {
        // Read outside the try, so a failure to resolve the customer is not turned into COM0004.
        Long customerId = APIUtil.getCustomerID(request);
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CRSaveViewDetails"));
            query.addJoin(new Join("CRSaveViewDetails", "CRToCustomerRel", new String[]{"CRSAVEVIEW_ID"}, new String[]{"CR_VIEW_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CRSaveViewDetails", "*"));
            query.addSelectColumn(Column.getColumn("CRToCustomerRel", "*"));
            // Same filter as the empty-message check and the single-report lookup: tied to this
            // customer and with a non-null QR_QUERY.
            query.setCriteria(new Criteria(Column.getColumn("CRToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), null, QueryConstants.NOT_EQUAL)));
            query.addSortColumn(new SortColumn(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), true));
            DataObject dataObject = MDMUtil.getPersistence().get(query);
            JSONArray reports = new JSONArray();
            Iterator rows = dataObject.getRows("CRSaveViewDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // JSONObject.put with a null value removes the key, so a report with no
                // description or display name has no such key in its object.
                reports.put(new JSONObject().put("query_id", row.get("CRSAVEVIEW_ID")).put("query_name", row.get("CRVIEWNAME"))
                        .put("display_name", row.get("DISPLAY_CRVIEWNAME")).put("description", row.get("CRVIEW_DESCRIPTION"))
                        .put("user_id", row.get("USER_ID")));
            }
            return new JSONObject().put("query_reports", reports);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the query reports of customer " + customerId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * The scheduled report tasks of the current customer: {"scheduled_reports": [{"task_id", "task_name",
     * "status", "email_address", "subject", "delivery_format", "report_ids": [...]}]}.
     */
    public JSONObject getScheduledReportsList() {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduleRepTask"));
            // TaskDetails is an inner join, so a task without details is left out. The report
            // relation is a left join, so a task with no reports still appears, with an empty
            // report_ids array.
            query.addJoin(new Join("ScheduleRepTask", "TaskDetails", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ScheduleRepTask", "ScheduleRepToReportRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("ScheduleRepTask", "*"));
            query.addSelectColumn(Column.getColumn("TaskDetails", "*"));
            query.addSelectColumn(Column.getColumn("ScheduleRepToReportRel", "*"));
            // With no current customer no criteria is set, so the scheduled tasks of every
            // customer are read.
            if (customerId != null) {
                query.setCriteria(new Criteria(Column.getColumn("ScheduleRepTask", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            query.addSortColumn(new SortColumn(Column.getColumn("ScheduleRepTask", "TASK_ID"), true));
            DataObject dataObject = MDMUtil.getPersistence().get(query);
            Map<Object, JSONObject> tasks = new LinkedHashMap<>();
            Iterator rows = dataObject.getRows("ScheduleRepTask");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object taskId = row.get("TASK_ID");
                // The task's details are found by TASK_ID inside the fetched DataObject, not by a
                // new query. JSONObject.NULL keeps the task_name and status keys present when no
                // row is found, unlike a plain null.
                Row taskRow = dataObject.getRow("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId, QueryConstants.EQUAL));
                tasks.put(taskId, new JSONObject().put("task_id", taskId)
                        .put("task_name", taskRow == null ? JSONObject.NULL : taskRow.get("TASKNAME"))
                        .put("status", taskRow == null ? JSONObject.NULL : taskRow.get("STATUS"))
                        .put("email_address", row.get("EMAIL_ADDRESS")).put("subject", row.get("SUBJECT"))
                        .put("delivery_format", row.get("DELIVERY_FORMAT")).put("report_ids", new JSONArray()));
            }
            // Each relation row adds its REPORT_ID to its task's array in iteration order. For
            // example, task 5 with relation rows for reports 101 and 102 ends with report_ids
            // [101, 102].
            Iterator relRows = dataObject.getRows("ScheduleRepToReportRel");
            while (relRows.hasNext()) {
                Row row = (Row) relRows.next();
                JSONObject task = tasks.get(row.get("TASK_ID"));
                if (task != null) {
                    task.getJSONArray("report_ids").put(row.get("REPORT_ID"));
                }
            }
            return new JSONObject().put("scheduled_reports", new JSONArray(tasks.values()));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the scheduled reports of customer " + customerId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * A Number becomes its int value and anything else passes through unchanged. The map lookup
     * uses equals, so a Long 12 from ViewParams matches only after this turns it into Integer 12,
     * and only if the sub-category key is an Integer.
     */
    private static Object toInteger(Object id) {
        return id instanceof Number ? (Object) ((Number) id).intValue() : id;
    }
}
