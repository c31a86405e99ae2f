package com.me.mdm.api.controller;

import com.me.mdm.directory.api.DomainSyncRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The customer's directory domains, served by the directory API request handlers: a sync of all of them
 * (post /directory/sync).
 */
@Path("directory")
public class DirectoryController extends MdmBaseController {

    @POST
    @Path("sync")
    public Response syncAllDomains(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new DomainSyncRequestHandler(), request, "directory");
    }
}
