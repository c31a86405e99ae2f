/*
 * A single test takes one WriteOnce<String> from unset, through two set calls, to reading the kept
 * value.
 */
package com.me.devicemanagement.framework.utility.var;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The first value set stays; reading before any set is refused. */
class WriteOnceTest {

    @Test
    void firstValueWins() {
        WriteOnce<String> once = new WriteOnce<>();
        assertFalse(once.isSet());
        assertThrows(IllegalStateException.class, once::get);
        assertTrue(once.set("a"));
        // The second set returns false and leaves "a" in place.
        assertFalse(once.set("b"));
        assertTrue(once.isSet());
        assertEquals("a", once.get());
    }
}
