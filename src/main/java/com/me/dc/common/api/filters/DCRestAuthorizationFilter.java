/*
 * Decides, before each matched JAX-RS resource method runs, whether the request may proceed, using
 * annotations on that method and its class. It first resolves which customer the request targets,
 * from the X-Customer header or, where a method allows it, a customerID query parameter. On MSP
 * setups it stores that customer in CustomerInfoThreadLocal. It then computes role, customer,
 * resource, service, card and class-restriction results through the private helpers, checks server
 * and product restrictions, and aborts with a 400, 401 or 404 response, or throws DCAPIException,
 * when one fails. A request that reaches the end gets the resolved customer stored as the
 * "X-Customer" request property and may have its entity stream replaced. Any exception becomes an
 * abort in the single catch block.
 */
package com.me.dc.common.api.filters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.annotations.RestrictMSPNonAdmins;
import com.me.dc.common.api.annotations.ValidCardUser;
import com.me.dc.common.api.annotations.ValidResource;
import com.me.dc.common.api.annotations.ValidService;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;
import com.me.ems.framework.common.api.annotations.MickeyViewRoleMatched;
import com.me.ems.framework.common.api.annotations.RestrictMatched;
import com.me.ems.framework.common.api.annotations.ValidFilterIdentity;
import com.me.ems.framework.security.waf.WAFUtils;
import com.me.ems.summaryserver.factory.ProbeMgmtFactoryProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

/**
 * Priorities.AUTHORIZATION places this filter in the standard JAX-RS authorization slot. The
 * helpers cast the user principal to DCUser, so a DCUser principal must already be on the security
 * context when this runs.
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class DCRestAuthorizationFilter implements ContainerRequestFilter {

    private static Logger logger = Logger.getLogger(DCRestAuthorizationFilter.class.getName());

    /**
     * Injected per request, this supplies the matched method and class that every annotation
     * lookup below reads.
     */
    @Context
    private ResourceInfo resourceInfo;

    /**
     * Role checks in the helpers go through this injected context, while some checks in filter
     * read the principal from containerRequestContext.getSecurityContext() instead.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Used for raw request parameters (view ID, replacement body) and a request attribute, none of
     * which the JAX-RS context exposes in the same form.
     */
    @Context
    private HttpServletRequest servletRequest;

    /**
     * Most checks are computed into booleans first and acted on afterwards, so every helper runs
     * even when an earlier one has already failed. An abortWith call does not return, so later
     * checks still run after it. A DCAPIException thrown near the end, or any other exception, is
     * turned into an abort by the catch block.
     */
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        Method resourceMethod = resourceInfo.getResourceMethod();
        Class resourceClass = resourceInfo.getResourceClass();
        // Any of these method-level annotations may be null when absent, so each later use is
        // guarded by isAnnotationPresent.
        RolesAllowed annotatedRole = resourceMethod.getAnnotation(RolesAllowed.class);
        ValidResource validResource = resourceMethod.getAnnotation(ValidResource.class);
        CustomerSegmented customerSegmented = resourceMethod.getAnnotation(CustomerSegmented.class);
        CustomerSegmented customerSegmentedClass = (CustomerSegmented) resourceClass.getAnnotation(CustomerSegmented.class);
        AllRolesMatched rolesMatchedMethod = resourceMethod.getAnnotation(AllRolesMatched.class);
        RestrictMatched restrictMatched = resourceMethod.getAnnotation(RestrictMatched.class);
        ValidCardUser validCardUser = resourceMethod.getAnnotation(ValidCardUser.class);

        try {
            // The loop stops at the first AllRolesMatched found among the class annotations.
            AllRolesMatched rolesMatchedClassLevel = null;
            if (resourceClass.isAnnotationPresent(AllRolesMatched.class)) {
                for (Annotation annotation : resourceClass.getAnnotations()) {
                    if (annotation instanceof AllRolesMatched) {
                        rolesMatchedClassLevel = (AllRolesMatched) annotation;
                        break;
                    }
                }
            }
            CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
            // isMSP decides whether the customer header matters at all. On a non-MSP setup the
            // default customer is used no matter what the request sends.
            boolean isMSP = customerInfoUtil.isMSP(); /* No I18N */

            // This is null when the header is not sent, and is only replaced later on MSP setups.
            String headerCustomerID = containerRequestContext.getHeaderString("X-Customer"); /* No I18N */

            //In some MSP resource the customerID will of type query param
            if (isMSP && resourceMethod.isAnnotationPresent(CustomerSegmented.class)) {
                // When the method opts in, the query parameter replaces the header completely. A
                // request with a header but no customerID query parameter ends up with null here,
                // which the next step then turns into "all".
                if (customerSegmented.allowQueryParamValue()) {
                    UriInfo uriInfo = containerRequestContext.getUriInfo();
                    MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
                    headerCustomerID = queryParams.getFirst("customerID"); /* No I18N */
                }
            }
            // On MSP a request with no customer is treated as the cross-customer summary view. For
            // example, no header on an MSP setup gives "all" with the summary flag set to "true".
            if (isMSP && headerCustomerID == null) {
                headerCustomerID = "all";
                CustomerInfoThreadLocal.setSummaryPage("true"); /* No I18N */
            }

            // A method or class whose CustomerSegmented asks for requireCustomerID rejects a blank
            // or "all" customer with 400. For example, a header of "  " trims to empty and is
            // rejected. The filter keeps going after this abort.
            if (isMSP && ((resourceMethod.isAnnotationPresent(CustomerSegmented.class) &&
                    customerSegmented.requireCustomerID()) || (resourceClass.isAnnotationPresent(CustomerSegmented.class) &&
                    customerSegmentedClass.requireCustomerID())) && (headerCustomerID.trim().isEmpty() || headerCustomerID.equalsIgnoreCase("all"))) {
                containerRequestContext.abortWith(
                        DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CUSTOMER_HEADER_MISSING, "dc.rest.customer_header.missing")); /* No I18N */
            }

            // The MSP value is used as given and may be "all" or any text. Non-MSP uses the
            // default customer turned into a string.
            String customerIDStr = isMSP ? headerCustomerID : customerInfoUtil.getDefaultCustomer() + ""; /* No I18N */

            if (isMSP) {
                CustomerInfoThreadLocal.setCustomerId(customerIDStr);
                // The summary flag is recomputed case-insensitively, so a header of "ALL" also
                // marks the request as a summary page.
                String isSummaryPage = customerIDStr.equalsIgnoreCase("all") ? "true" : "false"; /* No I18N */
                CustomerInfoThreadLocal.setSummaryPage(isSummaryPage);
            }

            // For RolesAllowed, holding any one of the listed roles is enough.
            boolean isUserRoleValidForResource =
                    resourceMethod.isAnnotationPresent(RolesAllowed.class) ? isResourceAccessibleForUserRole(annotatedRole) : Boolean.TRUE;

            // On non-MSP setups the customer scope check is skipped entirely.
            boolean isCustomerAccessibleByUser = CustomerInfoUtil.getInstance().isMSP() ? isCustomerAccessibileByUser(customerIDStr) : Boolean.TRUE;
            boolean isResourceAvailable = resourceMethod.isAnnotationPresent(ValidResource.class) ? isResourceAvailableInDataBase(containerRequestContext, validResource, customerIDStr) : Boolean.TRUE;

            // For AllRolesMatched, class and method levels are evaluated separately, and both must
            // pass for the request to continue.
            boolean isClassRolesMatched = resourceClass.isAnnotationPresent(AllRolesMatched.class) ? isResourceAccessibleWithAnyRoles(rolesMatchedClassLevel) : Boolean.TRUE;
            boolean isMethodRolesMatched = resourceMethod.isAnnotationPresent(AllRolesMatched.class) ? isResourceAccessibleWithAnyRoles(rolesMatchedMethod) : Boolean.TRUE;
            boolean isServiceAvailable = resourceMethod.isAnnotationPresent(ValidService.class) ? isServiceAvailableInDataBase(containerRequestContext) : Boolean.TRUE;
            // Unlike the other flags, this one is true when the request must be refused. It
            // applies only to a class-level RestrictMSPNonAdmins.
            boolean isClassNotAllowed = resourceClass.isAnnotationPresent(RestrictMSPNonAdmins.class) && isMspNonAdminUser();
            boolean isUserRoleValidForCard = resourceMethod.isAnnotationPresent(ValidCardUser.class) ? isUserRoleValidForCard(containerRequestContext, validCardUser) : Boolean.TRUE;

            // This block only logs the first six results. The card and class-restriction results
            // are not included, and nothing is aborted here.
            if (!isUserRoleValidForResource || !isCustomerAccessibleByUser || !isResourceAvailable || !isClassRolesMatched || !isMethodRolesMatched || !isServiceAvailable) {
                try {
                    logger.log(Level.INFO, "RestAuthFilter: Precondition failed for method " + resourceMethod.getName());
                } catch (Exception e) {
                    logger.log(Level.INFO, "RestAuthFilter: Precondition failed for method " + resourceMethod);
                }
                logger.log(Level.INFO, "RestAuthFilter: isUserRoleValidForResource: {0}, isCustomerAccessibleByUser : {1}, isResourceAvailable: {2}, isClassRolesMatched: {3}, isMethodRolesMatched: {4}, isServiceAvailable: {5}"
                        , new Object[]{isUserRoleValidForResource, isCustomerAccessibleByUser, isResourceAvailable, isClassRolesMatched, isMethodRolesMatched, isServiceAvailable}); /* No I18N */
            }

            ProductMatched productMatchedClassLavel = (ProductMatched) resourceClass.getAnnotation(ProductMatched.class);
            List productsClassLevel = new LinkedList();
            // Absent annotations give an empty list, so the size() > 0 tests below skip the
            // product check.
            List productsMethodLevel = resourceMethod.isAnnotationPresent(ProductMatched.class) ? Arrays.asList(resourceMethod.getAnnotation(ProductMatched.class).value()) : new LinkedList();
            // If several ProductMatched annotations were returned, the last one wins here.
            if (resourceClass.isAnnotationPresent(ProductMatched.class)) {
                for (Annotation annotation : resourceClass.getAnnotations()) {
                    if (annotation instanceof ProductMatched) {
                        productsClassLevel = Arrays.asList(((ProductMatched) annotation).value());
                    }
                }
            }
            // Ownership is looked up only when the resource exists, so a missing resource is
            // reported by the not-available error rather than by an ownership query against an
            // absent row.
            boolean isResourceManagedByTech = (resourceMethod.isAnnotationPresent(ValidResource.class) && isResourceAvailable) ? isResourceManagedByTech(containerRequestContext, validResource) : Boolean.TRUE;

            // Negate flags default to false when the annotation is absent.
            Boolean productMethodLevelNegate = resourceMethod.isAnnotationPresent(ProductMatched.class) ? resourceMethod.getAnnotation(ProductMatched.class).negate() : false;
            Boolean productClassLevelNegate = resourceClass.isAnnotationPresent(ProductMatched.class) ? productMatchedClassLavel.negate() : false;

            // This 401 response is shared by several aborts below. It is rebuilt with a different
            // error code for the service case.
            Response ACCESS_DENIED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized"); /* No I18N */

            if (!isUserRoleValidForCard) {
                logger.log(Level.INFO, "RestAuthFilter: Precondition failed for method due to ValidCardUser " + resourceMethod.getName());
                containerRequestContext.abortWith(ACCESS_DENIED);
            }

            // RestrictMatched is evaluated only here, unlike the precomputed flags.
            if (resourceMethod.isAnnotationPresent(RestrictMatched.class) && !isResourceAccessibleForServer(restrictMatched, containerRequestContext)) {
                logger.log(Level.INFO, "RestAuthFilter: Precondition failed for method due to RestrictMatched " + resourceMethod.getName());
                containerRequestContext.abortWith(ACCESS_DENIED);
            }

            // Resource and service availability are left out here because they are handled below
            // with their own responses.
            if (!isUserRoleValidForResource || !isCustomerAccessibleByUser || !isClassRolesMatched || !isMethodRolesMatched || isClassNotAllowed) {
                containerRequestContext.abortWith(ACCESS_DENIED);
            }

            // A missing service causes an abort only when isMSPorSAS is true. Elsewhere it is only
            // logged above.
            if (customerInfoUtil.isMSPorSAS() && !isServiceAvailable) {
                ACCESS_DENIED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.SERVICE_NOT_AVAILABLE, "dc.rest.api_service_not_found"); /* No I18N */
                containerRequestContext.abortWith(ACCESS_DENIED);
            }

            // XOR with negate turns the list from an allow-list into a deny-list. With products
            // [a, b]: current "a" and negate false gives true ^ false = true, so it passes.
            // Current "a" and negate true gives false, so it returns 404. Current "c" and negate
            // true gives false ^ true = true, so it passes.
            if (productsClassLevel.size() > 0 && !(checkCurrentProductMatch(productsClassLevel) ^ productClassLevelNegate)) {
                containerRequestContext.abortWith(Response.status(Response.Status.NOT_FOUND).build());
            }
            if (productsMethodLevel.size() > 0 && !(checkCurrentProductMatch(productsMethodLevel) ^ productMethodLevelNegate)) {
                containerRequestContext.abortWith(Response.status(Response.Status.NOT_FOUND).build());
            }
            // Throwing jumps to the catch block, which aborts with this exception's own error
            // response and skips every step below.
            if (!isResourceAvailable) {
                throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found"); /* No I18N */
            }
            if (!isResourceManagedByTech) {
                throw new DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "dc.patch.util.resource_not_managed"); /* No I18N */
            }
            // Reached only when no exception was thrown. Code running after this filter for the
            // request can read the resolved customer from this property.
            containerRequestContext.setProperty("X-Customer", customerIDStr); /* No I18N */

            // The annotation value names the request parameter that holds the view ID. A blank or
            // missing ID gives a missing-parameter response. Otherwise access is decided by
            // WAFUtils from the context path attribute and the login ID. If that attribute is
            // absent, toString throws and the catch block answers 401.
            if (resourceMethod.isAnnotationPresent(MickeyViewRoleMatched.class)) {
                MickeyViewRoleMatched mickeyViewRoleMatched = resourceMethod.getAnnotation(MickeyViewRoleMatched.class);
                String viewID = servletRequest.getParameter(mickeyViewRoleMatched.value());
                if (viewID != null && !viewID.trim().isEmpty()) {
                    DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
                    final String contestPath = servletRequest.getAttribute("ZSEC_CONTEXT_PATH").toString();
                    final boolean isAccessible = WAFUtils.isViewFilterAccessibleForUser(contestPath, viewID, dcUser.getLoginID());
                    if (!isAccessible) {
                        logger.log(Level.WARNING, "DC View Filter Authorization Failed with Mickey View Role Configuration for view ID {0}", new Object[]{viewID});
                        containerRequestContext.abortWith(ACCESS_DENIED);
                    }
                } else {
                    logger.log(Level.WARNING, "DC View Filter Authorization Failed with Mickey View Role Configuration for view ID Missing");
                    containerRequestContext.abortWith(DCAPIResponse.missingParamErrorResponse("viewID"));
                }
            }

            // The check runs only when the named path parameter is present. A non-numeric filter
            // ID makes parseLong throw, which ends as a generic 401. The map values are unboxed
            // directly, so a missing key also ends in the catch block.
            if (resourceMethod.isAnnotationPresent(ValidFilterIdentity.class)) {
                ValidFilterIdentity validFilterIdentity = resourceMethod.getAnnotation(ValidFilterIdentity.class);
                MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
                if (pathParameters.containsKey(validFilterIdentity.value())) {
                    String filterID = pathParameters.getFirst(validFilterIdentity.value());
                    DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
                    final Map filterMap = DCViewFilterUtil.getInstance().getFilterDetails(Long.parseLong(filterID), dcUser.getLoginID());
                    if (!(boolean) filterMap.get("isFilterNameExists")
                            || !(boolean) filterMap.get("isFilterMappedToUser")) {
                        logger.log(Level.WARNING, "DC View Filter ID Authorization Failed due to Login ID mismatch/non exist, Filter ID - {0} & Login ID {1}", new Object[]{filterID, dcUser.getLoginID()});
                        containerRequestContext.abortWith(ACCESS_DENIED);
                    }
                }
            }

            // A non-blank value of this parameter is encoded as UTF-8 and becomes the entity
            // stream, so the resource method reads its body from the parameter instead of the
            // original stream.
            final String inputStream = servletRequest.getParameter("zoho-inputstream");
            if (inputStream != null && !inputStream.trim().isEmpty()) {
                containerRequestContext.setEntityStream(new ByteArrayInputStream(inputStream.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (Exception ex) {
            if (!(ex instanceof DCAPIException)) {
                logger.log(Level.INFO, "RestAuthFilter generic exception", ex);
                Response ACCESS_DENIED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized"); /* No I18N */
                containerRequestContext.abortWith(ACCESS_DENIED);
            } else {
                logger.log(Level.INFO, "RestAuthFilter DCAPI exception", ex);
                containerRequestContext.abortWith(DCAPIResponse.dcErrorResponse((DCAPIException) ex));
            }
        }
    }

    /**
     * Admin users always pass, and so does a request without the configured path parameter. Type 1
     * is checked with the computer lookup and type 5 with the domain lookup. Any other type uses
     * the remote office lookup only when the parameter is named remoteOfficeID, and otherwise
     * stays false and is denied. The type is tested before the name, so a type 1 resource under
     * remoteOfficeID still uses the computer lookup.
     */
    private boolean isResourceManagedByTech(ContainerRequestContext containerRequestContext, ValidResource validResource) {
        DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
        if(dcUser.isAdminUser()) {
            return true;
        }
        MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
        String paramKey = validResource.pathParam();
        if (pathParameters.containsKey(paramKey)) {
            // Only the first value of the path parameter is used. A non-numeric value makes
            // parseLong throw, and the caller's catch turns that into a 401.
            Long resourceID = Long.parseLong(pathParameters.get(paramKey).toArray()[0].toString());
            boolean isUserManagingResource = false;
            int resourceType = validResource.resourceType();
            if (resourceType == 1) {
                isUserManagingResource = DCCoreUserHandler.isUserManagingComputer(dcUser.getLoginID(), resourceID);
            } else if (resourceType == 5) {
                isUserManagingResource = DCCoreUserHandler.isUserManagingDomain(dcUser.getLoginID(), resourceID);
            } else if (paramKey.equalsIgnoreCase("remoteOfficeID")) {
                isUserManagingResource = DCCoreUserHandler.isUserManagingRemoteOffice(dcUser.getLoginID(), resourceID);
            }
            if (!isUserManagingResource) {
                logger.log(Level.INFO, "RestAuthFilter: isResourceManagedByTech failed, loginId {0} not managing resourceId {1}", new Object[]{dcUser.getLoginID(), resourceID});
            }
            return isUserManagingResource;
        }
        return true;
    }

    /**
     * Returns true on the first listed role the user holds, and false for an empty list.
     */
    private boolean isResourceAccessibleForUserRole(RolesAllowed allowedRolesForResource) {
        for (String role : allowedRolesForResource.value()) {
            if (securityContext.isUserInRole(role)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * The comparison is exact and case-sensitive. "Probe" is enforced only on a probe instance and
     * "SummaryServer" only on a summary instance, and every other combination passes.
     */
    private boolean isResourceAccessibleForServer(RestrictMatched restrictMatched, ContainerRequestContext containerRequestContext) {
        if (restrictMatched.value().equals("Probe") && SyMUtil.isProbeInstance()) {
            return ProbeMgmtFactoryProvider.getProbeDetailsAPI().isValidProbeRequest(containerRequestContext);
        } else if (restrictMatched.value().equals("SummaryServer") && SyMUtil.isSummaryInstance()) {
            return ProbeMgmtFactoryProvider.getProbeDetailsAPI().isValidSummaryRequest(containerRequestContext);
        } else {
            return true;
        }
    }

    /**
     * "all", in any case, is always accessible. For a Common_Write holder with a positive numeric
     * ID, the result is whether that customer row exists. Users without Common_Write are checked
     * against the customer list in their login scope.
     */
    private boolean isCustomerAccessibileByUser(String customerID) throws Exception {
        if (customerID != null && customerID.equalsIgnoreCase("all")) {
            return true;
        }
        boolean isCustomerAccessible = securityContext.isUserInRole("Common_Write");
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long userID = dcUser.getUserID();
        if (isCustomerAccessible) {
            try {
                long customerId = Long.parseLong(customerID);
                if (customerId > 0) {
                    return isCustomerAvailableInDataBase(customerId);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "RestAuthFilter logging exception in isCustomerAccessible", e);
            }
        }

        List<Map<Long, String>> customerInfo = null;
        if (!isCustomerAccessible) {
            // The list returned here is kept so the failure log below can print the customers this
            // user may reach.
            customerInfo = CustomerInfoUtil.getInstance().getCustomersForLoginUserScope(userID, 0);
            isCustomerAccessible = MSPWebClientUtil.isCustomerIDAvailableInCustomerList(customerID, customerInfo);
        }
        // This block only builds a diagnostic string such as "3, 7, " from each entry's
        // CUSTOMER_ID. Its try/catch keeps a logging failure from changing the result.
        try {
            if (!isCustomerAccessible) {
                String customersForUser = "";
                logger.log(Level.INFO, "RestAuthFilter isCustomerAccessible failed while trying to access the customer: " + customerID);
                if (customerInfo != null && customerInfo.size() > 0) {
                    Iterator itr = customerInfo.iterator();
                    while (itr.hasNext()) {
                        HashMap map = (HashMap) itr.next();
                        customersForUser = customersForUser.concat(map.get("CUSTOMER_ID") + ", ");
                    }
                }
                logger.log(Level.INFO, "RestAuthFilter isCustomerAccessible allowed customers for user: " + customersForUser);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "RestAuthFilter logging exception in isCustomerAccessible", e);
        }
        return isCustomerAccessible;
    }

    /**
     * Reads through the cached persistence layer. Any matching CustomerInfo row counts as present.
     */
    private boolean isCustomerAvailableInDataBase(Long customerID) throws Exception {
        final DataObject dataObject = SyMUtil.getCachedPersistence().get("CustomerInfo", new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        return !dataObject.isEmpty();
    }

    /**
     * Without the configured path parameter the check passes. Otherwise the Resource row must
     * exist, must match the annotation's resourceType when validateType is set, and must belong to
     * the request's customer when checkCustomerRel is set. For example, an expected type of 1 with
     * a stored RESOURCE_TYPE of 5 returns false.
     */
    private boolean isResourceAvailableInDataBase(ContainerRequestContext containerRequestContext, ValidResource validResource, String customerIDStr) throws Exception {
        MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
        if (pathParameters.containsKey(validResource.pathParam())) {
            Long resourceID = Long.parseLong(pathParameters.get(validResource.pathParam()).toArray()[0].toString());
            DataObject dataObject = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));

            if (dataObject.isEmpty()) {
                logger.log(Level.INFO, "RestAuthFilter isResourceAvailableInDataBase failed(not present). ResourceId: " + resourceID);
                return Boolean.FALSE;
            }
            Row resourceRow = dataObject.getFirstRow("Resource");
            if (validResource.validateType()) {
                int dbResourceType = (int) resourceRow.get("RESOURCE_TYPE");
                if (dbResourceType != validResource.resourceType()) {
                    logger.log(Level.INFO, "RestAuthFilter isResourceAvailableInDataBase failed(Invalid type). ResourceId: " + resourceID);
                    return Boolean.FALSE;
                }
            }

            if (validResource.checkCustomerRel()) {
                Long dbCustomerID = (Long) resourceRow.get("CUSTOMER_ID");
                // The customer string from filter, possibly "all", is converted here. On MSP a
                // null result fails the check before the comparison.
                Long customerID = SoMUtil.getRequestCustomerId(customerIDStr);
                if (CustomerInfoUtil.getInstance().isMSP() && customerID == null) {
                    logger.log(Level.INFO, "RestAuthFilter isResourceAvailableInDataBase failed(customerId null). ResourceId: " + resourceID);
                    return Boolean.FALSE;
                }
                if (customerID.longValue() != dbCustomerID.longValue()) {
                    logger.log(Level.INFO, "RestAuthFilter isResourceAvailableInDataBase failed(customer mismatch). ResourceId: {0}, CustomerID: {1}, dbCustomerId: {2}", new Object[]{resourceID, customerID, dbCustomerID});
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * The annotation holds groups of roles, and the user must hold every role in at least one
     * group. With groups {A, B} and {C}, a user holding only C fails the first group at A and
     * passes on the second. An empty array returns false. A group with no roles passes
     * immediately.
     */
    private boolean isResourceAccessibleWithAnyRoles(AllRolesMatched rolesMatched) {
        boolean status = Boolean.FALSE;
        RolesAllowed[] rolesAllowed = rolesMatched.value();
        for (RolesAllowed roles : rolesAllowed) {
            status = Boolean.TRUE;
            for (String role : roles.value()) {
                if (!securityContext.isUserInRole(role)) {
                    status = Boolean.FALSE;
                    break;
                }
            }
            if (status) {
                return status;
            }
        }
        return status;
    }

    /**
     * Passes when the path has no serviceID. Otherwise the ID must match an LQSERVICE_ID row in
     * DCLDAPServiceInfo.
     */
    private boolean isServiceAvailableInDataBase(ContainerRequestContext containerRequestContext) throws Exception {
        MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
        if (pathParameters.containsKey("serviceID")) {
            Long serviceID = Long.parseLong(pathParameters.get("serviceID").toArray()[0].toString());
            DataObject dataObject = SyMUtil.getPersistence().get("DCLDAPServiceInfo", new Criteria(Column.getColumn("DCLDAPServiceInfo", "LQSERVICE_ID"), serviceID, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                logger.log(Level.INFO, "RestAuthFilter isServiceAvailableInDataBase failed for ServiceId: {0}", serviceID);
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Compares each allowed code, ignoring case, with the "productcode" value from
     * ProductUrlLoader. A null current code matches nothing, so the result is false.
     */
    private boolean checkCurrentProductMatch(List productsAllowed) {
        String currentProduct = ProductUrlLoader.getInstance().getValue("productcode"); /* No I18N */
        Iterator productsIterator = productsAllowed.iterator();
        while (productsIterator.hasNext()) {
            String product = (String) productsIterator.next();
            if (product.equalsIgnoreCase(currentProduct)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * True only on MSP setups for a principal that is not an admin.
     */
    private boolean isMspNonAdminUser() {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return CustomerInfoUtil.getInstance().isMSP() && !dcUser.isAdminUser();
    }

    /**
     * The card ID is read from path parameters when paramType is "path" in any case, and from
     * query parameters otherwise. A missing card ID, -1, an empty role-ID list or any exception
     * gives false. Otherwise the card passes when a SecurityPatchDashboardCards row links it to
     * one of the current user's role IDs.
     */
    private boolean isUserRoleValidForCard(ContainerRequestContext containerRequestContext, ValidCardUser validCardUser) {
        Long cardID = null;
        Boolean isApplicable = Boolean.FALSE;
        try {
            MultivaluedMap<String, String> parameters;
            if (validCardUser.paramType().equalsIgnoreCase("path")) {
                parameters = containerRequestContext.getUriInfo().getPathParameters();
            } else {
                parameters = containerRequestContext.getUriInfo().getQueryParameters();
            }
            if (parameters.containsKey(validCardUser.paramKey())) {
                cardID = Long.parseLong(parameters.get(validCardUser.paramKey()).toArray()[0].toString());
            }
            // Long compared with -1 unboxes, so this is a numeric comparison.
            if (cardID == null || cardID == -1 ) {
                return isApplicable;
            }
            List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
            List<Long> roleIdsList = DMUserHandler.getRoleIdsFromRoleName(roles);
            Criteria criteria = new Criteria(Column.getColumn("SecurityPatchDashboardCards", "CARD_ID"), cardID, QueryConstants.EQUAL);
            if (roleIdsList == null || roleIdsList.isEmpty()) {
                return isApplicable;
            }
            // The IN criterion matches the card against every role ID the current user holds at
            // once.
            criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchDashboardCards", "ROLE_ID"), roleIdsList.toArray(), QueryConstants.IN));
            DataObject dataObject = SyMUtil.getPersistence().get("SecurityPatchDashboardCards", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                isApplicable = Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception occurred at isUserRoleValidForCard::",ex);
        }
        return isApplicable;
    }
}
