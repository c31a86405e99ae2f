/*
 * Saves authType and httpsEnforcingDate, registers a DCCredentialListenerImpl with the shared
 * handler, and clears both values plus the banner flag. It then fires a credential-added event,
 * expecting the banner flag and no enforcing date. Next it sets authType and fires again,
 * expecting an enforcing date 30 days away. The finally block unregisters the listener and
 * restores the saved values.
 */
package com.me.galderel.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.admin.CredentialListenerHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.onpremise.security.securitysettings.SecuritySettingsUtil;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * A credential added to the server asks first for two-factor authentication (the banner flag), and once that is on
 * gives plain HTTP a date to be turned off.
 */
class DCCredentialListenerImplTest {

    @Test
    void credentialAddedAsksForTwoFactorThenForTheSecurePort() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Null here means the parameter was absent, which the finally block uses to delete instead
        // of rewrite.
        String authType = UserMgmtUtil.getUserMgmtParameter("authType");
        String enforcingDate = SecurityUtil.getSecurityParameter("httpsEnforcingDate");
        DCCredentialListenerImpl listener = new DCCredentialListenerImpl();
        // Registered on the shared handler so invokeCredentialAddedListeners reaches it. It is
        // removed in the finally block so later events elsewhere do not run it.
        CredentialListenerHandler.getInstance().addCredentialListener(listener);
        try {
            UserMgmtUtil.deleteUserMgmtParameter(new String[]{"authType"});
            SecurityUtil.deleteSecurityParameter("httpsEnforcingDate");
            SyMUtil.deleteServerParameter("IsTFABannerEnabled");
            // All three values are absent, so with no authType the event must only raise the
            // banner flag and leave the enforcing date unset.
            CredentialListenerHandler.getInstance().invokeCredentialAddedListeners(System.nanoTime(), 1L);
            assertEquals("true", SyMUtil.getServerParameter("IsTFABannerEnabled"));
            assertNull(SecurityUtil.getSecurityParameter("httpsEnforcingDate"));

            // With authType set, here to mail, the second event must set the enforcing date
            // instead.
            UserMgmtUtil.updateUserMgmtParameter("authType", "mail");
            CredentialListenerHandler.getInstance().invokeCredentialAddedListeners(System.nanoTime(), 1L);
            long days = SecuritySettingsUtil.getInstance().getExpiryInDaysFromSecurityParams("httpsEnforcingDate");
            // Exactly 30 days must remain. The count is in the message if it differs.
            assertTrue(days == 30L, "days left " + days);
        } finally {
            CredentialListenerHandler.getInstance().removeCredentialListener(listener);
            SyMUtil.deleteServerParameter("IsTFABannerEnabled");
            // Restores the earlier state: a parameter that was absent is deleted, and one that
            // existed gets its old value back.
            if (authType == null) {
                UserMgmtUtil.deleteUserMgmtParameter(new String[]{"authType"});
            } else {
                UserMgmtUtil.updateUserMgmtParameter("authType", authType);
            }
            if (enforcingDate == null) {
                SecurityUtil.deleteSecurityParameter("httpsEnforcingDate");
            } else {
                SecurityUtil.updateSecurityParameter("httpsEnforcingDate", enforcingDate);
            }
        }
    }
}
