package com.me.mdm.api.controller;

import com.me.mdm.api.datatracking.DataUsageProfileRestoreRequestHandler;
import com.me.mdm.api.datatracking.DataUsageProfileTrashAPIRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The profiles' trash, served by the profile API request handlers: moving the data usage profiles of the
 * body to the trash and restoring them.
 */
@Path("profiles")
public class ProfilesController extends MdmBaseController {

    @DELETE
    @Path("datausage")
    public Response moveProfilesToTrash(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.delete(new DataUsageProfileTrashAPIRequestHandler(), request, "profiles");
    }

    @POST
    @Path("datausage/restore")
    public Response restoreProfilesFromTrash(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new DataUsageProfileRestoreRequestHandler(), request, "profiles");
    }
}
