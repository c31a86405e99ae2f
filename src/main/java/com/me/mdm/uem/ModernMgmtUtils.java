/*
 * Decides whether modern devices may be managed. This is allowed when the license is UEM capable,
 * or when the license type is T or F and modern management is capable. The result is logged at
 * WARNING on every call.
 */
package com.me.mdm.uem;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ModernMgmtUtils {

    public static Boolean isModernMgmtAllowed()
    {
        boolean isEndpointServiceEnabled = MDMApiFactoryProvider.getMDMUtilAPI().isLicenseUEMCapable();
        boolean isDCFreeOrTrial = isDCFreeOrTrial();
        boolean isModernEnrollmentAllowed = isDCFreeOrTrial || isEndpointServiceEnabled;
        Logger.getLogger(ModernMgmtUtils.class.getName()).log(Level.WARNING, "Is Managing modern devices allowed: {0}", isModernEnrollmentAllowed);
        return isModernEnrollmentAllowed;
    }

    private static boolean isDCFreeOrTrial()
    {
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        boolean isTrialCustomer = licenseType.equalsIgnoreCase("T");
        boolean isFreeCustomer = licenseType.equalsIgnoreCase("F");
        boolean isModernMgmtCapable = MDMApiFactoryProvider.getMDMUtilAPI().isModernMgmtCapable();
        // Both parts must hold, so a T or F license alone is not enough without modern-management
        // capability.
        return isModernMgmtCapable && (isFreeCustomer || isTrialCustomer);
    }
}
