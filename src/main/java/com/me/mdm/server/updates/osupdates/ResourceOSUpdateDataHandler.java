package com.me.mdm.server.updates.osupdates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The OS updates of a device: the updates still available to it (DeviceAvailableOSUpdates, one row per
 * update version) and when its OS was last upgraded (MdDeviceLastOSUpgrade).
 */
public class ResourceOSUpdateDataHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMOSUpdateLogger");

    /** The value a device report gives for a version it did not report. */
    private static final String NOT_REPORTED = "--";

    /**
     * Removes the device's available updates that its OS version now has: those of that version or below.
     */
    public void deleteDeviceAvailableUpdate(Long resourceId, String osVersion) throws Exception {
        Criteria resourceCriteria = new Criteria(Column.getColumn("DeviceAvailableOSUpdates", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        DataObject dataObject = MDMUtil.getPersistence().get("DeviceAvailableOSUpdates", resourceCriteria);
        List<String> installed = new ArrayList<>();
        Iterator rows = dataObject.getRows("DeviceAvailableOSUpdates");
        while (rows.hasNext()) {
            String updateVersion = (String) ((Row) rows.next()).get("OS_VERSION");
            if (compareVersions(updateVersion, osVersion) <= 0) {
                installed.add(updateVersion);
            }
        }
        if (!installed.isEmpty()) {
            MDMUtil.getPersistence().delete(resourceCriteria.and(new Criteria(Column.getColumn("DeviceAvailableOSUpdates", "OS_VERSION"), installed.toArray(), QueryConstants.IN)));
            LOGGER.log(Level.INFO, "Available updates {0} of resource {1} are installed with OS {2}", new Object[]{installed, resourceId, osVersion});
        }
    }

    /**
     * Records the upgrade time when the device reports an OS version or supplemental version (OSVersion,
     * SupplementalOSVersionExtra; "--" when not reported) other than the one saved for it (MdDeviceInfo),
     * with who found it (OS_UPGRADE_TIME_UPDATED_BY). A device with no saved OS version has had no upgrade.
     */
    public void checkAndUpdateLastOSUpgradeTime(Long resourceId, HashMap deviceHsmap, Long lastUpgradeTime) {
        try {
            updateLastOSUpgradeTime(resourceId, deviceHsmap, lastUpgradeTime);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot save the last OS upgrade of resource " + resourceId, ex);
        }
    }

    private void updateLastOSUpgradeTime(Long resourceId, HashMap deviceHsmap, Long lastUpgradeTime) throws Exception {
        DataObject deviceInfo = MDMUtil.getPersistence().get("MdDeviceInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        if (deviceInfo.isEmpty()) {
            return;
        }
        Row infoRow = deviceInfo.getFirstRow("MdDeviceInfo");
        String savedVersion = (String) infoRow.get("OS_VERSION");
        if (savedVersion == null) {
            return;
        }
        boolean upgraded = isChanged(savedVersion, (String) deviceHsmap.get("OSVersion"))
                || isChanged((String) infoRow.get("SUPPLEMENTAL_OSVERSION"), (String) deviceHsmap.get("SupplementalOSVersionExtra"));
        if (!upgraded) {
            return;
        }
        DataObject upgradeDO = MDMUtil.getPersistence().get("MdDeviceLastOSUpgrade", new Criteria(Column.getColumn("MdDeviceLastOSUpgrade", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        Row row = upgradeDO.isEmpty() ? new Row("MdDeviceLastOSUpgrade") : upgradeDO.getFirstRow("MdDeviceLastOSUpgrade");
        row.set("RESOURCE_ID", resourceId);
        row.set("OS_VERSION", reported((String) deviceHsmap.get("OSVersion"), savedVersion));
        row.set("SUPPLEMENTAL_OSVERSION", reported((String) deviceHsmap.get("SupplementalOSVersionExtra"), (String) infoRow.get("SUPPLEMENTAL_OSVERSION")));
        row.set("LAST_OS_UPGRADE_TIME", lastUpgradeTime);
        Object updatedBy = deviceHsmap.get("OS_UPGRADE_TIME_UPDATED_BY");
        row.set("UPDATED_BY", updatedBy == null ? null : Integer.valueOf(updatedBy.toString()));
        if (upgradeDO.isEmpty()) {
            upgradeDO.addRow(row);
        } else {
            upgradeDO.updateRow(row);
        }
        MDMUtil.getPersistence().update(upgradeDO);
        LOGGER.log(Level.INFO, "OS of resource {0} ({1}) upgraded from {2} at {3}", new Object[]{resourceId, deviceHsmap.get("UDID"), savedVersion, lastUpgradeTime});
    }

    private static boolean isChanged(String saved, String reported) {
        return reported != null && !NOT_REPORTED.equals(reported) && !reported.equals(saved);
    }

    private static String reported(String reported, String saved) {
        return reported == null || NOT_REPORTED.equals(reported) ? saved : reported;
    }

    /** Compares dotted versions part by part as numbers ("16.10" is above "16.9"); a part that is no number compares as text. */
    static int compareVersions(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i].trim() : "0";
            String y = i < b.length ? b[i].trim() : "0";
            int result;
            try {
                result = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException ex) {
                result = x.compareTo(y);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
