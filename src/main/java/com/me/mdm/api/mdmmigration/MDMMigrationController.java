/*
 * Exposes the MDM migration REST endpoints under the path migration. Each method builds a fresh
 * request handler and passes it, with the servlet request and a name string, to
 * ApiRequestHandlerInvoker, whose Response is returned as is. The controller keeps no state
 * between calls.
 */
package com.me.mdm.api.mdmmigration;

import com.me.mdm.api.controller.ApiRequestHandlerInvoker;
import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.mdmmigration.target.MDMMigrationUpdateAPIRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The migration from another MDM, served by the migration API request handlers: the API services,
 * the migration data update, the fetches of a config and the summary.
 */
@Path("migration")
public class MDMMigrationController extends MdmBaseController {

    @GET
    @Path("services")
    public Response getAPIServices(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new MigrationServicesAPIRequestHandler(), request, "migration");
    }

    @POST
    @Path("data")
    public Response updateMigrationData(@Context HttpServletRequest request) {
        // This is the only POST endpoint here, and its handler comes from the mdmmigration.target
        // package rather than this one.
        return ApiRequestHandlerInvoker.post(new MDMMigrationUpdateAPIRequestHandler(), request, "migration");
    }

    @GET
    @Path("fetchdevices/{fetchdevice_id}")
    public Response fetchAllDevices(@Context HttpServletRequest request) {
        // The {fetchdevice_id} path segment is not taken as a parameter, so it reaches the handler
        // only inside the request.
        return ApiRequestHandlerInvoker.get(new FetchAllDevicesAPIRequestHandler(), request, "fetchdevices");
    }

    @GET
    @Path("fetchgroups/{fetchgroup_id}")
    public Response fetchAllGroups(@Context HttpServletRequest request) {
        // As with devices, {fetchgroup_id} stays in the request and is not passed separately.
        return ApiRequestHandlerInvoker.get(new FetchAllGroupsAPIRequestHandler(), request, "fetchgroups");
    }

    @GET
    @Path("fetchorganizations/{fetchorganization_id}")
    public Response fetchAllOrganizations(@Context HttpServletRequest request) {
        // {fetchorganization_id} is likewise left in the request for the handler to read.
        return ApiRequestHandlerInvoker.get(new FetchAllOrganizationsAPIRequestHandler(), request, "fetchorganizations");
    }

    @GET
    @Path("summary")
    public Response getMigrationSummary(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new MigrationSummaryAPIRequestHandler(), request, "summary");
    }

    @GET
    @Path("summary/{summary_id}")
    public Response getConfigMigrationSummary(@Context HttpServletRequest request) {
        // This uses the same handler type and the same name "summary" as getMigrationSummary, so
        // the two endpoints differ only by the {summary_id} segment carried in the request.
        return ApiRequestHandlerInvoker.get(new MigrationSummaryAPIRequestHandler(), request, "summary");
    }
}
