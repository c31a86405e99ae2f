/*
 * Pins the output of MailerUtils.getMaskedEmailId for single addresses, comma-separated lists, a
 * string without an at sign, and null.
 */
package com.me.devicemanagement.framework.server.mailmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Mail addresses shown in the console keep only the first and last character of the local part. */
class MailerUtilsTest {

    @Test
    void masksTheLocalPart() {
        assertEquals("j******e@example.com", MailerUtils.getMaskedEmailId("john.doe@example.com"));
        // With a two-character local part, both characters are masked and nothing of it shows.
        assertEquals("**@x.org", MailerUtils.getMaskedEmailId("ab@x.org"));
        assertEquals("a*c@x.org", MailerUtils.getMaskedEmailId("abc@x.org"));
    }

    @Test
    void masksEachOfSeveralAddressesAndHandlesOddInput() {
        // Each address is masked on its own, and the space after the comma is dropped from the
        // result.
        assertEquals("a*c@x.org,d*f@y.org", MailerUtils.getMaskedEmailId("abc@x.org, def@y.org"));
        // Without an @, the whole string is masked like a local part: n, four stars, then l.
        assertEquals("n****l", MailerUtils.getMaskedEmailId("nomail"));
        assertNull(MailerUtils.getMaskedEmailId(null));
    }
}
