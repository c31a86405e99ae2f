/*
 * Exposes REST endpoints under "nat" that read the current NAT settings, report whether NAT is
 * configured, and save new settings, all through one shared NATSettingsService held by the
 * controller. A save reads the request map and builds an audit record from the caller's principal
 * and the submitted address and ports. It then either trusts the request or asks the service to
 * validate the address, and delegates the save. Every save request that gets past reading its
 * address and caller writes one audit line, whether it is accepted, rejected or fails.
 */
package com.me.ems.onpremise.server.api.v1.controller;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.server.api.v1.service.NATSettingsService;

import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

@Path("nat")
public class NATSettingsController {

    /**
     * Created together with the controller. All three endpoints delegate to this one instance.
     */
    private NATSettingsService natSettings = new NATSettingsService();

    /**
     * Injected by JAX-RS for each request. The save endpoint reads the calling user from it for
     * the audit record.
     */
    @Context
    SecurityContext securityContext;

    @GET
    @Path("details")
    @Produces("application/natSettingsDetails.v1+json")
    public Map getNATDetails() throws APIException{
        return natSettings.getNATSettings();
    }


    @GET
    @Path("configuration")
    @Produces("application/natConfigCheck.v1+json")
    public Map isNATConfigured(){
        return natSettings.isNATConfigured();
    }

    @PUT
    @Path("settings")
    @Consumes("application/natSettingsParameters.v1+json")
    @Produces("application/natSettingsSaveStatus.v1+json")
    public Response saveNatDetails(Map natDetails) throws APIException{
        int ACCEPTED =Response.Status.ACCEPTED.getStatusCode();
        // The map must contain "natAddress". If the key is missing, get returns null and toString
        // throws before any audit line is written.
        String natAddress = natDetails.get("natAddress").toString();
        // The principal is cast to User so its domain name and auth type can go into the audit
        // record.
        User dcUser = (User) securityContext.getUserPrincipal();
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", dcUser.getDomainName());
        logData.put("AUTH_TYPE", dcUser.getAuthType());
        logData.put("NAT_ADDRESS", natAddress);
        // Port values are logged as submitted. An absent key is stored as null.
        logData.put("NAT_CHAT_PORT", natDetails.get("natChatPort"));
        logData.put("NAT_HTTPS_PORT", natDetails.get("natHttpsPort"));
        logData.put("NAT_NS_PORT", natDetails.get("natNsPort"));
        logData.put("NAT_RDS_HTTPS_PORT", natDetails.get("natRdsHttpsPort"));
        logData.put("natType", natDetails.get("natType"));
        // When isUpdateSafe parses as true, address validation is skipped and the save runs
        // directly, with the same audit line as a validated save. Otherwise validation returns an
        // HTTP status code, and only 202 lets the save go ahead.
        boolean isUpdateSafe = natDetails.get("isUpdateSafe") != null && Boolean.parseBoolean(natDetails.get("isUpdateSafe").toString());
        // For example, "isUpdateSafe": "true" gives 202 and skips validation. "yes" or a missing
        // key parses as false and runs validation.
        int status = isUpdateSafe ? ACCEPTED : natSettings.getNatAddressValidationStatus(natAddress,natDetails);
        if(status == ACCEPTED){
            try {
                Response response =natSettings.saveNATSettings(natDetails);
                logData.put("REMARK", "SUCCESS");
                return response;
            }
            catch (APIException apiException) {
                logData.put("REMARK", "FAILURE");
                throw apiException;
            }
            finally {
                // Each save attempt writes one audit line, whether it succeeds or throws.
                SecurityOneLineLogger.log("Server", "Save_NAT_details", logData, Level.INFO);
            }
        }
        else{
            // Any non-202 validation result ends here. It is audited as FAILURE and reported as
            // 400 with code NAT70801, whatever status validation gave.
            logData.put("REMARK", "FAILURE");
            SecurityOneLineLogger.log("Server", "Save_NAT_details", logData, Level.INFO);
            throw new APIException(Response.Status.BAD_REQUEST, "NAT70801", "dc.admin.server.nat.save_details_failed");
        }
    }
}
