/*
 * Exposes the announcement REST endpoints under /tools/announcement. Each endpoint takes the
 * calling user from the request's security context and hands the work to one AnnouncementService
 * held by the controller. Customer-segmented endpoints read the customer ID from the "X-Customer"
 * request property, and collection-ID endpoints take the ID from the path and are also gated by
 * ValidCollection. The class-level binding annotation applies to every endpoint.
 */
package com.me.dc.tools.announcement.api.v1.controller;

import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.annotations.ValidCollection;
import com.me.dc.tools.announcement.api.v1.service.AnnouncementService;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.uac.api.v1.model.DCUser;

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

@Path("/tools/announcement")
@NotRAPProfessionalEdition
public class AnnouncementController {
	
	/**
	 * One service instance per controller instance; nothing request-specific is stored here, and
	 * each call passes its user and IDs explicitly.
	 */
	AnnouncementService announcementService = new AnnouncementService();

	@GET
	@Path("")
	public Response showSysToolsPage() {
		// Whatever the service does, the response is always 204 No Content with no body.
		announcementService.showAnnouncementPage();
		return Response.status(Response.Status.NO_CONTENT).build();
	}
	
	@POST
	@CustomerSegmented
	@Path("/deploy")
	@Produces(value = {"application/announcementDeployStatus.v1+json"})
    @Consumes(value = {"application/announcementCollectionDetails.v1+json"})
	public Map deployAnnouncement(Map paramsMap,@Context ContainerRequestContext requestContext) throws DCAPIException {
		// The cast throws ClassCastException if the principal is not a DCUser.
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// The customer ID is written into the client's map as a String, replacing any customerID
		// the client sent.
		paramsMap.put("customerID", (String) requestContext.getProperty("X-Customer"));
		return announcementService.deployAnnouncement(paramsMap,dcUser);
	}

	@GET
	@CustomerSegmented
	@ValidCollection(validateForNonConfigCollections = true)
	@Path("{collectionId}/details")
	@Produces(value = {"application/collectionDetails.v1+json"})
	public Map getAnnouncementDetails(@PathParam("collectionId") String collectionIdStr, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// The collection ID goes on as a raw string here, while the other collection endpoints
		// convert it to Long first.
		return announcementService.getAnnouncementDetails(dcUser,collectionIdStr);
	}

	@GET
	@CustomerSegmented
	@ValidCollection(validateForNonConfigCollections = true)
	@Path("{collectionId}")
	@Produces(value = {"application/collectionDetails.v1+json"})
	public Map showAnnouncementDetails(@PathParam("collectionId") String collectionIdStr, @Context ContainerRequestContext requestContext) throws DCAPIException {
		DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
		// Long.valueOf throws NumberFormatException for a non-numeric ID such as "abc".
		return announcementService.showAnnouncementDetails(Long.valueOf(collectionIdStr),dcUser);
	}

	@GET
	@Path("/validateTime")
	@Produces(value = {"application/timeValidationStatus.v1+json"})
	public Map timeValidation(@QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime, @QueryParam("isMultipleTime") String isMultipleTime, @QueryParam("lapTime") String lapTime) {
		// The four query values are passed on unparsed; this endpoint takes no user and no
		// customer segmentation.
		return announcementService.timeValidation(startTime,endTime,isMultipleTime,lapTime);
	}

    @DELETE
    @CustomerSegmented
    @Path("")
    @Consumes(value = {"application/collectionDetails.v1+json"})
    @Produces(value = {"application/collectionDeletionStatus.v1+json"})
    public Map removeAnnouncement(Map anmtFieldsMap,@Context ContainerRequestContext requestContext) throws DCAPIException {
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // Unlike deploy, the customer ID is parsed to a Long; a missing property gives
        // parseLong(null), which throws NumberFormatException.
        Long customerId = Long.parseLong((String) requestContext.getProperty("X-Customer"));
        return announcementService.removeAnnouncement(anmtFieldsMap,dcUser,customerId);
    }
    
    @PUT
    @CustomerSegmented
    @ValidCollection(validateForNonConfigCollections = true)
    @Produces(value = {"application/collectionSuspendStatus.v1+json"})
    @Path("/{collectionId}/suspend")
    public Map suspendAnnouncement(@PathParam("collectionId") String collectionIdStr,@QueryParam("orgin") String orgin,@Context ContainerRequestContext requestContext) throws DCAPIException {
    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    	// This literal selects the suspend branch of the service method shared with resume.
    	String action = "suspend";
    	return announcementService.changeAnnouncementStatus(Long.valueOf(collectionIdStr),action,orgin,dcUser);
    }
    
    @PUT
    @CustomerSegmented
    @ValidCollection(validateForNonConfigCollections = true)
    @Produces(value = { "application/collectionResumeStatus.v1+json" })
    @Path("/{collectionId}/resume")
    public Map resumeAnnouncement(@PathParam("collectionId") String collectionIdStr,@QueryParam("orgin") String origin,@Context ContainerRequestContext requestContext) throws DCAPIException {
    	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
    	// Same service call as suspend, with the action literal as the only difference.
    	String action = "resume";
    	return announcementService.changeAnnouncementStatus(Long.valueOf(collectionIdStr),action,origin,dcUser);
    }
}
