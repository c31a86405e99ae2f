/*
 * Exposes internal maintenance operations as JAX-RS endpoints under the internal-tools root path.
 * Each endpoint is a thin wrapper that calls the matching method on one InternalToolsService
 * instance and answers 200 with an empty body once that call returns. Any DCAPIException from the
 * service, such as the 401 raised when developer mode is off, propagates out of the endpoint
 * rather than being turned into a response here. Only the resource XML regeneration endpoint adds
 * handling of its own, writing a security audit line whether the work succeeds or fails.
 */
package com.me.galderel.support.internaltools.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.galderel.support.internaltools.api.v1.service.InternalToolsService;
import com.me.galderel.support.internaltools.core.InternalToolsConstants;
import com.me.galderel.support.internaltools.core.InternalToolsMime;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

@Path(InternalToolsConstants.INTERNAL_TOOLS_PATH)
public class InternalToolsController {

    /**
     * One service per controller instance, and each endpoint delegates to it without passing any
     * request context.
     */
    private InternalToolsService internalToolsService = new InternalToolsService();

    @POST
    @Path(InternalToolsConstants.CREATE_DEMO_USER_PATH)
    public Response createDemoUser() throws DCAPIException  {
        internalToolsService.createDemoUser();
        return Response.ok().build();
    }

    @POST
    @Path(InternalToolsConstants.GENERATE_PATCH_REPORTS_PATH)
    public Response generatePatchReports() throws DCAPIException {
        internalToolsService.generatePatchReports();
        return Response.ok().build();
    }

    @POST
    @Path(InternalToolsConstants.GENERATE_INVENTORY_REPORT_PATH)

    public Response generateInventoryReports() throws DCAPIException {
        internalToolsService.generateInventoryReports();
        return Response.ok().build();
    }

    @PUT
    @Path(InternalToolsConstants.POPULATE_WIN_DEVICES_PATH)
    public Response populateWindowsDevices() throws DCAPIException {
        internalToolsService.populateWindowsDevices();
        return Response.ok().build();
    }

    @PUT
    @Path(InternalToolsConstants.UPDATE_SOM_SYNC_TIME_PATH)
    public Response updateSomLastSyncTime() throws DCAPIException {
        internalToolsService.updateSomLastSyncTime();
        return Response.ok().build();
    }

    @PUT
    @Path(InternalToolsConstants.TOGGLE_POWER_REPORT_PATH)
    @Consumes(InternalToolsMime.POWER_REPORT_STATUS_JSON)
    public Response togglePowerReport(Map powerReportStatusJSON) throws DCAPIException {
        // The JSON body arrives as a raw Map, and the service reads its "status" entry.
        internalToolsService.togglePowerReports(powerReportStatusJSON);
        return Response.ok().build();
    }

    @PUT
    @Path(InternalToolsConstants.REGENERATE_RESOURCE_XML_PATH)
    public Response regenerateResourceXML() throws DCAPIException {
        // The remarks are filled in before the finally block logs them, so the audit line records
        // either success or failure. Rethrowing keeps the error as the response while the failure
        // is still logged.
        JSONObject auditDetails = new JSONObject();
        try {
            this.internalToolsService.regenerateResourceXML();
            auditDetails.put("REMARKS", "Resource XML regenerated");
        } catch (Exception e) {
            auditDetails.put("REMARKS", "Resource XML regeneration failed");
            throw e;
        } finally {
            SecurityOneLineLogger.log( "Scope_of_Management", "Resource_Xml_Regen", auditDetails, Level.INFO );
        }
        return Response.ok().build();
    }

}
