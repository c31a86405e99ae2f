/*
 * Reports whether automatic UEM enrollment is switched off for a customer on one platform, using
 * rows in MDMEnrollmentSettings. isUemAutomaticEnrollmentDisabled sends platform 2 to the Mac
 * check and platform 1 to the Windows check. Any other platform is never reported as disabled.
 * Each check looks for a row with the customer's id whose platform flag is true.
 */
package com.me.dc.integration.mdm.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ModernMgmtEnrollmentUtils {
    private static final Logger logger = Logger.getLogger("MDMModernMgmtLogger");
    private ModernMgmtEnrollmentUtils() {

    }

    /**
     * Example: platform 1 with no matching Windows row makes isWindowsAutomaticEnrollmentEnabled
     * return false, so this returns true (disabled). Platform 3 skips both branches and returns
     * false.
     */
    public static boolean isUemAutomaticEnrollmentDisabled(final long customerId, final int platform) {
        if (platform == 2 && !isMacAutomaticEnrollmentEnabled(customerId)) {
            logger.log(Level.INFO, "Mac UEM Automatic Enrollment is disabled for this customer.");
            return true;
        } else if (platform == 1 && !isWindowsAutomaticEnrollmentEnabled(customerId)) {
            logger.log(Level.INFO, "Windows UEM Automatic Enrollment is disabled for this customer.");
            return true;
        }
        return false;
    }

    public static boolean isWindowsAutomaticEnrollmentEnabled(long customerId) {
        try {
            Criteria customerCriteria = new Criteria(Column.getColumn("MDMEnrollmentSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria platFormCriteria = new Criteria(Column.getColumn("MDMEnrollmentSettings", "ENABLE_FOR_WINDOWS"), true, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("MDMEnrollmentSettings", customerCriteria.and(platFormCriteria));
            // A non-empty result means at least one settings row for this customer has the Windows
            // flag set to true.
            return !dataObject.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching status of stopWindowsUEMEnrollment feature param  : ", e);
        }
        // Reached only after an exception, so a failed query counts as enabled and the caller does
        // not treat enrollment as disabled.
        return true;
    }

    public static boolean isMacAutomaticEnrollmentEnabled(long customerId) {
        try {
            Criteria customerCriteria = new Criteria(Column.getColumn("MDMEnrollmentSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            Criteria platFormCriteria = new Criteria(Column.getColumn("MDMEnrollmentSettings", "ENABLE_FOR_MAC"), true, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("MDMEnrollmentSettings", customerCriteria.and(platFormCriteria));
            return !dataObject.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching status of stopWindowsUEMEnrollment feature param  : ", e);
        }
        // As for Windows, a query failure falls through to true, so Mac enrollment counts as
        // enabled.
        return true;
    }

}
