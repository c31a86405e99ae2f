/*
 * Serves the patch cleanup settings over REST under patch/settings/cleanupSettings: GET returns
 * what PatchCleanupSettingsService reports, and PUT checks the caller's role before handing the
 * new settings to that service. The PUT handler records one remark per request, either the outcome
 * or an error note, and writes it to the security one-line log in its finally block, so every
 * attempt is logged whether it succeeds or throws.
 */
package com.me.uems.patch_mgmt.cleanup_settings.api.v1.controller;

import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.uems.patch_mgmt.cleanup_settings.api.v1.model.CleanupSettings;
import com.me.uems.patch_mgmt.cleanup_settings.api.v1.service.PatchCleanupSettingsService;

import java.util.HashMap;
import java.util.logging.Level;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONException;

@Path("patch/settings")
public class
PatchCleanupSettingsController {

	PatchCleanupSettingsService patchCleanupSettingsService = new PatchCleanupSettingsService();
	PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
    /**
     * The same exception instance is thrown on each role-check failure, which makes it reach the
     * client as 401 UNAUTHORIZED.
     */
    private DCAPIException notAuthorizedAPIException = new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");

	@GET
	@Path("cleanupSettings")
	@Produces("application/cleanupSettings.v1+json")
	public CleanupSettings getCleanupSettings() throws DCAPIException {
		return patchCleanupSettingsService.getCleanupSettings();
	}

	@PUT
	@Path("cleanupSettings")
	@Consumes("application/cleanupSettings.v1+json")
	@Produces("application/cleanupSettings.v1+json")
	@AllRolesMatched(@RolesAllowed({"All_Managed_Computer"}))
	@NotDemoMode
	public HashMap updatePatchCleanupSettings(CleanupSettings cleanupSettings, @Context ContainerRequestContext containerRequestContext) throws DCAPIException, JSONException {
		HashMap logData = new HashMap();
		HashMap result = new HashMap();

		try {
			DCUser dcUser = patchRequestUtils.getUser(containerRequestContext);
			// MSP setups require Settings_Write and other setups require PatchMgmt_Admin, on top
			// of the All_Managed_Computer role already demanded by the annotation.
			if(!dcUser.isUserInRole(CustomerInfoUtil.getInstance().isMSP() ? "Settings_Write" : "PatchMgmt_Admin")){
				throw notAuthorizedAPIException;
			}

			// The service reports success as a boolean, so a false result still returns normally,
			// only with the "Cannot update" remark instead of an error status.
			boolean isSettingSaved = patchCleanupSettingsService.updatePatchCleanupSettings(dcUser.getUserID(), dcUser.isAdminUser(), cleanupSettings);
			if (isSettingSaved) {
				logData.put("remarks", "Cleanup settings have saved successfully");
				result.put("remarks" , "Cleanup settings have saved successfully");
			} else {
				logData.put("remarks", "Cannot update cleanup settings");
				result.put("remarks" , "Cannot update cleanup settings");
			}

		} catch (DCAPIException ex) {
			logData.put("remarks", "error occurred while saving cleanup settings");
			// Rethrown unchanged so its own status and code, such as the 401 above, reach the
			// client.
			throw ex;
		} catch (Exception ex) {
			logData.put("remarks", "error occurred while saving cleanup settings");
			// Any other failure, including one from getUser, is replaced by a generic
			// internal-error DCAPIException.
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Something went wrong. dc.rest.api_internal_error");
		} finally {
			SecurityOneLineLogger.log("Patch Management", "Cleanup Settings", logData.toString(), Level.INFO);
		}

		// The map carries only a "remarks" entry, set in the if or else branch above.
		return result;
	}
}
