/*
 * Exposes system-tool operations as JAX-RS endpoints under /tools/systemTools: task history
 * settings, default task parameters, creating, modifying, reading and deleting tool collections,
 * template details and a task's log file. The handlers do no business work themselves. Most take
 * the customer ID from the request property "X-Customer" and the caller from the security
 * context's principal, convert path and query strings to Long, and pass everything to one shared
 * SystemToolsService. Results come back either as the service's map, serialized under a vendor
 * media type, or as a bare status response.
 */
package com.me.dc.tools.systemtools.api.v1.controller;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.annotations.ValidCollection;
import com.me.dc.configuration.api.annotations.ValidTemplate;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.tools.systemtools.api.v1.service.SystemToolsService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Hashtable;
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

@Path("/tools/systemTools")
@NotRAPProfessionalEdition
public class SystemToolsController {
	/**
	 * One service instance is created eagerly for each controller instance, and every endpoint
	 * below delegates to it.
	 */
	SystemToolsService systemToolsService = new SystemToolsService();

	@PUT
	@Path(value = "")
	public Response showSysToolsPage() {
		systemToolsService.showSysToolsPage();
		// A normal return always yields 204 with no body, since the service call has no result to
		// report.
		return Response.status(Response.Status.NO_CONTENT).build();
	}

	@GET
	@Path("tasks/defaultParams")
	@Produces("application/defaultParams.v1+json")
	public Map createTask() throws DCAPIException {
		return  systemToolsService.createTask();
	}

	@GET
	@CustomerSegmented
	@Path("settings")
	@Produces("application/taskHistorySettings.v1+json")
	public Map getTaskHistorySettings(@Context ContainerRequestContext requestContext) throws DCAPIException {
		// X-Customer is stored on the request as a String, and Long.parseLong throws
		// NumberFormatException if it is absent or not numeric, so the property must be set before
		// the handler runs.
		Long customerId = Long.parseLong((String)requestContext.getProperty("X-Customer"));
		return  systemToolsService.getTaskHistorySettings(customerId);
	}

	@PUT
	@CustomerSegmented
	@Path("settings")
	@Consumes("application/taskHistorySettings.v1+json")
	public Response updateTaskHistorySettings(Map stParams, @Context ContainerRequestContext requestContext) throws DCAPIException {
		Long customerId = Long.parseLong((String)requestContext.getProperty("X-Customer"));
		// The service's boolean decides the status: true gives 204 No Content, and false falls
		// through to the unprocessable-entity status defined in ToolsCommonUtil.
		if (systemToolsService.updateTaskHistorySettings(stParams,customerId)) {
			return Response.status(Response.Status.NO_CONTENT).build();
		}
		return Response.status(ToolsCommonUtil.UNPROCESSABLE_ENTITY).build();
	}
	
	@GET
	@ValidCollection(validateForNonConfigCollections = true)
	@CustomerSegmented
	@Path("{collectionId}/details")
	@Produces("application/collectionDetails.v1+json")
	public Hashtable showCollectionDetails(@PathParam("collectionId") String collectionIdStr, @Context ContainerRequestContext requestContext) throws Exception {
		// The principal is cast straight to DCUser, so the security context must carry a DCUser
		// here or a ClassCastException follows.
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// The path segment arrives as a String and is converted with Long.valueOf, so a
		// non-numeric ID throws NumberFormatException before the service is called.
		return systemToolsService.showCollectionDetails(Long.valueOf(collectionIdStr), dcUser);
	}

	@POST
	@CustomerSegmented 
	@Path("/tasks/deploy")
	@Produces("application/collectionDeployStatus.v1+json")
	@Consumes("application/collectionDetails.v1+json")
	public Map deploySTCollection(Map stFieldsMap, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser          = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long    customerId     = Long.parseLong((String)requestContext.getProperty("X-Customer"));
		// The controller does not touch the request body map; the service alone interprets its
		// fields and builds the deploy-status map returned to the client.
		return systemToolsService.deploySTCollection(customerId, dcUser, stFieldsMap);
	}

	@PUT
	@ValidCollection(validateForNonConfigCollections = true)
	@CustomerSegmented
	@Path("{collectionId}")
	@Produces("application/collectionPersistStatus.v1+json")
	@Consumes("application/collectionDetails.v1+json")
	public Map deployModifiedCollection(@PathParam("collectionId") String collectionIdStr, Map stFieldsMap, @Context ContainerRequestContext requestContext) throws SyMException, DCAPIException, DataAccessException {
		DCUser dcUser      = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long   customerId  = Long.parseLong((String)requestContext.getProperty("X-Customer"));
		// Takes the same inputs as a new deploy, plus the collection ID parsed from the path.
		return systemToolsService.deployModifiedCollection(Long.valueOf(collectionIdStr), customerId, dcUser, stFieldsMap);
	}
	
	@GET
	@ValidCollection(validateForNonConfigCollections = true)
	@Path("{collectionId}")
	@Produces("application/collectionDetails.v1+json")
	public Map getCollectionDetails(@PathParam("collectionId") Long collectionIdStr, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
		// Here JAX-RS binds the path segment as a Long directly, despite the parameter's name, and
		// the fourth argument is always Boolean.FALSE.
		return systemToolsService.getCollectionDetails(collectionIdStr,customerId,dcUser, Boolean.FALSE);
	}

	@GET
	@CustomerSegmented
	@ValidTemplate(allowOnlyUserDefinedTemplate=false)
	@Path("template/{templateId}")
	@Produces("application/templateDetails.v1+json")
	public Map getTemplateDetails(@PathParam("templateId") Long templateID, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
		return systemToolsService.getToolsTemplateDetails(templateID, customerId, dcUser);
	}

	@DELETE
	@ValidCollection(validateForNonConfigCollections = true)
	@CustomerSegmented
	@Path("{collectionId}")
	@Produces("application/collectionDeletionStatus.v1+json")
	public Map removeCollectionDetails(@PathParam("collectionId") String collectionIdStr, @Context ContainerRequestContext requestContext) throws DCAPIException, SyMException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
		return systemToolsService.removeCollectionDetails(Long.valueOf(collectionIdStr),customerId,dcUser);
	}

	@GET
	@CustomerSegmented
	@Path("logFile")
	@Produces("application/octet-stream")
	public Response openSystemToolsLogFile(@QueryParam("historyID") String historyID,@Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// historyID is a query parameter, so a request without it reaches Long.valueOf(null) and
		// fails with NumberFormatException. Only the caller's login ID, not the whole user, goes
		// to the service, which builds the octet-stream response itself.
		return systemToolsService.openSystemToolsLogFile(Long.valueOf(historyID), dcUser.getLoginID());
	}
}
