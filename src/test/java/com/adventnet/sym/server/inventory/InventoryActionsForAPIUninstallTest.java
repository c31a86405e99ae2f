/*
 * Checks that InventoryActionsForAPI.uninstallSoftware, given an MSI software and two computers,
 * stores one uninstall request per computer. It also checks that the silent uninstall file is
 * written under the customer's client data directory. The test inserts the resources, the
 * software, its install record on the first computer and a login mapping, then builds an
 * APIRequest from string parameters. In finally it deletes those rows and the customer's data
 * directory.
 */
package com.adventnet.sym.server.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The inventory API's uninstall of an MSI software records the request of each computer and publishes the silent uninstall list. */
class InventoryActionsForAPIUninstallTest {

    @Test
    void msiSoftwareUninstallIsRequestedForEachComputer() throws Exception {
        // Six consecutive ids come from one per-run base. A nanoTime ending in 123,456 gives a
        // base of 960,123,456, so the computers are 960,123,456 and 960,123,457 and the customer
        // is 960,123,461.
        long id = 960000000L + System.nanoTime() % 1000000L;
        long computer = id, otherComputer = id + 1, software = id + 2, login = id + 3, component = id + 4, customer = id + 5;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            st.execute("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + computer + ", 'unpc1', 'WG', 1, " + customer + "), ("
                    + otherComputer + ", 'unpc2', 'WG', 1, " + customer + ")");
            st.execute("INSERT INTO InvSW (SOFTWARE_ID, SOFTWARE_NAME, SOFTWARE_VERSION, INSTALLED_FORMAT) VALUES (" + software + ", 'Uninst Tool', '1.0', 'MSI')");
            st.execute("INSERT INTO InvComponent (COMPONENT_ID, COMPUTER_ID) VALUES (" + component + ", " + computer + ")");
            // Only the first computer has the software installed, yet the assertion below expects
            // a request for each of the two computers.
            st.execute("INSERT INTO InvSWInstalled (COMPONENT_ID, COMPUTER_ID, SOFTWARE_ID, UNINSTALL_STRING) VALUES (" + component + ", " + computer + ", " + software + ", 'msiexec /x {X}')");
            // The login is mapped to the first computer only.
            st.execute("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (" + login + ", " + computer + ")");
            try {
                APIRequest request = new APIRequest();
                request.getParameterList().put("swid", String.valueOf(software));
                // Both computer ids are passed as one comma-separated string.
                request.getParameterList().put("resids", computer + "," + otherComputer);
                request.getParameterList().put("loginid", String.valueOf(login));

                JSONObject response = new InventoryActionsForAPI().uninstallSoftware(request);

                // The response is passed as the failure message, so a missing status shows what
                // came back.
                assertTrue(response.has("status"), response.toString());
                assertEquals(2, count(st, "SELECT COUNT(*) FROM InvSWUninstallRequest WHERE SOFTWARE_ID = " + software + " AND UNINSTALL_OPTION = '0'"));
                assertTrue(new File(DCMetaDataUtil.getInstance().getClientDataDir(customer) + File.separator + "inventory"
                        + File.separator + "uninstall-sw" + File.separator + "silent-uninstall-sw.xml").isFile());
            } finally {
                // Request rows are removed before the software and resources they name. Removing
                // the directory clears the generated XML together with the rest of the customer's
                // client data.
                st.execute("DELETE FROM InvSWUninstallRequest WHERE SOFTWARE_ID = " + software);
                st.execute("DELETE FROM UserResourceMapping WHERE LOGIN_ID = " + login);
                st.execute("DELETE FROM InvComponent WHERE COMPONENT_ID = " + component);
                st.execute("DELETE FROM InvSW WHERE SOFTWARE_ID = " + software);
                st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (" + computer + "," + otherComputer + ")");
                org.apache.commons.io.FileUtils.deleteDirectory(new File(DCMetaDataUtil.getInstance().getClientDataDir(customer)));
            }
        }
    }

    private static long count(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
