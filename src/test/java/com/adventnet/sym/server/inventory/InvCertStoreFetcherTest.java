/*
 * Seeds one customer with a computer, two certificate stores that are both switched on, and one
 * certificate on that computer in the second store. It then turns the second store off through
 * InvCertStoreFetcher.updateSubComponentValues. The test checks the agent store lists, split by
 * the enabled flag, and the certificate rows left for the computer. Setup runs once per class and
 * leaves its rows in place; it deletes rows with the same keys first, so every run starts from the
 * same state.
 */
package com.adventnet.sym.server.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A customer's certificate store setting: a store turned off is no longer handed to the agents, and the
 * certificates found in it on the customer's computers are dropped.
 */
class InvCertStoreFetcherTest {

    private static final Long CUSTOMER = 990301L;
    private static final Long COMPUTER = 990302L;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        Persistence persistence = SyMUtil.getPersistence();
        // Deletes go from the certificate relation and the store settings to the stores and the
        // resource they refer to, the reverse of the insert order below.
        persistence.delete(new Criteria(Column.getColumn("InvCertToComputerRel", "COMPUTER_ID"), COMPUTER, QueryConstants.EQUAL));
        persistence.delete(new Criteria(Column.getColumn("InvCertStoreSetting", "CUSTOMER_ID"), CUSTOMER, QueryConstants.EQUAL));
        persistence.delete(new Criteria(Column.getColumn("InvCertificateStores", "CERTIFICATE_STORE_ID"), new Integer[]{99031, 99032}, QueryConstants.IN));
        persistence.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), COMPUTER, QueryConstants.EQUAL));
        DataObject data = persistence.constructDataObject();
        data.addRow(row("Resource", "RESOURCE_ID", COMPUTER, "NAME", "cert-host", "RESOURCE_TYPE", 1, "CUSTOMER_ID", CUSTOMER));
        data.addRow(row("InvCertificateStores", "CERTIFICATE_STORE_ID", 99031, "CERTIFICATE_STORE", "Personal", "STORE_SHORT_NAME", "MY"));
        data.addRow(row("InvCertificateStores", "CERTIFICATE_STORE_ID", 99032, "CERTIFICATE_STORE", "Trusted Root", "STORE_SHORT_NAME", "ROOT"));
        // Both stores start enabled, so switching 99032 off is the only change the test makes.
        data.addRow(row("InvCertStoreSetting", "CUSTOMER_ID", CUSTOMER, "STORE_ID", 99031, "IS_ENABLED", true));
        data.addRow(row("InvCertStoreSetting", "CUSTOMER_ID", CUSTOMER, "STORE_ID", 99032, "IS_ENABLED", true));
        // The one certificate sits in store 99032 (short name ROOT), the store being turned off,
        // so its removal is what the last assertion checks.
        data.addRow(row("InvCertToComputerRel", "CERTIFICATE_ID", 1L, "COMPUTER_ID", COMPUTER, "STORE_ID", 99032));
        persistence.add(data);
    }

    /**
     * Builds a row from alternating column-name and value arguments; for example, row("T", "A", 1,
     * "B", 2) sets A=1 and B=2. An odd count throws ArrayIndexOutOfBoundsException on the missing
     * value, and a non-String name throws ClassCastException.
     */
    private static Row row(String table, Object... values) {
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    @Test
    void aStoreTurnedOffIsDroppedForTheAgentsWithItsCertificates() throws Exception {
        InvCertStoreFetcher fetcher = new InvCertStoreFetcher();
        JSONArray settings = new JSONArray()
                .put(new JSONObject().put(InvCertStoreFetcher.STORE_ID, 99031).put(InvCertStoreFetcher.IS_ENABLED, true))
                .put(new JSONObject().put(InvCertStoreFetcher.STORE_ID, 99032).put(InvCertStoreFetcher.IS_ENABLED, false));

        assertTrue(fetcher.updateSubComponentValues(CUSTOMER, settings));

        // With true, the expected list holds only MY, the enabled store; with false, it holds only
        // ROOT, the store just switched off.
        assertEquals("[\"MY\"]", fetcher.getSubComponentForAgent(CUSTOMER, true).toString());
        assertEquals("[\"ROOT\"]", fetcher.getSubComponentForAgent(CUSTOMER, false).toString());
        // An empty result means the certificate found in the disabled store was removed for this
        // computer.
        assertTrue(SyMUtil.getPersistence().get("InvCertToComputerRel",
                new Criteria(Column.getColumn("InvCertToComputerRel", "COMPUTER_ID"), COMPUTER, QueryConstants.EQUAL)).isEmpty());
    }
}
