/*
 * Starts a server, reads the default customer and adds an administrator with inventory roles. Each
 * test then makes a new managed computer with newComputer and posts agent scans for it with
 * postScan. The JSON class blocks are built from COMPUTER, hardware, EDITOR and OS. The scan queue
 * stores rows apart from the post, so every check on stored rows after a post waits through await
 * before reading with AgentServletsTest.one. Tests that switch on an alert template delete the
 * templates this user created in a finally block, so later tests start with the alert off.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An agent's full inventory scan, posted as the agent sends it, is stored column by column through the inventory catalogue
 * (InvComponentType, InvTableColumn), its hardware with the components' generated ids, answered by the computer's hardware and disk
 * summaries and, posted again, updated in place with the hardware changed in the history; the software
 * uninstall status the agent reports; the OS language the scan names, and the alerts of a software and of each hardware the next scan finds.
 */
class AgentCatalogueInventoryTest {

    private static ServerStart server;
    private static TestUsers.User admin;
    /**
     * The default customer's id, read once in start and written into every resource, scan body and
     * query string.
     */
    private static long customer;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // Read after the server has started.
        customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "agcat-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "Inventory_Read",
                    "Inventory_Write", "Common_Read", "SOM_Read");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Each call uses a fresh HttpClient; callers add headers and the method to the builder from
     * request.
     */
    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpRequest.Builder request(String pathAndQuery) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + pathAndQuery));
    }

    /** Polls the query, with the values in order, until it answers a row (the queue's processor works apart from the post). */
    static Object await(String sql, Object... values) throws Exception {
        // Each pass sleeps 100 ms before querying, so even the first read waits, and up to 300
        // passes give about 30 seconds. The loop stops at the first non-null value; if none comes,
        // assertNotNull fails with the SQL as its message.
        Object value = null;
        for (int i = 0; i < 300 && value == null; i++) {
            Thread.sleep(100);
            value = AgentServletsTest.one(sql, values);
        }
        assertNotNull(value, sql);
        return value;
    }

    /** A managed computer new to inventory: its resource id (its name is "agc" + id in the domain agcdom). */
    static long newComputer() throws Exception {
        // Ids stay in a band starting at 9_700_000_000. For example, a nanoTime ending in
        // 123456789 gives 23456789 and the id 9723456789, named agc9723456789 with unique value
        // agc9723456789-uv.
        long id = 9_700_000_000L + System.nanoTime() % 100_000_000L;
        // The resource row comes first, then its ManagedComputer row with status 61, both in one
        // run call.
        AgentServletsTest.run("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME, UNIQUE_VALUE) VALUES (" + id + ", 'agc" + id
                + "', 1, " + customer + ", 'agcdom', 'agc" + id + "-uv')", "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (" + id + ", 61)");
        return id;
    }

    static void postScan(long id, long scanTime, String classes) throws Exception {
        // classes is pasted between the AgentParams object and the closing brace, so it must not
        // end in a comma. prevScanTime is 600 below scanTime: 1_700_000_000 gives 1_699_999_400.
        // Successive scans in the tests are 600 apart, so each scan's previous time is the one
        // before.
        String body = "{\"AgentParams\":{\"COMPUTER_NAME\":\"agc" + id + "\",\"DOMAIN_NETBIOS_NAME\":\"agcdom\",\"RESOURCE_ID\":\"" + id + "\",\"CUSTOMER_ID\":\""
                + customer + "\",\"UNIQUE_VALUE\":\"agc" + id + "-uv\",\"OS_PLATFORM\":\"1\",\"prevScanTime\":\"" + (scanTime - 600) + "\",\"currScanTime\":\"" + scanTime + "\"}," + classes + "}";
        // Only the HTTP status is checked here; the scan is processed later, so callers await its
        // rows.
        assertEquals(200, send(request("/InventoryServlet?actionToCall=1&computer=agc" + id + "&domain=agcdom&resourceid=" + id + "&customerId=" + customer
                + "&scanType=1&jsonFormat=1&auditid=0").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body))).statusCode());
    }

    /**
     * Ends in a comma, like hardware, so another class such as 18 must follow it in the body. The
     * 8589934592 in class 20 is read back as 8192 MB (8589934592 / 1048576).
     */
    static final String COMPUTER = "\"20\":[{\"2008\":\"OptiPlex 7010\",\"2010\":\"1\",\"2011\":\"x64-based PC\",\"2012\":\"8589934592\",\"2015\":\"bob\"}],"
            + "\"24\":[{\"2401\":\"3\",\"2402\":\"AT-1\"}],\"1\":[{\"101\":\"Windows 10 Pro\",\"102\":\"10.0.19045\",\"105\":\"4194304\",\"106\":\"2097152\","
            + "\"107\":\"8388608\",\"108\":\"4194304\",\"113\":\"19045\",\"119\":\"C:\"}],"
            + "\"29\":[{\"2902\":\"agcdom\\\\bob\",\"2905\":\"agcdom\",\"2906\":\"Bob\",\"2909\":\"bob\",\"2913\":\"S-1-5-21-9-1001\",\"2907\":\"1\"}],"
            + "\"31\":[{\"3101\":\"Windows Update\",\"3103\":\"wuauserv\",\"3106\":\"Auto\",\"3108\":\"Running\"}],";
    static final String OS = "\"OS_EXT\":[{\"1801\":\"Windows 10 Pro\",\"1802\":\"10.0.19045\",\"1803\":\"Microsoft\",\"1807\":\"KEY-1\",\"1810\":\"00330-1\"}]";
    /** The hardware classes of a full scan (BIOS, processor, two logical disks, hard disk, network adapter, memory, printer, motherboard, video). */
    static String hardware(long id, String processor) {
        // Gives ten rows: nine classes with one row each, plus a second logical disk. The
        // processor name is the argument, so a later scan can replace the processor.
        return "\"2\":[{\"201\":\"agc BIOS\",\"202\":\"Dell Inc.\",\"203\":\"A22\",\"206\":\"SN-" + id + "\",\"208\":\"2.7\"}],"
                + "\"3\":[{\"301\":\"" + processor + "\",\"303\":\"3400\",\"304\":\"GenuineIntel\",\"312\":\"CPU0\",\"313\":\"4\"}],"
                + "\"4\":[{\"401\":\"C:\",\"403\":\"3\",\"406\":\"256000000000\",\"407\":\"128000000000\",\"410\":\"C:\",\"411\":\"PHYSICALDRIVE0\"},"
                + "{\"401\":\"D:\",\"403\":\"3\",\"406\":\"500000000000\",\"407\":\"400000000000\",\"410\":\"D:\",\"411\":\"PHYSICALDRIVE0\"}],"
                + "\"13\":[{\"1301\":\"agc disk\",\"1302\":\"Seagate\",\"1305\":\"PHYSICALDRIVE0\",\"1306\":\"500107862016\"}],"
                + "\"22\":[{\"2201\":\"agc NIC\",\"2202\":\"00:11:22:33:44:55\",\"2209\":\"10.0.0.5\",\"2213\":\"Intel\"}],"
                + "\"27\":[{\"2701\":\"Physical Memory\",\"2702\":\"8589934592\",\"2708\":\"Physical Memory 0\"}],"
                + "\"25\":[{\"2501\":\"agc printer\",\"2503\":\"USB001\",\"2512\":\"agc printer\",\"2517\":\"HP\"}],"
                + "\"36\":[{\"3601\":\"MB-1\",\"3602\":\"Dell Inc.\",\"3609\":\"MB-PNP\",\"3612\":\"Base Board\"}],"
                + "\"7\":[{\"701\":\"agc video\",\"703\":\"2147483648\",\"709\":\"Video1\"}],";
    }
    /**
     * One software entry; tests put it inside the array under "0" in class 18, alone or with
     * others.
     */
    static final String EDITOR = "{\"1801\":\"agcedit\",\"1802\":\"8.5\",\"1803\":\"Editors\",\"1804\":\"1690000000000\",\"1812\":\"C:\\\\agcedit\"}";

    @Test
    void fullScanIsStoredByItsClassesColumnsAnsweredByTheSummaryAndUpdatedByTheNextScan() throws Exception {
        long id = newComputer();
        // The first scan carries the computer, all hardware, the editor software and the OS block.
        postScan(id, 1_700_000_000L, COMPUTER + hardware(id, "agc CPU " + id) + "\"18\":{\"0\":[" + EDITOR + "]," + OS + "}");
        // Status 2 with this remark is awaited first, so the reads below run after the scan is
        // stored.
        assertEquals("dc.common.SCANNING_COMPLETED", await("SELECT REMARKS FROM InvClientScanStatus WHERE SCAN_STATUS = 2 AND RESOURCE_ID = " + id));
        // Ten hardware components, one for each row hardware posts.
        assertEquals(10L, AgentServletsTest.one("SELECT COUNT(*) FROM InvHWComponent c JOIN InvComponent i ON i.COMPONENT_ID = c.COMPONENT_ID WHERE c.COMPUTER_ID = " + id));
        assertEquals("A22", AgentServletsTest.one("SELECT b.VERSION FROM InvBios b JOIN InvHWComponent c ON c.COMPONENT_ID = b.COMPONENT_ID WHERE c.COMPUTER_ID = " + id));
        assertEquals("USB001", AgentServletsTest.one("SELECT p.PORT_NAME FROM InvPrinter p JOIN InvHWComponent c ON c.COMPONENT_ID = p.COMPONENT_ID WHERE c.COMPUTER_ID = " + id));
        assertEquals("10.0.0.5", AgentServletsTest.one("SELECT n.IP_ADDR FROM InvNetworkAdapter n JOIN InvHWComponent c ON c.COMPONENT_ID = n.COMPONENT_ID WHERE c.COMPUTER_ID = " + id));
        assertEquals("OptiPlex 7010", AgentServletsTest.one("SELECT MODEL FROM InvComputer WHERE COMPUTER_ID = " + id));
        // 8589934592 bytes divided by 1048576 is 8192 MB.
        assertEquals(8192.0, ((Number) AgentServletsTest.one("SELECT TOTAL_RAM_MEMORY_MB FROM InvComputer WHERE COMPUTER_ID = " + id)).doubleValue());
        assertEquals("x64-based PC", AgentServletsTest.one("SELECT SYSTEM_TYPE FROM InvComputer WHERE COMPUTER_ID = " + id));
        assertEquals("C:\\agcedit", AgentServletsTest.one("SELECT i.LOCATION FROM InvSWInstalled i JOIN InvSW s ON s.SOFTWARE_ID = i.SOFTWARE_ID"
                + " WHERE s.SOFTWARE_NAME = 'agcedit' AND i.COMPUTER_ID = " + id));
        assertEquals("10.0.19045", AgentServletsTest.one("SELECT OS_VERSION FROM InvComputerOSRel WHERE COMPUTER_ID = " + id));
        assertEquals("bob", AgentServletsTest.one("SELECT NAME FROM InvSystemUsers WHERE COMPUTER_ID = " + id));
        assertEquals("Running", AgentServletsTest.one("SELECT STATE FROM InvServices WHERE COMPUTER_ID = " + id));

        // The hardware summary reads the stored rows back; its processor name must be the one this
        // scan posted.
        HttpResponse<String> summary = send(request("/dcapi/inventory/computers/" + id + "/hardwareSummary").header("Authorization", admin.basic("s3cret")));
        assertEquals(200, summary.statusCode(), summary.body());
        JSONObject hardware = new JSONObject(summary.body());
        assertEquals("Desktop", hardware.getString("computerType"));
        assertEquals("OptiPlex 7010", hardware.getString("computerModel"));
        assertEquals("agc CPU " + id, hardware.getString("processorNames"));
        HttpResponse<String> overall = send(request("/dcapi/inventory/computers/" + id + "/summary").header("Authorization", admin.basic("s3cret")));
        // 704 matches the two logical disks' first sizes added, 256000000000 + 500000000000 =
        // 756000000000 bytes, divided by 1073741824 (about 704.07).
        assertEquals(704, new JSONObject(overall.body()).getJSONObject("diskUsageSummary").getInt("diskSize"), overall.body());

        // the same software and OS again, with one more software: nothing is added twice; the processor replaced is in the history
        postScan(id, 1_700_000_600L, COMPUTER + hardware(id, "agc CPU2 " + id) + "\"18\":{\"0\":[" + EDITOR + ",{\"1801\":\"agczip" + id + "\",\"1802\":\"23\",\"1803\":\"Zip\"}]," + OS + "}");
        // The new software's row is awaited, since the finished status of the first scan may
        // already be present.
        await("SELECT i.COMPONENT_ID FROM InvSWInstalled i JOIN InvSW s ON s.SOFTWARE_ID = i.SOFTWARE_ID WHERE s.SOFTWARE_NAME = 'agczip" + id + "' AND i.COMPUTER_ID = " + id);
        await("SELECT REMARKS FROM InvClientScanStatus WHERE SCAN_STATUS = 2 AND RESOURCE_ID = " + id);
        // Three installed rows after both scans: the repeated editor and OS entries add no second
        // row.
        assertEquals(3L, AgentServletsTest.one("SELECT COUNT(*) FROM InvSWInstalled WHERE COMPUTER_ID = " + id));
        String history = "SELECT h.HW_DETAILS FROM InvHWAuditHistory h JOIN InvAuditHistory a ON a.INV_AUDIT_HISTORY_ID = h.INV_AUDIT_HISTORY_ID WHERE a.COMPUTER_ID = "
                + id + " AND h.HARDWARE_NAME = ";
        // Both history lines are awaited, because the history may be written after the installed
        // rows.
        assertEquals("Processor : agc CPU " + id + " is REMOVED.", await(history + "'agc CPU " + id + "'"));
        assertEquals("Processor : agc CPU2 " + id + " is NEWLY IDENTIFIED.", await(history + "'agc CPU2 " + id + "'"));
        // the software summary counts the new software's installations (their sum read back as the Integer it is)
        assertEquals(1, await("SELECT m.SW_COUNT FROM InvSWSummary m JOIN InvSW s ON s.SOFTWARE_ID = m.SOFTWARE_ID WHERE s.SOFTWARE_NAME = 'agczip" + id + "'"));
    }

    @Test
    void aSecondIdenticalMemoryModuleTheNextScanFindsIsAddedBesideTheStoredOne() throws Exception {
        long id = newComputer();
        String module = "{\"2701\":\"agc memory " + id + "\",\"2702\":\"8589934592\",\"2708\":\"Physical Memory 0\"}";
        // One module and 8 GiB in the first scan; the second posts the same module twice and 16
        // GiB.
        postScan(id, 1_700_000_000L, "\"20\":[{\"2012\":\"8589934592\"}],\"27\":[" + module + "]");
        await("SELECT REMARKS FROM InvClientScanStatus WHERE SCAN_STATUS = 2 AND RESOURCE_ID = " + id);
        postScan(id, 1_700_000_600L, "\"20\":[{\"2012\":\"17179869184\"}],\"27\":[" + module + "," + module + "]");
        // The total RAM reaching 16384 MB (17179869184 / 1048576) shows the second scan was stored
        // before the module count is read.
        await("SELECT COMPUTER_ID FROM InvComputer WHERE TOTAL_RAM_MEMORY_MB = 16384 AND COMPUTER_ID = " + id);
        // The identical second module is added beside the stored one, not merged with it: two
        // components with that name.
        assertEquals(2L, AgentServletsTest.one("SELECT COUNT(*) FROM InvHWComponent c JOIN InvHW h ON h.HW_ID = c.HW_ID WHERE h.HW_NAME = 'agc memory " + id
                + "' AND c.COMPUTER_ID = " + id));
    }

    @Test
    void twoIdenticalStoredMemoryModulesAreBothUpdatedByTheNextScan() throws Exception {
        long id = newComputer();
        String module = "{\"2701\":\"agc memory " + id + "\",\"2702\":\"8589934592\",\"2708\":\"Physical Memory 0\",\"2709\":\"BANK 0\"}";
        postScan(id, 1_700_000_000L, "\"20\":[{\"2012\":\"8589934592\"}],\"27\":[" + module + "]");
        await("SELECT REMARKS FROM InvClientScanStatus WHERE SCAN_STATUS = 2 AND RESOURCE_ID = " + id);
        postScan(id, 1_700_000_600L, "\"20\":[{\"2012\":\"17179869184\"}],\"27\":[" + module + "," + module + "]");
        await("SELECT COMPUTER_ID FROM InvComputer WHERE TOTAL_RAM_MEMORY_MB = 16384 AND COMPUTER_ID = " + id);
        // The third scan moves both identical modules to BANK 1, so each stored row must be
        // updated.
        String moved = module.replace("BANK 0", "BANK 1");
        postScan(id, 1_700_001_200L, "\"20\":[{\"2012\":\"17179869184\"}],\"27\":[" + moved + "," + moved + "]");
        String bank1 = "SELECT COUNT(*) FROM InvPhysicalMemory m JOIN InvHWComponent c ON c.COMPONENT_ID = m.COMPONENT_ID WHERE m.BANK_LABEL = 'BANK 1' AND c.COMPUTER_ID = " + id;
        // With HAVING, the count answers no row while it is zero, so await keeps polling until at
        // least one module shows BANK 1.
        await(bank1 + " HAVING COUNT(*) > 0");
        assertEquals(2L, AgentServletsTest.one(bank1));
    }

    @Test
    void failedUninstallReportedByTheAgentMarksTheInstalledSoftware() throws Exception {
        long id = newComputer();
        postScan(id, 1_700_000_000L, "\"20\":[{\"2012\":\"8589934592\"}],\"18\":{\"0\":[" + EDITOR + "]}");
        // The software id is read from the stored row, because the status post must name it both
        // in the body and as swID.
        Object softwareID = await("SELECT s.SOFTWARE_ID FROM InvSWInstalled i JOIN InvSW s ON s.SOFTWARE_ID = i.SOFTWARE_ID WHERE s.SOFTWARE_NAME = 'agcedit'"
                + " AND i.COMPUTER_ID = " + id);
        String body = AgentServletsTest.agentParams("COMPUTER_NAME", "agc" + id, "DOMAIN_NETBIOS_NAME", "agcdom", "CUSTOMER_ID", String.valueOf(customer),
                "REMARKS", "[i18n]dc.common.ACCESS_DENIED[/i18n]", "SOFTWARE_ID", String.valueOf(softwareID), "OS_PLATFORM", "1");
        assertEquals(200, send(request("/InventoryStatusUpdateServlet?computer=agc" + id + "&domain=agcdom&customerId=" + customer + "&swID=" + softwareID)
                .header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString(body))).statusCode());
        // The remark is stored without the i18n markers the agent put around it.
        assertEquals("dc.common.ACCESS_DENIED", await("SELECT UNINSTALL_REMARKS FROM InvSWInstalled WHERE COMPUTER_ID = " + id));
        // The status is only checked to be set, not compared with a value.
        assertNotNull(AgentServletsTest.one("SELECT UNINSTALL_STATUS FROM InvSWInstalled WHERE COMPUTER_ID = " + id));
    }

    @Test
    void osLanguageTheScanNamesIsAnsweredByTheComputersSummaryAndItsPdf() throws Exception {
        long id = newComputer();
        // The language "de" is added to the OS class of COMPUTER next to the "119" entry; the
        // other classes are as in the full scan.
        postScan(id, 1_700_000_000L, COMPUTER.replace("\"119\":\"C:\"", "\"119\":\"C:\",\"120\":\"de\"") + hardware(id, "agc CPU") + "\"18\":{" + OS + "}");
        // A non-null language id shows the scan was stored.
        await("SELECT LANGUAGE_ID FROM InvComputerOSRel WHERE COMPUTER_ID = " + id);
        HttpResponse<String> summary = send(request("/dcapi/inventory/computers/" + id + "/generalSummary").header("Authorization", admin.basic("s3cret")));
        assertEquals("German", new JSONObject(summary.body()).getString("osLanguage"), summary.body());
        byte[] pdf = HttpClient.newHttpClient().send(request("/PDFGenerationServlet?toolID=1140&selectedTab=summary&RESOURCE_ID=" + id)
                .header("Authorization", admin.basic("s3cret")).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        // Only the first page of the PDF is searched for the language name.
        String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
        assertTrue(text.contains("German"), text);
    }

    /** The user switches on the e-mail alert of the event (its alerts are raised while a user has one on). */
    static void emailAlertOn(int eventCode) throws Exception {
        // The EMAIL medium's id is looked up by name, then sent switched on with its own subject,
        // not the default template.
        JSONObject email = new JSONObject().put("mediumID", AgentServletsTest.one("SELECT MEDIUM_ID FROM EventMediums WHERE MEDIUM_NAME = 'EMAIL'"))
                .put("mediumStatus", true).put("defaultTemplate", false).put("mediumData", "{\"subject\":\"inventory\"}");
        // The single medium is PUT as the template of the given event code; the call must answer
        // 200.
        assertEquals(200, send(request("/emsapi/alerts/templates/" + eventCode).header("Authorization", admin.basic("s3cret")).header("Content-Type", "application/templateDetails.v1+json")
                .PUT(HttpRequest.BodyPublishers.ofString(new JSONObject().put("mediumInfo", new JSONArray().put(email)).toString()))).statusCode());
    }

    @Test
    void eachHardwareTheNextScanFindsRaisesItsAlert() throws Exception {
        long id = newComputer();
        // An agent version is set on the computer before it is scanned.
        ScheduledJobsTest.sql("UPDATE ManagedComputer SET AGENT_VERSION = '11.3' WHERE RESOURCE_ID = ?", id);
        postScan(id, 1_700_000_000L, COMPUTER + hardware(id, "agc CPU") + "\"18\":{" + OS + "}");
        await("SELECT REMARKS FROM InvClientScanStatus WHERE SCAN_STATUS = 2 AND RESOURCE_ID = ?", id);
        // The alert is switched on only after the first scan is stored.
        emailAlertOn(1009); // hardware added
        try {
            // The second scan changes the processor and the printer names; each change must raise
            // its own alert.
            postScan(id, 1_700_000_600L, COMPUTER + hardware(id, "agc CPU2").replace("agc printer", "agc printer2") + "\"18\":{" + OS + "}");
            // The remark joins its key, the hardware type, the hardware name and the computer name
            // with @@@.
            await("SELECT ALERT_ID FROM DCAlert WHERE ALERT_REMARKS = ?", "dc.inv.hw.NEW_HW_IN_COMP@@@Processor@@@agc CPU2@@@agc" + id);
            await("SELECT ALERT_ID FROM DCAlert WHERE ALERT_REMARKS = ?", "dc.inv.hw.NEW_HW_IN_COMP@@@Printer@@@agc printer2@@@agc" + id);
        } finally {
            // Removes every template this user created, so the alert is off again for later tests
            // even when an await fails.
            ScheduledJobsTest.sql("DELETE FROM EventToTemplateRel WHERE CREATED_BY = ?", admin.userId());
        }
    }

    @Test
    void softwareTheNextScanFindsRaisesTheAlertWhoseRemarkNamesItAndTheComputer() throws Exception {
        long id = newComputer();
        AgentServletsTest.run("UPDATE ManagedComputer SET AGENT_VERSION = '11.3' WHERE RESOURCE_ID = " + id);
        // The computer's name is added to class 20 before model 2008, so the alert can name the
        // computer.
        String computer = COMPUTER.replace("\"2008\"", "\"2002\":\"agc" + id + "\",\"2008\"") + hardware(id, "agc CPU");
        postScan(id, 1_700_000_000L, computer + "\"18\":{" + OS + "}");
        await("SELECT REMARKS FROM InvClientScanStatus WHERE SCAN_STATUS = 2 AND RESOURCE_ID = " + id);
        emailAlertOn(1000); // software installations
        try {
            postScan(id, 1_700_000_600L, computer + "\"18\":{\"0\":[{\"1801\":\"agcnew" + id + "\",\"1802\":\"2.0\"}]," + OS + "}");
            // The alert is awaited in the table before the view is asked for it.
            await("SELECT ALERT_ID FROM DCAlert WHERE ALERT_REMARKS LIKE '%agcnew" + id + "%'");
            HttpResponse<String> alerts = send(request("/view/DCAlertsView?moduleIDs=5&SEARCH_COLUMN=DCAlert.ALERT_REMARKS&SEARCH_VALUE=agcnew" + id)
                    .header("Authorization", admin.basic("s3cret")));
            // The alerts view answers the remark as text: the software's name and version and the
            // computer's name.
            assertEquals("Software agcnew" + id + " 2.0 newly detected in the computer agc" + id,
                    new JSONObject(alerts.body()).getJSONArray("rows").getJSONObject(0).get("DCAlert.ALERT_REMARKS"), alerts.body());
        } finally {
            AgentServletsTest.run("DELETE FROM EventToTemplateRel WHERE CREATED_BY = " + admin.userId());
        }
    }
}
