/*
 * Applies the home folder's schema, then stores one collection with state 0 together with a
 * CollectionStatus row of status 1 in a single DataObject. It runs deployAll and checks that the
 * stored status of that collection has become 2.
 */
package com.me.galderel.support.troubleshoot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.config.CollectionUtil;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The support tool that deploys every collection left in draft. */
class TroubleShootUtilTest {

    @BeforeAll
    static void setUp() throws Exception {
        // server.home is set to the absolute home path before applySchema receives the same
        // folder.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void deployAllDeploysTheDraftCollections() throws Exception {
        DataObject dataObject = new WritableDataObject();
        Row collection = new Row("Collection");
        // nanoTime gives the collection a name no earlier run has used.
        collection.set("COLLECTION_NAME", "Draft " + System.nanoTime());
        collection.set("COLLECTION_STATE", 0);
        dataObject.addRow(collection);
        Row status = new Row("CollectionStatus");
        // COLLECTION_ID is copied from the still unsaved collection row, and the id used later is
        // read from the DataObject that add returns.
        status.set("COLLECTION_ID", collection.get("COLLECTION_ID"));
        status.set("STATUS", 1);
        dataObject.addRow(status);
        dataObject = DataAccess.add(dataObject);
        Long collectionId = (Long) dataObject.getFirstValue("Collection", "COLLECTION_ID");

        new TroubleShootUtil().deployAll();

        // The status must go from 1 before deployAll to 2 after it.
        assertEquals(2, CollectionUtil.getCollectionStatus(collectionId));
    }
}
