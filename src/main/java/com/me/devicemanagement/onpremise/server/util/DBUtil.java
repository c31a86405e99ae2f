package com.me.devicemanagement.onpremise.server.util;

import java.net.InetAddress;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's database helpers with what the on-premise server adds: where its database runs and
 * whether it answers.
 */
public class DBUtil extends com.me.devicemanagement.framework.server.util.DBUtil {
    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

    public static boolean isMSSQL() {
        return "mssql".equalsIgnoreCase(getActiveDBName());
    }

    /**
     * The host of the database's connection URL; null when the URL names none.
     */
    static String getDBHost(String url) {
        if (url == null || !url.startsWith("jdbc:")) {
            return null;
        }
        String rest = url.substring("jdbc:".length());
        if (rest.startsWith("sqlserver:") && !rest.startsWith("sqlserver://")) {
            return null;
        }
        try {
            return URI.create(rest.replace(";", "/")).getHost();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Whether the database runs on another machine than the server.
     */
    public static boolean isRemoteDB() {
        String host = getDBHost(getDBServerProperties().getProperty("url"));
        if (host == null || host.equalsIgnoreCase("localhost")) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            return !(address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || address.equals(InetAddress.getLocalHost()));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Unable to resolve the database host " + host, ex);
            return true;
        }
    }

    /**
     * Whether the database answers: a connection with the server's settings opens and is valid.
     */
    public static boolean checkDBStatus() {
        Properties props = getDBServerProperties();
        String url = props.getProperty("url");
        if (url == null) {
            return false;
        }
        try (Connection connection = DriverManager.getConnection(url, props.getProperty("username"), props.getProperty("password", ""))) {
            return connection.isValid(10);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "The database does not answer", ex);
            return false;
        }
    }
}
