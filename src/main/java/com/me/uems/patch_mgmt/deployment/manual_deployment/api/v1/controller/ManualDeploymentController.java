/*
 * Exposes REST endpoints under patch/manualdeployment for manual patch deployment and the lookups
 * around it, and hands each request to a helper or service object. The deploy endpoint checks that
 * the request has one config detail with patch IDs. It then picks a numeric configuration id from
 * the config name and platform, turns continueDeployment into 1 or 0, and passes the map to
 * ConfigDeployController. Other endpoints get the customer from the X-Customer request property
 * and the user from the security context, then call PatchesService, ManualDeploymentService or
 * ConfigTrashService.
 */
package com.me.uems.patch_mgmt.deployment.manual_deployment.api.v1.controller;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.controller.ConfigDeployController;
import com.me.dc.configuration.api.v1.service.ConfigTrashService;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.patch.api.v1.service.PatchesService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.uems.patch_mgmt.deployment.manual_deployment.api.v1.service.ManualDeploymentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("patch/manualdeployment")
public class ManualDeploymentController {

	/**
	 * Helpers are built once per controller instance, except cfgUtil, which comes from
	 * ConfigCollectionUtil's getInstance accessor.
	 */
	ConfigDeployController cfgDeploy = new ConfigDeployController();
	PatchesService patchService = new PatchesService();
	ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
	PatchRequestUtils requestUtils = new PatchRequestUtils();
    ManualDeploymentService manualDeploymentService = new ManualDeploymentService();
	
	@POST
	@Path("")
	@Consumes("application/patchDeploy.v1+json")
	@Produces("application/patchDeploy.v1+json")
	@CustomerSegmented
	public Hashtable patchDeployConfig(@QueryParam("immediate") Boolean isImmediate, Map configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException
	{
		// The starting value of 151 stays when the config name is not PATCH_UNINSTALL and the
		// platform is none of windows, mac or linux.
		int configId = 151;
		
		String platformType = (String)configFieldsMap.get("platform");
		ArrayList configDetails = (ArrayList)configFieldsMap.get("configDetails");
		// Validation runs before configDetails.get(0), so a missing or empty list fails with a
		// DCAPIException and not an index error.
		validateMDConfigDetails(configFieldsMap);
		HashMap configDetail = (HashMap)configDetails.get(0);
		String configName = (String)configDetail.get("configName");
		// Config id depends on the action and the target platform
		if(configName.equalsIgnoreCase("PATCH_UNINSTALL")){
			// The uninstall check comes first, so an uninstall uses 153 whatever the platform is.
			// All of these matches ignore case.
			configId = 153; 
		}else if(platformType.equalsIgnoreCase("windows")){
			configId = 151;
		}else if(platformType.equalsIgnoreCase("mac")) {
			configId = 401;
		}else if(platformType.equalsIgnoreCase("linux")) {
			configId = 800;
		}
		// The boolean in the map is replaced by 1 or 0, so deployConfiguration receives the flag
		// as a number.
		boolean continueDeployment = (boolean) configFieldsMap.get("continueDeployment");
		if(continueDeployment){
			configFieldsMap.put("continueDeployment", 1);
		}else{
			configFieldsMap.put("continueDeployment", 0);
		}
		return cfgDeploy.deployConfiguration(configId, isImmediate, configFieldsMap, requestContext);
	}
	
	/**
	 * Accepts exactly one config detail and gathers the patch IDs from all of its detail entries
	 * into one set. Duplicate IDs therefore count once. For example, entries holding [1,2] and
	 * [2,3] give three unique patches.
	 */
	public void validateMDConfigDetails(Map configFieldsMap) throws DCAPIException
	{
		Set uniquePatches = new HashSet();
		ArrayList configDetails = (ArrayList)configFieldsMap.get("configDetails");
		if(configDetails == null || configDetails.isEmpty()) {
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "There is no configuration details. Please check");
		}
		else if (configDetails.size() > 1)  {
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Invalid configuration details");
		}
		for(Object configDetailObj: configDetails){
			HashMap configDetail = (HashMap)configDetailObj;
			ArrayList details =(ArrayList)configDetail.get("details");
			for(Object detailObj: details){
				LinkedHashMap detail = (LinkedHashMap)detailObj;
				// Detail entries without a patchIDs key add nothing, so a request in which no
				// entry has that key fails the empty check below.
				if(detail.containsKey("patchIDs")){
					ArrayList patchList =(ArrayList)detail.get("patchIDs");
					uniquePatches.addAll(patchList);
				}
			}
		}

                if(uniquePatches.isEmpty())
            {
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Patch details do not exist");
            }
		// The limit applies to distinct IDs. A list of 25,000 IDs with only 20,000 distinct values
		// passes, while 20,001 distinct IDs fail.
		if(uniquePatches.size() > 20000 )   
		{
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "Patch id exceeds the limit");
		}
	}

	@POST
	@Path("patchConfig")
	@Consumes("application/patchConfig.v1+json")
	@Produces("application/patchConfig.v1+json")
	@CustomerSegmented
	public HashMap patchConfig(@QueryParam("autoPopulate") Boolean autoPopulate,@QueryParam("isOnlyApproved") Boolean isOnlyApproved, HashMap configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException
	{
		String customerIDStr = (String) requestContext.getProperty("X-Customer");
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// A missing X-Customer value, or "all", becomes customer 1 here. The empty-trash endpoint
		// below uses the default customer from CustomerInfoUtil in that case.
		Long customerID = (customerIDStr == null || customerIDStr.equalsIgnoreCase("all")) ? ((Long) 1L) : Long.parseLong(customerIDStr);
		String version = cfgUtil.getMimeVersionFromContentType(requestContext);
		configFieldsMap.put("mimeVersion", version);
		configFieldsMap.put("dcUser", dcUser);
		configFieldsMap.put("customerID", customerID);
        // The query flags are stored even when they are absent, in which case the map holds null
        // for them.
        configFieldsMap.put("autoPopulate", autoPopulate);
        configFieldsMap.put("isOnlyApproved", isOnlyApproved);
		return patchService.patchConfig(configFieldsMap);
	}
	
	@GET
	@Path("{collectionId}/downloadStatusViewDetails")
	@Produces("application/downloadStatusViewDetails.v1+json")
	public Map getDownloadStatusViewDetails(@Context ContainerRequestContext requestContext, @PathParam("collectionId") Long collectionId) throws DCAPIException {
    // Customer and user are resolved through PatchRequestUtils, not by reading the request
    // property directly as the other endpoints do.
    return new ManualDeploymentService().getDownloadStatusViewDetails(requestUtils.getCustomerIdFromReq(requestContext), requestUtils.getUser(requestContext), collectionId);
	}
	
	@GET
	@Path("validateExpiryDateTime")
	@Produces("text/plain")
    	public String validateExpiryDateTime(@QueryParam("expiryDateTime") String expiryDateTime, @QueryParam("templateId") Long templateId, @QueryParam("collectionId") Long collectionId) throws DCAPIException {
		// The static service result is sent back as the plain-text response body.
		return ManualDeploymentService.validateExpiryDateTime(expiryDateTime,templateId,collectionId);
    	}
	
	@GET
	@Path("/{collectionId}/tabs")
	@Produces("application/json")
	public Response getTabList(@PathParam ("collectionId") Long collectionId)	
	{							
		// The tab names are returned as a JSON list with status 200.
		List<String> tabLists = new ManualDeploymentService().getTabList(collectionId);		
		return Response.ok(tabLists,MediaType.APPLICATION_JSON_TYPE).build();
	}
	
	@POST
	@Path("verifyUploadReqPatch")
	@Consumes("application/verifyUploadReqPatch.v1+json")
	@Produces("application/verifyUploadReqPatch.v1+json")
	public Response verifyUploadReqPatch(@Context ContainerRequestContext requestContext, HashMap data)
	{
        	// The service result becomes the body of a 200 response. No exception is declared, and
        	// the request context is not used.
        	return Response.status(Response.Status.OK).entity(ManualDeploymentService.getUploadRequiredPatches(data)).build();
	}
	
	@DELETE
	@Path("trash/empty")
	@Consumes({"application/emptyTrash.v1+json"})
	@Produces({"application/emptyTrashStatus.v1+json"})
	public Hashtable emptyTrashCollection(@Context ContainerRequestContext requestContext) throws DCAPIException {
	    Long customerID = null;
	    String customerIDStr = (String) requestContext.getProperty("X-Customer");
	    DCUser dcUser = null;
	    // Unlike patchConfig, a missing or "all" customer falls back to the default customer from
	    // CustomerInfoUtil and not to 1.
	    customerID = customerIDStr == null || customerIDStr.equalsIgnoreCase("all") ? CustomerInfoUtil.getInstance().getDefaultCustomer() : Long.parseLong(customerIDStr);
	    dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
	    // Passes the fixed string "patch" as the third argument, together with the resolved user
	    // and customer.
	    return new ConfigTrashService().emptyTrash(dcUser, customerID, "patch"); 	
	}

}
