/*
 * Reads and writes the security settings of the request's customer. Reading goes through the
 * service from ServiceFactoryProvider.SecuritySettings and writing through
 * SecuritySettingsServiceImpl.getSecuritySettingsAPI; both take the customer from getCustomerID.
 * The checks that answer 4xx all run outside the try blocks, so they reach the caller as thrown,
 * while any exception from the product code becomes a logged generic 500.
 */
package com.me.ems.framework.securitysettings.api.v1.controller;

import com.me.devicemanagement.framework.server.factory.ServiceFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.securitysettings.api.v1.service.SecuritySettingsServiceImpl;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The security settings of the customer of the request: GET securitySettings answers them with
 * their scores (the product's SecuritySettingsService); PUT securitySettings keeps the basic and
 * advanced settings sent (the product's SecuritySettingsAPI; administrators only). The path and
 * the media types are chosen here.
 */
@Path("securitySettings")
public class SecuritySettingsController {

    private static final Logger LOGGER = Logger.getLogger(SecuritySettingsController.class.getName());

    @Context
    ContainerRequestContext requestContext;

    /**
     * Follows the same rule as CustomReportsController.getCustomerID, kept as its own copy: a
     * missing value or "all" answers 400, otherwise the value parses as a long.
     */
    private Long getCustomerID() throws APIException {
        String customer = (String) requestContext.getProperty("X-Customer");
        if (customer == null || "all".equalsIgnoreCase(customer)) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "X-Customer");
        }
        return Long.valueOf(customer);
    }

    @GET
    @Produces("application/securitySettings.v1+json")
    public Map getSecuritySettings() throws APIException {
        Long customerID = getCustomerID();
        try {
            // The map is answered as the service returns it.
            return ServiceFactoryProvider.SecuritySettings.getSecuritySettingsService().getSecuritySettingsDetails(customerID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the security settings", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    @PUT
    @Consumes("application/securitySettings.v1+json")
    public Response saveSecuritySettings(Map<String, Object> securitySettings) throws APIException {
        User user = (User) requestContext.getSecurityContext().getUserPrincipal();
        // The admin check comes before the body and customer checks, so a non-admin gets 403 even
        // for an empty body or a missing customer.
        if (!user.isAdminUser()) {
            throw new APIException(Response.Status.FORBIDDEN, "USER0005", "ems.rest.authentication.unauthorized");
        }
        // A null or empty map answers 400; which settings it holds is left to
        // saveSecuritySettings.
        if (securitySettings == null || securitySettings.isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "securitySettings");
        }
        Long customerID = getCustomerID();
        try {
            // The user's name goes along with the settings and the customer.
            SecuritySettingsServiceImpl.getSecuritySettingsAPI().saveSecuritySettings(securitySettings, user.getName(), customerID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while keeping the security settings", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        // Answers 204 with no body on success.
        return Response.noContent().build();
    }
}
