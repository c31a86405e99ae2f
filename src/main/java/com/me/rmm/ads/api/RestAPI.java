package com.me.rmm.ads.api;

import com.adventnet.persistence.Row;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Calls a registered REST API of the RMM server (see RestAPIUtil) with the request parameters, as a
 * JSON body or as form parameters, and the given headers; either waiting for the answer or on a
 * thread of its own.
 */
public class RestAPI {

    private static final Logger LOGGER = Logger.getLogger("RMMLogger");

    /**
     * Sends the request. With jsonBody the parameters go as one JSON object, else URL-encoded. With
     * async the call runs on its own thread and null is returned; else the answer's body is returned.
     * Fails when the API is not registered for the product or the server answers with an error.
     */
    public String execute(Long productId, Long apiId, Properties reqParams, Properties headers, boolean jsonBody, boolean async) throws Exception {
        Row api = apiId == null ? null : RestAPIUtil.getAPIDetails(apiId);
        if (api == null || !productId.equals(api.get("PRODUCT_ID"))) {
            throw new IllegalArgumentException("No REST API " + apiId + " is registered for the product " + productId);
        }
        String url = (String) api.get("API_URL");
        String method = api.get("HTTP_METHOD") == null ? "POST" : ((String) api.get("HTTP_METHOD")).toUpperCase();
        if (async) {
            new Thread(() -> {
                try {
                    send(url, method, reqParams, headers, jsonBody);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while calling the REST API " + url, ex);
                }
            }, "RestAPI-" + apiId).start();
            return null;
        }
        return send(url, method, reqParams, headers, jsonBody);
    }

    private String send(String url, String method, Properties reqParams, Properties headers, boolean jsonBody) throws IOException {
        String body;
        if (jsonBody) {
            body = new JSONObject(reqParams == null ? new Properties() : reqParams).toString();
        } else {
            StringBuilder form = new StringBuilder();
            if (reqParams != null) {
                for (Map.Entry<Object, Object> param : reqParams.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
            }
            body = form.toString();
        }
        boolean withBody = !"GET".equals(method) && !"DELETE".equals(method);
        if (!withBody && !body.isEmpty() && !jsonBody) {
            url = url + (url.contains("?") ? "&" : "?") + body;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", jsonBody ? "application/json" : "application/x-www-form-urlencoded");
            if (headers != null) {
                for (String name : headers.stringPropertyNames()) {
                    connection.setRequestProperty(name, headers.getProperty(name));
                }
            }
            if (withBody) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String answer = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 400) {
                throw new IOException("REST API " + url + " answered " + status + ": " + answer);
            }
            LOGGER.log(Level.FINE, "REST API {0} answered {1}", new Object[]{url, status});
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
