/*
 * Exposes one POST endpoint that stamps a group search model with the caller's details from the
 * request context, passes it to a new GroupService, and returns the result with status 200.
 */
package com.me.mdm.api.controller;

import com.me.mdm.server.group.model.GroupSearchModel;
import com.me.mdm.server.group.service.GroupService;

import java.util.logging.Logger;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("groups")
public class GroupController extends MdmBaseController{
	private Logger logger = Logger.getLogger("MDMLogger");
	@POST
	@Path("tempmember")
	public Response addMemberToTempGroup(@Context ContainerRequestContext requestContext, GroupSearchModel groupSearchModel) throws Exception{
		// This must run before the service call so the model carries the caller's details.
		groupSearchModel.setCustomerUserDetails(requestContext);
		GroupService groupService = new GroupService();
		return Response.status(200).entity(groupService.addMeberToTempGroup(groupSearchModel)).build();
	}
}
