/*
 * Serves REST endpoints under patch/bios for creating, updating, deleting and reading BIOS
 * credentials and their mappings, checking whether a credential name exists, listing BIOS vendors
 * and building a warning list. Most handlers read the caller's principal and customer ID from the
 * request context and pass them to a new PatchBIOSService, which does the actual work. The
 * controller keeps no state besides one request helper. All seven endpoints carry the same role,
 * customer-segmentation and BIOS-credential annotations.
 */
package com.me.uems.patch_mgmt.bios.api.v1.controller;

import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.IsBIOSCredentialAllowed;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.uems.patch_mgmt.bios.api.v1.model.CredentialCGMapping;
import com.me.uems.patch_mgmt.bios.api.v1.model.CredentialResourceWrapperBean;
import com.me.uems.patch_mgmt.bios.api.v1.model.IsExistsWrapperBean;
import com.me.uems.patch_mgmt.bios.api.v1.model.PatchBIOSCredential;
import com.me.uems.patch_mgmt.bios.api.v1.service.PatchBIOSService;

import java.util.HashMap;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("patch/bios")
public class PatchBiosController {

	/**
	 * The only field, used solely to read the customer ID from each request's context.
	 */
	private PatchRequestUtils requestUtils = new PatchRequestUtils();

	@POST
	@Path("credential")
	@Consumes("application/credential.v1+json")
	@Produces("application/credential.v1+json")
	@AllRolesMatched({ @RolesAllowed({ "PatchMgmt_Admin", "All_Managed_Computer" }) })
	@CustomerSegmented(requireCustomerID = true)
	@IsBIOSCredentialAllowed
	public PatchBIOSCredential createBIOSCredential(@Context ContainerRequestContext requestContext, PatchBIOSCredential patchBIOSCredential) throws DCAPIException {
		PatchBIOSService patchBIOSService = new PatchBIOSService();
		// The cast assumes the security principal is a DCUser; any other principal type throws
		// ClassCastException before the service is reached.
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// The customer ID and the user are passed to the service so the new credential mapping is
		// created for that customer.
		Long customerId = requestUtils.getCustomerIdFromReq(requestContext);
		return patchBIOSService.createBIOSCredentialCGMapping(patchBIOSCredential, dcUser, customerId);
	}

	@PUT
	@Path("credential")
	@Consumes("application/credential.v1+json")
	@Produces("application/credential.v1+json")
	@AllRolesMatched({ @RolesAllowed({ "PatchMgmt_Admin", "All_Managed_Computer" }) })
	@CustomerSegmented(requireCustomerID = true)
	@IsBIOSCredentialAllowed
	public PatchBIOSCredential updateBIOSCredential(@Context ContainerRequestContext requestContext, PatchBIOSCredential patchBIOSCredential) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		PatchBIOSService patchBIOSService = new PatchBIOSService();
		Long customerId = requestUtils.getCustomerIdFromReq(requestContext);
		// Update returns the credential object produced by the service, not the request body
		// unchanged.
		return patchBIOSService.updateBIOSCredentialCGMapping(patchBIOSCredential, dcUser, customerId);
	}

	/**
	 * Unlike the other endpoints, delete takes its input as a JSON request body, not a query
	 * parameter, so clients must send a body of this media type with the DELETE request.
	 */
	@DELETE
	@Path("credential")
	@Consumes("application/credential.v1+json")
	@Produces("application/credential.v1+json")
	@AllRolesMatched({ @RolesAllowed({ "PatchMgmt_Admin", "All_Managed_Computer" }) })
	@CustomerSegmented(requireCustomerID = true)
	@IsBIOSCredentialAllowed
	public CredentialResourceWrapperBean deleteBIOSCredential(CredentialResourceWrapperBean credentialResourceWrapperBean, @Context ContainerRequestContext requestContext)
			throws DCAPIException {
		PatchBIOSService patchBIOSService = new PatchBIOSService();
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long customerId = requestUtils.getCustomerIdFromReq(requestContext);
		// The service returns a wrapper bean of the same type as the input, which becomes the
		// response entity.
		return patchBIOSService.deleteBIOSCredentialCGMapping(credentialResourceWrapperBean, dcUser, customerId);
	}

	@GET
	@Path("credential")
	@Produces("application/credential.v1+json")
	@AllRolesMatched({ @RolesAllowed({ "PatchMgmt_Admin", "All_Managed_Computer" }) })
	@CustomerSegmented(requireCustomerID = true)
	@IsBIOSCredentialAllowed
	public CredentialCGMapping getBIOSCredential(@QueryParam("credID") Long credID, @Context ContainerRequestContext requestContext) throws DCAPIException {
		PatchBIOSService patchBIOSService = new PatchBIOSService();
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long customerId = requestUtils.getCustomerIdFromReq(requestContext);
		return patchBIOSService.getCredentialCGMappingDetails(dcUser, credID, customerId);
	}

	/**
	 * The query parameter is spelled CredentialName, capitalised unlike credID, and is null when
	 * absent. Only the customer ID is used here; the user principal is never read.
	 */
	@GET
	@Path("credentialName/isExists")
	@Produces("application/credentialName.v1+json")
	@AllRolesMatched({ @RolesAllowed({ "PatchMgmt_Admin", "All_Managed_Computer" }) })
	@CustomerSegmented(requireCustomerID = true)
	@IsBIOSCredentialAllowed
	public IsExistsWrapperBean credentialNameExists(@QueryParam("CredentialName") String credentialName, @Context ContainerRequestContext requestContext) throws DCAPIException {
		PatchBIOSService patchBIOSService = new PatchBIOSService();
		Long customerId = requestUtils.getCustomerIdFromReq(requestContext);
		return patchBIOSService.credentialNameExists(credentialName, customerId);
	}

	@GET
	@Path("vendorList")
	@Produces("application/vendorList.v1+json")
	@AllRolesMatched({ @RolesAllowed({ "PatchMgmt_Admin", "All_Managed_Computer" }) })
	@CustomerSegmented(requireCustomerID = true)
	@IsBIOSCredentialAllowed
	public Response biosVendorList(@Context ContainerRequestContext requestContext) throws DCAPIException {
		// The vendor list takes neither the user nor the customer ID. It is wrapped in an explicit
		// 200 response instead of being returned as a typed object.
		return Response.status(Response.Status.OK).entity(new PatchBIOSService().fetchBIOSVendorList()).build();
	}

	@POST
	@Path("warning")
	@Consumes("application/warning.v1+json")
	@Produces("application/warning.v1+json")
	@AllRolesMatched({ @RolesAllowed({ "PatchMgmt_Admin", "All_Managed_Computer" }) })
	@CustomerSegmented(requireCustomerID = true)
	@IsBIOSCredentialAllowed
	public Response biosAllCGMapped(@Context ContainerRequestContext requestContext, HashMap postData) throws DCAPIException {
		Long customerId = requestUtils.getCustomerIdFromReq(requestContext);
		return Response.status(Response.Status.OK).entity(new PatchBIOSService().getBIOSWarningList(customerId, postData)).build();
	}
}
