/*
 * Serves the logged-in user's details and a paged list of users for one customer. Both endpoints
 * take the caller from the SecurityContext principal, which must be a DCUser. The list endpoint
 * reads the customer ID from the X-Customer request property, asks DCCoreUserService for one page,
 * and moves the total count out of the result map into an X-Total-Count header.
 */
package com.me.dc.uac.api.v1.controller;

import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.uac.api.v1.service.DCCoreUserService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("uac")
public class DCUserController {


    @GET
    @Path("userMeta")
    @Produces("application/userMeta.v1+json")
    public DCUser getLoggedInUserMeta(@Context SecurityContext securityContext)  {
        // The principal is returned as the response body; a principal of any other class makes
        // this cast throw ClassCastException.
        DCUser dcUser1 = (DCUser) securityContext.getUserPrincipal();
        return dcUser1;
    }

    @GET
    @Path("allusers")
    @Produces("application/userDetails.v1+json")
    public Response getUsers(@Context SecurityContext securityContext, @Context HttpServletRequest httpServletRequest,
                             @Context ContainerRequestContext containerRequestContext,
                             @DefaultValue("0")@QueryParam("page") Integer pageNumber,
                             @DefaultValue("25")@QueryParam("size") Integer recordsPerPage) {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        String customerIDString = (String) containerRequestContext.getProperty("X-Customer");
        // The X-Customer property must hold a decimal string, as Long.valueOf throws
        // NumberFormatException on null or non-numeric text.
        Long customerID = Long.valueOf(customerIDString);
        DCCoreUserService oDcCoreUserService = new DCCoreUserService();
        Map allUsersMap = oDcCoreUserService.getAllUsersForCustomers(httpServletRequest, dcUser.getLoginID(), customerID, pageNumber, recordsPerPage);
        // The result stays 204 No Content when the service returns null.
        Response response = Response.noContent().build();
        int count=0;
        if(allUsersMap!=null) {
            // usersCount is taken out before the map is sent so that the body holds only the user
            // data; for example a count of 120 with size 25 is reported only as X-Total-Count:
            // 120.
            count = (Integer) allUsersMap.get("usersCount");
            allUsersMap.remove("usersCount");
            response = Response.ok().entity(allUsersMap).header("X-Total-Count",count).build();
        }
        return response;
    }
}
