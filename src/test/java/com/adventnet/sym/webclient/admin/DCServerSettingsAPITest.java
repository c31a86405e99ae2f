/*
 * Calls DCServerSettingsAPI.changeServerSettings with three setting group names and reads the
 * resulting inventory parameters back through InvDBUtil.
 */
package com.adventnet.sym.webclient.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sym.server.inventory.InvDBUtil;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The consent to share the software list switches both the block-exe share and the commercial software alert. */
class DCServerSettingsAPITest {

    /**
     * An anonymous subclass with no overrides supplies the one instance used for every call.
     */
    private final DCServerSettingsAPI api = new DCServerSettingsAPI() { };

    @BeforeAll
    static void setUp() throws Exception {
        // Points server.home at the same home directory that applySchema is given.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void shareSoftwareConsentSetsBothSwitchesAndOtherGroupsNone() {
        // "sharesWdetails" differs in letter case from "ShareSWDetails" below, yet it still turns
        // both switches on.
        api.changeServerSettings("sharesWdetails", true);
        assertEquals("true", InvDBUtil.getInvParameter("PSW_BLOCKEXE_ALERT"));
        assertEquals("true", InvDBUtil.getCommSWParameter("COMMERCIAL_SW_ALERT"));

        // An unrelated group name passed with false leaves COMMERCIAL_SW_ALERT at true.
        api.changeServerSettings("OtherGroup", false);
        assertEquals("true", InvDBUtil.getCommSWParameter("COMMERCIAL_SW_ALERT"));

        api.changeServerSettings("ShareSWDetails", false);
        assertEquals("false", InvDBUtil.getInvParameter("PSW_BLOCKEXE_ALERT"));
        assertEquals("false", InvDBUtil.getCommSWParameter("COMMERCIAL_SW_ALERT"));
    }
}
