/*
 * Calls getSequentialCommandForPolicy twice with the same COLLECTION_ID 42 and order 3. With an
 * empty list of DataObjects it must return one step whose order and collection id echo those
 * parameters. With one DataObject holding a ConfigData row with CONFIG_ID 183 and an AppLockPolicy
 * row with KIOSK_MODE 3 it must return none.
 */
package com.me.mdm.server.seqcommands.ios.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The single web app kiosk is removed only when no remaining app lock configuration still keeps kiosk mode 3. */
class IOSRemoveSingleWebKioskSeqCmdTest {

    @Test
    void theRemoveStepIsAddedOnlyWithoutAnAppLockInSingleWebAppMode() throws Exception {
        JSONObject policyParams = new JSONObject().put("COLLECTION_ID", 42L).put("order", 3);

        JSONArray steps = new IOSRemoveSingleWebKioskSeqCmd().getSequentialCommandForPolicy(Collections.emptyList(), policyParams)
                .getJSONObject("collection").getJSONArray("collectionArray");
        assertEquals(1, steps.length());
        assertEquals(3, steps.getJSONObject(0).getInt("order"));
        // The greedy pattern removes everything through the last Collection=, so X;Collection=42
        // becomes 42.
        assertEquals("42", steps.getJSONObject(0).getString("COMMAND_UUID").replaceAll(".*Collection=", ""));

        // Built in memory only; nothing is added to the database.
        DataObject appLock = DataAccess.constructDataObject();
        Row config = new Row("ConfigData");
        config.set("CONFIG_ID", 183);
        appLock.addRow(config);
        Row policy = new Row("AppLockPolicy");
        policy.set("KIOSK_MODE", 3);
        appLock.addRow(policy);
        assertEquals(0, new IOSRemoveSingleWebKioskSeqCmd().getSequentialCommandForPolicy(Arrays.asList(appLock), policyParams)
                .getJSONObject("collection").getJSONArray("collectionArray").length());
    }
}
