/*
 * Builds optional query criteria that limit patch task and group views to what the signed-in
 * technician may see, and runs count queries. isAdmin is the shared gate: for a user holding
 * either admin role, the criteria methods return an empty Optional, which means no extra filter.
 * getCriForTechnician handles technicians mapped to custom groups. It gathers user IDs and task
 * IDs to exclude and joins them as NOT IN criteria with AND. getTaskSharingCri and
 * getTaskSharingCriForAPD limit rows to a single user ID when task sharing is off.
 */
package com.me.uems.patch_mgmt.deployment.cgDeployments;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.deployment.apd.webclient.AutoPatchTRAction;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

class PatchUtilHelper {

    /**
     * True when the user holds the patch admin role or the vulnerability admin role; the second
     * role lookup runs only if the first one fails.
     */
    public static boolean isAdmin(Long techId) {
        Long loginID = techId;
        return DCCoreUserHandler.isUserInRole(loginID, "PatchMgmt_Admin") || DCCoreUserHandler.isUserInRole(loginID, "VulnerabilityMgmt_Admin");
    }

    /**
     * Runs the query on its own connection and returns the first column, parsed as an Integer. If
     * several rows come back, the last row's value is kept; with no rows the result stays zero.
     * Errors from the connection or the query are logged and not rethrown, so a failed query also
     * returns zero.
     */
    public static Integer getCount(SelectQuery query, Logger PATCHMGMTLOGGER) {
        try {
            Integer count = 0;
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            DataSet ds = null;
            try {
                conn = relapi.getConnection();
                ds = relapi.executeQuery(query, conn);
                while (ds.next()) {
                    count = Integer.valueOf(ds.getValue(1).toString());
                }
                ds.close();
            } catch (Exception ex) {
                PATCHMGMTLOGGER.log(Level.SEVERE, "Exception ex while getting  count", ex);
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                    // The data set is still open here only when the try block failed before its
                    // own close call.
                    if (ds != null && !ds.isClosed()) {
                        ds.close();
                    }
                } catch (Exception ex2) {
                    PATCHMGMTLOGGER.log(Level.SEVERE, "Exception EX2 while getting count", ex2);
                }
            }
            return count;
        } catch (Exception ex) {
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception e while getting  count", ex);
            throw ex;
        }
    }

    /**
     * Returns empty for admins and for users not mapped to a custom group. Otherwise it builds up
     * to two exclusions: a NOT IN on task owners, only when task sharing is off and the owner list
     * is non-empty, and a NOT IN on task IDs. For example, owners [5] and tasks [9, 12] give
     * USER_ID NOT IN (5) AND TASK_ID NOT IN (9, 12).
     */
    public static Optional<Criteria> getCriForTechnician(Long loginId) throws Exception {
        Optional<Criteria> cri = Optional.empty();
        // Held as a supplier so the custom-group lookup is skipped when the admin check returns
        // early.
        BooleanSupplier isTechMapWithCG = () -> DCCoreUserHandler.isUserMappedWithCustomGroup(loginId);
        if (isAdmin(loginId)) {
            return cri;
        }
        if (isTechMapWithCG.getAsBoolean()) {
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            ArrayList userIdList = getUserIdList();
            ArrayList taskIdList = getTaskIdList(userId, loginId);
            if (!userIdList.isEmpty() && !SYMClientUtil.getTaskSharingSetting()) {
                Criteria userIdCri = new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), userIdList.toArray(), QueryConstants.NOT_IN);
                cri = Optional.of(userIdCri);
            }
            if (!taskIdList.isEmpty()) {
                Criteria taskIdCri = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskIdList.toArray(), QueryConstants.NOT_IN);
                UnaryOperator<Criteria> appendTaskCri = (prevCri) -> prevCri.and(taskIdCri);
                // Appends to the owner criterion if one was built; otherwise the task criterion
                // stands alone.
                cri = Optional.of(cri.map(appendTaskCri).orElse(taskIdCri));
            }
        }
        return cri;
    }

    /**
     * Merges admin task IDs, task IDs for deleted custom groups and the custom-group scope
     * exclusions into one list. The returned list is the same ArrayList that was passed to
     * getAdminTaskID, with the other lists appended to it.
     */
    private static ArrayList getTaskIdList(Long userId, Long loginID) {
        ArrayList adminTaskIDList = new ArrayList();
        AutoPatchTRAction.getAdminTaskID(adminTaskIDList);
        ArrayList excludeTaskIdForCgScopeList = AutoPatchTRAction.getExcludeTaskIDForCGScopeView(loginID);
        AutoPatchTRAction.getTaskIDForDeletedUser("FilterToRemoteOfficeMap", excludeTaskIdForCgScopeList);
        ArrayList taskIdsForDeletedCglist = AutoPatchTRAction.getTaskIDsforDeletedCG(userId);
        ArrayList taskIdList = adminTaskIDList;
        taskIdList.addAll(taskIdsForDeletedCglist);
        taskIdList.addAll(excludeTaskIdForCgScopeList);
        return taskIdList;
    }

    /**
     * Combines user IDs of logins holding the All_Managed_Computer role with user IDs mapped
     * through remote office scope. The result is the list returned by getUserIDforLogin, with the
     * scope IDs appended to it.
     */
    private static ArrayList getUserIdList() {
        ArrayList adminLoginList = DCCoreUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
        ArrayList adminUserList = AutoPatchTRAction.getUserIDforLogin(adminLoginList);
        ArrayList roUserIdList = AutoPatchTRAction.getScopeMappedUserIDs("UserRemoteOfficeMapping");
        ArrayList userIdList = adminUserList;
        userIdList.addAll(roUserIdList);
        return userIdList;
    }

    /**
     * When task sharing is off and the user is not an admin, limits the table's USER_ID column to
     * this user. Otherwise it returns empty, so no filter is added.
     */
    public static Optional<Criteria> getTaskSharingCri(Long userId, String tableName) {
        if (!SYMClientUtil.getTaskSharingSetting() && !isAdmin(userId)) {
            return Optional.of(new Criteria(Column.getColumn(tableName, "USER_ID"), userId, QueryConstants.EQUAL));
        }
        return Optional.empty();
    }

    /**
     * Filters on USER_ID when task sharing is off and either the user is not an admin, or the user
     * lacks Common_Write but holds RESTRICT_USER_TASKS. The value compared is the logged-in user
     * ID from SyMUtil, not the userId argument. The role checks are suppliers, so they run only
     * when the short-circuit reaches them.
     */
    public static Optional<Criteria> getTaskSharingCriForAPD(Long userId, String tableName) {
        boolean isTaskSharingNotEnabled = !SYMClientUtil.getTaskSharingSetting();
        BooleanSupplier notAdminRole = () -> !DCCoreUserHandler.isUserInRole(userId, "Common_Write");
        BooleanSupplier restrictUserTaskRole = () -> DCCoreUserHandler.isUserInRole(userId, "RESTRICT_USER_TASKS");
        LongSupplier loggedInUserId = () -> SyMUtil.getInstance().getLoggedInUserID();
        if (isTaskSharingNotEnabled && (!isAdmin(userId) || (notAdminRole.getAsBoolean() && restrictUserTaskRole.getAsBoolean()))) {
            Criteria userIdCri = new Criteria(Column.getColumn(tableName, "USER_ID"), Long.valueOf(loggedInUserId.getAsLong()), QueryConstants.EQUAL);
            return Optional.of(userIdCri);
        } else {
            return Optional.empty();
        }
    }
}
