package com.me.devicemanagement.onpremise.server.mesolutions.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connections to the help desk and asset servers the product is integrated with. Each server is
 * configured in ApplnServerSettings under its application name (HelpDesk, AssetExplorer,
 * PrivilegedAccessManagement, ...): protocol, server, port and the authentication key sent as the
 * authtoken header. Paths given to the connection methods are relative to the help desk server.
 */
public class SDPNotificationUtil {

    private static final Logger LOGGER = Logger.getLogger("SDPIntegrationLog");
    private static final int TIMEOUT_MILLIS = 30000;

    private static Row getServerSettings(String appName) throws Exception {
        DataObject dobj = SyMUtil.getPersistence().get("ApplnServerSettings", new Criteria(Column.getColumn("ApplnServerSettings", "APPNAME"), appName, QueryConstants.EQUAL));
        return dobj == null || dobj.isEmpty() ? null : dobj.getFirstRow("ApplnServerSettings");
    }

    /** protocol://server:port of the application's server; null when it is not configured. */
    public static String getApplicationServerURL(String appName) throws Exception {
        Row row = getServerSettings(appName);
        if (row == null || row.get("SERVER") == null) {
            return null;
        }
        String protocol = row.get("PROTOCOL") == null ? "https" : (String) row.get("PROTOCOL");
        return protocol + "://" + row.get("SERVER") + (row.get("PORT") == null ? "" : ":" + row.get("PORT"));
    }

    public static String getServiceDeskBaseURL() throws Exception {
        return getApplicationServerURL("HelpDesk");
    }

    public static String getAssetExplorerBaseURL() throws Exception {
        return getApplicationServerURL("AssetExplorer");
    }

    /** A connection to the path on the help desk server; POST when it is for a data post. */
    public static URLConnection createSDPURLConnection(String path, String contentType, boolean doInput, boolean doOutput, boolean isItForDataPost) throws IOException {
        String baseURL;
        String authKey;
        try {
            baseURL = getServiceDeskBaseURL();
            Row row = getServerSettings("HelpDesk");
            authKey = row == null ? null : (String) row.get("AUTHENDICATION_KEY");
        } catch (Exception e) {
            throw new IOException("The help desk server settings cannot be read", e);
        }
        if (baseURL == null) {
            throw new IOException("No help desk server is configured");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(baseURL + path).openConnection(Proxy.NO_PROXY);
        conn.setRequestMethod(isItForDataPost ? "POST" : "GET");
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        if (authKey != null) {
            conn.setRequestProperty("authtoken", authKey);
        }
        conn.setRequestProperty("User-Agent", "Desktopcentral");
        conn.setDoInput(doInput);
        conn.setDoOutput(doOutput);
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        return conn;
    }

    /** Calls the path on the help desk server with the method and answers its response body; null on failure. */
    public static String createSDPUrlConnection(String path, String method) {
        try {
            HttpURLConnection conn = (HttpURLConnection) createSDPURLConnection(path, null, true, false, false);
            conn.setRequestMethod(method);
            int status = conn.getResponseCode();
            try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Call to the help desk server failed: " + path, e);
            return null;
        }
    }
}
