package com.me.devicemanagement.framework.webclient.schedulereport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports mailed on a schedule: each schedule (ScheduledReportTask, named by the scheduler's
 * SCHEDULE_NAME) sends one or more reports (ScheduledReportToReportRel.REPORT_ID).
 *
 * <p>When reports stop being available (for example after a licence change removes Active
 * Directory and user logon reports), they are taken out of every schedule; a schedule left with
 * no report is deleted together with its scheduler entry.
 */
public class ScheduleReportUtil {

    private static final Logger LOGGER = Logger.getLogger("ScheduleReportLogger");
    private static final ScheduleReportUtil INSTANCE = new ScheduleReportUtil();
    private static final String TASK = "ScheduledReportTask";
    private static final String REL = "ScheduledReportToReportRel";

    public static ScheduleReportUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The login name and domain of the user ({name, domain}), so a report can run as that user; null for no login.
     * DataAccessException when the login cannot be read.
     */
    public String[] getLoginName(Long userID) throws com.adventnet.persistence.DataAccessException {
        DataObject logins = SyMUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
        if (logins.isEmpty()) {
            return null;
        }
        Row login = logins.getFirstRow("AaaLogin");
        return new String[]{(String) login.get("NAME"), (String) login.get("DOMAINNAME")};
    }

    /** Makes the customer the current thread's customer, for the report it builds. */
    public static void setCustomerInfoThread(Long customerID) {
        com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal.setCustomerId(customerID == null ? null : String.valueOf(customerID));
    }

    /** Records a schedule (already created in the scheduler under scheduleName) sending the reports; returns its id. */
    public Long addScheduledReport(String scheduleName, String displayName, List<Integer> reportIDs, String emailAddress,
                                   String format, Long customerID, Long userID) throws Exception {
        Row task = new Row(TASK);
        task.set("SCHEDULE_NAME", scheduleName);
        task.set("DISPLAY_NAME", displayName);
        task.set("EMAIL_ADDRESS", emailAddress);
        task.set("REPORT_FORMAT", format);
        task.set("CUSTOMER_ID", customerID);
        task.set("CREATED_BY", userID);
        task.set("CREATED_TIME", System.currentTimeMillis());
        DataObject dobj = new WritableDataObject();
        dobj.addRow(task);
        dobj = SyMUtil.getPersistence().add(dobj);
        Long id = (Long) dobj.getFirstValue(TASK, "SCHEDULED_REPORT_ID");
        DataObject rels = new WritableDataObject();
        for (Integer reportID : new java.util.LinkedHashSet<>(reportIDs)) {
            Row rel = new Row(REL);
            rel.set("SCHEDULED_REPORT_ID", id);
            rel.set("REPORT_ID", reportID);
            rels.addRow(rel);
        }
        if (!reportIDs.isEmpty()) {
            SyMUtil.getPersistence().add(rels);
        }
        return id;
    }

    /** The ids of the schedules that send any of the reports. */
    public List<Long> getScheduledReportIDs(Integer[] reportIDs) throws Exception {
        List<Long> ids = new ArrayList<>();
        DataObject dobj = SyMUtil.getPersistence().get(REL, new Criteria(Column.getColumn(REL, "REPORT_ID"), reportIDs, QueryConstants.IN));
        Iterator rows = dobj.getRows(REL);
        while (rows.hasNext()) {
            Long id = (Long) ((Row) rows.next()).get("SCHEDULED_REPORT_ID");
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Takes the Active Directory and user logon reports given (or any reports given) out of every
     * schedule, deleting schedules left with no report. Failures are logged, never thrown.
     */
    public void deleteADAndUserLogonReportScheduledReports(Integer[] reportIDs) {
        if (reportIDs == null || reportIDs.length == 0) {
            return;
        }
        try {
            List<Long> affected = getScheduledReportIDs(reportIDs);
            if (affected.isEmpty()) {
                return;
            }
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn(REL, "REPORT_ID"), reportIDs, QueryConstants.IN));
            for (Long id : affected) {
                Criteria idCriteria = new Criteria(Column.getColumn(REL, "SCHEDULED_REPORT_ID"), id, QueryConstants.EQUAL);
                if (SyMUtil.getPersistence().get(REL, idCriteria).isEmpty()) {
                    deleteScheduledReport(id);
                }
            }
            LOGGER.log(Level.INFO, "Reports {0} taken out of the report schedules {1}", new Object[]{Arrays.toString(reportIDs), affected});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot take the reports " + Arrays.toString(reportIDs) + " out of the report schedules", ex);
        }
    }

    /** Deletes the schedule, its report links and its scheduler entry. */
    public void deleteScheduledReport(Long scheduledReportID) throws Exception {
        Criteria taskCriteria = new Criteria(Column.getColumn(TASK, "SCHEDULED_REPORT_ID"), scheduledReportID, QueryConstants.EQUAL);
        DataObject dobj = SyMUtil.getPersistence().get(TASK, taskCriteria);
        String scheduleName = dobj.isEmpty() ? null : (String) dobj.getFirstValue(TASK, "SCHEDULE_NAME");
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn(REL, "SCHEDULED_REPORT_ID"), scheduledReportID, QueryConstants.EQUAL));
        SyMUtil.getPersistence().delete(taskCriteria);
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        if (scheduleName != null && scheduler != null) {
            try {
                scheduler.removeScheduler(scheduleName);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Cannot remove the schedule " + scheduleName, ex);
            }
        }
    }

    // ---- scheduled report tasks (ScheduleRepTask) and their reports (ScheduleRepToReportRel) ----

    /** The settings of the scheduled report task (its ScheduleRepTask row; empty when it has none). */
    public DataObject getSchedulerReportTaskProperties(Long taskID) throws Exception {
        return SyMUtil.getPersistence().get("ScheduleRepTask", new Criteria(Column.getColumn("ScheduleRepTask", "TASK_ID"), taskID, QueryConstants.EQUAL));
    }

    /** The task (as text) the scheduled report belongs to; null when there is no such scheduled report. */
    public static String getTaskIdFromScheduleId(String scheduleId) {
        try {
            DataObject rel = SyMUtil.getPersistence().get("ScheduleRepToReportRel",
                    new Criteria(Column.getColumn("ScheduleRepToReportRel", "SCHEDULE_REP_ID"), Long.valueOf(scheduleId.trim()), QueryConstants.EQUAL));
            return rel.isEmpty() ? null : String.valueOf(rel.getFirstValue("ScheduleRepToReportRel", "TASK_ID"));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the task of the scheduled report " + scheduleId, e);
            return null;
        }
    }

    /**
     * How the scheduled report task's exports show personal data (its REDACT_TYPE as text: 1 masked, 2 hidden);
     * null when the task sets none.
     */
    public static String getRedactTypeFromTaskId(String taskId) {
        try {
            DataObject task = SyMUtil.getPersistence().get("ScheduleRepTask",
                    new Criteria(Column.getColumn("ScheduleRepTask", "TASK_ID"), Long.valueOf(taskId.trim()), QueryConstants.EQUAL));
            Object redactType = task.isEmpty() ? null : task.getFirstValue("ScheduleRepTask", "REDACT_TYPE");
            return redactType == null ? null : String.valueOf(redactType);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the redaction of the scheduled report task " + taskId, e);
            return null;
        }
    }

    /** Points the scheduled reports of the custom report view (old view id) at the view of that name. */
    public void replaceScheduleReportCustomReportViewID(String oldViewID, String newViewName) throws Exception {
        DataObject view = SyMUtil.getPersistence().get("ViewParams", new Criteria(Column.getColumn("ViewParams", "VIEW_NAME"), newViewName, QueryConstants.EQUAL));
        if (view.isEmpty()) {
            LOGGER.log(Level.WARNING, "No view named {0}; the scheduled reports of view {1} stay as they are", new Object[]{newViewName, oldViewID});
            return;
        }
        Object newViewID = view.getFirstValue("ViewParams", "VIEW_ID");
        DataObject rels = SyMUtil.getPersistence().get("ScheduleRepToReportRel",
                new Criteria(Column.getColumn("ScheduleRepToReportRel", "REPORT_ID"), Long.valueOf(oldViewID.trim()), QueryConstants.EQUAL));
        java.util.Iterator rows = rels.getRows("ScheduleRepToReportRel");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("REPORT_ID", ((Number) newViewID).longValue());
            rels.updateRow(row);
        }
        SyMUtil.getPersistence().update(rels);
        LOGGER.log(Level.INFO, "Scheduled reports of view {0} now use view {1}", new Object[]{oldViewID, newViewName});
    }
}
