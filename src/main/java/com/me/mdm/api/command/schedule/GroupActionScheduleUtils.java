package com.me.mdm.api.command.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The group actions held for a later time: a group action (bulk action on a group) that is scheduled has a row
 * in GroupActionSchedule (GROUP_ACTION_ID, SCHEDULED_TIME). Nothing in this tree writes that table yet, so
 * while it is empty no group action counts as scheduled.
 */
public class GroupActionScheduleUtils {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");

    /** Whether the group action is held in the schedule; false when it is not, or it cannot be read. */
    public static boolean isGroupActionScheduled(Long groupActionId) {
        if (groupActionId == null) {
            return false;
        }
        try {
            return !DataAccess.get("GroupActionSchedule", new Criteria(Column.getColumn("GroupActionSchedule", "GROUP_ACTION_ID"), groupActionId, QueryConstants.EQUAL)).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the schedule of the group action " + groupActionId, ex);
            return false;
        }
    }
}
