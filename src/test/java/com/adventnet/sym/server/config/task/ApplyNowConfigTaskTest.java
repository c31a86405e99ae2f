/*
 * Checks that the apply now task stops waiting for a patch download once its collection's status
 * marks it suspended. The test writes a collection and a status row, builds the task properties
 * the task reads, and runs executeTask under a 30 second limit.
 */
package com.adventnet.sym.server.config.task;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApplyNowConfigTaskTest {

    @BeforeAll
    static void schema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void aSuspendedCollectionEndsTheWaitForThePatchDownload() throws Exception {
        // A fixed id, so the deletes below clear what a previous run left.
        Long collectionId = 9301L;
        // The status row goes before the collection it refers to.
        DataAccess.delete(new Criteria(Column.getColumn("CollectionStatus", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.constructDataObject();
        Row collection = new Row("Collection");
        collection.set("COLLECTION_ID", collectionId);
        collection.set("COLLECTION_NAME", "apply-now-" + collectionId);
        // A fixed modification time, so the collection row does not depend on the clock.
        collection.set("MODIFIED_TIME", 1700000000000L);
        dataObject.addRow(collection);
        Row status = new Row("CollectionStatus");
        status.set("COLLECTION_ID", collectionId);
        // Status 5 is the suspended state that should end the wait.
        status.set("STATUS", 5);
        dataObject.addRow(status);
        DataAccess.add(dataObject);
        Properties taskProps = new Properties();
        taskProps.put("collectionID", collectionId);
        // An empty resource list: no computer is targeted.
        taskProps.put("resourceIDList", new ArrayList<Long>());
        // The request key joins "Collection:" with the id, here "Collection:9301".
        taskProps.put("reqKey", "Collection:" + collectionId);

        // assertTimeoutPreemptively runs the task on another thread and aborts it after 30
        // seconds, so a wait that never ends fails the test instead of hanging the run.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new ApplyNowConfigTask().executeTask(taskProps));
    }
}
