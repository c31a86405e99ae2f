/*
 * Implements InventoryAPI's processor lookup. Each call creates a new InvReportsUtil and returns
 * its list for the given resource ID without changing it.
 */
package com.me.dc.inventory.gateway;

import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;

public class InventoryAPIDirectory implements InventoryAPI
{

    @Override
    public List getProcessorInfo(Long resourceID)
            throws SyMException {
        InvReportsUtil invReportsUtil = new InvReportsUtil();
        return invReportsUtil.getProcessorInfo(resourceID);
    }
    
}
