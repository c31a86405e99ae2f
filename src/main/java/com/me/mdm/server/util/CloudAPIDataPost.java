package com.me.mdm.server.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * One request of the server to a cloud service over HTTPS: a GET of data, or a POST of JSON data whose named
 * value goes encrypted (the product's crypto). After the call, status holds the HTTP status (null when no
 * answer came) and response the answer's body.
 */
public class CloudAPIDataPost {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private static final int TIMEOUT_MILLIS = 60000;

    public Integer status = null;

    public String response = null;

    public void getDataFromCloud(String url) {
        send(url, "GET", null);
    }

    /** Posts the JSON with the value under encryptKey encrypted. */
    public void encryptAndPostDataToCloud(String url, JSONObject data, String encryptKey) {
        JSONObject body = new JSONObject(data.toString());
        if (encryptKey != null && body.has(encryptKey)) {
            body.put(encryptKey, ApiFactoryProvider.getCryptoAPI().encrypt(String.valueOf(body.get(encryptKey))));
        }
        send(url, "POST", body.toString());
    }

    private void send(String url, String method, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            this.status = connection.getResponseCode();
            InputStream in = this.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    stream.transferTo(content);
                    this.response = content.toString(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Request to " + url + " failed", ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
