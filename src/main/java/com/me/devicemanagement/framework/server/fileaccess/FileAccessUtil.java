/*
 * Static helpers that read and write properties files, JSON files and plain files. Most paths
 * first go through isPathHasVulnerableChars, and checkPath turns a refused path into an
 * IOException. Every JSON read passes through readText and getFileAsByteArray, which carries that
 * check. addOrUpdateJSON and incrementJSONValue create the file holding an empty object if it is
 * missing, read it, change one key and write the whole text back. Nothing is shared between calls
 * except the logger.
 */
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads and writes of the server's own settings files: properties files and JSON files. Paths that could lead out
 * of the folder they name are refused.
 */
public class FileAccessUtil {

    private static final Logger LOGGER = Logger.getLogger(FileAccessUtil.class.getName());

    /**
     * Whether the path holds what could lead it elsewhere than it reads: a ".." step, or a character no file name
     * holds (&lt; &gt; | " * ? and control characters).
     */
    public static boolean isPathHasVulnerableChars(String path) {
        if (path == null) {
            return false;
        }
        // Splitting on both kinds of slash catches ".." however the path is written, so "a/../b"
        // and "a\..\b" are both refused. "a..b" passes, because only a whole ".." step counts. A
        // null path is not refused here.
        for (String part : path.split("[\\\\/]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        for (char c : path.toCharArray()) {
            // Every character below 0x20 counts, including tab and newline.
            if (c < 0x20 || "<>|\"*?".indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static void checkPath(String path) throws IOException {
        if (isPathHasVulnerableChars(path)) {
            throw new IOException("Path not allowed: " + path);
        }
    }

    public static Properties readProperties(String fileName) throws Exception {
        checkPath(fileName);
        Properties props = new Properties();
        File file = new File(fileName);
        // A missing file gives an empty Properties instead of an error, so keepExisting also works
        // on a new file.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    /**
     * Writes the properties to the file; with keepExisting the values already in the file stay, the given ones
     * added or changed.
     */
    public static void storeProperties(Properties props, String fileName, boolean keepExisting) throws Exception {
        storeProperties(props, fileName, keepExisting, null);
    }

    public static void storeProperties(Properties props, String fileName, boolean keepExisting, String comments) throws Exception {
        checkPath(fileName);
        // Example: the file holds a=1 and b=2, and props holds b=3. With keepExisting the file
        // ends with a=1 and b=3; without it, the file holds only b=3.
        Properties toStore = keepExisting ? readProperties(fileName) : new Properties();
        toStore.putAll(props);
        File file = new File(fileName);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // The whole file is rewritten. Properties.store escapes special characters and writes
            // the comments and the current time as comment lines.
            toStore.store(out, comments);
        }
    }

    public static void writeMapAsPropertiesIntoFile(Map map, String fileName, String comments) throws Exception {
        Properties props = new Properties();
        for (Object key : map.keySet()) {
            // String.valueOf turns a null key or value into the text "null" instead of skipping
            // the entry.
            props.setProperty(String.valueOf(key), String.valueOf(map.get(key)));
        }
        storeProperties(props, fileName, false, comments);
    }

    public static boolean copyFile(String sourcePath, String destPath) {
        try {
            // A refused path raises IOException, which the catch below logs and turns into false,
            // like any other copy failure.
            checkPath(sourcePath);
            checkPath(destPath);
            Path dest = Paths.get(destPath);
            if (dest.getParent() != null) {
                Files.createDirectories(dest.getParent());
            }
            Files.copy(Paths.get(sourcePath), dest, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to copy " + sourcePath + " to " + destPath, ex);
            return false;
        }
    }

    public static boolean deleteFile(String filePath) {
        // A refused path gives false without attempting a delete.
        return filePath != null && !isPathHasVulnerableChars(filePath) && new File(filePath).delete();
    }

    public static boolean doesFileExist(Path path) {
        // No path check applies here, and a null path gives false.
        return path != null && Files.exists(path);
    }

    public static byte[] getFileAsByteArray(String fileName) throws Exception {
        checkPath(fileName);
        return Files.readAllBytes(Paths.get(fileName));
    }

    public static InputStream readFileFromServer(String filePath) throws Exception {
        checkPath(filePath);
        return new FileInputStream(filePath);
    }

    private static String readText(String filePath) throws Exception {
        return new String(getFileAsByteArray(filePath), StandardCharsets.UTF_8);
    }

    /** Writes the text to the file, replacing it; true once written. */
    public static boolean writeDataInFileInServer(String filePath, String data) throws Exception {
        checkPath(filePath);
        Path path = Paths.get(filePath);
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        // Files.write creates or truncates the file and writes the text as UTF-8.
        Files.write(path, data.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    public static JSONObject secureReadJSON(String filePath) throws Exception {
        // The cast throws ClassCastException when the file holds an array or a bare value;
        // secureReadJSONArray below likewise needs an array. These two use json-simple types,
        // while the secureReadJSONFile methods return org.json types.
        return (JSONObject) new JSONParser().parse(readText(filePath));
    }

    public static JSONArray secureReadJSONArray(String filePath) throws Exception {
        return (JSONArray) new JSONParser().parse(readText(filePath));
    }

    public static org.json.JSONObject secureReadJSONFile(File file) throws Exception {
        return new org.json.JSONObject(readText(file.getPath()));
    }

    public static org.json.JSONObject secureReadJSONFile(String filePath) throws Exception {
        return secureReadJSONFile(new File(filePath));
    }

    public static org.json.JSONArray secureReadJSONArrayFile(File file) throws Exception {
        return new org.json.JSONArray(readText(file.getPath()));
    }

    /**
     * Makes the file, holding an empty JSON object, when it is not there.
     */
    public static void createJSONFileIfNotExist(File file) throws Exception {
        // An existing file is left untouched, even if its content is not a JSON object.
        if (!file.exists()) {
            writeDataInFileInServer(file.getPath(), "{}");
        }
    }

    /**
     * Sets the key of the JSON file to the value, making the file where it is missing; a failure is logged.
     */
    public static void addOrUpdateJSON(File file, String key, Object value) {
        addOrUpdateJSON(file.getPath(), key, value);
    }

    public static void addOrUpdateJSON(String filePath, String key, Object value) {
        try {
            // Each call reads and rewrites the whole file. Any failure, including a refused path
            // or a file that is not a JSON object, is only logged, so the caller cannot tell that
            // the call failed.
            createJSONFileIfNotExist(new File(filePath));
            JSONObject json = secureReadJSON(filePath);
            json.put(key, value);
            writeDataInFileInServer(filePath, json.toJSONString());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to set " + key + " in " + filePath, ex);
        }
    }

    /**
     * Adds one to the number under the key of the JSON file (0 when missing).
     */
    public static void incrementJSONValue(String filePath, String key) throws Exception {
        createJSONFileIfNotExist(new File(filePath));
        JSONObject json = secureReadJSON(filePath);
        Object value = json.get(key);
        // A stored 5, as text or as a number, becomes 6 and is saved as a number. A value that is
        // not a whole number throws NumberFormatException, and unlike addOrUpdateJSON, every
        // failure reaches the caller.
        long count = value == null ? 0 : Long.parseLong(value.toString());
        json.put(key, count + 1);
        writeDataInFileInServer(filePath, json.toJSONString());
    }
}
