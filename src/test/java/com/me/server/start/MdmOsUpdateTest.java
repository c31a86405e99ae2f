/*
 * Posts JSON to PatchUpdateServlet, choosing the action with the actionToCall query parameter,
 * then polls the database until the command for the Mac shows up, since the request is handled
 * through queues after the servlet answers. macManagedComputer inserts a Mac device and maps a
 * computer id to it, and the servlet is addressed by the computer id. awaitOne supplies the
 * polling, so each assertion waits up to about 10 s for the row. A computer with no such mapping
 * is refused with 400.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The patch server's Mac OS-update requests, from the servlet through the queues to the command the Mac is to fetch. */
class MdmOsUpdateTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port, read back in post through server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Sends the body as is, with no headers beyond the client's defaults.
     */
    static HttpResponse<String> post(String pathAndQuery, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + pathAndQuery))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void scheduledOsUpdateBecomesAPendingCommandOfTheMac() throws Exception {
        // The patch id reuses the computer id only to stay unique per run; it comes back as the
        // schedule's NAME, which the query below filters on.
        long computer = macManagedComputer(), mac = computer + 1_000_000_000L, patch = computer;
        // ExpiryTime lies one day (86,400,000 ms) ahead; InstallAction 3 is what the query expects
        // to read back as INSTALL_ACTION.
        String request = "{\"resourceId\":\"" + computer + "\",\"patchId\":\"" + patch + "\",\"collectionId\":\"1\",\"customerId\":\"1\",\"requestJSON\":"
                + "{\"ProductKey\":\"key-" + patch + "\",\"ProductVersion\":\"14.1\",\"InstallAction\":\"3\",\"ExpiryTime\":\"" + (System.currentTimeMillis() + 86_400_000L) + "\"}}";
        assertEquals(200, post("/PatchUpdateServlet?actionToCall=scheduleOSUpdateRequest", request).statusCode());
        // Concatenating the columns gives one value per row, so awaitOne can wait for it and one
        // assertEquals checks UDID, command status and install action together; the command is
        // found by a COMMAND_UUID built from the schedule's PATCH_ID and NAME.
        String sql = "SELECT d.UDID || ' ' || d.RESOURCE_COMMAND_STATUS || ' ' || s.INSTALL_ACTION FROM MdCommandsToDevice d JOIN MdCommands c ON c.COMMAND_ID = d.COMMAND_ID"
                + " JOIN PatchMgmtScheduleOsUpdate s ON c.COMMAND_UUID = 'PatchMgmtScheduleOsUpdate;PatchId=' || s.PATCH_ID || ';Name=' || s.NAME"
                + " WHERE d.RESOURCE_ID = " + mac + " AND s.NAME = '" + patch + "'";
        // Status 12 is the pending value that MdmProfilesAppsTest also counts as still to be sent.
        assertEquals("udid-" + mac + " 12 3", awaitOne(sql));
    }

    @Test
    void osUpdateStatusRequestBecomesAPendingCommandOfTheMac() throws Exception {
        long computer = macManagedComputer(), mac = computer + 1_000_000_000L;
        assertEquals(200, post("/PatchUpdateServlet?actionToCall=OSUpdateStatusRequest", "{\"resourceId\":\"" + computer + "\",\"expiryTime\":\""
                + (System.currentTimeMillis() + 86_400_000L) + "\",\"customerId\":\"1\"}").statusCode());
        assertEquals("udid-" + mac + " 12", awaitOne("SELECT d.UDID || ' ' || d.RESOURCE_COMMAND_STATUS FROM MdCommandsToDevice d JOIN MdCommands c"
                + " ON c.COMMAND_ID = d.COMMAND_ID WHERE c.COMMAND_UUID = 'PatchMgmtOsUpdateStatus' AND d.RESOURCE_ID = " + mac));
    }

    /** A new computer also managed as a Mac (its device id is the computer's id + 1e9); gives the computer's id. */
    static long macManagedComputer() throws Exception {
        // nanoTime modulo 1e9 puts the computer id in 7e9 to 8e9−1 and the Mac in 8e9 to 9e9−1, so
        // the two ranges never overlap; e.g. a remainder of 123 gives 7,000,000,123 and
        // 8,000,000,123.
        long computer = 7_000_000_000L + System.nanoTime() % 1_000_000_000L, mac = computer + 1_000_000_000L;
        AgentServletsTest.run("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE) VALUES (" + mac + ", 'udid-" + mac + "', 1)",
                "INSERT INTO ComputerToDeviceMapping (RESOURCE_ID, DEVICE_ID) VALUES (" + computer + ", " + mac + ")");
        return computer;
    }

    /** The query's first value once the queues have written it (within 10 s). */
    static Object awaitOne(String sql) throws Exception {
        Object value = null;
        // At most 100 tries 100 ms apart bound the wait near 10 s; the sleep comes before each
        // query, so even a row already present costs one pause.
        for (int i = 0; i < 100 && value == null; i++) {
            Thread.sleep(100);
            value = AgentServletsTest.one(sql);
        }
        // Still null after every try, which then fails the caller's assertEquals with null.
        return value;
    }

    @Test
    void computerNotManagedAsADeviceIsRefused() throws Exception {
        // No device or mapping is inserted for this id, so the servlet finds no Mac for the
        // computer.
        long computer = 7_000_000_000L + System.nanoTime() % 1_000_000_000L;
        assertEquals(400, post("/PatchUpdateServlet?actionToCall=OSUpdateStatusRequest",
                "{\"resourceId\":\"" + computer + "\",\"expiryTime\":\"1\",\"customerId\":\"1\"}").statusCode());
    }
}
