/*
 * Keeps a small JSON record of database corruption that PostgreSQL error messages reveal.
 * checkForCorruption sorts each message into a kind by pattern, loads the record (an unreadable or
 * badly shaped file counts as empty) and writes it back with the new entry.
 * clearIndexCorruptionProps loads the same record, drops the index kinds and rewrites it. Both
 * public methods are synchronized on the instance, so callers that share getInstance never
 * interleave their read-change-write of the file.
 */
package com.me.devicemanagement.onpremise.server.troubleshooter.postgres;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Notes the corruption that PostgreSQL's errors tell of, in logs/corruptionInfo.json under the server home
 * ("current": one entry a kind, with its id, the error and when it was seen): id 1 for a corrupt index, which
 * the maintenance run rebuilds, id 2 for a corrupt table page, which only a backup mends.
 */
public class PostgresCorruptionDetectionUtil {
    private static final Logger LOGGER = Logger.getLogger(PostgresCorruptionDetectionUtil.class.getName());
    public static final int INDEX_CORRUPTION = 1;
    public static final int PAGE_CORRUPTION = 2;
    /** Another kind of index corruption the home page counts with INDEX_CORRUPTION. */
    public static final int INDEX_CORRUPTION_OTHER = 8;
    /**
     * Tried before PAGE_ERRORS, so a message matching both patterns counts as index corruption;
     * for example, index "a_idx" contains corrupted page gives INDEX_CORRUPTION.
     */
    private static final Pattern INDEX_ERRORS = Pattern.compile(
            "index \".*\" contains (unexpected zero page|corrupted page)|right sibling's left-link doesn't match|index \".*\" is not a btree",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PAGE_ERRORS = Pattern.compile(
            "invalid page in block|could not read block|missing chunk number|invalid memory alloc request size|unexpected chunk number",
            Pattern.CASE_INSENSITIVE);
    /**
     * Created lazily by getInstance, which is synchronized so that only one instance is ever made.
     */
    private static PostgresCorruptionDetectionUtil util = null;

    public static synchronized PostgresCorruptionDetectionUtil getInstance() {
        if (util == null) {
            util = new PostgresCorruptionDetectionUtil();
        }
        return util;
    }

    private static File getInfoFile() {
        // Without server.home the file is ./logs/corruptionInfo.json, relative to the working
        // directory.
        return new File(System.getProperty("server.home", "."), "logs" + File.separator + "corruptionInfo.json");
    }

    private static JSONObject read() {
        File file = getInfoFile();
        if (file.isFile()) {
            try (Reader reader = new FileReader(file)) {
                Object parsed = new JSONParser().parse(reader);
                // Anything but an object holding a "current" array falls through to an empty
                // record, which the next write replaces.
                if (parsed instanceof JSONObject && ((JSONObject) parsed).get("current") instanceof JSONArray) {
                    return (JSONObject) parsed;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + file + "; it is written again", ex);
            }
        }
        JSONObject info = new JSONObject();
        info.put("current", new JSONArray());
        return info;
    }

    private static void write(JSONObject info) throws Exception {
        File file = getInfoFile();
        // Creates logs on the first write; FileWriter then truncates the file, so every write
        // replaces the whole record.
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            writer.write(info.toJSONString());
        }
    }

    private static int getId(Object entry) {
        // json-simple parses numbers as Long, so the id goes through its text form; an entry
        // without an id gives "null", and the NumberFormatException reaches the callers' catch
        // blocks.
        return Integer.parseInt(String.valueOf(((JSONObject) entry).get("id")));
    }

    /**
     * Notes the corruption the database error tells of, once a kind; other errors are left alone.
     */
    public synchronized void checkForCorruption(String errorMessage) {
        if (errorMessage == null) {
            return;
        }
        // A message matching neither pattern gives 0, which is never stored.
        int id = INDEX_ERRORS.matcher(errorMessage).find() ? INDEX_CORRUPTION
                : PAGE_ERRORS.matcher(errorMessage).find() ? PAGE_CORRUPTION : 0;
        if (id == 0) {
            return;
        }
        try {
            JSONObject info = read();
            JSONArray current = (JSONArray) info.get("current");
            // One entry per kind: a repeat returns before writing, so the first error text and
            // time are kept.
            for (Object entry : current) {
                if (getId(entry) == id) {
                    return;
                }
            }
            JSONObject entry = new JSONObject();
            entry.put("id", id);
            entry.put("error", errorMessage);
            entry.put("detectedAt", System.currentTimeMillis());
            current.add(entry);
            write(info);
            LOGGER.log(Level.WARNING, "Database corruption noted ({0}): {1}", new Object[]{id, errorMessage});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to note the database corruption", ex);
        }
    }

    /**
     * Forgets the index corruption, once the maintenance run has rebuilt the indexes; page corruption
     * stays noted.
     */
    public synchronized void clearIndexCorruptionProps() {
        try {
            JSONObject info = read();
            // Removing through the iterator is what allows deleting entries while walking the
            // array.
            Iterator<?> entries = ((JSONArray) info.get("current")).iterator();
            boolean removed = false;
            while (entries.hasNext()) {
                int id = getId(entries.next());
                // INDEX_CORRUPTION_OTHER is also removed here, although checkForCorruption only
                // ever stores 1 or 2.
                if (id == INDEX_CORRUPTION || id == INDEX_CORRUPTION_OTHER) {
                    entries.remove();
                    removed = true;
                }
            }
            // When no index entry was found, the file is left untouched.
            if (removed) {
                write(info);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to clear the index corruption", ex);
        }
    }
}
