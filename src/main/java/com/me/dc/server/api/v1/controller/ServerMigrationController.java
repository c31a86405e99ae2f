/*
 * Exposes the serverMigration resource: GET returns the migration state, PUT saves the new-server
 * settings, DELETE reverts them and GET guide downloads the migration steps. All of the work goes
 * to the ServerMigrationService taken from the factory provider, and the controller only adds
 * auditing. Every call except the plain GET reads the caller from the injected SecurityContext. It
 * then writes one security log line with the user's domain, the auth type and a SUCCESS or FAILURE
 * remark, whatever the outcome.
 */
package com.me.dc.server.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.ServerMigrationService;
import com.me.dc.server.factory.ServerServiceFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

@Path("serverMigration")
public class ServerMigrationController {

    /**
     * Taken from the factory provider once for each controller instance, so the implementation is
     * whatever the provider returns when the resource object is built.
     */
    ServerMigrationService migrationService = ServerServiceFactoryProvider.getServerMigrationService();

    /**
     * Injected by the JAX-RS runtime, and each auditing method casts its principal to DCUser, so
     * these methods need the authenticated principal to be of that type.
     */
    @Context
    SecurityContext securityContext;

    @GET
    @Path("")
    @Produces("application/serverMigrationDetails.v1+json")
    public Map getMigrationDetails() throws DCAPIException {
        return migrationService.getMigrationDetails();
    }

    @PUT
    @Path("")
    @Consumes("application/serverMigrationDetails.v1+json")
    public Response saveMigrationDetails(Map migrationDetails) throws DCAPIException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();

        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", dcUser.getDomainName());
        logData.put("AUTH_TYPE", dcUser.getAuthType());
        // The requested target values are copied into the log record before the save runs, so the
        // audit shows the target even when the save fails.
        logData.put("NEW_SERVER_FLAT_NAME", migrationDetails.get("newServerFlatName"));
        logData.put("NEW_SERVER_FQDN", migrationDetails.get("newServerFQDN"));
        logData.put("NEW_SERVER_IP", migrationDetails.get("newServerIP"));
        logData.put("NEW_SERVER_SEC_IP", migrationDetails.get("newServerSecIP"));
        try {
            Response response = migrationService.saveMigrationSettings(migrationDetails);
            logData.put("REMARK", "SUCCESS");
            return response;
        } catch(DCAPIException ex) {
            logData.put("REMARK", "FAILURE");
            throw ex;
        } finally {
            // Runs on success and on failure, so each save attempt writes exactly one audit line.
            SecurityOneLineLogger.log("Server", "Save_migrationSettings", logData, Level.INFO);
        }
    }

    /**
     * Uses the same audit pattern as the save, with the user fields only and the
     * Revert_migrateSettings action.
     */
    @DELETE
    @Path("")
    public Response revertServerMigration() throws DCAPIException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();

        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", dcUser.getDomainName());
        logData.put("AUTH_TYPE", dcUser.getAuthType());
        try {
            Response response = migrationService.revertMigrationSettings();
            logData.put("REMARK", "SUCCESS");
            return response;
        } catch(DCAPIException ex) {
            logData.put("REMARK", "FAILURE");
            throw ex;
        } finally {
            SecurityOneLineLogger.log("Server", "Revert_migrateSettings", logData, Level.INFO);
        }
    }

    /**
     * Uses the same audit pattern for the guide download and logs it under Download_migrateHTML.
     */
    @GET
    @Path("guide")
    @Produces("application/octet-stream")
    public Response downloadMigrationSteps() throws DCAPIException {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();

        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", dcUser.getDomainName());
        logData.put("AUTH_TYPE", dcUser.getAuthType());
        try {
            Response response = migrationService.downloadMigrationSteps();
            logData.put("REMARK", "SUCCESS");
            return response;
        } catch(DCAPIException ex) {
            logData.put("REMARK", "FAILURE");
            throw ex;
        } finally {
            SecurityOneLineLogger.log("Server", "Download_migrateHTML", logData, Level.INFO);
        }
    }
}
