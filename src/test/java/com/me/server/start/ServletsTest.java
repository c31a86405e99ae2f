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

/** Servlets of the agents and the console, one job each, through the started server. */
class ServletsTest {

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

    @Test
    void nativeComponentPackageIsStoredAwaitingDownload() throws Exception {
        AgentServletsTest.run("DELETE FROM NativeComponentPackageDownloadStatus WHERE PACKAGE_ID IN (SELECT PACKAGE_ID FROM NativeComponentPackageInfo WHERE PACKAGE_NAME = 'vcredist-test')",
                "DELETE FROM NativeComponentPackageInfo WHERE PACKAGE_NAME = 'vcredist-test'");
        assertEquals(200, post("/NativeComponentServlet?actionToCall=agent-dependencies", "<DATA><NativeComponentPackageInfo PACKAGE_NAME=\"vcredist-test\""
                + " URL=\"http://127.0.0.1/vc.exe\" SIZE=\"1024\" FLAVOR_ID=\"1\" CHECKSUM=\"abc\" CHECKSUM_TYPE=\"sha256\"/></DATA>").statusCode());
        assertEquals(224, ((Number) AgentServletsTest.one("SELECT s.STATUS_ID FROM NativeComponentPackageDownloadStatus s JOIN NativeComponentPackageInfo p"
                + " ON p.PACKAGE_ID = s.PACKAGE_ID WHERE p.PACKAGE_NAME = 'vcredist-test'")).intValue());
    }

    @Test
    void proofingToolsTheAgentReportsAreChosenWhenKnown() throws Exception {
        AgentServletsTest.run("DELETE FROM O365CTRProofingTools WHERE PROOFING_LANGUAGE_ID IN (99033, 99036)",
                "DELETE FROM O365ProofingLanguages WHERE PROOFING_LANGUAGE_ID = 99033",
                "INSERT INTO O365ProofingLanguages (PROOFING_LANGUAGE_ID, ABBREVIATION) VALUES (99033, 'en-us')");
        post("/ProofingToolServlet?actionToCall=proofingToolUpdate", AgentServletsTest.agentParams("OFFICE_PROOFING_TOOL_ID", "99033,99036"));
        assertEquals(0L, AgentServletsTest.one("SELECT COUNT(*) FROM O365CTRProofingTools WHERE PROOFING_LANGUAGE_ID IN (99033, 99036)"));
        post("/ProofingToolServlet?actionToCall=proofingToolUpdate", AgentServletsTest.agentParams("OFFICE_PROOFING_TOOL_ID", "99033"));
        assertEquals(1L, AgentServletsTest.one("SELECT COUNT(*) FROM O365CTRProofingTools WHERE PROOFING_LANGUAGE_ID = 99033"));
    }
}
