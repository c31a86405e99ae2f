/*
 * Registers EICustomGroupListener with CustomGroupUtil and turns the add-on status off, then on,
 * for the current customer. Each time it fires the same added-group event and searches the EA
 * logger's records for one whose parameters contain the group id. Capturing handlers sit on the
 * progress and exception loggers for the whole test. The earlier add-on status, the listener and
 * both handlers are all restored in finally.
 */
package com.me.intelligence.core.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.intelligence.core.addon.EndpointIntelligenceAddonHandler;
import com.me.intelligence.core.constants.EIDCConstants;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Custom group changes reach Endpoint Intelligence (the product's EI class) while the add-on is on. */
class EICustomGroupListenerTest {

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void anAddedGroupIsForwardedOnlyWhileTheAddonIsOn() throws Exception {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // nanoTime gives a group id unlikely to appear in any other log record, so the search
        // cannot match an earlier event.
        Long groupId = System.nanoTime();
        List<LogRecord> progress = new ArrayList<>();
        List<LogRecord> failures = new ArrayList<>();
        Handler progressHandler = collect(progress);
        Handler failureHandler = collect(failures);
        Logger eaLogger = Logger.getLogger(EIDCConstants.EA_LOGGER);
        Logger exceptionLogger = Logger.getLogger(EIDCConstants.EA_EXCEPTION_LOGGER);
        EICustomGroupListener listener = new EICustomGroupListener();
        EndpointIntelligenceAddonHandler addon = new EndpointIntelligenceAddonHandler();
        eaLogger.addHandler(progressHandler);
        exceptionLogger.addHandler(failureHandler);
        // The add-on status is read for this customer before any change so finally can restore it;
        // null means the customer had no such parameter.
        String earlierStatus = CustomerParamsHandler.getInstance().getParameterValue(EIDCConstants.INTEL_ADDON_STATUS, customerId);
        CustomGroupUtil.addCustomGroupListener(listener);
        try {
            // With the add-on off, firing the event must leave no progress record that carries the
            // group id.
            addon.updateIntelligenceModuleStatus(customerId, false);
            CustomGroupUtil.invokeCustomGroupListeners(new CustomGroupEvent(groupId, customerId), true);
            // getParameters is null for records logged without parameters, so it is checked before
            // the list lookup. contains compares with equals, so only a Long parameter equal to
            // the id matches.
            assertFalse(progress.stream().anyMatch(r -> r.getParameters() != null && Arrays.asList(r.getParameters()).contains(groupId)));

            // After switching the add-on on, the same event must log a record carrying the group
            // id, and the exception logger must have received nothing.
            addon.updateIntelligenceModuleStatus(customerId, true);
            CustomGroupUtil.invokeCustomGroupListeners(new CustomGroupEvent(groupId, customerId), true);
            assertTrue(progress.stream().anyMatch(r -> r.getParameters() != null && Arrays.asList(r.getParameters()).contains(groupId)));
            // The message supplier runs only when the assertion fails, so failures.get(0) is read
            // only when the list holds a record.
            assertTrue(failures.isEmpty(), () -> "forwarding failed: " + failures.get(0).getThrown());
        } finally {
            if (earlierStatus != null) {
                addon.updateIntelligenceModuleStatus(customerId, Boolean.parseBoolean(earlierStatus));
            } else {
                // With no earlier value, the parameter row is deleted through JDBC and its cache
                // key is removed, so later reads do not see the value this test wrote.
                try (Connection c = RelationalAPI.getInstance().getConnection();
                     PreparedStatement ps = c.prepareStatement("DELETE FROM CustomerParams WHERE CUSTOMER_ID = ? AND PARAM_NAME = ?")) {
                    ps.setLong(1, customerId);
                    ps.setString(2, EIDCConstants.INTEL_ADDON_STATUS);
                    ps.executeUpdate();
                }
                CacheAccess.getStringImpl().OrgCache.key(EIDCConstants.INTEL_ADDON_STATUS).remove();
            }
            // The listener and handlers are removed so they do not see events or log records of
            // later tests.
            CustomGroupUtil.removeCustomGroupListener(listener);
            eaLogger.removeHandler(progressHandler);
            exceptionLogger.removeHandler(failureHandler);
        }
    }

    /**
     * Returns a handler that appends every published record to the given list and does nothing on
     * flush or close; its own level stays at the Handler default.
     */
    private static Handler collect(List<LogRecord> records) {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }
}
