/*
 * Returns a new set holding only the browser controller, a single-resource counterpart to the full
 * configuration registration set.
 */
package com.me.dc.configuration.api.jersey;

import com.me.dc.configuration.api.v1.controller.ConfigBrowserController;

import java.util.HashSet;
import java.util.Set;

public class ConfigJerseyOPController {
	private ConfigJerseyOPController() {}

	/**
	 * Has a return type, so this is a static method even though it shares the class name.
	 */
	public static Set<Class<?>> ConfigJerseyOPController() {
		Set<Class<?>> interfaceClasses = new HashSet<Class<?>>(1);
		interfaceClasses.add(ConfigBrowserController.class);
		return interfaceClasses;
	}
}
