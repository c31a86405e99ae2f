package com.me.mdm.server.ios.error;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads the error an Apple device reports for an MDM command: the command response plist carries
 * an ErrorChain of dictionaries (ErrorCode, ErrorDomain, LocalizedDescription,
 * USEnglishDescription), the first of which is the error shown. A Settings command reports it per
 * setting, in the Settings array.
 */
public class IOSErrorStatusHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    static final String COMMAND_FORMAT_ERROR = "The device could not read the command (CommandFormatError)";

    /**
     * The error of the command response: LocalizedRemarks (the device's text in its language),
     * EnglishRemarks, ErrorCode and ErrorDomain (absent when not reported). A CommandFormatError
     * status, which carries no chain, is described as such.
     */
    public JSONObject getIOSErrors(String commandUUID, String responseData, String status) {
        JSONObject error = new JSONObject();
        try {
            NSDictionary response = parse(responseData);
            NSDictionary first = response == null ? null : firstOfChain(response.objectForKey("ErrorChain"));
            if (first != null) {
                fill(error, first);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the error response of command " + commandUUID, ex);
        }
        if (!error.has("EnglishRemarks") && "CommandFormatError".equalsIgnoreCase(status)) {
            error.put("EnglishRemarks", COMMAND_FORMAT_ERROR);
            error.put("LocalizedRemarks", COMMAND_FORMAT_ERROR);
        }
        return error;
    }

    /** The error of the first setting of a Settings response whose Status is Error (see getIOSErrors for the keys). */
    public JSONObject getIOSSettingError(String responseData) {
        JSONObject error = new JSONObject();
        try {
            NSDictionary response = parse(responseData);
            NSObject settings = response == null ? null : response.objectForKey("Settings");
            if (settings instanceof NSArray) {
                for (NSObject item : ((NSArray) settings).getArray()) {
                    if (item instanceof NSDictionary && "Error".equalsIgnoreCase(String.valueOf(((NSDictionary) item).objectForKey("Status")))) {
                        NSDictionary first = firstOfChain(((NSDictionary) item).objectForKey("ErrorChain"));
                        if (first != null) {
                            fill(error, first);
                            break;
                        }
                    }
                }
            }
            if (!error.has("EnglishRemarks") && response != null) {
                NSDictionary first = firstOfChain(response.objectForKey("ErrorChain"));
                if (first != null) {
                    fill(error, first);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the settings error response", ex);
        }
        return error;
    }

    private static NSDictionary parse(String responseData) throws Exception {
        if (responseData == null || responseData.trim().isEmpty()) {
            return null;
        }
        NSObject parsed = PropertyListParser.parse(responseData.getBytes(StandardCharsets.UTF_8));
        return parsed instanceof NSDictionary ? (NSDictionary) parsed : null;
    }

    private static NSDictionary firstOfChain(NSObject chain) {
        if (chain instanceof NSArray && ((NSArray) chain).count() > 0 && ((NSArray) chain).objectAtIndex(0) instanceof NSDictionary) {
            return (NSDictionary) ((NSArray) chain).objectAtIndex(0);
        }
        return null;
    }

    private static void fill(JSONObject error, NSDictionary first) {
        NSObject english = first.objectForKey("USEnglishDescription");
        NSObject localized = first.objectForKey("LocalizedDescription");
        String englishText = english != null ? english.toJavaObject().toString() : (localized != null ? localized.toJavaObject().toString() : null);
        String localizedText = localized != null ? localized.toJavaObject().toString() : englishText;
        if (englishText != null) {
            error.put("EnglishRemarks", englishText);
            error.put("LocalizedRemarks", localizedText);
        }
        if (first.objectForKey("ErrorCode") != null) {
            error.put("ErrorCode", first.objectForKey("ErrorCode").toJavaObject());
        }
        if (first.objectForKey("ErrorDomain") != null) {
            error.put("ErrorDomain", first.objectForKey("ErrorDomain").toJavaObject().toString());
        }
    }
}
