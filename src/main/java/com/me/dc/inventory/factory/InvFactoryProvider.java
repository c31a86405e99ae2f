/*
 * Static lookups, sharing no state, each pass fully qualified class names to
 * ImplementationFactory.getImplementationClass and cast whatever it returns to the expected
 * service type. Which name is picked is decided inside ImplementationFactory. If the picked class
 * does not match the cast type, the cast throws ClassCastException.
 */
package com.me.dc.inventory.factory;

import com.me.dc.inventory.api.v1.service.InvComputerDetailsService;
import com.me.dc.inventory.api.v1.service.InventoryService;
import com.me.ems.framework.server.factory.ImplementationFactory;

public class InvFactoryProvider {
	public static InvSoftwareInterface getInvSoftwareImpl()
	{
		// The first and third names are the same class, so only the second position yields a
		// different implementation.
		return (InvSoftwareInterface) ImplementationFactory.getImplementationClass("com.me.dc.inventory.api.v1.service.InvSoftwareService", "com.me.dc.inventory.summaryserver.probe.api.v1.service.InvSoftwareService", "com.me.dc.inventory.api.v1.service.InvSoftwareService");
	}
	
	public static InvValidationInterface getInvValidationServiceImpl()
	{
		return (InvValidationInterface) ImplementationFactory.getImplementationClass("com.me.dc.inventory.api.v1.service.InvValidationService", "com.me.dc.inventory.summaryserver.probe.api.v1.service.PSInvValidationService", "com.me.dc.inventory.summaryserver.summary.api.v1.service.SSInvValidationService");
	}
	
	public static InvComputerDetailsService getInvComputerDetailsImpl()
	{
		// Passes five names rather than three; all but the third are the same class, so only that
		// position picks another implementation.
		return (InvComputerDetailsService) ImplementationFactory.getImplementationClass("com.me.dc.inventory.api.v1.service.InvComputerDetailsService", "com.me.dc.inventory.api.v1.service.InvComputerDetailsService", "com.me.dc.inventory.summaryserver.onpremise.summary.api.v1.service.SSInvComputerDetailsService", "com.me.dc.inventory.api.v1.service.InvComputerDetailsService", "com.me.dc.inventory.api.v1.service.InvComputerDetailsService");
	}
	
	public static InventoryService getInventoryServiceImpl()
	{
		return (InventoryService) ImplementationFactory.getImplementationClass("com.me.dc.inventory.api.v1.service.InventoryService", "com.me.dc.inventory.summaryserver.probe.api.v1.service.PSInventoryService", "com.me.dc.inventory.summaryserver.summary.api.v1.service.SSInventoryService");
	}
}
