/*
 * Checks that RemRegistryFileDataHandler.deleteRegistryExportDirectory removes a computer's
 * registry export session folder, which lives under the client data directory of the customer that
 * owns the computer. A new customer and computer are inserted, and the folder is created on disk
 * with one file in it. After the call the folder must be gone. The whole customer folder is
 * removed afterwards whether or not the test passes.
 */
package com.adventnet.sym.server.tools.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The folders of remote registry exports. */
class RemRegistryFileDataHandlerTest {

    @BeforeAll
    static void applySchema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void exportSessionOfAnotherCustomersComputerIsDeleted() throws Exception {
        String name = "regexp" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long customer = TestUsers.id(c, "INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?) RETURNING CUSTOMER_ID", name);
            long computer = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 1, ?) RETURNING RESOURCE_ID", name, customer);
            File customerData = new File(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "tools-data" + File.separator + customer);
            // The session folder name joins the computer ID and the session ID with an underscore,
            // here computer_77, to match the "77" passed to the delete call.
            File session = new File(customerData, "registry-data" + File.separator + computer + "_77");
            try {
                // Both mkdirs and createNewFile must return true. A folder already on disk would
                // fail here, rather than hide a delete that did nothing.
                assertTrue(session.mkdirs() && new File(session, "export.reg").createNewFile());
                RemRegistryFileDataHandler.getInstance().deleteRegistryExportDirectory(computer, "77");
                assertFalse(session.exists());
            } finally {
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(customerData.getPath());
            }
        }
    }
}
