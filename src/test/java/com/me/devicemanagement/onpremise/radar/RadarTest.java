/*
 * Starts and stops Radar's JMX endpoint through InternalToolsController and checks it by
 * connecting as a JMX client. The class points server.home at a temporary home holding
 * conf/JMX/general.properties, whose enable flag decides what enableRadar does. writeSettings
 * rewrites that file, and its modification time, before each switch. tearDown disables Radar again
 * and restores server.home.
 */
package com.me.devicemanagement.onpremise.radar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.ems.onpremise.server.api.v1.controller.InternalToolsController;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Radar serves the server's MBeans over JMX to its user while it is enabled, and stops when it is turned off. */
class RadarTest {

    /**
     * Static, so one home serves setUp, the test and tearDown.
     */
    @TempDir
    static Path home;
    private static String savedHome;
    private static int port;

    @BeforeAll
    static void setUp() throws Exception {
        savedHome = System.getProperty("server.home");
        System.setProperty("server.home", home.toString());
        // Binding port 0 makes the system pick a free port. The socket is closed at once so that
        // Radar can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The folder must exist before writeSettings writes into it.
        Files.createDirectories(home.resolve("conf/JMX"));
        writeSettings(true);
    }

    @AfterAll
    static void tearDown() throws Exception {
        writeSettings(false);
        // Runs Radar's startup handling once more against enable=false after the test has
        // finished.
        Radar.newInstance().handleStartup();
        if (savedHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", savedHome);
        }
    }

    private static void writeSettings(boolean enable) throws Exception {
        // radar is the user that connect logs in as, and the port is the free one found in setUp.
        Files.write(home.resolve("conf/JMX/general.properties"), ("enable=" + enable + "\njmx.host=127.0.0.1\njmx.port=" + port + "\njmx.username=radar\n").getBytes());
        // general.properties is read again only when its modification time moves on
        home.resolve("conf/JMX/general.properties").toFile().setLastModified(System.currentTimeMillis() + (enable ? 0 : 5000));
    }

    private static JMXConnector connect(String password) throws Exception {
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
        // JMX takes the credentials as a String array of user name and password under
        // JMXConnector.CREDENTIALS.
        return JMXConnectorFactory.connect(url, Collections.singletonMap(JMXConnector.CREDENTIALS, new String[]{"radar", password}));
    }

    @Test
    void servesItsUserWhileEnabled() throws Exception {
        InternalToolsController controller = new InternalToolsController();
        assertEquals("Radar has been started!", controller.enableRadar());
        Properties key = new Properties();
        // The test never writes jmxkey.properties; it reads the password from that file after
        // Radar has started.
        try (InputStream in = Files.newInputStream(home.resolve("conf/JMX/jmxkey.properties"))) {
            key.load(in);
        }
        try (JMXConnector connector = connect(key.getProperty("jmx.password"))) {
            assertTrue(connector.getMBeanServerConnection().getMBeanCount() > 0);
        }
        // A wrong password is refused with SecurityException.
        assertThrows(SecurityException.class, () -> connect("wrong").close());

        writeSettings(false);
        // The same call as above, now reading enable=false, reports that Radar stopped.
        assertEquals("Radar has been stopped!", controller.enableRadar());
        // Afterwards even the right password gets an IOException.
        assertThrows(java.io.IOException.class, () -> connect(key.getProperty("jmx.password")).close());
    }
}
