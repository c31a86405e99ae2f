/*
 * Regenerates the RSA key pair through RSAUtil.init at most once a week, recording the time of
 * each refresh as a user-management parameter. When no time has been recorded yet, only the
 * current time is stored and no keys are regenerated, so the first refresh happens a week later.
 */
package com.me.ems.onpremise.uac.core;

import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.zoho.authentication.RSAUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EncryptionUtil {

    private static final Logger logger = Logger.getLogger("UserManagementLogger");
    private static final long weekInMillis = 604800000; // 7*24*60*60*1000

    /**
     * @param currentTime set current time for ENC_KEY_LAST_UPDATED_TIME parameter
     */
    public static void addOrUpdateEncKeyRefreshTime(long currentTime) {
        // The timestamp is stored as decimal text and parsed back with Long.parseLong by
        // executeWeeklyEncKeyUpdate.
        UserMgmtUtil.updateUserMgmtParameter("ENC_KEY_LAST_UPDATED_TIME", String.valueOf(currentTime));
        logger.log(Level.INFO, "Updated Encryption Key Pairs on : {0}", currentTime);
    }

    public static void executeWeeklyEncKeyUpdate() {
        try {
            String encKeyLastUpdationTime = UserMgmtUtil.getUserMgmtParameter("ENC_KEY_LAST_UPDATED_TIME");
            long currentTime = System.currentTimeMillis();

            if (encKeyLastUpdationTime != null) {
                // Refreshes once seven full days have passed, e.g. a time recorded 604800000 ms
                // ago qualifies; an unparsable stored value throws and is logged by the catch
                // below.
                if (currentTime - Long.parseLong(encKeyLastUpdationTime) >= weekInMillis) {
                    RSAUtil.init();
                    addOrUpdateEncKeyRefreshTime(currentTime);
                }
            } else {
                // The first run only records the time so later runs have a reference point.
                addOrUpdateEncKeyRefreshTime(currentTime);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating encryption key pair", ex);
        }
    }
}
