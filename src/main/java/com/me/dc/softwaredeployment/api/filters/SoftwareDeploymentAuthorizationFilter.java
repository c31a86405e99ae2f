/*
 * Authorizes incoming REST requests before they reach software-deployment resource methods. For
 * paths containing "swDeployment" whose method carries ValidPackage, it gathers the package IDs
 * from the request parameters. In MSP mode it checks each package against the requesting user and
 * customer; otherwise it only checks that each package exists. Separately, in MSP mode, methods
 * marked RestrictMSPNonAdmins are refused to non-admin users. Each failure is reported by aborting
 * the request with an error response instead of throwing.
 */
package com.me.dc.softwaredeployment.api.filters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.annotations.RestrictMSPNonAdmins;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.AuthorizationUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.annotations.ValidPackage;
import com.me.dc.uac.api.v1.model.DCUser;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

import org.json.JSONObject;

/**
 * Registered as a JAX-RS provider; under the JAX-RS rules for request filters, ones with lower
 * priority values run before this one.
 */
@Provider
@Priority(2502)
public class SoftwareDeploymentAuthorizationFilter implements ContainerRequestFilter {

    /**
     * Shared by all helper methods to log lookup failures before they are turned into
     * DCAPIException.
     */
    private Logger swDeployLogger = Logger.getLogger("SWDeploymentLogger");

    /**
     * Injected by JAX-RS so the filter can read which resource method the request matched, and so
     * its annotations.
     */
    @Context
    private ResourceInfo resourceInfo;

    @Context
    private SecurityContext securityContext;

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {

        Method resourceMethod = resourceInfo.getResourceMethod();
        // Both error responses are built on every request, including requests that need no check.
        Response ACCESS_DENIED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
        Response NOT_FOUND = DCAPIResponse.dcErrorResponse(Response.Status.NOT_FOUND, DCAPIErrorCodes.NOT_FOUND, "dc.sd.package.not_found");


        try {

            // Package checks apply only to these paths, but the admin restriction further down
            // applies to every path.
            if (containerRequestContext.getUriInfo().getPath().contains("swDeployment")) {

                // Only userID is initialised here; customerID is set on the next line, and
                // packageID is assigned only when a single-ID parameter is found.
                Long packageID, customerID, userID = -1L;
                customerID = -1L;
                // In MSP mode the customer comes from the request property "X-Customer"; otherwise
                // the default customer is used.
                String customerIDStr = CustomerInfoUtil.getInstance().isMSP() ? (String) containerRequestContext.getProperty("X-Customer") : String.valueOf(CustomerInfoUtil.getInstance().getDefaultCustomer());
                // A missing value or "all" leaves customerID at -1, and a non-numeric value throws
                // NumberFormatException, which the generic catch turns into ACCESS_DENIED.
                if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
                    customerID = Long.parseLong(customerIDStr);
                }

                MultivaluedMap<String, String> parameters = AuthorizationUtil.getParameters(containerRequestContext);
                boolean isValidPackageAnnotated = resourceMethod.isAnnotationPresent(ValidPackage.class);
                List<Long> packageIds;

                if (isValidPackageAnnotated) {
                    // The principal is cast to DCUser; a null principal or another type fails here
                    // and ends in ACCESS_DENIED.
                    DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
                    userID = dcUser.getUserID();
                    packageIds = new LinkedList<>();

                    // The first parameter found wins, in this order: packageId, packageID,
                    // packageIds, packageDetails. If none is present the list stays empty and no
                    // package is checked.
                    if (parameters.containsKey("packageId")) {
                        packageID = Long.parseLong(parameters.get("packageId").get(0));
                        packageIds.add(packageID);
                    } else if (parameters.containsKey("packageID")) {
                        packageID = Long.parseLong(parameters.get("packageID").get(0));
                        packageIds.add(packageID);
                    } else if (parameters.containsKey("packageIds")) {
                        List<String> packageIDList = parameters.get("packageIds");
                        // A single value is treated as comma-separated, so packageIds=5,7 becomes
                        // [5, 7]. Several separate values are each parsed as one ID.
                        if (packageIDList.size() == 1) {
                            packageIDList = Arrays.asList(packageIDList.get(0).split(","));
                        }
                        packageIds = packageIDList.stream().map(Long::parseLong).collect(Collectors.toList());
                    } else if (parameters.containsKey("packageDetails")){
                        // Each packageDetails value must be a JSON object, for example
                        // {"packageId":12}, which yields 12.
                        packageIds = parameters.get("packageDetails").stream().map((x)-> Long.parseLong(new JSONObject(x).get("packageId").toString())).collect(Collectors.toList());
                    }

                    if(CustomerInfoUtil.getInstance().isMSP()) {

                        for (Long packageId : packageIds) {
                            // A package passes when the template query finds it or when
                            // validatePackageAccess grants access; it is denied only if both
                            // checks fail.
                            if (!isPackageRelToAllCustomers(packageId) && !this.validatePackageAccess(packageId, customerID, userID)) {
                                containerRequestContext.abortWith(ACCESS_DENIED);
                            }
                        }
                    }else {
                        for (Long packageId : packageIds) {
                            // Without MSP there is no per-customer rule, so a package is refused
                            // only when it has no package row.
                            if (!isPackagePresent(packageId)) {
                                containerRequestContext.abortWith(NOT_FOUND);
                            }
                        }
                    }
                }
            }
            if (CustomerInfoUtil.getInstance().isMSP()) {
                boolean isMSPNonAdminsAnnotated = resourceMethod.isAnnotationPresent(RestrictMSPNonAdmins.class);

                if (isMSPNonAdminsAnnotated) {
                    DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();

                    if (!dcUser.isAdminUser()) {
                        containerRequestContext.abortWith(ACCESS_DENIED);
                    }
                }
            }
        } catch (DCAPIException e) {
            // DCAPIException carries its own error code and message, so the response reflects the
            // helper's failure rather than a plain denial.
            containerRequestContext.abortWith(DCAPIResponse.dcErrorResponse(e));
        } catch (Exception ex) {
            // Any other failure, such as a bad number or an exception from
            // isPackageRelToAllCustomers, is reported as ACCESS_DENIED.
            containerRequestContext.abortWith(ACCESS_DENIED);
        }


    }
    /**
     * A missing package row counts as no access. Otherwise the IS_FOR_ALL_CUSTOMERS flag decides
     * whether access depends on the package creator or on a customer relation row. Any exception
     * is logged and rethrown as DCAPIException.
     */
    private boolean validatePackageAccess(Long packageId, Long customerId, Long userID) throws DCAPIException {
        try {

            Row packageRow = SWPackageUtil.getInstance().getPackageRow(packageId);
            if(packageRow == null){
                return false;
            }
            if ((Boolean) packageRow.get("IS_FOR_ALL_CUSTOMERS")) {
                return validateManagedCustomerPackage(packageId, customerId, userID);
            }
            return validateSingleCustomerPackage(packageId, customerId, userID);

        }catch (Exception ex){
            swDeployLogger.log(Level.WARNING, "Exception has occured in validatePackageAccess ", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
    /**
     * Checks existence only, using the same package row lookup as validatePackageAccess; lookup
     * errors become DCAPIException.
     */
    private boolean isPackagePresent(Long packageId) throws DCAPIException {
        try {

            Row packageRow = SWPackageUtil.getInstance().getPackageRow(packageId);
            if(packageRow == null){
                return false;
            }
            return true;

        }catch (Exception ex){
            swDeployLogger.log(Level.WARNING, "Exception has occured in isPackagePresent ", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Grants access when the login user created the package or shares at least one customer with
     * its creator. Example: login user's customers [A, B] and creator's [B] give true.
     */
    public boolean validateManagedCustomerPackage(Long packageId, Long customerId, Long userID) throws DCAPIException {
        try {

            Row row = DBUtil.getRowFromDB("SWPackageToDCUserRel", "PACKAGE_ID", packageId);
            // With no SWPackageToDCUserRel row the creator stays -1, so the userID match fails and
            // only the shared-customer test can grant access.
            Long pkgCreatedUserID = -1L;
            if(row != null){
                pkgCreatedUserID = (Long) row.get("DC_USER_ID");
            }
            if(userID.equals(pkgCreatedUserID)){
                return true;
            }
            List<Map> loginUserCustomerList = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userID);
            List<Map> pkgUserCustomerList = CustomerInfoUtil.getInstance().getCustomersForLoginUser(pkgCreatedUserID);

            // Access is granted if the login user and the package creator share a customer
            for (Map customerMap : loginUserCustomerList) {
                // contains relies on Map equality, so two customer maps match only when all their
                // entries are equal.
                if (pkgUserCustomerList.contains(customerMap)) {
                    return true;
                }
            }
            return false;

        }catch (Exception ex){
            swDeployLogger.log(Level.WARNING, "Exception has occured in validatePackageAccess ", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * True only when a SWPkgToCustomerRel row links this exact package and customer.
     */
    public boolean validateSingleCustomerPackage(Long packageId, Long customerId, Long userID) throws DCAPIException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getCachedPersistence().get("SWPkgToCustomerRel", criteria);
            return !dataObject.isEmpty();
        }catch (Exception ex){
            swDeployLogger.log(Level.WARNING, "Exception has occured in validateSingleCustomerPackage ", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * True when the package was created from a template and its PACKAGE_STATE is not 2. Exceptions
     * are not wrapped here and reach the caller unchanged.
     */
    private boolean isPackageRelToAllCustomers(Long packageId) throws Exception{

        Criteria criteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), true, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), 2, QueryConstants.NOT_EQUAL));
        DataObject dataObject = SyMUtil.getCachedPersistence().get("SWPackage", criteria);
        return !dataObject.isEmpty();

    }
    /**
     * True when a CollnToCustomerRel row links the collection to the customer; query exceptions
     * propagate to the caller.
     */
    private boolean isCollectionUnderCustomer(Long collectionId, Long customerId) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        DataObject dataObject = SyMUtil.getCachedPersistence().get("CollnToCustomerRel", criteria);
        return !dataObject.isEmpty();
    }

}
