package com.me.edr.framework.factory;

import com.me.edr.core.license.arw.EDRARWLicenseUtil;

/**
 * The EDR module's APIs. EDR tasks are allowed while the installed licence holds the EDR add-on this server knows,
 * Anti-Ransomware (EDRARWLicenseUtil).
 */
public class EDRApiFactoryProvider {

    private static final EDRUtilAPI EDR_UTIL_API = () -> EDRARWLicenseUtil.getInstance().isArwLicensedCustomer();

    public static EDRUtilAPI getEDRUtilAPI() {
        return EDR_UTIL_API;
    }
}
