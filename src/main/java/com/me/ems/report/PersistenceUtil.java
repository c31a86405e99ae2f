/*
 * Reads and writes the report engine's tables through the persistence library, with
 * ReportException as the only checked failure. For each table there is a Criteria builder, a
 * reader that fetches a DataObject with that criteria, and getters that take values from the
 * fetched DataObject, so callers build the criteria, fetch, and then read. Single-value getters
 * throw on a null or empty DataObject instead of returning null; list getters return every row's
 * value. Writes add a generated report row, delete generated report rows by id, and mark a task's
 * run completed.
 */
package com.me.ems.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The report engine's tables: the reports (ViewParams: VIEW_ID, VIEW_NAME), the PDF each report is
 * written as (ReportToPDF: REPORT_ID, PDF_ID, PDF_RENDERER_ID, JSON_FILE_PATH of the template
 * definition under the server home), the PDF and renderer classes (PDFDetails, PDFRenderer) and the
 * generated files (GeneratedReports).
 */
public class PersistenceUtil {

    /**
     * Every read goes through here, so any exception from DataAccess.get reaches callers as a
     * ReportException naming the table.
     */
    private static DataObject get(String tableName, Criteria criteria) throws ReportException {
        try {
            return DataAccess.get(tableName, criteria);
        } catch (Exception e) {
            throw new ReportException("Exception in reading " + tableName, e);
        }
    }

    private static Object getFirstValue(DataObject dataObject, String tableName, String columnName) throws ReportException {
        try {
            // An absent or empty result is an error with its own message, not a null value. A
            // present row whose column is null still returns null.
            if (dataObject == null || dataObject.isEmpty()) {
                throw new ReportException("No row in " + tableName);
            }
            return dataObject.getFirstValue(tableName, columnName);
        } catch (ReportException e) {
            // The "No row" exception is rethrown as is, so the generic catch below does not wrap
            // it a second time.
            throw e;
        } catch (Exception e) {
            throw new ReportException("Exception in reading " + tableName + "." + columnName, e);
        }
    }

    private static ArrayList<Object> getValues(DataObject dataObject, String tableName, String columnName) throws ReportException {
        ArrayList<Object> values = new ArrayList<>();
        try {
            // A null DataObject fails here with a NullPointerException, which the catch turns into
            // a ReportException; each row of the table adds one value, nulls included, in iterator
            // order.
            Iterator rows = dataObject.getRows(tableName);
            while (rows.hasNext()) {
                values.add(((Row) rows.next()).get(columnName));
            }
        } catch (Exception e) {
            throw new ReportException("Exception in reading " + tableName + "." + columnName, e);
        }
        return values;
    }

    public static Criteria getReportIDCriteria(long reportID) {
        return new Criteria(Column.getColumn("ViewParams", "VIEW_ID"), reportID, QueryConstants.EQUAL);
    }

    public static DataObject getViewParamsDO(Criteria criteria) throws ReportException {
        return get("ViewParams", criteria);
    }

    public static String getReportName(DataObject viewParamsDO) throws ReportException {
        return (String) getFirstValue(viewParamsDO, "ViewParams", "VIEW_NAME");
    }

    /** The id of the report (view) of the name; ReportException when there is none. */
    public static Integer getViewId(String viewName) throws ReportException {
        DataObject viewParamsDO = get("ViewParams", new Criteria(Column.getColumn("ViewParams", "VIEW_NAME"), viewName, QueryConstants.EQUAL));
        // The stored number is narrowed with intValue. If several views share the name, the first
        // row's id is returned.
        return ((Number) getFirstValue(viewParamsDO, "ViewParams", "VIEW_ID")).intValue();
    }

    public static Criteria getReportToPdfIDCriteria(long reportID) {
        return new Criteria(Column.getColumn("ReportToPDF", "REPORT_ID"), reportID, QueryConstants.EQUAL);
    }

    public static DataObject getReportToPdfDO(Criteria criteria) throws ReportException {
        return get("ReportToPDF", criteria);
    }

    public static int getPdfID(DataObject reportToPdfDO) throws ReportException {
        return ((Number) getFirstValue(reportToPdfDO, "ReportToPDF", "PDF_ID")).intValue();
    }

    public static int getPdfRendererID(DataObject reportToPdfDO) throws ReportException {
        return ((Number) getFirstValue(reportToPdfDO, "ReportToPDF", "PDF_RENDERER_ID")).intValue();
    }

    public static String getJSONFilePath(DataObject reportToPdfDO) throws ReportException {
        return (String) getFirstValue(reportToPdfDO, "ReportToPDF", "JSON_FILE_PATH");
    }

    public static Criteria getPdfIDCriteria(int pdfID) {
        return new Criteria(Column.getColumn("PDFDetails", "PDF_ID"), pdfID, QueryConstants.EQUAL);
    }

    public static DataObject getPdfDO(Criteria criteria) throws ReportException {
        return get("PDFDetails", criteria);
    }

    public static String getPdfClassName(DataObject pdfDO) throws ReportException {
        return (String) getFirstValue(pdfDO, "PDFDetails", "PDF_CLASS");
    }

    public static Criteria getPDFRendererIDCriteria(int pdfRendererID) {
        return new Criteria(Column.getColumn("PDFRenderer", "PDF_RENDERER_ID"), pdfRendererID, QueryConstants.EQUAL);
    }

    public static DataObject getPDFRendererDO(Criteria criteria) throws ReportException {
        return get("PDFRenderer", criteria);
    }

    public static String getPdfRendererClassName(DataObject pdfRendererDO) throws ReportException {
        return (String) getFirstValue(pdfRendererDO, "PDFRenderer", "RENDERER_CLASS");
    }

    public static Criteria getGeneratedReportIDCriteria(Long[] generationIDs) {
        // An IN match over all the given ids; the array is passed to the criteria as it is.
        return new Criteria(Column.getColumn("GeneratedReports", "GENERATION_ID"), generationIDs, QueryConstants.IN);
    }

    public static Criteria getGeneratedReportEndTimeCriteria(long endTime) {
        // Matches reports whose END_TIME is strictly less than endTime, in whatever units END_TIME
        // holds.
        return new Criteria(Column.getColumn("GeneratedReports", "END_TIME"), endTime, QueryConstants.LESS_THAN);
    }

    public static DataObject getGeneratedReportsDO(Criteria criteria) throws ReportException {
        return get("GeneratedReports", criteria);
    }

    /** The full path of each generated file, in row order. */
    public static ArrayList<String> getGeneratedReportPaths(DataObject generatedReportsDO) throws ReportException {
        ArrayList<String> paths = new ArrayList<>();
        try {
            Iterator rows = generatedReportsDO.getRows("GeneratedReports");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // The directory and file name are joined with the platform separator; for example
                // "/out" and "r.pdf" give "/out/r.pdf" on Unix. A null column appears as the text
                // "null".
                paths.add(row.get("FILE_PATH") + File.separator + row.get("FILE_NAME"));
            }
        } catch (Exception e) {
            throw new ReportException("Exception in reading the generated reports' paths", e);
        }
        return paths;
    }

    public static ArrayList<String> getGeneratedReportNames(DataObject generatedReportsDO) throws ReportException {
        ArrayList<String> names = new ArrayList<>();
        for (Object name : getValues(generatedReportsDO, "GeneratedReports", "FILE_NAME")) {
            // Each FILE_NAME is cast to String, so a non-text value throws ClassCastException,
            // which is not wrapped.
            names.add((String) name);
        }
        return names;
    }

    public static ArrayList getGeneratedFileNames(DataObject generatedReportsDO) throws ReportException {
        // Returns the same list as getGeneratedReportNames, under a raw type.
        return getGeneratedReportNames(generatedReportsDO);
    }

    /**
     * Records a generated PDF from the generation's meta data ("reportID", "customerID", "userID",
     * "taskID", "generatedPDF", "reportOutPath", "startTime", "endTime") and returns its
     * generation id.
     */
    public static Long updateGeneratedReport(HashMap reportDetails) throws ReportException {
        try {
            Row row = new Row("GeneratedReports");
            // A key absent from the map sets its column to null; each value is stored as given,
            // with no conversion.
            row.set("REPORT_ID", reportDetails.get("reportID"));
            row.set("CUSTOMER_ID", reportDetails.get("customerID"));
            row.set("USER_ID", reportDetails.get("userID"));
            row.set("TASK_ID", reportDetails.get("taskID"));
            row.set("FILE_NAME", reportDetails.get("generatedPDF"));
            row.set("FILE_PATH", reportDetails.get("reportOutPath"));
            row.set("START_TIME", reportDetails.get("startTime"));
            row.set("END_TIME", reportDetails.get("endTime"));
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            dataObject = DataAccess.add(dataObject);
            // The generation id is read from the DataObject that DataAccess.add returns, not from
            // the one built above.
            return (Long) dataObject.getFirstValue("GeneratedReports", "GENERATION_ID");
        } catch (Exception e) {
            throw new ReportException("Exception in recording the generated report", e);
        }
    }

    public static void deleteGeneratedReports(DataObject generatedReportsDO) throws ReportException {
        // The ids are collected first and the delete runs by criteria, so only rows present in the
        // given DataObject are removed.
        ArrayList<Object> generationIDs = getValues(generatedReportsDO, "GeneratedReports", "GENERATION_ID");
        if (generationIDs.isEmpty()) {
            // An empty DataObject issues no delete, which avoids an IN criteria with no values.
            return;
        }
        try {
            DataAccess.delete("GeneratedReports", new Criteria(Column.getColumn("GeneratedReports", "GENERATION_ID"), generationIDs.toArray(), QueryConstants.IN));
        } catch (Exception e) {
            throw new ReportException("Exception in deleting the generated reports", e);
        }
    }

    /**
     * The settings of keeping the generated reports (ScheduleBackupStatus: SCHEDULE_BACKUP_STATUS_ID and
     * RETENTION_PERIOD, the days a generated report is kept) under the criteria (all for null).
     */
    public static DataObject getBackupStatusDO(Criteria criteria) throws ReportException {
        return get("ScheduleBackupStatus", criteria);
    }

    /** The days a generated report is kept; null when no period is set. */
    public static Integer getRetentionPeriod(DataObject backupStatusDO) throws ReportException {
        try {
            // Unlike the other single-value getters, a null or empty DataObject gives null here
            // rather than an exception, as does a row whose period is null.
            Object period = backupStatusDO == null || backupStatusDO.isEmpty() ? null : backupStatusDO.getFirstValue("ScheduleBackupStatus", "RETENTION_PERIOD");
            return period == null ? null : ((Number) period).intValue();
        } catch (Exception e) {
            throw new ReportException("Exception in reading the retention period of the generated reports", e);
        }
    }

    /** The id of the settings row; ReportException when there is none. */
    public static long getScheduleBackupStatusId(DataObject backupStatusDO) throws ReportException {
        // The id is widened with longValue; a null column would fail on the unboxing, not in
        // getFirstValue.
        return ((Number) getFirstValue(backupStatusDO, "ScheduleBackupStatus", "SCHEDULE_BACKUP_STATUS_ID")).longValue();
    }

    // ---- scheduled reports: the task (ScheduleRepTask), its reports (ScheduleRepToReportRel) and its run (TaskDetails) ----

    public static Criteria getScheduleRepTaskIDCriteria(Long taskID) {
        return new Criteria(Column.getColumn("ScheduleRepTask", "TASK_ID"), taskID, QueryConstants.EQUAL);
    }

    public static DataObject getScheduledRepTaskDO(Criteria criteria) throws ReportException {
        return get("ScheduleRepTask", criteria);
    }

    /**
     * The scheduled report's settings: customerID, emailAddress (the recipients), subject, content (the text of
     * the mail, "" when none), deliveryFormat and attachmentLimit; ReportException when the task has none.
     */
    public static HashMap getScheduledRepDetails(DataObject schRepTaskDO) throws ReportException {
        HashMap details = new HashMap();
        // Each read throws on an empty DataObject, so the first one fails fast when the task has
        // no row.
        details.put("customerID", getFirstValue(schRepTaskDO, "ScheduleRepTask", "CUSTOMER_ID"));
        details.put("emailAddress", getFirstValue(schRepTaskDO, "ScheduleRepTask", "EMAIL_ADDRESS"));
        details.put("subject", getFirstValue(schRepTaskDO, "ScheduleRepTask", "SUBJECT"));
        Object content = getFirstValue(schRepTaskDO, "ScheduleRepTask", "CONTENT");
        // A null CONTENT becomes "" so callers always get text for the mail body.
        details.put("content", content == null ? "" : content);
        Object deliveryFormat = getFirstValue(schRepTaskDO, "ScheduleRepTask", "DELIVERY_FORMAT");
        // A stored number becomes an Integer; null stays null.
        details.put("deliveryFormat", deliveryFormat == null ? null : ((Number) deliveryFormat).intValue());
        Object attachmentLimit = getFirstValue(schRepTaskDO, "ScheduleRepTask", "ATTACHMENT_LIMIT");
        details.put("attachmentLimit", attachmentLimit == null ? null : ((Number) attachmentLimit).intValue());
        return details;
    }

    public static Criteria getSchRepRelTaskIDCriteria(Long taskID) {
        return new Criteria(Column.getColumn("ScheduleRepToReportRel", "TASK_ID"), taskID, QueryConstants.EQUAL);
    }

    public static DataObject getSchRepToRepRelDO(Criteria criteria) throws ReportException {
        return get("ScheduleRepToReportRel", criteria);
    }

    /** The ids of the task's scheduled reports, in row order. */
    public static ArrayList<Long> getSchuduledReportIDs(DataObject schRepToRepRelDO) throws ReportException {
        ArrayList<Long> ids = new ArrayList<>();
        for (Object id : getValues(schRepToRepRelDO, "ScheduleRepToReportRel", "SCHEDULE_REP_ID")) {
            // Each SCHEDULE_REP_ID is widened to Long, whatever numeric type the row holds.
            ids.add(((Number) id).longValue());
        }
        return ids;
    }

    /** The reports (view ids) of the task's scheduled reports, in row order. */
    public static ArrayList<Long> getReportIDs(DataObject schRepToRepRelDO) throws ReportException {
        ArrayList<Long> ids = new ArrayList<>();
        for (Object id : getValues(schRepToRepRelDO, "ScheduleRepToReportRel", "REPORT_ID")) {
            ids.add(((Number) id).longValue());
        }
        return ids;
    }

    /** The report of the scheduled report; ReportException when the task has no such scheduled report. */
    public static Long getReportID(DataObject schRepToRepRelDO, Long scheduleReportID) throws ReportException {
        try {
            // The lookup runs on the already-fetched DataObject, so it only finds scheduled
            // reports of the task the caller fetched.
            Row row = schRepToRepRelDO.getRow("ScheduleRepToReportRel",
                    new Criteria(Column.getColumn("ScheduleRepToReportRel", "SCHEDULE_REP_ID"), scheduleReportID, QueryConstants.EQUAL));
            // getRow gives null when nothing matches, and that case becomes this specific error.
            if (row == null) {
                throw new ReportException("No report for the scheduled report " + scheduleReportID);
            }
            return ((Number) row.get("REPORT_ID")).longValue();
        } catch (ReportException e) {
            // Rethrown unchanged so the specific message is not wrapped by the generic catch
            // below.
            throw e;
        } catch (Exception e) {
            throw new ReportException("Exception in reading the report of the scheduled report " + scheduleReportID, e);
        }
    }

    public static Criteria getTaskDetailsTaskIDCriteria(Long taskID) {
        return new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, QueryConstants.EQUAL);
    }

    public static DataObject getTaskDetailsDO(Criteria criteria) throws ReportException {
        return get("TaskDetails", criteria);
    }

    public static String getTaskName(DataObject taskDetailsDO) throws ReportException {
        return (String) getFirstValue(taskDetailsDO, "TaskDetails", "TASKNAME");
    }

    /** Marks the task's run COMPLETED, now. */
    public static void updateTaskToFinished(Long taskID) throws ReportException {
        try {
            // An unknown task id reaches the caller as "No task of id ..." because the
            // ReportException catch rethrows it as is.
            DataObject taskDO = get("TaskDetails", getTaskDetailsTaskIDCriteria(taskID));
            if (taskDO == null || taskDO.isEmpty()) {
                throw new ReportException("No task of id " + taskID);
            }
            // Only the first matching row is changed; any further rows with the same TASK_ID keep
            // their status.
            Row row = taskDO.getFirstRow("TaskDetails");
            row.set("STATUS", "COMPLETED");
            // The completion time is the current time in milliseconds since the epoch.
            row.set("COMPLETIONTIME", System.currentTimeMillis());
            taskDO.updateRow(row);
            // The changed row is put back into the DataObject first, and then the whole DataObject
            // is written to the database.
            DataAccess.update(taskDO);
        } catch (ReportException e) {
            throw e;
        } catch (Exception e) {
            throw new ReportException("Exception in marking the task " + taskID + " completed", e);
        }
    }
}
