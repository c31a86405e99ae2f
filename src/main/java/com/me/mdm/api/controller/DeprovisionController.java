/*
 * Serves one internal POST endpoint that reports wipe options for device deprovisioning. It fills
 * the request model with the caller's customer and user details. It rejects the call with COM0008
 * when MDMCustomerInfoUtil finds the customer id is not valid for that user, then with COM0017
 * when APIUtil's role check on the deprovision write and admin roles fails. Only after both checks
 * pass does it return the model from DeprovisionService.validateWipeStatus.
 */
package com.me.mdm.api.controller;

import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.customer.MDMCustomerInfoUtil;
import com.me.mdm.server.device.api.model.DeprovisionWipeOptionsRequestModel;
import com.me.mdm.server.device.api.model.DeprovisionWipeOptionsResponseModel;
import com.me.mdm.server.device.api.service.DeprovisionService;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("/internal/deprovision")
public class DeprovisionController extends MdmBaseController
{
    private static Logger logger = Logger.getLogger("MDMEnrollment");
    @POST
    @Path("/wipe_options")
    public DeprovisionWipeOptionsResponseModel getDeviceWipeOptions(@Context ContainerRequestContext requestContext,DeprovisionWipeOptionsRequestModel deprovisionWipeOptionsRequestModel) throws Exception{
        // Must run first, because the customer and user ids read next come from the model after
        // this call.
        deprovisionWipeOptionsRequestModel.setCustomerUserDetails(requestContext);
        Long customerId = deprovisionWipeOptionsRequestModel.getCustomerId();
        Long userId = deprovisionWipeOptionsRequestModel.getUserId();
        boolean isCustomerIDValidForUser=MDMCustomerInfoUtil.getInstance().isCustomerIDValidForUser(userId,customerId);
        if (!isCustomerIDValidForUser)
        {
            logger.log(Level.INFO,"Unknown customerId for the UserId who has logged in");
            throw new APIHTTPException("COM0008", customerId);
        }
        APIUtil util = new APIUtil();
        // The list names both the MDM and the ModernMgmt forms of the write and admin roles. How
        // many of them must match is decided by checkRolesForCurrentUser.
        if(!util.checkRolesForCurrentUser(new String[]{"MDM_Deprovision_Write","ModernMgmt_Deprovision_Write","MDM_Deprovision_Admin","ModernMgmt_Deprovision_Admin"})){
            logger.log(Level.SEVERE,"Insufficient roles for accessing wipe_options api");
            throw new APIHTTPException("COM0017");
        }

        DeprovisionService deprovisionService = new DeprovisionService();
        DeprovisionWipeOptionsResponseModel deprovisionWipeOptionsResponseModel = deprovisionService.validateWipeStatus(deprovisionWipeOptionsRequestModel);
        return deprovisionWipeOptionsResponseModel;

    }

}
