/*
 * Collects four integration controller classes (help desk settings, integration, SDP integration
 * and the connect-manage controller) into one set for a caller to register together.
 */
package com.me.dc.integration.api.jersey;

import com.me.dc.integration.api.v1.controller.CWManageController;
import com.me.dc.integration.api.v1.controller.HelpDeskSettingsController;
import com.me.dc.integration.api.v1.controller.IntegrationController;
import com.me.dc.integration.api.v1.controller.SDPIntegrationController;

import java.util.HashSet;
import java.util.Set;

public class IntegrationJerseyControllers {
	
	/**
	 * A private constructor leaves only the static method for use.
	 */
	private IntegrationJerseyControllers() { }
	
	/**
	 * Builds a new HashSet on each call, so a caller can add to it without affecting other
	 * callers.
	 */
	public static Set<Class<?>> integrationJerseyControllers()
	{
        Set<Class<?>> hashSet = new HashSet<>();
        hashSet.add(HelpDeskSettingsController.class);
        hashSet.add(IntegrationController.class);
        hashSet.add(SDPIntegrationController.class);
        hashSet.add(CWManageController.class);
        
        return hashSet;
	}

}
