package com.adventnet.sym.server.inventory;

import java.util.ArrayList;

/**
 * The BitLocker state of the drives (InvBitlockerStatus, InvBitlockerRecoveryKey) of a batch of scans: each
 * computer's drives are worked out as the one-computer flow does (InvBitlockerDataPopulator) and staged in its
 * InventoryData; nothing is written here.
 */
public class InvBitLockerBulkPopulator {

    private InvBitLockerBulkPopulator() {
    }

    public static void populateBitlockerData(ArrayList<InventoryData> invDataList) {
        InvBulkComputerPopulator.populate(invDataList, null, "bitlocker", (base, invData) ->
                base.getInvBitlockerDataPopulator().populateBitlockerStatus(invData.agentData, invData.isDiffScan));
    }
}
