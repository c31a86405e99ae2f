/*
 * Reads and updates the ABM sync schedule for the caller's customer under
 * /enroll/admin/appledepservers/sync_schedule. Both methods fill a request model from the request
 * context to obtain the customer and user IDs. They refuse with COM0008 when the user is not valid
 * for that customer, then hand off to a new DEPEnrollmentUtil.
 */
package com.me.mdm.api.controller;

import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.adep.DEPEnrollmentUtil;
import com.me.mdm.server.customer.MDMCustomerInfoUtil;
import com.me.mdm.server.device.api.model.ABMSyncScheduleRequestModel;
import com.me.mdm.server.device.api.model.ABMSyncScheduleResponseModel;

import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/enroll/admin/appledepservers")
public class ABMSyncScheduleController extends MdmBaseController {

    private static Logger logger = Logger.getLogger("MDMEnrollment");

    @PUT
    @Path("/sync_schedule")
    public Response updateABMSyncScheduler(@Context ContainerRequestContext requestContext, ABMSyncScheduleRequestModel abmSyncScheduleRequestModel) throws Exception {
        // The customer ID, user ID and user name are read only after this call fills the model
        // from the request context.
        abmSyncScheduleRequestModel.setCustomerUserDetails(requestContext);
        Long customerId = abmSyncScheduleRequestModel.getCustomerId();
        Long userId = abmSyncScheduleRequestModel.getUserId();
        // The customer check runs before any schedule change, so a customer ID that does not
        // belong to the user stops the request with COM0008 carrying that ID.
        if (!MDMCustomerInfoUtil.getInstance().isCustomerIDValidForUser(userId, customerId)){
            logger.log(Level.INFO, "Unknown customerId for the UserId who has logged in");
			throw new APIHTTPException("COM0008", customerId);
        }
        String userName = abmSyncScheduleRequestModel.getUserName();
        String dailyTime = abmSyncScheduleRequestModel.getDailyTime();
        DEPEnrollmentUtil depEnrollmentUtil = new DEPEnrollmentUtil();
        // The schedule is stored for the customer together with the caller's user name and the
        // daily time string from the body. When no exception is thrown, the response is HTTP 200
        // with the entity true.
        depEnrollmentUtil.updateABMSyncScheduler(customerId, userName,dailyTime);
        return Response.status(HttpURLConnection.HTTP_OK).entity(true).build();
    }

    @GET
    @Path("/sync_schedule")
    public ABMSyncScheduleResponseModel getABMScheduler(@Context ContainerRequestContext requestContext) throws Exception {
        // GET has no body, so an empty request model is created only to carry the caller's
        // customer and user details.
        ABMSyncScheduleRequestModel abmSyncScheduleRequestModel = new ABMSyncScheduleRequestModel();
        abmSyncScheduleRequestModel.setCustomerUserDetails(requestContext);
        Long customerId = abmSyncScheduleRequestModel.getCustomerId();
        Long userId = abmSyncScheduleRequestModel.getUserId();
        if (!MDMCustomerInfoUtil.getInstance().isCustomerIDValidForUser(userId, customerId)) {
            logger.log(Level.INFO, "Unknown customerId for the UserId who has logged in");
			throw new APIHTTPException("COM0008", customerId);
        }
        DEPEnrollmentUtil depEnrollmentUtil = new DEPEnrollmentUtil();
        ABMSyncScheduleResponseModel abmSyncScheduleResponseModel = depEnrollmentUtil.fetchABMSyncScheduler(customerId);
        return abmSyncScheduleResponseModel;
    }
}
