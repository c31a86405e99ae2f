/*
 * Checks that asking the DLP and DCM meta data implementations to update a collection's target
 * version with XML generation writes the collection's applynow directory. The test adds a
 * collection linked to the default customer, deletes the directory, calls the DLP implementation
 * and asserts the directory exists, then deletes it again and repeats with the DCM implementation.
 */
package com.adventnet.sym.server.dlp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.dcm.DCMMetaDataApiImpl;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DLPMetaDataApiImplTest {

    @BeforeAll
    static void schema() throws Exception {
        // The schema is applied once before the class's tests run.
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void targetVersionUpdateAskedToGenerateXmlWritesTheCollectionsFilesForDlpAndDcm() throws Exception {
        // A fixed id, so the deletes below clear what a previous run left.
        Long collectionId = 9311L;
        long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // The customer link goes before the collection it refers to.
        DataAccess.delete(new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.constructDataObject();
        Row collection = new Row("Collection");
        collection.set("COLLECTION_ID", collectionId);
        collection.set("COLLECTION_NAME", "dlp-" + collectionId);
        // Type 1 and platform 1 are stored on the collection that both implementations read.
        collection.set("COLLECTION_TYPE", 1);
        collection.set("PLATFORM_ID", 1);
        dataObject.addRow(collection);
        Row customer = new Row("CollnToCustomerRel");
        customer.set("COLLECTION_ID", collectionId);
        customer.set("CUSTOMER_ID", customerId);
        dataObject.addRow(customer);
        DataAccess.add(dataObject);
        // applynow is a directory under the collection's directory for the default customer.
        Path applyNow = Path.of(DCMetaDataUtil.getInstance().getCollnDirFullPath(customerId, collectionId), "applynow");
        // Removing it first means its existence afterwards comes from the call below.
        Files.deleteIfExists(applyNow);

        // Both flags are true; the test name reads them as a target version update asked to
        // generate XML.
        new DLPMetaDataApiImpl().updateTargetVersion(collectionId, true, true);
        assertTrue(Files.isDirectory(applyNow), applyNow + " is written");

        // Deleting the directory between calls shows the DCM implementation writes it on its own
        // and not just the DLP call before it.
        Files.delete(applyNow);
        new DCMMetaDataApiImpl().updateTargetVersion(collectionId, true, true);
        assertTrue(Files.isDirectory(applyNow), applyNow + " is written");
    }
}
