/*
 * Always supplies the same SalesIQ widget URL and widget code, with no license or locale checks.
 * The catch only flags isErrorOccurred if a map write throws, for example on an unmodifiable map.
 */
package com.me.dc.common.api.core;

import com.me.ems.framework.common.core.LiveChatHandler;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCPLiveChatHandler implements LiveChatHandler {
	private static Logger logger = Logger.getLogger(DCPLiveChatHandler.class.getName());

	public void getProductSpecificLiveChatData(Map<String, Object> detailsMap) {
		try {
			detailsMap.put("url", "https://salesiq.zoho.com/widget");
			detailsMap.put("widgetCode",
					"YOUR_DCP_WIDGET_CODE");
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred in product specific handling", ex);
			detailsMap.put("isErrorOccurred", Boolean.valueOf(true));
		}
	}
}
