/*
 * Maintains a JSON document of request-throttling rules. updateRuleInJson builds a candidate rule
 * from string parameters and validates it. It stores the rule under a fixed key for the agent,
 * global and mdm-agent types, or in a "dynamic-urls" array keyed by url and method. It replaces an
 * existing rule only when the new one allows a higher rate per second. deleteRuleInJson removes a
 * dynamic-url entry, while readRuleInJson and writeRuleInJson load and save the document at a file
 * path, so callers read, then update or delete, then write. Failures are logged and swallowed: the
 * read returns null, and update and delete return the document as it stands.
 */
package com.me.ems.onpremise.security.waf;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.FileWriter;
import java.security.InvalidParameterException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThrottleUtils {

    private static final Logger logger = Logger.getLogger("SecurityFilter");

    /**
     * Treats the last character as the unit, case-insensitively, so "90s" gives 90, "2H" gives
     * 7200 and "1d" gives 86400, while a bare number like "5" gives 300. An empty string fails at
     * charAt, and a non-numeric amount throws NumberFormatException.
     */
    private static int getDurationInSeconds(final String duration) {
        final int timeUnitIndex = duration.length() - 1;
        final char timeUnit = duration.toLowerCase().charAt(timeUnitIndex);
        if (timeUnit >= '0' && timeUnit <= '9') {
            // A duration without a unit is taken as minutes
            return Integer.parseInt(duration) * 60;
        } else {
            final int timeDuration = Integer.parseInt(duration.substring(0, timeUnitIndex));
            switch (timeUnit) {
                case 's':
                    return timeDuration;
                case 'm':
                    return timeDuration * 60;
                case 'h':
                    return timeDuration * 60 * 60;
                case 'd':
                    return timeDuration * 60 * 60 * 24;
                default:
                    throw new InvalidParameterException("INVALID_TIME_UNIT_EXCEPTION- Unit must be 'S' 'M' 'H' 'D' with the duration");
            }
        }
    }

    /**
     * Returns null when threshold or duration is missing, when urlType is null, when global or
     * dynamic-url-ui lacks a lock period, or when either dynamic type lacks a url or method. Any
     * other urlType, such as agent, gets only threshold and duration. All values are stored as the
     * given strings.
     */
    private static JSONObject constructNewThrottleJson(final String url, final String method, final String threshold, final String duration, final String lockPeriod, final String urlType) {
        try {
            boolean isValidJson = false;
            isValidJson = (threshold != null && !threshold.isEmpty()) && (duration != null && !duration.isEmpty());
            logger.log(Level.INFO, "updateRuleInJson method invoked with urlType= {0} and isValidJSON= {1}", new Object[]{urlType, isValidJson});

            if (!isValidJson || urlType == null) {
                return null;
            }
            final JSONObject newThrottleJson = new JSONObject();
            newThrottleJson.put("threshold", threshold);
            newThrottleJson.put("duration", duration);

            // Only global and dynamic-url-ui carry a lock period; the agent-style and
            // dynamic-url-agent rules never store one.
            if (urlType.equals("global") || urlType.equals("dynamic-url-ui")) {
                if (lockPeriod == null || lockPeriod.isEmpty()) {
                    return null;
                }
                newThrottleJson.put("lock-period", lockPeriod);
            }
            if (urlType.equals("dynamic-url-ui") || urlType.equals("dynamic-url-agent")) {
                isValidJson = (url != null && !url.isEmpty()) && (method != null && !method.isEmpty());
                if (isValidJson) {
                    newThrottleJson.put("url", url);
                    newThrottleJson.put("method", method);
                } else {
                    return null;
                }
            }
            return newThrottleJson;
        } catch (final Exception e) {
            logger.log(Level.WARNING, "ThrottleJSON Exception: 'lock-period' parameter missing while updating JSONObject ");
        }
        return null;
    }

    /**
     * Returns true only when the new rate is strictly higher. For example, an existing "100" over
     * "1m" is about 1.67 per second, and a new "200" over "2m" is the same rate, so this returns
     * false and the old rule stays. Only InvalidParameterException is caught here, so a
     * NumberFormatException from a bad stored value reaches the caller's catch.
     */
    private static boolean compareThreshold(final JSONObject fetchedJsonContent, final String threshold, final String duration) {
        try {
            final int existingThreshold = Integer.parseInt((String) fetchedJsonContent.get("threshold"));
            final String existingDuration = (String) fetchedJsonContent.get("duration");
            final double newThrottleCountPerSecond = (double) Integer.parseInt(threshold) / getDurationInSeconds(duration);
            final double existingThrottleCountPerSecond = (double) existingThreshold / getDurationInSeconds(existingDuration);
            if (existingThrottleCountPerSecond < newThrottleCountPerSecond) {
                return true;
            }
        } catch (final InvalidParameterException e) {
            logger.log(Level.WARNING, "updateRuleInJson():- Caught exception while updating Parameter in Throttles JSON. {0}", e);
        }
        return false;
    }

    /**
     * A null document is replaced by a new empty object, and that object is what gets returned, so
     * callers must use the return value rather than their argument.
     */
    public static JSONObject updateRuleInJson(JSONObject existingThrottleJsonBody, final String url, final String method, final String threshold, final String duration, final String lockPeriod, final String urlType) {
        try {
            logger.log(Level.INFO, "updateRuleInJson method invoked with urlType= {0}", urlType);
            if (existingThrottleJsonBody == null) {
                existingThrottleJsonBody = new JSONObject();
            }
            final JSONObject constructedThrottleJson = constructNewThrottleJson(url, method, threshold, duration, lockPeriod, urlType);
            if (constructedThrottleJson != null) {
                // A non-numeric threshold or duration, or an unknown unit, throws here, so an invalid
                // rule leaves the document as it was even where nothing is stored yet.
                getDurationInSeconds(duration);
                Integer.parseInt(threshold);
                JSONObject extractedOldJsonContent = null;
                boolean retainExistingJson = false;
                // Fixed-key types keep one rule each, written when none exists yet or when the new
                // rate is higher. Any urlType outside these and the two dynamic types leaves the
                // document unchanged.
                if (urlType.equals("agent") || urlType.equals("global") || urlType.equals("mdm-agent")) {
                    if (existingThrottleJsonBody.has(urlType)) {
                        extractedOldJsonContent = (JSONObject) existingThrottleJsonBody.get(urlType);
                        retainExistingJson = !compareThreshold(extractedOldJsonContent, threshold, duration);
                    }

                    if (!retainExistingJson) {
                        existingThrottleJsonBody.put(urlType, constructedThrottleJson);
                    }
                } else if (urlType.equals("dynamic-url-ui") || urlType.equals("dynamic-url-agent")) {
                    JSONArray dynamicUrls = null;
                    int index = 0;
                    // A missing array is created empty here and attached to the document only if
                    // the new rule is stored below.
                    if (!existingThrottleJsonBody.has("dynamic-urls")) {
                        dynamicUrls = new JSONArray();
                    } else {
                        dynamicUrls = (JSONArray) existingThrottleJsonBody.get("dynamic-urls");
                    }
                    // When the loop finds no match, index ends equal to the array length, which
                    // makes the later put an append.
                    if (dynamicUrls != null && dynamicUrls.length() > 0) {
                        for (index = 0; index < dynamicUrls.length(); index++) {
                            extractedOldJsonContent = (JSONObject) dynamicUrls.get(index);
                            final String existingUrl = (String) extractedOldJsonContent.get("url");
                            final String existingMethod = (String) extractedOldJsonContent.get("method");
                            // The url must match exactly, but the method matches ignoring case, so
                            // "get" and "GET" name the same rule.
                            if (existingUrl.equals(url) && existingMethod.equalsIgnoreCase(method)) {
                                retainExistingJson = !compareThreshold(extractedOldJsonContent, threshold, duration);
                                break;
                            }
                        }
                    }
                    if (!retainExistingJson) {
                        // Replaces the matching entry, or appends when no entry matched
                        dynamicUrls.put(index, constructedThrottleJson);
                        // Needed for a newly created array; for an existing one it just puts the
                        // same array back.
                        existingThrottleJsonBody.put("dynamic-urls", dynamicUrls);
                    }
                }
            }
        } catch (final Exception e) {
            logger.log(Level.WARNING, "updateRuleInJson():- Caught exception while updating Parameter in Throttles JSON. {0}", e);
        }
        return existingThrottleJsonBody;
    }

    /**
     * Removes only the first entry whose url matches exactly and whose method matches ignoring
     * case. A document without "dynamic-urls", or with an empty array, is returned untouched. A
     * null document makes has() throw, which is caught, so null is returned.
     */
    public static JSONObject deleteRuleInJson(JSONObject existingThrottleJsonBody, final String url, final String method) {
        try {
            JSONArray dynamicUrls = null;
            JSONObject extractedOldJsonContent = null;
            int index = 0;
            boolean isJsonExists = false;
            if (existingThrottleJsonBody.has("dynamic-urls")) {
                dynamicUrls = (JSONArray) existingThrottleJsonBody.get("dynamic-urls");
                if (dynamicUrls != null && dynamicUrls.length() > 0) {
                    for (index = 0; index < dynamicUrls.length(); index++) {
                        extractedOldJsonContent = (JSONObject) dynamicUrls.get(index);
                        final String existingUrl = (String) extractedOldJsonContent.get("url");
                        final String existingMethod = (String) extractedOldJsonContent.get("method");
                        if (existingUrl.equals(url) && existingMethod.equalsIgnoreCase(method)) {
                            isJsonExists = true;
                            logger.log(Level.INFO, "deleteRuleInJson method invoked, url: {0} method: {1} removed successfully", new String[]{url, method});
                            break;
                        }
                    }
                    if (isJsonExists) {
                        // Index is only used here when a match was found, so it points at that
                        // matching entry.
                        dynamicUrls.remove(index);
                        existingThrottleJsonBody.put("dynamic-urls", dynamicUrls);
                        logger.log(Level.INFO, "deleteRuleInJson method invoked, url: {0} method: {1} deleted successfully in apiThrottles.json", new String[]{url, method});
                    } else {
                        logger.log(Level.INFO, "deleteRuleInJson method invoked, url: {0} method: {1} not found in the apiThrottles.json", new String[]{url, method});
                    }
                }
            }
        } catch (final Exception e) {
            logger.log(Level.WARNING, "deleteRuleInJson():- Caught exception while deleting Parameter in Throttles JSON. {0}", e);
        }
        return existingThrottleJsonBody;
    }

    /**
     * Returns null both when the file does not exist and when reading or parsing fails, so callers
     * cannot tell these cases apart.
     */
    public static JSONObject readRuleInJson(final String throttleJsonFilePath) {
        try {
            final boolean isFileExists = ApiFactoryProvider.getFileAccessAPI().isFileExists(throttleJsonFilePath);
            if (isFileExists) {
                return new JSONObject(ApiFactoryProvider.getFileAccessAPI().readFileIntoString(throttleJsonFilePath));
            }
            logger.log(Level.INFO, "readRuleInJson():- apiThrottles Json file is missing");
        } catch (final Exception e) {
            logger.log(Level.WARNING, "readRuleInJson():- Caught exception while writing in Throttles JSON. {0}", e);
        }
        return null;
    }

    public static void writeRuleInJson(final JSONObject throttleJsonBody, final String throttleJsonFilePath) {
        try {
            // FileWriter truncates any existing file, and try-with-resources closes it even when
            // the write fails.
            try (final FileWriter fileWriter = new FileWriter(throttleJsonFilePath)) {
                // Serializes with an indent of 4 spaces, which keeps the saved file readable;
                // readRuleInJson parses it back regardless of formatting.
                fileWriter.write(throttleJsonBody.toString(4));
            }
        } catch (final Exception e) {
            logger.log(Level.WARNING, "writeRuleInJson():- Caught exception while writing in Throttles JSON. {0}", e);
        }
    }
}
