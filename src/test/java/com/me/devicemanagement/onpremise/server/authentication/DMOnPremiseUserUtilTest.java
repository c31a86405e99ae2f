/*
 * Saves a password policy twice and reads it back, then checks isValidPassword against both the
 * default policy and a complex one. The schema under ./home is applied first. clean deletes the
 * saved rule named Normal both before and after the tests, so getPasswordPolicyDetails starts from
 * its defaults.
 */
package com.me.devicemanagement.onpremise.server.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.PasswordException;
import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The password policy the console saves, and the passwords it lets through. */
class DMOnPremiseUserUtilTest {

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        // Also run before the tests, so a rule left by an earlier run cannot change the defaults
        // read below.
        clean();
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement st = connection.createStatement()) {
            st.executeUpdate("DELETE FROM AaaPasswordRule WHERE NAME = 'Normal'");
        }
    }

    @Test
    void savedPolicyIsReadBackWithItsTypes() throws Exception {
        // With no saved rule the minimum length is 5.
        assertEquals(5, DMOnPremiseUserUtil.getPasswordPolicyDetails().getInt("MIN_LENGTH"));
        JSONObject form = new JSONObject();
        // Numeric fields are given as strings here.
        form.put("MIN_LENGTH", "10");
        form.put("IS_COMPLEX_PASSWORD", true);
        form.put("SPECIAL_CHAR_COUNT", "2");
        form.put("PREVENT_REUSE_FOR", "3");
        assertTrue(DMOnPremiseUserUtil.addOrUpdatePasswordPolicy(form));
        form.put("PREVENT_REUSE_FOR", "4");
        // The first save stored the rule, so this second save must update it and leave
        // PREVENT_REUSE_FOR at its new value of 4.
        assertTrue(DMOnPremiseUserUtil.addOrUpdatePasswordPolicy(form));

        JSONObject policy = DMOnPremiseUserUtil.getPasswordPolicyDetails();
        // The values are read back as Integer and Boolean, not as the strings that were sent.
        assertEquals(Integer.valueOf(10), policy.get("MIN_LENGTH"));
        assertEquals(Boolean.TRUE, policy.get("IS_COMPLEX_PASSWORD"));
        assertEquals(Integer.valueOf(4), policy.get("PREVENT_REUSE_FOR"));
        // Secret#1! has 9 characters, one short of the saved minimum of 10, while Secret#1x! has
        // 10.
        assertFalse(DMOnPremiseUserUtil.isValidPassword("jdoe", "Secret#1!", policy));
        assertTrue(DMOnPremiseUserUtil.isValidPassword("jdoe", "Secret#1x!", policy));
    }

    @Test
    void passwordRules() throws Exception {
        JSONObject policy = DMOnPremiseUserUtil.getDefaultPasswordPolicy();
        // The default minimum is 5, so abcd with 4 characters fails and abcde passes.
        assertFalse(DMOnPremiseUserUtil.isValidPassword("jdoe", "abcd", policy));
        assertTrue(DMOnPremiseUserUtil.isValidPassword("jdoe", "abcde", policy));
        // A password equal to the login name apart from case throws PasswordException instead of
        // returning false.
        assertThrows(PasswordException.class, () -> DMOnPremiseUserUtil.isValidPassword("jdoe", "JDoe", policy));
        policy.put("IS_COMPLEX_PASSWORD", true);
        // Once complexity is required, the first password has no uppercase letter and the second
        // no special character. The third has both and passes.
        assertFalse(DMOnPremiseUserUtil.isValidPassword("jdoe", "abcdefg1!", policy));
        assertFalse(DMOnPremiseUserUtil.isValidPassword("jdoe", "Abcdefg12", policy));
        assertTrue(DMOnPremiseUserUtil.isValidPassword("jdoe", "Abcdefg1!", policy));
    }
}
