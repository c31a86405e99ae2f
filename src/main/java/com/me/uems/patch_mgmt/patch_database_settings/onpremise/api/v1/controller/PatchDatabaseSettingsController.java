package com.me.uems.patch_mgmt.patch_database_settings.onpremise.api.v1.controller;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.api.v1.model.PatchDatabaseSchedulerDetails;
import com.me.uems.patch_mgmt.patch_database_settings.onpremise.api.v1.service.PatchDatabaseSettingsService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.json.JSONObject;

/**
 * The <code>PatchDatabaseSettingsController</code> is a concrete implementation of supporting resource for database settings in the on premise patch management settings resource.
 */
@Path("patch/settings")
public class PatchDatabaseSettingsController {

    private PatchDatabaseSettingsService patchDatabaseSettingsService;

    public PatchDatabaseSettingsController(){
        patchDatabaseSettingsService = new PatchDatabaseSettingsService();
    }
    /**
     * This method is used to fetch database scheduler details.
     *
     * @param   requestContext
     *          HttpServletRequest object containing the request object.
     *
     * @return PatchDatabaseSchedulerDetails object containing the patch database settings.
     */
    @GET
	@Path("schedulerPatchDatabase")
	@Produces("application/schedulerPatchDatabase.v1+json")
    public PatchDatabaseSchedulerDetails getSchedulerSettings(@Context final HttpServletRequest requestContext) throws DCAPIException{
        // This scheduler name must match the one PatchDatabaseSettingsApiImpl uses when it saves,
        // or reads and writes go to different schedulers.
        boolean disableScheduler = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("AutoUpdateDBScheduler");
        // This call fills the "schedulerObj" request attribute read below, so it must come first.
        // A missing attribute reaches the service as null and comes back as an INTERNAL_ERROR.
        ApiFactoryProvider.getSchedulerAPI().setScheduledValuesInJson("AutoUpdateDBScheduler",requestContext,false,true,disableScheduler,true);
        JSONObject schedulerData = (JSONObject) (requestContext.getAttribute("schedulerObj"));
        return patchDatabaseSettingsService.getPatchSchedulerDetails(schedulerData);
     }
}
