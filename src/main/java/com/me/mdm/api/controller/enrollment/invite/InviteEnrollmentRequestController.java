/*
 * Handles the enrollment_requests endpoints for fetching, creating, resending and deleting
 * enrollment requests, delegating each one to a shared EnrollmentFacade. Every handler follows one
 * pattern: it builds or fills a request model, stamps it with the caller's customer and user
 * details from the request context, calls the facade, and wraps the result in a 200 response.
 * Failures are logged under the MDMEnrollment logger and passed to handleException, which always
 * throws, so the closing return runs only when the facade call succeeded. Routes that take a
 * single ID reuse the bulk models with a one-element ID array.
 */
package com.me.mdm.api.controller.enrollment.invite;

import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.dmj.core.BaseController;
import com.me.dmj.core.error.DmjAPIException;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.api.factory.MDMRestAPIFactoryProvider;
import com.me.mdm.server.enrollment.EnrollmentFacade;
import com.me.mdm.server.enrollment.api.model.invite.EnrollmentRequestModel;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("enrollment_requests")
public class InviteEnrollmentRequestController extends BaseController {

	Logger logger = Logger.getLogger("MDMEnrollment");
	/**
	 * Fetched once per controller instance from the factory provider and shared by every handler.
	 */
	EnrollmentFacade enrollmentFacade = MDMRestAPIFactoryProvider.getEnrollmentFacade();

	@GET
	@Path("{erid}")
	public Response fetchEnrollmentRequest(@Context ContainerRequestContext requestContext, @PathParam("erid") Long erid) throws Exception {
		JSONObject response = new JSONObject();
		try {

			EnrollmentRequestModel.GetEnrollmentRequestModel getERModel = new EnrollmentRequestModel.GetEnrollmentRequestModel();
			getERModel.setCustomerUserDetails(requestContext);
			getERModel.setErid(erid);
			// The keys of the facade's result are lowercased by JSONUtil and the result is cast
			// back to JSONObject. The status and create endpoints return the facade's keys
			// unchanged.
			response = (JSONObject) JSONUtil.convertJsonKeyIntoLowerCase(enrollmentFacade.getEnrollmentSteps(getERModel));
		} catch (Exception exception)
		{
			logger.log(Level.SEVERE, "[InviteEnrollmentRequest] Exception in fetchEnrollmentRequest func ", exception);
			handleException(exception);
		}
		// The empty JSONObject assigned above is never sent on failure, because handleException
		// throws before this line is reached.
		return Response.status(Response.Status.OK).entity(response.toMap()).build();
	}

	@GET
	@Path("{erid}/status")
	public Response getEnrollmentRequestStatus(@Context ContainerRequestContext requestContext, @PathParam("erid") Long erid) throws Exception {
		JSONObject response = new JSONObject();
		try {
			EnrollmentRequestModel.GetEnrollmentRequestModel getERModel = new EnrollmentRequestModel.GetEnrollmentRequestModel();
			getERModel.setCustomerUserDetails(requestContext);
			getERModel.setErid(erid);
			response = enrollmentFacade.getEnrollmentStatusForInvite(getERModel);
		} catch (Exception exception)
		{
			logger.log(Level.SEVERE, "[InviteEnrollmentRequest] Exception in getEnrollmentRequestStatus func ", exception);
			handleException(exception);
		}
		return Response.status(Response.Status.OK).entity(response.toMap()).build();
	}

	@POST
	public Response createEnrollmentRequest(@Context ContainerRequestContext requestContext, EnrollmentRequestModel.CreateEnrollmentRequestModel createERModel) throws Exception {
		JSONObject response = new JSONObject();
		try {
			createERModel.setCustomerUserDetails(requestContext);
			response = enrollmentFacade.createInviteEnrollmentRequest(createERModel);
		} catch (Exception exception)
		{
			logger.log(Level.SEVERE, "[InviteEnrollmentRequest] Exception in createEnrollmentRequest func ", exception);
			handleException(exception);
		}
		return Response.status(Response.Status.OK).entity(response.toMap()).build();
	}

	@PUT
	public Response resendEnrollmentRequestBulk(@Context ContainerRequestContext requestContext, EnrollmentRequestModel.ResendEnrollmentRequestBulkModel resendERModel) throws Exception {
		try {
			// In the bulk form the request body supplies the ID array; only the caller details are
			// added here.
			resendERModel.setCustomerUserDetails(requestContext);
			enrollmentFacade.resendMultipleEnrollmentRequest(resendERModel);
		} catch (Exception exception)
		{
			logger.log(Level.SEVERE, "[InviteEnrollmentRequest] Exception in resendEnrollmentRequestBulk func ", exception);
			handleException(exception);
		}
		// Resend and delete return no data, so they answer 200 with an empty map as the body.
		return Response.status(Response.Status.OK).entity(new HashMap<>()).build();
	}

	@PUT
	@Path("{erid}")
	public Response resendEnrollmentRequest(@Context ContainerRequestContext requestContext, @PathParam("erid") Long erid, EnrollmentRequestModel.ResendEnrollmentRequestBulkModel resendERModel) throws Exception {
		try {
			// The body is optional on this route. A missing body is replaced by an empty model, so
			// the caller details and the ID can still be set.
			resendERModel = resendERModel == null ? new EnrollmentRequestModel.ResendEnrollmentRequestBulkModel() : resendERModel;
			resendERModel.setCustomerUserDetails(requestContext);
			// The path ID replaces any ID array sent in the body, so exactly one request is
			// resent. For example, PUT enrollment_requests/42 resends only request 42.
			resendERModel.setEridArray(new Long[]{erid});
			enrollmentFacade.resendMultipleEnrollmentRequest(resendERModel);
		} catch (Exception exception)
		{
			logger.log(Level.SEVERE, "[InviteEnrollmentRequest] Exception in resendEnrollmentRequest func ", exception);
			handleException(exception);
		}
		return Response.status(Response.Status.OK).entity(new HashMap<>()).build();
	}

	@DELETE
	public Response deleteEnrollmentRequestBulk(@Context ContainerRequestContext requestContext, EnrollmentRequestModel.DeleteEnrollmentRequestBulkModel deleteERModel) throws Exception {
		try {
			deleteERModel.setCustomerUserDetails(requestContext);
			enrollmentFacade.removeMultipleRequest(deleteERModel);
		} catch (Exception exception)
		{
			logger.log(Level.SEVERE, "[InviteEnrollmentRequest] Exception in deleteEnrollmentRequestBulk func ", exception);
			handleException(exception);
		}
		return Response.status(Response.Status.OK).entity(new HashMap<>()).build();
	}

	@DELETE
	@Path("{erid}")
	public Response deleteEnrollmentRequest(@Context ContainerRequestContext requestContext, @PathParam("erid") Long erid) throws Exception {
		try {
			// No body is read. The bulk delete model is built here with a one-element array, so
			// deleting request 42 goes through removeMultipleRequest with the array {42}.
			EnrollmentRequestModel.DeleteEnrollmentRequestBulkModel deleteERModel = new EnrollmentRequestModel.DeleteEnrollmentRequestBulkModel();
			deleteERModel.setCustomerUserDetails(requestContext);
			deleteERModel.setEridArray(new Long[]{erid});
			enrollmentFacade.removeMultipleRequest(deleteERModel);
		} catch (Exception exception)
		{
			logger.log(Level.SEVERE, "[InviteEnrollmentRequest] Exception in deleteEnrollmentRequest func ", exception);
			handleException(exception);
		}
		return Response.status(Response.Status.OK).entity(new HashMap<>()).build();
	}

	@POST
	@Path("fetch_enrollment_request_by_myself")
	public Response getOrCreateEnrollmentRequestByMyself(@Context ContainerRequestContext requestContext, EnrollmentRequestModel.CreateEnrollmentRequestModel createERModel) throws Exception {
		JSONObject response = new JSONObject();
		try {
			createERModel.setCustomerUserDetails(requestContext);
			// The keys of the facade's result are lowercased, as in fetchEnrollmentRequest.
			response = (JSONObject) JSONUtil.convertJsonKeyIntoLowerCase(enrollmentFacade.fetchOrCreateEnrollmentRequestByMyself(createERModel));
		} catch (Exception exception)
		{
			logger.log(Level.SEVERE, "[InviteEnrollmentRequest] Exception in getOrCreateEnrollmentRequestByAdmin func ", exception);
			handleException(exception);
		}
		return Response.status(Response.Status.OK).entity(response.toMap()).build();
	}

	/**
	 * Rethrows APIHTTPException and DmjAPIException unchanged, so their own status and message
	 * reach the client. Any other exception is replaced by an APIException carrying the code
	 * COM0004, and the original exception appears only in the log the caller has already written.
	 */
	private void handleException(Exception exception) throws Exception {
		if (exception instanceof APIHTTPException || exception instanceof DmjAPIException) {
			throw exception;
		}
		throw new APIException("COM0004");
	}
}
