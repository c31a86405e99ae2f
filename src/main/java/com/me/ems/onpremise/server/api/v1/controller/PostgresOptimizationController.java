/*
 * Serves REST endpoints under "database" that read, update and reset database memory optimization
 * settings by handing each call to PostgresOptimizationService. The two write endpoints take the
 * caller from the injected SecurityContext and build a JSONObject audit record from it. They pass
 * that record to SecurityOneLineLogger in a finally block, so an entry is written whether the
 * service returns or throws.
 */
package com.me.ems.onpremise.server.api.v1.controller;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.server.api.v1.service.PostgresOptimizationService;

import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

@Path("database")
public class PostgresOptimizationController {
    /**
     * One service instance is created with each controller instance and shared by all three
     * endpoints.
     */
    PostgresOptimizationService postgresOptimizationService=new PostgresOptimizationService();
    /**
     * Injected by JAX-RS. The principal is cast to User, so authentication must supply that type
     * or the write endpoints fail with a ClassCastException.
     */
    @Context
    SecurityContext securityContext;

    @GET
    @Path("optimization")
    @Produces("application/dbOptimizationDetails.v1+json")
    public Map getPostgresOptimizationDetails() throws APIException {

        return postgresOptimizationService.getPostgresOptimizationDetails();
    }

    @POST
    @Path("optimization/{percent}")
    @Produces("application/dbOptimizationUpdatedStatus.v1+json")
    @Consumes("application/updateDBOptimization.v1+json")
    public Response updatePostgresOptimization(@PathParam("percent") String memoryPercent) throws APIException{
         User user = (User) securityContext.getUserPrincipal();
         Long userID= user.getUserID();
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", user.getDomainName());
        logData.put("AUTH_TYPE", user.getAuthType());
        logData.put("MEMORY_PERCENT", memoryPercent);
        try {
            Response response = postgresOptimizationService.updateDBPostgresOptimization(userID,memoryPercent);
            logData.put("REMARK", "SUCCESS");
            return response;
        } catch (APIException ex) {
            logData.put("REMARK", "FAILURE");
            throw ex;
        } finally {
            SecurityOneLineLogger.log("Server", "Modify_psqlOptimize", logData, Level.INFO);
        }
    }

    @PUT
    @Path("optimization")
    @Produces("application/dbOptimizationResetStatus.v1+json")
    @Consumes("application/resetDBOptimization.v1+json")
    public Response resetPostgresOptimization() throws APIException{
        User user = (User) securityContext.getUserPrincipal();
        JSONObject logData = new JSONObject();
        logData.put("DOMAIN_NAME", user.getDomainName());
        logData.put("AUTH_TYPE", user.getAuthType());
        try {
            Response response = postgresOptimizationService.resetDBPostgresOptimization();
            logData.put("REMARK", "SUCCESS");
            return response;
        } catch (APIException ex) {
            logData.put("REMARK", "FAILURE");
            throw ex;
        } finally {
            SecurityOneLineLogger.log("Server", "Reset_psqlOptimize", logData, Level.INFO);
        }
    }
}
