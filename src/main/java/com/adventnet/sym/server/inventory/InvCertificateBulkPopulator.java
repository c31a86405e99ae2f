package com.adventnet.sym.server.inventory;

import java.util.ArrayList;

/**
 * The certificates (class 47, InvCertificates and their computer and user mappings) of a batch of scans: each
 * computer's certificates are worked out as the one-computer flow does (InvCertificateDataPopulator through
 * InventoryDataPopulatorUtil) and its new rows staged in its InventoryData. The mappings that populator removes
 * and the certificates it changes it applies itself (processedCertificatesData, which the one-computer flow
 * runs at its commit); here they are applied right after that computer's population, before the batch's
 * commit. Skipped for customers that exclude class 47.
 */
public class InvCertificateBulkPopulator {

    /** Made with the batch's store, as the other bulk populators are; the staged rows reach it through each InventoryData. */
    public InvCertificateBulkPopulator(ProcessedScanDataStore processedScanDataStore) {
    }

    public void populateCertificateData(ArrayList<InventoryData> invDataList) {
        InvBulkComputerPopulator.populate(invDataList, 47, "certificate", (base, invData) -> {
            base.getInventoryDataPopulatorUtil().populateCertificateData(invData.agentData, invData.isDiffScan);
            base.getInvCertificateDataPopulator().processedCertificatesData();
        });
    }
}
