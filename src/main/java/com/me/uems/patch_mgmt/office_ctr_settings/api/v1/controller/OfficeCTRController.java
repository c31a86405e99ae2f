/*
 * REST endpoints under "patch/settings" that read and update the officeClickToRun settings and a
 * per-user prompt state, handing all work to OfficeCTRService. Each handler takes identity from
 * the request through PatchRequestUtils: the update uses the login id, and the prompt endpoints
 * use the user id. The POST update adds a role check in code on top of the annotation, and the
 * role it needs depends on whether the install is MSP. The GET settings endpoint turns any failure
 * into a generic 500 DCAPIException.
 */
package com.me.uems.patch_mgmt.office_ctr_settings.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.uems.patch_mgmt.office_ctr_settings.api.v1.service.OfficeCTRService;

import java.util.HashMap;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("patch/settings")
public class OfficeCTRController {

    /**
     * Each controller instance creates its own helper and service objects.
     */
    PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
    OfficeCTRService officeCTRService = new OfficeCTRService();

    /**
     * One exception object is built up front and thrown for every rejected update, so all
     * rejections share the same instance.
     */
    private DCAPIException notAuthorizedAPIException = new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");

    @Path("officeClickToRun")
    @Produces("application/officeClickToRun.v1+json")
    @POST
    @AllRolesMatched(@RolesAllowed({"All_Managed_Computer"}))
    public HashMap updateOfficeCTRInfo(HashMap officeCTRMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = this.patchRequestUtils.getUser(requestContext);

        // MSP installs need Settings_Write and others need PatchMgmt_Admin, so a non-MSP user with
        // only All_Managed_Computer gets 401.
        if (!dcUser.isUserInRole(CustomerInfoUtil.getInstance().isMSP() ? "Settings_Write" : "PatchMgmt_Admin")) {
            throw this.notAuthorizedAPIException;
        }

        // The update is tied to the login id, not the user id the prompt endpoints use.
        Long loginId = this.patchRequestUtils.getLoginIdFromReq(requestContext);

        return officeCTRService.updateOfficeCTRInfo(officeCTRMap, loginId);
    }

    @Path("officeClickToRun")
    @Produces("application/officeClickToRun.v1+json")
    @Consumes("application/officeClickToRun.v1+json")
    @GET
    @AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
    public HashMap getOfficeCTRInfo(@Context ContainerRequestContext requestContext) throws DCAPIException {
        // Any exception from the service is replaced by a generic internal error, so its details
        // never reach the response.
        try {
            return officeCTRService.getOfficeCTRInfo();
        } catch(Exception exp) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    @Path("officeCTRPPMPrompt")
    @Produces("application/officeCTRPPMPrompt.v1+json")
    @Consumes("application/officeCTRPPMPrompt.v1+json")
    @GET
    @AllRolesMatched(@RolesAllowed({"All_Managed_Computer"}))
    public HashMap<String, String> getOfficeCTRPPMPrompt(@Context ContainerRequestContext requestContext) {
        // The prompt state is read per user id.
        Long userID = this.patchRequestUtils.getUserIdFromReq(requestContext);
        return officeCTRService.getOfficeCTRPMPrompt(userID);
    }

    @Path("officeCTRPPMPrompt")
    @Produces("application/officeCTRPPMPrompt.v1+json")
    @POST
    @AllRolesMatched(@RolesAllowed({"All_Managed_Computer"}))
    public HashMap<String, String> setOfficeCTRPPMPrompt(@Context ContainerRequestContext requestContext) {
        // The POST takes no body; the user id from the request is all the service receives.
        Long userID = this.patchRequestUtils.getUserIdFromReq(requestContext);
        return officeCTRService.setOfficeCTRPPMPrompt(userID);
    }

}
