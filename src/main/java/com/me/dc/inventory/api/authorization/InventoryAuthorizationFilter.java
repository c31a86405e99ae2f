/*
 * A JAX-RS request filter that runs before inventory resource methods and checks whether the IDs
 * named in the request belong to the caller's customer or fall within the user's scope. filter
 * reads the customer ID from the "X-Customer" request property and looks for marker annotations on
 * the matched resource method. For each annotation present, it pulls the relevant IDs out of the
 * request parameters with getIDOfResource. It checks them either through the
 * InvValidationInterface obtained from InvFactoryProvider or through one of the local query
 * methods. If any check fails, the request is aborted with an unauthorized response; a
 * DCAPIException is answered with its own response instead.
 */
package com.me.dc.inventory.api.authorization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.AuthorizationUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.api.annotations.ManagedSoftware;
import com.me.dc.inventory.api.annotations.ValidBlockExePolicy;
import com.me.dc.inventory.api.annotations.ValidFileScanRule;
import com.me.dc.inventory.api.annotations.ValidHardware;
import com.me.dc.inventory.api.annotations.ValidMeteringRule;
import com.me.dc.inventory.api.annotations.ValidSWCategory;
import com.me.dc.inventory.api.annotations.ValidScheduledTask;
import com.me.dc.inventory.api.annotations.ValidSoftware;
import com.me.dc.inventory.factory.InvFactoryProvider;
import com.me.dc.inventory.factory.InvValidationInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
 * This filter class is used to implement the Authorization for Inventory APIs
 */
@Provider
@Priority(2500)
public class InventoryAuthorizationFilter implements ContainerRequestFilter {

    /**
     * Resource type codes. They pick which request parameter names getIDOfResource reads, and the
     * same value is passed as the resource type to isResourceUnderCustomer.
     */
    private static final int HARDWARE = 1;
    private static final int SOFTWARE = 2;
    private static final int METERING_RULE = 3;
    private static final int SW_CATEGORY = 4;
    private static final int FILE_SCAN_RULE = 5;
    private static final int BLOCK_EXE_POLICY = 6;
    private static final int SCHEDULE_SCAN_TASK = 7;
    /**
     * Replaced with a fresh instance from InvFactoryProvider at the start of every filter call, so
     * any value set from outside is overwritten before use.
     */
    public InvValidationInterface invValidationService = null;
    /**
     * Injected by JAX-RS; gives the resource method matched for this request, whose annotations
     * decide which checks run.
     */
    @Context
    private ResourceInfo resourceInfo;
    @Context
    private SecurityContext securityContext;

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        // Each check below runs only when its marker annotation is present on this method.
        Method resourceMethod = this.resourceInfo.getResourceMethod();
        // Built before the try block so that the failed-check branch and the generic catch return
        // the same 401 response with UAC_UNAUTHORIZED.
        Response ACCESS_DENIED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        try {
            invValidationService = InvFactoryProvider.getInvValidationServiceImpl();
            // Read as a request-context property rather than a header, so it must have been set as
            // a property before this filter runs.
            String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
            // A missing value, or "all" or "null" in any letter case, skips every check and lets
            // the request through unchanged.
            if (customerIDStr == null || customerIDStr.equalsIgnoreCase("all") || customerIDStr.equalsIgnoreCase("null")) {
                return;
            }
            // A non-numeric value throws NumberFormatException here, which the generic catch turns
            // into access denied.
            Long customerID = Long.parseLong(customerIDStr);

            // An absent annotation yields TRUE so it cannot affect the final result. Every
            // annotated check is evaluated even after an earlier one fails, so a missing parameter
            // for a later check still ends in a DCAPIException.
            boolean isHardwareUnderCustomer = resourceMethod.isAnnotationPresent(ValidHardware.class) ? invValidationService.isResourceUnderCustomer(this.getIDOfResource(containerRequestContext, HARDWARE), HARDWARE, customerID, containerRequestContext) : Boolean.TRUE;
            boolean isSoftwareUnderCustomer = resourceMethod.isAnnotationPresent(ValidSoftware.class) ? invValidationService.isResourceUnderCustomer(this.getIDOfResource(containerRequestContext, SOFTWARE), SOFTWARE, customerID, containerRequestContext) : Boolean.TRUE;
            boolean isMeteringRuleUnderScope = resourceMethod.isAnnotationPresent(ValidMeteringRule.class) ? this.isMeteringRuleUnderScope(this.getIDOfResource(containerRequestContext, METERING_RULE), customerID, containerRequestContext) : Boolean.TRUE;
            boolean isCategoryUnderCustomer = resourceMethod.isAnnotationPresent(ValidSWCategory.class) ? invValidationService.isResourceUnderCustomer(this.getIDOfResource(containerRequestContext, SW_CATEGORY), SW_CATEGORY, customerID, containerRequestContext) : Boolean.TRUE;
            boolean isFileScanRuleUnderCustomer = resourceMethod.isAnnotationPresent(ValidFileScanRule.class) ? invValidationService.isResourceUnderCustomer(this.getIDOfResource(containerRequestContext, FILE_SCAN_RULE), FILE_SCAN_RULE, customerID, containerRequestContext) : Boolean.TRUE;
            // Block-exe policies are checked only against the customer, with no per-user
            // condition.
            boolean isBlockExePolicyUnderCustomer = resourceMethod.isAnnotationPresent(ValidBlockExePolicy.class) ? this.isBlockExePolicyUnderCustomer(this.getIDOfResource(containerRequestContext, BLOCK_EXE_POLICY), customerID) : Boolean.TRUE;
            // Only the first task ID is used; for SCHEDULE_SCAN_TASK, getIDOfResource returns a
            // single-element list or throws.
            boolean isScheduledTaskUnderScope = resourceMethod.isAnnotationPresent(ValidScheduledTask.class) ? this.isScheduledTaskUnderScope(this.getIDOfResource(containerRequestContext, SCHEDULE_SCAN_TASK).get(0), customerID, containerRequestContext) : Boolean.TRUE;
            // Every ID from the software parameters is checked here.
            boolean isSoftwareManagedByUser = resourceMethod.isAnnotationPresent(ManagedSoftware.class) ? this.isEverySoftwareManagedByUser(this.getIDOfResource(containerRequestContext, SOFTWARE), containerRequestContext) : Boolean.TRUE;
            // allMatch is true only when all eight flags are true, and the order of the flags in
            // the stream does not matter.
            if (!Stream.of(isHardwareUnderCustomer, isSoftwareUnderCustomer, isMeteringRuleUnderScope, isCategoryUnderCustomer, isBlockExePolicyUnderCustomer, isFileScanRuleUnderCustomer, isSoftwareManagedByUser, isScheduledTaskUnderScope).allMatch(Boolean::booleanValue)) {
                containerRequestContext.abortWith(ACCESS_DENIED);
            }
        } catch (DCAPIException e) {
            // Raised by getIDOfResource when the needed parameter is missing, so the client gets a
            // 400 INSUFFICIENT_DATA response rather than a 401.
            containerRequestContext.abortWith(DCAPIResponse.dcErrorResponse(e));
        } catch (Exception ex) {
            // Any other failure, such as a parse error, a failed query or a principal that is not
            // a DCUser, is treated as access denied.
            containerRequestContext.abortWith(ACCESS_DENIED);
        }
    }

    /**
     * Looks for the task among rows whose TASKNAME matches the "inv*" pattern. An MSP admin passes
     * only if the task is linked to the customer through TaskToCustomerRel. A non-MSP admin always
     * passes, and anyone else passes only if the task is linked to their user ID through
     * TaskToUserRel.
     */
    private boolean isScheduledTaskUnderScope(Long taskID, Long customerID, ContainerRequestContext containerRequestContext) throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskDetails"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "TASKNAME"), "inv*", QueryConstants.LIKE, false);
        criteria = criteria.and(new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), taskID, QueryConstants.EQUAL));
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        // "Admin" in this class means the login holds the "All_Managed_Computer" role.
        boolean isAdmin = DMUserHandler.isUserInRole(dcUser.getLoginID(), "All_Managed_Computer");
        if (CustomerInfoUtil.getInstance().isMSP() && isAdmin) {
            query.addJoin(new Join("TaskDetails", "TaskToCustomerRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        } else if (isAdmin) {
            // Returns before any query runs, so for a non-MSP admin neither the task ID nor the
            // name pattern is checked.
            return Boolean.TRUE;
        } else {
            query.addJoin(new Join("TaskDetails", "TaskToUserRel", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"), dcUser.getUserID(), QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        // At least one matching row is enough to allow access.
        return !dataObject.isEmpty();
    }

    /**
     * Joins PolicyDetails through CfgDataToCollection to CollnToCustomerRel, keeps rows for this
     * customer, and passes only if the number of PolicyDetails rows equals the number of requested
     * IDs. For example, IDs [5, 7] with only policy 5 under the customer give 1 row against 2
     * required, so the result is false.
     */
    private boolean isBlockExePolicyUnderCustomer(List<Long> policyIDs, Long customerID) throws Exception {
        int requiredRowCount = 1;
        SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyDetails"));
        query.addJoin(new Join("PolicyDetails", "CfgDataToCollection", new String[]{"POLICY_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria;
        // A single ID uses EQUAL with a required count of 1; any other size uses IN and requires
        // as many rows as IDs. An empty list requires 0 rows, but the non-empty check on the
        // result still makes it false.
        if(policyIDs.size() == 1){
            criteria = new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"), policyIDs.get(0), QueryConstants.EQUAL);
        } else{
            Long[] arrayIDs = new Long[policyIDs.size()];
            policyIDs.toArray(arrayIDs);
            requiredRowCount = arrayIDs.length;
            criteria = new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"), arrayIDs, QueryConstants.IN);
        }
        criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return !dataObject.isEmpty() && dataObject.size("PolicyDetails") == requiredRowCount;
    }

    /**
     * Checks that every requested rule ID has an AppDefDetailsToCustomerRel row for the customer,
     * using the same row-count comparison as the policy check. For non-admins, the joins also
     * require the rule's software to be installed on a computer mapped to the user's login in
     * UserResourceMapping.
     */
    private boolean isMeteringRuleUnderScope(List<Long> ruleIDs, Long customerID, ContainerRequestContext containerRequestContext) throws Exception {
        int requiredRowCount = 1;
        Long loginID = ((DCUser) containerRequestContext.getSecurityContext().getUserPrincipal()).getLoginID();
        boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        SelectQuery query = new SelectQueryImpl(Table.getTable("AppDefDetailsToCustomerRel"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria;
        if(ruleIDs.size() == 1){
            criteria = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_ID"), ruleIDs.get(0), QueryConstants.EQUAL);
        } else{
            Long[] arrayIDs = new Long[ruleIDs.size()];
            ruleIDs.toArray(arrayIDs);
            requiredRowCount = arrayIDs.length;
            criteria = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_ID"), arrayIDs, QueryConstants.IN);
        }
        criteria = criteria.and(new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        // The extra joins are inner joins, so a rule whose software is not installed on any of the
        // user's computers drops out of the result and lowers the count.
        if(!isAdmin) {
            query.addJoin(new Join("AppDefDetailsToCustomerRel","InvManagedSW",new String[]{"SOFTWARE_ID"},new String[]{"MANAGED_SW_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("InvManagedSW","InvSWInstalled",new String[]{"MANAGED_SW_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("InvSWInstalled", "UserResourceMapping",new String[]{"COMPUTER_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"),loginID,QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return !dataObject.isEmpty() && dataObject.size("AppDefDetailsToCustomerRel") == requiredRowCount;
    }
    
    /**
     * Admins always pass. Others pass if the software is installed on a computer mapped to their
     * login; failing that, a row in InvTechSWSummary must pair the software ID with the login ID
     * as TECH_ID.
     */
    private boolean isSoftwareManagedByUser(Long softwareID, ContainerRequestContext containerRequestContext) throws Exception {
        Long loginID = ((DCUser) containerRequestContext.getSecurityContext().getUserPrincipal()).getLoginID();
        boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        if (!isAdmin) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
            selectQuery.addJoin(new Join("InvSWInstalled", "UserResourceMapping", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // The fallback lookup runs only when the installation check finds nothing.
            if (dataObject.isEmpty()) {
                Criteria techCriteria = new Criteria(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);
                techCriteria = techCriteria.and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"),loginID, QueryConstants.EQUAL));
                DataObject dataObject1 = DataAccess.get("InvTechSWSummary", techCriteria);
                return !dataObject1.isEmpty();
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Stops at the first software the user does not manage; an empty list returns true because the
     * loop never runs.
     */
    private boolean isEverySoftwareManagedByUser(List<Long> softwareIDs, ContainerRequestContext containerRequestContext) throws Exception {
        for (Long softwareID : softwareIDs) {
            if (!this.isSoftwareManagedByUser(softwareID, containerRequestContext)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the request's parameters through AuthorizationUtil.getParameters and picks the first
     * parameter name present for the type, in the order listed. Singular names such as softwareID
     * use only their first value, while plural names and ruleID or categoryID parse all values.
     * For example, softwareID=12 together with groupID=40 yields [12]. A non-numeric value throws
     * NumberFormatException to the caller.
     */
    private List<Long> getIDOfResource(ContainerRequestContext containerRequestContext, Integer resourceType) throws DCAPIException{
        MultivaluedMap<String, String> resources = AuthorizationUtil.getParameters(containerRequestContext);
        switch (resourceType){
            case HARDWARE:
                if(resources.containsKey("hardwareID")) {
                    return Collections.singletonList(Long.parseLong(resources.get("hardwareID").get(0)));
                }
                break;
            case SOFTWARE:
                if (resources.containsKey("softwareID")){
                    return Collections.singletonList(Long.parseLong(resources.get("softwareID").get(0)));
                }else if (resources.containsKey("groupID")){
                    return Collections.singletonList(Long.parseLong(resources.get("groupID").get(0)));
                } else if (resources.containsKey("softwareIDs")){
                    return resources.get("softwareIDs").stream().map(Long::parseLong).collect(Collectors.toList());
                }
                break;
            // Metering rules and file scan rules share the "ruleID" parameter.
            case METERING_RULE:
            case FILE_SCAN_RULE:
                if(resources.containsKey("ruleID")){
                    return resources.get("ruleID").stream().map(Long::parseLong).collect(Collectors.toList());
                }
                break;
            case SW_CATEGORY:
                if(resources.containsKey("categoryID")){
                    return resources.get("categoryID").stream().map(Long::parseLong).collect(Collectors.toList());
                } else if(resources.containsKey("softwareCategoryID")){
                    return resources.get("softwareCategoryID").stream().map(Long::parseLong).collect(Collectors.toList());
                }
                break;
            case BLOCK_EXE_POLICY:
                if(resources.containsKey("policyID")){
                    return Collections.singletonList(Long.parseLong(resources.get("policyID").get(0)));
                }else if (resources.containsKey("policyIDs")){
                    return resources.get("policyIDs").stream().map(Long::parseLong).collect(Collectors.toList());
                }
                break;
            case SCHEDULE_SCAN_TASK:
                if (resources.containsKey("taskID")) {
                    return Collections.singletonList(Long.parseLong(resources.get("taskID").get(0)));
                }
                break;
        }
        // Reached when none of the expected names is present for the type, or when the type
        // matches no case.
        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.rest.api_param_missing");
    }
}
