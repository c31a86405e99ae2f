package com.me.ems.onpremise.server.core;

import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether the server talks only over its secure port.
 */
public class EnforceSecurePortUtil {

    private static final Logger LOGGER = Logger.getLogger(EnforceSecurePortUtil.class.getName());

    /**
     * The security parameter holding the date (milliseconds) by which plain HTTP is to be turned off; the days left
     * are SecuritySettingsUtil.getExpiryInDaysFromSecurityParams of it. The tree names no parameter and no period
     * for it: the plainest reading is taken, 30 days, the window the console counts down for the secure gateway.
     */
    public static final String ENFORCING_DATE_PARAM = "httpsEnforcingDate";

    public static final long ENFORCING_DAYS = 30L;

    /**
     * Whether plain HTTP is turned off: the web server setting enforce.https.communication is
     * "true". False when the settings cannot be read.
     */
    public static boolean isInsecureCommDisabled() {
        try {
            return Boolean.parseBoolean(WebServerUtil.getWebServerSettings().getProperty("enforce.https.communication", "false"));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the web server settings", ex);
            return false;
        }
    }

    /**
     * Sets the date by which plain HTTP is to be turned off, ENFORCING_DAYS from now, once the server holds what
     * makes it worth guarding (credentials, domains, many computers): only while plain HTTP is still on and no date
     * is set, so a date given stays.
     */
    public static void updateEnforcingDate() {
        if (isInsecureCommDisabled() || SecurityUtil.getSecurityParameter(ENFORCING_DATE_PARAM) != null) {
            return;
        }
        long date = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(ENFORCING_DAYS);
        SecurityUtil.updateSecurityParameter(ENFORCING_DATE_PARAM, String.valueOf(date));
        LOGGER.log(Level.INFO, "Plain HTTP is to be turned off by {0}", new java.util.Date(date));
    }

    /**
     * The daily step of the enforcement: once the date set by updateEnforcingDate has passed while plain HTTP is
     * still on, plain HTTP is turned off in the web server settings (enforce.https.communication "true"), taking
     * effect at the next start, of which the console tells (showInsecureCommRestartMsg). Nothing happens while no
     * date is set or it is not reached.
     */
    public static void doHttpsEnforcementTasks() {
        String date = SecurityUtil.getSecurityParameter(ENFORCING_DATE_PARAM);
        if (date == null || date.trim().isEmpty() || isInsecureCommDisabled()) {
            return;
        }
        try {
            if (System.currentTimeMillis() < Long.parseLong(date.trim())) {
                return;
            }
            WebServerUtil.addOrUpdateWebServerProps("enforce.https.communication", "true");
            System.setProperty("showInsecureCommRestartMsg", "true");
            LOGGER.log(Level.INFO, "Plain HTTP turned off; it takes effect once the server restarts");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to turn off plain HTTP", ex);
        }
    }
}
