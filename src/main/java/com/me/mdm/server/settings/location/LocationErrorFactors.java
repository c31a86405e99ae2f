package com.me.mdm.server.settings.location;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What decides whether a device's location can be shown, in the order a user has to mend it: the device is
 * managed, its customer tracks locations (LocationSettingsDataHandler), the device is one of those tracked, and
 * the device has reported a location (MDMGeoLocationHandler). Each factor that stands in the way is an error with
 * its message key.
 */
public class LocationErrorFactors {

    private static final Logger LOGGER = Logger.getLogger("MDMLocationLogger");

    public static final String DEVICE_NOT_MANAGED = "mdm.location.error.device_not_managed";
    public static final String TRACKING_DISABLED = "mdm.location.error.tracking_disabled";
    public static final String DEVICE_NOT_TRACKED = "mdm.location.error.device_not_tracked";
    public static final String NO_LOCATION = "mdm.location.error.no_location";

    private final boolean isManaged;
    private final boolean isLocationTrackingEnabled;
    private final boolean isDeviceTracked;
    private final boolean hasLocation;

    public LocationErrorFactors(Long deviceId, Long customerId) {
        Integer status = deviceId == null ? null : ManagedDeviceHandler.getInstance().getManagedDeviceStatus(deviceId);
        this.isManaged = status != null && status == ManagedDeviceHandler.MANAGED;
        LocationSettingsDataHandler settings = LocationSettingsDataHandler.getInstance();
        this.isLocationTrackingEnabled = customerId != null && Boolean.TRUE.equals(settings.isLocationTrackingEnabled(customerId));
        this.isDeviceTracked = deviceId != null && Boolean.TRUE.equals(settings.isLocationTrackingEnabledforDevice(deviceId));
        this.hasLocation = deviceId != null && MDMGeoLocationHandler.getInstance().getRecentDeviceLocationDetails(deviceId) != null;
    }

    /** The factors that stand in the way (DEVICE_NOT_MANAGED, TRACKING_DISABLED, DEVICE_NOT_TRACKED, NO_LOCATION) by name, each with its message key. */
    public HashMap getErrorMap() {
        HashMap errors = new LinkedHashMap();
        if (!isManaged) {
            errors.put("DEVICE_NOT_MANAGED", DEVICE_NOT_MANAGED);
        }
        if (!isLocationTrackingEnabled) {
            errors.put("TRACKING_DISABLED", TRACKING_DISABLED);
        } else if (!isDeviceTracked) {
            errors.put("DEVICE_NOT_TRACKED", DEVICE_NOT_TRACKED);
        }
        if (!hasLocation) {
            errors.put("NO_LOCATION", NO_LOCATION);
        }
        return errors;
    }

    /**
     * What the device's page shows about its location: each factor (isManaged, isLocationTrackingEnabled,
     * isDeviceTracked, hasLocation), showError when one stands in the way, and then the first of them as
     * errorRemarks (its message key) and errorMessage (its text).
     */
    public HashMap getDeviceGeoTrackingErrorRenderingProperties() {
        HashMap properties = new HashMap();
        properties.put("isManaged", isManaged);
        properties.put("isLocationTrackingEnabled", isLocationTrackingEnabled);
        properties.put("isDeviceTracked", isDeviceTracked);
        properties.put("hasLocation", hasLocation);
        Map errors = getErrorMap();
        properties.put("showError", !errors.isEmpty());
        if (!errors.isEmpty()) {
            String remarks = (String) errors.values().iterator().next();
            properties.put("errorRemarks", remarks);
            try {
                properties.put("errorMessage", I18N.getMsg(remarks));
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "No message for " + remarks, ex);
            }
        }
        return properties;
    }
}
