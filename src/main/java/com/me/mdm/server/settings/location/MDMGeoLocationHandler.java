package com.me.mdm.server.settings.location;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The devices' geo locations for their pages: the recent location a device reported (DeviceRecentLocation, the
 * location kept in MdDeviceLocationDetails) and why a device shows none (LocationErrorFactors).
 */
public class MDMGeoLocationHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLocationLogger");

    private static MDMGeoLocationHandler handler = null;

    public static synchronized MDMGeoLocationHandler getInstance() {
        if (handler == null) {
            handler = new MDMGeoLocationHandler();
        }
        return handler;
    }

    /**
     * The device's recent location: LATITUDE, LONGITUDE, ALTITUDE (when reported), LOCATED_TIME and ADDED_TIME;
     * null when the device reported none or it cannot be read.
     */
    public HashMap getRecentDeviceLocationDetails(Long deviceID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeviceRecentLocation"));
            query.addJoin(new Join("DeviceRecentLocation", "MdDeviceLocationDetails", new String[]{"LOCATION_DETAIL_ID"}, new String[]{"LOCATION_DETAIL_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("DeviceRecentLocation", "*"));
            query.addSelectColumn(Column.getColumn("MdDeviceLocationDetails", "*"));
            query.setCriteria(new Criteria(Column.getColumn("DeviceRecentLocation", "RESOURCE_ID"), deviceID, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(query);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row location = dataObject.getFirstRow("MdDeviceLocationDetails");
            HashMap details = new HashMap();
            for (String column : new String[]{"LATITUDE", "LONGITUDE", "ALTITUDE", "LOCATED_TIME", "ADDED_TIME"}) {
                if (location.get(column) != null) {
                    details.put(column, location.get(column));
                }
            }
            return details;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the recent location of device " + deviceID, ex);
            return null;
        }
    }

    /**
     * Why the device shows no location, as the factors that stand in the way (LocationErrorFactors) with the
     * message key of each; empty when nothing does.
     */
    public HashMap getLocationErrorMap(Long deviceID) {
        Long customerId = null;
        try {
            DataObject resource = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), deviceID, QueryConstants.EQUAL));
            customerId = resource.isEmpty() ? null : (Long) resource.getFirstValue("Resource", "CUSTOMER_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the customer of device " + deviceID, ex);
        }
        return new LocationErrorFactors(deviceID, customerId).getErrorMap();
    }
}
