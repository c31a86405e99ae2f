/*
 * Exposes the alert SMS gateway settings as a REST resource at alerts/sms/settings with read, save
 * and remove operations. Each operation delegates to one CustomSMSProvider instance. Save checks
 * the request body before storing. Any provider exception is logged and turned into an
 * internal-error APIException with code GENERIC0005.
 */
package com.me.emsalerts.sms.api.v1.controller;

import com.me.emsalerts.sms.core.CustomSMSProvider;
import com.me.ems.framework.common.api.utils.APIException;

import java.net.URI;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The SMS gateway that alerts are sent through: read, set up and removed.
 */
@Path("alerts/sms/settings")
public class SMSController {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");

    private final CustomSMSProvider smsProvider = new CustomSMSProvider();

    /** The gateway's settings with "isSMSSettingsConfigured". */
    @GET
    @Produces("application/smsSettings.v1+json")
    public Map<String, Object> getSMSSettings() throws APIException {
        try {
            Map<String, Object> settings = smsProvider.getSMSSettings();
            // The flag is computed before it is added, so it is true only when the provider
            // returned stored settings; with none set up the answer is just
            // {"isSMSSettingsConfigured": false}.
            settings.put("isSMSSettingsConfigured", !settings.isEmpty());
            return settings;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the SMS settings", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    /** Body {"sendURL" (an http or https address), "httpMethod" (GET or POST), "requestParameters", "successResponse"}. */
    @PUT
    @Consumes("application/smsSettings.v1+json")
    public Response saveSMSSettings(Map<String, Object> settings) throws APIException {
        Object sendURL = settings == null ? null : settings.get("sendURL");
        Object method = settings == null ? null : settings.get("httpMethod");
        // sendURL is required and must be an absolute http or https address with a host.
        // httpMethod may be absent, in which case the provider stores GET, but if given it must be
        // GET or POST in any case; "put" is rejected.
        if (sendURL == null || !isHttpAddress(sendURL.toString())
                || (method != null && !"GET".equalsIgnoreCase(method.toString()) && !"POST".equalsIgnoreCase(method.toString()))) {
            // Every failed check gives the same bad-request error naming both fields, whichever
            // one was wrong.
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "sendURL, httpMethod");
        }
        try {
            smsProvider.saveSMSSettings(settings);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot save the SMS settings", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return Response.ok().build();
    }

    /**
     * Removes every stored gateway row and answers 204 No Content, while a successful save answers
     * 200 OK.
     */
    @DELETE
    public Response deleteSMSSettings() throws APIException {
        try {
            smsProvider.deleteSMSSettings();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot remove the SMS settings", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return Response.noContent().build();
    }

    /**
     * A parse failure gives false rather than an exception. A relative address or one without a
     * host, such as "http:gateway", also fails because its host is null.
     */
    private static boolean isHttpAddress(String address) {
        try {
            URI uri = new URI(address);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
        } catch (Exception ex) {
            return false;
        }
    }
}
