/*
 * Finds every ManagedUser whose MANAGED_USER_ID has no Resource row with the same RESOURCE_ID,
 * then deletes that user's device links and the users themselves in one scheduler run. No state is
 * kept between runs, and any failure is logged rather than thrown.
 */
package com.me.mdm.server.enrollment.task;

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
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Daily clean up of the managed users: a ManagedUser whose user resource (Resource) has been
 * removed is deleted, with its links to devices (ManagedUserToDevice).
 */
public class ManagedUserCleanupTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    @Override
    public void executeTask(Properties taskProps) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedUser"));
            // With a left join, a ManagedUser row with no matching Resource still comes back, with
            // null Resource columns. For example, user 5 with no Resource 5 yields a null
            // RESOURCE_ID, so the null criterion below keeps exactly such orphans.
            query.addJoin(new Join("ManagedUser", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("ManagedUser", "MANAGED_USER_ID"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), null, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(query);
            List<Object> userIds = new ArrayList<Object>();
            for (Iterator<Row> rows = dataObject.getRows("ManagedUser"); rows.hasNext(); ) {
                userIds.add(rows.next().get("MANAGED_USER_ID"));
            }
            // With no orphans, nothing is deleted and the log reports 0.
            if (!userIds.isEmpty()) {
                // Links go first, so a failure before the second delete leaves users without links
                // rather than links naming deleted users.
                DataAccess.delete("ManagedUserToDevice", new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_USER_ID"), userIds.toArray(), QueryConstants.IN));
                DataAccess.delete("ManagedUser", new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), userIds.toArray(), QueryConstants.IN));
            }
            LOGGER.log(Level.INFO, "Managed user clean up: {0} users of removed resources deleted", userIds.size());
        } catch (Exception ex) {
            // Exceptions are swallowed, so the scheduler sees a normal return; whatever was not
            // yet deleted is picked up by a later run.
            LOGGER.log(Level.SEVERE, "Exception in the managed user clean up", ex);
        }
    }
}
