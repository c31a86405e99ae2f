package com.me.uems.patch_mgmt.decline_patch.api.v1.controller;

import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.uems.patch_mgmt.decline_patch.api.v1.model.DeclinePatch;
import com.me.uems.patch_mgmt.decline_patch.api.v1.service.DeclinePatchService;

import java.util.HashMap;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * Decline patch groups: a custom group and the patches, applications and families its computers
 * must not get. The group is named by its custom group resource id.
 */
@Path("patch/declinePatch")
public class DeclinePatchController {

	private PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
	private DeclinePatchService declinePatchService = new DeclinePatchService();

	@POST
	@Consumes("application/createDeclinePatch.v1+json")
	@Produces("application/createDeclinePatch.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	public HashMap create(DeclinePatch declinePatch, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return declinePatchService.createDeclinePatchGroup(dcUser, declinePatch);
	}

	@GET
	@Path("{customGroupResID}")
	@Produces("application/getDeclinePatch.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Read"})})
	public DeclinePatch get(@PathParam("customGroupResID") long customGroupResID, @Context ContainerRequestContext requestContext) throws DCAPIException {
		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return declinePatchService.getDeclinePatchGroupDetails(customerId, dcUser, customGroupResID);
	}

	@PUT
	@Path("{customGroupResID}")
	@Consumes("application/updateDeclinePatch.v1+json")
	@Produces("application/updateDeclinePatch.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	public HashMap update(@PathParam("customGroupResID") long customGroupResID, DeclinePatch declinePatch, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		declinePatch.setCustomGroupResID(customGroupResID);
		return declinePatchService.updateDeclinePatchGroup(dcUser, declinePatch);
	}

	@DELETE
	@Path("{customGroupResID}")
	@Produces("application/deleteDeclinePatch.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	public HashMap delete(@PathParam("customGroupResID") long customGroupResID, @Context ContainerRequestContext requestContext) throws DCAPIException {
		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return declinePatchService.removeDeclinePatchGroup(customerId, dcUser, customGroupResID);
	}

	@DELETE
	@Path("{customGroupResID}/patches")
	@Consumes("application/removeDeclinedPatches.v1+json")
	@Produces("application/removeDeclinedPatches.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	public HashMap removePatches(@PathParam("customGroupResID") long customGroupResID, List<Long> patchList, @Context ContainerRequestContext requestContext) throws DCAPIException {
		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return declinePatchService.removeDeclinedPatches(customerId, dcUser, customGroupResID, patchList);
	}

	@DELETE
	@Path("{customGroupResID}/applications")
	@Consumes("application/removeDeclinedApplications.v1+json")
	@Produces("application/removeDeclinedApplications.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	public HashMap removeApplications(@PathParam("customGroupResID") long customGroupResID, List<Integer> applicationList, @Context ContainerRequestContext requestContext) throws DCAPIException {
		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return declinePatchService.removeDeclinedApplications(customerId, dcUser, customGroupResID, applicationList);
	}

	@DELETE
	@Path("{customGroupResID}/families")
	@Consumes("application/removeDeclinedFamilies.v1+json")
	@Produces("application/removeDeclinedFamilies.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	public HashMap removeFamilies(@PathParam("customGroupResID") long customGroupResID, List<Integer> familyList, @Context ContainerRequestContext requestContext) throws DCAPIException {
		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return declinePatchService.removeDeclinedFamilies(customerId, dcUser, customGroupResID, familyList);
	}
}
