/*
 * Returns whatever ImplementationFactory yields for the three class names in
 * MaintenanceFactoryConstant, cast to MaintenanceWindowService, so an object of any other type
 * fails with ClassCastException.
 */
package com.me.dcop.maintenance.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class MaintenanceServiceFactoryProvider {
	public MaintenanceServiceFactoryProvider() {
	}

	public static MaintenanceWindowService getServerSettingsService() {
		return (MaintenanceWindowService) ImplementationFactory.getImplementationClass(MaintenanceFactoryConstant.DC_MAINTENANCE_SERVICE, MaintenanceFactoryConstant.PS_MAINTENANCE_SERVICE, MaintenanceFactoryConstant.SS_MAINTENANCE_SERVICE); 
	}
}
