/*
 * Collects three alert controller classes (templates, SMS, notification preferences) into one set
 * for a caller to register together.
 */
package com.me.dc.integration.api.jersey;

import com.me.emsalerts.notifications.api.v1.controller.NotificationPreferenceController;
import com.me.emsalerts.notifications.api.v1.controller.TemplatesController;
import com.me.emsalerts.sms.api.v1.controller.SMSController;

import java.util.HashSet;
import java.util.Set;

public class EmsAlertJerseyControllers {
	
	/**
	 * A private constructor leaves only the static method for use.
	 */
	private EmsAlertJerseyControllers() { }
	
	/**
	 * Builds a new HashSet on each call, so a caller can add to it without affecting other
	 * callers.
	 */
	public static Set<Class<?>> emsAlertJerseyControllers()
	{
        Set<Class<?>> hashSet = new HashSet<>();
        hashSet.add(TemplatesController.class);
        hashSet.add(SMSController.class);
        hashSet.add(NotificationPreferenceController.class);
        
        return hashSet;
	}

}
