package com.me.mdm.server.settings.location;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * The device list's geo status filter. A managed device's location status follows the factors that
 * LocationErrorFactors names, over the tables the device list joins for the filter (DeviceRecentLocation,
 * LocationDeviceStatus): 1 located (the device has reported a location), 2 not tracked (location tracking is off
 * for the device: TRACKING_DISABLED or DEVICE_NOT_TRACKED), 3 no location (tracked, but no location reported yet:
 * NO_LOCATION). The numbers are this server's; the device list lists managed devices only, so DEVICE_NOT_MANAGED
 * takes none.
 */
public class GeoLocationFacade {

    public static final int GEO_STATUS_LOCATED = 1;
    public static final int GEO_STATUS_NOT_TRACKED = 2;
    public static final int GEO_STATUS_NO_LOCATION = 3;

    /** The criteria of the geo status; IllegalArgumentException for a number that is no status. */
    public Criteria getGeoStatusCrit(int geoStatus) {
        Criteria located = new Criteria(Column.getColumn("DeviceRecentLocation", "LOCATION_DETAIL_ID"), null, QueryConstants.NOT_EQUAL);
        Criteria notTracked = new Criteria(Column.getColumn("LocationDeviceStatus", "IS_ENABLED"), Boolean.FALSE, QueryConstants.EQUAL);
        switch (geoStatus) {
            case GEO_STATUS_LOCATED:
                return located;
            case GEO_STATUS_NOT_TRACKED:
                return notTracked;
            case GEO_STATUS_NO_LOCATION:
                Criteria tracked = new Criteria(Column.getColumn("LocationDeviceStatus", "IS_ENABLED"), null, QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn("LocationDeviceStatus", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
                return new Criteria(Column.getColumn("DeviceRecentLocation", "LOCATION_DETAIL_ID"), null, QueryConstants.EQUAL).and(tracked);
            default:
                throw new IllegalArgumentException("No geo status " + geoStatus);
        }
    }
}
