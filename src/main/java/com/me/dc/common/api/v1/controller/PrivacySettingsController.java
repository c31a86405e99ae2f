/*
 * Offers privacy endpoints: the breach notification details, and reading and saving a customer's
 * data protection consent. The customer comes from the X-Customer header, which the service
 * validates into an ID before either data protection call. Saving also passes the caller's user ID
 * and name and the raw servlet request, and the service's boolean result chooses the status code.
 */
package com.me.dc.common.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.factory.AdminServiceFactoryProvider;
import com.me.dc.factory.PrivacySettingsService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ems.framework.common.api.annotations.RestrictMatched;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("privacy")
public class PrivacySettingsController {

    /**
     * The service comes from AdminServiceFactoryProvider, not from new, so its implementation is
     * chosen there.
     */
    PrivacySettingsService service = AdminServiceFactoryProvider.getPrivacySettingsService();

    /**
     * Filled from the X-Customer header for each request and kept as raw text; validateCustomer
     * turns it into the customer ID.
     */
    @HeaderParam("X-Customer")
    private String customerIdStr;
    
    @GET
    @Path("breachNotification")
    @Produces("application/breachNotificationURL.v1+json")
    public Map showBreachNotification() {

        // Needs no customer, so the header is never validated here.
        return service.showBreachNotification();

    }

    @GET
    @Path("dataProtection")
    @Produces("application/dataProtectionDetails.v1+json")
    public Map dataProtection() throws DCAPIException {
        Long customerID = service.validateCustomer(customerIdStr);

        return service.dataProtection(customerID);

    }

    @POST
    @Path("dataProtection")
    @Consumes("application/consentData.v1+json")
    @RestrictMatched("Probe")
    public Response saveConsentList(@Context SecurityContext securityContext, Map data, @Context HttpServletRequest httpServletRequest) throws DCAPIException {
        Long customerID = service.validateCustomer(customerIdStr);
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        // Uses the user ID, not the login ID that the other controllers pass to their services.
        Long userID = dcUser.getUserID();
        String username = dcUser.getName();
        // A true result answers 200 OK; false answers 304 Not Modified with no body.
        if (service.saveConsentList(customerID, userID, username, data, httpServletRequest)) {
            return Response.ok().build();
        } else {
            return Response.notModified().build();
        }
    }

}
