/*
 * Reads the notification service type for one customer before and after storing the customer
 * parameter NOTIFICATION_SERVICE_TYPE_3. The value 2 stored there must change the result for
 * platform argument 3 only, while platform 2 keeps the default 1. The customer's CustomerParams
 * rows are removed once all tests have run.
 */
package com.me.mdm.server.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.galderel.integration.mdm.MDMIntegrationAPIImpl;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How the server reaches a customer's Windows devices: push notifications unless the customer chose polling. */
class MDMAgentSettingsHandlerTest {

    /**
     * A customer id fresh for each run: nanoTime 123456789012 gives 500000000000 + 56789012 =
     * 500056789012.
     */
    private static final long CUSTOMER = 500000000000L + System.nanoTime() % 100000000L;

    @BeforeAll
    static void setUp() throws Exception {
        // server.home is set to an absolute path before the schema is applied and the handlers
        // run.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement delete = connection.prepareStatement("DELETE FROM CustomerParams WHERE CUSTOMER_ID = ?")) {
            delete.setLong(1, CUSTOMER);
            delete.executeUpdate();
        }
    }

    @Test
    void windowsDevicesArePushedUntilPollingIsChosen() {
        assertEquals(1, new MDMIntegrationAPIImpl().getNotificaitonServiceType(3, CUSTOMER));
        CustomerParamsHandler.getInstance().addOrUpdateParameter("NOTIFICATION_SERVICE_TYPE_3", "2", CUSTOMER);
        assertEquals(2, new MDMIntegrationAPIImpl().getNotificaitonServiceType(3, CUSTOMER));
        // The parameter name ends in _3, so argument 2 still reads the default.
        assertEquals(1, new MDMIntegrationAPIImpl().getNotificaitonServiceType(2, CUSTOMER));
    }
}
