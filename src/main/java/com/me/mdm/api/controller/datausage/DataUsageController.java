/*
 * Exposes datausage endpoints and hands their work to two services created once per controller
 * instance: DataUsageService for summaries and the group check, and DataUsageDistributionService
 * for linking profiles to groups. The summary and the profile-to-group handlers copy the caller's
 * customer and user details from the request context into the model they pass on. The group check
 * and the per-device summary pass only IDs.
 */
package com.me.mdm.api.controller.datausage;

import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.server.datausage.service.DataUsageService;
import com.me.mdm.server.device.api.annotations.ValidDevice;
import com.me.mdm.server.device.api.model.datausage.DataUsageDeviceSummary;
import com.me.mdm.server.device.api.model.datausage.DataUsageGroupVerifyModel;
import com.me.mdm.server.device.api.model.datausage.DataUsageGroupVerifyResponseModel;
import com.me.mdm.server.device.api.model.datausage.InventoryDataUsageModel;
import com.me.mdm.server.profiles.api.model.ProfileAssociationToGroupModel;
import com.me.mdm.server.profiles.api.service.DataUsageDistributionService;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("datausage")
public class DataUsageController extends MdmBaseController
{
    DataUsageService dataUsageService = new DataUsageService();
    DataUsageDistributionService dataUsageDistributionService = new DataUsageDistributionService();

    @GET
    @Path("/summary")
    public DataUsageDeviceSummary getDeviceDataUsageSummary (@Context ContainerRequestContext containerRequestContext)
    {
        // The summary needs no input beyond who is asking, so a bare BaseAPIModel carrying the
        // caller details is enough to scope it to the caller's customer.
        BaseAPIModel baseAPIModel = new BaseAPIModel();
        baseAPIModel.setCustomerUserDetails(containerRequestContext);
        return dataUsageService.getDataUsageDeviceSummary(baseAPIModel);
    }

    @POST
    @Path("/groups/verify")
    public DataUsageGroupVerifyResponseModel verifyIfTelecomPolicyIsAssociatedToAnyOfTheGroups(@Context ContainerRequestContext containerRequestContext, DataUsageGroupVerifyModel dataUsageGroupVerifyModel)
    {
        // Only the group ID list from the request body reaches the service; the request context is
        // not copied into any model here.
        return dataUsageService.verifyIfTemPolicyIsAssociated(dataUsageGroupVerifyModel.getGroupIds());
    }

    @GET
    @Path("/devices/{device_id}/summary")
    @ValidDevice
    public InventoryDataUsageModel getDeviceSpecificDataUsageSummary (@Context ContainerRequestContext requestContext , @PathParam("device_id") Long deviceId)
    {
        // The path's device ID goes straight to the service with no model around it; this endpoint
        // carries the @ValidDevice annotation.
        return dataUsageService.getDataUsageSummaryForDevice(deviceId);
    }

    @POST
    @Path("/profiles/groups")
    public Response associationDataUsageProfileToGroup(@Context ContainerRequestContext requestContext, ProfileAssociationToGroupModel profileAssociationToGroupModel)
    {
        profileAssociationToGroupModel.setCustomerUserDetails(requestContext);
        dataUsageDistributionService.associateProfilesToGroups(profileAssociationToGroupModel);
        // 202 Accepted with an empty body is sent only after associateProfilesToGroups returns; if
        // it throws, the exception propagates instead.
        return Response.status(Response.Status.ACCEPTED).build();
    }

    @DELETE
    @Path("/profiles/groups")
    public Response disassociateDataUsageProfileFromGroup(@Context ContainerRequestContext requestContext, ProfileAssociationToGroupModel profileAssociationToGroupModel)
    {
        profileAssociationToGroupModel.setCustomerUserDetails(requestContext);
        // Reads the same body type as the association endpoint, from a DELETE request, and answers
        // the same way once the service call returns.
        dataUsageDistributionService.disassociateProfilesToGroups(profileAssociationToGroupModel);
        return Response.status(Response.Status.ACCEPTED).build();
    }
}
