/*
 * Turns every PasscodePolicy row of the data object into its own passcode payload. putFlag copies
 * Boolean columns and putLimit copies numeric columns unless they hold -1; a key whose column is
 * null or of another type is left out. The age and history limits are written only when
 * RESTRICT_PASSCODE is not TRUE. An exception ends the loop, and the payloads finished before it
 * are still returned, possibly none.
 */
package com.adventnet.sym.server.mdm.ios.payload.transform;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.ios.payload.IOSPayload;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the passcode payload (com.apple.mobiledevice.passwordpolicy) of each PasscodePolicy row
 * of the policy. A limit stored as -1 (or not stored) is unset and left out; the passcode age
 * and history apply only when users may modify the passcode (RESTRICT_PASSCODE false).
 */
public class DO2PasscodePolicyPayload implements DO2Payload {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    private static final String PAYLOAD_TYPE = "com.apple.mobiledevice.passwordpolicy";

    @Override
    public IOSPayload[] createPayload(DataObject dataObject) {
        List<IOSPayload> payloads = new ArrayList<>();
        try {
            Iterator<Row> rows = dataObject.getRows("PasscodePolicy");
            while (rows.hasNext()) {
                Row row = rows.next();
                // All rows get the same PayloadIdentifier and display name; the PayloadUUID set by
                // the constructor is fresh for each payload.
                IOSPayload payload = new IOSPayload(1, PAYLOAD_TYPE, "MDM", PAYLOAD_TYPE, "Passcode Policy");
                NSDictionary dict = payload.getPayloadDict();
                putFlag(dict, "forcePIN", row.get("FORCE_PASSCODE"));
                putFlag(dict, "allowSimple", row.get("ALLOW_SIMPLE_VALUE"));
                putFlag(dict, "requireAlphanumeric", row.get("REQUIRE_ALPHANUMERIC"));
                putFlag(dict, "changeAtNextAuth", row.get("CHANGE_AT_NEXT_AUTH"));
                putLimit(dict, "minLength", row.get("MIN_PASSCODE_LENGTH"));
                putLimit(dict, "minComplexChars", row.get("MIN_COMPLEX_CHARS"));
                putLimit(dict, "maxInactivity", row.get("AUTO_LOCK_IDLE_FOR"));
                putLimit(dict, "maxFailedAttempts", row.get("MAX_FAILED_ATTEMPTS"));
                putLimit(dict, "maxGracePeriod", row.get("MAX_GRACE_PERIOD"));
                putLimit(dict, "minutesUntilFailedLoginReset", row.get("MINS_FAILED_LOGIN_RESET"));
                // Null counts as not restricted, so a row without RESTRICT_PASSCODE still gets
                // maxPINAgeInDays and pinHistory.
                if (!Boolean.TRUE.equals(row.get("RESTRICT_PASSCODE"))) {
                    putLimit(dict, "maxPINAgeInDays", row.get("MAX_PASSCODE_AGE"));
                    putLimit(dict, "pinHistory", row.get("NO_OF_PASSCODE_MAINTAINED"));
                }
                // Added only after all keys are set, so a row that throws midway yields no
                // payload.
                payloads.add(payload);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while creating the passcode policy payload", ex);
        }
        return payloads.toArray(new IOSPayload[0]);
    }

    private static void putFlag(NSDictionary dict, String key, Object value) {
        if (value instanceof Boolean) {
            dict.put(key, ((Boolean) value).booleanValue());
        }
    }

    private static void putLimit(NSDictionary dict, String key, Object value) {
        // -1 means unset: MIN_PASSCODE_LENGTH 6 gives minLength 6, while -1 or null gives no key;
        // a Long is narrowed with intValue.
        if (value instanceof Number && ((Number) value).intValue() != -1) {
            dict.put(key, ((Number) value).intValue());
        }
    }
}
