/*
 * Serves the configuration trash endpoints: restoring a collection, emptying the trash, deleting
 * collections from it, moving collections into it, previewing the move message and counting
 * trashed items. Handlers take the caller from the security principal, cast to DCUser, and the
 * customer from the X-Customer request property. Where a map of collection IDs is posted, they
 * first run ConfigurationUtil's customer, technician-scope and technician-role checks. Every
 * result map comes from the single ConfigTrashService held in the util field.
 */
package com.me.dc.configuration.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.annotations.ValidCollection;
import com.me.dc.configuration.api.annotations.ValidCollectionRole;
import com.me.dc.configuration.api.annotations.ValidCollectionTargetScope;
import com.me.dc.configuration.api.annotations.ValidDataSharing;
import com.me.dc.configuration.api.v1.service.ConfigTrashService;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("configuration")
@CustomerSegmented(requireCustomerID = true)
public class ConfigTrashController {
    /**
     * One trash service is created per controller and used by every handler.
     */
    ConfigTrashService util = new ConfigTrashService();
    private final Logger logger = Logger.getLogger(ConfigTrashController.class.getName());

    @POST
    @Path("trash/restore") 
    @ValidCollection
    @ValidCollectionTargetScope
    @ValidCollectionRole
    @ValidDataSharing
    @Consumes("application/restoreTrashConfig.v1+json")
    @Produces("application/restoreTrashConfigStatus.v1+json")
    public Hashtable restoreTrashCollection(@QueryParam("collectionId") Long collectionId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // The stored size of the trashed collection is fetched before anything else, so a full
        // store refuses the restore before the customer or user is even read.
        Long size = util.getFileSize(collectionId);
        // Space is checked under the Configurations storage category; on failure, the requested
        // size and the total already used are logged and a 413 is returned.
        if(!ApiFactoryProvider.getStorageAPI().isSpaceAvailable(size, "Configurations")) {
                    logger.log(Level.SEVERE,"Storage limit Exceed for uploaded script - file size {0} , Total {1} ",
                            new Object[]{size, ApiFactoryProvider.getStorageAPI().storageUsed()});
                    throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE,DCAPIErrorCodes.INTERNAL_SERVER_ERROR,"ems.rest.api_storage_full", new String[0]);
                }
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // A missing or "all" X-Customer uses the default customer; otherwise the value is parsed,
        // so "5" gives customer 5 and a non-numeric value throws NumberFormatException.
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return util.restoreCollectionFromTrash(collectionId, dcUser, customerID);
    }

    @DELETE
    @Path("trash/empty")
    @Consumes("application/emptyTrash.v1+json")
    @Produces("application/emptyTrashStatus.v1+json")
    public Hashtable emptyTrashCollection(@Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Emptying covers everything in the trash for the resolved customer and user, scoped by
        // the fixed string "configuration".
        return util.emptyTrash(dcUser, customerID, "configuration");
    }

    @DELETE
    @ValidCollection
    @Path("trash/delete")
    @Consumes("application/deleteConfigTrash.v1+json")
    @Produces("application/deletedConfigStatus.v1+json")
    public Hashtable deleteFromTrashCollection(Map collectionIdMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // The three checks run in order (customer, technician scope, technician role) on the whole
        // ID map before the service deletes anything; none of their return values is used.
        ConfigurationUtil.isMultipleCollectionsRelToCustomer(collectionIdMap, requestContext);
        ConfigurationUtil.isMultipleCollectionAccesibleToTechScope(collectionIdMap, dcUser);
        ConfigurationUtil.isMultipleCollectionAccesibleToTechRole(collectionIdMap, dcUser);
        // Deletion receives the same map that the checks inspected, plus the user and resolved
        // customer.
        return util.deleteFromTrash(collectionIdMap, dcUser, customerID);
    }

    @POST
    @ValidCollection
    @Path("moveToTrash")
    @Consumes("application/moveConfigToTrash.v1+json")
    @Produces("application/moveConfigToTrashStatus.v1+json")
    public Hashtable moveCollnToTrash(Map collectionIdMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Uses the same check sequence as deletion, before the collections are moved into the
        // trash.
        ConfigurationUtil.isMultipleCollectionsRelToCustomer(collectionIdMap, requestContext);
        ConfigurationUtil.isMultipleCollectionAccesibleToTechScope(collectionIdMap, dcUser);
        ConfigurationUtil.isMultipleCollectionAccesibleToTechRole(collectionIdMap, dcUser);
        return util.moveToTrash(collectionIdMap, dcUser, customerID);
    }

    @POST
    @ValidCollection
    @Path("moveToTrashMessage")
    @Consumes("application/moveConfigToTrash.v1+json")
    @Produces("application/moveConfigToTrashMessage.v1+json")
    public Hashtable moveCollnToTrashMessage(Map collectionIdMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // Unlike moving, this handler resolves no customer ID; it only runs the checks and returns
        // the message the move would show, without changing anything.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        ConfigurationUtil.isMultipleCollectionsRelToCustomer(collectionIdMap, requestContext);
        ConfigurationUtil.isMultipleCollectionAccesibleToTechScope(collectionIdMap, dcUser);
        ConfigurationUtil.isMultipleCollectionAccesibleToTechRole(collectionIdMap, dcUser);
        return util.getTrashMessageForCollectionList(collectionIdMap);
    }

    @GET
    @Path("trashCount")
    @Produces("application/configTrashCount.v1+json")
    public Map configTrashCount(@Context SecurityContext securityContext, @QueryParam("SW_TAB") boolean swTab, @QueryParam("Patch") boolean patchTab, @QueryParam("VMP_TAB") boolean vulTab) throws DCAPIException {
        // Reads the user from the injected SecurityContext rather than a request context; under
        // JAX-RS, a missing SW_TAB, Patch or VMP_TAB query parameter is passed as false.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Long userID = dcUser.getUserID();
        return util.getTrashCountDetails(userID, swTab, patchTab, vulTab);
    }
}
