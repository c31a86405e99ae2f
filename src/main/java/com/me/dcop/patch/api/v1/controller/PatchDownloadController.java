/*
 * REST resource under patch/downloads whose POST endpoints each forward the request body map to
 * PatchDownloadService and return its HashMap under a vendor media type. Most endpoints first read
 * the user name from the request context through PatchRequestUtils, and deletePatches also reads
 * the customer ID. The closed-network missing-patch endpoint takes no body: it reads query
 * parameters and runs only for the Common_Write role with the Red Hat setting enabled.
 */
package com.me.dcop.patch.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dcop.patch.api.v1.service.PatchDownloadService;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedHatPatchUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("patch/downloads")
public class PatchDownloadController {

	private Logger logger = Logger.getLogger(PatchDownloadController.class.getName());

	/**
	 * Each controller instance creates its own helper and service objects.
	 */
	PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
	PatchDownloadService patchDownloadService = new PatchDownloadService();

	@POST
	@Produces("application/downloads.v1+json")
	public HashMap download(@Context ContainerRequestContext requestContext, HashMap downloadOptions) throws DCAPIException {
		UriInfo uriInfo = requestContext.getUriInfo();
		return patchDownloadService.fileDownload(downloadOptions, uriInfo);
	}

	@POST
	@CustomerSegmented
	@Path("fileRedownload")
	@Produces("application/fileRedownload.v1+json")
	public HashMap fileRedownload(final Map downloadfileMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		String userName = this.patchRequestUtils.getUserName(requestContext);
		return this.patchDownloadService.fileRedownload(downloadfileMap, userName);
	}

	@POST
	@CustomerSegmented
	@Path("fileDelete")
	@Produces("application/fileDelete.v1+json")
	public HashMap fileDelete(final Map deletefileMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		String userName = this.patchRequestUtils.getUserName(requestContext);
		return this.patchDownloadService.fileDelete(deletefileMap, userName);
	}

	@POST
	@CustomerSegmented
	@Path("deleteDependencies")
	@Produces("application/deleteDependencies.v1+json")
	public HashMap deleteDependencies(final Map deletedependenciesMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		String userName = this.patchRequestUtils.getUserName(requestContext);
		return this.patchDownloadService.deleteDependencies(deletedependenciesMap, userName);
	}

	@POST
	@CustomerSegmented
	@Path("downloadDependencies")
	@Produces("application/downloadDependencies.v1+json")
	public HashMap downloadDependencies(final Map dloaddependenciesMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		String userName = this.patchRequestUtils.getUserName(requestContext);
		return this.patchDownloadService.downloadDependencies(dloaddependenciesMap, userName);
	}

	/**
	 * This is the only body-taking endpoint that also passes the customer ID from the request to
	 * the service.
	 */
	@POST
	@CustomerSegmented
	@Path("deletePatches")
	@Produces("application/deletePatches.v1+json")
	public HashMap deletePatches(final Map patchesMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		String userName = this.patchRequestUtils.getUserName(requestContext);
		Long customerId = this.patchRequestUtils.getCustomerIdFromReq(requestContext);
		return this.patchDownloadService.deletePatches(patchesMap, customerId, userName);
	}

	@POST
	@CustomerSegmented
	@Path("processCNMissingPatchData")
	@Produces("application/processCNMissingPatchData.v1+json")
	public HashMap processClosedNetworkMissingPatchData(@Context ContainerRequestContext requestContext, @Context HttpServletRequest request) throws DCAPIException {
		// Both the role and the Red Hat setting are required; if either is missing, execution
		// falls through to the unauthorized exception below.
		if (request.isUserInRole("Common_Write") && RedHatPatchUtil.getInstance().isSettingEnabled()) {
			String userName = this.patchRequestUtils.getUserName(requestContext);
			Long customerId = this.patchRequestUtils.getCustomerIdFromReq(requestContext);
			// fileID is optional and becomes null when absent, but a non-numeric value makes
			// Long.parseLong throw NumberFormatException rather than a DCAPIException.
			Long fileID = (request.getParameter("fileID") == null) ? null : Long.parseLong(request.getParameter("fileID"));
			// fileName is passed on as given, and it is null when the parameter is absent.
			String fileName = request.getParameter("fileName");
			HashMap fileDetails = new HashMap();
			fileDetails.put("userName", userName);
			fileDetails.put("customer_id", customerId);
			fileDetails.put("fileID", fileID);
			fileDetails.put("fileName", fileName);
			return this.patchDownloadService.processMissingPatchDataFile(fileDetails);
		}
		// Reached when the caller lacks Common_Write or the Red Hat setting is off, and answers
		// with HTTP 401 and the UAC unauthorized code.
		throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
	}
}
