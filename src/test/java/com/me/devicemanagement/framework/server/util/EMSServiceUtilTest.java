package com.me.devicemanagement.framework.server.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.me.ems.framework.featureflags.SecurityAddOnFlags;

import org.junit.jupiter.api.Test;

/**
 * The security add-on and its modules count as enabled only where the licence carries them; the licence
 * server refuses, so none does.
 */
class EMSServiceUtilTest {

    @Test
    void noSecurityModuleIsLicensedWhileTheLicenceRefuses() {
        SecurityAddOnFlags flags = SecurityAddOnFlags.getInstance();
        assertFalse(flags.isSecurityModulesLicensed());
        assertFalse(flags.isSecurityAddonModulesLicensed());
        assertFalse(EMSServiceUtil.isSecurityEnabled());
    }
}
