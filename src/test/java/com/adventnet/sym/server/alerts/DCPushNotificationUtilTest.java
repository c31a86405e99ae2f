package com.adventnet.sym.server.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Alert settings keep who gets mobile push notifications: an administrator sets the whole list,
 * a technician only adds or removes themself.
 */
class DCPushNotificationUtilTest {

    private static final String MODULE = "SymTestAlert";

    @BeforeAll
    static void applySchema() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            st.execute("DELETE FROM PushNotificationDetails WHERE MODULE_NAME = '" + MODULE + "'");
        }
    }

    @Test
    void technicianChangesOnlyTheirOwnEntry() {
        DCPushNotificationUtil util = DCPushNotificationUtil.getInstance();
        Long id = util.addOrUpdatePushNotifyUsers(null, "1,2", "false", "1", true, MODULE);
        assertEquals("1,2", util.getPushNotifyUsersByNotificationId(id));

        // technician 3 opts in: the others stay
        assertEquals(id, util.addOrUpdatePushNotifyUsers(id, "3", "true", "3", false, MODULE));
        assertEquals("1,2,3", util.getPushNotifyUsersByNotificationId(id));
        // technician 2 opts out, naming others that are ignored
        util.addOrUpdatePushNotifyUsers(id, "1", "false", "2", false, MODULE);
        assertEquals("1,3", util.getPushNotifyUsersByNotificationId(id));
        // an administrator replaces the list
        util.addOrUpdatePushNotifyUsers(id, "4", "false", "1", true, MODULE);
        assertEquals("4", util.getPushNotifyUsersByNotificationId(id));

        util.removeTechPushNotifyUsers("4", id);
        assertEquals("", util.getPushNotifyUsersByNotificationId(id));
        util.deletePushNotifyUsersByNotificationId(id);
        assertNull(util.getPushNotifyUsersByNotificationId(id));
    }
}
