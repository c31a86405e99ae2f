/*
 * Fully qualified class names that MaintenanceServiceFactoryProvider hands together to
 * ImplementationFactory; being plain strings, a renamed class is not caught at compile time.
 */
package com.me.dcop.maintenance.factory;

public interface MaintenanceFactoryConstant {
	
	public static final String DC_MAINTENANCE_SERVICE = "com.me.dcop.maintenance.api.v1.service.MaintenanceWindowServiceImpl";
	public static final String PS_MAINTENANCE_SERVICE = "com.me.dcop.maintenance.summaryserver.probe.api.v1.service.PSMaintenanceWindowServiceImpl";
	public static final String SS_MAINTENANCE_SERVICE = "com.me.dcop.maintenance.summaryserver.summary.api.v1.service.SSMaintenanceWindowServiceImpl";
	
}
