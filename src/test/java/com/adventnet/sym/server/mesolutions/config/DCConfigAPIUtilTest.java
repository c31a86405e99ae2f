/*
 * Checks that DCConfigAPIUtil reports each managed domain with a Boolean taken from IS_AD_DOMAIN,
 * and that getGroup returns a single named group only for a workgroup. The test seeds two Resource
 * rows and their ManagedDomain rows under fixed ids, calls the util, and deletes the rows again in
 * a finally block so reruns start from the same state.
 */
package com.adventnet.sym.server.mesolutions.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The configuration API's environments: the managed domains with their kind, and a workgroup as the group target it offers. */
class DCConfigAPIUtilTest {

    @Test
    void environmentsListTheManagedDomainsAndAWorkgroupIsItsOwnGroup() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            // Rows left by an earlier aborted run are removed first, with the ManagedDomain rows
            // going before the Resource rows they belong to.
            st.execute("DELETE FROM ManagedDomain WHERE RESOURCE_ID IN (997601, 997602)");
            st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (997601, 997602)");
            st.execute("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (997601, 'ENVTESTAD', 'ENVTESTAD', 5), (997602, 'ENVTESTWG', 'ENVTESTWG', 5)");
            st.execute("INSERT INTO ManagedDomain (RESOURCE_ID, IS_AD_DOMAIN) VALUES (997601, TRUE), (997602, FALSE)");
            try {
                DCConfigAPIUtil util = new DCConfigAPIUtil();
                // An empty map goes in, and the returned map is keyed by domain name; only the two
                // seeded names are checked, so other domains already in the database don't matter.
                TreeMap environments = util.getDomainEnvObject(new TreeMap());
                assertEquals(Boolean.TRUE, environments.get("ENVTESTAD"));
                assertEquals(Boolean.FALSE, environments.get("ENVTESTWG"));

                // ENVTESTWG has IS_AD_DOMAIN FALSE, so it comes back as one Properties entry whose
                // name is the workgroup itself.
                List workgroup = util.getGroup("ENVTESTWG");
                assertEquals(1, workgroup.size());
                assertEquals("ENVTESTWG", ((Properties) workgroup.get(0)).get("name"));
                assertTrue(util.getGroup("ENVTESTAD").isEmpty());
            } finally {
                // Runs even when an assertion fails, so the fixed ids are free for the next run.
                st.execute("DELETE FROM ManagedDomain WHERE RESOURCE_ID IN (997601, 997602)");
                st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (997601, 997602)");
            }
        }
    }
}
