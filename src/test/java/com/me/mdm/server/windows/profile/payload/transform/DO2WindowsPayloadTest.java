/*
 * Turns an in-memory WritableDataObject holding one policy row into Windows payloads, once through
 * createPayload for install and once through createRemoveProfilePayload for removal. Each test
 * compares the LocURI targets of the install Replace items with those of the removal Delete items,
 * so removal must delete every node that install sets. The device guard case also checks one
 * item's data and int format and that removal replaces nothing. The Defender case checks the item
 * count and two URIs under different roots.
 */
package com.me.mdm.server.windows.profile.payload.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.mdm.framework.syncml.core.data.Item;
import com.me.mdm.server.windows.profile.payload.WindowsPayload;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DO2WindowsPayloadTest {

    /**
     * Collects into a set, so the comparisons ignore order and duplicate targets; counts are
     * checked on the lists instead.
     */
    private static Set<String> targets(List<Item> items) {
        return items.stream().map(item -> item.getTarget().getLocUri()).collect(Collectors.toSet());
    }

    @Test
    void deviceGuardSettingsGoOutAsIntsAndRemovalDeletesThem() throws Exception {
        WritableDataObject dataObject = new WritableDataObject();
        Row row = new Row("WindowsDeviceGuardPolicy");
        row.set("CONFIGURE_SYSTEM_GUARD", 1);
        row.set("ENABLE_VIRTUAL_SECURITY", 1);
        row.set("CREDENTIAL_GUARD", 2);
        dataObject.addRow(row);
        DO2WindowsDeviceGuardPayload transform = new DO2WindowsDeviceGuardPayload();

        WindowsPayload install = transform.createPayload(dataObject);
        WindowsPayload remove = transform.createRemoveProfilePayload(dataObject);

        List<Item> replaced = install.getReplacePayloadCommand().getRequestItems();
        assertEquals("./Device/Vendor/MSFT/Policy/Config/DeviceGuard/LsaCfgFlags", replaced.get(0).getTarget().getLocUri());
        // 2 is the value of CREDENTIAL_GUARD, the only column set to 2 here; it is sent as text
        // with the format int.
        assertEquals("2", replaced.get(0).getData());
        assertEquals("int", replaced.get(0).getMeta().getFormat());
        assertEquals(targets(replaced), targets(remove.getDeletePayloadCommand().getRequestItems()));
        assertTrue(remove.getReplacePayloadCommand().getRequestItems().isEmpty());
    }

    @Test
    void defenderRemovalDeletesExactlyTheNodesTheProfileSets() throws Exception {
        WritableDataObject dataObject = new WritableDataObject();
        Row row = new Row("WpDefenderPolicy");
        for (String flag : new String[]{"ALLOW_ARCHIVE_SCANNING", "ALLOW_BEHAVIOR_MONITORING", "ALLOW_CLOUD_PROTECTION", "ALLOW_EMAIL_SCANNING",
                "ALLOW_FULL_SCAN_ON_MAPPED_NETWORKDRIVES", "ALLOW_FULL_SCAN_REMOVABLE_DRIVE_SCANNING", "ALLOW_INTRUSION_PREVENTION_SYSTEM",
                "ALLOW_IOAV_PROTECTION", "ALLOW_ONACCESS_PROTECTION", "ALLOW_REALTIME_MONITORING", "ALLOW_SCANNING_NETWORK_FILES",
                "ALLOW_SCRIPT_SCANNING", "ALLOW_USER_UI_ACCESS", "CHECK_FOR_SIGNATURES_BEFORE_RUNNINGSCAN", "ALLOW_SWITCH_TO_ASYNC_INSPECTION",
                "DISABLE_CPU_THROTTLE_ON_IDLE_SCANS", "DISABLE_NETWORK_PROTECTION_PERF_TELEMETRY", "ENABLE_FILEHASH_COMPUTATION",
                "HIDE_EXCLUSIONS_FROM_LOCAL_ADMINS", "HIDE_EXCLUSIONS_FROM_LOCAL_USERS"}) {
            row.set(flag, Boolean.TRUE);
        }
        for (String level : new String[]{"CLOUD_BLOCK_LEVEL", "PUA_PROTECTION", "REALTIME_SCAN_DIRECTION", "SCAN_PARAMETER"}) {
            row.set(level, 1);
        }
        dataObject.addRow(row);
        DO2WindowsDefenderPayload transform = new DO2WindowsDefenderPayload();

        List<Item> replaced = transform.createPayload(dataObject).getReplacePayloadCommand().getRequestItems();
        List<Item> deleted = transform.createRemoveProfilePayload(dataObject).getDeletePayloadCommand().getRequestItems();

        // 24 equals the 20 flags plus the 4 level columns set above.
        assertEquals(24, replaced.size());
        assertEquals(targets(replaced), targets(deleted));
        assertTrue(targets(replaced).contains("./Device/Vendor/MSFT/Policy/Config/Defender/AllowArchiveScanning"));
        // The targets span two roots, Policy/Config/Defender and Defender/Configuration, and both
        // must appear.
        assertTrue(targets(replaced).contains("./Device/Vendor/MSFT/Defender/Configuration/HideExclusionsFromLocalUsers"));
    }
}
