/*
 * Guards the remote shutdown controller's REST endpoints by reading the matched method's
 * annotations before it runs and, for requests with a taskID path parameter, checking the
 * TaskDetails and TaskToUserRel tables. The helpers each parse taskID from the path, query cached
 * persistence and return a boolean: whether the task exists, has the scheduled shutdown TYPE, and
 * is owned by or shared with the caller. filter evaluates them all and aborts with 401 if any is
 * false. It also turns away some Professional-edition PMP users on methods marked
 * NotPMPProfessionalEdition, and any exception raised by the checks ends in a 401 too.
 */
package com.me.dc.tools.shutdown.api.filters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.tools.common.api.annotations.CGScopeAllowedAction;
import com.me.dc.tools.shutdown.api.annotations.NotPMPProfessionalEdition;
import com.me.dc.tools.wakeonlan.api.annotations.ValidTask;
import com.me.dc.tools.shutdown.api.v1.service.RemoteShutdownConstants;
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
import java.util.stream.Stream;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

/**
 * JAX-RS runs lower priority values first, so at ENTITY_CODER + 500 this filter runs after filters
 * at AUTHENTICATION and AUTHORIZATION priority.
 */
@Provider
@Priority(Priorities.ENTITY_CODER + 500)
public class RemoteShutdownAuthorizationFilter implements ContainerRequestFilter
{
    /**
     * Injected per request; gives the matched resource class and method whose annotations decide
     * which checks run.
     */
    @Context
    private ResourceInfo resourceInfo;

    /**
     * Every helper casts its principal to DCUser to read the name, login ID, admin flag or roles.
     */
    @Context
    private SecurityContext securityContext;

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException
    {
        Method resourceMethod = resourceInfo.getResourceMethod();
        // The tools' filters are registered together (ToolsJerseyControllers) and check the same task annotations;
        // this one judges the tasks of its own controller only.
        if (!com.me.dc.tools.shutdown.api.v1.controller.RemoteShutdownController.class.equals(resourceInfo.getResourceClass())) {
            // Requests to other controllers pass through untouched, so none of the checks below
            // applies to them.
            return;
        }
        
        try
        {
        	// All checks are computed up front, so every database lookup runs even after an
        	// earlier one has failed. A method without ValidTask gets TRUE for all four task
        	// checks.
        	boolean isUserRoleValidForTask = (resourceMethod.isAnnotationPresent(ValidTask.class))?isTaskAccessibleForUserRole(containerRequestContext):Boolean.TRUE;                   
            boolean isTaskavailable = (resourceMethod.isAnnotationPresent(ValidTask.class))?isTaskAvailableInDataBase(containerRequestContext):Boolean.TRUE;
            // The shutdown-type check is skipped when the task row is missing, because
            // isTaskavailable being false already forces the abort below.
            boolean isTaskUnderShutdown=(resourceMethod.isAnnotationPresent(ValidTask.class) && isTaskavailable)?isTaskUnderShutdown(containerRequestContext):Boolean.TRUE;
            boolean isScopedTaskValidForUser = (resourceMethod.isAnnotationPresent(ValidTask.class))?isScopedTaskValidForUserID(containerRequestContext):Boolean.TRUE;
            // CGScopeAllowedAction is checked on its own, so a method can carry it without
            // ValidTask.
            boolean isActionAllowed = (resourceMethod.isAnnotationPresent(CGScopeAllowedAction.class))?isActionAllowed(containerRequestContext):Boolean.TRUE;
            Response ACCESS_DENIED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED,DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized",new String[] {});
            Boolean isPMPProfEdition = false;
            if(resourceMethod.isAnnotationPresent(NotPMPProfessionalEdition.class)){
                // Denied only when all three hold: Professional edition, a PMP customer, and no
                // PMP_Tools_Epr role. The code then goes on to the checks below.
                isPMPProfEdition = LicenseProvider.getInstance().isProfessionalEdition() && CustomerInfoUtil.isPMP() && !isPMPToolsEprRole(securityContext);
                if(isPMPProfEdition) {
                    containerRequestContext.abortWith(ACCESS_DENIED);
                }
            }            
            // Any false check denies the request. Example: a non-admin calls with taskID 42,
            // sharing is off, and the task's OWNER is another user. isUserRoleValidForTask is then
            // false and the request gets 401.
            if (!Stream.of(isUserRoleValidForTask,isTaskavailable,isTaskUnderShutdown,isScopedTaskValidForUser,isActionAllowed).allMatch(Boolean::booleanValue)) {
            containerRequestContext.abortWith(ACCESS_DENIED);
            }
        }
        catch (Exception ex)
        {
            // Reached for any exception in the checks, such as a non-numeric taskID that makes
            // Long.parseLong throw. The body is plain text rather than the DCAPIResponse error
            // format.
            Response ACCESS_DENIED = Response.status(Response.Status.UNAUTHORIZED).entity("You are not authorized to access the requested resource.").build();
            containerRequestContext.abortWith(ACCESS_DENIED);
        }
    }

    /**
     * Passes when the caller owns the task (name compared ignoring case) or is an admin. Unlike
     * the other checks, an admin still needs a taskID whose TaskDetails row exists, and a request
     * without taskID always fails here.
     */
    private boolean isActionAllowed(ContainerRequestContext containerRequestContext) throws Exception {
        MultivaluedMap< String, String > pathParameters = containerRequestContext.getUriInfo().getPathParameters();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        String userName = dcUser.getName();
        boolean isAdmin = dcUser.isAdminUser();
        if (pathParameters.containsKey("taskID")) {
            Long taskID = Long.parseLong(pathParameters.get("taskID").toArray()[0].toString());
            DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails","TASK_ID"), taskID, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row taskDetailRow = dataObject.getRow("TaskDetails");
                String taskOwner = (String) taskDetailRow.get("OWNER");
                if (userName.equalsIgnoreCase(taskOwner) || isAdmin) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }
    
    /**
     * Case-sensitive membership test on the principal's role names, since List.contains uses
     * String.equals.
     */
    private boolean isPMPToolsEprRole(SecurityContext securityContext) throws Exception {
        List<String> roles = ((DCUser) securityContext.getUserPrincipal()).getAllRoles();
        if(roles.contains("PMP_Tools_Epr")) {
            return true;
        }
        return false;
    }

    /**
     * Admins pass at once. Otherwise the rule depends on the customer's static custom-group share
     * settings: with any setting present, the task's LAST_MODIFIED_BY in TaskToUserRel must be in
     * the caller's scoped user IDs. With none, the TaskDetails OWNER must match the caller's name.
     * A request with no taskID returns FALSE for non-admins.
     */
    private boolean isScopedTaskValidForUserID(ContainerRequestContext containerRequestContext) throws Exception {
        MultivaluedMap < String, String > pathParameters = containerRequestContext.getUriInfo().getPathParameters();
		DCUser dcUser = (DCUser)securityContext.getUserPrincipal();
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
		Long currentLoginID = dcUser.getLoginID();
        boolean isAdmin = dcUser.isAdminUser();
		// Looked up by customer ID. Absent keys count as disabled through the null checks below,
		// so an empty map falls back to the ownership rule.
		Map<String, Boolean> cgShareSettings = CustomGroupCoreUtil.getStaticCGShareSettings(customerID);
		List<Long> scopedUIDs = new ArrayList<>();
		String userName = dcUser.getName();
		// The caller's own user ID is always in scope, so on the sharing path a task last modified
		// by the caller passes even when every sharing flag is false.
		scopedUIDs.add(userID);

        if (isAdmin) {
            return Boolean.TRUE;
        }

        if (pathParameters.containsKey("taskID")) {

            Long taskID = Long.parseLong(pathParameters.get("taskID").toArray()[0].toString());
            if (!cgShareSettings.isEmpty()) {
                DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskToUserRel", new Criteria(Column.getColumn("TaskToUserRel","TASK_ID"), taskID, QueryConstants.EQUAL));
                if (!dataObject.isEmpty()) {
                    Row taskDetailRow = dataObject.getRow("TaskToUserRel");
                    Long taskModifiedUserID = taskDetailRow.getLong("LAST_MODIFIED_BY");
                    // Each enabled flag adds the matching technician scope's user IDs. Example:
                    // with EQUAL_SET_SHARING true and the others false, the scope is the caller
                    // plus equal-set users, so a task last modified by an equal-set peer passes.
                    if (cgShareSettings.get("EQUAL_SET_SHARING") != null && cgShareSettings.get("EQUAL_SET_SHARING").booleanValue()) {
                        scopedUIDs.addAll(TechnicianScopeCoreUtil.getSameScopeEqualSetUserIds(currentLoginID, customerID));
                    }
                    if (cgShareSettings.get("SUB_SET_SHARING") != null && cgShareSettings.get("SUB_SET_SHARING").booleanValue()) {
                        scopedUIDs.addAll(TechnicianScopeCoreUtil.getSameScopeSubSetUserIds(currentLoginID, customerID));
                    }
                    if (cgShareSettings.get("SUPER_SET_SHARING") != null && cgShareSettings.get("SUPER_SET_SHARING").booleanValue()) {
                        scopedUIDs.addAll(TechnicianScopeCoreUtil.getSameScopeSuperSetUserIds(currentLoginID, customerID));
                    }
                    if (scopedUIDs.contains(taskModifiedUserID)){
                        return Boolean.TRUE;
                    }

                    
                }
            } else{
                // Ownership fallback, compared ignoring case. A missing task row leaves the result
                // FALSE.
                DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails","TASK_ID"), taskID, QueryConstants.EQUAL));
                if (!dataObject.isEmpty()) {
                    Row taskDetailRow = dataObject.getRow("TaskDetails");
                    String taskOwner = (String) taskDetailRow.get("OWNER");
                    if (userName.equalsIgnoreCase(taskOwner)) {
                        return Boolean.TRUE;
                    }
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Applies the same admin, sharing and ownership rules as isScopedTaskValidForUserID. filter
     * evaluates both independently, and both must be true.
     */
    private boolean isTaskAccessibleForUserRole(ContainerRequestContext containerRequestContext) throws Exception
    {
        MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        boolean isAdmin = dcUser.isAdminUser();
        String userName =dcUser.getName();
        Long currentLoginID = dcUser.getLoginID();
        Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        Map<String,Boolean> cgShareSettings = CustomGroupCoreUtil.getStaticCGShareSettings(customerID);
        List<Long> scopedUIDs = new ArrayList<>();
        scopedUIDs.add(userID);
        if (isAdmin)
        {
            return Boolean.TRUE;
        }
        if (pathParameters.containsKey("taskID"))
        {
            Long taskID = Long.parseLong(pathParameters.get("taskID").toArray()[0].toString());
            // On this path the TaskToUserRel result is used without the isEmpty check made in
            // isScopedTaskValidForUserID.
            if(!cgShareSettings.isEmpty()){
                DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskToUserRel", new Criteria(Column.getColumn("TaskToUserRel","TASK_ID"), taskID, QueryConstants.EQUAL));
                Row taskDetailRow = dataObject.getRow("TaskToUserRel");
                Long taskModifiedUserID = taskDetailRow.getLong("LAST_MODIFIED_BY");
                if (cgShareSettings.get("EQUAL_SET_SHARING")!= null && cgShareSettings.get("EQUAL_SET_SHARING").booleanValue())
                {
                    scopedUIDs.addAll(TechnicianScopeCoreUtil.getSameScopeEqualSetUserIds(currentLoginID, customerID));
                }

                if (cgShareSettings.get("SUB_SET_SHARING")!= null && cgShareSettings.get("SUB_SET_SHARING").booleanValue())
                {
                    scopedUIDs.addAll(TechnicianScopeCoreUtil.getSameScopeSubSetUserIds(currentLoginID, customerID));
                }

                if (cgShareSettings.get("SUPER_SET_SHARING")!= null && cgShareSettings.get("SUPER_SET_SHARING").booleanValue())
                {
                    scopedUIDs.addAll(TechnicianScopeCoreUtil.getSameScopeSuperSetUserIds(currentLoginID, customerID));
                }

                if (scopedUIDs.contains(taskModifiedUserID)){
                    return Boolean.TRUE;
                }
            }else{
                DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails","TASK_ID"), taskID, QueryConstants.EQUAL));
                if (!dataObject.isEmpty()) {
                    Row taskDetailRow = dataObject.getRow("TaskDetails");
                    String taskOwner = (String) taskDetailRow.get("OWNER");
                    if (userName.equalsIgnoreCase(taskOwner)) {
                        return Boolean.TRUE;
                    }
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Requires the task to be of RemoteShutdownConstants.SCHEDULED_TASK_TYPE, so task IDs of other
     * types cannot be used through this controller. Without taskID it returns TRUE.
     */
    private boolean isTaskUnderShutdown(ContainerRequestContext containerRequestContext) throws Exception {
        MultivaluedMap < String, String > pathParameters = containerRequestContext.getUriInfo().getPathParameters();
        int taskType = RemoteShutdownConstants.SCHEDULED_TASK_TYPE;

        if (pathParameters.containsKey("taskID")) {
            Long taskID = Long.parseLong(pathParameters.get("taskID").toArray()[0].toString());
            // TYPE and TASK_ID are ANDed, so a task that exists with any other TYPE yields an
            // empty result and FALSE.
            Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TYPE"), taskType, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskDetails", crit);
            if (dataObject.isEmpty()) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
    
    /**
     * TRUE when the request has no taskID or a TaskDetails row with that TASK_ID exists. filter
     * runs isTaskUnderShutdown only after this passes.
     */
    private boolean isTaskAvailableInDataBase(ContainerRequestContext containerRequestContext) throws Exception {
        MultivaluedMap < String, String > pathParameters = containerRequestContext.getUriInfo().getPathParameters();

        if (pathParameters.containsKey("taskID")) {
            Long taskID = Long.parseLong(pathParameters.get("taskID").toArray()[0].toString());
            DataObject dataObject = SyMUtil.getCachedPersistence().get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
