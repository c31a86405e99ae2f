package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start brought up on a free loopback port, answering over HTTP. */
class ServerStartTest {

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

    static HttpResponse<String> get(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void remoteViewerOpensThePageOfTheAgentsPlatform() throws Exception {
        HttpResponse<String> windows = get("/RDSActionServlet?osName=Windows%2010");
        assertEquals(200, windows.statusCode());
        assertTrue(windows.body().contains("data-viewer=\"html5_viewer\""), windows.body());
        assertTrue(get("/RDSActionServlet?osName=Ubuntu").body().contains("data-viewer=\"html5_viewer_new\""));
    }
}
