package com.me.devicemanagement.onpremise.server.license.factory.thresholdvalidator;

import java.util.Map;

/**
 * Checks a licence being applied against the counts this server is sized for. It only warns: the licence is
 * applied or refused by the licence checks alone.
 */
public interface LicenseThresholdValidator {

    /**
     * Whether the licence's counts go beyond the server's thresholds. The map holds the licence's endpoints
     * (noOfEndPoints), technicians (NumberOfTechnicians), modules (moduleComponents) and product (productName).
     */
    boolean isLicenseThresholdExceeded(Map<String, Object> licenseScalabilityMap);
}
