/*
 * Serves the REST endpoints under patch/deployment/testGroup for listing, creating, reading,
 * updating, deleting, suspending and resuming test groups, and for their notification, deployment
 * and approval-day settings. Each handler takes the customer id and either the DCUser or the user
 * id from the request context through PatchRequestUtils, then hands them with the path's
 * collection id and any body to one TestGroupService call. It returns that call's result as the
 * response, with a distinct vendor media type for each operation. Access is declared by
 * annotation: handlers other than getAll need the PatchMgmt_Admin role and are bound by
 * IsTestGroupAllowed. Write handlers also carry NotDemoMode. The only state is the two helper
 * objects held per resource instance.
 */
package com.me.uems.patch_mgmt.deployment.test_group.api.v1.controller;

import com.me.dc.common.api.annotations.AllRolesMatched;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.annotations.NotDemoMode;
import com.me.dc.patch.api.v1.service.PatchRequestUtils;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.uems.patch_mgmt.deployment.test_group.annotations.IsTestGroupAllowed;
import com.me.uems.patch_mgmt.deployment.test_group.api.v1.model.TestGroup;
import com.me.uems.patch_mgmt.deployment.test_group.api.v1.service.TestGroupService;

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

@Path("patch/deployment/testGroup")
public class TestGroupController {
	
	/**
	 * Shared by every handler to read the customer id, the user and the user id from the incoming
	 * request context.
	 */
	private PatchRequestUtils patchRequestUtils = new PatchRequestUtils();
	private TestGroupService testGroupService = new TestGroupService();
	
	/**
	 * Unlike the other handlers, this one carries neither a role check nor IsTestGroupAllowed, so
	 * only customer segmentation applies. It also builds a fresh TestGroupService rather than
	 * using the field.
	 */
	@GET
	@Produces("application/getAllTestGroup.v1+json")
	@CustomerSegmented
	public List getAll(@Context ContainerRequestContext requestContext) {
		
		// Kept boxed as Long here, while most other handlers unbox the customer id into a
		// primitive long.
		Long customerID = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return new TestGroupService().getTestGroupList(dcUser, customerID);
	}
	
	/**
	 * The body is bound to a TestGroup. The map the service returns goes back as the response
	 * unchanged.
	 */
	@POST
	@Consumes("application/createTestGroup.v1+json")
	@Produces("application/createTestGroup.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	@IsTestGroupAllowed
	public HashMap create(TestGroup testGroup, @Context ContainerRequestContext requestContext) throws DCAPIException {
		
		long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return testGroupService.createTestGroup(customerId, dcUser, testGroup);
	}
	
	/**
	 * Passes the numeric user id rather than the DCUser, as getNotificationSettings does; the
	 * other handlers pass the DCUser.
	 */
	@GET
	@Path("{collectionID}")
	@Produces("application/getTestGroup.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@IsTestGroupAllowed
	public TestGroup get(@PathParam("collectionID") long collectionID, @Context ContainerRequestContext requestContext) throws DCAPIException {
		
		long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		long userId = patchRequestUtils.getUserIdFromReq(requestContext);
		return testGroupService.getTestGroupDetails(customerId, userId, collectionID);
	}
	
	@PUT
	@Path("{collectionID}")
	@Consumes("application/updateTestGroup.v1+json")
	@Produces("application/updateTestGroup.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	@IsTestGroupAllowed
	public HashMap update(@PathParam("collectionID") long collectionId, TestGroup testGroup, @Context ContainerRequestContext requestContext) throws DCAPIException {
		
		long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		// Overwrites any collection id sent in the body with the one from the path, so the URL
		// decides which group is modified.
		testGroup.setCollectionID(collectionId);
		return testGroupService.modifyTestGroup(customerId,dcUser, testGroup);
	}
	
	@DELETE
	@Path("{collectionID}")
	@Produces("application/deleteTestGroup.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	@IsTestGroupAllowed
	public HashMap delete(@PathParam("collectionID") long collectionId, @Context ContainerRequestContext requestContext) throws DCAPIException {
		
		long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return testGroupService.deleteTestGroup(customerId,dcUser,collectionId);
	}
	
	/**
	 * The path supplies the collection id, and the body holds only the nested NotificationSettings
	 * object rather than a full TestGroup.
	 */
	@PUT
	@Path("{collectionID}/notificationSettings")
	@Consumes("application/updateNotificationSettings.v1+json")
	@Produces("application/updateNotificationSettings.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	@IsTestGroupAllowed
	public HashMap updateNotificationSettings(@Context ContainerRequestContext requestContext, @PathParam("collectionID") long collectionId, TestGroup.NotificationSettings notificationSettings) throws DCAPIException
	{
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		Long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		// Passes true for both boolean arguments; the service defines what they mean.
		return testGroupService.updateNotificationSettings(customerId,dcUser, collectionId, true, notificationSettings, true);
	}
	
	/**
	 * Declares a consumed media type but binds no body parameter, so the path's collection id
	 * alone selects the group to suspend.
	 */
	@POST
	@Path("{collectionID}/suspend")
	@Produces("application/suspendTestGroup.v1+json")
	@Consumes("application/suspendTestGroup.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	@IsTestGroupAllowed
	public HashMap suspend(@PathParam("collectionID") long collectionId,@Context ContainerRequestContext requestContext) throws DCAPIException {
		
		long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return testGroupService.suspendTestGroup(customerId,dcUser,collectionId);
	}
	
	/**
	 * Mirrors suspend: no body is read, and the group is chosen only by the path's collection id.
	 */
	@POST
	@Path("{collectionID}/resume")
	@Produces("application/resumeTestGroup.v1+json")
	@Consumes("application/resumeTestGroup.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	@IsTestGroupAllowed
	public HashMap resume(@PathParam("collectionID") long collectionId,@Context ContainerRequestContext requestContext) throws DCAPIException {
		
		long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return testGroupService.resumeTestGroup(customerId,dcUser,collectionId);
	}
	
	/**
	 * The template variable here is collectionId (lower-case d), so the PathParam name in this
	 * method must match it, not the collectionID spelling used elsewhere.
	 */
	@GET
	@Path("{collectionId}/deploymentSettings")
	@Produces("application/getTGDeployment.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@javax.annotation.security.RolesAllowed({"PatchMgmt_Admin"})})
	@IsTestGroupAllowed
	public HashMap getDeploymentSettings(@PathParam("collectionId")long collectionId,@Context ContainerRequestContext requestContext) throws DCAPIException {
		
		long customerId =  patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		// The service takes its arguments in the order collection id, user, customer id, which
		// differs from most other calls in this class.
		return testGroupService.getDeploymentDetails(collectionId,dcUser,customerId);
	}
	
	@GET
	@Path("{collectionId}/approvalDays")
	@Produces("application/getTGApprovalDays.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@javax.annotation.security.RolesAllowed({"PatchMgmt_Admin"})})
	@IsTestGroupAllowed
	public HashMap getApprovalDays(@PathParam("collectionId") long collectionId,@Context ContainerRequestContext requestContext) throws DCAPIException {
		
		long customerId =  patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return testGroupService.getApprovaldays(customerId,dcUser,collectionId);
	}
	
	/**
	 * The body arrives as a raw map. Only the two approval keys are read from it, and every other
	 * key is ignored.
	 */
	@PUT
	@Path("{collectionId}/approvalDays")
	@Consumes("application/approvalDays.v1+json")
	@Produces("application/approvalDays.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	@IsTestGroupAllowed
	public HashMap modifyApprovalDaysForTG(@PathParam("collectionId") Long CollectionId, HashMap configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		
		long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		// A blank TestGroup carries just the two approval fields into the service; its other
		// fields stay at their defaults.
		TestGroup testGroup = new TestGroup();
		// The casts assume the JSON provider produced an Integer and a Boolean for these keys. A
		// value of any other type throws ClassCastException before the service is reached.
		testGroup.setApprovePatchesAfter( (Integer) configFieldsMap.get("approvePatchesAfter"));
		testGroup.setEnableAutomaticApproval( (Boolean) configFieldsMap.get("enableAutomaticApproval"));
		return testGroupService.addApprovalData(dcUser,customerId,testGroup,CollectionId);
	}
	
	/**
	 * Unlike the approval-days update, the whole body map is passed straight to the service
	 * without being read or checked here.
	 */
	@PUT
	@Path("{collectionId}/deploymentSettings")
	@Consumes("application/deploymentSettings.v1+json")
	@Produces("application/deploymentSettings.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@RolesAllowed({"PatchMgmt_Admin"})})
	@NotDemoMode
	@IsTestGroupAllowed
	public HashMap modifyDeploymentSettingsForTG(@PathParam("collectionId") Long collectionId, HashMap configFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		
		long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		DCUser dcUser = patchRequestUtils.getUser(requestContext);
		return testGroupService.changeDeploymentSettingsForTG(configFieldsMap, collectionId,customerId,dcUser);
	}
	
	/**
	 * Reads the same settings object that updateNotificationSettings accepts, looked up by
	 * customer id, user id and the path's collection id.
	 */
	@GET
	@Path("{collectionID}/notificationSettings")
	@Produces("application/getNotificationSettings.v1+json")
	@CustomerSegmented
	@AllRolesMatched({@javax.annotation.security.RolesAllowed({"PatchMgmt_Admin"})})
	@IsTestGroupAllowed
	public TestGroup.NotificationSettings getNotificationSettings(@PathParam("collectionID") long collectionID,@Context ContainerRequestContext requestContext) throws DCAPIException {
		
		long customerId = patchRequestUtils.getCustomerIdFromReq(requestContext);
		long userId = patchRequestUtils.getUserIdFromReq(requestContext);
		return testGroupService.getNotificationSettings(customerId,userId,collectionID);
	}
}
