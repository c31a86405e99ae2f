/*
 * Sets the live chat URL and widget code for this product by checking demo mode first, then a
 * zh_CN locale, then license type "R", with the default code in every other case. Only the zh_CN
 * branch replaces the URL, using the .cn host. Any exception, for example from reading the locale,
 * is logged and reported as isErrorOccurred.
 */
package com.me.dc.common.api.core;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.common.core.LiveChatHandler;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCMSPLiveChatHandler implements LiveChatHandler {
	private static Logger logger = Logger.getLogger(DCMSPLiveChatHandler.class.getName());

	public void getProductSpecificLiveChatData(Map<String, Object> detailsMap) {
		try {
			boolean isDemoMode = ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
			String localeString = I18N.getLocale().toString();
			String licenseType = LicenseProvider.getInstance().getLicenseType();
			// The global URL is written first, so every branch except zh_CN keeps it.
			detailsMap.put("url", "https://salesiq.zoho.com/widget");
			if (isDemoMode) {
				detailsMap.put("widgetCode",
						"YOUR_DCMSP_DEFAULT_WIDGET_CODE");
			} else if ("zh_CN".equals(localeString)) {
				detailsMap.put("widgetCode",
						"YOUR_DCMSP_CN_WIDGET_CODE");
				detailsMap.put("url", "https://salesiq.zoho.com.cn/widget");
			} else if ("R".equals(licenseType)) {
				detailsMap.put("widgetCode",
						"YOUR_DCMSP_R_WIDGET_CODE");
			} else {
				detailsMap.put("widgetCode",
						"YOUR_DCMSP_DEFAULT_WIDGET_CODE");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred in product specific handling", ex);
			detailsMap.put("isErrorOccurred", Boolean.valueOf(true));
		}
	}
}
