/*
 * Serves developer troubleshooting operations as JAX-RS endpoints under "troubleShoot" and passes
 * each request straight to one TroubleShootService instance. Endpoints that take a body receive
 * the parsed JSON as a raw Map and leave all key reading to the service. The GET endpoints return
 * the service's List or Map as the entity in their vendor JSON media type, while the others answer
 * 200 with no body. The injected SecurityContext is the only request state used, and only the
 * backup and restore endpoints pass it on. Errors such as the developer-mode 401 are thrown as
 * DCAPIException and are not caught here.
 */
package com.me.galderel.support.troubleshoot.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.galderel.support.troubleshoot.api.v1.service.TroubleShootService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("troubleShoot")
public class TroubleShootController {

    /**
     * Shared by all endpoints of this controller instance. It receives request context only where
     * an endpoint passes one explicitly.
     */
    private TroubleShootService troubleShootService = new TroubleShootService();

    /**
     * Filled in by the JAX-RS runtime for the current request, so the caller's security details
     * are available to backup and restore.
     */
    @Context
    private SecurityContext context;

    @PUT
    @Path("setLogLevel")
    @Consumes("application/logLevel.v1+json")
    public Response setLogLevel(Map logLevelJSON) throws DCAPIException {
        // Expects a body whose "level" entry names the log level.
        troubleShootService.setLogLevel(logLevelJSON);
        return Response.ok().build();
    }

    @PUT
    @Path("copyLogFromBin")
    public Response copyLogFromBin() throws DCAPIException {
        troubleShootService.copyLogFromBin();
        return Response.ok().build();
    }

    @PUT
    @Path("backupConfig")
    public Response backupConfiguration() throws DCAPIException {
        // Unlike most endpoints, this one hands the request's security context to the service,
        // which forwards it to the backup utility.
        troubleShootService.backupConfiguration(context);
        return Response.ok().build();
    }

    @PUT
    @Path("restoreConfig")
    public Response restoreConfiguration() throws DCAPIException {
        troubleShootService.restoreConfiguration(context);
        return Response.ok().build();
    }

    @PUT
    @Path("deployConfig")
    public Response deployConfiguration() throws DCAPIException {
        troubleShootService.deployConfiguration();
        return Response.ok().build();
    }

    @DELETE
    @Path("deleteGPO")
    public Response deleteGroupPolicies() throws DCAPIException {
        troubleShootService.deleteGroupPolicies();
        return Response.ok().build();
    }

    @PUT
    @Path("uninstallAgents")
    public Response uninstallAgents() throws DCAPIException {
        troubleShootService.uninstallAgents();
        return Response.ok().build();
    }

    @PUT
    @Path("clearAdUpdateTasks")
    public Response clearAdUpdateTasks() throws DCAPIException {
        troubleShootService.clearAdUpdateTasks();
        return Response.ok().build();
    }

    @PUT
    @Path("setTestMode")
    @Consumes("application/testMode.v1+json")
    public Response setTestMode(Map testModeJSON) throws DCAPIException {
        troubleShootService.setTestMode(testModeJSON);
        return Response.ok().build();
    }

    /**
     * Uses the same segment name as the internal-tools endpoint, but this one lives under the
     * troubleShoot root and calls a different service.
     */
    @POST
    @Path("generatePatchReports")
    public Response generatePatchReports() throws DCAPIException {
        troubleShootService.generatePatchReports();
        return Response.ok().build();
    }

    @PUT
    @Path("syncDBWithLocalData")
    public Response syncDBWithLocalData() throws DCAPIException {
        troubleShootService.syncDBWithLocalData();
        return Response.ok().build();
    }

    @POST
    @Path("generateInventoryReports")
    public Response generateInventoryReport() throws DCAPIException {
        troubleShootService.generateInventoryReport();
        return Response.ok().build();
    }

    @PUT
    @Path("setDBMode")
    @Consumes("application/dbMode.v1+json")
    public Response accessRemoteDB(Map dbModeJSON) throws DCAPIException {
        troubleShootService.accessRemoteDB(dbModeJSON);
        return Response.ok().build();
    }

    @POST
    @Path("createDemoUser")
    public Response createDemoUser() throws DCAPIException  {
        troubleShootService.createDemoUser();
        return Response.ok().build();
    }

    @POST
    @Path("generateTemplate")
    @Consumes("application/templateDetails.v1+json")
    public Response generateTemplate(Map templateDetailsJSON) throws DCAPIException {
        troubleShootService.generateTemplate(templateDetailsJSON);
        return Response.ok().build();
    }

    @GET
    @Path("getTemplateTags")
    @Produces("application/templateTags.v1+json")
    public Response getTemplateTags() throws DCAPIException {
        // The raw List from the service becomes the entity, serialized in the templateTags media
        // type.
        List templateTagList = troubleShootService.getTemplateTags();
        return Response.ok().entity(templateTagList).build();
    }

    @GET
    @Path("getBackupName")
    @Produces("application/backupFile.v1+json")
    public Response getBackupFileName() throws DCAPIException {
        // The entity is a one-entry map of the form {"fileName": ...}, built by the service.
        Map backupFileNameJSON = troubleShootService.getBackupFileName();
        return Response.ok().entity(backupFileNameJSON).build();
    }

    @POST
    @Path("initiatePatchScan")
    @Consumes("application/resourceId.v1+json")
    public Response initiatePatchScan(Map powerReportJSON) throws DCAPIException {
        // Although the parameter is named powerReportJSON, the body uses the resourceId media
        // type, and the service reads its "resourceId" entry.
        troubleShootService.initiatePatchScan(powerReportJSON);
        return Response.ok().build();
    }


    @GET
    @Path("enableDSBranchDetails")
    @Produces("application/branchDetails.v1+json")
    public Response getEnableDsBranchDetails() throws DCAPIException {
        Map branchDetails = troubleShootService.getEnableDSBranchDetails();
        return Response.ok().entity(branchDetails).build();
    }


    @PUT
    @Path("enableDS")
    @Consumes("application/branchDetails.v1+json")
    public Response enableDS(Map branchDetails) throws DCAPIException {
        // The service reads "remoteList" and "enable" from this body and, unlike the GET above,
        // applies no developer-mode check.
        troubleShootService.enableDsForBranches(branchDetails);
        return Response.ok().build();
    }


}
