package com.adventnet.sym.server.inventory;

import java.util.ArrayList;

/**
 * The services (class 31, InvServices) of a batch of scans: each computer's services are worked out as the
 * one-computer flow does (InvServicesDataPopulator through InventoryDataPopulatorUtil) and staged in its
 * InventoryData; nothing is written here. Skipped for customers that exclude class 31.
 */
public class InvServicesBulkPopulator {

    public void populateServiceData(ArrayList<InventoryData> invDataList) {
        InvBulkComputerPopulator.populate(invDataList, 31, "services", (base, invData) ->
                base.getInventoryDataPopulatorUtil().populateServicesData(invData.agentData, invData.isDiffScan));
    }
}
