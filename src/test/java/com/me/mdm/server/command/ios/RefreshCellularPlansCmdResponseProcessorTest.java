/*
 * Builds a two-step sequence, RefreshCellularPlans then ScepPostCertList, for a new collection id
 * through SeqCmdTestData. It sends the processor an Acknowledged response and then an Error
 * response. After the acknowledgement, the Status is 6, the run's current command becomes
 * commandIds.get(2) and stays IN_PROGRESS, and only that step has a queued status (12). After the
 * current command is set back to commandIds.get(1), the error gives Status 7 and marks the run
 * FAILED.
 */
package com.me.mdm.server.command.ios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.me.mdm.server.seqcommands.SeqCmdDBUtil;
import com.me.mdm.server.seqcommands.SeqCmdTestData;
import com.me.server.start.ServerStart;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** An answered RefreshCellularPlans step hands the device's sequence on to its next step; an error ends it. */
class RefreshCellularPlansCmdResponseProcessorTest {

    @Test
    void anAcknowledgedStepQueuesTheNextAndAnErrorFailsTheSequence() throws Exception {
        ServerStart.applySchema(new File("home"));
        // A nanoTime collection id makes both command UUIDs unique per run.
        long collection = System.nanoTime();
        SeqCmdTestData data = new SeqCmdTestData("RefreshCellularPlans;Collection=" + collection, "ScepPostCertList;Collection=" + collection);
        try {
            JSONObject queueResponse = new RefreshCellularPlansCmdResponseProcessor().processImmediateSeqCommand(new JSONObject()
                    .put("resourceId", data.resourceId).put("strCommandUuid", "RefreshCellularPlans;Collection=" + collection).put("strStatus", "Acknowledged"));

            assertEquals(6, queueResponse.getInt("Status"));
            assertEquals(data.commandIds.get(2), data.run().get("CURRENT_COMMAND_ID"));
            assertEquals(SeqCmdDBUtil.IN_PROGRESS, data.run().get("STATUS"));
            // The acknowledged step itself gets no queued status; only the step after it is
            // queued.
            assertNull(data.queuedStatus(data.commandIds.get(1)));
            assertEquals(12, data.queuedStatus(data.commandIds.get(2)));

            // the next step's own error: with action 2 the sequence stops
            data.setRun("CURRENT_COMMAND_ID", data.commandIds.get(1));
            JSONObject errorResponse = new RefreshCellularPlansCmdResponseProcessor().processImmediateSeqCommand(new JSONObject()
                    .put("resourceId", data.resourceId).put("strCommandUuid", "RefreshCellularPlans;Collection=" + collection).put("strStatus", "Error"));
            assertEquals(7, errorResponse.getInt("Status"));
            assertEquals(SeqCmdDBUtil.FAILED, data.run().get("STATUS"));
        } finally {
            // Runs even when an assertion fails, so the sequence rows are removed either way.
            data.remove();
        }
    }
}
