/*
 * Starts the full server and seeds inventory rows for three computers in a new domain. It then
 * calls the InvWin11Comp view over HTTP as a newly added user and checks each row's eligibility
 * columns. Two computers carry the OS name the report picks up; the third, 'c-old', carries an
 * older one and must be left out. 'a-ready' must pass every need. 'b-short' has low RAM, a
 * processor flagged false with a slower clock, legacy firmware and no TPM, and must be reported
 * below the required level for those needs while its disk size still passes. The finally blocks
 * delete the seeded rows and stop the server.
 */
package com.adventnet.sym.webclient.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.i18n.I18N;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The Windows 11 compatibility report lists the domain's Windows 10 computers with each need of Windows 11 weighed. */
class InvWin11CompViewTest {

    @Test
    void reportWeighsEachNeedOfTheDomainsWindows10Computers() throws Exception {
        // IDs start at 974000000 plus up to 999999 taken from the clock, so each run uses a fresh
        // block of three consecutive IDs, assigned in order to ready, short1 and win7.
        long id = 974000000L + System.nanoTime() % 1000000L;
        long ready = id, short1 = id + 1, win7 = id + 2;
        String domain = "w11" + id;
        // Request URLs take their port from server.getPort(), not from this property.
        System.setProperty("http.port", "0");
        ServerStart server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            try {
                sql(c, "INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (?, 'a-ready', ?, 1), (?, 'b-short', ?, 1), (?, 'c-old', ?, 1)",
                        ready, domain, short1, domain, win7, domain);
                sql(c, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, OS_NAME) VALUES (?, 1, 'Windows 10 Pro'), (?, 1, 'Windows 10 Pro'), (?, 1, 'Windows 7 Professional')",
                        ready, short1, win7);
                // RAM and disk are in gigabytes. The ready computer has 8.0 and 256.0, and the
                // short one has 3.7 and 64.5; the assertions expect the short one to fail on RAM
                // but pass on disk size.
                sql(c, "INSERT INTO InvComputer (COMPUTER_ID, TOTAL_RAM_MEMORY_GB, TOTAL_SIZE_GB) VALUES (?, 8.0, 256.0), (?, 3.7, 64.5), (?, 2, 40)", ready, short1, win7);
                // 'c-old' gets no compatibility row, components or BIOS, since it only has to be
                // filtered out by its OS name.
                sql(c, "INSERT INTO InvSysCompatibility (COMPUTER_ID, WIN11_PROCESSOR) VALUES (?, TRUE), (?, FALSE)", ready, short1);
                long hw = TestUsers.id(c, "INSERT INTO InvHW (HW_NAME, COMPONENT_TYPE) VALUES (?, 3) RETURNING HW_ID", "cpu" + id);
                // Each of the two computers gets a processor component linked to the shared
                // hardware row, plus a BIOS component. The clock is 2400 for the ready computer
                // against 800 for the short one, and the firmware is UEFI against Legacy.
                for (long computer : new long[]{ready, short1}) {
                    long cpu = TestUsers.id(c, "INSERT INTO InvComponent (COMPUTER_ID) VALUES (?) RETURNING COMPONENT_ID", computer);
                    sql(c, "INSERT INTO InvHWComponent (COMPONENT_ID, COMPUTER_ID, HW_ID) VALUES (?, ?, ?)", cpu, computer, hw);
                    sql(c, "INSERT INTO InvProcessor (COMPONENT_ID, CLOCK_SPEED, NO_OF_CORES) VALUES (?, ?, 4)", cpu, computer == ready ? 2400 : 800);
                    long bios = TestUsers.id(c, "INSERT INTO InvComponent (COMPUTER_ID) VALUES (?) RETURNING COMPONENT_ID", computer);
                    sql(c, "INSERT INTO InvBios (COMPONENT_ID, FIRMWARE_TYPE) VALUES (?, ?)", bios, computer == ready ? "UEFI" : "Legacy");
                }
                // Only the ready computer gets a TPM component. The short one therefore has no
                // SPEC_VERSION, and the assertions expect it below the required level.
                long tpm = TestUsers.id(c, "INSERT INTO InvComponent (COMPUTER_ID) VALUES (?) RETURNING COMPONENT_ID", ready);
                sql(c, "INSERT INTO InvHWComponent (COMPONENT_ID, COMPUTER_ID, HW_ID) VALUES (?, ?, ?)", tpm, ready, hw);
                sql(c, "INSERT INTO InvTPM (COMPONENT_ID, SPEC_VERSION) VALUES (?, '2.0, 0, 1.38')", tpm);
                String admin = TestUsers.add(c, "w11-" + id, "s3cret", null, "All_Managed_Computer").name();

                // The assertions expect exactly the two computers, with 'a-ready' first and
                // 'b-short' second.
                JSONArray rows = rows(server, "/view/InvWin11Comp?domain=" + domain, admin);

                assertEquals(2, rows.length());
                // The expected cell values are the localized message texts, looked up through I18N
                // so the comparison does not hard-code their wording.
                String eligible = I18N.getMsg("dc.inv.reports.eligible");
                String below = I18N.getMsg("dc.inv.reports.below.required.level");
                JSONObject first = rows.getJSONObject(0);
                JSONObject second = rows.getJSONObject(1);
                assertEquals("a-ready", first.get("Resource.NAME"));
                // The third argument to assertEquals names the need in the failure message.
                for (String need : new String[]{"TOTAL_RAM_MEMORY_GB", "TOTAL_SIZE_GB", "SPEC_VERSION", "FIRMWARE_TYPE"}) {
                    assertEquals(eligible, first.get("Eligibility." + need), need);
                }
                assertEquals(eligible, first.get("Eligibility.PROCESSOR"));
                assertEquals("b-short", second.get("Resource.NAME"));
                assertEquals(below, second.get("Eligibility.TOTAL_RAM_MEMORY_GB"));
                assertEquals(eligible, second.get("Eligibility.TOTAL_SIZE_GB"));
                for (String need : new String[]{"SPEC_VERSION", "FIRMWARE_TYPE"}) {
                    assertEquals(below, second.get("Eligibility." + need), need);
                }
                assertEquals(below, second.get("Eligibility.PROCESSOR"));
            } finally {
                // Rows are deleted before the rows they reference. TPM rows go first, found
                // through their components, then components, hardware, compatibility, inventory
                // and computer rows, with Resource last.
                sql(c, "DELETE FROM InvTPM WHERE COMPONENT_ID IN (SELECT COMPONENT_ID FROM InvComponent WHERE COMPUTER_ID = ?)", ready);
                sql(c, "DELETE FROM InvComponent WHERE COMPUTER_ID IN (?, ?)", ready, short1);
                sql(c, "DELETE FROM InvHW WHERE HW_NAME = ?", "cpu" + id);
                sql(c, "DELETE FROM InvSysCompatibility WHERE COMPUTER_ID IN (?, ?)", ready, short1);
                sql(c, "DELETE FROM InvComputer WHERE COMPUTER_ID IN (?, ?, ?)", ready, short1, win7);
                sql(c, "DELETE FROM Computer WHERE RESOURCE_ID IN (?, ?, ?)", ready, short1, win7);
                sql(c, "DELETE FROM Resource WHERE RESOURCE_ID IN (?, ?, ?)", ready, short1, win7);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Binds the values to the placeholders in order, one-based as JDBC requires, and runs the
     * statement once.
     */
    private static void sql(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * Sends a GET with HTTP Basic credentials for the given user and the same password
     * TestUsers.add was given. It fails with the body as the message unless the status is 200, and
     * otherwise returns the "rows" array of the JSON reply.
     */
    private static JSONArray rows(ServerStart server, String path, String user) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":s3cret").getBytes(StandardCharsets.UTF_8))).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONArray("rows");
    }
}
