/*
 * Regenerates inventory summaries for the customer and user tied to a scheduled task, raises
 * inventory alerts, and then marks that task completed. executeTask reads the task row and stops
 * early if there are no managed computers or the task is already COMPLETED. Otherwise it runs
 * summary generation under the shared summary fair lock, choosing admin or technician scope and
 * the optimized or legacy flow. It then calls generateAlerts, which takes the largest matching
 * task ID and an audit ID stored in inventory parameters. isAuditCompleted separately reports
 * whether any computer of an audit still has pending scan data, checking the database and then
 * Rocks, Redis or the DCQueueInvInfoExtn table.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.queue.RedisQueueUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps no per-run state beyond the two logging fields; every run reads its inputs from taskProps
 * and the database.
 */
public class InvSummaryGenerationTask implements SchedulerExecutionInterface {

    private Logger logger = Logger.getLogger("InventoryLog");
    /**
     * Passed as the class label on every SyMLogger call in this class.
     */
    private String sourceClass = "InvSummaryGenerationTask";

    /**
     * taskProps must carry "schedulerClassID" as a decimal string. A missing or non-numeric value
     * makes Long.valueOf throw NumberFormatException, which the generic catch logs. No exception
     * ever leaves this method, so a failed run only shows in the log and leaves the task status
     * unchanged.
     */
    @Override
    public void executeTask(Properties taskProps) {
        String sourceMethod = "executeTask";
        try {
            SyMLogger.info(logger, sourceClass, sourceMethod, "********************Inventory Scheduled Summary Generation Starts********************");
            // Returns before the task row is read, so the task keeps whatever status it had.
            if(InvDBUtil.getManagedComputerCount() == 0) {
                SyMLogger.info(logger, sourceClass, sourceMethod, "No Managed Computers.. Skipping Summary Generation Task..");
               return;
            }
            Long schedulerClassID = Long.valueOf((String) taskProps.get("schedulerClassID")).longValue();
            DeviceMgmtTaskUtil taskUtil = DeviceMgmtTaskUtil.getInstance();
            DataObject taskDetailsDO = taskUtil.getSchTaskDetailsDO(schedulerClassID);
            // When the task has no TaskDetails row, nothing is generated and only the end banner
            // is logged.
            if (taskDetailsDO.containsTable("TaskDetails")) {
                Row taskDetailsRow = taskDetailsDO.getRow("TaskDetails");
                if (taskDetailsRow != null) {
                    String status = (String) taskDetailsRow.get("STATUS");
                    // compareTo is an exact, case-sensitive match on "COMPLETED". A finished task
                    // is not summarized or alerted on a second time.
                    if ((status != null) && (status.compareTo("COMPLETED") == 0)) {
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Inventory Task : "+taskDetailsRow.get("TASK_ID")+" is already completed. So, skipping summary generation.");
                    } else {
                    Long userID = (Long) taskDetailsDO.getRow("TaskToUserRel").get("USER_ID");
                    // userID is the stored user; technicianID is the login ID derived from it and
                    // is used for the admin check, the summary calls and the per-technician
                    // parameters.
                    Long technicianID = DMUserHandler.getLoginIdForUserId(userID);
                    Long customerID = (Long) taskDetailsDO.getRow("TaskToCustomerRel").get("CUSTOMER_ID");
                    // Decides the scope: a user managing all computers gets the customer-wide
                    // summary, anyone else a technician-scoped one.
                    boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
                    CustomerInfoUtil.getInstance().isMSP();
                    // The lambda captures the effectively final locals above and ignores its
                    // customer argument; all of its work runs while the lock is held.
                    FairLockImpAPI fairLockImpAPI = (customer) -> {

                            // Runs for both roles, before the role-specific summary.
                            InvSummaryGenerator.updateScanOnHoldSummary(userID, technicianID, customerID);
                            if (!isAdmin) {
                                // The flag is read on each run, so changing the parameter switches
                                // flows on the next run. A missing value parses as false and
                                // selects the legacy path.
                                if(Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW"))){
                                    InvSummaryGeneration.newInstance().generateTechnicianSummaryAndCounts(technicianID, customerID, -1L);
                                }else{
                                    InvSummaryGenerator.generateTechnicianSummary(technicianID, customerID);
                                }
                            }
                            else {
                                if (Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW")) ){
                                    InvSummaryGeneration.newInstance().generateAdminSummaryAndCounts(customerID, -1L);
                                }else{
                                    InvSummaryGenerator.generateCompleteSummaryAndCounts(customerID);
                                    // Only on the legacy admin path, and only for MSP setups, is
                                    // the up-to-date marker stored for this customer and
                                    // technician.
                                    if(CustomerInfoUtil.getInstance().isMSP()) {
                                        InvDBUtil.addInvCustTechnicianParameter(customerID, technicianID, "COMPLETE_SUMMARY_UPTODATE", "true"); 
                                    }
                                }
                               
                            }
                            return null;
                    };
                    // Runs the lambda under InvSummaryGenerator.SUMMARY_LOCK, so summary
                    // generations sharing that lock do not overlap. Alert generation and the
                    // status update below run after the lock is released.
                    FairLockInvocationHandler.execute(InvSummaryGenerator.SUMMARY_LOCK, fairLockImpAPI); // execute the FairLockImpApi

                    // If this throws, control jumps to the catch, so the task row is not marked
                    // COMPLETED and the SCHEDULED_TASK_ID parameter is kept.
                    generateAlerts(customerID,technicianID,isAdmin,userID);
                    // Epoch milliseconds at the moment the summary and alerts finished.
                    Long completionTime = new Long(System.currentTimeMillis());
                    taskDetailsRow.set("COMPLETIONTIME", completionTime);
                    taskDetailsRow.set("STATUS", "COMPLETED");
                    taskDetailsRow.set("REMARKS", "Inventory Summary for complete network has been generated");
                    // Changes to the row stay in memory until the DataObject is written back by
                    // the persistence update on the next line.
                    taskDetailsDO.updateRow(taskDetailsRow);
                    SyMUtil.getPersistence().update(taskDetailsDO);
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Scheduled task is completed.");
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Deleteing SCHEDULED_TASK_ID from InvParams");
                    // The key is per customer: customer 5 gives "SCHEDULED_TASK_ID_5".
                    InvDBUtil.deleteInvParameter("SCHEDULED_TASK_ID_"+customerID);
                    }
                }
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "********************Inventory Scheduled Summary Generation Ends********************");
        } catch (DataAccessException ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Data Access Exception while executing summary generation task " + ex);
        } catch (Exception exp) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while executing summary generation task " + exp);
        }
    }

    /**
     * Finds the task to attach alerts to and the audit they belong to, generates the alerts unless
     * this is the first inventory scan, and then clears the stored audit ID. Exceptions from the
     * query or from alert generation propagate to executeTask.
     */
    private void generateAlerts(Long customerID, Long technicianID, boolean isAdmin, Long userID) throws Exception {
    	Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), new Integer(22), QueryConstants.EQUAL);
    	SoMUtil.getInstance().getSoMComputerResourceIDs(criteria);
        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskDetails"));
        // All three joins are inner joins, so a task missing its schedule, customer or user link
        // is excluded.
        query.addJoin(new Join("TaskDetails", "ScheduledTaskDetails", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("TaskDetails", "TaskToCustomerRel", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("TaskDetails", "TaskToUserRel", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
        // Limits the match to tasks of type 98 that belong to this customer and this user.
        Criteria typeCrit = new Criteria(Column.getColumn("TaskDetails", "TYPE"), Integer.valueOf(98), QueryConstants.EQUAL);
        typeCrit = typeCrit.and(new Criteria(Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID"),customerID, QueryConstants.EQUAL));
        typeCrit = typeCrit.and(new Criteria(Column.getColumn("TaskToUserRel", "USER_ID"),userID, QueryConstants.EQUAL));
        query.setCriteria(typeCrit);
        query.addSelectColumn(Column.getColumn(null,"*"));
        // Sorting TASK_ID in descending order puts the largest matching ID first, which
        // getFirstValue then picks.
        query.addSortColumn(new SortColumn("TaskDetails","TASK_ID", false));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        if (dobj.containsTable("TaskDetails")) {
            Long taskID = (Long) dobj.getFirstValue("TaskDetails", "TASK_ID");
            if (taskID != null) {
                boolean isFirstScan = false;
                try {
                    // A failing check is logged and treated as "not first scan", so alerts are
                    // still generated.
                    isFirstScan = InvUtil.isFirstInventoryScan();
                } catch (Exception ex) {
                    SyMLogger.error(logger, sourceClass, "generateAlerts", "Exception while checking whether this inventory scan is first scan.\n", ex);
                }
                // On a first scan no alerts are raised and the stored audit ID is left in place.
                if (!isFirstScan) {
                    InvAlertsHandler alertsObj = new InvAlertsHandler();
                    // Task exists for the audit stored in SCHEDULED_AUDIT_ID_CUSTID
                    String auditID = getAuditID(isAdmin, technicianID, customerID);
                    if (auditID != null) {
                        SyMLogger.info(logger, sourceClass, "generateAlerts", "Audit ID in InvParams : " + auditID);
                        // new Long(auditID) parses the stored string; a non-numeric value throws
                        // NumberFormatException up to executeTask.
                        alertsObj.generateInventoryAlerts(taskID, new Long(auditID), null, null,technicianID,customerID,true,null);
                        // Deleted only after alerts succeed, so a later run finds no audit ID and
                        // takes the "already generated" branch below.
                        deleteInventoryParams(isAdmin, customerID, technicianID);
                        SyMLogger.info(logger, sourceClass, "generateAlerts", "Successfully generated inventory alerts");
                    } else {
                    	 SyMLogger.info(logger, sourceClass, "generateAlerts", "Audit ID in InvParams is null. Alerts are already generated for Scheduled scan.");
                    }
                }
            } else {
                SyMLogger.info(logger, sourceClass, "generateAlerts", "failed to generate inventory alerts.  Task id obtained is null");
            }
        } else {
            SyMLogger.info(logger, sourceClass, "generateAlerts", "failed to generate inventory alerts.  Task id obtained is null");
        }
    }
    
    /**
     * Returns true when no computer of the audit has SCAN_STATUS -1. It also returns true when
     * none of those computers still has queued inventory data carrying this audit ID; otherwise it
     * returns false. Exceptions are rethrown unchanged.
     */
    public boolean isAuditCompleted(Long auditID) throws Exception {
        String sourceMethod = "isAuditCompleted";
        try {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Checking whether all computers are scanned for AUDIT_ID : " + auditID);
            String table = "InvAuditToComputerRel";
            Criteria crit1 = new Criteria(Column.getColumn(table, "AUDIT_ID"), auditID, QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn(table, "SCAN_STATUS"), new Integer(-1), QueryConstants.EQUAL);
            crit1 = crit1.and(crit2);
            // Loads every InvAuditToComputerRel row of this audit whose SCAN_STATUS is -1.
            DataObject dobj = DataAccess.get(table, crit1);
            if(dobj.isEmpty()) {
            	 SyMLogger.info(logger, sourceClass, sourceMethod, "Scanning is completed for AUDIT_ID : " + auditID);
            	 return true;
            }
        
            // Collects the RESOURCE_ID of each such computer, to look up its queued data.
            Iterator iterator = dobj.getRows(table);
            ArrayList resourceIDs = new ArrayList();
            while(iterator.hasNext()) {
            	Row row = (Row)iterator.next();
                resourceIDs.add(row.get("RESOURCE_ID"));
            }
            if(resourceIDs != null && !resourceIDs.isEmpty()) {
            	// These flags pick where queued data is looked up: Rocks only when both are true,
            	// Redis when only enableRedis is true, and the database table otherwise.
            	boolean isRedis = Boolean.parseBoolean(SyMUtil.getSyMParameter("enableRedis"));
            	boolean isRocks = Boolean.parseBoolean(SyMUtil.getSyMParameter("enableRocks"));
            	if(isRedis){
            		if(isRocks){
            			// Any queued record carrying the same audit ID means the audit is still in
            			// progress. For example, auditID 1001 and a record with AUDIT_ID "1001"
            			// give false.
            			ArrayList<JSONObject> qDataList = ApiFactoryProvider.getRocksAPI().getRocksDataForMultipleRID("inv-data", "DCQueueInvInfo", "DCQueueInvInfoExtn", resourceIDs);
                		if (qDataList != null && !qDataList.isEmpty()) {
                			for(JSONObject qData :qDataList) {
                				// AUDIT_ID is read as a string and parsed, then compared with
                				// equals on Long values, so only an exact numeric match counts.
                				Long auditIDFromQdata = Long.valueOf((String) qData.get("AUDIT_ID"));
                				if(auditIDFromQdata.equals(auditID)) {
                					return false;
                				}
                			}
                		}
                		SyMLogger.info(logger, sourceClass, sourceMethod, "Scanning is completed in Rocks DB for AUDIT_ID so returning true : "+auditID+"\tfor given resource ids"+resourceIDs);
                    	return true;
            		}
            		// The Redis lookup returns json-simple objects rather than org.json ones, but
            		// the matching rule is the same as in the Rocks branch.
            		ArrayList<org.json.simple.JSONObject> qData = RedisQueueUtil.getRedisDataForMultipleRID("inv-data", "DCQueueInvInfo", "DCQueueInvInfoExtn", resourceIDs);
            		if (qData != null && !qData.isEmpty()) {
            			for(org.json.simple.JSONObject qDatas :qData) {
            				Long auditIDFromQdata = Long.valueOf((String) qDatas.get("AUDIT_ID"));
            				if(auditIDFromQdata.equals(auditID)) {
            					return false;
            				}
            			}
            		}
            		SyMLogger.info(logger, sourceClass, sourceMethod, "Scanning is completed for AUDIT_ID so returning true : "+auditID+"\tfor given resource ids"+resourceIDs);
            		return true;
            	}else {
            		// Matches queued rows of the pending computers that carry this audit ID.
            		Criteria criteria = new Criteria(new Column("DCQueueInvInfoExtn", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN);
           		 	criteria = criteria.and(new Criteria(new Column("DCQueueInvInfoExtn", "AUDIT_ID"), auditID, QueryConstants.EQUAL));
           		 	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCQueueInvInfoExtn"));
           		 	// Only the existence of a row matters, so at most one row is fetched.
           		 	selectQuery.setRange(new Range(0, 1));
           		 	selectQuery.addSelectColumn(new Column(null, "*"));
           		 	selectQuery.setCriteria(criteria);
           		 	SortColumn sortColumn = new SortColumn("DCQueueInvInfoExtn", "RESOURCE_ID", true);
           		 	selectQuery.addSortColumn(sortColumn);
           		 	DataObject dataObject = DataAccess.get(selectQuery);
           		 	// No matching queued row means every pending computer's queued data belongs to
           		 	// other audits, so the audit counts as completed.
           		 	if(dataObject == null || dataObject.isEmpty()) {
           		 		SyMLogger.info(logger, sourceClass, sourceMethod, "Scanning is completed for AUDIT_ID so returning true : "+auditID+"\tfor given resource ids"+resourceIDs);
      		 			return true;
           		 	}
            	}
        	}
        	// Reached only from the database branch when a matching queued row exists; the Redis
        	// and Rocks branches return earlier.
        	SyMLogger.info(logger, sourceClass, sourceMethod, "Scanning is NOT completed for AUDIT_ID : " + auditID);
        	return false;
        }catch (Exception ex) {
           throw ex;
        }
    }

    /**
     * Returns the customer of a task, or null when there is no link row, the value is null, or any
     * exception is caught. Parsing through toString accepts any numeric type stored in
     * CUSTOMER_ID.
     */
    private Long getCustomerID(Object taskID) {
        try {
            Criteria criteria = new Criteria(new Column("TaskToCustomerRel", "TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("TaskToCustomerRel", criteria);
            if (dataObject == null || dataObject.isEmpty()) {
                return null;
            }

            Row taskCusRow = dataObject.getRow("TaskToCustomerRel");
            if (taskCusRow == null) {
                return null;
            }
            
            Object customerID = taskCusRow.get("CUSTOMER_ID");
            if (customerID == null) {
                return null;
            }
            return Long.parseLong(customerID.toString());
        }catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "generateAlerts", "Exception while checking whether this inventory scan is first scan.\n", ex);
            return null;
        }
    }
    
    /**
     * Both keys are stored per technician; only the admin key carries the customer suffix. For
     * example, an admin with customer 7 reads "SCHEDULED_AUDIT_ID_7", while a technician reads
     * "SCHEDULED_AUDIT_ID".
     */
    private String getAuditID(boolean isAdmin, Long technicianID , Long customerID) {
        return isAdmin ? InvDBUtil.getInvParameter(technicianID,"SCHEDULED_AUDIT_ID_"+customerID) : InvDBUtil.getInvParameter(technicianID,"SCHEDULED_AUDIT_ID");
    }
    
    /**
     * Uses the same keys as getAuditID. For admins the customer-suffixed key is removed for this
     * technician and also for every admin.
     */
    private void deleteInventoryParams(boolean isAdmin, Long customerID, Long technicianID) {
        if(isAdmin) {
            InvDBUtil.deleteInvTechnicianParameter("SCHEDULED_AUDIT_ID_"+customerID,technicianID);
            InvDBUtil.deleteInvParamsForAllAdmins("SCHEDULED_AUDIT_ID_"+customerID);
        }
        else {
        	InvDBUtil.deleteInvTechnicianParameter("SCHEDULED_AUDIT_ID",technicianID);
        }
    }
}
