/*
 * Runs the scheduled inventory overall summary job. An optional daily cleanup runs first; then,
 * under the summary fair lock, the USE_OPTIMIZED_SUMMARY_GEN_FLOW parameter chooses between a
 * batched summary flow and a per-customer flow. The batched flow reads the last full-summary time
 * and the technician IDs, stamps this run's start time up front, and writes the old time back if
 * generation fails. It splits the work by customer when MSP is on and uses the default customer
 * otherwise. Both flows then record the overall generation time, may refresh the event-based
 * summary data, and the elapsed time is logged in a finally block.
 */
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler to generate overall summary.
 */
public class InvOverallSummaryGenerator implements SchedulerExecutionInterface {

    /**
     * Same name as the first argument given to persistLog in the finally block.
     */
    private static Logger logger = Logger.getLogger("InvOverallSummaryGenerationLogger");

    /**
     * Catches every exception from the locked work, so the scheduler never sees a failure; the
     * cleanup and license steps also have their own catches so their failures do not stop later
     * steps.
     */
    @Override
	public void executeTask(Properties props) {
		logger.log(Level.INFO, "Inventory Overall Summary Generation task has been started");

        // Taken before cleanup, so one value serves as FULL_SUMMARY_GEN_TIME, the technicians'
        // full-summary time, OVERALL_SUMMARY_GENERATION_TIME and the start of the "OvSum"
        // duration.
        long startTime = System.currentTimeMillis();
		try {
            // Kept in its own try so a cleanup failure is logged and summary generation still
            // runs; the cleanup runs only when the parameter equals "true" in any letter case.
            try {
				String paramValue = InvDBUtil.getInvParameter("INV_DAILY_CLEANUP_ENABLED");
				if(paramValue != null && paramValue.equalsIgnoreCase("true")) {
					InvCleanUpUtil.invokeDailyCleanup();
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception occurred while invoking daily cleanup", ex);
			}
            // Holds all summary work and runs only inside FairLockInvocationHandler.execute below;
            // its customer argument is not read.
            FairLockImpAPI fairLockImpAPI = customer->{
                logger.log(Level.INFO, "Going to generate Inventory Overall Summary for all technicians");
                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                // Boolean.parseBoolean gives false for null, so a missing parameter selects the
                // per-customer flow in the else branch.
                if(Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW"))) {
					InvSummaryLogger logModel = InvSummaryLogger.getInstance();
					// Creates the log object that the batch steps fill and that the finally block
					// times and persists.
					logModel.initializeLogObject();
                    InvSummaryGeneration invSummaryGeneration = InvSummaryGeneration.newInstance();
                    Long lastFullSummaryGenTime = invSummaryGeneration.getLastFullSummaryGenTime();
                    Long[] invTechnicians = invSummaryGeneration.getTechnicianIDs();
					// Stamped before generating; the failure branches write lastFullSummaryGenTime
					// back, so the stored time moves forward only after a complete success.
					InvDBUtil.updateInvParameter("FULL_SUMMARY_GEN_TIME",Long.toString(startTime));
                    if(!isMSP){
                        Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
						logModel.addNestedObject(Arrays.toString(new Long[]{customerID}));
                        logger.log(Level.INFO,"Going to generate overall summary for technician IDs : {0}, customer ID : {1}, Last Full Summary Gen Time : {2}",new Object[]{Arrays.toString(invTechnicians),customerID,lastFullSummaryGenTime});
                        boolean isSuccess = invSummaryGeneration.generateSummaryAndCounts(invTechnicians,customerID,lastFullSummaryGenTime);
                        if(isSuccess) {
							InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "true");
							// On success, both the global parameters and each technician's own
							// records are marked with this run's start time and as up to date.
							invSummaryGeneration.addOrUpdateInvTechnicianFullSummaryGenTime(invTechnicians,Long.toString(startTime));
                            invSummaryGeneration.addOrUpdateInvTechnicianCompleteSummaryUpToDate(invTechnicians);
                        }else{
                            logger.log(Level.SEVERE,"Overall Summary Generation Could not be completed.. Exception occurred!");
                            InvDBUtil.updateInvParameter("FULL_SUMMARY_GEN_TIME", lastFullSummaryGenTime.toString());
                        }

                    }else{
                        Long[] customerIDList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
                        logger.log(Level.INFO,"Going to generate overall summary for scoped technician IDs : {0}, customer IDs : {1}, Last Full Summary Gen Time : {2}",new Object[]{Arrays.toString(invTechnicians),Arrays.toString(customerIDList),lastFullSummaryGenTime});
                        boolean isAdminSummarySuccess =  true;
                        boolean isTechnicianSummarySuccess =  true;
                        // A null customer list skips admin batches but leaves
                        // isAdminSummarySuccess true, so only the technician batches decide
                        // success.
                        if(customerIDList != null) {
                            int str = 0;
                            int batchSize = invSummaryGeneration.getSummaryGenBatchSize();
                            int customerIDListLength = customerIDList.length;
                            // Cuts the list into windows of batchSize; with 120 customers and a
                            // batch size of 50 the windows are [0,50), [50,100) and [100,120).
                            while (str < customerIDListLength) {
                                int end = Math.min(str + batchSize, customerIDListLength);
								Long[] customerBatch = new Long[end - str];
								System.arraycopy(customerIDList, str, customerBatch, 0, end - str);
									logModel.addNestedObject(Arrays.toString(customerBatch));
									// The generate call comes first in the &&, so every batch
									// still runs after an earlier failure; the flag stays false
									// once any batch returns false.
									isAdminSummarySuccess = invSummaryGeneration.generateAdminSummaryForMSP(customerBatch, lastFullSummaryGenTime) && isAdminSummarySuccess;
                                str = end;
                            }
                        }

                        if(invTechnicians.length >0) {
                            // Technicians are grouped by customer, and each customer's list is
                            // batched the same way as the admin list, with the same
                            // non-short-circuit success tracking.
                            HashMap<Long, ArrayList<Long>> scopedTechnicians = invSummaryGeneration.getCustomersAndScopedTechnicianMapping(invTechnicians);
                            for(Long customerID : scopedTechnicians.keySet()) {
                                Long[] technicianIDs = scopedTechnicians.get(customerID).toArray(new Long[0]);
                                int str = 0;
                                int batchSize = invSummaryGeneration.getSummaryGenBatchSize();
                                int technicianIDsLength = technicianIDs.length;
                                while (str < technicianIDsLength) {
                                    int end = Math.min(str + batchSize, technicianIDsLength);
									Long[] technicianBatch = new Long[end - str];
									System.arraycopy(technicianIDs, str, technicianBatch, 0, end - str);
									// Registers the customer entry before nesting the technician
									// batch under it in the summary log.
									logModel.addNestedObject(Arrays.toString(new Long[]{customerID}));
                                    logModel.addNestedObject(Arrays.toString(new Long[]{customerID}),Arrays.toString(technicianBatch));
                                    isTechnicianSummarySuccess = invSummaryGeneration.generateTechnicianSummaryForMSP(technicianBatch, customerID, lastFullSummaryGenTime) && isTechnicianSummarySuccess;
                                    str = end;
                                }
                            }
                        }
                        // Up-to-date flags and technician times are written only when every admin
                        // and technician batch succeeded; otherwise the previous full-summary time
                        // is restored.
                        if(isAdminSummarySuccess && isTechnicianSummarySuccess){
                            if(customerIDList != null) {
								invSummaryGeneration.updateCompleteSummaryUpToDateParamForMSP(customerIDList);
							}
                            if(invTechnicians.length>0) {
								invSummaryGeneration.updateFullSummaryGenTimeForScopedTechnicians(invTechnicians,Long.toString(startTime));
                            }
                        }else{
							logger.log(Level.SEVERE,"Overall Summary Generation Could not be completed.. Exception occurred!");
							InvDBUtil.updateInvParameter("FULL_SUMMARY_GEN_TIME", lastFullSummaryGenTime.toString());
                        }
                    }
                   // Runs after the summary work whatever the summary outcome, and only in the
                   // batched flow; its exceptions are logged and do not stop the steps after it.
                   InvSWLicenseHandler licenseHandler =  new InvSWLicenseHandler();
                    try {
                        logger.log(Level.INFO,"Going to generate license compliance status");
                        licenseHandler.generateSWLicenseUsage();
                        logger.log(Level.INFO,"Successfully generated license compliance status");
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE,"exception while generating license compliance status",ex);
                    }
                } else {
					// Per-customer flow: one complete summary for the default customer, or one for
					// each customer ID from the database when MSP is on, then the home-page
					// schedule summary.
					if(!isMSP){
					    Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
						InvSummaryGenerator.generateCompleteSummaryAndCounts(customerID);
					}else{
						Long[] customerIDList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
						for(Long cusID : customerIDList) {
							InvSummaryGenerator.generateCompleteSummaryAndCounts(cusID);
						}
                    }
					InvSummaryGenerator.generateScheduleSummaryForHomePage();
                }// end of else
				// Reached in both flows only if nothing above threw, since an exception leaves the
				// lambda before this point.
				InvDBUtil.updateInvParameter("OVERALL_SUMMARY_GENERATION_TIME", Long.toString(startTime));
                // The admin and technician summaries are copied into the event-based data only
                // when this cache entry equals "1"; null or any other value just logs.
                String isEventSummary = (String) ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
                if ((isEventSummary != null) && isEventSummary.equals("1")) {
					logger.log(Level.INFO, "Going to updating the latest complete summary data to the Event Based Summary Data...");
					InvPostPopulationHandler.getAdminSummaryFromTable();
					InvPostPopulationHandler.getTechnicianSummaryFromTable();
					logger.log(Level.INFO, "Updated the latest complete summary data to the Event Based Summary Data...");
				} else {
					logger.log(Level.INFO, "Event based summary not enabled...");
				}
                // FairLockImpAPI needs a return value, and nothing reads this one.
                return null;
            };// end of function
            
            // Uses the same lock key, InvSummaryGenerator.SUMMARY_LOCK, as the post-population
            // queue processor.
            FairLockInvocationHandler.execute(InvSummaryGenerator.SUMMARY_LOCK, fairLockImpAPI);
        } catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occured while executing the inventory overall summary generation task", e);
        } finally {
			// Runs even after a failure; the time since startTime is stored under "OvSum" and
			// persisted only when the singleton holds a log object.
			if(InvSummaryLogger.getInstance().getLogObject() != null) {
				InvSummaryLogger.getInstance().getLogObject().put("OvSum",System.currentTimeMillis() - startTime);
                InvSummaryLogger.getInstance().persistLog("InvOverallSummaryGenerationLogger","OverallSummaryGeneration");
            }
        }
        logger.log(Level.INFO, "Successfully executed the overall inventory summary generation scheduled task");
	}

}
