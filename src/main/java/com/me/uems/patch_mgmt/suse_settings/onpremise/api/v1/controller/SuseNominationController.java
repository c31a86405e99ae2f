/*
 * REST endpoints under patch/settings/suse for SUSE product keys. They report the stored keys or,
 * when none exist, whether a usable proxy is set; they also validate submitted keys and save them
 * per customer. Saving persists through SuseSettingsService, records an event, hides the scan
 * message outside MSP, and creates the token scheduler. Validation errors and every save attempt
 * are written to the security one-line log.
 */
package com.me.uems.patch_mgmt.suse_settings.onpremise.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.uems.patch_mgmt.suse_settings.onpremise.api.v1.model.SuseProductKey;
import com.me.uems.patch_mgmt.suse_settings.onpremise.api.v1.service.SuseSettingsService;
import com.me.uems.patch_mgmt.suse_settings.onpremise.util.SuseCoreUtil;
import com.me.uems.patch_mgmt.suse_settings.onpremise.util.SuseSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

@Path("patch/settings/suse")
public class SuseNominationController {

    private SuseSettingsService suseService = new SuseSettingsService();
    private PatchRequestUtils patchRequestUtils = new PatchRequestUtils();

    private static final Logger PM_LOGGER = Logger.getLogger("PatchManagementLogger");

    @GET
    @Produces("application/suseproductkeys.v1+json")
    @AllRolesMatched(@RolesAllowed({"All_Managed_Computer", "PatchMgmt_Admin"}))
    @CustomerSegmented
    public HashMap getIfNominationExist(@Context ContainerRequestContext requestContext) throws DCAPIException {
        PM_LOGGER.log(Level.INFO, "SuseNominationController::getIfNominationExist");
        // The customer id from the request scopes both the existence check and the key lookup.
        Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
        HashMap map = new HashMap();
        try {
            // The response holds either "data" with the stored keys or only "proxyDefined", so
            // callers tell the two cases apart by which key is present.
            if (suseService.isProductKeysExist(customerId)) {
                map.put("data", suseService.getProductKeys(customerId, true));
            } else {
                String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");
                DownloadManager.getInstance();
                // proxyDefined is true only when the parameter equals "true" case-insensitively
                // and the network is not closed; for example, "TRUE" on a closed network gives
                // false.
                if (proxyDefined != null && proxyDefined.equalsIgnoreCase("true") && !DownloadManager.getInstance().isClosedNetwork()) {
                    map.put("proxyDefined", true);
                } else {
                    map.put("proxyDefined", false);
                }
            }
            return map;
        } catch (Exception e) {
            PM_LOGGER.log(Level.INFO, "SuseNominationController::getIfNominationExist - Exception "+e.getMessage());
            // Every failure becomes a 500 with the generic message key, and its cause is logged
            // only by its message.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "dc.rest.api_internal_error");
        }
    }

    @GET
    @Path("prerequisites")
    @Produces("application/prerequisite.v1+json")
    public HashMap checkPrerequisite() {
        PM_LOGGER.log(Level.INFO, "SuseNominationController::checkPrerequisite");
        HashMap map = new HashMap();
        String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");
        DownloadManager.getInstance();
        // The same proxy rule as in getIfNominationExist applies, with no customer lookup.
        if (proxyDefined != null && proxyDefined.equalsIgnoreCase("true") && !DownloadManager.getInstance().isClosedNetwork()) {
            map.put("proxyDefined", true);
        } else {
            map.put("proxyDefined", false);
        }
        return map;
    }

    @POST
    @Path("validateKeys")
    @Produces("application/keys.v1+json")
    @Consumes("application/keys.v1+json")
    @AllRolesMatched(@RolesAllowed({"PatchMgmt_Admin", "All_Managed_Computer"}))
    public HashMap validateProductKeys(List<SuseProductKey> suseProductKeys, @Context ContainerRequestContext requestContext) throws DCAPIException {
        PM_LOGGER.log(Level.INFO, "SuseNominationController::validateProductKeys");
        HashMap map = new HashMap();
        List<JSONObject> list = new ArrayList<>();
        boolean logEntryNeeded = false;
        HashMap logData = new HashMap();
        for (SuseProductKey suseProductKey : suseProductKeys) {
            // Null entries and blank keys are skipped, so the result list can be shorter than the
            // input and its positions may not match it.
            if(suseProductKey != null && suseProductKey.getProductKey() != null && !suseProductKey.getProductKey().trim().equalsIgnoreCase("")){
            JSONObject jsonObject = SuseCoreUtil.validateSUSEProductKey(suseProductKey.getProductKey(), suseProductKey.getOsEdition());
            // When several keys fail, later errors overwrite "Edition" and the other JSON fields
            // in logData, so only the last failure's details are logged.
            if (jsonObject.get("status").equals("error")) {
                logEntryNeeded = true;
                logData.put("Edition", suseProductKey.getOsEdition());
                logData.putAll(jsonObject);
            }
            list.add(jsonObject);
        }
        }
        map.put("data", list);
        // At most one security log line is written per request, no matter how many keys failed.
        if (logEntryNeeded) {
            SecurityOneLineLogger.log("Patch Management", "SUSE Settings", logData.toString(), Level.INFO);
        }
        return map;
    }

    @POST
    @Produces("application/keys.v1+json")
    @Consumes("application/keys.v1+json")
    @CustomerSegmented
    @AllRolesMatched(@RolesAllowed({"PatchMgmt_Admin", "All_Managed_Computer"}))
    public HashMap saveProductKeys(@Context ContainerRequestContext requestContext, List<SuseProductKey> suseProductKeys) throws  DCAPIException {
        HashMap<String, String> logData = new HashMap<>();
        PM_LOGGER.log(Level.INFO, "SuseNominationController::saveProductKeys - Begins");
        HashMap map = new HashMap();
        Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
        String username = patchRequestUtils.getUserName(requestContext);
        try {

            // Keys are stored before the size check, so an empty list still reaches the service
            // and still creates the scheduler.
            suseService.addOrUpdateProductKeys(suseProductKeys, customerId);
            if(suseProductKeys.size() > 0){
                ArrayList<String> editions =suseProductKeys.stream().map(SuseProductKey::getOsEdition).collect(Collectors.toCollection(ArrayList::new));
                SuseCoreUtil.addSuseProductKeysToEvent(editions, customerId, username);
                // The SUSE scan message is hidden only on non-MSP setups.
                if(!CustomerInfoUtil.getInstance().isMSP()) {
                    MessageProvider.getInstance().hideMessage("SUSE_PATCH_SCAN_MSG");
                }
            }
            // The scheduler is created on every successful save, including saves of an empty list.
            SuseSettingsUtil.createSuseTokenScheduler(24);

            PM_LOGGER.log(Level.INFO, "SuseNominationController::saveProductKeys - Saved");
            logData.put("remarks", "keys have saved successfully");
        } catch (Exception e) {
            // The remark is set before the exception is rethrown, so the finally block logs the
            // outcome of the attempt whether or not it succeeded.
            logData.put("remarks", "keys have not saved successfully with errocode 500L");
            PM_LOGGER.log(Level.INFO, "SuseNominationController::saveProductKeys - Exception "+e.getMessage());
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 500L, "dc.rest.api_internal_error");
        } finally {
            SecurityOneLineLogger.log("Patch Management", "SUSE Settings", logData.toString(), Level.INFO);
        }

        // The response echoes the submitted list rather than re-reading the stored keys.
        map.put("data", suseProductKeys);
        return  map;
    }

}
