package com.me.mdm.server.conditionalaccess.api;

import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.server.conditionalaccess.api.model.CAStoreConfigReqModel;
import com.me.mdm.server.conditionalaccess.api.model.CAStoreConfigRespModel;
import com.me.mdm.server.conditionalaccess.app.ConfigureAppsForConditionalAccess;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * Conditional access of a directory domain's devices: whether the customer's app stores and authenticator
 * apps are ready for it.
 */
@Path("conditional_access")
public class CAPolicyAPIController extends MdmBaseController {

    @POST
    @Path("store_config")
    public CAStoreConfigRespModel getStoreConfig(@Context ContainerRequestContext requestContext, CAStoreConfigReqModel requestModel) {
        // The customer comes from the request context, not from the body.
        requestModel.setCustomerUserDetails(requestContext);
        return ConfigureAppsForConditionalAccess.getInstance().handleStoreConfig(requestModel);
    }
}
