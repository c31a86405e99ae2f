package com.me.dc.configuration.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ScriptRepoUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.annotations.ValidScript;
import com.me.dc.configuration.api.v1.service.ScriptRepositoryService;
import com.me.dc.configuration.api.v1.util.ScriptRepositoryUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("configuration/scriptRepository")
@CustomerSegmented
public class ScriptRepositoryController {

    ScriptRepositoryService scriptRepositoryService = new ScriptRepositoryService();
    ScriptRepositoryUtil repoUtil = new ScriptRepositoryUtil();
	FileAccess dcFileAccess = new FileAccess();

    /**
     * Get Customer ID based on the customer_id
     *
     * @param     customerIdStr
     * @return  Long - customerId
     */
    public Long getCustomerID(String customerIdStr) {
        Long customerId;
        // A missing header or "all" in any letter case falls back to the default customer. Any
        // other value must parse as a long, so an empty or non-numeric header throws
        // NumberFormatException.
        if (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) {
            customerId = Long.parseLong(customerIdStr);
        }
        else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
            if (CustomerInfoUtil.getInstance().isMSP()) {
                // On an MSP setup, a request without one specific customer marks its thread as a
                // summary-page request. A numeric header never sets this flag.
                CustomerInfoThreadLocal.setSummaryPage("true");
            }
        }
    return customerId;
    }

    /**
     * This method is to add multiple scripts to repository from templates
     *
     * @param    templateIdDetails
     * @return  Hashtable - containing the status of the operation.
     */
    @POST
    @Path("addScriptsFromTemplate")
    @Consumes({"application/addScript.v1+json" })
    @Produces({"application/addScriptStatus.v1+json"})
    public Hashtable addScriptsFromTemplate(Map templateIdDetails,
                                            @Context ContainerRequestContext requestContext) throws DCAPIException
    {
        // The principal must be a DCUser, or the cast throws ClassCastException.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The template IDs must arrive as a JSON array under "templateIds", because any other type
        // fails the ArrayList cast. A missing key is passed on as null.
        scriptRepositoryService.addMultipleScriptsToRepository((ArrayList) templateIdDetails.get("templateIds"), dcUser.getUserID());
        Hashtable status = new Hashtable();
        // The reply is always "initiated" once the service call returns. Progress is read through
        // scriptCreationStatus.
        status.put("status", "initiated");
        return status;
    }

    /**
     * This method is to check whether the script creation for a particular template/template list
     * is still in progress
     *
     * @param templateIds
     * @return Hashtable
     */
    @GET
    @Path("scriptCreationStatus")
    @Produces("application/ScriptCreationStatus.v1+json")
    public Hashtable scriptCreationStatus(@QueryParam("templateIds[]") List<String> templateIds,
                                          @Context ContainerRequestContext requestContext) throws DCAPIException {
        // The IDs come from repeated "templateIds[]" query parameters. When none are given, JAX-RS
        // supplies an empty list.
        Hashtable response = scriptRepositoryService.isScriptCreationInProgress(templateIds);
        return response;
    }

    /**
     * This method is to delete a script from the repository
     *
     * @param    scriptId,requestContext
     * @return  Hashtable - containing the status of the operation.
     */
    @DELETE
    @Path("{scriptId}")
    @ValidScript
    @Consumes({"application/scriptId.v1+json"})
    @Produces({"application/deleteScriptStatus.v1+json"})
    public Hashtable deleteScript(@PathParam("scriptId") Long scriptId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        Long customerId = getCustomerID(customerIdStr);
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();

        // Scripts created for all customers are handled with a null customer ID, so the header's
        // customer does not narrow them. The header is parsed first, so a malformed header still
        // fails for these scripts.
        Boolean isForAllCustomers = ScriptRepoUtil.isCreatedForAllCustomer(scriptId);
        if (isForAllCustomers) {
            customerId = null;
        }

        // The user ID and the possibly-null customer ID are both handed to the service, which gets
        // no other scope.
        Hashtable status = scriptRepositoryService.deleteScript(scriptId, dcUser.getUserID(), customerId);
        return status;
    }

    /**
     * This method is to add a new script to the repository
     * @param    scriptDetails
     * @return Hashtable - containing the status of the operation.
     */
    @POST
    @Path("script")
    @Consumes({"application/scriptDetails.v1+json"})
    @Produces({"application/addScriptStatus.v1+json"})
    public Hashtable addScript(Map scriptDetails, @Context ContainerRequestContext requestContext) throws DCAPIException, DataAccessException {

        try {
            // The storage check runs before the customer or user is read. A full store therefore
            // answers 413 Request Entity Too Large, even when the X-Customer header is malformed.
            Boolean isStorageAvailable = scriptRepositoryService.checkStorageAvailable(scriptDetails, null);

            if (!isStorageAvailable) {
                throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.SW_INTERNAL_ERROR, "ems.rest.api_storage_full", new String[0]);
            }
        } catch (DCAPIException e) {
            throw e;
        }

        String customerIdStr = requestContext.getHeaderString("X-Customer");
        Long customerId;
        // This applies the same fallback as getCustomerID, including the MSP summary-page flag, so
        // a change to one rule has to be made in both places.
        if (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) {
            customerId = Long.parseLong(customerIdStr);
        }
        else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
            if (CustomerInfoUtil.getInstance().isMSP()) {
                CustomerInfoThreadLocal.setSummaryPage("true");
            }
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Hashtable status = scriptRepositoryService.addScript(scriptDetails,  customerId, dcUser);

        return status;
    }

    /**
     * This method is to share the script details
     * @param scriptId
     * @return Hashtable - containing the status of the operation.
     */
    @POST
    @Path("scripts/{scriptId}/share")
    @ValidScript
    @Consumes({"application/scriptId.v1+json"})
    @Produces({"application/shareScriptStatus.v1+json"})
    public Hashtable shareScriptDetails(@PathParam("scriptId") Long scriptId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        Long customerId = getCustomerID(customerIdStr);
        Boolean isForAllCustomers = ScriptRepoUtil.isCreatedForAllCustomer(scriptId);
        if (isForAllCustomers) {
            customerId = null;
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Hashtable status = scriptRepositoryService.shareScript(scriptId, dcUser, customerId);
        return status;
    }


    /**
     * This method is to get the script details
     * @param scriptId
     * @param requestContext
     * @return HashMap - containing the details of the script.
     */
    @GET
    @Path("{scriptId}")
    @ValidScript
    @Produces({"application/scriptDetails.v1+json"})
    public HashMap getScriptDetails(@PathParam("scriptId") Long scriptId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        Long customerId = getCustomerID(customerIdStr);
        Boolean isForAllCustomers = ScriptRepoUtil.isCreatedForAllCustomer(scriptId);
        if (isForAllCustomers){
            customerId = null;
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // This endpoint and getScriptDetail call the same helper and differ only in this detail
        // type: 1 here, 2 there.
        Integer detailType = 1;
        HashMap status = repoUtil.getScriptDetails(scriptId, dcUser.getUserID(), customerId, detailType);
        return status;
    }

    /**
     * This method is to get the script access details
     * @param scriptId
     * @param requestContext
     * @return Hashtable - containing the details of the operation.
     */
    @GET
    @Path("{scriptId}/access")
    @ValidScript
    @Produces({"application/scriptAccessDetails.v1+json"})
    public Hashtable getScriptAccessDetails(@PathParam("scriptId") Long scriptId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        Long customerId = getCustomerID(customerIdStr);
        Boolean isForAllCustomers = ScriptRepoUtil.isCreatedForAllCustomer(scriptId);
        if (isForAllCustomers) {
            customerId = null;
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Hashtable status = scriptRepositoryService.getScriptAccessDetails(scriptId, dcUser.getUserID(), customerId);
        return status;
    }

    /**
     * This method is to get the file of the script
     *
     * @param scriptId
     * @param requestContext
     * @return Response containing the script file.
     *
     * @throws com.me.dc.common.api.utils.DCAPIException
     */
    @GET
    @Path("{scriptId}/file")
    @ValidScript
    @Produces({"application/octet-stream"})
    public Response getScriptFile(@PathParam("scriptId") Long scriptId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        Long customerId = getCustomerID(customerIdStr);
        Boolean isForAllCustomers = ScriptRepoUtil.isCreatedForAllCustomer(scriptId);
        if (isForAllCustomers) {
            customerId = null;
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Long fileId = repoUtil.getFileIdFromScriptId(scriptId, customerId);
        // A file ID of -1 is treated like null. Both cases end in 400 Bad Request with
        // RESOURCE_NOT_AVAILABLE instead of a file stream.
        if(fileId != null && fileId != -1) {
            // The same possibly-null customer ID used to find the file ID is used again to fetch
            // the file.
            return scriptRepositoryService.getScriptFile(fileId, customerId);
        }
        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found", new String[0]);
    }

    /**
     * This method is to modify the file details of the script
     * @param    scriptDetails,scriptId,requestContext
     * @return HashMap - containing the status of the operation.
     */
    @PUT
    @Path("{scriptId}/file")
    @ValidScript
    @Consumes({"application/scriptFileDetails.v1+json"})
    @Produces({"application/updateScriptFileStatus.v1+json"})
    public HashMap modifyScriptFileDetails(Map scriptDetails, @PathParam("scriptId") Long scriptId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        Long customerId = getCustomerID(customerIdStr);
        Boolean isForAllCustomers = ScriptRepoUtil.isCreatedForAllCustomer(scriptId);
        if (isForAllCustomers) {
            customerId = null;
        }
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        HashMap status = scriptRepositoryService.modifyScriptFile(scriptDetails,scriptId,customerId,dcUser);
        return status;
    }

    /**
     * This method is to modify the details of the script
     * @param scriptDetails
     * @param scriptId
     * @return Hashtable - containing the details of the operation.
     */
    @POST
    @Path("{scriptId}")
    @ValidScript
    @Consumes({"application/scriptDetails.v1+json"})
    @Produces({"application/updateScriptStatus.v1+json"})
    public Hashtable modifyScriptDetails(Map scriptDetails, @PathParam("scriptId") Long scriptId, @Context ContainerRequestContext requestContext) throws DCAPIException, DataAccessException {

        // The script ID is passed here, where addScript passes null, so the storage check is made
        // against an existing script.
        Boolean isStorageAvailable = scriptRepositoryService.checkStorageAvailable(scriptDetails, scriptId);

        if (!isStorageAvailable) {
            throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.SW_INTERNAL_ERROR, "ems.rest.api_storage_full", new String[0]);
        }

        String customerIdStr = requestContext.getHeaderString("X-Customer");
        Long customerId = getCustomerID(customerIdStr);
        // This endpoint does not clear the customer ID. It passes the all-customer flag along and
        // leaves the service to use both values.
        Boolean isAllCustomerScript = ScriptRepoUtil.isCreatedForAllCustomer(scriptId);
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        Hashtable status = scriptRepositoryService.modifyScriptDetails(scriptDetails, scriptId, customerId, isAllCustomerScript, dcUser);
        return status;
    }

    /**
     * This method is to get the sync status of the repository
     *
     * @return Hashtable - containing the status of the operation.
     */
    @GET
    @Path("syncStatus")
    @Produces({"application/lastSyncStatus.v1+json"})
    public Hashtable lastSyncStatus(@Context ContainerRequestContext requestContext) throws DCAPIException {
        Hashtable status = scriptRepositoryService.getLastSyncStatus();
        return status;
    }


    /**
     * This method is to sync the repository
     * @return HashMap - containing the status of the operation.
     */
    @PUT
    @Path("sync")
    @Produces({"application/syncStatus.v1+json"})
    public HashMap syncRepository(@Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Sync is recorded under the user's name, while other endpoints here pass the user ID.
        HashMap status = scriptRepositoryService.updateScriptRepo(dcUser.getName());
        return status;
    }

    /**
     * This method is to check the given script file name for the customer
     * @param fileName,requestContext
     * @return Hashtable - containing the status of the operation.
     */
    @GET
    @Path("checkFileName")
    @Produces({"application/fileNameStatus.v1+json"})
    public Hashtable checkFileName(@QueryParam("fileName") String fileName, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        Long customerId = getCustomerID(customerIdStr);
        // The customer ID is never cleared here, because the name is checked only within one
        // customer. A missing fileName query parameter arrives as null.
        Hashtable status = scriptRepositoryService.checkScriptFileName(fileName, customerId);
        return status;
    }

    /**
     * This method is to get the details of the script
     * @param   scriptId,requestContext
     * @return HashMap - containing the details of the operation.
     */
    @GET
    @Path("getScriptDetails/{scriptId}")
    @ValidScript
    @Produces({"application/getScriptDetails.v1+json"})
    public HashMap getScriptDetail(@PathParam("scriptId") Long scriptId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        String customerIdStr = requestContext.getHeaderString("X-Customer");
        Long customerId = getCustomerID(customerIdStr);
        Boolean isForAllCustomers = ScriptRepoUtil.isCreatedForAllCustomer(scriptId);
        if (isForAllCustomers) {
            customerId = null;
        }
        // Detail type 2 is what separates this endpoint from getScriptDetails, which passes 1 to
        // the same helper.
        Integer detailType = 2;
        HashMap status = repoUtil.getScriptDetails(scriptId, dcUser.getUserID(), customerId, detailType);
        return status;
    }
}
