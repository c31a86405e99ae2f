package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The servlets that agents post their data to, through the started server. */
class AgentServletsTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static HttpResponse<String> post(String pathAndQuery, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + pathAndQuery))
                .header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** How many items the post added to the queue (held while it posts, so none is processed meanwhile). */
    static long queued(String queueName, String pathAndQuery, String body) throws Exception {
        DCQueue queue = DCQueueHandler.getQueue(queueName);
        queue.suspendQExecution();
        try {
            long before = queue.getMemoryCount();
            assertEquals(200, post(pathAndQuery, body).statusCode());
            return queue.getMemoryCount() - before;
        } finally {
            queue.resumeQExecution();
        }
    }

    @Test
    void fileScanDataIsQueued() throws Exception {
        assertEquals(1, queued("inv-file-type-scan-data", "/InvFileScanServlet?computer=pc1&domain=corp", "<data/>"));
    }

    @Test
    void softwareMeteringDataIsQueued() throws Exception {
        assertEquals(1, queued("inv-swm-data", "/InventorySWMeteringServlet?computer=pc1&domain=corp", "<data/>"));
    }

    @Test
    void patchScanDataIsQueued() throws Exception {
        assertEquals(1, queued("patch-data", "/PatchScanServlet?actionToCall=patch-scan&computerName=pc1&domainName=corp&scanType=1", "<data/>"));
    }

    @Test
    void complianceScanDataIsQueued() throws Exception {
        assertEquals(1, queued("compliance-data", "/ComplianceScanServlet?actionToCall=compliance-scan&computerName=pc1&domainName=corp&scanType=1", "<data/>"));
    }

    /** The agent's parameters in the form the agents post them: AgentParams rows of name and value. */
    static String agentParams(String... nameValues) {
        StringBuilder xml = new StringBuilder("<DATA>");
        for (int i = 0; i < nameValues.length; i += 2) {
            xml.append("<AgentParams param_name=\"").append(nameValues[i]).append("\" param_value=\"").append(nameValues[i + 1]).append("\"/>");
        }
        return xml.append("</DATA>").toString();
    }

    static Object one(String sql) throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.Statement st = c.createStatement(); java.sql.ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    static void run(String... sql) throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.Statement st = c.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    @Test
    void usbReportIsQueued() throws Exception {
        assertEquals(1, queued("usb-data", "/USBReportServlet?actionToCall=1", agentParams("COMPUTER_NAME", "pc1",
                "DOMAIN_NETBIOS_NAME", "corp", "CUSTOMER_ID", "1", "REPORT_TYPE", "1", "EVENT_TIME", "1700000000000",
                "RESOURCE_ID", "9901", "REMOTE_OFFICE_ID", "0")));
    }

    @Test
    void agentSecuritySettingsStatusIsStored() throws Exception {
        long before = ((Number) one("SELECT COUNT(*) FROM AgentSecSettingStatus")).longValue();
        post("/SecurityStatusUpdateServlet?actionToCall=31&computerName=pc1&domainName=corp", "{\"tamperProtection\":true}");
        assertEquals(before + 1, ((Number) one("SELECT COUNT(*) FROM AgentSecSettingStatus")).longValue());
    }

    @Test
    void remoteShutdownStatusOfAScheduledTaskIsRecorded() throws Exception {
        run("DELETE FROM RmtShtdwnTaskToResourceRel WHERE TASK_ID = 9901",
                "INSERT INTO RmtShtdwnTaskToResourceRel (TASK_ID, RESOURCE_ID, STATUS) VALUES (9901, 9901, 0)");
        post("/RemoteShutdownServlet", "{\"ResourceId\":9901,\"Status\":2,\"TaskID\":9901}");
        assertEquals(2, ((Number) one("SELECT STATUS FROM RmtShtdwnTaskToResourceRel WHERE TASK_ID = 9901 AND RESOURCE_ID = 9901")).intValue());
    }

    @Test
    void chatStatusOfTheUserIsRecorded() throws Exception {
        run("DELETE FROM ChatLastStatusInfo WHERE USER_RESOURCE_ID = 9902");
        post("/ChatStatusServlet", agentParams("RESOURCE_ID", "9901", "USER_RESID", "9902", "NAME", "pc1",
                "INITIATOR_NAME", "admin", "STATUS_CODE", "2", "LOGGED_ON_USERS", "bob", "ACTIVE_LOGGED_ON_USERS", "bob"));
        assertEquals(2, ((Number) one("SELECT CHAT_STATUS FROM ChatLastStatusInfo WHERE USER_RESOURCE_ID = 9902")).intValue());
        assertEquals("admin", one("SELECT LAST_CHAT_INITIATED_BY FROM ChatLastStatusInfo WHERE USER_RESOURCE_ID = 9902"));
    }

    @Test
    void softwareUninstallReportIsQueuedAndUserScansOnlyWhenAllowed() throws Exception {
        assertEquals(1, queued("inv-swm-data", "/InventoryServlet?actionToCall=1&computer=pc1&domain=corp&resourceid=9901&remarks=removed&isuninstalled=true&sw=app&swver=1",
                agentParams("COMPUTER_NAME", "pc1")));
        assertEquals(501, post("/InventoryServlet?actionToCall=7&computer=pc1&domain=corp", "<data/>").statusCode());
    }

    @Test
    void certificateErrorOfAComputerBecomesItsRemark() throws Exception {
        run("DELETE FROM ErrorCode WHERE ERROR_ID = 99031", "DELETE FROM ManagedComputer WHERE RESOURCE_ID = 9904",
                "INSERT INTO ErrorCode (ERROR_ID, SHORT_DESC) VALUES (99031, 'dc.cert.ssl_handshake_failed')",
                "INSERT INTO ManagedComputer (RESOURCE_ID, REMARKS) VALUES (9904, '--')");
        post("/CertStatusServlet?actionToCall=sslerrorstatus&statusCode=99031&ResourceID=9904&computerName=pc1", "");
        assertEquals("dc.cert.ssl_handshake_failed", one("SELECT REMARKS FROM ManagedComputer WHERE RESOURCE_ID = 9904"));
    }

    @Test
    void selfServicePortalRequestIsRecordedAndQueued() throws Exception {
        run("DELETE FROM SWPkgResourceReqMap WHERE RESOURCE_ID = 9905");
        String request = agentParams("REQUEST_REASON", "need it", "RESOURCE_ID", "9905", "DOMAIN_NETBIOS_NAME", "corp",
                "USER_NAME", "bob", "PACKAGE_ID", "77", "CONFIG_TYPE", "1", "IP_ADDRESS", "10.0.0.5");
        DCQueue queue = DCQueueHandler.getQueue("sdp-request-data");
        queue.suspendQExecution();
        try {
            long before = queue.getMemoryCount();
            assertEquals("Success", post("/SelfServicePortalApprovalServlet?actionTocall=1&customerId=1", request).body());
            assertEquals(before + 1, queue.getMemoryCount());
        } finally {
            queue.resumeQExecution();
        }
        assertEquals("need it", one("SELECT REASON FROM SWPkgResourceReqMap WHERE RESOURCE_ID = 9905 AND PACKAGE_ID = 77"));
    }

    @Test
    void namesThatClimbOutOfTheirFolderAreRefused() throws Exception {
        assertEquals(403, post("/InvFileScanServlet?computer=..%2F..%2Fpc1&domain=corp", "<data/>").statusCode());
        assertEquals(403, post("/PatchScanServlet?actionToCall=patch-scan&computerName=pc1&domainName=..%2Fcorp", "<data/>").statusCode());
        assertEquals(403, post("/ComplianceScanServlet?actionToCall=compliance-scan&computerName=..%2Fpc1&domainName=corp", "<data/>").statusCode());
    }
}
