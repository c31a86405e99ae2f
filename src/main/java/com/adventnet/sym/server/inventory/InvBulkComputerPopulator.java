package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Runs a one-computer populator of the agent's JSON data (the ones InventoryBasePopulator binds, which the
 * inv-data queue runs for a single scan) for each computer of a bulk batch. The populator works on that
 * computer's scan (resource, customer, name, scan kind, agent data) and stages its rows in the computer's own
 * InventoryData (added, updated and deleted rows), which InvBulkDataPopulator merges and writes for the whole
 * batch in one transaction. A failure marks that computer's scan as failed (error 2000) and the batch goes on.
 * Used by the bulk populators whose logic the one-computer populators already hold.
 */
class InvBulkComputerPopulator {

    private static final String SOURCE_CLASS = "InvBulkComputerPopulator";
    private static final Logger LOGGER = Logger.getLogger("InventoryLog");

    /** One computer's population through the populators bound to its scan. */
    interface Step {
        void populate(InventoryBasePopulator basePopulator, InventoryData invData) throws Exception;
    }

    private InvBulkComputerPopulator() {
    }

    /**
     * Runs the step for each valid scan of the batch whose customer does not exclude the class (classID null:
     * no exclusion applies, as in the one-computer flow).
     */
    static void populate(ArrayList<InventoryData> invDataList, Integer classID, String dataName, Step step) {
        for (InventoryData invData : invDataList) {
            if (!invData.isValidData() || invData.agentData == null || (classID != null && invData.excludedClassIDs.contains(classID))) {
                continue;
            }
            InvLogger invLogger = InvLogger.getInstance().initializeLogObject();
            try {
                invLogger.addNestedObject(InventoryDataPopulator.populationTime);
                invLogger.addNestedObject(InventoryDataPopulator.recordCounts);
                step.populate(bind(invData), invData);
            } catch (Exception e) {
                SyMLogger.error(LOGGER, SOURCE_CLASS, "populate", "Exception while populating " + dataName + " data for " + invData.computerName, e);
                invData.errorCode = 2000L;
                invData.failureMsg = "Problem in populating " + dataName + " data";
            } finally {
                invLogger.persistLog();
            }
        }
    }

    /** Populators bound to the computer's scan, staging into its InventoryData (same sharing mode as the inv-data queue's). */
    private static InventoryBasePopulator bind(InventoryData invData) {
        InventoryBasePopulator basePopulator = new InventoryBasePopulator(InvDataProcessor.staticFlow);
        InventoryDataPopulator populator = basePopulator.getInventoryDataPopulator();
        populator.updateResourceID(invData.resourceID);
        populator.updateCustomerID(invData.customerID);
        populator.updateComputerName(invData.computerName);
        populator.updateDomainName(invData.domainName);
        populator.updateAuditID(invData.auditID);
        populator.updateOSType(invData.osType);
        populator.updateOffsetTime(invData.computerOffsetTime);
        populator.updatePreviousScanTime(invData.previousScanTime);
        populator.updateCurrentScanTime(invData.currentScanTime);
        populator.updateDiffScan(invData.isDiffScan);
        populator.updateFirstScan(invData.isFirstScan);
        populator.updateUserScan(invData.isUserScan);
        populator.updateInventoryData(invData.agentData);
        populator.updateInventoryNWAddDO(invData.invNewDO);
        populator.updateInventoryAddDO(invData.invAddDO);
        populator.updateInventoryUpdateDO(invData.invUpdateDO);
        populator.updateInventoryCompAddDO(invData.invExtnAddDO);
        return basePopulator;
    }
}
