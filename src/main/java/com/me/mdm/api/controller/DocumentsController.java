/*
 * Maps the document and document-policy REST paths onto request handlers. Each method builds a
 * fresh handler per request and hands it, with the servlet request, to ApiRequestHandlerInvoker by
 * HTTP verb, so no state is kept between calls. Routes differ only in the handler class, the name
 * passed with it (docs or docpolicies) and the matched path; the controller reads no parameter
 * itself.
 */
package com.me.mdm.api.controller;

import com.me.mdm.api.content.DocPolicyAPIRequestHandler;
import com.me.mdm.api.content.DocumentsAPIRequestHandler;
import com.me.mdm.api.content.DocumentsCountAPIRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The customer's documents (docs, one by its doc_id; their count; PUT tags or untags several) and document
 * policies (docpolicies, one by its docpolic_id), through the document request handlers.
 */
@Path("")
public class DocumentsController extends MdmBaseController {

    @GET
    @Path("docs")
    public Response getDocs(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new DocumentsAPIRequestHandler(), request, "docs");
    }

    /**
     * Uses the same handler and name as the list route; only the matched path, which carries
     * doc_id, differs.
     */
    @GET
    @Path("docs/{doc_id}")
    public Response getDoc(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new DocumentsAPIRequestHandler(), request, "docs");
    }

    @POST
    @Path("docs")
    public Response addDoc(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new DocumentsAPIRequestHandler(), request, "docs");
    }

    /**
     * Updating uses the same post call and name as adding; only the matched path, with doc_id,
     * tells the two apart.
     */
    @POST
    @Path("docs/{doc_id}")
    public Response updateDoc(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new DocumentsAPIRequestHandler(), request, "docs");
    }

    @PUT
    @Path("docs")
    public Response tagDocs(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.put(new DocumentsAPIRequestHandler(), request, "docs");
    }

    @DELETE
    @Path("docs/{doc_id}")
    public Response deleteDoc(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.delete(new DocumentsAPIRequestHandler(), request, "docs");
    }

    /**
     * Under the JAX-RS rule that a template with more literal characters wins, GET docs/count
     * always lands here and never on docs/{doc_id}.
     */
    @GET
    @Path("docs/count")
    public Response countDocs(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new DocumentsCountAPIRequestHandler(), request, "docs");
    }

    @GET
    @Path("docpolicies")
    public Response getDocPolicies(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new DocPolicyAPIRequestHandler(), request, "docpolicies");
    }

    /**
     * Unlike the other routes, this one passes the UriInfo to a different get overload in place of
     * a name.
     */
    @GET
    @Path("docpolicies/{docpolic_id}")
    public Response getDocPolicy(@Context HttpServletRequest request, @Context UriInfo uriInfo) {
        return ApiRequestHandlerInvoker.get(new DocPolicyAPIRequestHandler(), request, uriInfo);
    }

    @POST
    @Path("docpolicies")
    public Response addDocPolicy(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new DocPolicyAPIRequestHandler(), request, "docpolicies");
    }
}
