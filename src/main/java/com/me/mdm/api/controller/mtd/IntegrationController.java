/*
 * Exposes mtd/integration endpoints to enable, read, remove and pre-check an integration whose
 * kind is chosen by the type query parameter. Each handler builds a BaseAPIModel carrying the
 * caller's customer and user details and passes it, together with the type, to
 * MTDIntegrationService. Exceptions from the service propagate to the caller.
 */
package com.me.mdm.api.controller.mtd;

import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.server.mtd.api.model.IntegrationDetails;
import com.me.mdm.server.mtd.api.service.MTDIntegrationService;
import com.me.mdm.server.mtd.datahandler.model.MTDIntegrationModel;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("mtd/integration")
public class IntegrationController extends MdmBaseController{

    private MTDIntegrationService mtdService = new MTDIntegrationService();

    @POST
    public MTDIntegrationModel enableMTDIntegration(@Context ContainerRequestContext requestContext, @QueryParam("type") int type) throws Exception {
        BaseAPIModel baseAPIModel = new BaseAPIModel();
        baseAPIModel.setCustomerUserDetails(requestContext);
        return mtdService.enableMTDIntegration(baseAPIModel,type);
    }

    @GET
    public MTDIntegrationModel getMTDIntegration(@Context ContainerRequestContext requestContext,@QueryParam("type") int type) throws Exception {
        BaseAPIModel baseAPIModel = new BaseAPIModel();
        baseAPIModel.setCustomerUserDetails(requestContext);
        return mtdService.getMTDIntegration(baseAPIModel,type);
    }

    @DELETE
    public Response removeMTDIntegration(@Context ContainerRequestContext requestContext, @QueryParam("type") int type) throws Exception {
        BaseAPIModel baseAPIModel = new BaseAPIModel();
        baseAPIModel.setCustomerUserDetails(requestContext);
        mtdService.removeMTDIntegration(baseAPIModel, type);
        // Removal returns 202 Accepted with no body once the service call returns; it does not
        // echo a model back.
        return Response.accepted().build();
    }

    @GET
    @Path("predetails")
    public IntegrationDetails getPreDetails(@Context ContainerRequestContext requestContext,@QueryParam("type") int type) throws Exception {
        BaseAPIModel baseAPIModel = new BaseAPIModel();
        baseAPIModel.setCustomerUserDetails(requestContext);
        return mtdService.preDetails(baseAPIModel,type);
    }
}
