/*
 * Checks how the iOS kiosk response handlers keep DeviceKioskStateInfo. A successful kiosk profile
 * response records the device as IN_KIOSK, and a later successful removal turns it to NOT_IN_KIOSK
 * with remark profile_removed. A removal on a device that never entered kiosk must leave no row.
 * The two tests use separate resource ids, 8801 and 8802, so neither test's state reaches the
 * other.
 */
package com.me.mdm.server.command.kiosk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.mdm.server.profiles.ios.configresponseprocessor.IOSKioskResponseListener;
import com.me.mdm.server.profiles.ios.configresponseprocessor.IOSRemoveKioskResponseProcessor;
import com.me.server.start.ServerStart;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KioskPauseResumeHandlerTest {

    @BeforeAll
    static void schema() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Rows for both resource ids are cleared once before the tests, so rows left by earlier
        // runs cannot satisfy or break the assertions, above all the emptiness check for 8802.
        DataAccess.delete(new Criteria(Column.getColumn("DeviceKioskStateInfo", "RESOURCE_ID"), new Long[]{8801L, 8802L}, QueryConstants.IN));
    }

    /**
     * Returns every DeviceKioskStateInfo row of the resource; callers read one column with
     * getFirstValue or test isEmpty.
     */
    private static DataObject state(long resourceId) throws Exception {
        return DataAccess.get("DeviceKioskStateInfo", new Criteria(Column.getColumn("DeviceKioskStateInfo", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
    }

    @Test
    void appliedKioskProfileIsRecordedAndItsRemovalTakesTheDeviceOutOfKiosk() throws Exception {
        new IOSKioskResponseListener().successHandler(new JSONObject().put("resourceId", 8801L));
        assertEquals(KioskPauseResumeManager.IN_KIOSK, state(8801L).getFirstValue("DeviceKioskStateInfo", "CURRENT_KIOSK_STATE"));

        // Removal follows the apply on the same resource, so it acts on the IN_KIOSK state just
        // recorded.
        new IOSRemoveKioskResponseProcessor().successHandler(new JSONObject().put("resourceId", 8801L));
        DataObject removed = state(8801L);
        assertEquals(KioskPauseResumeManager.NOT_IN_KIOSK, removed.getFirstValue("DeviceKioskStateInfo", "CURRENT_KIOSK_STATE"));
        assertEquals("profile_removed", removed.getFirstValue("DeviceKioskStateInfo", "REMARKS"));
    }

    @Test
    void removalOnADeviceNeverInKioskKeepsNoState() throws Exception {
        // No kiosk apply is sent for 8802, so this removal meets a device with no recorded state.
        new IOSRemoveKioskResponseProcessor().successHandler(new JSONObject().put("resourceId", 8802L));
        assertTrue(state(8802L).isEmpty());
    }
}
