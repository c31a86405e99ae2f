package com.me.mdm.server.windows.notification;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Windows push notification service (WNS) as this server reaches it.
 */
public class WNSImpl {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /** Where WNS hands out the access tokens pushes are sent with. */
    static final String AUTHENTICATION_URI = "https://login.live.com/accesstoken.srf";

    private static final int TIMEOUT_MILLIS = 15000;

    private static WNSImpl instance = null;

    public static synchronized WNSImpl getInstance() {
        if (instance == null) {
            instance = new WNSImpl();
        }
        return instance;
    }

    /** True when the WNS authentication address answers over HTTPS (with any HTTP status). */
    public Boolean isWnsReachable() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AUTHENTICATION_URI).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            LOGGER.log(Level.FINE, "WNS answered {0}", status);
            return Boolean.TRUE;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "WNS is not reachable: {0}", ex.getMessage());
            return Boolean.FALSE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
