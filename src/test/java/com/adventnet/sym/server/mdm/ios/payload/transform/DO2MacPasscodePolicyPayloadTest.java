/*
 * Builds a PasscodePolicy row in memory only, since the DataObject is never stored, and turns it
 * into payloads with DO2MacPasscodePolicyPayload.createPayload. The same policy is rendered twice,
 * once with RESTRICT_PASSCODE true and once with it false. This checks that a -1 limit is left out
 * and that the age and history keys appear only in the unrestricted render.
 */
package com.adventnet.sym.server.mdm.ios.payload.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.ios.payload.IOSPayload;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import org.junit.jupiter.api.Test;

/**
 * The Mac passcode payload carries the policy's set limits only; the passcode age and history go
 * only where users may change the passcode.
 */
class DO2MacPasscodePolicyPayloadTest {

    @Test
    void unsetLimitsAndAgeOfARestrictedPasscodeAreLeftOut() throws Exception {
        // The restricted policy is expected to yield a single payload of the password-policy type.
        IOSPayload[] payloads = new DO2MacPasscodePolicyPayload().createPayload(policy(true));

        assertEquals(1, payloads.length);
        NSDictionary dict = payloads[0].getPayloadDict();
        assertEquals("com.apple.mobiledevice.passwordpolicy", dict.objectForKey("PayloadType").toString());
        assertEquals(8, ((NSNumber) dict.objectForKey("minLength")).intValue());
        assertTrue(((NSNumber) dict.objectForKey("requireAlphanumeric")).boolValue());
        // MAX_FAILED_ATTEMPTS is stored as -1, so maxFailedAttempts must be absent.
        assertFalse(dict.containsKey("maxFailedAttempts"), "-1 is unset");
        assertFalse(dict.containsKey("maxPINAgeInDays"), "a restricted passcode has no age");

        // With the restriction off, the stored 90 days and the history of 5 must come through
        // unchanged.
        NSDictionary free = new DO2MacPasscodePolicyPayload().createPayload(policy(false))[0].getPayloadDict();
        assertEquals(90, ((NSNumber) free.objectForKey("maxPINAgeInDays")).intValue());
        assertEquals(5, ((NSNumber) free.objectForKey("pinHistory")).intValue());
    }

    /**
     * Only RESTRICT_PASSCODE varies between calls; length 8, alphanumeric, -1 failed attempts, age
     * 90 and history 5 stay fixed.
     */
    private static DataObject policy(boolean restrictPasscode) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row("PasscodePolicy");
        row.set("CONFIG_DATA_ITEM_ID", 1L);
        row.set("FORCE_PASSCODE", true);
        row.set("REQUIRE_ALPHANUMERIC", true);
        row.set("MIN_PASSCODE_LENGTH", 8);
        row.set("MAX_FAILED_ATTEMPTS", -1);
        row.set("RESTRICT_PASSCODE", restrictPasscode);
        row.set("MAX_PASSCODE_AGE", 90);
        row.set("NO_OF_PASSCODE_MAINTAINED", 5);
        dataObject.addRow(row);
        return dataObject;
    }
}
