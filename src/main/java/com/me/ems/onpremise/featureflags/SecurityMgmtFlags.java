/*
 * Decides whether the secure gateway server feature may run. It combines the license object, a
 * stored product parameter and the trial settings into one boolean.
 */
package com.me.ems.onpremise.featureflags;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerLicenseUtils;

import java.util.logging.Logger;

public class SecurityMgmtFlags {

    private static final Logger logger=Logger.getLogger("SecurityLogger");

    public static boolean isSGSUnderValidLicenseOrTrial() {
        final String validLicenseFromDB = SyMUtil.getSyMParameter("fs_license_valid");
        // Any one of three sources is enough, and they are checked left to right with
        // short-circuiting. The first is the license's own flag. The second is the stored
        // fs_license_valid parameter reading true in any case. The third is the trial flag being
        // on with an expiry period above zero. A null parameter counts as false.
        return LicenseProvider.getInstance().isFwsEnabled() || (validLicenseFromDB != null && validLicenseFromDB.equalsIgnoreCase("true")) || (SecureGatewayServerLicenseUtils.isSGSTrialFlagEnabled() && SecureGatewayServerLicenseUtils.getSGSTrialExpiryPeriod() > 0L);
    }

}
