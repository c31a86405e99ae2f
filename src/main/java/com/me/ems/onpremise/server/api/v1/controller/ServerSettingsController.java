/*
 * Endpoints under "serverSettings" read the current server settings, list authentication domains,
 * save edited settings and open the NS port in the firewall. Each call fetches the service afresh
 * from CommonOnPremiseServiceFactoryProvider instead of holding an instance. Only the save
 * endpoint builds an audit record and logs it through SecurityOneLineLogger.
 */
package com.me.ems.onpremise.server.api.v1.controller;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.common.factory.CommonOnPremiseServiceFactoryProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

@Path("serverSettings")
public class ServerSettingsController {
    @Context
    SecurityContext securityContext;
    @GET
    @Path("")
    @Produces("application/serverSettingsDetails.v1+json")
    public Map getCurrentSettings() throws APIException {
        return CommonOnPremiseServiceFactoryProvider.getServerSettingsService().getServerSettings();

    }
    @GET
    @Path("authenticationDomains")
    @Produces("application/serverAuthDomainDetails.v1+json")
    public Map getAuthenticationDomainList() throws APIException {
        return CommonOnPremiseServiceFactoryProvider.getServerSettingsService().getDomainList();
    }
    @PUT
    @Path("")
    @Produces("application/serverSettingsDetails.v1+json")
    @Consumes("application/serverUpdatedData.v1+json")
    public Response saveServerSettings(HashMap dataMap, @Context HttpServletRequest httpServletRequest) throws APIException {
        User user = (User) securityContext.getUserPrincipal();
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", user.getDomainName());
        logData.put("AUTH_TYPE", user.getAuthType());
        // The audit record copies selected request keys, and any key missing from dataMap is
        // logged as null.
        logData.put("DEFAULT_DOMAIN_NAME", dataMap.get("defaultDomainName"));
        logData.put("DELETE_AUTO_ASSIGNED", dataMap.get("deleteAutoAssigned"));
        logData.put("ENABLE_HTTPS", dataMap.get("enableHttps"));
        logData.put("ENABLE_TASK_SHARING", dataMap.get("enableTaskSharing"));
        logData.put("INV_CSW_AUTO_ASSIGN_SETTINGS", dataMap.get("invCswAutoAssignSettings"));
        logData.put("LAUNCH_DEFAULT_BROWSER", dataMap.get("launchDefaultBrowser"));
        logData.put("LOG_LEVEL", dataMap.get("logLevel"));
        // If disableLogLevelInHours is absent, the audit shows "0" instead of null. It is stored
        // under a lowercase key, unlike the other entries.
        logData.put("disableLevelInHours",dataMap.getOrDefault("disableLogLevelInHours","0"));
        logData.put("NS_PORT_NUMBER", dataMap.get("nsPortNumber"));
        logData.put("SHOW_NOTIFICATION_MSG", dataMap.get("showNotificationMessage"));
        logData.put("SILENT_UPDATE_SETTINGS", dataMap.get("silentUpdateSettings"));
        logData.put("HIDE_LOGIN_DOMAIN_LIST", dataMap.get("hideLoginDomainList"));
        try {
            Response response = CommonOnPremiseServiceFactoryProvider.getServerSettingsService().saveServerSettings(dataMap, httpServletRequest);
            logData.put("REMARK", "SUCCESS");
            return response;

        } catch (APIException ex) {
            logData.put("REMARK", "FAILURE");
            throw ex;
        } finally {
            SecurityOneLineLogger.log("Server", "Save_serverSettings", logData, Level.INFO);
        }
    }

    @POST
    @Path("nsPortFirewall")
    @Produces("application/nsFireWallStatus.v1+json")
    public Response openNSPortInFirewall() throws APIException{
       return CommonOnPremiseServiceFactoryProvider.getServerSettingsService().openNSPortInFirewall();
    }
}
