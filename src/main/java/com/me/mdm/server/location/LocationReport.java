/*
 * Builds a SelectQuery over managed devices for the location report, along with the ordered list
 * of report columns that query serves. The query starts from Resource inner-joined to
 * ManagedDevice, so only managed devices appear. It left-joins the recent location and its
 * details, so a device that was never located still gives a row, with null location columns. Each
 * requested column adds its own join and an aliased select column, while the three
 * coordinate-derived columns only set a flag. That flag makes latitude and longitude selected once
 * at the end, and the immutable LocationReport then carries the query and the column list.
 */
package com.me.mdm.server.location;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A report of the managed devices' last known locations: the query of the devices (one row a device, each report
 * column under its own name as the column alias) and the report's columns in order. The address, the map link and
 * "latitude, longitude" are not stored: they are made from the row's latitude and longitude, which the query
 * selects whenever one of them is asked for.
 */
public class LocationReport {

    /**
     * The getter hands out this object itself, not a copy, so any criteria or join a caller adds
     * shows in this report.
     */
    private final SelectQuery locationReportQuery;

    private final List<String> locationReportColumnList;

    private LocationReport(SelectQuery locationReportQuery, List<String> locationReportColumnList) {
        this.locationReportQuery = locationReportQuery;
        // The read-only view stops callers of the getter from reordering or changing the columns;
        // the builder keeps no reference to the list after construction.
        this.locationReportColumnList = Collections.unmodifiableList(locationReportColumnList);
    }

    public SelectQuery getLocationReportQuery() {
        return locationReportQuery;
    }

    /** The report's columns (the keys of LocationReportWithAddressService's columns) in the order asked. */
    public List<String> getLocationReportColumnList() {
        return locationReportColumnList;
    }

    /**
     * Holds no state: each call builds a new query and list, so one builder can be reused.
     */
    public static class LocationReportBuilder {

        /**
         * The report of the columns (name, serial_number, map_url, user_name, address, ip, latLong,
         * last_located_time, last_contact, imei, udid; others are left out) for the devices of the platform (all
         * platforms when null).
         */
        public LocationReport parseAndBuildObject(List<String> requiredColumns, Integer platformType) {
            // RESOURCE_ID and CUSTOMER_ID are selected whatever columns are asked for.
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Left joins keep devices with no recent location; their location columns then come
            // back null.
            query.addJoin(new Join("ManagedDevice", "DeviceRecentLocation", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("DeviceRecentLocation", "MdDeviceLocationDetails", new String[]{"LOCATION_DETAIL_ID"}, new String[]{"LOCATION_DETAIL_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
            List<String> columns = new ArrayList<>();
            boolean coordinates = false;
            boolean deviceInfo = false;
            // Columns are handled in the caller's order, so the list keeps that order. For
            // example, [imei, foo, latLong] gives columns [imei, latLong] and selects IMEI,
            // latitude and longitude.
            for (String column : requiredColumns) {
                switch (column) {
                    case "name":
                        query.addJoin(new Join("ManagedDevice", "ManagedDeviceExtn", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
                        query.addSelectColumn(Column.getColumn("ManagedDeviceExtn", "NAME", column));
                        break;
                    case "serial_number":
                    case "imei":
                        // The deviceInfo flag stops MdDeviceInfo from being joined twice when both
                        // serial_number and imei are asked; both columns then select from the one
                        // join.
                        if (!deviceInfo) {
                            query.addJoin(new Join("Resource", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                            deviceInfo = true;
                        }
                        query.addSelectColumn(Column.getColumn("MdDeviceInfo", column.equals("imei") ? "IMEI" : "SERIAL_NUMBER", column));
                        break;
                    case "user_name":
                        query.addJoin(new Join("ManagedDevice", "ManagedUserToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
                        // Resource is joined a second time under the alias UserResource, so the
                        // user's NAME does not clash with the device's own Resource row.
                        query.addJoin(new Join("ManagedUserToDevice", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, "ManagedUserToDevice", "UserResource", Join.LEFT_JOIN));
                        query.addSelectColumn(Column.getColumn("UserResource", "NAME", column));
                        break;
                    case "ip":
                        query.addJoin(new Join("Resource", "MdNetworkInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                        query.addSelectColumn(Column.getColumn("MdNetworkInfo", "WIFI_IP", column));
                        break;
                    case "last_located_time":
                        query.addSelectColumn(Column.getColumn("MdDeviceLocationDetails", "LOCATED_TIME", column));
                        break;
                    case "last_contact":
                        query.addJoin(new Join("ManagedDevice", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                        query.addSelectColumn(Column.getColumn("AgentContact", "LAST_CONTACT_TIME", column));
                        break;
                    case "udid":
                        query.addSelectColumn(Column.getColumn("ManagedDevice", "UDID", column));
                        break;
                    case "address":
                    case "map_url":
                    case "latLong":
                        // These three select nothing here; they only set the flag, so latitude and
                        // longitude are added once after the loop however many of the three are
                        // asked.
                        coordinates = true;
                        break;
                    default:
                        // continue skips columns.add, so an unknown name is left out of the
                        // report's columns and selects nothing.
                        continue;
                }
                columns.add(column);
            }
            if (coordinates) {
                // The aliases latitude and longitude are the names under which each result row
                // gives the coordinates.
                query.addSelectColumn(Column.getColumn("MdDeviceLocationDetails", "LATITUDE", "latitude"));
                query.addSelectColumn(Column.getColumn("MdDeviceLocationDetails", "LONGITUDE", "longitude"));
            }
            if (platformType != null) {
                // A null platform leaves the query without criteria, covering every platform.
                query.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), platformType, QueryConstants.EQUAL));
            }
            return new LocationReport(query, columns);
        }
    }
}
