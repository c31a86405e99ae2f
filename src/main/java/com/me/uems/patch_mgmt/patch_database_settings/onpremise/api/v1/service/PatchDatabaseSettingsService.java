/*
 * Turns the scheduler JSON built for the database update scheduler into a
 * PatchDatabaseSchedulerDetails. It then adds the email recipients, push notification settings and
 * force-sync flag, which are stored outside that JSON. The passed JSONObject is changed in place:
 * three comma-separated string fields are replaced with arrays so Jackson can map them to lists.
 * Any failure is logged and rethrown as an internal-error DCAPIException.
 */
package com.me.uems.patch_mgmt.patch_database_settings.onpremise.api.v1.service;

import com.adventnet.sym.server.util.SyMUtil;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.model.settings.PushNotificationSettings;
import com.me.dcop.patch.api.v1.service.PatchSettingsService;
import com.me.uems.patch_mgmt.patch_database_settings.api.v1.model.PatchDatabaseSchedulerDetails;
import com.me.uems.patch_mgmt.patch_database_settings.constants.ForceSyncConstants;
import com.me.uems.patch_mgmt.patch_database_settings.onpremise.util.ForceSyncUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The <code>PatchDatabaseSettingsService</code> is used to implement patch database settings related functions.
 */
public class PatchDatabaseSettingsService {

	private Logger logger = Logger.getLogger("PatchManagementLogger");
	/**
	 * Supplies the push notification settings for the database update workflow.
	 */
	private PatchSettingsService opPatchSettingsService = new PatchSettingsService();

	public PatchDatabaseSchedulerDetails getPatchSchedulerDetails(JSONObject schedulerDetails) throws DCAPIException {
	    ObjectMapper mapper = new ObjectMapper();
        // The scheduler JSON carries more keys than the model declares, so unknown properties are
        // ignored rather than failing the mapping.
        mapper.configure (DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);
        try{

            /**
             * Converting comma separated string to list.
             */
            if(schedulerDetails.has("daysOfWeek")){
                // The split replaces the value in the caller's own JSONObject, so the caller sees
                // arrays afterwards. For example, "1,3,5" becomes ["1","3","5"].
                schedulerDetails.put("daysOfWeek",(schedulerDetails.getString("daysOfWeek").split(",")));
            }

            /**
             * Converting comma separated string to list.
             */
            if(schedulerDetails.has("monthsList")){
                schedulerDetails.put("monthsList",(schedulerDetails.getString("monthsList").split(",")));
            }

            /**
             * Converting comma separated string to list.
             */
            if(schedulerDetails.has("monthlyWeekNum")){
                schedulerDetails.put("monthlyWeekNum",(schedulerDetails.getString("monthlyWeekNum").split(",")));
            }

            PatchDatabaseSchedulerDetails databaseSchedulerDetails = mapper.readValue(schedulerDetails.toString(),PatchDatabaseSchedulerDetails.class);

            logger.log(Level.FINE, "Requested for patch scheduler details");

            // Recipients are stored as one comma-separated string, so "a,b" becomes a two-item
            // list. If none are stored (null), the email field is left as mapped from the JSON.
            String email = SyMUtil.getEMailAddress("AutoUpdateDBTask");
            if (email != null)
            {
                /**
                 * Setting email list to the scheduler details.
                 */
                databaseSchedulerDetails.setEmail(Arrays.asList(email.split(",")));
            }
            PushNotificationSettings notifyDetailsDto = opPatchSettingsService.getPushNotificationSettings("AutoUpdateDBTask");
            /**
             * Setting push notification settings details to the scheduler data object.
             */
            databaseSchedulerDetails.setPushNotificationSettings(notifyDetailsDto);
            // A missing value or anything other than "true" (in any case) gives false.
            boolean isForceSyncEnabled = "true".equalsIgnoreCase(ForceSyncUtil.getForceSyncDetailsParam(ForceSyncConstants.ENABLE_FORCE_SYNC));

            /**
             * Setting force sync flag to the scheduler details object.
             */
            databaseSchedulerDetails.setForceSyncEnabled(isForceSyncEnabled);
            return databaseSchedulerDetails;
        }catch(Exception e){
            logger.log(Level.INFO,"Exception while getting patch scheduler details",e);
            // The cause's message becomes the API error text, and the full exception is kept only
            // in the log.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, e.getMessage(), new String[0]);
        }
	}
}
