/*
 * Reads and saves whether the signed-in user's product tour is shown, under the "account/tour"
 * path. Both handlers take the user from the injected security context and pass its user id to the
 * user-action service from UserActionFactoryProvider. Any failure is logged with that id and
 * rethrown as an internal-server-error APIException carrying a generic code.
 */
package com.me.ems.onpremise.useraccount.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.framework.uac.factory.UserActionFactoryProvider;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Actions of the signed-in user on the user's own account: whether the product tour is still to
 * be shown, and recording that it has been seen.
 */
@Path("account")
public class AccountActionController {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    /**
     * JAX-RS injects this for each request. Both handlers cast its principal to User, so the
     * principal must be one.
     */
    @Context
    private SecurityContext securityContext;

    @GET
    @Path("tour")
    @Produces("application/accountTour.v1+json")
    public Map<String, Object> getTourDetails() throws APIException {
        User user = (User) securityContext.getUserPrincipal();
        try {
            return UserActionFactoryProvider.getUserActionServiceObject().getTourDetails(user.getUserID());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the tour details of user " + user.getUserID(), ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    /** Body {"showTourMessage": boolean}; false hides the tour and true shows it again. */
    @PUT
    @Path("tour")
    @Consumes("application/accountTour.v1+json")
    @Produces("application/accountTour.v1+json")
    public Map<String, Object> setTourDetails(Map<String, Object> tourDetails) throws APIException {
        User user = (User) securityContext.getUserPrincipal();
        // A missing body or key becomes the text "null", which parseBoolean reads as false and so
        // hides the tour. Any text other than "true" (case ignored), such as "yes", hides it too.
        Object show = tourDetails == null ? null : tourDetails.get("showTourMessage");
        try {
            return UserActionFactoryProvider.getUserActionServiceObject().setTourDetails(user.getUserID(), Boolean.parseBoolean(String.valueOf(show)));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while saving the tour details of user " + user.getUserID(), ex);
            // The client gets only the generic code; the cause is kept in the log alone.
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }
}
