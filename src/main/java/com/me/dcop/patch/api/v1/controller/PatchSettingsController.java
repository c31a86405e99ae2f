/*
 * Serves patch-store settings under patch/settings: a PUT that changes the store location and a
 * GET that validates a proposed location. The PUT resolves the caller through PatchRequestUtils
 * and requires Settings_Write on MSP installations or PatchMgmt_Admin otherwise. It then passes
 * the new location with the user's locale and ID to PatchSettingsService. The GET takes the locale
 * and user ID from the servlet request and returns the service's result map unchanged.
 */
package com.me.dcop.patch.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.patch.api.v1.service.PatchSettingsService;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.cleanup_settings.api.v1.model.CleanupSettings;

import java.util.HashMap;
import java.util.Locale;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("patch/settings")
public class PatchSettingsController {

    private PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
    private PatchSettingsService patchSettingsService = new PatchSettingsService();
    /**
     * Shared exception instance thrown as-is when the store-location role check fails; it carries
     * status UNAUTHORIZED with the UAC_UNAUTHORIZED code.
     */
    private DCAPIException notAuthorizedAPIException = new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");

    /**
     * API to update the Patch Store Location
     *
     * @param cleanupSettings Repo. Location Object
     * @throws DCAPIException API Exception
     */
    @PUT
    @Path("/storeLocation")
    @Consumes(MediaType.APPLICATION_JSON)
    @AllRolesMatched(@RolesAllowed({"All_Managed_Computer"}))
    @NotDemoMode
    public void updatePatchStoreLocation(CleanupSettings cleanupSettings, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        DCUser dcUser = patchRequestUtils.getUser(containerRequestContext);
        // The annotation requires only All_Managed_Computer, and this check adds the settings
        // role, so a caller without it cannot change the store location.
        if(!dcUser.isUserInRole(CustomerInfoUtil.getInstance().isMSP() ? "Settings_Write" : "PatchMgmt_Admin")) {
            throw notAuthorizedAPIException;
        }
        patchSettingsService.updatePatchStoreLocation(cleanupSettings.getStoreLocation(), dcUser.getUserLocale(), dcUser.getUserID());
    }

    @GET
    @Path("validatePatchRepoLocation")
    @Produces("application/validatePatchRepoLocation.v1+json")
    public HashMap validatePatchStore(@QueryParam("storeLocation") String storeLocation, @Context HttpServletRequest requestContext) throws DCAPIException, DataAccessException, SyMException {
        // The servlet API derives this locale from the Accept-Language header, or uses the server
        // default. The user ID is that of the currently logged-in user on the same request.
        Locale locale = requestContext.getLocale();
        Long userID = SYMClientUtil.getCurrentlyLoggedInUserID(requestContext);
        return patchSettingsService.isValidStoreLocation(storeLocation, locale, userID);
    }
}
