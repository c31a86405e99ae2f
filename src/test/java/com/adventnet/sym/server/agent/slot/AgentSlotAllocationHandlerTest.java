/*
 * Sets the slot refresh interval and removes any stored slot count, then hands
 * AgentSlotAllocationHandler to the scheduler's asynchronous pool as the server start does.
 * Because the handler runs on another thread, the test polls the database until the slot count
 * appears. It then checks the stored parameters and the slot info file, and finally restores the
 * original interval.
 */
package com.adventnet.sym.server.agent.slot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The slot task the start hands to the scheduler splits the refresh interval into one-minute slots and spreads the managed computers over them. */
class AgentSlotAllocationHandlerTest {

    @Test
    void theStartTaskStoresTheSlotsOfTheRefreshInterval() throws Exception {
        ServerStart.applySchema(new File("home"));
        // The current value is kept so it can be restored in the finally block; null means it was
        // never set.
        String interval = SyMUtil.getSyMParameterFromDB("AGENT_SLOT_REFRESH_INTERVAL");
        SyMUtil.updateSyMParameter("AGENT_SLOT_REFRESH_INTERVAL", "1000000");
        // Removing the slot count lets the poll below tell when the handler has written a new one.
        SyMUtil.deleteSyMParameter("AGENT_SLOT_AVAILABLE_SLOTS");
        try {
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "AgentSlotAllocationHandler");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            // The handler runs on the somAsynchPool thread pool, so this call returns before any
            // slot is stored.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.agent.slot.AgentSlotAllocationHandler", taskInfoMap, new Properties(), "somAsynchPool");
            // Polls up to 100 times with a 100 ms pause, waiting at most about 10 seconds before
            // the assertions run.
            for (int i = 0; i < 100 && SyMUtil.getSyMParameterFromDB("AGENT_SLOT_AVAILABLE_SLOTS") == null; i++) {
                Thread.sleep(100);
            }
            // For an interval of 1000000 the test expects 1000000 slots and 1 agent per slot.
            assertEquals("1000000", SyMUtil.getSyMParameterFromDB("AGENT_SLOT_AVAILABLE_SLOTS"));
            assertEquals("1", SyMUtil.getSyMParameterFromDB("AGENT_SLOT_AGENTS_PER_SLOT"));
            assertTrue(new File(System.getProperty("server.home"), "webapps/DesktopCentral/client-data/agent-slot-info.xml").isFile());
        } finally {
            // A missing interval is deleted rather than stored, so a previously unset parameter
            // stays unset.
            if (interval == null) {
                SyMUtil.deleteSyMParameter("AGENT_SLOT_REFRESH_INTERVAL");
            } else {
                SyMUtil.updateSyMParameter("AGENT_SLOT_REFRESH_INTERVAL", interval);
            }
        }
    }
}
