// Stand-in for the maker's persistence framework (start-up settings of the persistence layer); no registry serves it.
package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The persistence layer's settings: ${server.home}/conf/persistence.conf (key=value; DBName
 * defaults to the database kind of the connection URL, e.g. "postgres"), and whether this start
 * found an empty database (set by the start-up that applies the schema).
 */
public class PersistenceInitializer {
    private static volatile boolean coldStart;

    private PersistenceInitializer() {
    }

    private static String confFolder() {
        return System.getProperty("server.home", "home") + File.separator + "conf";
    }

    public static String getDBParamsFilePath() {
        return confFolder() + File.separator + "database_params.conf";
    }

    public static Properties getDBProps(String path) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        }
        return p;
    }

    /** The setting, or null when it is not set. */
    public static String getConfigurationValue(String key) {
        Properties p = new Properties();
        File f = new File(confFolder(), "persistence.conf");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                return null;
            }
        }
        String v = p.getProperty(key);
        if (v == null && "DBName".equals(key)) {
            try {
                String url = getDBProps(getDBParamsFilePath()).getProperty("url", "");
                v = url.startsWith("jdbc:postgresql:") ? "postgres" : url.replaceFirst("^jdbc:([^:]+):.*$", "$1");
            } catch (IOException e) {
                return null;
            }
        }
        return v == null ? null : v.trim();
    }

    public static boolean isColdStart() {
        return coldStart;
    }

    /** Called by the start-up: true when it found the database without the product's tables. */
    public static void setColdStart(boolean cold) {
        coldStart = cold;
    }
}
