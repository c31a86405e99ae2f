/*
 * Overrides the bulk tracking handler so that a non-empty batch of interaction records goes
 * through three METrackerUtil updates in turn. It replies 201 Created on success, and also when
 * the input is null or empty. It replies 304 Not Modified after logging any exception.
 */
package com.me.ems.onpremise.metracking.core;

import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.ems.framework.metracking.core.ServerMETrackingAction;
import com.me.ems.framework.metracking.entity.ServerMETrackingInteractionData;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ServerMETrackingOPAction extends ServerMETrackingAction {
	private static final Logger logger = Logger.getLogger(ServerMETrackingOPAction.class.getName());

	@Override
	public Response addOrUpdateBulkMeTrackingData(List<ServerMETrackingInteractionData> meTrackingData, User user) {
		try {
			// Null or empty input skips all three updates but still falls through to the 201
			// response.
			if(meTrackingData != null && !meTrackingData.isEmpty()){
				METrackerUtil.updateFirstVisitedTopNavBar(meTrackingData);
				METrackerUtil.updateGettingStartedVisitedCount(meTrackingData);
				METrackerUtil.incrementBulkServerMETrackParams(meTrackingData, user);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"An exception occurred in bulk update me-tracking data service", e);
			// An exception from any of the three calls ends up here; the shown code does nothing
			// to undo updates already made by earlier calls.
			return Response.status(Response.Status.NOT_MODIFIED).build();
		}
		return Response.status(Response.Status.CREATED).build();
	}

}
