/*
 * Reacts to user and scope events raised through the framework's user-listener base class. It also
 * holds two helpers that trim a user's task-to-resource links for Wake on LAN tasks and remote
 * shutdown tasks. Each event handler reads identifiers and flags from its event and writes an INFO
 * log entry. Each helper collects the task IDs owned by the user behind a login, then deletes
 * those tasks' link rows whose resource falls outside the resources mapped to that login. Errors
 * in the helpers are logged as warnings and not rethrown.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.ScopeEvent;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToolsUserListenerImpl extends AbstractUserListener {

    private static Logger logger = Logger.getLogger(ToolsUserListenerImpl.class.getName());

    /**
     * Logs once per instance created, so the log shows when the listener is set up.
     */
    public ToolsUserListenerImpl() {
        logger.log(Level.INFO, "Registering ToolsUserListenerImpl..");
    }

    @Override
    public void userModified(UserEvent userEvent) {
        Long loginID = userEvent.loginID;
        Long userID = userEvent.userID;

        Boolean isUserScopeChanged = userEvent.isUserScopeChanged;

        // Asks the user handler whether the login holds the All_Managed_Computer role; the answer
        // and the event's scope-change flag are kept in locals next to the log call.
        Boolean isAllAssetScopeChanged = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");

        logger.log(Level.INFO, "Going to modify task details for user modified event for loginID id : {0}", loginID);

    }

    @Override
    public void userManagedComputerChanged(ScopeEvent scopeEvent) {
        // The event carries a list of login IDs, and the whole list is written to the log.
        ArrayList<Long> techIDs = scopeEvent.loginIds;

        logger.log(Level.INFO, "Going to modify inventory details for user managed computer changed event for technicians : {0}", techIDs);

    }

    /**
     * Deletes WakeOnTaskResourceRel rows for tasks owned by the login's user whose RESOURCE_ID is
     * not among the login's mapped resources. For example, the user owns task 5, linked to
     * resources 10 and 11, and the login maps only resource 10: the row for task 5 and resource 11
     * is removed, and links of other users' tasks are untouched.
     */
    private static void deleteWOLTaskToResource(Long loginID) {
        try {
            ArrayList<Long> useMapedResList = SoMUserHandler.getMappingResources(loginID);
            Long userID = SoMUserHandler.getUserID(loginID);
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WakeOnTaskResourceRel"));
            // The inner join to TaskToUserRel keeps only tasks that have an owner row, and the
            // criterion below narrows them to this user's tasks.
            Join taskJoin = new Join("WakeOnTaskResourceRel", "TaskToUserRel", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, Join.INNER_JOIN);
            sq.addJoin(taskJoin);
            Criteria criteria = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userID, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = SyMUtil.getPersistence().get(sq);
            ArrayList<Long> useMapedTaskList = new ArrayList<>();
            // Task IDs are read from the link table rows, so a task linked to several resources
            // may appear more than once; that does not change the IN match.
            if (!dataObj.isEmpty()) {
                Iterator itr = dataObj.getRows("WakeOnTaskResourceRel");
                while (itr.hasNext()) {
                    Row userRow = (Row) itr.next();
                    useMapedTaskList.add((Long) userRow.get("TASK_ID"));
                }
            }
            // Both conditions must hold: the task belongs to the user and the resource lies
            // outside the login's mapping.
            Criteria resCri = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "RESOURCE_ID"), useMapedResList.toArray(), QueryConstants.NOT_IN);
            Criteria taskCri = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "TASK_ID"), useMapedTaskList.toArray(), QueryConstants.IN);
            taskCri = taskCri.and(resCri);
            SyMUtil.getPersistence().delete(taskCri);

        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "DataAccessException Occurred : ", e);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception Occurred : ", e);
        }
    }

    /**
     * Same pruning as the Wake on LAN helper, applied to RmtShtdwnTaskToResourceRel: the user's
     * shutdown tasks keep only their links to resources mapped to the login.
     */
    private static void deleteRemoteShutdowTaskToResource(Long loginID) {

        try {
            ArrayList<Long> useMapedResList = SoMUserHandler.getMappingResources(loginID);
            Long userID = SoMUserHandler.getUserID(loginID);
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RmtShtdwnTaskToResourceRel"));
            Join taskJoin = new Join("RmtShtdwnTaskToResourceRel", "TaskToUserRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN);
            sq.addJoin(taskJoin);
            Criteria criteria = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userID, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = SyMUtil.getPersistence().get(sq);
            ArrayList<Long> useMapedTaskList = new ArrayList();
            if (!dataObj.isEmpty()) {
                Iterator itr = dataObj.getRows("RmtShtdwnTaskToResourceRel");
                while (itr.hasNext()) {
                    Row userRow = (Row) itr.next();
                    useMapedTaskList.add((Long) userRow.get("TASK_ID"));
                }
            }
            // Combining NOT_IN on resources with IN on the collected task IDs removes only the
            // out-of-scope links of this user's tasks.
            Criteria resCri = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "RESOURCE_ID"), useMapedResList.toArray(), QueryConstants.NOT_IN);
            Criteria taskCri = new Criteria(Column.getColumn("RmtShtdwnTaskToResourceRel", "TASK_ID"), useMapedTaskList.toArray(), QueryConstants.IN);
            taskCri = taskCri.and(resCri);
            SyMUtil.getPersistence().delete(taskCri);

        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "DataAccessException Occurred : ", e);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception Occurred : ", e);
        }
    }

}
