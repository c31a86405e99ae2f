/*
 * Checks the conversion in both directions between dotted IPv4 text and its unsigned 32-bit value
 * held in a long, and the inputs the conversion refuses.
 */
package com.me.devicemanagement.framework.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** IPv4 addresses convert to the numbers ResourceIPRel.IPADDR_LONG holds, and back. */
class NetUtilitiesTest {

    @Test
    void dottedAddressesBecomeNumbers() {
        assertEquals(0L, NetUtilities.getAddrLong("0.0.0.0"));
        // 10 × 2^24 + 1 = 167772161.
        assertEquals(167772161L, NetUtilities.getAddrLong("10.0.0.1"));
        // Surrounding spaces are trimmed. 192 × 16777216 + 168 × 65536 + 1 × 256 + 1 = 3232235777,
        // which is above the int range, hence a long.
        assertEquals(3232235777L, NetUtilities.getAddrLong(" 192.168.1.1 "));
        assertEquals(4294967295L, NetUtilities.getAddrLong("255.255.255.255"));
    }

    @Test
    void numbersBecomeDottedAddresses() {
        assertEquals("192.168.1.1", NetUtilities.getAddrString(3232235777L));
        // A value converted and converted back gives the same text.
        assertEquals("10.0.0.1", NetUtilities.getAddrString(NetUtilities.getAddrLong("10.0.0.1")));
    }

    @Test
    void malformedAddressesAreRefused() {
        // Each case fails a different way: an octet above 255, three parts, an empty part, letters
        // and null; all throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> NetUtilities.getAddrLong("256.0.0.1"));
        assertThrows(IllegalArgumentException.class, () -> NetUtilities.getAddrLong("1.2.3"));
        assertThrows(IllegalArgumentException.class, () -> NetUtilities.getAddrLong("1..2.3"));
        assertThrows(IllegalArgumentException.class, () -> NetUtilities.getAddrLong("a.b.c.d"));
        assertThrows(IllegalArgumentException.class, () -> NetUtilities.getAddrLong(null));
    }
}
