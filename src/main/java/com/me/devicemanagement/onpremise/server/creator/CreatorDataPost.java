/*
 * Sends JSON records by HTTP POST to a form service and parses the JSON it answers with.
 * getProxyProps asks the server settings for the proxy that applies to a URL. getCreatorResponse
 * turns those properties into a Proxy through toProxy, writes the body, and reads the answer
 * through read on both success and error statuses. Each failure is logged and reported as null or
 * an empty Properties rather than thrown.
 */
package com.me.devicemanagement.onpremise.server.creator;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Posts records to the online forms the server reports to (a JSON body such as {"data": {...}}),
 * through the server's proxy where one is set, and reads the form service's JSON answer.
 */
public class CreatorDataPost {

    private static final Logger LOGGER = Logger.getLogger(CreatorDataPost.class.getName());
    /**
     * Used for both the connect timeout and the read timeout, so each step can wait up to 60
     * seconds.
     */
    private static final int TIMEOUT_MS = 60000;

    /**
     * The proxy settings (proxyHost, proxyPort, proxyUser, proxyPass) that apply to the URL; empty when
     * none is set or they cannot be read.
     */
    public static Properties getProxyProps(String url) {
        try {
            // The general proxy configuration is read first and passed to the lookup for this URL,
            // as an empty set when none exists.
            Properties proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
            Properties forUrl = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration(url, proxyDetails == null ? new Properties() : proxyDetails);
            return forUrl == null ? new Properties() : forUrl;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the proxy settings for " + url, ex);
            return new Properties();
        }
    }

    /**
     * Posts the data as JSON to the URL, through the proxy when proxyDetails names a host; the JSON the
     * service answers with, or null when the post fails or the answer is not JSON.
     */
    public static JSONObject getCreatorResponse(String url, Properties proxyDetails, JSONObject data) {
        HttpURLConnection connection = null;
        try {
            Proxy proxy = toProxy(proxyDetails);
            // Without a proxy host, openConnection uses the JVM's default proxy selection.
            connection = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            // Closing the stream completes the request body before the response code is asked for.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so the service's error
            // JSON can still be returned to the caller.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = read(in);
            LOGGER.log(Level.INFO, "Form service answered {0} for {1}", new Object[]{status, connection.getURL().getHost()});
            // Only a JSON object is parsed; an empty body, a JSON array or plain text gives null.
            return body.trim().startsWith("{") ? new JSONObject(body) : null;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot post the data to the form service", ex);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including failures, to release the connection.
                connection.disconnect();
            }
        }
    }

    private static Proxy toProxy(Properties proxyDetails) {
        // Without proxyHost the connection is direct, whatever else the properties hold.
        if (proxyDetails == null || proxyDetails.getProperty("proxyHost") == null) {
            return null;
        }
        String user = proxyDetails.getProperty("proxyUser");
        String password = proxyDetails.getProperty("proxyPass");
        if (user != null) {
            // Authenticator.setDefault replaces the JVM-wide default, so these credentials stay in
            // place for later connections after this post. The authenticator answers only proxy
            // challenges and gives null to servers.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY
                            ? new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray()) : null;
                }
            });
        }
        // The port defaults to 80 and is trimmed first; text that is not a number throws, and
        // getCreatorResponse catches that and answers null.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyDetails.getProperty("proxyHost"),
                Integer.parseInt(proxyDetails.getProperty("proxyPort", "80").trim())));
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            // A missing error stream reads as empty text, which the caller then treats as an
            // answer that is not JSON.
            return "";
        }
        // The try-with-resources block closes the stream once it has been read to the end.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
