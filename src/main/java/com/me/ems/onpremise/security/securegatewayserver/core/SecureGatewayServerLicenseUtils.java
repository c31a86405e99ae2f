package com.me.ems.onpremise.security.securegatewayserver.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.security.CommonCryptoImpl;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Secure Gateway Server's trial, as the gateway's settings keep it (SecureGatewayServerPropertiesUtils,
 * encrypted): isFwsTrialed, whether a trial was switched on, and FwsTrialPeriod, the trial's end in milliseconds.
 * A trial is granted by the licence server, whose stand-in refuses: enableSGSTrial starts none, so the state read
 * here is only what a licence left.
 */
public class SecureGatewayServerLicenseUtils {

    private static final Logger LOGGER = Logger.getLogger("SecurityLogger");

    private static String decryptedProperty(String key) {
        String value = SecureGatewayServerPropertiesUtils.getSGSProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return new CommonCryptoImpl().decrypt(value.trim());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the gateway setting " + key, ex);
            return null;
        }
    }

    /** Whether a trial of the gateway was switched on. */
    public static boolean isSGSTrialFlagEnabled() {
        return Boolean.parseBoolean(decryptedProperty("isFwsTrialed"));
    }

    private static Long getSGSTrialEndTime() {
        String end = decryptedProperty("FwsTrialPeriod");
        try {
            return end == null ? null : Long.valueOf(end.trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "The gateway trial's end is not a time: {0}", end);
            return null;
        }
    }

    /** Whole days left of the trial (rounded up); 0 or less once it has ended, 0 when there is none. */
    public static long getSGSTrialExpiryPeriod() {
        Long end = getSGSTrialEndTime();
        if (end == null) {
            return 0L;
        }
        long left = end - System.currentTimeMillis();
        long day = TimeUnit.DAYS.toMillis(1);
        return left <= 0 ? left / day : (left + day - 1) / day;
    }

    /** The trial's last day, as "EEE, d MMM yyyy"; null when there is no trial. */
    public static String getSGSTrialExpiryDate() {
        Long end = getSGSTrialEndTime();
        return end == null ? null : DateTimeUtil.longdateToString(end, "EEE, d MMM yyyy");
    }

    /** The server parameter's rows (ServerParams); empty when it is not kept. */
    public static DataObject getServerParamsDO(String paramName) throws Exception {
        return SyMUtil.getPersistence().get("ServerParams", new Criteria(Column.getColumn("ServerParams", "PARAM_NAME"), paramName, 0));
    }

    /** Asks for a trial of the gateway; the licence server's stand-in refuses, so this is always false. */
    public static boolean enableSGSTrial() {
        LOGGER.log(Level.INFO, "A Secure Gateway Server trial needs the licence server; it refused");
        return false;
    }
}
