/*
 * Exposes the patch download window settings over REST as a single resource with a read and a
 * write, both passed straight to PatchSettingsService. The write first asks PatchFeatureFlags
 * whether the feature is off for this deployment. If it is, the write is refused with a prebuilt
 * unauthorized response and nothing is saved.
 */
package com.me.dc.patch.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.patch.api.annotations.IsDownloadWindowAllowed;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.v1.model.settings.cleanupSettings.DownloadSettings;
import com.me.dc.patch.api.v1.service.PatchSettingsService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("patch/downloadWindow")
public class DownloadWindowController {

    /**
     * One service instance is created per controller instance and shared by the GET and PUT
     * handlers.
     */
    private PatchSettingsService patchSettingsService = new PatchSettingsService();
    /**
     * Built once per controller instance and reused on every refused PUT, with status 401 and a
     * message key rather than literal text.
     */
    final Response ACCESS_DENIED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED,
                                                                 DCAPIErrorCodes.UAC_UNAUTHORIZED,
                                                                 "dc.rest.authentication.unauthorized");

    public DownloadWindowController() {
    }

    @GET
    @IsDownloadWindowAllowed
    @Produces("application/downloadSettings.v1+json")
    public DownloadSettings getDownloadWindow() throws DCAPIException {
        return patchSettingsService.getDownloadSettings();
    }

    @PUT
    @NotDemoMode
    @IsDownloadWindowAllowed
    @Consumes("application/downloadSettings.v1+json")
    public void saveDownloadWindow(DownloadSettings downloadSettings,
                                   @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        // A fresh flag object is created on each request, so the check reads the flag state at the
        // time of the call.
        PatchFeatureFlags patchFeatureFlags = new PatchFeatureFlags();
        if (patchFeatureFlags.downloadWindowNotForMSP()) {
            // Throwing here skips setDownloadSettings entirely, so a refused request leaves the
            // stored settings unchanged.
            throw new WebApplicationException(ACCESS_DENIED);
        }
        patchSettingsService.setDownloadSettings(downloadSettings);
    }

}
