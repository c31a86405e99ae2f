/*
 * Tests the pre and post SCEP certificate list response processors on a sequential command run
 * that SeqCmdTestData builds from command uuids. Each uuid carries a nanoTime value as its
 * collection id. Each test drives a processor with a response JSON, then checks the run's STATUS
 * and other columns. The test data is removed in finally, so a failed assertion leaves no run
 * behind.
 */
package com.me.mdm.server.profiles.ios.response.scep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.me.mdm.server.seqcommands.SeqCmdDBUtil;
import com.me.mdm.server.seqcommands.SeqCmdTestData;
import com.me.mdm.server.seqcommands.SeqCmdUtils;
import com.me.server.start.ServerStart;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The SCEP certificate list steps of a profile install sequence. */
class ScepCertListResponseProcessorTest {

    /**
     * A plist whose CertificateList is an empty array, so the acknowledged response reports no
     * certificates.
     */
    private static final String EMPTY_LIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>CertificateList</key><array/></dict></plist>";

    @Test
    void notNowRetriesThePreListOnceItsTimeoutIsOverAndAcknowledgedKeepsTheCertificatesForLaterSteps() throws Exception {
        ServerStart.applySchema(new File("home"));
        long collection = System.nanoTime();
        String pre = "ScepPreCertList;Collection=" + collection;
        SeqCmdTestData data = new SeqCmdTestData(pre, "ScepPostCertList;Collection=" + collection);
        try {
            new ScepPreCertListResponseProcessor().processImmediateSeqCommand(new JSONObject()
                    .put("resourceId", data.resourceId).put("strCommandUuid", pre).put("strStatus", "NotNow"));
            // NotNow leaves the run queued with RETRY_COUNT 1 and does not yet queue the command
            // at index 1 of commandIds.
            assertEquals(SeqCmdDBUtil.QUEUED, data.run().get("STATUS"));
            assertEquals(1, data.run().get("RETRY_COUNT"));
            assertNull(data.queuedStatus(data.commandIds.get(1)));

            // not before the 10 s the response asked for
            SeqCmdUtils.loadSequentialCommandsForDevice(data.resourceId);
            assertNull(data.queuedStatus(data.commandIds.get(1)));
            // Moving NEXT_ATTEMPT_AT 1 ms into the past ends the wait. The next load then queues
            // that command with status 12 and puts the run in progress.
            data.setRun("NEXT_ATTEMPT_AT", System.currentTimeMillis() - 1);
            SeqCmdUtils.loadSequentialCommandsForDevice(data.resourceId);
            assertEquals(12, data.queuedStatus(data.commandIds.get(1)));
            assertEquals(SeqCmdDBUtil.IN_PROGRESS, data.run().get("STATUS"));

            new ScepPreCertListResponseProcessor().processImmediateSeqCommand(new JSONObject()
                    .put("resourceId", data.resourceId).put("strCommandUuid", pre).put("strStatus", "Acknowledged").put("strData", EMPTY_LIST));
            // Acknowledged moves the run on to the command at index 2. The empty certificate list
            // is kept as an empty alreadyManagedCertificates array in the run's scope params.
            assertEquals(data.commandIds.get(2), data.run().get("CURRENT_COMMAND_ID"));
            JSONObject scopeParams = new JSONObject((String) data.run().get("COMMAND_SCOPE_PARAMS"));
            assertTrue(scopeParams.getJSONArray("alreadyManagedCertificates").isEmpty());
        } finally {
            data.remove();
        }
    }

    @Test
    void aPostListErrorFailsTheSequenceAndTheCollection() throws Exception {
        ServerStart.applySchema(new File("home"));
        long collection = System.nanoTime();
        // A Collection row with the uuid's id, so that the collection's status for the resource
        // can be read from CollnToResources afterwards.
        RelationalAPI.getInstance().execute("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME) VALUES (" + collection + ", 'SCEP')");
        String post = "ScepPostCertList;Collection=" + collection;
        SeqCmdTestData data = new SeqCmdTestData(post);
        try {
            // An Error response with empty data and empty scope params.
            new ScepPostCertListResponseProcessor().processSeqQueuedCommand(new JSONObject()
                    .put("resourceId", data.resourceId).put("strCommandUuid", post).put("strStatus", "Error").put("strData", "")
                    .put("PARAMS", new JSONObject().put("cmdScopeParams", new JSONObject())));
            assertEquals(SeqCmdDBUtil.FAILED, data.run().get("STATUS"));
            // The resource's row for this collection must end with status 7.
            assertEquals(7, DataAccess.get("CollnToResources", new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), data.resourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collection, QueryConstants.EQUAL))).getFirstValue("CollnToResources", "STATUS"));
        } finally {
            data.remove();
            // The Collection row this test inserted is deleted along with the test data.
            DataAccess.delete(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collection, QueryConstants.EQUAL));
        }
    }
}
