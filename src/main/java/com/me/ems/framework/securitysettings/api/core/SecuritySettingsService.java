package com.me.ems.framework.securitysettings.api.core;

import java.util.Map;

/**
 * The security settings of a customer with their scores: among the details, "securePercentage",
 * "basicSettingsSecurePercentage" and "advancedSettingsSecurePercentage" hold the share of secure
 * settings as a Long percentage.
 */
public interface SecuritySettingsService {

    Map getSecuritySettingsDetails(Long customerId) throws Exception;
}
