/*
 * Routes five device paths to their request handlers through ApiRequestHandlerInvoker. Each method
 * calls its get, post, put or delete, so the handler's matching method runs. Every call passes
 * devices as the key from which ids are read in the path.
 */
package com.me.mdm.api.controller;

import com.me.mdm.api.command.stageddevice.StagedDeviceAssignUserAPIRequestHandler;
import com.me.mdm.api.enrollment.EnrollmentStatusAPIRequestHandler;
import com.me.mdm.api.enrollment.ReAssignUserAPIRequestHandler;
import com.me.mdm.api.enrollment.RemoveDeprovisoninedDeviceAPIRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The managed devices, served by the device API request handlers; the path gives device_id.
 */
@Path("devices")
public class DeviceController extends MdmBaseController {

    @GET
    @Path("enrollment_status")
    public Response getEnrollmentStatus(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new EnrollmentStatusAPIRequestHandler(), request, "devices");
    }

    /**
     * A DELETE on the deprovisioned collection, not on one device; this path has no device_id.
     */
    @DELETE
    @Path("deprovisioned")
    public Response removeDeprovisionedDevices(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.delete(new RemoveDeprovisoninedDeviceAPIRequestHandler(), request, "devices");
    }

    @GET
    @Path("{device_id}/reassign_user")
    public Response getReAssignUserDetails(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.get(new ReAssignUserAPIRequestHandler(), request, "devices");
    }

    /**
     * Same path and handler as the GET above; only the HTTP method differs, so the handler's
     * doPost runs instead of doGet.
     */
    @POST
    @Path("{device_id}/reassign_user")
    public Response reAssignUser(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.post(new ReAssignUserAPIRequestHandler(), request, "devices");
    }

    /**
     * A PUT, so the staged-device handler's doPut serves it.
     */
    @PUT
    @Path("{device_id}/assign_user")
    public Response assignUserToStagedDevice(@Context HttpServletRequest request) {
        return ApiRequestHandlerInvoker.put(new StagedDeviceAssignUserAPIRequestHandler(), request, "devices");
    }
}
