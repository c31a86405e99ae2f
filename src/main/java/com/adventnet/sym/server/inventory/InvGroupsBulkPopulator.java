package com.adventnet.sym.server.inventory;

import java.util.ArrayList;

/**
 * The local groups (class 32, InvGroups and their members) of a batch of scans: each computer's groups are
 * worked out as the one-computer flow does (InvGroupsDataPopulator through InventoryDataPopulatorUtil) and
 * staged in its InventoryData; nothing is written here.
 */
public class InvGroupsBulkPopulator {

    private InvGroupsBulkPopulator() {
    }

    public static void populateGroupsData(ArrayList<InventoryData> invDataList) {
        InvBulkComputerPopulator.populate(invDataList, null, "groups", (base, invData) ->
                base.getInventoryDataPopulatorUtil().populateGroupsData(invData.agentData, invData.isDiffScan));
    }
}
