/*
 * Seeds two ManagedUserImportInfo rows for a fresh customer id, one with a well-formed email and
 * one without. It then runs ManagedUserImportTask.executeTask with that customer id in its
 * Properties. It checks the ManagedUser table for both addresses and the customer parameters that
 * record the failure count and the status. The finally block deletes whatever the run can leave:
 * the created user, the customer's Resource rows, the import rows and the customer parameters.
 */
package com.me.mdm.onpremise.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The managed-user import task: each kept row with a valid address becomes a managed user of the customer, a
 * row with an invalid address fails and is counted, and the import ends COMPLETED.
 */
class ManagedUserImportTaskTest {

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    /**
     * Stages one row in ManagedUserImportInfo, the table this test fills as the task's input. Each
     * call writes its own DataObject.
     */
    private static void keepRow(Long customerID, String userName, String email) throws Exception {
        Row row = new Row("ManagedUserImportInfo");
        row.set("CUSTOMER_ID", customerID);
        row.set("USER_NAME", userName);
        row.set("EMAIL_ADDRESS", email);
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    @Test
    void rowsWithValidAddressesBecomeManagedUsers() throws Exception {
        Long customerID = System.nanoTime();
        String email = "user" + customerID + "@example.com";
        keepRow(customerID, "user" + customerID, email);
        keepRow(customerID, "bad" + customerID, "not-an-address");
        Properties props = new Properties();
        // The customer id is passed as text under the key customerID.
        props.setProperty("customerID", String.valueOf(customerID));

        try {
            new ManagedUserImportTask().executeTask(props);

            assertFalse(DataAccess.get("ManagedUser", new Criteria(Column.getColumn("ManagedUser", "EMAIL_ADDRESS"), email, QueryConstants.EQUAL)).isEmpty());
            assertTrue(DataAccess.get("ManagedUser", new Criteria(Column.getColumn("ManagedUser", "EMAIL_ADDRESS"), "not-an-address", QueryConstants.EQUAL)).isEmpty());
            CustomerParamsHandler params = CustomerParamsHandler.getInstance();
            // The failure count is compared as the string "1", matching the single row whose
            // address is not-an-address.
            assertEquals("1", params.getParameterValue("ManagedUserImport_Failed", customerID));
            assertEquals("COMPLETED", params.getParameterValue("ManagedUserImport_Status", customerID));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("ManagedUser", "EMAIL_ADDRESS"), email, QueryConstants.EQUAL));
            // Deleting Resource rows by customer id removes whatever the import created without
            // needing their ids.
            DataAccess.delete(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("ManagedUserImportInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("CustomerParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
    }
}
