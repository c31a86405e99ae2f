/*
 * Writes the processed inventory scans for a batch of computers into the database and logs timing
 * summaries for the batch. Six of the sub-populators share one ProcessedScanDataStore and fill it
 * stage by stage in populateData. mergeAllData then folds each valid computer's data into that
 * store, and commitDataObject writes the whole store in one user transaction.
 * logPopulationStartSummary stamps each InventoryData with a start time, and
 * logPopulationEndSummary measures elapsed time from those stamps. prePopulateData and
 * postPopulateData run fixed sequences of utility steps over the same list.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance owns one ProcessedScanDataStore. The audit, certificate, device driver, software,
 * computer and hardware populators all receive it, while the virtual machine and services
 * populators are built without it.
 */
public class InvBulkDataPopulator {

    /**
     * Passed as the source-class argument to every SyMLogger.error call in this class.
     */
    private static String sourceClass = "InvBulkDataPopulator";
    /**
     * Kept as a string rather than a boolean; the constructor sets it to the TRIM_COLUMN_VALUES
     * inventory parameter, or "false" when that parameter is absent.
     */
    public String trimColumnValues = null;
    /**
     * Accumulates the add, update and delete work of the whole batch, so that commitDataObject can
     * write every computer in a single transaction.
     */
    private ProcessedScanDataStore processedScanDataStore = new ProcessedScanDataStore();

    /**
     * General log for stage timings, the JSON summary and errors; processingLog receives only the
     * fixed-width table rows.
     */
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static Logger processingLog = Logger.getLogger("InvProcessingLog");

    private InvAuditDataPopulator invAuditDataPopulator = new InvAuditDataPopulator(processedScanDataStore);
    private InvCertificateBulkPopulator invCertificateBulkPopulator = new InvCertificateBulkPopulator(processedScanDataStore);
    private InvDeviceDriverBulkPopulator invDeviceDriverBulkPopulator = new InvDeviceDriverBulkPopulator(processedScanDataStore);
    private InvSoftwareBulkPopulator invSoftwareBulkPopulator = new InvSoftwareBulkPopulator(processedScanDataStore);
    private InvComputerDataPopulator invComputerDataPopulator = new InvComputerDataPopulator(processedScanDataStore);
    private InvHardwareBulkPopulator invHardwareBulkPopulator = new InvHardwareBulkPopulator(processedScanDataStore);
    private InvVirtualmachineBulkPopulator invVirtualmachineBulkPopulator = new InvVirtualmachineBulkPopulator();
    private InvServicesBulkPopulator invServicesBulkPopulator = new InvServicesBulkPopulator();

    public InvBulkDataPopulator() {
        if (this.trimColumnValues == null) {
            // The field is still null at this point, so the inventory parameter is read once for
            // every new instance.
            this.trimColumnValues = InvDBUtil.getInvParameter("TRIM_COLUMN_VALUES");
            this.trimColumnValues = (this.trimColumnValues == null)?"false":this.trimColumnValues;
        }
    }

    /**
     * Sets both the millisecond start stamp and a readable start time on every entry.
     * logPopulationEndSummary and dataPopulationEntries subtract startTimeInMs from the current
     * time, so this must run first for the elapsed times to be meaningful.
     */
    public void logPopulationStartSummary (ArrayList<InventoryData> invDataList) {
        for (InventoryData invData : invDataList) {
            invData.startTimeInMs = System.currentTimeMillis();
            invData.startTime = Calendar.getInstance().getTime().toString();

        }
    }

    /**
     * Appends gaplen spaces and returns the new string, for example fillgaps("PC|||", 3) gives
     * "PC|||   ". A zero or negative gaplen skips the loop and returns strVal unchanged, so an
     * over-long column just runs into the next one.
     */
    public static String fillgaps (String strVal, int gaplen) {
        for (int i = 0; i < gaplen; i++) {
            strVal = strVal + " ";
        }
        return strVal;
    }

    /**
     * Builds one row of the processing table, with each value followed by "|||" and padded toward
     * a fixed column width. The padding is the width minus the value's length plus 7. For
     * computerName "PC1", that is 10 - 3 + 7 = 14 spaces after "PC1|||".
     */
    public static void dataPopulationEntries (Logger logger, InventoryData invData) {
        int len2 = 30;
        int len1 = 10;
        int gaplen = 7;
        String scanType = ((invData.isDiffScan)?"DIFF":"FULL");
        // Integer division truncates to whole seconds, so 2500 ms is shown as "2".
        String totalTime = String.valueOf((System.currentTimeMillis() - invData.startTimeInMs) / 1000);
        String endTime = Calendar.getInstance().getTime().toString();
        String status = "Success";
        // An errorCode of -1 counts as success; any other code shows failureMsg in the remarks
        // column.
        if (invData.errorCode != -1) {
            status = invData.failureMsg;
        }

        String printstr = invData.computerName + "|||";
        printstr = fillgaps(printstr, len1 - invData.computerName.length() + gaplen);
        printstr = printstr + scanType + "|||";
        printstr = fillgaps(printstr, len1 - scanType.length() + gaplen);
        printstr = printstr + invData.startTime + "|||";
        // Start and end times use the wider width of 30 because Date.toString() output is longer
        // than a computer name or scan type.
        printstr = fillgaps(printstr, len2 - invData.startTime.length() + gaplen);
        printstr = printstr + endTime + "|||";
        printstr = fillgaps(printstr, len2 - endTime.length() + gaplen);
        printstr = printstr + totalTime + "|||";
        printstr = fillgaps(printstr, len2 - totalTime.length() + gaplen);
        printstr = printstr + status + "|||";

        logger.log(Level.INFO, printstr);
    }

    /**
     * Passes the output file name and the two header lines to dataPopulationFileHandling. It then
     * writes one table row per computer and logs the whole batch as a JSON array. Any exception is
     * caught and logged without its stack trace, so a summary failure never reaches the caller.
     */
    public void logPopulationEndSummary (ArrayList<InventoryData> invDataList) {
        try {
            // The header spacing is laid out by hand to sit roughly over the padded columns that
            // dataPopulationEntries produces.
            String line1 = "COMPUTER               SCANTYPE               START_TIME                            END_TIME                               TIME_TAKEN                       REMARKS";
            String line2 = "--------               --------               ----------                            --------                               ----------                       --------";

            InventoryDataPopulatorUtil.dataPopulationFileHandling("invprocessinglog0.txt", line1, line2, processingLog);

            JSONArray populationSummary = new JSONArray();
            logger.log(Level.INFO, "Number of objects for InvProcessing log: " + invDataList.size());
            for (InventoryData invData : invDataList) {
                JSONObject summaryJSONObj = new JSONObject();
                summaryJSONObj.put("START_TIME", invData.startTime);
                summaryJSONObj.put("COMPUTER_NAME", invData.computerName);
                summaryJSONObj.put("FAILURE_MSG", invData.failureMsg);

                summaryJSONObj.put("SCANTYPE", ((invData.isDiffScan)?"DIFF":"FULL"));
                // The end time is read while this loop runs, so it reflects when the summary was
                // printed, not when the population finished.
                summaryJSONObj.put("END_TIME", Calendar.getInstance().getTime().toString());

                // Seconds elapsed since logPopulationStartSummary stamped this entry, truncated by
                // integer division.
                long totalTime = (System.currentTimeMillis() - invData.startTimeInMs) / 1000;
                summaryJSONObj.put("TOTAL_TIME", totalTime+"sec");

                String status = "Success";
                if (invData.errorCode != -1) {
                    status = invData.failureMsg;
                }

                populationSummary.put(summaryJSONObj);
                summaryJSONObj.put("REMARKS", status);
                // The same computer also gets a fixed-width row in processingLog, built
                // independently of the JSON object.
                dataPopulationEntries(processingLog, invData);
            }

            logger.log(Level.INFO, "POPULATION SUMMARY \n" + populationSummary.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while printing processing summary");
        }

    }


    /**
     * Runs six utility steps over the whole list in a fixed order. There is no exception handling
     * here, so a failure in any step propagates to the caller and skips the remaining steps.
     */
    public void prePopulateData (ArrayList<InventoryData> invData) {

            InvDataPopulatorUtil.getAgentDetails(invData);
            InvDataPopulatorUtil.updateAuditInfo(invData);
            InvDataPopulatorUtil.updateComputeroffset(invData);
            InvDataPopulatorUtil.isDataInSync(invData);
            InvDataPopulatorUtil.updateOSType(invData);
            InvDataPopulatorUtil.updateExclusionList(invData);

    }

    /**
     * Runs the post-population steps in order, ending with addToPostPopulationQ after the scan
     * parameters and error status have been updated. deleteCustomUserWithoutGroupMembers takes no
     * list and acts independently of the batch. As in prePopulateData, an exception stops the
     * sequence and propagates.
     */
    public void postPopulateData(ArrayList<InventoryData> invData) {

            InvHardwareBulkPopulator.updateDiskDriveFreeSpace(invData);
            InvComputerDataPopulator.updateComputerSpaceData(invData);
            InvMetroScanAppsPopulator.populateMetroAppScanStatus(invData);
            InvSystemUsersBulkPopulator.deleteCustomUserWithoutGroupMembers();
            InvSoftwareBulkPopulator.deleteDuplicateSW(invData);
            InvSoftwareBulkPopulator.sendProhibitedSWNotifications(invData);
            InvClientScanStatusPopulator.setClientScanStatus(invData);
            InvDataPopulatorUtil.updateScanParams(invData);
            InvDataPopulatorUtil.updateErrorStatus(invData);

            InvDataPopulatorUtil.addToPostPopulationQ(invData);
    }


    /**
     * Runs each data stage over the whole batch, then merges and commits the shared store and
     * performs per-resource follow-ups. Every value put into timeTakenJSON is elapsed milliseconds
     * for that stage. Any exception, including the SyMException thrown by commitDataObject, is
     * caught and logged at the bottom, so this method never throws.
     */
    public void populateData (ArrayList<InventoryData> invData) {
        try {
            JSONObject timeTakenJSON = new JSONObject();
            // The total runs from the first stage through the follow-up loops, so the last log
            // line covers more than the COMMIT entry alone.
            Long totalStartTime = System.currentTimeMillis();
            Long startTime = -1l;
            Long timeTakenInSec = -1l;

            // Populating Computer Related Data
            startTime = System.currentTimeMillis();
            // Computer data goes first; the later stages receive the same list after this
            // populator has processed it.
            invComputerDataPopulator.populateComputerData(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("COMPUTER_DATA", timeTakenInSec);

            // Populating System Users Related Data
            startTime = System.currentTimeMillis();
            InvSystemUsersBulkPopulator.populateSysUsersData(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("SYSTEM_USERS_DATA", timeTakenInSec);

            // Populating Software Related Data
            startTime = System.currentTimeMillis();
            invSoftwareBulkPopulator.populateSoftwareData(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("SOFTWARE_DATA", timeTakenInSec);

            // Populating OS information
            startTime = System.currentTimeMillis();
            InvOSDataPopulatorNew.populateOSData(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("COMPUTER_OS_DATA", timeTakenInSec);

            // Populating Hardware related DATA
            startTime = System.currentTimeMillis();
            invHardwareBulkPopulator.populateHardwareData(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("HARDWARE_DATA", timeTakenInSec);


            // Populating Device Driver Related DATA
            startTime = System.currentTimeMillis();
            invDeviceDriverBulkPopulator.populateDeviceDriverData(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("DEVICE_DRIVER_DATA", timeTakenInSec);

            // Populating Certificate Related DATA
            startTime = System.currentTimeMillis();
            invCertificateBulkPopulator.populateCertificateData(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("CERTIFICATE_DATA", timeTakenInSec);

            // Populating Services Related Data
            startTime = System.currentTimeMillis();
            invServicesBulkPopulator.populateServiceData(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("SERVICE_DATA", timeTakenInSec);

            // Populating Groups Related Data
            startTime = System.currentTimeMillis();
            InvGroupsBulkPopulator.populateGroupsData(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("GROUPS_DATA", timeTakenInSec);

            // Populating Shares Related Data
            startTime = System.currentTimeMillis();
            InvSharesBulkPopulator.populateSharesData(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("SHARES_DATA", timeTakenInSec);

            // Populating Computer Ext Related Data
            startTime = System.currentTimeMillis();
            InvComputerExtnBulkPopulator.populateComputerExtnData(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("COMPUTER_EXTN_DATA", timeTakenInSec);

            // Populating Bitlocker Related Data
            startTime = System.currentTimeMillis();
            // The six security-related populators below are timed together as a single
            // SECURITY_DATA entry, because startTime is reset only once before them.
            InvBitLockerBulkPopulator.populateBitlockerData(invData);
            // Populating Antivirus Related Data
            InvAntivirusBulkPopulator.populateAntivirusStatus(invData);
            // Populating Win Firewalls Related Data
            InvWinFirewallBulkPopulator.populateWinFirewallsStatus(invData);
            // Populating Firewalls Related Data
            InvFirewallBulkPopulator.populateFirewallsStatus(invData);
            // Populating Mac Firewalls Related Data
            InvMacSecurityBulkPopulator.populateMacFirewallsStatus(invData);
            // Populating Mac FileVault Data
            InvMacSecurityBulkPopulator.populateMacFileVaultStatus(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("SECURITY_DATA", timeTakenInSec);
            
            // Populating Virtual machine's related datas
            startTime = System.currentTimeMillis();
            invVirtualmachineBulkPopulator.populateVirtualMachineData(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("VIRTUAL_MACHINE_DATA", timeTakenInSec);

            // These queue additions happen before the merge and commit, so they run even if the
            // later database commit fails.
            InvDataPopulatorUtil.addDataToWarrantyQ(invData);
            InvDataPopulatorUtil.addDataToServiceNowQ(invData);
            CustomerInfoUtil.getInstance();
            // The SDP queue step is skipped whenever isSAS() reports true.
            if (!CustomerInfoUtil.isSAS()) {
                InvDataPopulatorUtil.addDataToSDPQ(invData);
            }

            // The audit populator shares processedScanDataStore and runs before mergeAllData, so
            // its output is part of the single commit.
            invAuditDataPopulator.populateAuditData(invData);
            mergeAllData(invData);

            startTime = System.currentTimeMillis();
            // If the commit fails, commitDataObject throws, and the disk-space and audit-entry
            // loops below are skipped along with both timing logs.
            commitDataObject(invData);
            timeTakenInSec = System.currentTimeMillis() - startTime;
            timeTakenJSON.put("COMMIT", timeTakenInSec);

            for (InventoryData inventoryData : invData) {
                // Runs only after a successful commit, once for each computer in the batch, valid
                // or not.
                InvUtil.checkAndResetDiskSpaceAlerts(inventoryData.resourceID,inventoryData.customerID);
            }
            
            for (InventoryData invDatum : invData) {
                InvUtil.RemoveAuditEntry(invDatum.resourceID);
            }
            logger.log(Level.INFO, "Time taken for individual actions in ms : " + timeTakenJSON.toString());
            logger.log(Level.INFO, "Total Time taken for commiting in DB :" + (System.currentTimeMillis() - totalStartTime)+"ms");
        } catch (Exception e) {
           // Catches failures from every stage and from the commit alike, so the per-computer
           // error codes set elsewhere are the only failure signal left to later steps.
           logger.log(Level.SEVERE, "Exception while populating data",e);
        }
    }

    /**
     * Folds the data of every valid computer into the shared store and isolates merge failures to
     * the computer that caused them.
     */
    private void mergeAllData (ArrayList<InventoryData> invDataList) {
        // Each backup field is set to the object the live field refers to at this moment; no copy
        // is made here. handleCommitComputerWise writes from these backup fields.
        processedScanDataStore.backupInventoryNWAddDO = processedScanDataStore.inventoryNWAddDO;
        processedScanDataStore.backupInventoryAddDO = processedScanDataStore.inventoryAddDO;
        processedScanDataStore.backupInventoryUpdateDO = processedScanDataStore.inventoryUpdateDO;
        processedScanDataStore.backupInventoryCompAddDO = processedScanDataStore.inventoryCompAddDO;
        processedScanDataStore.backupComponentIdList = processedScanDataStore.componentIdList;
        processedScanDataStore.backupDeleteQueryArrayList = processedScanDataStore.deleteQueryArrayList;


        for (InventoryData invData : invDataList) {
            // Entries failing isValidData are left out of the merge entirely and keep whatever
            // error state they already have.
            if (invData.isValidData()) {
                try {
                    invData.mergeToCommonNewAddDO(processedScanDataStore);
                    invData.mergeToCommonAddDO(processedScanDataStore);
                    invData.mergeToCommonUpdationDO(processedScanDataStore);
                    invData.mergeToCommonExtnAddDO(processedScanDataStore);
                    invData.addtoCommonComponentIdList(processedScanDataStore);
                    invData.addToCommonDeleteQueryList(processedScanDataStore);
                } catch (Exception e) {
                    // A failure marks only this computer with errorCode 2000 and a merge failure
                    // message; the loop continues with the remaining computers.
                    logger.log(Level.SEVERE, "Exception while merging data for computer " + invData.computerName, e);
                    invData.errorCode = 2000;
                    invData.failureMsg = "Problem in merge operation";
                }
            }
        }

    }

    /**
     * Writes the whole merged store in one user transaction. Component rows are deleted first,
     * then the queued delete queries run, then the new-add, add, update and component-add data
     * objects are written. On any failure the transaction is rolled back, every computer in the
     * batch gets errorCode 2000, and SyMException 1001 is thrown.
     */
    private void commitDataObject(ArrayList<InventoryData> invDataList) throws SyMException {
        String sourceMethod = "commitDataObject";
        Boolean success = false;
        try {
            SyMUtil.getUserTransaction().begin();
            // The IN-criteria delete is built only when at least one component id was collected.
            if (processedScanDataStore.componentIdList.size() > 0) {
                DeleteQuery commonDeleteQuery = new DeleteQueryImpl("InvComponent");
                // Deletes every InvComponent row whose COMPONENT_ID appears in the collected list,
                // in a single query.
                commonDeleteQuery.setCriteria(new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"),processedScanDataStore.componentIdList.toArray(),QueryConstants.IN));
                SyMUtil.getPersistenceLite().delete(commonDeleteQuery);
            }

            ArrayList<DeleteQuery> deleteQueryList = processedScanDataStore.deleteQueryArrayList;
            for (DeleteQuery deleteQuery : deleteQueryList) {
                SyMUtil.getPersistenceLite().delete(deleteQuery);
            }

            logger.log(Level.FINE, "Inventory New DO " + processedScanDataStore.inventoryNWAddDO);
            DBHandlerFactoryProvider.getDBHandler().add(processedScanDataStore.inventoryNWAddDO);

            logger.log(Level.FINE, "Inventory Add DO " + processedScanDataStore.inventoryAddDO);
            DBHandlerFactoryProvider.getDBHandler().add(processedScanDataStore.inventoryAddDO);

            logger.log(Level.FINE, "Inventory Update DO " + processedScanDataStore.inventoryUpdateDO);
            DBHandlerFactoryProvider.getDBHandler().update(processedScanDataStore.inventoryUpdateDO);

            logger.log(Level.FINE, "Inventory comp DO " + processedScanDataStore.inventoryCompAddDO);
            DBHandlerFactoryProvider.getDBHandler().add(processedScanDataStore.inventoryCompAddDO);
            SyMUtil.getUserTransaction().commit();
            success=true;
        } catch (Exception ex) {
            // The original commit exception is logged before the rollback is attempted, so it is
            // recorded even if the rollback fails.
            try {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception during commit : ",ex);
                SyMUtil.getUserTransaction().rollback();
            } catch (Exception ex1) {
                SyMLogger.error(logger,sourceClass,sourceMethod,"Exception during DB rollback for : ",ex1);

            } finally {
                // This finally block runs whether or not the rollback succeeded. It marks the
                // whole batch as failed, leaving failureMsg untouched, and always throws 1001
                // wrapping the original commit exception rather than any rollback exception.
                for (InventoryData invData : invDataList) {
                    invData.errorCode = 2000;
                }
                throw new SyMException(1001, ex);
            }
        }
    }


    /**
     * Commits in two phases. First, the common data from the store's backup fields is written in
     * one transaction. Then each computer's own delete queries and data objects are written in a
     * separate transaction per computer. A failure in the first phase throws SyMException 1000. A
     * failure for one computer rolls back only that computer's transaction, marks it with
     * errorCode 2000, and moves on to the next.
     */
    private void handleCommitComputerWise(ArrayList<InventoryData> invDataList) throws SyMException {
        String sourceMethod = "handleCommitComputerWise";
        try {
            SyMUtil.getUserTransaction().begin();
            DeleteQuery commonDeleteQuery = new DeleteQueryImpl("InvComponent");
            commonDeleteQuery.setCriteria(new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"),processedScanDataStore.componentIdList.toArray(),QueryConstants.IN));
            SyMUtil.getPersistenceLite().delete(commonDeleteQuery);

            ArrayList<DeleteQuery> deleteQueryList = processedScanDataStore.deleteQueryArrayList;
            for (DeleteQuery deleteQuery : deleteQueryList) {
                SyMUtil.getPersistenceLite().delete(deleteQuery);
            }
            SyMUtil.getPersistenceLite().add(processedScanDataStore.backupInventoryNWAddDO);
            SyMUtil.getPersistenceLite().add(processedScanDataStore.backupInventoryAddDO);
            SyMUtil.getPersistenceLite().update(processedScanDataStore.backupInventoryUpdateDO);
            SyMUtil.getPersistenceLite().add(processedScanDataStore.backupInventoryCompAddDO);
            SyMUtil.getUserTransaction().commit();
        } catch (Exception ex) {
            try {
                SyMUtil.getUserTransaction().rollback();
                SyMLogger.error(logger,sourceClass,sourceMethod,"Exception during DB commit of common data : ",ex);
            } catch (Exception ex1) {
                SyMLogger.error(logger,sourceClass,sourceMethod,"Exception during DB rollback of common data : ",ex1);
                // When the rollback itself fails, the rollback exception is wrapped and thrown,
                // and the original commit exception is only logged.
                throw new SyMException(1000, ex1);
            }
            throw new SyMException(1000, ex);
        }

        for (InventoryData invData : invDataList) {
            try {
                SyMUtil.getUserTransaction().begin();
                DeleteQuery commonDeleteQuery = new DeleteQueryImpl("InvComponent");
                // The delete criteria use this computer's own component id list from
                // getComponentIdList, not the shared store's list.
                commonDeleteQuery.setCriteria(new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"),invData.getComponentIdList().toArray(),QueryConstants.IN));
                SyMUtil.getPersistenceLite().delete(commonDeleteQuery);

                ArrayList<DeleteQuery> deleteQueryList = invData.getDeleteQueryList();
                for (DeleteQuery deleteQuery : deleteQueryList) {
                    SyMUtil.getPersistenceLite().delete(deleteQuery);
                }
                SyMUtil.getPersistenceLite().add(invData.getNewAddDO());
                SyMUtil.getPersistenceLite().add(invData.getAddDO());
                SyMUtil.getPersistenceLite().update(invData.getUpdationDO());
                SyMUtil.getPersistenceLite().add(invData.getExtnAddDO());
                SyMUtil.getUserTransaction().commit();
            } catch (Exception e) {
                // The rollback is attempted before the error is recorded. Both the normal and the
                // failed-rollback paths set the same error code and message, so the computer is
                // marked failed either way and the loop continues.
                try {
                    SyMUtil.getUserTransaction().rollback();
                    SyMLogger.error(logger,sourceClass,sourceMethod,"Exception during DB commit for computer: "+invData.computerName,e);
                    invData.errorCode = 2000;
                    invData.failureMsg = "Problem in commit operation";
                } catch (Exception ex1) {
                    SyMLogger.error(logger,sourceClass,sourceMethod,"Exception during DB rollback for computer: "+invData.computerName,ex1);
                    invData.errorCode = 2000;
                    invData.failureMsg = "Problem in commit operation";
                }

            }
        }
    }
}
