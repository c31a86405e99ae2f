/*
 * Authorizes requests to the Wake-on-LAN controller by checking the task named in the "taskID"
 * path parameter and the calling user's role, edition and technician scope. The filter method
 * first reads the annotations on the matched resource method. ValidTask triggers the ownership,
 * existence, task-type and scope checks, CGScopeAllowedAction triggers the owner-or-admin check,
 * and NotPMPProfessionalEdition triggers the edition check. Every check reads the user from the
 * injected SecurityContext as a DCUser and reads task rows through the cached persistence. Any
 * failed check, or any exception, ends the request with 401 UNAUTHORIZED.
 */
package com.me.dc.tools.wakeonlan.api.filters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.tools.common.api.annotations.CGScopeAllowedAction;
import com.me.dc.tools.wakeonlan.api.annotations.NotPMPProfessionalEdition;
import com.me.dc.tools.wakeonlan.api.annotations.ValidTask;
import com.me.dc.tools.wakeonlan.api.v1.service.WakeOnLanConstants;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.summaryscope.utils.TechnicianScopeCoreUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

/**
 * Registered as a JAX-RS provider. The Priority value places this filter relative to the other
 * request filters sharing the same chain.
 */
@Provider
@Priority(4500)
public class WakeOnLanAuthorizationFilter implements ContainerRequestFilter
{

    /**
     * Injected by the JAX-RS runtime; it gives the resource class and Java method that matched the
     * request, which decide which checks run.
     */
    @Context
    private ResourceInfo resourceInfo;
    
    /**
     * Injected per request; its principal is cast to DCUser by every check, so a principal of
     * another type makes the check throw and the request is denied.
     */
    @Context
    private SecurityContext securityContext;
    
    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException
    {
        Method method = resourceInfo.getResourceMethod();
        // The tools' filters are registered together (ToolsJerseyControllers) and check the same task annotations;
        // this one judges the tasks of its own controller only.
        if (!com.me.dc.tools.wakeonlan.api.v1.controller.WakeOnLanController.class.equals(resourceInfo.getResourceClass())) {
            return;
        }
        
        // Declared outside the try so the catch block can assign its own plain-text response.
        Response ACCESS_DENIED;
        try {
            // All five results are computed before any abort, so every lookup runs even after an
            // earlier check has failed. Methods without the annotation default to allowed.
            boolean isAllowed = method.isAnnotationPresent(ValidTask.class) ? isTaskAccessibleForUserRole(containerRequestContext) : Boolean.TRUE;
            boolean isTaskavailable = method.isAnnotationPresent(ValidTask.class) ? isTaskAvailableInDataBase(containerRequestContext) : Boolean.TRUE;
            // The task-type query runs only when the task exists; a missing task is already
            // rejected by isTaskavailable.
            boolean isTaskUnderWol = method.isAnnotationPresent(ValidTask.class) && isTaskavailable ? isTaskUnderWol(containerRequestContext) : Boolean.TRUE;
            boolean isScopedTaskValidForUser = method.isAnnotationPresent(ValidTask.class) ? isScopedTaskValidForUserID(containerRequestContext) : Boolean.TRUE;
            boolean isActionAllowed = method.isAnnotationPresent(CGScopeAllowedAction.class) ? isActionAllowed(containerRequestContext) : Boolean.TRUE;
            // Built only after every check returned. If a check throws, for example on a
            // non-numeric taskID, the catch block's plain-text response is used instead of this
            // structured error.
            ACCESS_DENIED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            if (method.isAnnotationPresent(NotPMPProfessionalEdition.class)) {
                // Denies only when all three hold: professional edition, PMP product, and the user
                // lacks the "PMP_Tools_Epr" role.
                boolean isPMPProfEdition = LicenseProvider.getInstance().isProfessionalEdition() && CustomerInfoUtil.isPMP() && !isPMPToolsEprRole(securityContext);
                if(isPMPProfEdition){
                    containerRequestContext.abortWith(ACCESS_DENIED);
                }
            }
            if (!isAllowed) {
                containerRequestContext.abortWith(ACCESS_DENIED);
            }
            if (!isTaskavailable) {
                containerRequestContext.abortWith(ACCESS_DENIED);
            }
            if (!isTaskUnderWol) {
                containerRequestContext.abortWith(ACCESS_DENIED);
            }
            if (!isScopedTaskValidForUser) {
                containerRequestContext.abortWith(ACCESS_DENIED);
            }
            if (!isActionAllowed) {
                containerRequestContext.abortWith(ACCESS_DENIED);
            }  
        } catch (Exception ex) {
            // Reached on any exception from the checks or the license lookup, such as a
            // NumberFormatException from parsing taskID or a ClassCastException on the principal.
            ACCESS_DENIED = Response.status(Response.Status.UNAUTHORIZED).entity("You are not authorized to access the requested resource.").build();
            containerRequestContext.abortWith(ACCESS_DENIED);
        }
    }

    /**
     * Allows the request when the user is an admin or owns the task, matching the OWNER login name
     * case-insensitively. Without a "taskID" path parameter, or when the task row is absent, it
     * returns false even for an admin.
     */
    private boolean isActionAllowed(ContainerRequestContext containerRequestContext) throws Exception {
        MultivaluedMap<String, String> pathParams = containerRequestContext.getUriInfo().getPathParameters();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        String userName = dcUser.getName();
        boolean isAdmin = dcUser.isAdminUser();
        if (pathParams.containsKey("taskID")) {
            // Only the first value of the taskID path parameter is used; parseLong throws on
            // non-numeric text, and filter turns that into a denial.
            Long taskId = Long.parseLong(pathParams.get("taskID").toArray()[0].toString());
            DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId, 0));       
            if (!dataObject.isEmpty()) {

                Row taskDetailRow = dataObject.getRow("TaskDetails");
                String taskOwnerLoginName = (String) taskDetailRow.get("OWNER");
                if((userName.equalsIgnoreCase(taskOwnerLoginName))||isAdmin){
                    return Boolean.TRUE;
            }
        }
        }
        return Boolean.FALSE;
    }

    /**
     * Membership test on the exact role name; used only to exempt the user from the
     * professional-edition denial.
     */
    private boolean isPMPToolsEprRole(SecurityContext securityContext) throws Exception {

        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        List<String> roles = dcUser.getAllRoles();
        if (roles.contains("PMP_Tools_Epr")) {
            return true;
        }
        return false;
    }

    /**
     * Admins pass at once. For others, a taskID is required. When the customer's static
     * custom-group share settings are non-empty, the task passes if its LAST_MODIFIED_BY user ID
     * is the current user or a user sharing scope under an enabled flag. When the settings are
     * empty, the OWNER login name must match instead. For example, the current user is 5, only
     * EQUAL_SET_SHARING is true, and the equal-set users are [7, 9]. A task last modified by 9 is
     * then valid, while one modified by 8 is not.
     */
    private boolean isScopedTaskValidForUserID(ContainerRequestContext containerRequestContext) throws Exception {
        MultivaluedMap<String, String> pathParams = containerRequestContext.getUriInfo().getPathParameters();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        Long currentLoginID=dcUser.getLoginID();
        String userName = dcUser.getName();
        // The list holds user IDs from this call, while the scope helpers are queried with the
        // DCUser login ID.
        Long currentUserID=ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        Map<String, Boolean> cgShareSettingsMap = CustomGroupCoreUtil.getStaticCGShareSettings(customerID);
        boolean isAdmin = dcUser.isAdminUser();
        List<Long> userIds = new ArrayList();
        userIds.add(currentUserID);
        if (isAdmin) {
            return Boolean.TRUE;
        }
        if (pathParams.containsKey("taskID")) {
            Long taskId = Long.parseLong(pathParams.get("taskID").toArray()[0].toString());
            // A non-empty map selects scope-based sharing even when all its flags are false; in
            // that case only the current user ID is compared.
            if(!cgShareSettingsMap.isEmpty()){
                DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskToUserRel", new Criteria(Column.getColumn("TaskToUserRel", "TASK_ID"), taskId, 0));
                // With no TaskToUserRel row for the task, the method falls through and returns
                // false.
                if (!dataObject.isEmpty()) {
                Row taskDetailRow = dataObject.getRow("TaskToUserRel");
                Long modifiedUserId = taskDetailRow.getLong("LAST_MODIFIED_BY");
                // Each flag is null-checked before unboxing, so a missing key counts as disabled
                // rather than throwing.
                if (cgShareSettingsMap.get("EQUAL_SET_SHARING") != null && cgShareSettingsMap.get("EQUAL_SET_SHARING")) {
                    List<Long> sameScopeOfCurrentLogin = TechnicianScopeCoreUtil.getSameScopeEqualSetUserIds(currentLoginID,customerID);
                    userIds.addAll(sameScopeOfCurrentLogin);
                }

                if (cgShareSettingsMap.get("SUB_SET_SHARING") != null && cgShareSettingsMap.get("SUB_SET_SHARING")) {
                    List<Long> subScopeOfCurrentLogin = TechnicianScopeCoreUtil.getSameScopeSubSetUserIds(currentLoginID,customerID);
                    userIds.addAll(subScopeOfCurrentLogin);
                }

                if (cgShareSettingsMap.get("SUPER_SET_SHARING") != null && cgShareSettingsMap.get("SUPER_SET_SHARING")) {
                    List<Long> superScopeOfCurrentLogin = TechnicianScopeCoreUtil.getSameScopeSuperSetUserIds(currentLoginID,customerID);
                    userIds.addAll(superScopeOfCurrentLogin);
                }
                    if (userIds.contains(modifiedUserId)) {
                    return Boolean.TRUE;
                }
                }
            }
               else{
                // Without share settings, only the task owner is accepted; scope users are not
                // considered here.
                DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId, 0));       
                if (!dataObject.isEmpty()) {

                    Row taskDetailRow = dataObject.getRow("TaskDetails");
                    String taskOwnerLoginName = (String) taskDetailRow.get("OWNER");
                    if(userName.equalsIgnoreCase(taskOwnerLoginName)){
                        return Boolean.TRUE;
                    }
                }
                }
            }
        return Boolean.FALSE;
    }
    
    
    /**
     * This follows the same rules as isScopedTaskValidForUserID.
     */
    private boolean isTaskAccessibleForUserRole(ContainerRequestContext containerRequestContext) throws Exception {
        // The same lookups are made as in isScopedTaskValidForUserID, but here the absence of a
        // TaskToUserRel row is detected by a null row.
        MultivaluedMap<String, String> pathParams = containerRequestContext.getUriInfo().getPathParameters();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        String userName = dcUser.getName();
        Long currentLoginID=dcUser.getLoginID();
        Long currentUserID=ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        Map<String, Boolean> cgShareSettingsMap = CustomGroupCoreUtil.getStaticCGShareSettings(customerID);
        List<Long> userIds = new ArrayList<>();
        userIds.add(currentUserID);
        boolean isAdmin = dcUser.isAdminUser();
        if (isAdmin) {
            return Boolean.TRUE;
        }
        if (pathParams.containsKey("taskID")) {
            Long taskId = Long.parseLong(pathParams.get("taskID").toArray()[0].toString());
            // Non-empty share settings switch to the modifier-in-scope rule; empty settings fall
            // back to the owner match below.
            if(!cgShareSettingsMap.isEmpty()){
                DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskToUserRel", new Criteria(Column.getColumn("TaskToUserRel", "TASK_ID"), taskId, 0));       
                Row taskDetailRow = dataObject.getRow("TaskToUserRel");
                // A task with no TaskToUserRel row is rejected immediately, before any scope lists
                // are fetched.
                if (taskDetailRow == null) {
                    return Boolean.FALSE;
                }
                Long modifiedUserId = taskDetailRow.getLong("LAST_MODIFIED_BY");
                if (cgShareSettingsMap.get("EQUAL_SET_SHARING") != null && cgShareSettingsMap.get("EQUAL_SET_SHARING")) {
                    List<Long> sameScopeOfCurrentLogin = TechnicianScopeCoreUtil.getSameScopeEqualSetUserIds(currentLoginID,customerID);
                    userIds.addAll(sameScopeOfCurrentLogin);
                }

                if (cgShareSettingsMap.get("SUB_SET_SHARING") != null && cgShareSettingsMap.get("SUB_SET_SHARING")) {
                    List<Long> subScopeOfCurrentLogin = TechnicianScopeCoreUtil.getSameScopeSubSetUserIds(currentLoginID,customerID);
                    userIds.addAll(subScopeOfCurrentLogin);
                }

                if (cgShareSettingsMap.get("SUPER_SET_SHARING") != null && cgShareSettingsMap.get("SUPER_SET_SHARING")) {
                    List<Long> superScopeOfCurrentLogin = TechnicianScopeCoreUtil.getSameScopeSuperSetUserIds(currentLoginID,customerID);
                    userIds.addAll(superScopeOfCurrentLogin);
                }
                // Duplicates from overlapping scope lists do not matter, since only membership is
                // tested.
                if (userIds.contains(modifiedUserId)) {
                    return Boolean.TRUE;
                }
            }
            else{
                DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId, 0));       
                if (!dataObject.isEmpty()) {

                    Row taskDetailRow = dataObject.getRow("TaskDetails");
                    String taskOwnerLoginName = (String) taskDetailRow.get("OWNER");
                    if(userName.equalsIgnoreCase(taskOwnerLoginName)){
                        return Boolean.TRUE;
                    }
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Confirms that the task row's TYPE equals WakeOnLanConstants.WOL_TASK_ID, so tasks of other
     * tools cannot be reached through this controller. Without a taskID it returns true.
     */
    private boolean isTaskUnderWol(ContainerRequestContext containerRequestContext) throws Exception {
        MultivaluedMap<String, String> pathParams = containerRequestContext.getUriInfo().getPathParameters();
        int taskType = WakeOnLanConstants.WOL_TASK_ID;
        if (pathParams.containsKey("taskID")) {
            Long taskId = Long.parseLong(pathParams.get("taskID").toArray()[0].toString());
            // TYPE and TASK_ID are combined with AND; a task that exists with another type yields
            // an empty result and false.
            Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TYPE"), taskType, 0);
            crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId, 0));
            DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskDetails", crit);
            if(dataObject.isEmpty()){
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Without a taskID it returns true, so routes that take no task pass this check. With one, the
     * task must have a TaskDetails row.
     */
    private boolean isTaskAvailableInDataBase(ContainerRequestContext containerRequestContext) throws Exception {
        MultivaluedMap<String, String> pathParams = containerRequestContext.getUriInfo().getPathParameters();
        if(pathParams.containsKey("taskID")){
            Long taskId = Long.parseLong(pathParams.get("taskID").toArray()[0].toString());
            DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskId, 0));
            if(dataObject.isEmpty()){
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

}
