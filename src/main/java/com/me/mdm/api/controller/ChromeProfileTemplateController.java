/*
 * Exposes one GET endpoint, /chrome_templates/upgrade, that passes the caller's customer and user
 * details in a BaseAPIModel to ChromeProfileTemplateService.updateTemplateJSON.
 */
package com.me.mdm.api.controller;

import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.chrome.agent.templatesSync.ChromeProfileTemplateService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("/chrome_templates")
public class ChromeProfileTemplateController extends MdmBaseController {
    /**
     * The method returns void, so JAX-RS answers 204 No Content when updateTemplateJSON returns
     * normally.
     */
    @Path("/upgrade")
    @GET
    public void getUpdatedTemplates(@Context ContainerRequestContext requestContext){
        BaseAPIModel baseAPIModel=new BaseAPIModel();
        ChromeProfileTemplateService chromeProfileTemplateService = new ChromeProfileTemplateService();
        baseAPIModel.setCustomerUserDetails(requestContext);
        chromeProfileTemplateService.updateTemplateJSON(baseAPIModel);
    }
}
