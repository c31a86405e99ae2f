/*
 * Sends a GET through ServiceNowRequestPost to an HTTP server started on the loopback address and
 * checks the reply it returns. The test answers one path with status 200 and a fixed JSON body,
 * stores the server's address in the cache through ServiceNowUtil, connects, and stops the server
 * in a finally block.
 */
package com.adventnet.sym.server.integration.servicenow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.server.start.ServerStart;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * A request to the ServiceNow instance, answered by a stand-in of the instance on this machine.
 */
class ServiceNowRequestPostTest {

    @Test
    void aGetAnsweredWithOkIsASuccess() throws Exception {
        // The schema is applied before ServiceNowUtil is used.
        ServerStart.applySchema(new File("home"));
        byte[] body = "{\"result\":\"true\"}".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer instance = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        instance.createContext("/api/x_manen_sgec/software_usage/isSAMEnabled", exchange -> {
            // The content length equals the body length so the client reads the whole body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        instance.start();
        try {
            // The base URL carries the chosen port; the second argument is an encoded credential
            // string.
            HashMap<String, String> serverDetails = ServiceNowUtil.getInstance().setServerDetailsInCache("http://127.0.0.1:" + instance.getAddress().getPort(), "dXNlcjpwdw==");
            // No request body is sent with the GET.
            String response = ServiceNowRequestPost.getInstance().connectToDataSource(serverDetails, "/api/x_manen_sgec/software_usage/isSAMEnabled", null, "GET");
            // A 200 reply comes back as "Success " followed by the body unchanged.
            assertEquals("Success {\"result\":\"true\"}", response);
        } finally {
            // Stops the server with no delay for open exchanges.
            instance.stop(0);
        }
    }
}
