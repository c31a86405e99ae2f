/*
 * Runs one background inventory job per call, picked by the integer "operationType" in the task
 * properties, and passes the other properties to static or singleton helpers in the inventory
 * package. Each case reads only the keys it needs and does its work on the calling thread. The
 * summary cases pass their work as a lambda to FairLockInvocationHandler under the shared
 * InvSummaryGenerator.SUMMARY_LOCK. One case refreshes a cached exclusion list while holding this
 * class's own monitor. Any Exception is caught and logged, so the scheduler never sees a failure
 * from this task.
 */
package com.adventnet.sym.server.inventory.task;

import com.adventnet.sym.server.integration.servicenow.ServiceNowDataSyncHandler;
import com.adventnet.sym.server.inventory.InvAutoUninstallSWUtils;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvDataPopulatorUtil;
import com.adventnet.sym.server.inventory.InvPostPopulationHandler;
import com.adventnet.sym.server.inventory.InvProhibitedSWReqUtil;
import com.adventnet.sym.server.inventory.InvSWMeteringUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvScanSettingsUtil;
import com.adventnet.sym.server.inventory.InvSummaryGeneration;
import com.adventnet.sym.server.inventory.InvSummaryGenerator;
import com.adventnet.sym.server.inventory.factory.InventoryFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler entry point that turns a property bag into a single inventory operation; it keeps no
 * state between calls apart from the static lock object.
 */
public class AsynInventoryTask implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger(AsynInventoryTask.class.getName());
    private static String sourceClass = "AsynInventoryTask";
    /**
     * Built with new Integer rather than Integer.valueOf, so it is a distinct object and not the
     * shared cached box for 1; code that synchronizes on some other boxed 1 will not contend with
     * this monitor. Because it is public, other classes can lock on it too.
     */
    public static final Integer INV_PSW_EXCLUSION_LOCK = new Integer(1);

    /**
     * The work runs on the thread that calls this method. A missing "operationType" fails the int
     * unboxing with a NullPointerException, and a non-Integer value throws ClassCastException.
     * Both end in the catch block. An unknown code matches no case and only reaches the FINEST
     * log.
     */
    @Override
    public void executeTask(Properties taskProps) {
        String sourceMethod = "executeTask";
        logger.log(Level.INFO, "**********************Executing AsynInventoryTask **************************");
        int operationType = 0;
        try {
            operationType = (int) taskProps.get("operationType");
            // Operations that work on all customers (192, 1908, 2480, 6138, 6139) come without
            // customerID. Both Long and String values are accepted through toString.
            Long customerID = taskProps.get("customerID") == null ? null : Long.parseLong(taskProps.get("customerID").toString());
            logger.log(Level.INFO, String.valueOf(operationType));
            switch (operationType) {

                    case 190: //Creating Commercial SW Summary Table data
                    {
                        // Boolean.valueOf is true only for the text "true", ignoring case; a null
                        // or any other parameter value leaves the feature off, and nothing is
                        // sent.
                        boolean isCSWEnabled = Boolean.valueOf(InvDBUtil.getCommSWParameter("COMMERCIAL_SW_ALERT"));
                        if (isCSWEnabled) {
                            logger.log(Level.INFO, "Thread started for storing Commercial SW Details");
                            InvSWUtils.getInstance().sendCommercialSWDetails();
                            logger.log(Level.INFO, "Thread completed for storing Commercial SW Details");
                        }
                        break;
                    }
                    case 191: //creating ProhSW and BlockExe Summary Table data
                    {
                        // When the flag is set, prohibited-software details are sent first and
                        // block-executable details second. If the first call throws, the second is
                        // skipped.
                        boolean isPSWEnabled = Boolean.valueOf(InvDBUtil.getInvParameter("PSW_BLOCKEXE_ALERT"));
                        if (isPSWEnabled) {
                            logger.log(Level.INFO, "Thread started for storing Prohibited SW Details");
                            InvSWUtils.getInstance().sendProhibitedSWDetails();
                            logger.log(Level.INFO, "Thread completed for storing Prohibited SW Details");
                            logger.log(Level.INFO, "Thread started for storing Block executable Details");
                            InvSWUtils.getInstance().sendBlockExeDetails();
                            logger.log(Level.INFO, "Thread completed for storing Block executable Details");
                        }
                        break;
                    }
                    case 192: //Storing in SW Details for SW Groups
                    {
                        logger.log(Level.INFO, "Thread started for storing Software Details for Software Grouping");
                        InvSWUtils.getInstance().sendSoftwareGroupDetails();
                        logger.log(Level.INFO, "Thread completed for storing Software Details for Software Grouping");
                        break;
                    }
                    case 6101: //Generating SW uninstall XML
                    {
                        InvAutoUninstallSWUtils.getInstance().generateSWUnistallXML(customerID);
                        break;
                    }
                    case 6102: //Generating Filter XML with exclusion data
                    {
                        // Three properties are required here. parentSWID may be a Long or a String
                        // because it goes through toString. childSWIDs must really be an
                        // ArrayList, or the cast fails. A missing isAsync throws a
                        // NullPointerException when the Boolean is unboxed.
                        Long parentSWID = Long.parseLong(taskProps.get("parentSWID").toString());
                        List childSWIDs = (ArrayList) taskProps.get("childSWIDs");
                        boolean isAsync = (Boolean) taskProps.get("isAsync");
                        logger.log(Level.INFO, "Thread started for generating Filter XML");
                        InvProhibitedSWReqUtil.generateExclusionFilter(parentSWID, childSWIDs, customerID, isAsync);
                        logger.log(Level.INFO, "Thread ended for generating Filter XML");
                        break;
                    }
                    case 6133://generate tech Summary
                    {
                        // technicianID is read before the lock is requested, so a missing or
                        // non-numeric value fails early without taking the lock. The lambda
                        // captures it and customerID because both are effectively final.
                        Long technicianID = Long.valueOf(taskProps.get("technicianID").toString());

                        // The lambda ignores the orgId it is given and returns null; only its side
                        // effect on the summary tables matters.
                        FairLockImpAPI fairLockImpAPI = orgId -> {
                            InvSummaryGenerator.generateTechnicianSummary(technicianID, customerID);
                            return null;
                        };

                        FairLockInvocationHandler.execute(InvSummaryGenerator.SUMMARY_LOCK, fairLockImpAPI);
                        break;
                    }
                    case 6131: //Populating Summary tables with counts
                    {
                        // With no customerID the lambda does nothing, but the lock is still
                        // requested through FairLockInvocationHandler.
                        FairLockImpAPI fairLockImpAPI = orgId -> {
                            if (customerID != null) {
                                InvSummaryGenerator.generateCompleteSummaryAndCounts(customerID);
                            }
                            return null;
                        };

                        FairLockInvocationHandler.execute(InvSummaryGenerator.SUMMARY_LOCK, fairLockImpAPI);
                        break;
                    }
                    case 6141: //generate Admin sum v2
                    {
                        // The newer summary API, guarded against a null customer in the same way
                        // as case 6131.
                        FairLockImpAPI fairLockImpAPI = orgId -> {
                            if (customerID != null) {
                                InvSummaryGeneration.newInstance().generateAdminSummaryAndCounts(customerID, -1L);
                            }
                            return null;
                        };
                        FairLockInvocationHandler.execute(InvSummaryGenerator.SUMMARY_LOCK, fairLockImpAPI);
                        break;
                    }
                    case 6142: //generate tech summary v2
                    {
                        Long technicianID = Long.valueOf(taskProps.get("technicianID").toString());

                        FairLockImpAPI fairLockImpAPI = orgId -> {
                            InvSummaryGeneration.newInstance().generateTechnicianSummaryAndCounts(technicianID, customerID, -1L);
                            return null;
                        };

                        FairLockInvocationHandler.execute(InvSummaryGenerator.SUMMARY_LOCK, fairLockImpAPI);
                        break;
                    }
                    case 6132: //Populating Summary tables
                    {
                        FairLockImpAPI fairLockImpAPI = orgId -> {
                            // The inventory parameter decides which flow runs. "true" selects the
                            // optimized InvSummaryGeneration path. Any other value, or no value,
                            // runs the older InvSummaryGenerator path. Unlike 6131 and 6141,
                            // customerID is passed on even when it is null.
                            if (Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW"))) {
                                InvSummaryGeneration.newInstance().generateAdminSummaryAndCounts(customerID, -1L);
                            } else {
                                InventoryFactoryProvider.getAPIForSummaryGeneration();
                                InvSummaryGenerator.generateCompleteSummary(customerID);
                            }
                            return null;
                        };

                        FairLockInvocationHandler.execute(InvSummaryGenerator.SUMMARY_LOCK, fairLockImpAPI);
                        break;
                    }
                    case 1908: //Auto-assign software as commercial.
                    {
                        logger.log(Level.INFO, "Thread started for auto-assign software as commercial...");
                        InvSWUtils.getInstance().autoAssignCSWDetails();
                        break;
                    }
                    case 1907: { //Handling Prohibited SW - Updating the summary table.
                        // allSWList must be an ArrayList; the list and customerID go unchanged
                        // into a new InvProhibitedSWReqUtil instance.
                        List allSWList = (ArrayList) taskProps.get("allSWList");
                        new InvProhibitedSWReqUtil().updateProhSWSummaryTable(allSWList, customerID);
                        break;
                    }
                    case 2480://Storing SW Pre-population details
                    {
                        logger.log(Level.INFO, "Thread to store pre-populated app definition details started...");
                        // customerIDs must be a Long[]. If it is null, the loop throws at .length.
                        // If one customer's update throws, the customers after it in the array are
                        // not processed, because the exception leaves the loop for the outer
                        // catch.
                        Long[] customerIDs = (Long[]) taskProps.get("customerIDs");
                        for (int q = 0; q < customerIDs.length; q++) {
                            Long custID = customerIDs[q];
                            InvSWMeteringUtil.getInstance().updateNewlyAddedRules(custID);
                        }
                        break;
                    }
                    case 6139: { //Handling Initial Load for Event Based Approach
                        logger.log(Level.INFO, "Going to set the initial event based approach HashMaps!");
                        // The three steps run in order on this thread. If any of them throws, the
                        // later steps are skipped and the catch below only logs the failure.
                        InvPostPopulationHandler.disableEventBasedFlow();                                    //disabling event based approach
                        InvDataPopulatorUtil.addToInvDataQ(Boolean.TRUE, null);            //populating all HashMaps with data
                        InvPostPopulationHandler.updateInvParamsForInitialSummaryCount();    //updating invParams for directly taking count in future
                        logger.log(Level.INFO, "Completed setting the initial event based approach HashMaps!");
                        break;
                    }
                    case 6138: {
                        logger.log(Level.INFO, "Going to update global psw exclusions since change in custom group..");
                        // Holding the class lock makes the database read and the cache put one
                        // unit for every caller that locks INV_PSW_EXCLUSION_LOCK. Two concurrent
                        // runs therefore cannot interleave and leave an older list in the cache.
                        synchronized (INV_PSW_EXCLUSION_LOCK) {
                            ArrayList globallyExcludedList = new ArrayList();
                            globallyExcludedList = InvDBUtil.getGloballyExcludedComputers();
                            // The list read under the lock replaces whatever is cached under the
                            // "globallyExcludedList" key.
                            ApiFactoryProvider.getCacheAccessAPI().putCache("globallyExcludedList", globallyExcludedList, 2);
                        }
                        logger.log(Level.INFO, "Completed updating global psw exclusions since change in custom group..");
                        break;
                    }
                 case 7001:
                    // This case logs to the ServiceNow integration logger instead of this class's
                    // logger, so its start and end messages appear with the other ServiceNow sync
                    // output.
                    java.util.logging.Logger.getLogger("ServiceNowIntegrationLogger").info("Going to start servicenow database sync from AsynInventoryTask");
                    ServiceNowDataSyncHandler.getInstance().syncDataFromServiceNow();
                    java.util.logging.Logger.getLogger("ServiceNowIntegrationLogger").info("Competed servicenow database sync from AsynInventoryTask");
                    break;
                case 7101: //Regenerating WMI class XML and cleaning up data
                    logger.log(Level.INFO, "Thread started for generating WMI class XML and data clean up");
                    // customerID is forwarded as read and may be null when the property is absent.
                    InvScanSettingsUtil.regenerateWMIClassAndCleanUpData(customerID);
                    break;
            }
            // Reached only when no exception was thrown, including when the operation code matched
            // no case; it logs the raw customerID property, not the parsed value.
            logger.log(Level.FINEST, "Finished task execution for operationType: " + operationType + "customerId: " + taskProps.get("customerID"));
        }
        catch (Exception e) {
            // Only Exception is caught. An Error thrown by a helper passes through this block and
            // skips the final log line.
            logger.log(Level.INFO, "**********************Failed AsynInventoryTask **************************");
            e.printStackTrace();
        }
        // Sits outside the try block, so it runs after both success and a caught failure.
        logger.log(Level.INFO, "**********************Finished Executing AsynInventoryTask **************************");
    }

}
