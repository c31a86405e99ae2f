/*
 * Serves two enrollment endpoints through one MDMEnrollmentService held per controller instance.
 * The GET passes the raw request context straight to the service. The POST first stamps the
 * caller's details onto the device-name model and returns an empty 200 once the service call
 * completes.
 */
package com.me.mdm.api.controller;

import com.me.mdm.server.enrollment.api.model.EnrollmentCheckForDevicesModel;
import com.me.mdm.server.enrollment.api.model.UpdateDeviceNameModel;
import com.me.mdm.server.enrollment.api.service.MDMEnrollmentService;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("enrollment")
public class MDMEnrollmentController extends MdmBaseController
{
	MDMEnrollmentService mdmEnrollmentService = new MDMEnrollmentService();

	@GET
	@Path("check_for_devices")
	public EnrollmentCheckForDevicesModel checkForDevices(@Context ContainerRequestContext requestContext) throws Exception
	{
		return this.mdmEnrollmentService.checkForDevices(requestContext);
	}

	@POST
	@Path("update_device_name")
	public Response updateDeviceName(@Context ContainerRequestContext requestContext, UpdateDeviceNameModel updateDeviceNameModel) throws Exception
	{
		updateDeviceNameModel.setCustomerUserDetails(requestContext);
		this.mdmEnrollmentService.updateDeviceNameService(updateDeviceNameModel);
		return Response.ok().build();
	}
}
