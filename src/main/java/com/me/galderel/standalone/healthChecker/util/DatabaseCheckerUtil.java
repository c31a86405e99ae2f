package com.me.galderel.standalone.healthChecker.util;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Tells whether the product database is corrupted, from the corruption noted in
 * logs/corruptionInfo.json under the server home (the "current" entries, one a kind).
 */
public class DatabaseCheckerUtil {

    private static final Logger LOGGER = Logger.getLogger(DatabaseCheckerUtil.class.getName());

    private DatabaseCheckerUtil() {
    }

    /** True when corruption of an index or of a table page is noted; false when none is, or the notes can't be read. */
    public static boolean isDbCorrupted() {
        File file = new File(System.getProperty("server.home", "."), "logs" + File.separator + "corruptionInfo.json");
        if (!file.isFile()) {
            return false;
        }
        try (Reader reader = new FileReader(file)) {
            Object parsed = new JSONParser().parse(reader);
            Object current = parsed instanceof JSONObject ? ((JSONObject) parsed).get("current") : null;
            boolean corrupted = false;
            if (current instanceof JSONArray) {
                for (Object entry : (JSONArray) current) {
                    Object id = entry instanceof JSONObject ? ((JSONObject) entry).get("id") : null;
                    String kind = String.valueOf(id);
                    if ("1".equals(kind) || "8".equals(kind) || "2".equals(kind)) {
                        corrupted = true;
                        break;
                    }
                }
            }
            LOGGER.log(Level.INFO, "Database corruption noted in {0}: {1}", new Object[]{file, corrupted});
            return corrupted;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            return false;
        }
    }
}
