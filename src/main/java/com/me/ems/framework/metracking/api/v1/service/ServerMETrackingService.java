/*
 * Validates and stores batches of user-interaction tracking records. Every record's paramName
 * prefix is checked against an allow list first; the maps are then converted to entity objects and
 * passed one by one to a tracking action from a factory. That action may mark trial-user click
 * records for removal and contribute extra records, and the final list goes back to it for the
 * bulk save. A failure during per-record processing is logged and the bulk save still runs.
 */
package com.me.ems.framework.metracking.api.v1.service;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.core.utils.JacksonUtils;
import com.me.ems.framework.metracking.core.ServerMETrackingAction;
import com.me.ems.framework.metracking.entity.ServerMETrackingInteractionData;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ServerMETrackingService {

	/**
	 * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
	 */
	private static final ServerMETrackingService service = new ServerMETrackingService();
	
    private static final Logger logger = Logger.getLogger(ServerMETrackingService.class.getName());
    
	private ServerMETrackingService() {}

	public static ServerMETrackingService getInstance() {
		return service;
	}
	
	/**
	 * Compared exactly and case-sensitively against the text before the first dot of each
	 * paramName.
	 */
	private static final List<String> allowedTrackingPrefixes = Arrays.asList("TOPNAVBAR","FAB","SUPPORT","USER_SLIDER","NOTIFICATION_SLIDER","NOTIFICATION_ICON",
	"TOPNAVBAR_ACTIONS","INTEGRATIONS_SETTINGS","TRIALUSR_TRACK_COUNT", "ADMIN_HOME", "ADMIN_SEARCH", "ADMIN_RECENT_SEARCH", "ONBOARD_EDU");
	
	public Response addOrUpdateBulkMeTrackingData(User user, List<Map<String, ?>> meTrackingData) throws APIException {

		// Runs before any conversion or storage, so one bad entry rejects the whole batch with an
		// APIException.
		validateTrackingData(meTrackingData);
		
		ServerMETrackingAction serverMETrackingAction = ApiFactoryProvider.getServerMETrackingAction();
		
		List<ServerMETrackingInteractionData> interactionData = JacksonUtils.fromListOfMaps(meTrackingData, ServerMETrackingInteractionData.class);
		
		List<ServerMETrackingInteractionData> newDataToAdd = new ArrayList<>();
		// Removals and additions are collected and applied after the loop so the list is not
		// changed while forEach walks it.
		List<ServerMETrackingInteractionData> trialUsrClickDataToDel = new ArrayList<>();

		try {
			interactionData.forEach(meTrackingDatum -> {
				serverMETrackingAction.updateTrialUserClickCountForModules(meTrackingDatum,trialUsrClickDataToDel);
				newDataToAdd.addAll(serverMETrackingAction.addTrackingDatumIfRequired(user,meTrackingDatum));
				serverMETrackingAction.updateTrackingDatumIfRequired(user, meTrackingDatum);
			});

			interactionData.removeAll(trialUsrClickDataToDel);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating user interaction data", e);
		}

		// New records are appended even if the loop above failed partway through.
		interactionData.addAll(newDataToAdd);
		
		return serverMETrackingAction.addOrUpdateBulkMeTrackingData(interactionData, user);
		
	}

	private void validateTrackingData(List<Map<String, ?>> meTrackingData)  throws APIException {
		
		for(Map<String, ?> entry: meTrackingData) {
			String paramName = (String) entry.get("paramName");
			// A missing name or one without a "." prefix separator is rejected as invalid
			int dotIndex = paramName == null ? -1 : paramName.indexOf(".");
			String inputDatumPrefix = dotIndex < 0 ? "" : paramName.substring(0, dotIndex);
			
			// For example "FAB.open" yields "FAB" and passes, while "fab.open" and "FAB" with no
			// dot both fail.
			if(!allowedTrackingPrefixes.contains(inputDatumPrefix)) {
				throw new APIException("IAM0003", String.format("Invalid value found - %s", paramName));
			}
		}
		
	}

}
