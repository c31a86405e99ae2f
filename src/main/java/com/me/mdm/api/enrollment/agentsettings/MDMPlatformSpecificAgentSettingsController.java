/*
 * Serves a GET request for the execution status of a work mode settings set. The handler puts the
 * caller's request context and the set id into a WorkModeStatusModel, has
 * SwitchWorkModeSettingsUtil validate it, then asks the same util for the status counts of that
 * set. The platform path value is bound but never read here.
 */
package com.me.mdm.api.enrollment.agentsettings;

import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.switchmodes.SwitchWorkModeSettingsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("memdm_app_settings/{platform}")
public class MDMPlatformSpecificAgentSettingsController extends MdmBaseController
{
    public Logger logger = Logger.getLogger("MDMEnrollment");
    @GET
    @Path("work_mode_status/{set_id}")
    public WorkModeStatusResponse getWorkModeSettingsExecutionStatus(@Context ContainerRequestContext requestContext ,@PathParam("set_id") Long setID,
                                                                     @PathParam("platform") int platformType) throws Exception {
        
        /*
         * This api can be used to fetch work mode settings status
         */
        try
        {
            WorkModeStatusModel sWorkModeStatusModel = new WorkModeStatusModel();
            // The model is filled from the request context before validation, since
            // validateStatusRequest receives this same model.
            sWorkModeStatusModel.setCustomerUserDetails(requestContext);
            sWorkModeStatusModel.setSetId(setID);
            // Validation runs before the status lookup, so a rejected request fails before any
            // status is read.
            SwitchWorkModeSettingsUtil.validateStatusRequest(sWorkModeStatusModel);
            return SwitchWorkModeSettingsUtil.getWorkModeSetDetailExecutionStatus(sWorkModeStatusModel);
        }
        catch (APIHTTPException ex)
        {
            logger.log(Level.SEVERE, "Exception while getWorkModeSettingsExecutionStatus..{0}", ex);
            throw ex;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while getWorkModeSettingsExecutionStatus..{0}", ex);
            throw new APIHTTPException("COM0004");
        }
    }
}
