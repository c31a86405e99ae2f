/*
 * Tests the failover take-over handler and the subnet helpers in FosUtil. Class setup and teardown
 * delete the FOSNodeDetails and FosParams rows of the two loopback addresses that play this node
 * and its peer. The take-over test writes a fos.conf naming both, marks the peer serving, builds
 * the handler by class name under a temporary server.home and runs the take-over twice. Afterwards
 * this node must be serving, the peer down and the take-over count 2. The subnet test checks
 * network matching and the mask lookup of local interfaces.
 */
package com.me.devicemanagement.onpremise.server.fos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.fos.TakeOverHandler;
import com.me.server.start.ServerStart;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The failover take over: the node that takes over serves, its stopped peer is marked down. */
class DCFosTakeOverHandlerTest {

    /**
     * Addresses used only by this test, so the cleanup by IP removes no other node's rows.
     */
    private static final String CURRENT = "127.0.0.11";
    private static final String PEER = "127.0.0.12";

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        // clean is also the @AfterAll method; calling it here removes rows left by an earlier
        // failed run.
        clean();
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement st = connection.createStatement()) {
            st.executeUpdate("DELETE FROM FOSNodeDetails WHERE IP IN ('" + CURRENT + "','" + PEER + "')");
            st.executeUpdate("DELETE FROM FosParams WHERE IP IN ('" + CURRENT + "','" + PEER + "')");
        }
    }

    private static String query(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            // Returns the first column of the first row, or null when the query matches nothing.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void takeOverFromStoppedPeer(@TempDir Path home) throws Exception {
        String saved = System.getProperty("server.home");
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/fos.conf"),
                "ipaddr=" + CURRENT + "\npeerIP=" + PEER + "\nupdatecounter.interval=0\n");
        // The peer is marked serving before the take-over, so its later down status must come from
        // the handler.
        FosUtil.updateFOSStatus(PEER, "serving");
        System.setProperty("server.home", home.toString());
        try {
            // the failover service makes the take over handler from its class name
            TakeOverHandler handler = (TakeOverHandler) Class.forName("com.me.devicemanagement.onpremise.server.fos.DCFosTakeOverHandler")
                    .getDeclaredConstructor().newInstance();
            handler.onTakeover();
            // Two calls on rows cleaned in setup make the count 2, showing each take-over adds
            // one.
            handler.onTakeover();
        } finally {
            // Restored in finally so a failing take-over does not leave later tests on the
            // temporary home.
            System.setProperty("server.home", saved);
        }
        assertEquals("serving", query("SELECT STATUS FROM FOSNodeDetails WHERE IP = '" + CURRENT + "'"));
        assertEquals("down", query("SELECT STATUS FROM FOSNodeDetails WHERE IP = '" + PEER + "'"));
        assertEquals("2", query("SELECT TAKEOVER_COUNT FROM FosParams WHERE IP = '" + CURRENT + "'"));
    }

    @Test
    void subnetRules() throws Exception {
        InetAddress a = InetAddress.getByName("10.1.2.3");
        assertTrue(FosUtil.sameNetwork(a, InetAddress.getByName("10.1.2.200"), "255.255.255.0"));
        assertFalse(FosUtil.sameNetwork(a, InetAddress.getByName("10.1.3.3"), "255.255.255.0"));
        assertTrue(FosUtil.sameNetwork(a, InetAddress.getByName("10.1.3.3"), "255.255.0.0"));
        assertEquals("255.0.0.0", FosUtil.getMask(InetAddress.getByName("127.0.0.1")));
        assertEquals(null, FosUtil.getMask(InetAddress.getByName("192.0.2.77")), "no local interface holds it");
    }
}
