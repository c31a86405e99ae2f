package com.me.server.start;

import com.adventnet.db.api.RelationalAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

/** Posts as the agents send them to a started server, and the rows their processors store. */
final class AgentQueueAgent {

    private AgentQueueAgent() {
    }

    /** The status of the post; compressed as the agents compress (Base64 of the deflated body, with Compression: yes). */
    static int post(ServerStart server, String pathAndQuery, String contentType, String body, boolean compressed) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + pathAndQuery))
                .header("Content-Type", contentType);
        if (compressed) {
            body = Base64.getEncoder().encodeToString(deflated(body));
            request.header("Compression", "yes");
        }
        return HttpClient.newHttpClient().send(request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /** The body deflated as the agents deflate it. */
    static byte[] deflated(String body) throws IOException {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return deflated.toByteArray();
    }

    static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    static void sql(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.update(c, sql, values);
        }
    }

    /** The number the query gives once the queue has processed the post (waits up to 20 s for the expected one). */
    static long awaited(long expected, String sql, Object... values) throws Exception {
        long value = id(sql, values);
        for (int i = 0; i < 200 && value != expected; i++) {
            Thread.sleep(100);
            value = id(sql, values);
        }
        return value;
    }

    /** A managed computer of the default customer (1), known by its name, domain "agentq" and unique value. */
    static long computer(String name) throws Exception {
        long resourceId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME, UNIQUE_VALUE) VALUES (?, 1, 1, 'agentq', ?) RETURNING RESOURCE_ID",
                name, "u-" + name);
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?)", resourceId, name);
        return resourceId;
    }
}
