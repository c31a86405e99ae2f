/*
 * Runs MEDCUninstallationTracker.main against a local HttpServer that records each JSON body
 * posted to /track. The test points upload.url in metrack_config.properties at that server and
 * restores the file afterwards. It expects two posts in order: first a removal carrying
 * Uninstallation_Time, then the product details with the same DID. Those details must show
 * startupFailedBeforeLicenseGenerated as true and IS_Valid_Customer as "true".
 */
package com.adventnet.sym.server.medc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.onpremise.server.metrack.METrackerDiffUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The uninstaller's tracker first tells the tracking service that the installation was removed, then sends this
 * product's details; a server whose licence was never known sends the reduced set it can read without one.
 */
class MEDCUninstallationTrackerTest {

    @BeforeAll
    static void schema() throws Exception {
        com.me.server.start.ServerStart.applySchema(new File("home"));
    }

    @Test
    void uninstallationIsSentThenTheProductDetailsOfAStartThatNeverReachedItsLicence() throws Exception {
        // The handler adds to this list on the server's thread while the test reads it on its own
        // thread, so a thread-safe list is used.
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/track", exchange -> {
            received.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // A 200 status with length -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        service.start();
        Path settings = Path.of(METrackerDiffUtil.getInstance().getMETrackDir(), "metrack_config.properties");
        // The file's content is saved, so the finally block can put it back even if main throws.
        String shipped = Files.readString(settings);
        try {
            Files.writeString(settings, shipped.replace("upload.url=", "upload.url=http://127.0.0.1:" + service.getAddress().getPort() + "/track"));
            MEDCUninstallationTracker.main(new String[0]);
        } finally {
            Files.writeString(settings, shipped);
            service.stop(0);
        }
        // The list keeps arrival order, so index 0 must be the removal and index 1 the product
        // details.
        assertEquals(2, received.size());
        JSONObject removal = received.get(0).getJSONObject("installation");
        assertTrue(removal.has("Uninstallation_Time"));
        JSONObject product = received.get(1).getJSONObject("installation");
        // Matching DID values tie both posts to the same installation.
        assertEquals(removal.getString("DID"), product.getString("DID"));
        JSONObject details = product.getJSONObject("Installation_Details");
        assertTrue(details.getBoolean("startupFailedBeforeLicenseGenerated"));
        assertEquals("true", details.getString("IS_Valid_Customer"));
    }
}
