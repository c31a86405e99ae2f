/*
 * Keeps one shared, lazily loaded maintenance record under the fixed key "ServerMaintenance". It
 * reads the record through ScalabilityOnPremiseUtil and writes it back as JSON built from the
 * object's getters. Deleting the record also clears the cached instance, so the next read reloads
 * from storage or starts empty.
 */
package com.me.dcop.maintenance.metrack;

import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MaintenanceMETrackDataHandler {

	private static final Logger SCALABILITY_LOGGER = ScalabilityUtil.getScalabilityLogger();

	private static final String MAINTENANCE_ME_TRACK_KEY = "ServerMaintenance";

	/**
	 * Shared by all callers. It is null until the first get and again after a delete.
	 */
	private static MaintenanceMETrackData meTrackData = null;

	/**
	 * Loads only when the cache is empty. A null or empty JSON object, such as the {} returned
	 * after a read error, gives a default instance.
	 */
	public static MaintenanceMETrackData getMaintenanceMETrackData() {
		if (meTrackData == null) {
			JSONObject meTrackJSON = getMaintenanceMETrackJSON();
			if (meTrackJSON != null && meTrackJSON.length() > 0) {
				meTrackData = new MaintenanceMETrackData(meTrackJSON);
			} else {
				meTrackData = new MaintenanceMETrackData();
			}
		}
		return meTrackData;
	}

	/**
	 * Does not replace the cached instance. Errors are logged at INFO and not rethrown, so a
	 * failed store goes unnoticed by the caller.
	 */
	public static void buildMETrackData(MaintenanceMETrackData maintenanceMETrackData) {
		try {
			if (maintenanceMETrackData != null) {
			    JSONObject meTrackData = new JSONObject(maintenanceMETrackData);
			    ScalabilityOnPremiseUtil.storeMETrackData(MAINTENANCE_ME_TRACK_KEY, meTrackData);
			} else {
				SCALABILITY_LOGGER.log(Level.WARNING, "MaintenanceMETrackData object is null");
			}
		} catch (Exception e) {
			SCALABILITY_LOGGER.log(Level.INFO, "Exception while buildMETrackData", e);
		}
	}

	public static boolean deleteMaintenanceMeTrackData() {
		// This also resets the cached instance returned by getMaintenanceMETrackData.
		meTrackData = null;
		return ScalabilityOnPremiseUtil.deleteMETrackData(MAINTENANCE_ME_TRACK_KEY);
	}

	/**
	 * Returns an empty object if the read throws. Otherwise it returns whatever the util returns.
	 */
	public static JSONObject getMaintenanceMETrackJSON() {
		JSONObject meTrackJSON = new JSONObject();
		try {
			meTrackJSON = ScalabilityOnPremiseUtil.getMETrackData(MAINTENANCE_ME_TRACK_KEY);
        } catch (Exception e) {
			SCALABILITY_LOGGER.log(Level.WARNING, "Error while getMaintenanceMETrackJSON", e);
        }
        return meTrackJSON;
    }
}
