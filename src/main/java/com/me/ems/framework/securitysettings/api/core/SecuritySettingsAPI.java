package com.me.ems.framework.securitysettings.api.core;

import com.me.ems.framework.securitysettings.api.v1.model.SecuritySettingsModel;

import java.util.Map;

/**
 * Only setSecuritySettings has to be implemented. Every default method below does nothing.
 */
public interface SecuritySettingsAPI {

	/**
	 * This method is used to set the advanced settings
	 * @param securityModelObject
	 * @throws Exception
	 */
	public void setSecuritySettings(SecuritySettingsModel securityModelObject) throws Exception;

	/**
	 * This method is used to save the basic settings and advanced settings
	 * @param securitySettingsDetails
	 * @param userName
	 * @param customerId
	 * @throws Exception
	 */
	public default void saveSecuritySettings(Map securitySettingsDetails, String userName, Long customerId) throws Exception{
		
	}

	/**
	 * This method is used to set the details of the security alert
	 * @param securityModelObject
	 * @throws Exception
	 */
	public default void setSecurityAlertDetails(SecuritySettingsModel securityModelObject) throws Exception {

	}

	/**
	 * This method is used to set the security redirection details
	 * @param securityModelObject
	 * @throws Exception
	 */
	public default void setSecurityRedirectionDetails(SecuritySettingsModel securityModelObject) throws Exception {
		
	}

	/**
	 * This method is used to get the security enforce details
	 * @throws Exception
	 */
	public default Map getSecurityEnforceDetails() throws Exception{
		// Implementations that do not override this return null, so callers must handle a null
		// map.
		return null;
	}
	/**
	 * Does nothing by default, so mail alert settings are silently ignored unless an
	 * implementation overrides it.
	 */
	public default void setConfigureMailAlert(SecuritySettingsModel securityModelObject) throws Exception {
		
	}
}
