/*
 * Every report in the INSTALLED state is first resolved to an app version id through getAppId.
 * That lookup finds or creates the app group, the version row and the link between them, so those
 * rows stay even if a later step fails. The reported ids are then compared with the device's
 * stored rows: stored ids that were not reported are deleted in one statement, and reported ids
 * that were not stored are added in one batch.
 */
package com.me.mdm.googlemgmt.handlers.androidmgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.google.api.services.androidmanagement.v1.model.ApplicationReport;
import com.google.api.services.androidmanagement.v1.model.Device;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes the application reports of a device the Android Management API reports on into the
 * device's installed apps: each app reported INSTALLED is an installed app of the device
 * (MdInstalledAppResourceRel, scope 0), under its app version (MdAppDetails) and app (the
 * customer's MdAppGroupDetails of the package, platform 2), made when the server has none; the
 * device's other installed apps are no longer installed. A device that reports no applications
 * keeps its apps.
 */
public class ApplicationReportHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMGoogleMgmtLogger");

    private static final int ANDROID = 2;

    /**
     * A null resourceId also returns early, so no app rows are looked up or created for that
     * device.
     */
    public void handleApplicationReports(Long resourceId, String udid, Device device, Long customerId) throws Exception {
        List<ApplicationReport> reports = device.getApplicationReports();
        if (resourceId == null || reports == null || reports.isEmpty()) {
            return;
        }
        Set<Long> installedAppIds = new HashSet<>();
        for (ApplicationReport report : reports) {
            // Reports in any other state, or without a package name, add nothing, so their apps
            // count as gone from the device. The set also merges several reports that resolve to
            // the same version.
            if ("INSTALLED".equals(report.getState()) && report.getPackageName() != null) {
                installedAppIds.add(getAppId(report, customerId));
            }
        }
        Criteria deviceCriteria = new Criteria(Column.getColumn("MdInstalledAppResourceRel", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        DataObject installedDO = MDMUtil.getPersistence().get("MdInstalledAppResourceRel", deviceCriteria);
        Set<Long> known = new HashSet<>();
        for (Iterator iterator = installedDO.getRows("MdInstalledAppResourceRel"); iterator.hasNext(); ) {
            // Going through String.valueOf before Long.valueOf accepts whatever numeric type the
            // row holds for APP_ID.
            known.add(Long.valueOf(String.valueOf(((Row) iterator.next()).get("APP_ID"))));
        }
        Set<Long> removed = new HashSet<>(known);
        removed.removeAll(installedAppIds);
        if (!removed.isEmpty()) {
            MDMUtil.getPersistence().delete(deviceCriteria.and(new Criteria(Column.getColumn("MdInstalledAppResourceRel", "APP_ID"), removed.toArray(), QueryConstants.IN)));
        }
        // After this line installedAppIds holds only the new ids, so the log below counts
        // additions and not every reported app.
        installedAppIds.removeAll(known);
        if (!installedAppIds.isEmpty()) {
            DataObject addDO = MDMUtil.getPersistence().constructDataObject();
            for (Long appId : installedAppIds) {
                Row row = new Row("MdInstalledAppResourceRel");
                row.set("APP_ID", appId);
                row.set("RESOURCE_ID", resourceId);
                row.set("SCOPE", 0);
                addDO.addRow(row);
            }
            MDMUtil.getPersistence().add(addDO);
        }
        LOGGER.log(Level.INFO, "Application reports of {0}: {1} apps added, {2} removed", new Object[]{udid, installedAppIds.size(), removed.size()});
    }

    /** The app version of the report, made (with its app of the customer) when there is none. */
    private Long getAppId(ApplicationReport report, Long customerId) throws Exception {
        String identifier = report.getPackageName();
        // When there is no version name, the version code is turned into text, so a code of 42 is
        // stored and matched as "42".
        String version = report.getVersionName() == null ? String.valueOf(report.getVersionCode()) : report.getVersionName();
        String name = report.getDisplayName() == null ? identifier : report.getDisplayName();
        // An app group is unique per package, customer and platform, so the same package belongs
        // to a different group for each customer.
        Criteria groupCriteria = new Criteria(Column.getColumn("MdAppGroupDetails", "IDENTIFIER"), identifier, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdAppGroupDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("MdAppGroupDetails", "PLATFORM_TYPE"), ANDROID, QueryConstants.EQUAL));
        DataObject groupDO = MDMUtil.getPersistence().get("MdAppGroupDetails", groupCriteria);
        if (groupDO.isEmpty()) {
            Row groupRow = new Row("MdAppGroupDetails");
            groupRow.set("CUSTOMER_ID", customerId);
            groupRow.set("GROUP_DISPLAY_NAME", name);
            groupRow.set("IDENTIFIER", identifier);
            groupRow.set("PLATFORM_TYPE", ANDROID);
            groupDO.addRow(groupRow);
            // The DataObject returned by add carries the generated APP_GROUP_ID, which the next
            // step reads back from it.
            groupDO = MDMUtil.getPersistence().add(groupDO);
        }
        Long appGroupId = Long.valueOf(String.valueOf(groupDO.getFirstValue("MdAppGroupDetails", "APP_GROUP_ID")));
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdAppDetails"));
        // A version is looked up only inside this group, so the same version text under another
        // package or customer does not match.
        query.addJoin(new Join("MdAppDetails", "MdAppToGroupRel", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdAppDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdAppToGroupRel", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdAppDetails", "APP_VERSION"), version, QueryConstants.EQUAL)));
        DataObject appDO = MDMUtil.getPersistence().get(query);
        if (!appDO.isEmpty()) {
            return Long.valueOf(String.valueOf(appDO.getFirstValue("MdAppDetails", "APP_ID")));
        }
        DataObject newAppDO = MDMUtil.getPersistence().constructDataObject();
        Row appRow = new Row("MdAppDetails");
        appRow.set("APP_NAME", name);
        appRow.set("APP_VERSION", version);
        appRow.set("IDENTIFIER", identifier);
        appRow.set("PLATFORM_TYPE", ANDROID);
        newAppDO.addRow(appRow);
        // The version row has to be added before the link row, because the link needs the APP_ID
        // that this add generates.
        newAppDO = MDMUtil.getPersistence().add(newAppDO);
        Long appId = Long.valueOf(String.valueOf(newAppDO.getFirstValue("MdAppDetails", "APP_ID")));
        DataObject relDO = MDMUtil.getPersistence().constructDataObject();
        Row relRow = new Row("MdAppToGroupRel");
        relRow.set("APP_GROUP_ID", appGroupId);
        relRow.set("APP_ID", appId);
        relDO.addRow(relRow);
        MDMUtil.getPersistence().add(relDO);
        return appId;
    }
}
