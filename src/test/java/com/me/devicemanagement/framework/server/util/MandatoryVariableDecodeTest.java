/*
 * Checks that the alert mail-template validator finds every mandatory variable in content that was
 * encoded twice, and refuses content that lacks one.
 */
package com.me.devicemanagement.framework.server.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.alerts.AlertMandatoryVariableValidator;
import com.me.mdm.server.alerts.MDMAlertConstants;

import org.junit.jupiter.api.Test;

/**
 * The mandatory variables of an alert's mail template are looked for in its content decoded twice, the
 * second time as decodeURIComponent does (SyMUtil.decodeURIComponentEquivalent).
 */
class MandatoryVariableDecodeTest {

    /**
     * Only $ and space are encoded, twice: %2524 decodes once to %24 and again to $, and %2520
     * decodes to %20 and then to a space.
     */
    private static String twiceEncoded(String text) {
        return text.replace("$", "%2524").replace(" ", "%2520");
    }

    @Test
    void findsTheVariablesInTwiceEncodedContentAndRejectsAMissingOne() {
        Long alertID = MDMAlertConstants.WINDOWS_ENROLLMENT_MAIL_TEMPLATE_FOR_NOAUTH;
        String all = "$link_to_enroll$ $discover_url$ $organisation_logo_src$ $qrimage$ $complete_url$ ";
        assertDoesNotThrow(() -> AlertMandatoryVariableValidator.validate(alertID, twiceEncoded(all + "$passcode$")));
        // After decoding this reads $pass code$, which does not match $passcode$, so validation
        // throws.
        assertThrows(APIHTTPException.class, () -> AlertMandatoryVariableValidator.validate(alertID, twiceEncoded(all + "$pass code$")));
    }
}
