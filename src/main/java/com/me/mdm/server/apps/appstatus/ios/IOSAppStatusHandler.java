/*
 * Loads one DataObject per call holding the device's catalog rows for the reported identifiers and
 * every joined row the status logic reads. It then turns the reported statuses into numeric app
 * statuses through ManagedAppDataHandler and walks the catalog rows one by one. updateCatalogRow
 * decides from ManagedAppStatusModel whether a row changes, and a status handler then writes it.
 * All row changes stay in that shared DataObject and are persisted once after the loop; collection
 * status updates are written per app as they occur. A failure on one app is logged and does not
 * stop the others.
 */
package com.me.mdm.server.apps.appstatus.ios;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.ManagedAppDataHandler;
import com.adventnet.sym.server.mdm.apps.ios.StatusHandler.AppStatusAndRemarksHandler;
import com.adventnet.sym.server.mdm.apps.ios.StatusHandler.InstalledAppStatusAndRemarksHandler;
import com.adventnet.sym.server.mdm.apps.ios.StatusHandler.InstallingAppStatusAndRemarksHandler;
import com.adventnet.sym.server.mdm.apps.ios.StatusHandler.ManagedAppStatusModel;
import com.adventnet.sym.server.mdm.apps.ios.StatusHandler.YetToInstallAppStatusAndRemarksHandler;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.dd.plist.NSDictionary;
import com.me.mdm.server.apps.appstatus.AppStatusDetailsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Brings the app catalog of one Apple device (MdAppCatalogToResource) in line with the managed
 * apps it reported: for each app of the catalog that the report names, the device's status is
 * weighed against the stored one (ManagedAppStatusModel) and, where it changed, the status
 * handler of the reported status (2 managed: installed, 1 on its way: installing, else yet to
 * install) writes the catalog row's status and remarks; a collection status the handler sets is
 * written to the app's collection for the device.
 */
public class IOSAppStatusHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /**
     * Source of the resource id, the reported identifiers and, per identifier, the map of what the
     * device reported for that app; read again by every method below.
     */
    private final AppStatusDetailsModel appDetails;

    public IOSAppStatusHandler(AppStatusDetailsModel appDetails) {
        this.appDetails = appDetails;
    }

    /**
     * Nothing is done for a missing resource or an empty identifier list, so no query runs for an
     * empty report.
     */
    public void updateManagedAppStatus() throws Exception {
        Long resourceId = appDetails.getResourceId();
        List<String> identifiers = appDetails.getIdentifiers();
        if (resourceId == null || identifiers.isEmpty()) {
            return;
        }
        // Fetched once so that the catalog rows, the status model and the handlers all read and
        // change the same in-memory rows.
        DataObject deviceDO = getManagedDeviceDO(resourceId, identifiers);
        if (deviceDO.isEmpty()) {
            LOGGER.log(Level.INFO, "No catalog apps of resource {0} among the reported apps", resourceId);
            return;
        }
        // Worked out for all reported apps before the loop; an identifier absent from this map is
        // treated as status 0 below.
        HashMap<String, Integer> reportedAppStatus = getReportedAppStatus(resourceId, identifiers);
        // The rows are copied out first so the loop does not walk the DataObject's own iterator
        // while updateCatalogRow updates rows of that same DataObject.
        List<Row> catalogRows = new ArrayList<Row>();
        for (Iterator iterator = deviceDO.getRows("MdAppCatalogToResource"); iterator.hasNext(); ) {
            catalogRows.add((Row) iterator.next());
        }
        for (Row catalogRow : catalogRows) {
            Long appGroupId = (Long) catalogRow.get("APP_GROUP_ID");
            // Looked up in the fetched rows, not queried again; the inner join in
            // getManagedDeviceDO means a catalog row normally has its group row.
            Row groupRow = deviceDO.getRow("MdAppGroupDetails", new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL));
            String identifier = groupRow == null ? null : (String) groupRow.get("IDENTIFIER");
            HashMap<String, Object> reported = identifier == null ? null : appDetails.getAppDetails(identifier);
            // Catalog apps whose identifier has no entry in the report are left untouched.
            if (reported == null) {
                continue;
            }
            // Caught per app, so one failing app is logged and the remaining apps and the final
            // persist still go ahead.
            try {
                // getOrDefault gives 0 for an app the managed-app processing returned nothing for,
                // and 0 selects the yet-to-install handler.
                updateCatalogRow(deviceDO, catalogRow, appGroupId, identifier, reported, reportedAppStatus.getOrDefault(identifier, 0));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Cannot update the status of app " + identifier + " of resource " + resourceId, ex);
            }
        }
        // The only write of the catalog rows: everything updated in deviceDO during the loop is
        // persisted here in one call.
        MDMUtil.getPersistence().update(deviceDO);
    }

    /**
     * Returns without touching the row in three cases: the model cannot tell whether the status
     * changed, it did not change and no forced remark update is asked for, or the model says to
     * keep the previous status and remarks.
     */
    private void updateCatalogRow(DataObject deviceDO, Row catalogRow, Long appGroupId, String identifier, HashMap<String, Object> reported, int appStatus) throws Exception {
        Long resourceId = appDetails.getResourceId();
        String deviceStatus = (String) reported.get("Status");
        ManagedAppStatusModel statusModel = new ManagedAppStatusModel(deviceDO, getAppDetailsMap(deviceDO, appGroupId, identifier, reported), appStatus, deviceStatus);
        // A null flag means the model reached no verdict, which is treated as "leave the row as it
        // is".
        if (statusModel.isAppStatusChanged == null) {
            return;
        }
        // Example: status unchanged but forceUpdateAppUpdateNotSupportRemarks TRUE goes on to
        // update; doNotUpdatePreviousStatusAndRemarks TRUE stops even when the status did change.
        if ((!statusModel.isAppStatusChanged && !Boolean.TRUE.equals(statusModel.forceUpdateAppUpdateNotSupportRemarks))
                || Boolean.TRUE.equals(statusModel.doNotUpdatePreviousStatusAndRemarks)) {
            return;
        }
        // Time and status are set before the handler runs, so the handler sees the new status and
        // may still overwrite it or the remarks.
        catalogRow.set("UPDATED_AT", MDMUtil.getCurrentTimeInMillis());
        catalogRow.set("STATUS", appStatus);
        getStatusHandler(appStatus).updateAppStatusAndRemarks(statusModel, catalogRow, deviceDO);
        deviceDO.updateRow(catalogRow);
        // Logs the row's STATUS read back after the handler, which may differ from appStatus.
        LOGGER.log(Level.INFO, "App {0} of resource {1}: device status {2}, catalog status {3}", new Object[]{identifier, resourceId, deviceStatus, catalogRow.get("STATUS")});
        // Only when the model carries a collection status; the app group's collection row comes
        // from the fetched data, and without one nothing is written for the collection.
        if (statusModel.appCollectionStatus != null) {
            Row collectionRow = deviceDO.getRow("AppGroupToCollection", new Criteria(Column.getColumn("AppGroupToCollection", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL));
            if (collectionRow != null) {
                MDMCollectionStatusUpdate.updateMdmConfigStatus(resourceId, String.valueOf(collectionRow.get("COLLECTION_ID")), statusModel.appCollectionStatus, statusModel.appCollectionRemarks);
            }
        }
    }

    /**
     * Status 2 and 1 get their own handlers; every other value, including the 0 default for
     * unreported apps, gets the yet-to-install handler. A new handler is built on each call.
     */
    private static AppStatusAndRemarksHandler getStatusHandler(int appStatus) {
        switch (appStatus) {
            case 2:
                return new InstalledAppStatusAndRemarksHandler();
            case 1:
                return new InstallingAppStatusAndRemarksHandler();
            default:
                return new YetToInstallAppStatusAndRemarksHandler();
        }
    }

    /** The status (2, 1 or 0) of each reported app, by the managed application list's rule. */
    private HashMap<String, Integer> getReportedAppStatus(Long resourceId, List<String> identifiers) {
        // Builds a plist dictionary keyed by identifier, each value a dictionary holding only the
        // reported Status as text; an app with no Status gets an empty dictionary.
        NSDictionary managedApps = new NSDictionary();
        for (String identifier : identifiers) {
            NSDictionary app = new NSDictionary();
            Object status = appDetails.getAppDetails(identifier).get("Status");
            if (status != null) {
                app.put("Status", status.toString());
            }
            managedApps.put(identifier, app);
        }
        HashMap<String, Integer> statusMap = new HashMap<String, Integer>();
        // Each returned entry is a JSONObject read for IDENTIFIER and AppStatus; identifiers it
        // does not return simply get no map entry.
        for (Object entry : new ManagedAppDataHandler().processIOSManagedAppDict(managedApps, resourceId)) {
            JSONObject app = (JSONObject) entry;
            statusMap.put(app.getString("IDENTIFIER"), app.getInt("AppStatus"));
        }
        return statusMap;
    }

    /** What the status model reads of the reported app, with the id of the reported version where the catalog has it. */
    private static HashMap getAppDetailsMap(DataObject deviceDO, Long appGroupId, String identifier, HashMap<String, Object> reported) throws Exception {
        // Works on a copy, so the reported map held by appDetails is not changed by the keys added
        // here.
        HashMap appDetailsMap = new HashMap(reported);
        appDetailsMap.put("APP_GROUP_ID", appGroupId);
        appDetailsMap.put("IDENTIFIER", identifier);
        // Package type comes from the left-joined package row and is null when the app group has
        // none.
        Row packageRow = deviceDO.getRow("MdPackageToAppGroup", new Criteria(Column.getColumn("MdPackageToAppGroup", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL));
        appDetailsMap.put("PACKAGE_TYPE", packageRow == null ? null : packageRow.get("PACKAGE_TYPE"));
        // APP_ID is that of the catalog version whose APP_VERSION equals the reported one, e.g.
        // reported "2.1" picks the MdAppDetails row of version "2.1"; it is null when no version
        // is reported or none matches.
        Object version = reported.get("APP_VERSION");
        Criteria versionCriteria = new Criteria(Column.getColumn("MdAppDetails", "IDENTIFIER"), identifier, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdAppDetails", "APP_VERSION"), version, QueryConstants.EQUAL));
        Row appRow = version == null ? null : deviceDO.getRow("MdAppDetails", versionCriteria);
        appDetailsMap.put("APP_ID", appRow == null ? null : appRow.get("APP_ID"));
        return appDetailsMap;
    }

    /**
     * The device's catalog rows of the reported apps, with the rows the status model reads: the
     * app group and its package, every version of the app with its package data and this device's
     * installed-app row, the app group's collection, and the device's details, model and kiosk
     * state.
     */
    private static DataObject getManagedDeviceDO(Long resourceId, List<String> identifiers) throws Exception {
        // Rooted at the catalog table so each result row starts from a catalog entry of this
        // device.
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppCatalogToResource"));
        // Inner join: only catalog entries with a group row are kept, and the group's IDENTIFIER
        // is what the identifier filter below tests.
        query.addJoin(new Join("MdAppCatalogToResource", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        // The remaining joins are left joins, so a catalog entry lacking a package, versions, a
        // collection or device details still comes back.
        query.addJoin(new Join("MdAppGroupDetails", "MdPackageToAppGroup", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MdAppGroupDetails", "MdAppToGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MdAppToGroupRel", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MdAppDetails", "MdPackageToAppData", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.LEFT_JOIN));
        // The installed-app join is limited to this resource so installation rows of other devices
        // are not fetched.
        query.addJoin(new Join("MdAppDetails", "MdInstalledAppResourceRel",
                new Criteria(Column.getColumn("MdAppDetails", "APP_ID"), Column.getColumn("MdInstalledAppResourceRel", "APP_ID"), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("MdInstalledAppResourceRel", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)), Join.LEFT_JOIN));
        query.addJoin(new Join("MdAppGroupDetails", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AppGroupToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MdAppCatalogToResource", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MdAppCatalogToResource", "DeviceKioskStateInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        // Restricts to this device's catalog and to the reported identifiers.
        query.setCriteria(new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdAppGroupDetails", "IDENTIFIER"), identifiers.toArray(), QueryConstants.IN)));
        // Every column of every joined table is selected so that each table's rows are present in
        // the DataObject for the getRow lookups made later.
        for (String table : new String[]{"MdAppCatalogToResource", "MdAppGroupDetails", "MdPackageToAppGroup", "MdAppToGroupRel", "MdAppDetails",
                "MdPackageToAppData", "MdInstalledAppResourceRel", "AppGroupToCollection", "Collection", "MdDeviceInfo", "MdModelInfo", "DeviceKioskStateInfo"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        return MDMUtil.getPersistence().get(query);
    }
}
