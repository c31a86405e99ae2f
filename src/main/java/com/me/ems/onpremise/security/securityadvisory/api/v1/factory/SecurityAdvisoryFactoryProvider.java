/*
 * Lazily creates and caches one SecurityAdvisoryAPI implementation, picking the class by server
 * role and instantiating it reflectively from the names in SecurityAdvisoryFactoryConstants. The
 * controller calls getSecurityAdvisoryService on each request, so the cached instance is shared by
 * all callers.
 */
package com.me.ems.onpremise.security.securityadvisory.api.v1.factory;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityAdvisoryFactoryProvider {

    private static final Logger LOGGER = Logger.getLogger("SecurityLogger");

    private static SecurityAdvisoryAPI securityAdvisoryAPI = null;

    private SecurityAdvisoryFactoryProvider() {
    }

    public static SecurityAdvisoryAPI getSecurityAdvisoryService() {
        try {
            if (securityAdvisoryAPI == null) {
                // Probe is checked before summary, so if both checks were true the probe class
                // would be chosen.
                if (SyMUtil.isProbeServer()) {
                    securityAdvisoryAPI = (SecurityAdvisoryAPI) Class.forName(SecurityAdvisoryFactoryConstants.PS_SECURITY_ADVISORY_SERVICE).newInstance();
                } else if (SyMUtil.isSummaryServer()) {
                    securityAdvisoryAPI = (SecurityAdvisoryAPI) Class.forName(SecurityAdvisoryFactoryConstants.SS_SECURITY_ADVISORY_SERVICE).newInstance();
                } else {
                    securityAdvisoryAPI = (SecurityAdvisoryAPI) Class.forName(SecurityAdvisoryFactoryConstants.DC_SECURITY_ADVISORY_SERVICE).newInstance();
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // A failed load is only logged; the method then returns null, and since the field
            // stays null a later call tries again.
            LOGGER.log(Level.INFO, "Exception while getting SecurityAdvisoryService", e);
        }
        return securityAdvisoryAPI;
    }
}
