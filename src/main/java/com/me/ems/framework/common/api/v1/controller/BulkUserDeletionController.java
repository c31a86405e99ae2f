/*
 * Bulk user deletion in three endpoints, each delegating to the bulk user API from
 * ApiFactoryProvider. A POST runs a pre-delete check on the selected login IDs. A DELETE performs
 * the deletion on behalf of the current user. A GET reports the deletion status.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("bulkUsers")
public class BulkUserDeletionController {
    private static String sourceClass = BulkUserDeletionController.class.getName();
    private static Logger logger = Logger.getLogger("UserManagementLogger");

    /**
     * method for pre deletion check before Bulk Deletion of Users
     * @return Map
     * @throws Exception
     */
    @POST
    @Path("pre-delete")
    @Produces({"application/DeleteUserDetails.v1+json"})
    public Map preDeleteCheck(Map prop) throws Exception {
        // Reads the "selectedUsers" entry of the request body as login IDs; a missing key passes
        // null on, and a non-list value fails with ClassCastException once the list's contents are
        // used.
        List<String> LoginIds =(List<String>) prop.get("selectedUsers");
        return ApiFactoryProvider.getBulkUserAPI().preDelete(LoginIds);
    }

    /**
     * method for Bulk Users Deletion
     * @return Map
     * @throws Exception
     */
    @DELETE
    @Produces({"application/bulkUserDeletion.v1+json"})
    @Consumes({"application/bulkUserDeletion.v1+json"})
    public Map<String, Object> bulkUserDeletion(Map<String, Object> inputData, @Context ContainerRequestContext requestContext,
                                                      @Context HttpServletRequest httpServletRequest) throws Exception {
        // The principal comes from the request context's security context, and the cast assumes
        // the authentication layer set a User there.
        final SecurityContext securityContext = requestContext.getSecurityContext();
        final User currentUser = ((User) securityContext.getUserPrincipal());
        // The whole body map, the servlet request and the caller are forwarded, so which keys are
        // read is decided by the bulk user API.
        return ApiFactoryProvider.getBulkUserAPI().bulkUserDeletion(inputData,  httpServletRequest, currentUser);
    }

    /**
     * method for fetching delete status
     * @return Map
     * @throws Exception
     */
    @GET
    @Path("deletionStatus")
    @Produces({"application/userDeletionStatus.v1+json"})
    public Map getDeletionStatus() throws Exception {
        // Takes no parameters, so the status returned is whatever the API currently tracks, not
        // tied to any particular deletion request.
        return ApiFactoryProvider.getBulkUserAPI().fetchDeleteStatus();
    }
}
