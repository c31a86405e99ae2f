package com.me.uems.patch_mgmt.deployment.apd.webclient;

import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.webclient.configurations.views.ViewConfigTableRetrieverAction;
import com.adventnet.sym.webclient.tools.RemoteShutdownTableRetrieverAction;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Scope lists of the automatic patch deployment views for a technician mapped to custom groups or
 * remote offices: the deployment tasks (APDTasks) and the users whose tasks they must not act on.
 */
public class AutoPatchTRAction {

    /**
     * Sets the request attributes the view transformer reads for collection-based tasks:
     * adminUserList, excludecollID and excludeROCGUserID.
     */
    public static void setscopeDetails(Long loginID, Long userID, HttpServletRequest request) {
        new ViewConfigTableRetrieverAction().setscopeDetails(loginID, userID, request);
    }

    public static ArrayList getUserIDforLogin(ArrayList loginIDList) {
        return RemoteShutdownTableRetrieverAction.getUserIDforLogin(loginIDList);
    }

    /** Appends the deployment tasks created for all computers (no custom group or remote office filter). */
    public static void getAdminTaskID(ArrayList taskList) {
        new PatchConfigUtil().getAdminTaskID(taskList);
    }

    /** Deployment tasks whose filters target custom groups the login is not mapped to. */
    public static ArrayList getExcludeTaskIDForCGScopeView(Long loginID) {
        return new PatchConfigUtil().getExcludeTaskIDForCGScopeView(loginID);
    }

    /** Deployment tasks whose filters target remote offices the login is not mapped to. */
    public static ArrayList getTaskIDForROScopeView(Long loginID) {
        return new PatchConfigUtil().getExcludedTaskIDForROScopeView(loginID);
    }

    /** Appends the tasks of deleted users whose filters use the given mapping table. */
    public static void getTaskIDForDeletedUser(String mappingTableName, ArrayList taskIDList) {
        RemoteShutdownTableRetrieverAction.getTaskIDForDeletedUser(mappingTableName, taskIDList);
    }

    public static ArrayList getTaskIDsforDeletedCG(Long userID) {
        return new PatchConfigUtil().gettaskIDsforDeletedCG(userID);
    }

    public static ArrayList getTaskIDsforDeletedRO(Long userID) {
        return new PatchConfigUtil().getTaskIDsforDeletedRO(userID);
    }

    public static ArrayList getScopeMappedUserIDs(String mappingTableName) {
        return RemoteShutdownTableRetrieverAction.getScopeMappedUserIDs(mappingTableName);
    }
}
