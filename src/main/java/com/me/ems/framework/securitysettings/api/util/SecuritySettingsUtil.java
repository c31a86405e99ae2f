package com.me.ems.framework.securitysettings.api.util;

import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Security settings' timing: how long the server has been installed (install detail "it", the install time in
 * milliseconds), which decides when security prompts start.
 */
public class SecuritySettingsUtil {

    private static final Logger LOGGER = Logger.getLogger("SecurityLogger");

    private static SecuritySettingsUtil securitySettingsUtil = null;

    public static synchronized SecuritySettingsUtil getInstance() {
        if (securitySettingsUtil == null) {
            securitySettingsUtil = new SecuritySettingsUtil();
        }
        return securitySettingsUtil;
    }

    /** Whole weeks since the server was installed; 0 when the install time is not known. */
    public long getNoOfWeeksFromInstalledDate() {
        String installTime = SyMUtil.getInstallationProperty("it");
        if (installTime == null || installTime.trim().isEmpty()) {
            return 0L;
        }
        try {
            long elapsed = System.currentTimeMillis() - Long.parseLong(installTime.trim());
            return elapsed <= 0 ? 0L : TimeUnit.MILLISECONDS.toDays(elapsed) / 7;
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "The install time is not a time: {0}", installTime);
            return 0L;
        }
    }
}
