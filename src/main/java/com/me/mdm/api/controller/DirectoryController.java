package com.me.mdm.api.controller;

import com.me.mdm.directory.api.DirBindTemplateRequestHandler;
import com.me.mdm.directory.api.DirectoryOauth;
import com.me.mdm.directory.api.DomainSyncRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The customer's directory domains, served by the directory API request handlers: a sync of all of them
 * (post /directory/sync), the Mac directory bind templates (post /directory/bindpolicytemplates adds one,
 * .../{bindpolicytemplate_id} changes it) and the sign-in address of a directory client's OAuth
 * (get /directory/oauth/{dirclien_id}, the domain as name).
 */
@Path("directory")
public class DirectoryController extends MdmBaseController {

    @POST
    @Path("sync")
    public Response syncAllDomains(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new DomainSyncRequestHandler(), request, "directory");
    }

    @POST
    @Path("bindpolicytemplates")
    public Response addBindTemplate(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new DirBindTemplateRequestHandler(), request, "bindpolicytemplates");
    }

    @POST
    @Path("bindpolicytemplates/{bindpolicytemplate_id}")
    public Response modifyBindTemplate(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new DirBindTemplateRequestHandler(), request, "bindpolicytemplates");
    }

    @GET
    @Path("oauth/{dirclien_id}")
    public Response getOauthUrl(@Context HttpServletRequest request, @Context UriInfo uriInfo) {
        return ApiRequestHandlerInvoker.get(new DirectoryOauth(), request, uriInfo);
    }
}
