/*
 * Exposes two POST endpoints that list devices for distributing either a compliance profile or an
 * app to a label. Each handler fills its body model with the caller's details, the skip-token
 * query value and the path ids. It calls setBasicDetails last and passes the model to the same
 * DistributionService.getDistributionDevices.
 */
package com.me.mdm.api.controller;

import com.me.mdm.server.distribution.model.AppDeviceDistributionModel;
import com.me.mdm.server.distribution.model.ComplianceDeviceDistributionModel;
import com.me.mdm.server.distribution.model.DistributionDeviceListModel;
import com.me.mdm.server.distribution.service.DistributionService;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

@Path("distribute")
public class DistributionController extends MdmBaseController {

    DistributionService service = new DistributionService();

    @POST
    @Path("/compliance/{profile_id}/devices")
    public DistributionDeviceListModel getDeviceForProfileDistribution(@Context UriInfo uriInfo, @Context ContainerRequestContext context, @PathParam("profile_id") Long profileId, @QueryParam("skip-token") String skipToken,
        ComplianceDeviceDistributionModel distributionModel) throws Exception
    {
        distributionModel.setCustomerUserDetails(context);
        // skipToken is null when the skip-token query parameter is absent, and it is stored as
        // given.
        distributionModel.setSkipToken(skipToken);
        distributionModel.setProfileId(profileId);
        // Runs after the customer details, skip token and profile id are on the model, in the same
        // order the app handler below uses.
        distributionModel.setBasicDetails();
        return service.getDistributionDevices(distributionModel);
    }

    @POST
    @Path("/app/{app_id}/labels/{label_id}/devices")
    @Consumes(MediaType.APPLICATION_JSON)
    public DistributionDeviceListModel getDeviceForAppDistribution(@PathParam("app_id") Long appId, @PathParam("label_id") Long labelId, @Context ContainerRequestContext context, @Context UriInfo uriInfo, @QueryParam("skip-token") String skipToken,
        AppDeviceDistributionModel distributionModel) throws Exception
    {
        distributionModel.setCustomerUserDetails(context);
        distributionModel.setSkipToken(skipToken);
        distributionModel.setAppId(appId);
        distributionModel.setLabelId(labelId);
        distributionModel.setBasicDetails();
        return service.getDistributionDevices(distributionModel);
    }

}
