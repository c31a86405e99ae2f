/*
 * Exposes enrollment-setting restrictions over JAX-RS: POST and PUT both go through one shared
 * save path, and two GET handlers read either one rule type or every stored rule type. Each
 * handler first calls setCustomerUserDetails on a model with the request context. It then reads
 * the customer and user ids from that model and rejects the request when isCustomerIDValidForUser
 * fails. Only after that check does it build a fresh EnrollmentSettingRestrictionsService for the
 * call. Whatever the service returns or throws passes straight through to the response.
 */
package com.me.mdm.api.enrollment;

import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.customer.MDMCustomerInfoUtil;
import com.me.mdm.server.device.api.model.EnrollmentSettingRestrictionsListModel;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/enrollment_restriction")
public class EnrollmentSettingRestrictionsController extends MdmBaseController {

    /**
     * Uses the same logger name as EnrollmentSettingRestrictionsService, so both classes write to
     * one logger.
     */
    private static Logger logger = Logger.getLogger("MDMEnrollment");
    /**
     * POST and PUT do the same work, because the service replaces the stored rows for the rule
     * type on every save, whether or not any rows existed before.
     */
    @POST
    public Response addEnrollmentSettingRestrictions(@Context ContainerRequestContext containerRequestContext, EnrollmentSettingRestrictionsListModel enrollmentSettingRestrictionsListModel) throws Exception {
        Response response = addOrUpdateEnrollmentSettingRestrictions(containerRequestContext, enrollmentSettingRestrictionsListModel);
        return response;
    }

    @PUT
    public Response updateEnrollmentSettingRestrictions(@Context ContainerRequestContext containerRequestContext, EnrollmentSettingRestrictionsListModel enrollmentSettingRestrictionsListModel) throws Exception {
        Response response = addOrUpdateEnrollmentSettingRestrictions(containerRequestContext, enrollmentSettingRestrictionsListModel);
        return response;
    }

    /**
     * The request body does two jobs here: it carries the caller's identity after
     * setCustomerUserDetails, and it carries the rules payload. The response is 200 with body true
     * only once the service returns; any exception from the service propagates instead.
     */
    private Response addOrUpdateEnrollmentSettingRestrictions(@Context  ContainerRequestContext containerRequestContext, EnrollmentSettingRestrictionsListModel enrollmentSettingRestrictionsListModel) throws Exception {
        // Runs before the id getters, so the check below sees whatever this call takes from the
        // request context.
        enrollmentSettingRestrictionsListModel.setCustomerUserDetails(containerRequestContext);
        /** check the customerID is valid for the userID **/
        Long customerId = enrollmentSettingRestrictionsListModel.getCustomerId();
        Long userId = enrollmentSettingRestrictionsListModel.getUserId();
        // On a mismatch the request is logged at INFO and rejected with COM0008 carrying the
        // customer id, and nothing is written.
        if (!MDMCustomerInfoUtil.getInstance().isCustomerIDValidForUser(userId, customerId)) {
            logger.log(Level.INFO, "Unknown customerId for the UserId who has logged in");
            throw new APIHTTPException("COM0008",customerId);
        }
        // The raw List is passed on unchecked. A null ruleType is not rejected here: the service
        // refuses it with COM0009 before touching any rows.
        List rulesList = enrollmentSettingRestrictionsListModel.getRulesList();
        Integer ruleType = enrollmentSettingRestrictionsListModel.getRuleType();
        EnrollmentSettingRestrictionsService enrollmentSettingRestrictionsService = new EnrollmentSettingRestrictionsService();
        enrollmentSettingRestrictionsService.addOrUpdateEnrollmentSettingRestrictions(customerId, rulesList, ruleType);
        return Response.status(200).entity(true).build();
    }

    @GET
    @Path("/{rule_type}")
    public EnrollmentSettingRestrictionsListModel getEnrollmentSettingRestrictions(@Context ContainerRequestContext containerRequestContext, @PathParam ("rule_type") Integer ruleType) throws Exception {
        // This model exists only to carry the caller's identity for the check. It is replaced
        // below by the service's result, so nothing set on it reaches the response.
        EnrollmentSettingRestrictionsListModel enrollmentSettingRestrictionsListModel = new EnrollmentSettingRestrictionsListModel();
        enrollmentSettingRestrictionsListModel.setCustomerUserDetails(containerRequestContext);
        /** check the customerID is valid for the userID **/
        Long customerId = enrollmentSettingRestrictionsListModel.getCustomerId();
        Long userId = enrollmentSettingRestrictionsListModel.getUserId();
        if (!MDMCustomerInfoUtil.getInstance().isCustomerIDValidForUser(userId, customerId)) {
            logger.log(Level.INFO, "Unknown customerId for the UserId who has logged in");
            throw new APIHTTPException("COM0008",customerId);
        }
        EnrollmentSettingRestrictionsService enrollmentSettingRestrictionsService = new EnrollmentSettingRestrictionsService();
        enrollmentSettingRestrictionsListModel = enrollmentSettingRestrictionsService.fetchEnrollmentSettingRestrictionsListModel(customerId, ruleType);
        return  enrollmentSettingRestrictionsListModel;
    }

    /**
     * Returns one list model per distinct rule type stored for the customer, or an empty list when
     * none are stored.
     */
    @GET
    public List<EnrollmentSettingRestrictionsListModel> getEnrollmentSettingAllRestrictions(@Context ContainerRequestContext containerRequestContext) throws Exception {
        EnrollmentSettingRestrictionsListModel enrollmentSettingRestrictionsListModel = new EnrollmentSettingRestrictionsListModel();
        enrollmentSettingRestrictionsListModel.setCustomerUserDetails(containerRequestContext);
        /** check the customerID is valid for the userID **/
        Long customerId = enrollmentSettingRestrictionsListModel.getCustomerId();
        Long userId = enrollmentSettingRestrictionsListModel.getUserId();
        if (!MDMCustomerInfoUtil.getInstance().isCustomerIDValidForUser(userId, customerId)) {
            logger.log(Level.INFO, "Unknown customerId for the UserId who has logged in");
            throw new APIHTTPException("COM0008",customerId);
        }
        EnrollmentSettingRestrictionsService enrollmentSettingRestrictionsService = new EnrollmentSettingRestrictionsService();
        List<EnrollmentSettingRestrictionsListModel> enrollmentSettingAllRestrictions = enrollmentSettingRestrictionsService.fetchEnrollmentSettingAllRestrictionsListModel(customerId);
        return  enrollmentSettingAllRestrictions;
    }
}
