/*
 * Checks that regenerating a collection targeted at a domain writes the customer's master meta
 * data file. The test clears leftover rows, adds a collection with customer link, configuration
 * data and a domain filter in one DataObject, deletes the master file, calls
 * updateTargetCollnVersionsAndGenerateXml and asserts that the file exists again. Rows are built
 * with ConfigUtilTest.row.
 */
package com.adventnet.sym.server.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TargetBasedConfigHandlerTest {

    @BeforeAll
    static void schema() throws Exception {
        // The schema is applied once before the class's tests run.
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void regeneratingACollectionTargetedAtADomainWritesTheMasterMetaData() throws Exception {
        // Fixed ids, so the deletes below clear what a previous run left.
        Long collectionId = 9321L, filterId = 9322L, configDataId = 9323L;
        // The collection is tied to the default customer, whose client data directory holds the
        // master file.
        long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // Filter, configuration links, configuration data, customer link and collection are
        // cleared before the add so it meets no existing keys.
        DataAccess.delete(new Criteria(Column.getColumn("Filter", "FILTER_ID"), filterId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.constructDataObject();
        // A browser configuration (100) targeted at a domain, a filter type other than 12 and 10.
        dataObject.addRow(ConfigUtilTest.row("Collection", "COLLECTION_ID", collectionId, "COLLECTION_NAME", "tb-" + collectionId, "COLLECTION_TYPE", 1, "PLATFORM_ID", 1, "APPLY_TYPE", 1, "COLLECTION_STATE", 0));
        // Without this link the collection would belong to no customer's directory.
        dataObject.addRow(ConfigUtilTest.row("CollnToCustomerRel", "COLLECTION_ID", collectionId, "CUSTOMER_ID", customerId));
        dataObject.addRow(ConfigUtilTest.row("ConfigData", "CONFIG_DATA_ID", configDataId, "CONFIG_ID", 100, "LABEL", "tb-" + collectionId));
        dataObject.addRow(ConfigUtilTest.row("CfgDataToCollection", "CONFIG_DATA_ID", configDataId, "COLLECTION_ID", collectionId));
        // Filter type 1 carrying the domain name TBDOM on the filter row is the domain target.
        dataObject.addRow(ConfigUtilTest.row("Filter", "FILTER_ID", filterId, "FILTER_TYPE", 1, "DOMAIN_NETBIOS_NAME", "TBDOM"));
        dataObject.addRow(ConfigUtilTest.row("FilterToCollection", "FILTER_ID", filterId, "COLLECTION_ID", collectionId));
        DataAccess.add(dataObject);
        // The master file sits directly in the customer's client data directory.
        Path master = Path.of(DCMetaDataUtil.getInstance().getClientDataDir(customerId), "master-meta-data.xml");
        // Removing the file first means its existence afterwards can only come from the call
        // below.
        Files.deleteIfExists(master);

        TargetBasedConfigHandler.getInstance().updateTargetCollnVersionsAndGenerateXml(collectionId);

        // The message names the path when the file is missing.
        assertTrue(Files.exists(master), master + " is written");
    }
}
