/*
 * Starts one server for the class and posts to each servlet that agents, devices and the console
 * use, checking one effect per test. That effect is an item added to a named queue, a row written
 * or changed, a file stored, or the status, body or redirect returned. The queued helper holds a
 * queue while posting, so its count shows what one post added. The one and run helpers read and
 * change the database directly to seed rows and check results. Most tests that write rows under
 * fixed 99xx ids delete those rows first, so reruns start alike. Tests that remove the agents'
 * auth keys or change websettings.conf restore them in finally blocks, because every later test
 * shares the same server.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The servlets that agents, devices and the console post to, one job each, through the started server. */
class AgentServletsTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        // Applied ahead of the start because the delete below runs against the database before the
        // server exists.
        ServerStart.applySchema(new File("home"));
        // the agents' keys are kept encrypted with this server home's key: the start makes them anew
        run("DELETE FROM SecurityParams WHERE PARAM_NAME IN ('auth_token', 'dynamic_key')");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Every post carries Content-Type application/xml, JSON bodies included, and uses a new
     * HttpClient; the response is returned whatever its status, so callers decide what to assert.
     */
    static HttpResponse<String> post(String pathAndQuery, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + pathAndQuery))
                .header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** How many items the post added to the queue (held while it posts, so none is processed meanwhile). */
    static long queued(String queueName, String pathAndQuery, String body) throws Exception {
        DCQueue queue = DCQueueHandler.getQueue(queueName);
        // Held before the count is read, so the before and after counts bracket only this post.
        queue.suspendQExecution();
        try {
            long before = queue.getMemoryCount();
            assertEquals(200, post(pathAndQuery, body).statusCode());
            // The difference of the in-memory counts: a post that queued nothing gives 0, while
            // the tests below expect 1.
            return queue.getMemoryCount() - before;
        } finally {
            // Resumed in finally, so a failed assert does not leave the queue held for later tests
            // on this server.
            queue.resumeQExecution();
        }
    }

    @Test
    void privilegedAccessServerRequestsAreRefusedWhileApplicationControlIsOff() throws Exception {
        HttpResponse<String> answer = post("/PAMDCRequestHandler?action=validatePAMUser", "");
        org.json.JSONObject json = new org.json.JSONObject(answer.body());
        assertEquals("Failed", json.get("status"));
        // Compared with the constant itself rather than a literal number.
        assertEquals(com.me.galderel.webclient.pam.constants.PAMDCIntegrationConstants.STATUS_ACP_NOT_ENABLED, json.getInt("statusCode"));
    }

    @Test
    void fileScanDataIsQueued() throws Exception {
        // Each queue test names the queue it expects the servlet to feed; exactly one item must
        // appear per post.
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
            // Reads the arguments two at a time as name then value; an odd count makes the last
            // name read past the array and throw. Values are inserted unescaped, so they must not
            // contain quotes, ampersands or angle brackets.
            xml.append("<AgentParams param_name=\"").append(nameValues[i]).append("\" param_value=\"").append(nameValues[i + 1]).append("\"/>");
        }
        return xml.append("</DATA>").toString();
    }

    /** The first column of the query's first row, with the values in order; null when it answers none. */
    static Object one(String sql, Object... values) throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement st = c.prepareStatement(sql)) {
            for (int v = 0; v < values.length; v++) {
                // JDBC parameters are numbered from 1, hence v + 1; setObject lets each value's
                // Java type choose its SQL type.
                st.setObject(v + 1, values[v]);
            }
            try (java.sql.ResultSet rs = st.executeQuery()) {
                // Only the first row and column are read; the object keeps the driver's type,
                // which is why callers cast to Number or compare with Long literals such as 0L.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    static void run(String... sql) throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.Statement st = c.createStatement()) {
            for (String s : sql) {
                // Statements run in the given order on one Statement; the first that throws stops
                // the rest, so seeding lists put deletes before inserts.
                st.execute(s);
            }
        }
    }

    @Test
    void usbReportIsQueued() throws Exception {
        // The parameters mimic a report for resource 9901 with EVENT_TIME 1700000000000; only the
        // queue count is checked.
        assertEquals(1, queued("usb-data", "/USBReportServlet?actionToCall=1", agentParams("COMPUTER_NAME", "pc1",
                "DOMAIN_NETBIOS_NAME", "corp", "CUSTOMER_ID", "1", "REPORT_TYPE", "1", "EVENT_TIME", "1700000000000",
                "RESOURCE_ID", "9901", "REMOTE_OFFICE_ID", "0")));
    }

    @Test
    void agentSecuritySettingsStatusIsStored() throws Exception {
        // Counted before and after, so rows already in the table from other runs or tests do not
        // matter.
        long before = ((Number) one("SELECT COUNT(*) FROM AgentSecSettingStatus")).longValue();
        // The response is ignored; only the row count shows whether the status was stored.
        post("/SecurityStatusUpdateServlet?actionToCall=31&computerName=pc1&domainName=corp", "{\"tamperProtection\":true}");
        assertEquals(before + 1, ((Number) one("SELECT COUNT(*) FROM AgentSecSettingStatus")).longValue());
    }

    @Test
    void remoteShutdownStatusOfAScheduledTaskIsRecorded() throws Exception {
        // The task row may survive earlier runs, hence ON CONFLICT DO NOTHING, while the relation
        // row is deleted and reinserted with STATUS 0 so the change to 2 can only come from the
        // post.
        run("DELETE FROM RmtShtdwnTaskToResourceRel WHERE TASK_ID = 9901", "INSERT INTO TaskDetails (TASK_ID, TASKNAME) VALUES (9901, 'shut-9901') ON CONFLICT DO NOTHING",
                "INSERT INTO RmtShtdwnTaskToResourceRel (TASK_ID, RESOURCE_ID, STATUS) VALUES (9901, 9901, 0)");
        post("/RemoteShutdownServlet", "{\"ResourceId\":9901,\"Status\":2,\"TaskID\":9901}");
        assertEquals(2, ((Number) one("SELECT STATUS FROM RmtShtdwnTaskToResourceRel WHERE TASK_ID = 9901 AND RESOURCE_ID = 9901")).intValue());
    }

    @Test
    void imagedComputerIsActivatedOnlyAfterADayWithoutContact() throws Exception {
        // 2 × 86,400,000 ms = 172,800,000 ms puts resource 9911's last contact two days back,
        // while 9912's is the current time.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86_400_000L;
        run("DELETE FROM AgentContact WHERE RESOURCE_ID IN (9911, 9912)",
                "INSERT INTO AgentContact (RESOURCE_ID, LAST_CONTACT_TIME) VALUES (9911, " + twoDaysAgo + "), (9912, " + System.currentTimeMillis() + ")");
        String query = "/ImagedComputerCheckServlet?computerName=pc1&domainName=corp&customerId=1&isVMware=true&resourceId=";
        // Resource 9911, silent for more than a day, must be answered with ACTION 0.
        assertEquals("{\"ACTION\":0}", post(query + "9911", "<data/>").body());
        // The post rewrites 9911's contact time, so it is now later than the seeded two-days-ago
        // value.
        assertEquals(true, ((Number) one("SELECT LAST_CONTACT_TIME FROM AgentContact WHERE RESOURCE_ID = 9911")).longValue() > twoDaysAgo);
        // Resource 9912, in contact just now, gets ACTION 1 instead.
        assertEquals("{\"ACTION\":1}", post(query + "9912", "<data/>").body());
        // A resource id of -1 gets a third answer, ACTION 2.
        assertEquals("{\"ACTION\":2}", post(query + "-1", "<data/>").body());
    }

    @Test
    void chatStatusOfTheUserIsRecorded() throws Exception {
        // Removes the user's earlier status so the two reads below can only see what this post
        // wrote.
        run("DELETE FROM ChatLastStatusInfo WHERE USER_RESOURCE_ID = 9902");
        post("/ChatStatusServlet", agentParams("RESOURCE_ID", "9901", "USER_RESID", "9902", "NAME", "pc1",
                "INITIATOR_NAME", "admin", "STATUS_CODE", "2", "LOGGED_ON_USERS", "bob", "ACTIVE_LOGGED_ON_USERS", "bob"));
        assertEquals(2, ((Number) one("SELECT CHAT_STATUS FROM ChatLastStatusInfo WHERE USER_RESOURCE_ID = 9902")).intValue());
        assertEquals("admin", one("SELECT LAST_CHAT_INITIATED_BY FROM ChatLastStatusInfo WHERE USER_RESOURCE_ID = 9902"));
    }

    @Test
    void softwareUninstallReportIsQueuedAndUserScansOnlyWhenAllowed() throws Exception {
        // The uninstall flags in the query send this report to inv-swm-data, the same queue the
        // metering servlet feeds.
        assertEquals(1, queued("inv-swm-data", "/InventoryServlet?actionToCall=1&computer=pc1&domain=corp&resourceid=9901&remarks=removed&isuninstalled=true&sw=app&swver=1",
                agentParams("COMPUTER_NAME", "pc1")));
        // actionToCall=7 is expected to be refused with 501 in this setup.
        assertEquals(501, post("/InventoryServlet?actionToCall=7&computer=pc1&domain=corp", "<data/>").statusCode());
    }

    @Test
    void selfServicePortalRequestIsRecordedAndQueued() throws Exception {
        run("DELETE FROM SWPkgResourceReqMap WHERE RESOURCE_ID = 9905");
        String request = agentParams("REQUEST_REASON", "need it", "RESOURCE_ID", "9905", "DOMAIN_NETBIOS_NAME", "corp",
                "USER_NAME", "bob", "PACKAGE_ID", "77", "CONFIG_TYPE", "1", "IP_ADDRESS", "10.0.0.5");
        // Done inline rather than through queued, because queued checks only the status code while
        // this servlet's body must be Success.
        DCQueue queue = DCQueueHandler.getQueue("sdp-request-data");
        queue.suspendQExecution();
        try {
            long before = queue.getMemoryCount();
            assertEquals("Success", post("/SelfServicePortalApprovalServlet?actionTocall=1&customerId=1", request).body());
            assertEquals(before + 1, queue.getMemoryCount());
        } finally {
            queue.resumeQExecution();
        }
        // Read after the queue is resumed; the reason must be stored for resource 9905 and package
        // 77.
        assertEquals("need it", one("SELECT REASON FROM SWPkgResourceReqMap WHERE RESOURCE_ID = 9905 AND PACKAGE_ID = 77"));
    }

    @Test
    void namesThatClimbOutOfTheirFolderAreRefused() throws Exception {
        // %2F decodes to a slash, so ..%2F..%2Fpc1 reaches the servlet as ../../pc1; each servlet
        // must answer 403 whether the climb is in the computer name or the domain name.
        assertEquals(403, post("/InvFileScanServlet?computer=..%2F..%2Fpc1&domain=corp", "<data/>").statusCode());
        assertEquals(403, post("/PatchScanServlet?actionToCall=patch-scan&computerName=pc1&domainName=..%2Fcorp", "<data/>").statusCode());
        assertEquals(403, post("/ComplianceScanServlet?actionToCall=compliance-scan&computerName=..%2Fpc1&domainName=corp", "<data/>").statusCode());
    }

    @Test
    void proofingToolsTheAgentReportsAreChosenWhenKnown() throws Exception {
        // Language 99033 is made known while 99036 is left unknown, and any tool rows for either
        // are cleared first.
        run("DELETE FROM O365CTRProofingTools WHERE PROOFING_LANGUAGE_ID IN (99033, 99036)",
                "DELETE FROM O365ProofingLanguages WHERE PROOFING_LANGUAGE_ID = 99033",
                "INSERT INTO O365ProofingLanguages (PROOFING_LANGUAGE_ID, ABBREVIATION, DESCRIPTION) VALUES (99033, 'en-us', 'English')");
        post("/ProofingToolServlet?actionToCall=proofingToolUpdate", agentParams("OFFICE_PROOFING_TOOL_ID", "99033,99036"));
        // A list that holds the unknown 99036 stores nothing, not even 99033; COUNT comes back as
        // a Long, hence 0L.
        assertEquals(0L, one("SELECT COUNT(*) FROM O365CTRProofingTools WHERE PROOFING_LANGUAGE_ID IN (99033, 99036)"));
        post("/ProofingToolServlet?actionToCall=proofingToolUpdate", agentParams("OFFICE_PROOFING_TOOL_ID", "99033"));
        // With only the known 99033 listed, exactly one row is stored.
        assertEquals(1L, one("SELECT COUNT(*) FROM O365CTRProofingTools WHERE PROOFING_LANGUAGE_ID = 99033"));
    }

    @Test
    void osUpdateScheduledForAModernlyManagedComputerIsRecordedAndQueued() throws Exception {
        // Clears earlier response rows for 9907 and seeds its mapping to device 8807.
        run("DELETE FROM MDMPatchResponse WHERE RESOURCE_ID = 9907", "DELETE FROM ComputerToDeviceMapping WHERE RESOURCE_ID = 9907",
                "INSERT INTO ComputerToDeviceMapping (RESOURCE_ID, DEVICE_ID) VALUES (9907, 8807)");
        String request = "{\"resourceId\":\"9907\",\"patchId\":\"501\",\"collectionId\":\"601\",\"customerId\":\"1\",\"requestJSON\":"
                + "{\"ProductKey\":\"macOS\",\"ProductVersion\":\"14.1\",\"InstallAction\":\"3\",\"ExpiryTime\":\"1700000000000\"}}";
        // The body is JSON though post labels it application/xml; the nested requestJSON carries
        // the update's details.
        assertEquals(1, queued("mm-api-data", "/PatchUpdateServlet?actionToCall=scheduleOSUpdateRequest", request));
        // The collectionId 601 from the request must come back in the MDMPatchResponse row for
        // patch 501.
        assertEquals(601L, one("SELECT COLLECTION_ID FROM MDMPatchResponse WHERE RESOURCE_ID = 9907 AND PATCH_ID = 501 AND TYPE = 0"));
    }

    @Test
    void agentLogsOfADistributionServerAreStoredUnderItsComputer() throws Exception {
        // The expected path is built from customerId 1, domain corp and computer pc1 of the query;
        // the stored name is agentlogs.zip in lower case although the upload names AgentLogs.zip.
        File stored = new File("home/ds-logs/1/corp/pc1/agentlogs.zip");
        // Deleted before and after, so a file left by an earlier run cannot satisfy the read.
        Files.deleteIfExists(stored.toPath());
        try {
            post("/AgentLogUploadServlet?computerName=pc1&domainName=corp&customerId=1&resourceid=9901&branchofficeid=9906&filename=AgentLogs.zip", "zipped logs");
            // The stored file must hold the request body unchanged.
            assertEquals("zipped logs", Files.readString(stored.toPath()));
        } finally {
            Files.deleteIfExists(stored.toPath());
        }
    }

    @Test
    void enrollmentDiscoveryIsRedirectedToTheEnrollmentWithTheHexEncodedQuery() throws Exception {
        // The query is hex-encoded into one path segment after discover; the redirect must carry
        // it decoded after the enroll path.
        String hex = org.apache.commons.codec.binary.Hex.encodeHexString("templateToken=t1&encapiKey=k1".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        HttpResponse<String> response = post("/MDMEnrollmentRedirectionServlet/discover/" + hex, "");
        // HttpClient follows no redirects by default, so the 307 and its Location header are seen
        // as the server sent them.
        assertEquals(307, response.statusCode());
        assertEquals("/mdm/client/v1/enroll?templateToken=t1&encapiKey=k1", response.headers().firstValue("Location").orElse(null));
    }

    @Test
    void enrollmentDiscoveryWithoutItsEncodedQueryIsRefused() throws Exception {
        // Without the hex segment the request is refused with 403.
        assertEquals(403, post("/MDMEnrollmentRedirectionServlet/discover", "").statusCode());
    }

    @Test
    void customScriptLogIsExtractedAndRecordedForTheComputer() throws Exception {
        // Deletes leftovers for 9908, child rows first, then seeds collection 9908 and its link to
        // config data 9908.
        run("DELETE FROM ScriptConfigLogs WHERE CONFIG_DATA_ID = 9908", "DELETE FROM CfgDataToCollection WHERE CONFIG_DATA_ID = 9908",
                "DELETE FROM Collection WHERE COLLECTION_ID = 9908", "INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, PLATFORM_ID) VALUES (9908, 'script', 2)",
                "INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (9908, 9908)");
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        // The zip stream is closed before toByteArray is called, so the archive is complete when
        // its bytes are hashed and sent.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            // The log travels as one zip entry; its text is what the stored log file must contain.
            out.putNextEntry(new java.util.zip.ZipEntry("dcCustomScriptStream.log"));
            out.write("script ran".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // The SHA-256 of the exact zip bytes goes into checkSumValue; the same array is sent as
        // the body, so the two agree.
        String checksum = org.apache.commons.codec.digest.DigestUtils.sha256Hex(zip.toByteArray());
        File collectionDir = new File("home/webapps/DesktopCentral/server-data/1/cfg/scriptlog/9908");
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/FileUploadServlet?action=scriptLog&customerId=1"
                    + "&configDataID=9908&appliedTime=1700000000000&statusFlag=fileSizeMatched&resourceId=9901&name=pc1&domainName=corp&resType=1&checkSumValue=" + checksum))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(zip.toByteArray())).build();
            // The response is not checked; the ScriptConfigLogs row and the file it points to are
            // the evidence.
            HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            String logPath = (String) one("SELECT SCRIPT_LOG_PATH FROM ScriptConfigLogs WHERE CONFIG_DATA_ID = 9908 AND RESOURCE_ID = 9901");
            assertEquals("script ran", Files.readString(new File(logPath).toPath()));
        } finally {
            // Removes the collection's folder under server-data whether or not the asserts passed.
            org.apache.commons.io.FileUtils.deleteDirectory(collectionDir);
        }
    }

    @Test
    void solarisAgentGetsTheKeyStoredForItsComputer() throws Exception {
        // No resource id is sent; the ResourceID in the answer is what the stored key is looked up
        // by.
        HttpResponse<String> response = post("/SolarisStatusUpdateServlet", "{\"ComputerName\":\"sol1\",\"DomainName\":\"corp\",\"CustomerId\":1}");
        assertEquals(200, response.statusCode());
        org.json.JSONObject keys = new org.json.JSONObject(response.body());
        // The token returned must equal the UNIX_KEY stored for that ResourceID.
        assertEquals(keys.getString("encryptDecryptToken"), one("SELECT UNIX_KEY FROM ResourceUNIXKeyMapping WHERE RESOURCE_ID = " + keys.getLong("ResourceID")));
    }

    @Test
    void solarisAgentGetsItsKeyWhileNoAgentAuthTokenIsStored() throws Exception {
        // With the stored agent auth keys removed, the servlet must still answer 200 with a key.
        run("DELETE FROM SecurityParams WHERE PARAM_NAME IN ('auth_token', 'dynamic_key')");
        try {
            HttpResponse<String> response = post("/SolarisStatusUpdateServlet", "{\"ComputerName\":\"sol3\",\"DomainName\":\"corp\",\"CustomerId\":1}");
            assertEquals(200, response.statusCode(), response.body());
            org.json.JSONObject keys = new org.json.JSONObject(response.body());
            assertEquals(keys.getString("encryptDecryptToken"), one("SELECT UNIX_KEY FROM ResourceUNIXKeyMapping WHERE RESOURCE_ID = ?", keys.getLong("ResourceID")));
        } finally {
            // Makes the agent auth keys again so later tests on this server have them.
            new com.me.galderel.server.service.DCServiceHandler().handleAgentAuthentication();
        }
    }

    @Test
    void solarisAgentAuthTokenMadeWhileVerifyingIsOnIsStored() throws Exception {
        java.nio.file.Path webSettings = java.nio.file.Path.of("home", "conf", "websettings.conf");
        // The file's exact bytes are kept so finally can write them back unchanged.
        byte[] settings = Files.readAllBytes(webSettings);
        run("DELETE FROM SecurityParams WHERE PARAM_NAME IN ('auth_token', 'dynamic_key')");
        try {
            // Appends the two verify settings to the original text; the post must then leave both
            // auth_token and dynamic_key stored.
            Files.writeString(webSettings, new String(settings) + "\nenable.auth.verify=true\nenable.single.auth.verify=true\n");
            HttpResponse<String> response = post("/SolarisStatusUpdateServlet", "{\"ComputerName\":\"sol4\",\"DomainName\":\"corp\",\"CustomerId\":1}");
            assertEquals(200, response.statusCode(), response.body());
            assertNotNull(one("SELECT PARAM_VALUE FROM SecurityParams WHERE PARAM_NAME = 'auth_token'"));
            assertNotNull(one("SELECT PARAM_VALUE FROM SecurityParams WHERE PARAM_NAME = 'dynamic_key'"));
        } finally {
            // The file is restored first and the keys made again after, so the regeneration runs
            // under the original settings.
            Files.write(webSettings, settings);
            new com.me.galderel.server.service.DCServiceHandler().handleAgentAuthentication();
        }
    }

    @Test
    void solarisAgentRenewsItsCertificateWithRequestsEncryptedByItsKey() throws Exception {
        org.json.JSONObject keys = new org.json.JSONObject(post("/SolarisStatusUpdateServlet", "{\"ComputerName\":\"sol2\",\"DomainName\":\"corp\",\"CustomerId\":1}").body());
        long resourceId = keys.getLong("ResourceID");
        com.me.dc.solaris.agent.crypto.UnixEnDecryptAES256Impl aes = new com.me.dc.solaris.agent.crypto.UnixEnDecryptAES256Impl();
        // The dynamic key in the answer is decrypted first with the one-argument decrypt, and the
        // result decrypts the token; requests and answers below are encrypted with that token.
        String token = aes.decrypt(keys.getString("encryptDecryptToken"), aes.decrypt(keys.getString("encryptDecryptDynaKey")));
        // A placeholder certificate row with IS_DS FALSE is seeded, so the final assert passes
        // only once the stored certificate equals the one the renewal returns.
        run("DELETE FROM ClientCertificateDetails WHERE RESOURCE_ID = " + resourceId,
                "INSERT INTO ClientCertificateDetails (RESOURCE_ID, IS_DS, CERTIFICATE) VALUES (" + resourceId + ", FALSE, 'expiring')");
        // A 2048-bit RSA pair backs a CSR for CN=sol2, signed with SHA256withRSA by its own
        // private key and written out as PEM.
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.KeyPair keyPair = generator.generateKeyPair();
        org.bouncycastle.pkcs.PKCS10CertificationRequest csr = new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder(
                new org.bouncycastle.asn1.x500.X500Name("CN=sol2"), keyPair.getPublic())
                .build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        java.io.StringWriter pem = new java.io.StringWriter();
        try (org.bouncycastle.openssl.jcajce.JcaPEMWriter writer = new org.bouncycastle.openssl.jcajce.JcaPEMWriter(pem)) {
            writer.writeObject(csr);
        }
        // The CSR goes as the JSON field CSR, encrypted with the token; the resource id travels in
        // the query.
        HttpResponse<String> response = post("/SolarisCertRenewalServlet?ResourceID=" + resourceId, aes.encrypt(new org.json.JSONObject().put("CSR", pem.toString()).toString(), token));
        // The answer is decrypted with the same token, and its ClientCertificate must match the
        // stored row.
        String certificate = new org.json.JSONObject(aes.decrypt(response.body(), token)).getString("ClientCertificate");
        assertEquals(certificate, one("SELECT CERTIFICATE FROM ClientCertificateDetails WHERE RESOURCE_ID = " + resourceId + " AND IS_DS = FALSE"));
    }

    @Test
    void redhatComputerSubscribedThroughRhuiIsRecorded() throws Exception {
        run("DELETE FROM RHUISubscriptionInNw WHERE RESOURCE_ID = 9909");
        // Posts for resource 9909 after its row was deleted; OS_EDITION server must come back
        // stored under customer 1.
        post("/RedhatStatusServlet?actionToCall=updateRHUISubscription&ResourceID=9909&customerId=1",
                agentParams("CUSTOMER_ID", "1", "OS_EDITION", "server"));
        assertEquals("server", one("SELECT OS_EDITION FROM RHUISubscriptionInNw WHERE RESOURCE_ID = 9909 AND CUSTOMER_ID = 1"));
    }
}
