/*
 * Keeps string-keyed JSON objects in one JSON file under the server home's logs folder. The store
 * and delete methods read the whole file, change one key and write the file back, and both hold
 * the class lock; get reads without the lock. A separate helper normalises a path string and
 * strips the server home prefix from it.
 */
package com.me.devicemanagement.onpremise.server.scalability;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ScalabilityOnPremiseUtil extends ScalabilityUtil {

    private static final Logger scalabilityLogger = getScalabilityLogger();
    private static final Logger scalabilityErrorTracker = getScalabilityErrorTracker();
    public static final String METRACK_JSON = "ScalabilityMETracking.json";
    /**
     * Resolved once when the class loads, so the server home must already be available at that
     * point.
     */
    public static final String METRACK_JSON_FILE_PATH = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "logs" + File.separator + METRACK_JSON;

    /**
     * Reads, changes and rewrites the whole file. It is synchronized so two stores cannot drop
     * each other's keys, and delete takes the same lock, but get does not. An existing key is overwritten.
     * Failures are logged and swallowed, so the caller gets no signal.
     */
    public static synchronized void storeMETrackData(String sMETrackData, JSONObject jsonObjKeyData) {
        try {
            // Starts empty, so a new or blank file produces an object holding only the new key.
            JSONObject jsonObjMETrackData = new JSONObject();
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(METRACK_JSON_FILE_PATH)) {
                ApiFactoryProvider.getFileAccessAPI().createNewFile(METRACK_JSON_FILE_PATH);
            }

            String jsonStrMETrackData = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(METRACK_JSON_FILE_PATH);
            // Content that is not valid JSON makes the constructor throw; the catch below then
            // skips the write, so the file is left as it was.
            if ((jsonStrMETrackData != null) && (!jsonStrMETrackData.equalsIgnoreCase(""))) {
                jsonObjMETrackData = new JSONObject(jsonStrMETrackData);
            }
            jsonObjMETrackData.put(sMETrackData, jsonObjKeyData);
            FileAccessUtil.writeDataInFileInServer(METRACK_JSON_FILE_PATH, jsonObjMETrackData.toString());
        } catch (Exception e) {
            scalabilityLogger.log(Level.WARNING, "Exception while storing metrackdata", e);
        }
    }

    /**
     * Returns the object stored under the key, or null. Null comes back when the file is missing,
     * the file is empty or the key is absent, and also after any exception, so a caller cannot
     * tell a missing entry from a failure. A value that is not a JSON object makes getJSONObject
     * throw, which also ends in null.
     */
    public static JSONObject getMETrackData(String sMETrackKey) {
        JSONObject jsonObjKeyData = null;
        try {
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(METRACK_JSON_FILE_PATH)) {
                String jsonStrMETrackData = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(METRACK_JSON_FILE_PATH);
                if (jsonStrMETrackData != null && !jsonStrMETrackData.isEmpty()) {
                    JSONObject jsonmetreackdataobj = new JSONObject(jsonStrMETrackData);
                    if (jsonmetreackdataobj.has(sMETrackKey)) {
                        jsonObjKeyData = jsonmetreackdataobj.getJSONObject(sMETrackKey);
                    } else {
                        scalabilityLogger.log(Level.INFO, "Empty JSON for : {0}", sMETrackKey);
                    }
                } else {
                    scalabilityLogger.log(Level.INFO, "File empty : {0}", METRACK_JSON);
                }
            } else {
                scalabilityLogger.log(Level.INFO, "File not exist : {0}", METRACK_JSON);
            }
        } catch (Exception e) {
            scalabilityErrorTracker.log(Level.SEVERE, "exception occurred in scalability metracking data: ", e);
        }
        return jsonObjKeyData;
    }

    /**
     * Returns false only when an exception is caught; a missing file, an empty file or an absent
     * key all still return true.
     */
    public static synchronized boolean deleteMETrackData(String sMETrackKey) {
        boolean status = true;
        try {
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(METRACK_JSON_FILE_PATH)) {
                String jsonStrMETrackData = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(METRACK_JSON_FILE_PATH);
                if (jsonStrMETrackData != null && !jsonStrMETrackData.isEmpty()) {
                    JSONObject jsonmetreackdataobj = new JSONObject(jsonStrMETrackData);
                    if (jsonmetreackdataobj.has(sMETrackKey)) {
                        jsonmetreackdataobj.remove(sMETrackKey);
                        // The file is rewritten only when the key existed, so deleting an absent
                        // key leaves the file untouched.
                        FileAccessUtil.writeDataInFileInServer(METRACK_JSON_FILE_PATH, jsonmetreackdataobj.toString());
                        scalabilityLogger.log(Level.INFO, "Deleted METrackKey : {0}", sMETrackKey);
                    } else {
                        scalabilityLogger.log(Level.INFO, "Empty JSON for : {0}", sMETrackKey);
                    }
                } else {
                    scalabilityLogger.log(Level.INFO, "File empty : {0}", METRACK_JSON);
                }
            } else {
                scalabilityLogger.log(Level.INFO, "File not exist : {0}", METRACK_JSON);
            }
        } catch (Exception ex) {
            status = false;
            scalabilityLogger.log(Level.SEVERE, "Exception while deleteMETrackData", ex);
        }
        return status;
    }

    /**
     * Example: "  C:\srv\home\logs   x " with server home C:\srv\home is trimmed, its inner run of
     * spaces becomes one, and its backslashes become slashes, giving "C:/srv/home/logs x".
     * Removing "C:/srv/home" then leaves "/logs x". A null input throws inside the try, and null
     * is returned.
     */
    public static String processStringForDirectoryPath(String resultString) {
        try {
            resultString = resultString
                    .trim()
                    .replaceAll("\\s{2,}", " ")
                    .replace("\\", "/");
            // If this lookup throws, the slash-normalised string is returned with the prefix still
            // in it.
            String serverHomePath = WebServerUtil.getServerHomeCanonicalPath().replace("\\", "/");
            // Removes every occurrence of the home path, not only a leading one.
            resultString = resultString.replace(serverHomePath, "");
        } catch (Exception e) {
            scalabilityLogger.log(Level.WARNING, "Exception in processStringForDirectoryPath: ", e);
        }
        return resultString;
    }

}
