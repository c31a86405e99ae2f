/*
 * Serves the configuration template of a single app through one GET handler. It builds an
 * AppConfigModel from the caller's customer details and the path app ID, and runs
 * AppConfigurationService.validateAppGroupID for that app and customer. It then returns the
 * template the service builds from the model.
 */
package com.me.mdm.api.controller.apps;

import com.adventnet.persistence.DataAccessException;
import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.server.apps.config.model.AppConfigModel;
import com.me.mdm.server.apps.config.model.AppConfigResponseModel;
import com.me.mdm.server.profiles.api.service.AppConfigurationService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("app_configurations/apps/{app_id}/configuration_template")
public class AppConfigurationTemplateController extends MdmBaseController {
    private AppConfigurationService appConfigurationService = new AppConfigurationService();

    @GET
    public AppConfigResponseModel getAppConfigTemplate(@Context ContainerRequestContext requestContext, @PathParam("app_id") Long appId) throws DataAccessException {
        // No release label is involved here, unlike the per-label configuration routes, so only
        // the app ID and the customer identify the template.
        AppConfigModel appConfigModel = new AppConfigModel();
        appConfigModel.setCustomerUserDetails(requestContext);
        appConfigModel.setAppId(appId);
        new AppConfigurationService().validateAppGroupID(appId,appConfigModel.getCustomerId());
        return appConfigurationService.getAppConfigurationTemplate(appConfigModel);
    }
}
