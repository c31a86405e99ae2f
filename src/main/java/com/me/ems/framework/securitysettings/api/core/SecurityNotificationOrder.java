/*
 * Maps three advice names to fixed order numbers 0 to 2, and returns null for any other name,
 * including null.
 */
package com.me.ems.framework.securitysettings.api.core;

import java.util.HashMap;
import java.util.Map;

public class SecurityNotificationOrder {

	/**
	 * Double-brace initialization fills an anonymous HashMap subclass once, at class load.
	 */
	private static Map<String, Integer> notifyOrder = new HashMap<String, Integer>() {{
        put("Security_Level", 0);
        put("Enforce_HTTPS", 1);
        put("SecurityAdvisory_MailNotify", 2);
    }};
	
	public static Integer getNotifyOrder(String adviceName) {
		if(notifyOrder.containsKey(adviceName)) {
			return notifyOrder.get(adviceName);
		}
		return null;
	}
}
