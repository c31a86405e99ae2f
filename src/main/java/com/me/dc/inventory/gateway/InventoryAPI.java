package com.me.dc.inventory.gateway;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;

/**
 * Inventory data that other modules read through DCApiFactoryProviderCore.getInventoryAPI().
 */
public interface InventoryAPI
{
    List getProcessorInfo(Long resourceID) throws SyMException;
}
