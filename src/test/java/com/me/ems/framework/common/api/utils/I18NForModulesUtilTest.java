/*
 * Calls getI18NForLoginModule with a module list, two flags and a locale, and checks the
 * key-to-text map it returns, including the empty cases.
 */
package com.me.ems.framework.common.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** A module's texts come from the application messages; unknown modules give nothing. */
class I18NForModulesUtilTest {

    @Test
    void loginModuleCarriesItsListedKeys() {
        Map<String, String> texts = I18NForModulesUtil.getI18NForLoginModule(Collections.singletonList("login"), false, true, Locale.ENGLISH);
        // The English text for this key is read from the application messages under the "login"
        // module.
        assertEquals("The request could not be completed because of an internal error", texts.get("ems.rest.api.internal_error"));
    }

    @Test
    void unknownModulesAndNullsGiveNothing() {
        assertTrue(I18NForModulesUtil.getI18NForLoginModule(Arrays.asList("no-such-module"), null, null, null).isEmpty());
        // With every argument null the result is still a map object rather than null, so an absent
        // module list gives no null to handle.
        assertFalse(I18NForModulesUtil.getI18NForLoginModule(null, null, null, null) == null);
    }
}
