package com.me.devicemanagement.onpremise.server.webserver.nginx;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.util.NginxServerUtils;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * The connection figures of the nginx that fronts the server, from its status page (nginx's
 * stub_status, at http://127.0.0.1:&lt;nginx.status.port, else http.port of the web settings&gt;
 * &lt;nginx.status.path, else /nginx_status&gt;), and the last figures collected (server parameter
 * NginxStubStatus), kept so the next collection can be compared with them.
 */
public class NginxMonitorUtil {

    private static final String LAST_STATUS_PARAM = "NginxStubStatus";
    private static final int TIMEOUT_MS = 10000;

    /** The current figures; null when nginx does not run or its status page cannot be read. */
    public static NginxStubStatus collectNginxStubStatus() {
        if (NginxServerUtils.getNginxStartTime() == 0L) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            Properties settings = WebServerUtil.getWebServerSettings();
            String port = settings.getProperty("nginx.status.port", settings.getProperty("http.port"));
            String path = settings.getProperty("nginx.status.path", "/nginx_status");
            connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port.trim() + path.trim()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, "nginx status page answered {0}", connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return NginxStubStatus.parseNginxStatusResult(body.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (Exception ex) {
            NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, "Cannot read the nginx status page", ex);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The figures collected last; null when none were kept. */
    public static NginxStubStatus getLastNginxStubStatus() {
        String saved = SyMUtil.getServerParameter(LAST_STATUS_PARAM);
        if (saved == null || saved.trim().isEmpty()) {
            return null;
        }
        try {
            return new NginxStubStatus(new JSONObject(saved));
        } catch (Exception ex) {
            NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, "The kept nginx status is not readable", ex);
            return null;
        }
    }

    /** Keeps the figures as the last collected. */
    public static void setNginxStubStatus(NginxStubStatus status) {
        JSONObject json = new JSONObject();
        json.put("activeConnections", status.getActiveConnections());
        json.put("acceptConnections", status.getAcceptConnections());
        json.put("handledConnections", status.getHandledConnections());
        json.put("readingConnections", status.getReadingConnections());
        json.put("writingConnections", status.getWritingConnections());
        json.put("waitingConnections", status.getWaitingConnections());
        json.put("totalRequests", status.getTotalRequests());
        SyMUtil.updateServerParameter(LAST_STATUS_PARAM, json.toString());
    }
}
