package com.me.mdm.server.settings.location;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The customers' location tracking settings (LocationSettings): TRACKING_STATUS 1 tracks every device,
 * 2 only the groups and devices chosen (LocationSettingsResourceRel), which are the ones tracked when
 * IS_RESOURCE_INCLUDED is true and the ones left out otherwise, 3 tracks none. A customer without settings
 * tracks none (3). GOOGLE_MAP_API_KEY is the key the location maps are drawn with.
 */
public class LocationSettingsDataHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLocationLogger");
    private static final String TABLE = "LocationSettings";
    private static final String RESOURCE_TABLE = "LocationSettingsResourceRel";

    public static final int TRACK_ALL = 1;
    public static final int TRACK_SELECTED = 2;
    public static final int TRACKING_DISABLED = 3;

    private static LocationSettingsDataHandler handler = null;

    public static synchronized LocationSettingsDataHandler getInstance() {
        if (handler == null) {
            handler = new LocationSettingsDataHandler();
        }
        return handler;
    }

    /** The customer's TRACKING_STATUS; 3 (none tracked) without settings or when they cannot be read. */
    public int getLocationTrackingStatus(Long customerId) {
        Row settings = getSettings(customerId);
        Object status = settings == null ? null : settings.get("TRACKING_STATUS");
        return status == null ? TRACKING_DISABLED : ((Number) status).intValue();
    }

    /** Whether the customer tracks the location of any device. */
    public Boolean isLocationTrackingEnabled(Long customerId) {
        return getLocationTrackingStatus(customerId) != TRACKING_DISABLED;
    }

    /** Whether the chosen groups and devices are the tracked ones (true) or those left out (false). */
    public Boolean isResourceIncluded(Long customerId) {
        Row settings = getSettings(customerId);
        Object included = settings == null ? null : settings.get("IS_RESOURCE_INCLUDED");
        return included == null || (Boolean) included;
    }

    /** The customer's map key; null when none is set. */
    public String getGoogleMapAPIKey(Long customerId) {
        Row settings = getSettings(customerId);
        return settings == null ? null : (String) settings.get("GOOGLE_MAP_API_KEY");
    }

    /**
     * Whether the device's location is tracked under its customer's settings: with status 2 when the device,
     * or a group it is a member of, is chosen (included) or is not chosen (left out).
     */
    public Boolean isLocationTrackingEnabledforDevice(Long deviceId) {
        try {
            DataObject resource = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
            if (resource.isEmpty()) {
                return false;
            }
            Long customerId = (Long) resource.getFirstRow("Resource").get("CUSTOMER_ID");
            int status = getLocationTrackingStatus(customerId);
            if (status != TRACK_SELECTED) {
                return status == TRACK_ALL;
            }
            List<Long> deviceAndGroups = new ArrayList<>();
            deviceAndGroups.add(deviceId);
            Iterator groups = DataAccess.get("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), deviceId, QueryConstants.EQUAL)).getRows("CustomGroupMemberRel");
            while (groups.hasNext()) {
                deviceAndGroups.add((Long) ((Row) groups.next()).get("GROUP_RESOURCE_ID"));
            }
            boolean chosen = !DataAccess.get(RESOURCE_TABLE, new Criteria(Column.getColumn(RESOURCE_TABLE, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(RESOURCE_TABLE, "RESOURCE_ID"), deviceAndGroups.toArray(), QueryConstants.IN))).isEmpty();
            return chosen == isResourceIncluded(customerId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the location tracking of device " + deviceId, ex);
            return false;
        }
    }

    private Row getSettings(Long customerId) {
        try {
            DataObject settings = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            return settings.isEmpty() ? null : settings.getFirstRow(TABLE);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the location settings of customer " + customerId, ex);
            return null;
        }
    }
}
