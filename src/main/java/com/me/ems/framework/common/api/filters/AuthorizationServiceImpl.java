package com.me.ems.framework.common.api.filters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.annotations.MickeyViewRoleMatched;
import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.ems.framework.common.api.annotations.ValidFilterIdentity;
import com.me.ems.framework.common.api.annotations.ValidResource;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.factory.AuthorizationService;
import com.me.ems.framework.security.waf.WAFUtils;
import com.me.ems.framework.uac.api.v1.model.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Runs per-request authorization for annotated resource methods: MSP customer scoping, roles,
 * resource existence, product match, and view and filter ownership. Checks report through
 * abortWith, and anything thrown is turned into an error response.
 */
public class AuthorizationServiceImpl implements AuthorizationService {
    private static Logger logger = Logger.getLogger(AuthorizationServiceImpl.class.getName());


    /**
     * The customer ID is resolved before the access checks because both the customer check and the
     * X-Customer request property use it.
     */
    @Override
    public void filter(ContainerRequestContext containerRequestContext, HttpServletRequest servletRequest, SecurityContext securityContext, Method resourceMethod, Class resourceClass) throws IOException {
        // Extracting necessary annotations from the resourceMethod
        RolesAllowed annotatedRole = resourceMethod.getAnnotation(RolesAllowed.class);
        CustomerSegmented customerSegmented = resourceMethod.getAnnotation(CustomerSegmented.class);
        try {
            CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
            boolean isMSP = customerInfoUtil.isMSP();
            // Extracting customerID from the request headers
            String headerCustomerID = containerRequestContext.getHeaderString("X-Customer");
            // Under MSP, a missing X-Customer header means all customers, which is the summary
            // page.
            if (isMSP && headerCustomerID == null) {
                headerCustomerID = "all";
                CustomerInfoThreadLocal.setSummaryPage("true");
            }
            // Checking if customerSegmented annotation is present and customerID is required
            if (isMSP && resourceMethod.isAnnotationPresent(CustomerSegmented.class) && customerSegmented.requireCustomerID()) {
                // If customerID is missing or invalid, abort the API call
                if (headerCustomerID.trim().isEmpty() || headerCustomerID.equalsIgnoreCase("all")) {
                    // An explicit or implied "all" is rejected where one customer is required.
                    // Under MSP the header is never null at this point because of the default
                    // above.
                    containerRequestContext.abortWith(APIResponse.errorResponse("CUSTOMER0002"));
                }
            }
            // Determining the effective customerID based on whether it's an MSP or not
            String customerIDStr = isMSP ? headerCustomerID : customerInfoUtil.getDefaultCustomer() + "";
            // Outside MSP the header is ignored and the default customer is used, converted to a
            // String.
            if (isMSP) {
                CustomerInfoThreadLocal.setCustomerId(customerIDStr);
                // Recomputed from the final ID so that an explicit header such as "ALL" in any
                // case also marks the summary page.
                String isSummaryPage = customerIDStr.equalsIgnoreCase("all") ? "true" : "false";
                CustomerInfoThreadLocal.setSummaryPage(isSummaryPage);
            }
            // Checking if user's role is valid for accessing the resource
            boolean isUserRoleValidForResource = resourceMethod.isAnnotationPresent(RolesAllowed.class) ? isResourceAccessibleForUserRole(annotatedRole, securityContext) : Boolean.TRUE;
            // Checking if the customerID is accessible by the user
            boolean isCustomerAccessibleByUser = CustomerInfoUtil.getInstance().isMSP() ? isCustomerAccessibileByUser(customerIDStr, securityContext) : Boolean.TRUE;
            // Checking if the resource is available in the database
            boolean isResourceAvailable = resourceMethod.isAnnotationPresent(ValidResource.class) ? isResourceAvailableInDataBase(containerRequestContext) : Boolean.TRUE;
            // Extracting product-specific annotations from the resourceClass and resourceMethod
            Annotation productAnnotation = resourceClass.getAnnotation(ProductMatched.class);
            // These are raw lists of product codes. They are empty when the annotation is absent,
            // so the size checks below skip matching.
            List productClassLevel = resourceClass.isAnnotationPresent(ProductMatched.class) ? Arrays.asList(((ProductMatched) productAnnotation).value()) : new LinkedList();
            List productMethodLevel = resourceMethod.isAnnotationPresent(ProductMatched.class) ? Arrays.asList(resourceMethod.getAnnotation(ProductMatched.class).value()) : new LinkedList();
            // Default ACCESS_DENIED response
            Response ACCESS_DENIED = APIResponse.errorResponse("USER0002");
            // Checking if the product matches at the class level
            if (resourceClass.isAnnotationPresent(ProductMatched.class) && productClassLevel.size() > 0 && !checkCurrentProductMatch(productClassLevel)) {
                // A product mismatch answers 404, not the USER0002 access-denied error.
                containerRequestContext.abortWith(Response.status(Response.Status.NOT_FOUND).build());
            }
            // Checking if the product matches at the method level
            if (resourceMethod.isAnnotationPresent(ProductMatched.class) && productMethodLevel.size() > 0 && !checkCurrentProductMatch(productMethodLevel)) {
                containerRequestContext.abortWith(Response.status(Response.Status.NOT_FOUND).build());
            }
            // Aborting with ACCESS_DENIED if user role or customer accessibility is not valid
            if (!isUserRoleValidForResource || !isCustomerAccessibleByUser) {
                // A failed role check or a failed customer check gives the same USER0002 response.
                containerRequestContext.abortWith(ACCESS_DENIED);
            }
            // Aborting with RESOURCE0001 error if the resource is not available
            if (!isResourceAvailable) {
                // This is thrown rather than aborted. The catch below turns an APIException into a
                // response with its own code.
                throw new APIException("RESOURCE0001");
            }
            if (customerInfoUtil.isMSP()) {
                CustomerInfoThreadLocal.setCustomerId(customerIDStr);
            }
            // Setting the effective customerID as a property in the container request context
            containerRequestContext.setProperty("X-Customer", customerIDStr);

            // Checking if the resourceMethod has the MickeyViewRoleMatched annotation
            if (resourceMethod.isAnnotationPresent(MickeyViewRoleMatched.class)) {
                // Retrieving the custom annotation instance
                MickeyViewRoleMatched mickeyViewRoleMatched = resourceMethod.getAnnotation(MickeyViewRoleMatched.class);
                // Reading the viewID from the request parameter named by the annotation
                String viewID = servletRequest.getParameter(mickeyViewRoleMatched.value());
                // Validating that the viewID is provided
                if (viewID == null || viewID.trim().isEmpty()) {
                    // A missing or blank view parameter is a client error (GENERIC0003), not an
                    // access denial.
                    logger.log(Level.WARNING, "DC View Filter Authorization Failed with Mickey View Role Configuration for view ID Missing");
                    // Aborting the request with an error if the viewID is missing
                    throw new APIException("GENERIC0003", null, new String[] { "viewID" });
                }
                // Retrieving the User principal from the SecurityContext
                User dcUser = ((User) securityContext.getUserPrincipal());
                // Validating if the viewID is accessible for the user
                boolean isAccessible = WAFUtils.isViewFilterAccessibleForUser(servletRequest.getAttribute("ZSEC_CONTEXT_PATH").toString(), viewID, dcUser.getLoginID());
                // A missing ZSEC_CONTEXT_PATH attribute or user principal throws in the call above
                // and also ends in USER0002.
                if(!isAccessible) {
                    logger.log(Level.WARNING, "DC View Filter Authorization Failed with Mickey View Role Configuration for view ID {0}", new Object[]{viewID});
                    containerRequestContext.abortWith(ACCESS_DENIED);
                }
            }

            // Checking if resourceMethod has the ValidFilterIdentity annotation.
            if (resourceMethod.isAnnotationPresent(ValidFilterIdentity.class)) {
                // Retrieving a ValidFilterIdentity annotation from the resourceMethod.
                ValidFilterIdentity validFilterIdentity = resourceMethod.getAnnotation(ValidFilterIdentity.class);
                // Retrieving path parameters from the HTTP request URI.
                MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
                // Checking if the path parameters map contains the filter ID.
                if (pathParameters.containsKey(validFilterIdentity.value())) {
                    // Retrieving the filter ID from the path parameters with the specified key.
                    String filterID = pathParameters.getFirst(validFilterIdentity.value());
                    // Retrieving the User principal from the SecurityContext
                    User dcUser = ((User) securityContext.getUserPrincipal());
                    // filterID must parse as a long, or the catch answers USER0002. If the key is
                    // absent from the path, this whole check is skipped.
                    Map filterMap = DCViewFilterUtil.getInstance().getFilterDetails(Long.parseLong(filterID), dcUser.getLoginID());
                    // Both flags must be present and true. A missing flag unboxes null, throws,
                    // and ends in USER0002.
                    if (!(boolean) filterMap.get("isFilterNameExists") || !(boolean) filterMap.get("isFilterMappedToUser")) {
                        logger.log(Level.WARNING, "DC View Filter ID Authorization Failed due to Login ID mismatch/non exist, Filter ID - {0} & Login ID {1}", new Object[]{filterID, dcUser.getLoginID()});
                        containerRequestContext.abortWith(ACCESS_DENIED);
                    }
                }
            }
            // A non-blank zoho-inputstream parameter replaces the request entity with its UTF-8
            // bytes, so the resource method reads that parameter as its body.
            String inputStream = servletRequest.getParameter("zoho-inputstream");
            if (inputStream != null && !inputStream.trim().isEmpty()) {
                containerRequestContext.setEntityStream(new ByteArrayInputStream(inputStream.getBytes(StandardCharsets.UTF_8)));
            }

        } catch (Exception ex) {
            // Unexpected errors, such as parse failures or a null principal, all become USER0002.
            // An APIException keeps its own error code.
            if(!(ex instanceof APIException)) {
                Response ACCESS_DENIED = APIResponse.errorResponse("USER0002");
                containerRequestContext.abortWith(ACCESS_DENIED);
            } else {
                containerRequestContext.abortWith(APIResponse.errorResponse((APIException)ex));
            }
        }
    }

    /**
     * Returns true if the user holds any one of the listed roles. An empty role list denies
     * access.
     */
    private boolean isResourceAccessibleForUserRole( RolesAllowed allowedRolesForResource, SecurityContext securityContext) {
        for (String role : allowedRolesForResource.value()) {
            if (securityContext.isUserInRole(role)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Checks if a customer with a given customerID is accessible by the current user.
     *
     * @param customerID The ID of the customer to check accessibility for.
     * @param securityContext The SecurityContext containing user information and roles.
     * @return {@code true} if the customer is accessible by the user; otherwise, {@code false}.
     * @throws Exception If an error occurs during the accessibility check.
     */
    private boolean isCustomerAccessibileByUser(String customerID, SecurityContext securityContext) throws Exception {

        // "all" in any case passes here. Endpoints that need one customer reject it through the
        // CustomerSegmented check.
        if (customerID != null && customerID.equalsIgnoreCase("all")) {
            return Boolean.TRUE;
        }

        // let the customer accessible in default cases if the customer is requested by Common_Write
        // in other cases check if the customerId follows the scope
        boolean isCustomerAccessible = securityContext.isUserInRole("Common_Write");

        User dcUser = ((User) securityContext.getUserPrincipal());
        Long userID = dcUser.getUserID();

        // For Common_Write holders, a positive numeric ID is checked against the CustomerInfo
        // table.
        if (isCustomerAccessible) {
            try {
                long customerId = Long.parseLong(customerID);
                if (customerId > 0) {
                    return isCustomerAvailableInDataBase(customerId);
                }
            } catch (Exception ignored) {}
        }

        if (!isCustomerAccessible) { // If Common_Write is not present

            // Without Common_Write, the requested ID is matched as a string against the customers
            // in the login user's scope.
            List<Map<Long, String>> customerInfo = CustomerInfoUtil.getInstance().getCustomersForLoginUserScope(userID, 0);
            isCustomerAccessible = MSPWebClientUtil.isCustomerIDAvailableInCustomerList(customerID, customerInfo);
        }

        return isCustomerAccessible;
    }

    /**
     * Checks if a customer with the specified customer ID is available in the database.
     *
     * @param customerID The ID of the customer to check.
     * @return true if the customer is available in the database, false otherwise.
     * @throws Exception If an exception occurs during the database operation.
     */
    private boolean isCustomerAvailableInDataBase(Long customerID) throws Exception {

        // An empty result means no CustomerInfo row has this ID.
        DataObject dataObject = SyMUtil.getCachedPersistence().get("CustomerInfo", new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

        return !dataObject.isEmpty(); // Returns true if the dataObject is not empty, indicating that the customer is available in the database.
    }


    /**
     * Determines if the specified resource is available in the database based on the resource ID
     * in the request context.
     *
     * @param containerRequestContext The ContainerRequestContext containing the request information.
     * @return true if the resource is available in the database or if no resource ID is present in the request,
     * false if the resource is not found in the database.
     * @throws Exception If an exception occurs during the database operation.
     */
    private boolean isResourceAvailableInDataBase(ContainerRequestContext containerRequestContext) throws Exception {

        MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();

        // Only the first resourceID value is used. A non-numeric value throws up to the caller,
        // which answers USER0002.
        if (pathParameters.containsKey("resourceID")) {

            Long resourceID = Long.parseLong((pathParameters.get("resourceID")).toArray()[0].toString());

            DataObject dataObject = SyMUtil.getCachedPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));

            if(dataObject.isEmpty()){
                return Boolean.FALSE;
            }
        }

        // A request with no resourceID path parameter counts as available.
        return Boolean.TRUE;
    }


    private boolean checkCurrentProductMatch(List productsAllowed) {

        // Every entry must be a String. A null productcode matches nothing, because
        // equalsIgnoreCase(null) is false.
        String currentProduct= ProductUrlLoader.getInstance().getValue("productcode");
        for(Object productObject: productsAllowed){
            String product = (String) productObject;
            if(product.equalsIgnoreCase(currentProduct)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
