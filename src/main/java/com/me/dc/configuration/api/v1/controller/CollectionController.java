/*
 * Exposes JAX-RS endpoints under configuration/collection that suggest a default collection name,
 * deploy a collection, or save one as a draft. Both POST handlers follow the same sequence: read
 * the X-Customer request property and the authenticated user, run the UI config-type check,
 * resolve the customer ID, then stamp the map with the MIME version, category 2 and the one-liner
 * flag before passing it to the deploy service. They differ only in the deploy action written into
 * the map and in the storage check the deploy path runs first.
 */
package com.me.dc.configuration.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("configuration")
@CustomerSegmented(requireCustomerID = true)
public class CollectionController {

    /**
     * Shared helpers are fetched once per controller instance; the deploy service is constructed
     * directly.
     */
    SingleConfigUtil util = SingleConfigUtil.getInstance();
    ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
    ConfigDeployService deployService = new ConfigDeployService();

    @GET
    @Path("collection/defaultName")
    @Produces("application/collectionDefaultName.v1+json")
    public Map getConfigName() {

        Map configParamsMap = new HashMap();
        // Uses the same category number 2 that both POST handlers write into configCategory.
        configParamsMap.put("label", this.util.getNewCollectionName(2));
        return configParamsMap;
    }
    
    @POST
    @Path("collection/deploy")
    @Consumes("application/deployCollection.v1+json")
    @Produces("application/collectionDeployStatus.v1+json")
    public Hashtable deployCollection(Map configFieldsMap, @Context ContainerRequestContext requestContext)
            throws Exception {
    	
		// Runs before anything is read from the request, so a full store rejects the call with
		// status 413 and leaves the map unmodified.
		if (!deployService.checkStorageAvailable(configFieldsMap, null)) {
			throw new DCAPIException(Response.Status.REQUEST_ENTITY_TOO_LARGE, DCAPIErrorCodes.SW_INTERNAL_ERROR,
					"ems.rest.api_storage_full");
		}
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // The cast requires the security context's principal to be a DCUser; its login ID feeds
        // the config-type check.
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        CollectionUtil.configTypeFromUICheck(configFieldsMap, dcUser.getLoginID());
        // A missing property or the value "all" (any case) falls back to the default customer;
        // otherwise the string must parse as a long, so "12" gives 12 while "abc" throws
        // NumberFormatException.
        Long customerID = (customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all"))
            ? Long.parseLong(customerIDStr)
            : CustomerInfoUtil.getInstance().getDefaultCustomer();
        String version = this.cfgUtil.getMimeVersionFromContentType(requestContext);
        configFieldsMap.put("mimeVersion", version);
		// Fixed at false, so getDeployAction always receives false from this endpoint.
		Boolean isImmediate = false;
        configFieldsMap.put("deployAction", this.util.getDeployAction(isImmediate));
        configFieldsMap.put("configCategory", Integer.valueOf(2));
        configFieldsMap.put("printConfigOneLiner", Boolean.TRUE);
        // The table returned by the service becomes the response body.
        return this.deployService.persistConfiguration(customerID, configFieldsMap, dcUser);
    }

    @POST
    @Path("collection")
    @Consumes("application/persistCollection.v1+json")
    @Produces("application/collectionPersistStatus.v1+json")
    public Hashtable saveCollectionAsDraft(@QueryParam("persistAs") String actionToPersist,
                                    Map configFieldsMap, @Context ContainerRequestContext requestContext)
            throws Exception {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        CollectionUtil.configTypeFromUICheck(configFieldsMap, dcUser.getLoginID());
        Long customerID = (customerIDStr != null) && (!customerIDStr.equalsIgnoreCase("all"))
            ? Long.parseLong(customerIDStr)
            : CustomerInfoUtil.getInstance().getDefaultCustomer();
        String version = this.cfgUtil.getMimeVersionFromContentType(requestContext);
        configFieldsMap.put("mimeVersion", version);
        configFieldsMap.put("configCategory", Integer.valueOf(2));
        configFieldsMap.put("printConfigOneLiner", Boolean.TRUE);
        // A missing persistAs parameter leaves actionToPersist null, which is treated like any
        // other value. Any value other than "Draft" (case ignored) returns null and
        // persists nothing, although the map has already been checked and modified.
        if ("Draft".equalsIgnoreCase(actionToPersist)) {
            // Draft saves use the literal action "Save" instead of the value from getDeployAction
            // used on the deploy path.
            configFieldsMap.put("deployAction", "Save");
            return this.deployService.persistConfiguration(customerID, configFieldsMap, dcUser);
        }
        return null;
    }
}
