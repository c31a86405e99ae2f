/*
 * Declares the privacy operations that the factory-supplied implementations provide: breach
 * notification data, data protection details per login, saving a consent map with its request, and
 * turning a customer ID string into a Long.
 */
package com.me.dc.factory;

import com.me.dc.common.api.utils.DCAPIException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface PrivacySettingsService {
	
	public Map showBreachNotification();
	public Map dataProtection(Long loginId) throws DCAPIException;
	public boolean saveConsentList(Long loginId, Long resourceId, String macAddress, Map consentList, HttpServletRequest httpServletRequest) throws DCAPIException;
	public Long validateCustomer(String customerId) throws DCAPIException;
}
