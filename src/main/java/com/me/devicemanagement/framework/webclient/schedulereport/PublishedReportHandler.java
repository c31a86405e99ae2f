package com.me.devicemanagement.framework.webclient.schedulereport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The reports published for download by link (commonRedirect.do?reportID=...): each generated file (its path
 * under the server home) under an unguessable id of letters and digits (PublishedReportDetails.REPORT_ID), with
 * the time it was published and, for a report meant for one user, that user (USER_ID; no user means anyone
 * signed in may fetch it).
 */
public class PublishedReportHandler {

    private static final Logger LOGGER = Logger.getLogger("ScheduleReportLogger");

    private static final String TABLE = "PublishedReportDetails";

    /**
     * Publishes the file of the scheduled report task; for the current user only when userSpecific. Returns the
     * report's id, null when it could not be recorded.
     */
    public static String addReportRelatedDetails(String reportPath, boolean userSpecific, Long taskID) {
        try {
            String reportID = UUID.randomUUID().toString().replace("-", "");
            Row row = new Row(TABLE);
            row.set("REPORT_ID", reportID);
            row.set("REPORT_PATH", reportPath);
            row.set("USER_ID", userSpecific ? ApiFactoryProvider.getAuthUtilAccessAPI().getUserID() : null);
            row.set("TASK_ID", taskID);
            row.set("GENERATED_TIME", System.currentTimeMillis());
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
            return reportID;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to publish the report " + reportPath, ex);
            return null;
        }
    }

    /** Publishes each file; the ids with their paths, null when any could not be recorded. */
    public static HashMap addReportRelatedDetails(List<String> reportPaths, boolean userSpecific) {
        HashMap<String, String> published = new HashMap<>();
        for (String reportPath : reportPaths) {
            String reportID = addReportRelatedDetails(reportPath, userSpecific, null);
            if (reportID == null) {
                return null;
            }
            published.put(reportID, reportPath);
        }
        return published;
    }

    /** The path of the published report's file; null for an unknown id. */
    public static String getReportPath(String reportID) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "REPORT_ID"), reportID, QueryConstants.EQUAL));
            return dataObject == null || dataObject.isEmpty() ? null : (String) dataObject.getFirstValue(TABLE, "REPORT_PATH");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the published report " + reportID, ex);
            return null;
        }
    }

    /**
     * Withdraws the reports published before the time (ms), whose files the retention of the scheduled report
     * backup (scheduleBackupStatusId) removes.
     */
    public static void deletePublishedReportDetailsByGeneratedTime(long generatedBefore, long scheduleBackupStatusId) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl(TABLE);
        deleteQuery.setCriteria(new Criteria(Column.getColumn(TABLE, "GENERATED_TIME"), generatedBefore, QueryConstants.LESS_THAN));
        SyMUtil.getPersistence().delete(deleteQuery);
        LOGGER.log(Level.INFO, "Published reports before {0} withdrawn (backup retention {1})", new Object[]{generatedBefore, scheduleBackupStatusId});
    }

    private PublishedReportHandler() {
    }
}
