/*
 * Gets DCUtilAccessAPI from the factory. The first test makes sure a monthly MDM schedule exists,
 * then switches MDM schedules off and on and checks its disabled state each time. The second
 * inserts three DomainValidationDetails rows tagged for this run, calls
 * removePatchDBSettingsNotSuppDomains, and expects only the patch domain with an unsupported
 * setting to be gone. It deletes the tagged rows in a finally block.
 */
package com.me.galderel.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The product's DCUtilAccessAPI, as the factory hands it out: a product change turns the mobile device management
 * schedules off and on, and the patch domains the patch database settings do not support are dropped.
 */
class DCUtilAccessImplTest {

    @Test
    void productChangeSwitchesTheMdmSchedules() throws Exception {
        Map<String, Object> props = new HashMap<>();
        props.put("schedulerName", "MDMDistributedMonthlySchedulerTask");
        props.put("className", "com.me.mdm.server.scheduler.MDMDistributedMonthlySchedulerTask");
        props.put("schType", "Monthly");
        props.put("time", "03:00:00");
        props.put("dayOfMonth", "1");
        // Created only when absent, so a rerun reuses the existing schedule. It runs monthly on
        // day 1 at 03:00.
        if (!ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("MDMDistributedMonthlySchedulerTask")) {
            ApiFactoryProvider.getSchedulerAPI().createScheduler(props);
        }
        // false must leave the schedule disabled and true must enable it again.
        DCApiFactoryProvider.getDCUtilAccessAPI().changeSchedulerStatusForMDM(false);
        assertTrue(ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("MDMDistributedMonthlySchedulerTask"));
        DCApiFactoryProvider.getDCUtilAccessAPI().changeSchedulerStatusForMDM(true);
        assertFalse(ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("MDMDistributedMonthlySchedulerTask"));
    }

    @Test
    void unsupportedPatchDomainsAreDropped() throws Exception {
        // Unique per run. Every inserted domain ends with it, so LIKE '%tag' sees only this run's
        // rows.
        String tag = "d" + System.nanoTime() + ".test";
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            try {
                // Three cases: a patch domain with no setting, a patch domain with an unsupported
                // setting name, and an inventory domain with that same setting. Only the second
                // should be dropped, since a null setting and a non-patch type both stay.
                st.execute("INSERT INTO DomainValidationDetails (URL_TYPE, DOMAIN_NAME, PATCH_DB_SETTING) VALUES ('patch', 'all." + tag + "', NULL), ('patch', 'gone." + tag
                        + "', 'ENABLE_NO_SUCH_UPDATES'), ('inventory', 'inv." + tag + "', 'ENABLE_NO_SUCH_UPDATES')");
                DCApiFactoryProvider.getDCUtilAccessAPI().removePatchDBSettingsNotSuppDomains();
                // Aggregating the names in sorted order gives one fixed string, here
                // "all.<tag>,inv.<tag>", to compare against.
                try (ResultSet rs = st.executeQuery("SELECT string_agg(DOMAIN_NAME, ',' ORDER BY DOMAIN_NAME) FROM DomainValidationDetails WHERE DOMAIN_NAME LIKE '%" + tag + "'")) {
                    rs.next();
                    assertEquals("all." + tag + ",inv." + tag, rs.getString(1));
                }
            } finally {
                // Runs even when an assertion failed, removing every row carrying this run's tag.
                st.execute("DELETE FROM DomainValidationDetails WHERE DOMAIN_NAME LIKE '%" + tag + "'");
            }
        }
    }
}
