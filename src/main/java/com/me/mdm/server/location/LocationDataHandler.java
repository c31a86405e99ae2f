/*
 * Stores each location a device reports as a new MdDeviceLocationDetails row, then points the
 * device's DeviceRecentLocation row at it. That row is inserted on the first report and updated on
 * later ones. The history row must be added first, because its generated LOCATION_DETAIL_ID is the
 * value the recent-location row refers to.
 */
package com.me.mdm.server.location;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The locations the devices report: each one kept (MdDeviceLocationDetails) and the latest marked as the device's
 * recent location (DeviceRecentLocation).
 */
public class LocationDataHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLocationLogger");

    /**
     * Keeps the location the device reported (Latitude, Longitude, ALTITUDE when given, LocationUpdationTime the time
     * it was located, now when absent) and makes it the device's recent location.
     */
    public void deviceLocationUpdates(Long resourceID, JSONObject locationData) throws Exception {
        // One timestamp serves as ADDED_TIME and as the fallback LOCATED_TIME, so a report without
        // LocationUpdationTime gets the same value in both columns.
        long now = System.currentTimeMillis();
        Row location = new Row("MdDeviceLocationDetails");
        location.set("RESOURCE_ID", resourceID);
        // optString with a null default leaves the column null when the key is absent, instead of
        // storing an empty string.
        location.set("LATITUDE", locationData.optString("Latitude", null));
        location.set("LONGITUDE", locationData.optString("Longitude", null));
        if (locationData.has("ALTITUDE")) {
            location.set("ALTITUDE", locationData.optString("ALTITUDE"));
        }
        location.set("LOCATED_TIME", locationData.optLong("LocationUpdationTime", now));
        location.set("ADDED_TIME", now);
        DataObject locationDO = MDMUtil.getPersistence().constructDataObject();
        locationDO.addRow(location);
        locationDO = MDMUtil.getPersistence().add(locationDO);
        // The id is read from the DataObject that add returned, since the row built above never
        // set it.
        Long locationDetailId = (Long) locationDO.getFirstValue("MdDeviceLocationDetails", "LOCATION_DETAIL_ID");

        DataObject recentDO = MDMUtil.getPersistence().get("DeviceRecentLocation",
                new Criteria(Column.getColumn("DeviceRecentLocation", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        // With no row yet, this is the device's first kept location; otherwise the existing row is
        // repointed, so repeated reports change that row instead of adding more.
        if (recentDO.isEmpty()) {
            Row recent = new Row("DeviceRecentLocation");
            recent.set("RESOURCE_ID", resourceID);
            recent.set("LOCATION_DETAIL_ID", locationDetailId);
            recentDO.addRow(recent);
            MDMUtil.getPersistence().add(recentDO);
        } else {
            Row recent = recentDO.getFirstRow("DeviceRecentLocation");
            recent.set("LOCATION_DETAIL_ID", locationDetailId);
            recentDO.updateRow(recent);
            MDMUtil.getPersistence().update(recentDO);
        }
        LOGGER.log(Level.INFO, "Location {0} kept as the recent location of device {1}", new Object[]{locationDetailId, resourceID});
    }
}
