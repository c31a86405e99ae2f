/*
 * Collects the JAX-RS classes of the configuration module into one set for registration: the
 * configuration authorization filter and twelve resource controllers, including the user logon and
 * power reports controller from the reports package. Every call builds and returns a new mutable
 * set, so a caller may add to it without affecting later calls. The class holds no state and
 * cannot be instantiated.
 */
package com.me.dc.configuration.api.jersey;

import com.me.dc.configuration.api.filters.ConfigurationAuthorizationFilter;
import com.me.dc.configuration.api.v1.controller.CollectionController;
import com.me.dc.configuration.api.v1.controller.ConfigBrowserController;
import com.me.dc.configuration.api.v1.controller.ConfigDashboardController;
import com.me.dc.configuration.api.v1.controller.ConfigDeployController;
import com.me.dc.configuration.api.v1.controller.ConfigPersistController;
import com.me.dc.configuration.api.v1.controller.ConfigSettingsController;
import com.me.dc.configuration.api.v1.controller.ConfigTemplateController;
import com.me.dc.configuration.api.v1.controller.ConfigTrashController;
import com.me.dc.configuration.api.v1.controller.ConfigurationController;
import com.me.dc.configuration.api.v1.controller.ScriptRepositoryController;
import com.me.dc.configuration.api.v1.controller.TargetController;
import com.me.dc.reports.api.v1.controller.UserLogonPowerReportsController;

import java.util.HashSet;
import java.util.Set;

public class ConfigJerseyController {
	/**
	 * Private so the class is used only through its static method.
	 */
	private ConfigJerseyController()
	{}

	public static Set<Class<?>> configJerseyController()
	{
		// Thirteen classes are added here; the constructor argument is only an initial capacity,
		// so the set still grows if more are added.
		Set<Class<?>> interfaceClasses = new HashSet<Class<?>>(13);
		//filter - begin
		interfaceClasses.add(ConfigurationAuthorizationFilter.class);
		//filter - end
		interfaceClasses.add(CollectionController.class);
		interfaceClasses.add(ConfigBrowserController.class);
		interfaceClasses.add(ConfigDashboardController.class);
		interfaceClasses.add(ConfigDeployController.class);
		interfaceClasses.add(ConfigPersistController.class);
		interfaceClasses.add(ConfigSettingsController.class);
		interfaceClasses.add(ConfigTemplateController.class);
		interfaceClasses.add(ConfigTrashController.class);
		interfaceClasses.add(ConfigurationController.class);
		interfaceClasses.add(ScriptRepositoryController.class);
		interfaceClasses.add(TargetController.class);
		interfaceClasses.add(UserLogonPowerReportsController.class);
		return interfaceClasses;
	}
}
