/*
 * Hands the support tab's two actions to the SupportTabAPI from ApiFactoryProvider, after gating
 * them on the signed-in User taken from the request's security context. uploadAgentLogs builds one
 * details map from the body's four keys, the customer id, and the caller's id and admin flag. That
 * same map goes first to the access check and then to the log request. The Properties it gets back
 * are copied into the JSON answer. updateDBLockSettings refuses non-administrators before it reads
 * the body, and answers 204 once the settings are passed on.
 */
package com.me.ems.onpremise.support.api.v1.controller;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The support tab's work on the agents and distribution servers (the product's SupportTabAPI):
 * POST support/agentLogs {agentLogUpload, clientComputer, dsLogUpload, dsBranchIds} first checks that the caller
 * manages the named computers and distribution servers (403 otherwise), then asks them for their logs and answers the
 * request's outcome (hasAgentLogs, hasDSLogs and the rest the product sets); PUT support/dbLockSettings
 * {automaticMail, isFileUploaded} keeps whether database lock reports are mailed (administrators only). The customer
 * is the request's X-Customer. The paths and the media types are chosen here.
 */
@Path("support")
public class SupportTabController {

    private static final Logger LOGGER = Logger.getLogger(SupportTabController.class.getName());

    /**
     * Injected by JAX-RS for each request; both the caller (getUser) and the X-Customer property
     * are read from it, so neither endpoint takes them as parameters.
     */
    @Context
    ContainerRequestContext requestContext;

    /**
     * Casts the security context's principal to User; the endpoints use only its user id and admin
     * flag.
     */
    private User getUser() {
        return (User) requestContext.getSecurityContext().getUserPrincipal();
    }

    @POST
    @Path("agentLogs")
    @Consumes("application/supportAgentLogs.v1+json")
    @Produces("application/supportAgentLogs.v1+json")
    public Map<String, Object> uploadAgentLogs(Map<String, Object> request) throws APIException {
        // Read as a request property, not a header. A missing value or "all" (in any case) gives
        // 400 GENERIC0003, because the log request needs one numeric customer id.
        String customer = (String) requestContext.getProperty("X-Customer");
        if (customer == null || "all".equalsIgnoreCase(customer)) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "X-Customer");
        }
        Map<String, Object> supportFileDetails = new HashMap<>();
        // Only keys present with a non-null value are copied, each as its toString text, so a list
        // [1, 2] arrives as "[1, 2]". A null body gives a map with just the customer and caller
        // entries.
        for (String key : new String[]{"agentLogUpload", "clientComputer", "dsLogUpload", "dsBranchIds"}) {
            if (request != null && request.get(key) != null) {
                supportFileDetails.put(key, request.get(key).toString());
            }
        }
        supportFileDetails.put("customerId", Long.valueOf(customer));
        supportFileDetails.put("userID", getUser().getUserID());
        supportFileDetails.put("isAdminUser", getUser().isAdminUser());
        try {
            // The access check gets the same map the upload gets, so the computers and branch ids
            // checked are exactly the ones asked for logs.
            if (!ApiFactoryProvider.getSupportTabAPI().isAgentAndDSAvailableForUser(supportFileDetails)) {
                throw new APIException(Response.Status.FORBIDDEN, "USER0005", "ems.rest.authentication.unauthorized");
            }
            Properties result = ApiFactoryProvider.getSupportTabAPI().uploadAgentLogs(supportFileDetails);
            Map<String, Object> answer = new HashMap<>();
            // Properties keys are Objects; copying them under their string form gives the JSON
            // answer plain string keys.
            for (Object key : result.keySet()) {
                answer.put(key.toString(), result.get(key));
            }
            return answer;
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while asking the agents for their logs", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    @PUT
    @Path("dbLockSettings")
    @Consumes("application/supportDbLockSettings.v1+json")
    public Response updateDBLockSettings(Map<String, Object> settings) throws APIException {
        // Checked before the body is read, so a non-administrator gets 403 whatever the settings
        // hold.
        if (!getUser().isAdminUser()) {
            throw new APIException(Response.Status.FORBIDDEN, "USER0005", "ems.rest.authentication.unauthorized");
        }
        Object automaticMail = settings == null ? null : settings.get("automaticMail");
        try {
            // A missing automaticMail stays null. Otherwise its text goes through Boolean.valueOf,
            // so true or "TRUE" give true and "yes" or 1 give false. isFileUploaded is passed on
            // exactly as sent.
            ApiFactoryProvider.getSupportTabAPI().updateDBLockSettings(automaticMail == null ? null : Boolean.valueOf(automaticMail.toString()),
                    settings == null ? null : settings.get("isFileUploaded"));
            return Response.noContent().build();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while updating the database lock settings", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }
}
