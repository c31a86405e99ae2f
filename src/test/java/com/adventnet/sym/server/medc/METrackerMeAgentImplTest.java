/*
 * Checks that METrackerMeAgentImpl returns its agent summary in the ME_AGENT_DETAILS property, and
 * that the property's TC object matches the one meAgentDetails builds on a separate call.
 */
package com.adventnet.sym.server.medc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The add-on agent usage figures are handed back by the tracker, not only written to the log.
 */
class METrackerMeAgentImplTest {

    @Test
    void theAgentSummaryIsInTheTrackersProperties() throws Exception {
        ServerStart.applySchema(new File("home"));
        Properties properties = new METrackerMeAgentImpl().getTrackerProperties();
        String details = properties.getProperty("ME_AGENT_DETAILS");
        // If the property is missing, the failure message prints every property the tracker
        // returned.
        assertNotNull(details, properties.toString());
        JSONObject summary = new JSONObject(details);
        // The TC objects are compared as serialized strings, not by identity.
        assertEquals(new METrackerMeAgentImpl().meAgentDetails().getJSONObject("TC").toString(), summary.getJSONObject("TC").toString());
    }
}
