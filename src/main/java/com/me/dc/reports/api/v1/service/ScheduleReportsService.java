/*
 * Disables the scheduler entries of a customer's mailed report schedules that include any of the
 * given views. The view IDs become an int IN list. One query joins each ScheduledReportTask to its
 * ScheduledReportToReportRel rows for that customer, and each matched task's schedule name is
 * looked up in the scheduler API. Only schedules that exist there and are still enabled are
 * switched off and returned.
 */
package com.me.dc.reports.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The reports mailed on a schedule (ScheduledReportTask, and the reports each one sends in
 * ScheduledReportToReportRel).
 */
public class ScheduleReportsService {

    private static Logger logger = Logger.getLogger("ScheduleReportLogger");

    /**
     * Disables, in the scheduler, every schedule of the customer that sends any of the views; the
     * schedules stay, so they can be enabled again. Returns the names of the schedules disabled.
     */
    public List<String> disableExistingSchedulesForViews(String loginName, Long customerId, Set<Long> viewIds) throws Exception {
        // Returned as is, empty, when there is nothing to match, so the query is never built with
        // an empty IN list.
        List<String> disabled = new ArrayList<>();
        if (viewIds == null || viewIds.isEmpty()) {
            return disabled;
        }
        // REPORT_ID is matched against Integer values, so each view ID is narrowed with intValue;
        // for example {5L, 9L} gives [5, 9].
        Integer[] reportIDs = new Integer[viewIds.size()];
        int index = 0;
        for (Long viewId : viewIds) {
            reportIDs[index++] = viewId.intValue();
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduledReportTask"));
        query.addJoin(new Join("ScheduledReportTask", "ScheduledReportToReportRel", new String[]{"SCHEDULED_REPORT_ID"}, new String[]{"SCHEDULED_REPORT_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ScheduledReportTask", "*"));
        query.addSelectColumn(Column.getColumn("ScheduledReportToReportRel", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ScheduledReportTask", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ScheduledReportToReportRel", "REPORT_ID"), reportIDs, QueryConstants.IN)));
        DataObject scheduleDO = SyMUtil.getPersistence().get(query);
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        // Only the task rows are walked; the joined relation rows serve just to pick which tasks
        // match the views.
        Iterator rows = scheduleDO.getRows("ScheduledReportTask");
        while (rows.hasNext()) {
            String scheduleName = (String) ((Row) rows.next()).get("SCHEDULE_NAME");
            // A name with no scheduler entry, or one already disabled, is skipped, so the returned
            // list holds only schedules this call switched off.
            if (scheduler.isScheduleCreated(scheduleName) && !scheduler.isSchedulerDisabled(scheduleName)) {
                scheduler.setSchedulerState(false, scheduleName);
                disabled.add(scheduleName);
            }
        }
        logger.log(Level.INFO, "Report schedules {0} of customer {1} disabled by {2} for the views {3}", new Object[]{disabled, customerId, loginName, viewIds});
        return disabled;
    }
}
