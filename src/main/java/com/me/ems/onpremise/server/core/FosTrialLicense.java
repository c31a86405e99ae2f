package com.me.ems.onpremise.server.core;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.security.CommonCryptoImpl;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The failover trial as conf/fos_user.conf records it: "isFosTrialed" (encrypted true/false, with
 * "FosTrialPeriod" present) and "FosTrialValidity" (encrypted end of the trial, in milliseconds).
 * This server grants no trial itself: a trial comes with the licence, so opting one is refused.
 */
public class FosTrialLicense {

    private static final Logger LOGGER = Logger.getLogger("FOSLogger");

    private static Properties getFosUserProps() {
        String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "fos_user.conf";
        try {
            if (new File(confFile).exists()) {
                Properties props = FileAccessUtil.readProperties(confFile);
                if (props != null) {
                    return props;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read " + confFile, ex);
        }
        return new Properties();
    }

    public static Boolean isFosTrialFlagEnabled() {
        Properties props = getFosUserProps();
        if (props.getProperty("FosTrialPeriod") == null || props.getProperty("isFosTrialed") == null) {
            return Boolean.FALSE;
        }
        try {
            return Boolean.parseBoolean(new CommonCryptoImpl().decrypt(props.getProperty("isFosTrialed")));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the failover trial flag", ex);
            return Boolean.FALSE;
        }
    }

    /** The recorded end of the trial as stored (encrypted); null when none is recorded. */
    public static String getFosTrialValidity() {
        return getFosUserProps().getProperty("FosTrialValidity");
    }

    /** Whole days left of the trial; 0 or less once it has ended or when no end is recorded. */
    public static long getFosTrialExpiryPeriod() {
        String validity = getFosTrialValidity();
        if (validity == null) {
            return 0L;
        }
        try {
            long endTime = Long.parseLong(new CommonCryptoImpl().decrypt(validity).trim());
            long left = endTime - System.currentTimeMillis();
            return left <= 0 ? 0L : TimeUnit.MILLISECONDS.toDays(left) + 1;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the failover trial's end", ex);
            return 0L;
        }
    }

    /** No trial can be opted on this server. */
    public static boolean canOptTrial() {
        return false;
    }

    /** Opting a trial is refused: this server grants none. */
    public static boolean getFosTrial() {
        LOGGER.log(Level.INFO, "A failover trial cannot be granted by this server");
        return false;
    }
}
