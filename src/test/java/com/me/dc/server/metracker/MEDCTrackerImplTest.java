/*
 * Runs one daily tracking pass against a local HTTP listener standing in for the upload address,
 * then checks the stored collect and post timestamps and the shape of the JSON body that arrived.
 * The settings file is rewritten to point at the listener and is put back in a finally block, so
 * the pass must finish before the listener stops. A second test checks one property of the patch
 * manager tracker on its own.
 */
package com.me.dc.server.metracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.server.medc.MEDCTrackerPPMImpl;
import com.me.devicemanagement.onpremise.server.metrack.METrackerDiffUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.tools.zcutil.METrack;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The daily usage-tracking run collects the product trackers' data through the handler the tracker's settings name,
 * uploads it with the installation's details to the address the settings give, and notes the service's answer.
 */
class MEDCTrackerImplTest {

    /**
     * Runs once before both tests, so the schema under the "home" directory exists before any
     * tracker reads or writes its parameters.
     */
    @BeforeAll
    static void schema() throws Exception {
        com.me.server.start.ServerStart.applySchema(new File("home"));
    }

    /**
     * Reads one stored tracker parameter as a long; an absent value becomes 0, which fails the ">=
     * before" checks instead of throwing from Long.parseLong(null).
     */
    private static long param(String name) {
        String value = METrackerUtil.getMETrackParams(name).getProperty(name);
        return value == null ? 0L : Long.parseLong(value);
    }

    @Test
    void dailyRunUploadsTheTrackersDataAndNotesTheAnswer() throws Exception {
        Path settings = Path.of(METrackerDiffUtil.getInstance().getMETrackDir(), "metrack_config.properties");
        // Guards the premise of the test: if the settings named another handler, the pass below
        // would not exercise MEDCTrackerImpl at all.
        assertEquals(MEDCTrackerImpl.class.getName(), StartupUtil.getProperties(settings.toString()).getProperty("data.handler"));
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the OS pick a free port on loopback, which is read back through
        // getAddress().getPort() when building the upload URL.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread, so the body goes through an
        // AtomicReference; sendResponseHeaders(200, -1) answers with no response body.
        service.createContext("/track", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        service.start();
        // The shipped text is kept so the finally block can write back exactly what was there,
        // even if the pass throws.
        String shipped = Files.readString(settings);
        long before = System.currentTimeMillis();
        try {
            Files.writeString(settings, shipped.replace("upload.url=", "upload.url=http://127.0.0.1:" + service.getAddress().getPort() + "/track"));
            // The assertions after the finally block rely on this call having stored both
            // timestamps and sent the upload before it returns.
            new METrack().executeTask(new Properties());
        } finally {
            Files.writeString(settings, shipped);
            service.stop(0);
        }
        // "before" is taken ahead of the pass, so both timestamps being at or after it shows this
        // pass wrote them.
        assertTrue(param("METrackLastCollectedTime") >= before);
        assertTrue(param("METrackLastPostedTime") >= before);
        JSONObject upload = new JSONObject(received.get());
        assertTrue(upload.getJSONObject("installation").has("DID"));
        JSONObject generalSettings = upload.getJSONObject("forms").getJSONObject("inputgeneralsettings");
        assertTrue(generalSettings.has("Prod_Cert_Details"));
        assertTrue(generalSettings.has("SMSSettingsDetails"));
    }

    @Test
    void patchManagerDetailsAreCollectedWithoutTheCreatorSettings() {
        // An empty customerid is the expected answer when only the patch manager tracker's own
        // properties are collected.
        assertEquals("", new MEDCTrackerPPMImpl().getTrackerProperties().getProperty("customerid"));
    }
}
