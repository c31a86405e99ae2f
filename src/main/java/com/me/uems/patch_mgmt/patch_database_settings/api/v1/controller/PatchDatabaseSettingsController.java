/*
 * Exposes a JAX-RS resource under "patch/settings" for reading and writing patch database
 * settings. The GET handler hands off to the service and returns its settings object. The PUT
 * handler first checks the caller's role. It then converts the same untyped JSON map twice, once
 * into platform settings for the service and once into scheduler details for the patch database
 * settings API. It writes a security log line in a finally block whatever the outcome, and on a
 * summary instance it also counts the click and tags the servlet request with probe attributes.
 */
package com.me.uems.patch_mgmt.patch_database_settings.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.annotations.RestrictMatched;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.api.v1.model.PatchDatabasePlatformSettings;
import com.me.uems.patch_mgmt.patch_database_settings.api.v1.model.PatchDatabaseSchedulerDetails;
import com.me.uems.patch_mgmt.patch_database_settings.api.v1.service.PatchDatabaseSettingsService;

import java.util.HashMap;
import java.util.logging.Level;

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
import javax.ws.rs.core.Response;

@Path("patch/settings")
public class PatchDatabaseSettingsController {

    PatchDatabaseSettingsService patchDatabaseSettingsService = new PatchDatabaseSettingsService();
    PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
    /**
     * One instance is built with the controller and rethrown on every failed role check, so each
     * rejection carries the same status, error code and message key.
     */
    private DCAPIException notAuthorizedAPIException = new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");

    @GET
    @Path("patchDatabaseSettings")
    @Produces("application/patchDatabaseSettings.v1+json")
    public PatchDatabasePlatformSettings getPatchDatabaseSettings(@QueryParam("platform") Integer platform, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // The platform argument and request context are not passed on, so the result here does not
        // vary with them.
        return patchDatabaseSettingsService.getPatchDatabaseSettings();
    }

    @PUT
    @Path("patchDatabaseSettings")
    @Consumes("application/patchDatabaseSettings.v1+json")
    @AllRolesMatched(@RolesAllowed("All_Managed_Computer"))
    @RestrictMatched(value = "Probe")
    @NotDemoMode
    public HashMap updatePatchDatabaseSettings(HashMap payload, @Context HttpServletRequest requestContext, @Context ContainerRequestContext containerRequestContext) throws DCAPIException {
        HashMap<String, String> logData = new HashMap<>();
        HashMap result = new HashMap();
        try {
            DCUser dcUser = patchRequestUtils.getUser(containerRequestContext);
            // MSP setups require Settings_Write and others require PatchMgmt_Admin; for example, a
            // non-MSP user holding only Settings_Write is rejected.
            if (!dcUser.isUserInRole(CustomerInfoUtil.getInstance().isMSP() ? "Settings_Write" : "PatchMgmt_Admin")) {
                logData.put("remarks", "user don't have access for updating patch database settings");
                result.put("remarks", "user don't have access for updating patch database settings");
                // Thrown inside the try, so the DCAPIException catch rethrows it unchanged and the
                // finally block still logs the denial remark.
                throw notAuthorizedAPIException;
            }
            ObjectMapper mapper = new ObjectMapper();
            // Unknown properties must be ignored because one payload holds the fields of both
            // target classes, and each conversion keeps only its own.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Settings are saved before the scheduler call; if the scheduler update then throws,
            // the settings call has already returned and the caller sees an internal error.
            patchDatabaseSettingsService.updatePatchDatabaseSettings(mapper.convertValue(payload, PatchDatabasePlatformSettings.class), requestContext);
            PatchAPIFactoryProvider.getPatchDatabaseSettingsApi().updatePatchSchedulerSettings(dcUser.getUserID(), dcUser.isAdminUser(),
                    mapper.convertValue(payload, PatchDatabaseSchedulerDetails.class));
            logData.put("remarks", "patch database settings have saved successfully ");
            result.put("remarks", "patch database settings have saved successfully ");

        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            logData.put("remarks", "error occurred while saving patch database settings");
            result.put("remarks", "error occurred while saving patch database settings");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        } finally {
            // Runs on success, denial and error alike; logData holds the last remark set, or is
            // empty if getUser threw a DCAPIException.
            SecurityOneLineLogger.log("Patch Management", "Patch Database Settings", logData.toString(), Level.INFO);
        }
        // Reached only on success, since every catch path throws.
        if (SyMUtil.isSummaryInstance()) {
            ApiFactoryProvider.getEvaluatorAPI().addOrIncrementClickCountForTrialUsers("SummaryServer", "PatchDBSettings");
            requestContext.setAttribute("isProbeRequest", true);
            requestContext.setAttribute("eventID", 95202);
        }
        return null;
    }
}
