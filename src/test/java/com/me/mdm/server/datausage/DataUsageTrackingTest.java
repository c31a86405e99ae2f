/*
 * Holds two tests. The first parses one Android usage report and checks that its period spans
 * whole local days. The second builds, in raw SQL, a device, a profile linked to the device and to
 * a group through one collection, a policy whose billing cycle starts today, and two usage levels.
 * It adds one day of usage for two entity types, runs recomputation, then reads the device summary
 * and the group check through DataUsageController. clean deletes the fixed-id rows before and
 * after the tests.
 */
package com.me.mdm.server.datausage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.api.controller.datausage.DataUsageController;
import com.me.mdm.server.datausage.android.AndroidDataUsageParser;
import com.me.mdm.server.datausage.async.DataUsageRecomputationHandler;
import com.me.mdm.server.datausage.data.DataEntity;
import com.me.mdm.server.datausage.data.DataPeriod;
import com.me.mdm.server.datausage.data.DataUsageHistory;
import com.me.mdm.server.device.api.model.datausage.DataUsageGroupVerifyModel;
import com.me.mdm.server.device.api.model.datausage.InventoryDataUsageModel;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A device's reported data usage becomes its usage of the current billing cycle under its data
 * usage policy, and the API reads it back.
 */
class DataUsageTrackingTest {

    /**
     * Fixed ids let clean find every row; CUSTOMER and OTHER_GROUP get no rows of their own and
     * appear only as values.
     */
    private static final long CUSTOMER = 9710001L;
    private static final long DEVICE = 9710002L;
    private static final long GROUP = 9710003L;
    private static final long OTHER_GROUP = 9710004L;
    private static final long PROFILE = 9710005L;
    private static final long COLLECTION = 9710006L;
    private static final long CONFIG_DATA = 9710007L;
    private static final long CONFIG_DATA_ITEM = 9710008L;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        clean();
    }

    @AfterAll
    static void clean() throws Exception {
        // Deletes rows that point to others first: summary and history, then levels, policy,
        // config item, the collection link, config data, profile links, profile, device and
        // resource.
        sql("DELETE FROM DataTrackingSummary WHERE RESOURCE_ID = " + DEVICE);
        sql("DELETE FROM DataTrackingHistory WHERE RESOURCE_ID = " + DEVICE);
        sql("DELETE FROM DataUsageLevels WHERE CONFIG_DATA_ITEM_ID = " + CONFIG_DATA_ITEM);
        sql("DELETE FROM DataTrackingPolicy WHERE CONFIG_DATA_ITEM_ID = " + CONFIG_DATA_ITEM);
        sql("DELETE FROM ConfigDataItem WHERE CONFIG_DATA_ITEM_ID = " + CONFIG_DATA_ITEM);
        sql("DELETE FROM CfgDataToCollection WHERE COLLECTION_ID = " + COLLECTION);
        sql("DELETE FROM ConfigData WHERE CONFIG_DATA_ID = " + CONFIG_DATA);
        sql("DELETE FROM RecentProfileForResource WHERE RESOURCE_ID = " + DEVICE);
        sql("DELETE FROM RecentProfileForGroup WHERE GROUP_ID = " + GROUP);
        sql("DELETE FROM Profile WHERE PROFILE_ID = " + PROFILE);
        sql("DELETE FROM ManagedDevice WHERE RESOURCE_ID = " + DEVICE);
        sql("DELETE FROM Resource WHERE RESOURCE_ID = " + DEVICE);
    }

    private static void sql(String statement) throws Exception {
        RelationalAPI.getInstance().execute(statement);
    }

    @Test
    void reportedDatesCoverWholeDays() throws Exception {
        // UsageTo is inclusive, and AgentComputedTime is sent as a string that the parser turns
        // into a long.
        JSONObject usage = new JSONObject().put("UsageFrom", "2026-03-01").put("UsageTo", "2026-03-02")
                .put("AgentComputedTime", "1772400000000").put("DeviceUsage", new JSONObject().put("Total", 5));
        // Message holds the usage list as a JSON string, not as a nested object.
        JSONObject message = new JSONObject().put("MessageType", "DataUsageMessage")
                .put("Message", new JSONObject().put("DataUsages", new org.json.JSONArray().put(usage)).toString());
        List<DataUsageHistory> histories = new ArrayList<>();
        // The parser appends its results to the list passed in.
        new AndroidDataUsageParser().parseDataUsageHistory(DEVICE, message, histories, "DataUsages", true);

        Calendar start = Calendar.getInstance();
        // clear() zeroes every field before set, so start is local midnight of 1 March with no
        // leftover time of day.
        start.clear();
        start.set(2026, Calendar.MARCH, 1);
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(2026, Calendar.MARCH, 3);
        assertEquals(1, histories.size());
        assertEquals(start.getTimeInMillis(), histories.get(0).dataPeriod.startTime);
        // The end is local midnight of 3 March minus 1 ms, so the report "2026-03-02" covers all
        // of 2 March.
        assertEquals(end.getTimeInMillis() - 1, histories.get(0).dataPeriod.endTime);
        assertEquals(1772400000000L, histories.get(0).agentComputedTime);
    }

    @Test
    void recomputedUsageOfTheCycleReachesTheDeviceSummary() throws Exception {
        Calendar today = Calendar.getInstance();
        // Using today's day of month as the cycle start makes the current cycle begin today, so a
        // day of usage starting today falls inside it.
        int cycleDay = today.get(Calendar.DAY_OF_MONTH);
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + DEVICE + ", 'tem-device', 120, " + CUSTOMER + ")");
        sql("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (" + DEVICE + ", 'tem-device-udid', 2, 2)");
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE) VALUES (" + PROFILE + ", 'Telecom', 8)");
        sql("INSERT INTO RecentProfileForResource (RESOURCE_ID, PROFILE_ID, COLLECTION_ID, MARKED_FOR_DELETE) VALUES (" + DEVICE + ", " + PROFILE + ", " + COLLECTION + ", false)");
        sql("INSERT INTO RecentProfileForGroup (GROUP_ID, PROFILE_ID, COLLECTION_ID, MARKED_FOR_DELETE) VALUES (" + GROUP + ", " + PROFILE + ", " + COLLECTION + ", false)");
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (" + CONFIG_DATA + ", 900)");
        sql("INSERT INTO ConfigDataItem (CONFIG_DATA_ITEM_ID, CONFIG_DATA_ID) VALUES (" + CONFIG_DATA_ITEM + ", " + CONFIG_DATA + ")");
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (" + CONFIG_DATA + ", " + COLLECTION + ")");
        sql("INSERT INTO DataTrackingPolicy (CONFIG_DATA_ITEM_ID, BILLING_CYCLE, ROAMING_ENABLED) VALUES (" + CONFIG_DATA_ITEM + ", " + cycleDay + ", true)");
        // Two levels share unit 1: type 1 with 2000 and type 2 with 1000; the assertions pair type
        // 2 with the domestic limit of 1000.
        sql("INSERT INTO DataUsageLevels (CONFIG_DATA_ITEM_ID, TYPE, MAXIMUM_DATA, UNIT) VALUES (" + CONFIG_DATA_ITEM + ", 1, 2000, 1), (" + CONFIG_DATA_ITEM + ", 2, 1000, 1)");

        // one day of usage inside the cycle that starts today
        Calendar dayStart = Calendar.getInstance();
        // Local midnight of today, the first day of the cycle.
        dayStart.clear();
        dayStart.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), cycleDay);
        DataPeriod day = new DataPeriod();
        day.startTime = dayStart.getTimeInMillis();
        // The period ends 86,400,000 − 1 ms after it starts, that is, the last millisecond before
        // the next midnight.
        day.endTime = dayStart.getTimeInMillis() + 24L * 60 * 60 * 1000 - 1;
        // Returns an id for this period that the history rows refer to; entity() gets its ids the
        // same way.
        Long periodId = day.getAndAddUVH();
        // 500 is recorded for entity type 1 and 300 for type 2, and the summary below reports 300
        // as domestic used.
        sql("INSERT INTO DataTrackingHistory (RESOURCE_ID, ENTITY_ID, PERIOD_ID, USAGE) VALUES (" + DEVICE + ", " + entity(1) + ", " + periodId + ", 500), ("
                + DEVICE + ", " + entity(2) + ", " + periodId + ", 300)");

        new DataUsageRecomputationHandler().recompute(COLLECTION, new ArrayList<>(Collections.singletonList(DEVICE)));

        // The summary is read for DEVICE alone; its policy name and billing cycle come from the
        // profile and policy inserted above.
        InventoryDataUsageModel summary = new DataUsageController().getDeviceSpecificDataUsageSummary(null, DEVICE);
        assertEquals("Telecom", summary.getPolicyName());
        assertEquals(Integer.valueOf(cycleDay), summary.getBillingCycle());
        assertEquals(300.0, summary.getDomesticUsed());
        assertEquals(1000.0, summary.getDomesticLimit());
        assertEquals(Integer.valueOf(1), summary.getUnit());

        DataUsageGroupVerifyModel groups = new DataUsageGroupVerifyModel();
        // The check is true when any listed group has the telecom profile: GROUP has it through
        // RecentProfileForGroup, OTHER_GROUP does not, so the second call returns false.
        groups.setGroupIds(Arrays.asList(OTHER_GROUP, GROUP));
        assertTrue(new DataUsageController().verifyIfTelecomPolicyIsAssociatedToAnyOfTheGroups(null, groups).getIsTemPolicyAssociated());
        groups.setGroupIds(Collections.singletonList(OTHER_GROUP));
        assertFalse(new DataUsageController().verifyIfTelecomPolicyIsAssociatedToAnyOfTheGroups(null, groups).getIsTemPolicyAssociated());
    }

    /**
     * Creates or looks up the entity for the fixed identifier and the given type, and returns its
     * id for the history rows.
     */
    private static Long entity(int type) throws Exception {
        DataEntity entity = new DataEntity();
        entity.setIdentifier("data.device.full");
        entity.setType(type);
        return entity.getAndAddUVH();
    }
}
