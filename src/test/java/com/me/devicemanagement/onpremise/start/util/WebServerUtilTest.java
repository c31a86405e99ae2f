/*
 * Exercises the web server settings helpers against a temporary server home that holds
 * websettings.conf and two templates with %key% placeholders. setUp points server.home at that
 * home before each test and tearDown restores the earlier value, so the static helpers and the
 * task read and write only the temporary files. The tests cover a task that changes a setting and
 * re-renders both templates, port selection, architecture-specific keys and protocol filtering.
 */
package com.me.devicemanagement.onpremise.start.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.galderel.server.authentication.task.EnableDefaultCCATask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web server settings under the server home, and the nginx conf files rendered from them. */
class WebServerUtilTest {

    @TempDir
    Path home;
    /**
     * Holds the server.home value seen before each test, or null if it was unset, so tearDown can
     * clear or restore it.
     */
    private String savedHome;

    @BeforeEach
    void setUp() throws Exception {
        savedHome = System.getProperty("server.home");
        System.setProperty("server.home", home.toString());
        Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("nginx/conf"));
        Files.write(home.resolve("conf/websettings.conf"), "http.port=8020\nhttps.port=8383\nagent.wo.cca=true\n".getBytes(StandardCharsets.UTF_8));
        Files.write(home.resolve("nginx/conf/nginx.conf.template"), "listen %http.port%;".getBytes(StandardCharsets.UTF_8));
        Files.write(home.resolve("nginx/conf/nginx-ssl.conf.template"), "listen %https.port% ssl; ssl_verify_client %ssl.verify.client%;".getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void tearDown() {
        if (savedHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", savedHome);
        }
    }

    @Test
    void enablingClientCertificatesRewritesTheSettingAndTheSslConf() throws Exception {
        // The task is given empty properties and finds the settings through server.home.
        new EnableDefaultCCATask().executeTask(new Properties());

        Properties settings = StartupUtil.getProperties(home.resolve("conf/websettings.conf").toString());
        // The task turns agent.wo.cca from true to false and leaves the other keys, such as
        // http.port, as they were.
        assertEquals("false", settings.getProperty("agent.wo.cca"));
        assertEquals("8020", settings.getProperty("http.port"));
        assertEquals("listen 8020;", Files.readString(home.resolve("nginx/conf/nginx.conf")));
        // ssl.verify.client is not in websettings.conf, yet the rendered SSL file has on in its
        // place.
        assertEquals("listen 8383 ssl; ssl_verify_client on;", Files.readString(home.resolve("nginx/conf/nginx-ssl.conf")));
    }

    @Test
    void serverPortFollowsHttpsEnforcement() throws Exception {
        // The port is 8020 from http.port until enforce.https.communication is true, and 8383 from
        // https.port after that.
        assertEquals(8020, WebServerUtil.getServerPort());
        WebServerUtil.addOrUpdateWebServerProps("enforce.https.communication", "true");
        assertEquals(8383, WebServerUtil.getServerPort());
        WebServerUtil.addOrUpdateWebServerProps("https.port", "not-a-port");
        // A value that does not parse as a port still leaves getHttpsPort at 8383.
        assertEquals(8383, WebServerUtil.getHttpsPort());
    }

    @Test
    void perArchitectureSettingsAreGivenUnderTheirPlainKey() throws Exception {
        WebServerUtil.addOrUpdateWebServerProps("apache.threadsperchild.64bit", "300");
        WebServerUtil.addOrUpdateWebServerProps("apache.threadsperchild.32bit", "100");
        // The expected value depends on the architecture reported for this run: 300 for 64-bit,
        // 100 otherwise.
        String expected = "64-bit".equals(StartupUtil.dcProductArch()) ? "300" : "100";
        assertEquals(expected, WebServerUtil.getWebServerSettings().getProperty("apache.threadsperchild"));
        // When called with false, the suffixed keys are not mapped onto the plain key.
        assertEquals(null, WebServerUtil.getWebServerSettings(false).getProperty("apache.threadsperchild"));
    }

    @Test
    void webSocketProtocolsKeepOnlySupportedOnes() {
        // The wanted list is comma-separated and the supported list space-separated; only TLSv1.2
        // appears in both.
        assertEquals("TLSv1.2", WebServerUtil.getWebSocketSupportedProtocols("TLSv1.2,TLSv1.3", "SSLv3 TLSv1 TLSv1.1 TLSv1.2"));
        // When no wanted protocol is supported, the result is the whole supported list joined by
        // commas.
        assertEquals("TLSv1,TLSv1.2", WebServerUtil.getWebSocketSupportedProtocols("TLSv1.3", "TLSv1 TLSv1.2"));
        assertFalse(WebServerUtil.hasWriteAccess(new File(home.toFile(), "missing").getPath()));
    }
}
