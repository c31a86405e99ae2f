/*
 * Exposes JAX-RS GET, POST and DELETE handlers for the configuration of one app under one release
 * label, both taken from the URL path. Each handler builds or receives an AppConfigModel and fills
 * in the customer details and the two IDs. It then runs the same three AppService validation calls
 * in the same order. Finally it passes the model to the matching AppService read, add or delete
 * call.
 */
package com.me.mdm.api.controller.apps;

import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.server.apps.api.service.AppService;
import com.me.mdm.server.apps.config.model.AppConfigModel;
import com.me.mdm.server.apps.config.model.AppConfigResponseModel;

import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Every handler below binds both path segments to Long parameters, so one resource URL addresses
 * one app-and-label pair.
 */
@Path("apps/{app_id}/labels/{label_id}/configuration")
public class AppConfigurationController extends MdmBaseController {
    private AppService appService = new AppService();
    protected Logger logger = Logger.getLogger("MDMAppMgmtLogger");

    @GET
    public AppConfigResponseModel getAppConfig(@Context ContainerRequestContext requestContext, @PathParam("app_id") Long appId, @PathParam("label_id") Long labelId) throws Exception {
        AppConfigModel appConfigModel = new AppConfigModel();
        // Customer details must be set first, because the validation calls below read
        // getCustomerId from this model.
        appConfigModel.setCustomerUserDetails(requestContext);
        appConfigModel.setAppId(appId);
        appConfigModel.setLabelId(labelId);
        // The app and the label are each checked against the customer, then the pair is checked
        // together, and the service call runs only after all three.
        appService.validateIfAppFound(appConfigModel.getAppId(), appConfigModel.getCustomerId());
        appService.validateIfReleaseLabelFound(appConfigModel.getLabelId(),appConfigModel.getCustomerId());
        appService.validateIfAppAndReleaseLabelFound(appConfigModel.getAppId(),appConfigModel.getLabelId());
        return appService.getAppConfiguration(appConfigModel);
    }
    @POST
    public AppConfigResponseModel postAppConfig(@Context ContainerRequestContext requestContext, @PathParam("app_id") Long appId, @PathParam("label_id") Long labelId, AppConfigModel appConfigModel) throws Exception {
        // The body arrives already bound to an AppConfigModel, so setting the IDs here replaces
        // any app or label IDs the body carried with the path values.
        appConfigModel.setCustomerUserDetails(requestContext);
        appConfigModel.setAppId(appId);
        appConfigModel.setLabelId(labelId);
        appService.validateIfAppFound(appConfigModel.getAppId(), appConfigModel.getCustomerId());
        appService.validateIfReleaseLabelFound(appConfigModel.getLabelId(),appConfigModel.getCustomerId());
        appService.validateIfAppAndReleaseLabelFound(appConfigModel.getAppId(),appConfigModel.getLabelId());
        return appService.addAppConfiguration(appConfigModel);
    }
    @DELETE
    public Response deleteAppConfig(@Context ContainerRequestContext requestContext, @PathParam("app_id") Long appId, @PathParam("label_id") Long labelId) throws Exception {
        AppConfigModel appConfigModel = new AppConfigModel();
        appConfigModel.setCustomerUserDetails(requestContext);
        appConfigModel.setAppId(appId);
        appConfigModel.setLabelId(labelId);
        appService.validateIfAppFound(appConfigModel.getAppId(), appConfigModel.getCustomerId());
        appService.validateIfReleaseLabelFound(appConfigModel.getLabelId(),appConfigModel.getCustomerId());
        appService.validateIfAppAndReleaseLabelFound(appConfigModel.getAppId(),appConfigModel.getLabelId());
        appService.deleteAppConfiguration(appConfigModel);
        // A 202 with an empty body is returned once deleteAppConfiguration returns without
        // throwing.
        return Response.status(202).build();
    }
}
