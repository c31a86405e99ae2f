/*
 * Runs an inventory scan as a scheduled or on-demand task. executeTask gets the clients either
 * from its properties or from all managed computers, drops those already in InvScanTaskExecutor's
 * task list, creates an audit entry unless one is given, and hands over to initiateInventoryScan.
 * initiateInventoryScan records a TaskDetails row, registers a group-event notification and starts
 * the client scan. updateClientsScanStatus and removeAllTasklistClients take a task-list map,
 * remove finished, stale or all clients from the executor list, and return a reduced copy. These
 * methods share instance state that executeTask fills first: auditID, scanType, clientstoScan,
 * taskID and scanTaskRow.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A single instance holds the state of one scan run, so the later methods depend on executeTask
 * having run on the same object.
 */
public class InvScanTask implements
		com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface, java.io.Serializable {

	public static final String TASK_NAME = "InvScanTask";
	private static Logger logger = Logger.getLogger("InventoryLog");
	private static String sourceClass = "InvScanTask";
	/**
	 * Keys are resource ids, read through toString into Long. The whole map is passed to
	 * initiateClientsScan and also placed in the event properties.
	 */
	private HashMap lisClientsToScan = null;
	private List lisDomains = null;
	/**
	 * Holds only the ids that filterResourceToScan added to the executor task list. The audit
	 * entry is built from this list, not from the map.
	 */
	List clientstoScan = new ArrayList();
	/**
	 * Built on the first initiateInventoryScan call only, so later calls on the same instance
	 * reuse that row and its taskID.
	 */
	private Row scanTaskRow = null;
	/**
	 * Cleared only when the properties supply CLIENTS. For a full scan it chooses between the
	 * scheduled and complete task names.
	 */
	private boolean isScheduledScan = true;

	Long taskID = null;
	Long customerID = null;
	Long technicianID = null;
	Long auditID = null;
	/**
	 * A value of 1 makes the timeout and removal paths also check for a failed pre-scan.
	 */
	int scanType = 0;
	int actionToCall = 0;

	@Override
	public void executeTask(Properties taskProps) {
		String sourceMethod = "executeTask";
		Long startTime = new Long(System.currentTimeMillis());
		List lisReceivedClients = null;
		InvDataUpdateHandler obj = new InvDataUpdateHandler();

		SyMLogger.info(logger, sourceClass, sourceMethod, "InvScanTask is invoked at " + startTime);

		SyMLogger.info(logger, sourceClass, sourceMethod, "Executing InvScanTask");

		// Retrieve the Clients from taskProps. ie., on-demand scan
		if (taskProps != null && taskProps.get("CLIENTS") != null) {
			// On-demand path. CUSTOMER_ID and TECHNICIAN_ID must be present, because a missing one
			// throws from toString before the outer try and is not caught here.
			lisClientsToScan = (HashMap) taskProps.get("CLIENTS");
			lisDomains = (List) taskProps.get("DOMAINS");
			customerID = Long.parseLong((taskProps.get("CUSTOMER_ID")).toString());
			technicianID = Long.parseLong((taskProps.get("TECHNICIAN_ID")).toString());
			// When SCAN_TYPE and ACTION_TO_CALL are present they must be Integer objects, or the
			// cast throws.
			scanType = (Integer) (taskProps.get("SCAN_TYPE") != null ? taskProps.get("SCAN_TYPE") : 0);
            // AUDIT_ID may be any object whose toString parses as a long, for example the String
            // "42" becomes 42L.
            auditID = (taskProps.get("AUDIT_ID")!=null)?Long.valueOf(Long.parseLong((taskProps.get("AUDIT_ID")).toString())):null;
            actionToCall = (Integer) (taskProps.get("ACTION_TO_CALL") != null ? taskProps.get("ACTION_TO_CALL") : 0);
			isScheduledScan = false;
		}

		// If taskProps is empty or doesn't have clients, it is
		// assumed to be scheduled scan
		else {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Clients list is empty. InvScanTask is exiting");

			
			try {
				// If this lookup fails, lisClientsToScan keeps its earlier value. A null map then
				// makes the later filtering throw, and the outer catch logs it.
				List lisClients = SoMUtil.getInstance().getManagedComputerResourceIDs((Criteria)null); // only computer resources
				lisClientsToScan = InvDBUtil.getScanStatus((ArrayList) lisClients);
			} catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while getting resids", ex);
			}
		}

		SyMLogger.debug(logger, sourceClass, sourceMethod, "ObjectStore - clients at InvScanTask " + taskProps);

		try {	
			// if audit id is already present no need to update Audit Table.(Just scan Initiation)
            if(auditID!=null){
                initiateInventoryScan(lisClientsToScan, actionToCall);  
            }else{
                lisClientsToScan = filterResourceToScan(lisClientsToScan);                
                // Empty when every requested client already had a scan in the task list.
                if (lisClientsToScan.size() <= 0) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod,
                            "No clients are sent to perform inventory scan task");
                    return;
                }
                try {
                    // Audit Table Entry
                    auditID = InvAuditPopulator.populateInvAuditEntry(clientstoScan , 1);                    
                } catch (SyMException ex) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "InvAuditEntry population failed with exception.", ex);
                    // Returning here leaves the ids added during filtering in the executor task
                    // list.
                    return;
                }
              initiateInventoryScan(lisClientsToScan, actionToCall);
            }            
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while executing InvScanTask.", ex);
			return;
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Completed execution of InvScanTask.");
	}

	/**
	 * Changes the given map in place and returns that same instance. For example, with {101, 102}
	 * where 101 is already listed, it returns {102} and appends 102 to clientstoScan.
	 */
	public HashMap filterResourceToScan(HashMap lisClients) throws Exception {

		String sourceMethod = "addToTaslList";
		HashMap lisClientsToScan = lisClients;
		java.util.Set keys = lisClients.keySet();
		Iterator keyIte = keys.iterator();

		Long resid;
		if (keyIte != null) {

			while (keyIte.hasNext()) {
				// If the client is already in InvScanTaskList, remove them from
				// clients list
				resid = Long.parseLong(keyIte.next().toString());
				Object taskObj = InvScanTaskExecutor.getTaskFromList(resid);
				if (taskObj != null) {
					SyMLogger.warning(logger, sourceClass, sourceMethod,
							"InvScanTask is already started for client : " + resid);
					// Removing through the iterator keeps the key-set iteration valid while
					// entries are dropped.
					keyIte.remove();

				} else {
					try {
						// The resource id is used as both key and value in the executor list.
						InvScanTaskExecutor.addToTaskList(resid, resid);						
						clientstoScan.add(resid);
					} catch (Exception ex) {
						SyMLogger.error(logger, sourceClass, sourceMethod,
								"Exception while adding resid : " + resid + " to tasklist\n", ex);
					}
				}
			}
		}
		return lisClientsToScan;
	}

	private void initiateInventoryScan(HashMap lisClientsToScan, int actionToCall) throws Exception {
		String sourceMethod = "initiateInventoryScan";
		InvDataUpdateHandler obj = new InvDataUpdateHandler();

		// Only the count is compared. With 50 managed computers and 50 clients, the row describes
		// a scan of all clients; with 12 clients it reads "initiated for : 12 clients".
		List tempList = SoMUtil.getInstance().getManagedComputerResourceIDs((Criteria)null); // only computer resources
		if(scanTaskRow == null){
			scanTaskRow = new Row("TaskDetails");
			scanTaskRow.set("TYPE", new Integer(99));
			scanTaskRow.set("CREATIONTIME", Long.valueOf(System.currentTimeMillis()));
			scanTaskRow.set("STARTTIME", Long.valueOf(System.currentTimeMillis()));
			scanTaskRow.set("STATUS", "RUNNING");
			if (tempList.size() == lisClientsToScan.size()) {
				if (isScheduledScan) {
					scanTaskRow.set("TASKNAME", "inventory_scheduled_scan");
				} else {
					scanTaskRow.set("TASKNAME", "inventory_complete_scan");
				}
				scanTaskRow.set("DESCRIPTION", "Inventory Scan Task is initiated for all client");
			} else {
				scanTaskRow.set("TASKNAME", "inventory_scan");
				scanTaskRow.set("DESCRIPTION",
						"Inventory Scan Task is initiated for : " + lisClientsToScan.size() + " clients");
			}
			
			InvUtil utilobj = new InvUtil();
			// The returned taskID is carried in the event properties so the notification can be
			// tied to this task row.
			taskID = utilobj.addInvScanTask(scanTaskRow);
			
		} 	

		SyMLogger.info(logger, sourceClass, sourceMethod, "Going to Initiate the scanning for AUDIT ID : " + auditID);
    	
		ArrayList scanResIds = new ArrayList(lisClientsToScan.keySet());
        GroupEventProperties groupEventProperties = new GroupEventProperties();
        // The timeout is multiplied by 60000, so it is taken as minutes; 30 becomes 1,800,000 ms.
        long timeOut = DCApiFactoryProvider.getScanUtilAPI().getEventTimeout(1);
        groupEventProperties.setTimeOut(timeOut*60000);
        Properties properties = new Properties();
        properties.put("taskId", taskID);
        properties.put("clients", lisClientsToScan);
        properties.put("auditId", auditID);
        properties.put("event", "DEVICE_EVENT");
        groupEventProperties.setCustomProperties(properties);
		// Registration comes before the scan starts, so the group of resource ids is already being
		// watched when the first clients respond.
		GroupEventNotifier.getInstance().addGroupIdsForNotification(scanResIds, GroupEventNotifierConstants.INV_SCAN_ONDEMAND, groupEventProperties);		
		obj.initiateClientsScan(auditID, lisClientsToScan, actionToCall);
	}

	/**
	 * Iterates over the given map but removes entries from a clone, so iteration is not disturbed;
	 * the clone holds the clients still pending. Changed rows are saved in one persistence update
	 * after the loop.
	 */
	public HashMap updateClientsScanStatus(HashMap taskListClients, DataObject dobj) throws Exception {

		String sourceMethod = "updateClientsScanStatus";
		
		HashMap templist = (HashMap) (taskListClients).clone();
		List timedOutList = new ArrayList();
        boolean bUpdateNeeded = false ;
		
		java.util.Set keys = taskListClients.keySet();
		Iterator keyIte = keys.iterator();
		if (keyIte != null) {
			while (keyIte.hasNext()) {
				Long resourceid = Long.parseLong(keyIte.next().toString());
				
				SyMLogger.info(logger, sourceClass, sourceMethod," Resid: " + resourceid);
				Column col = Column.getColumn("InvClientScanStatus", "RESOURCE_ID");
				Criteria crit = new Criteria(col, resourceid, QueryConstants.EQUAL);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria formed : " + crit);

				// A missing status row sends the client to the else branch, where it is dropped
				// from the task list.
				Row row = dobj.getRow("InvClientScanStatus", crit);

				if (row != null) {
					try {
						Long resid = (Long) row.get("RESOURCE_ID");
						Long startTime = (Long) row.get("PROCESS_START_TIME");
						String strVal = (String) row.get("REMARKS");						
						Long currTime = System.currentTimeMillis();
						
						// The check interval defaults to 60000. Before it has elapsed since
						// PROCESS_START_TIME, the row is left untouched.
						int compareInterval = InvDBUtil.getTimeInterval("DATA_IN_Q_CHECK_INTERVAL", "60000");

						boolean retVal = InvDBUtil.isCompDataPresentInQueue(auditID, resid);
						long timeInterval = currTime - startTime;
						long queueTimeout = DCApiFactoryProvider.getScanUtilAPI().getQueueTimeout(1);
						// Once the check interval has passed, mark queued data and time out stale scans
						if (timeInterval >= compareInterval ){
							// A null REMARKS or PROCESS_START_TIME throws here or above, and the
							// per-client catch logs it, leaving that client pending.
							if (retVal && strVal.compareTo("dc.inventory.remark.db.Inv_data_in_Queue") != 0) {
								row.set("REMARKS", "dc.inventory.remark.db.Inv_data_in_Queue");
								row.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.inventory.remark.db.Inv_data_in_Queue", null));
								row.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
								dobj.updateRow(row);
                                if(!bUpdateNeeded) {
                                    bUpdateNeeded = true;
                                }
							}
								
							// Data in queue gets the longer queue timeout instead of the 30 min limit
							if((strVal.compareTo("dc.inventory.remark.db.Inv_data_in_Queue") != 0 && timeInterval >=  30*60*1000) 
									|| timeInterval >= queueTimeout*60*1000) {
	                              	// strVal was read before the queue remark could be set, so a
	                              	// client marked as queued in this same pass is still held to
	                              	// the 30-minute limit. With a queue timeout of 60, an
	                              	// already-queued client at 45 minutes stays pending and at 60
	                              	// minutes times out.
	                              	row.set("SCAN_STATUS", new Integer(0));
									row.set("PROCESS_END_TIME", Long.valueOf(System.currentTimeMillis()));
									row.set("REMARKS", "dc.inventory.remark.db.scannin_time_out");
									row.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.inventory.remark.db.scannin_time_out", null));
									row.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
									dobj.updateRow(row);
                                    if (!bUpdateNeeded) {
                                        bUpdateNeeded = true;
                                    }
									// The same code, 2003, is stored locally and posted as a
									// string along with the TIMEOUT_ERROR status.
									InvDBUtil.updateScanFailedErrorCode(resid,new Integer(2003));
									ArrayList<Long> resids= new ArrayList<Long>(); resids.add(resid);
									SDPInvDataPost.getInstance().postInvScanStatustoSDP(resids, auditID, "TIMEOUT_ERROR", "2003");
									SyMLogger.info(logger, sourceClass, sourceMethod, "Data colln time exceeded 10 min. So, removing resid : " + resid);
									InvScanTaskExecutor.removeFromTaskList(resid);
									if(scanType == 1 && InvDBUtil.isPreScanFailed(resid)) {
										InventoryDataPopulator.getInstance().updateScanParams(null, null, resid, 1, false, 0L, 0L, true, true, false);
									}
									// Collected so that WAN state can be cleared in one call after
									// the loop.
									timedOutList.add(resid);
									templist.remove(resid);
							}
						}						
					} catch (Exception ex) {
						SyMLogger.error(logger, sourceClass, sourceMethod,
								"Caught exception while changing client scan status and removing its resid from list",
								ex);
					}
				}
				else{
						// A client with no status row in dobj is treated as no longer scanning and
						// leaves both the executor list and the returned map.
						try {
							SyMLogger.warning(logger, sourceClass, sourceMethod,
									"Removing resource id : " + resourceid + " from tasklist");
							InvScanTaskExecutor.removeFromTaskList(resourceid);
							if(scanType==1 && InvDBUtil.isPreScanFailed(resourceid)) {
								InventoryDataPopulator.getInstance().updateScanParams(null, null, resourceid, 1, false, 0L, 0L, true, true, false);
							}
							templist.remove(resourceid);
						} catch (Exception ex) {
							SyMLogger.error(logger, sourceClass, sourceMethod,
									"Exception occured while removing client from tasklist", ex);
						}
					}
			}
		}
        // The rows were changed only inside dobj, so nothing is persisted unless at least one
        // remark or timeout was set.
        if(bUpdateNeeded) {
            SyMUtil.getPersistence().update(dobj);
        }
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"Data colln time exceeded 30 min. timedOutList : " + timedOutList);

		// Only timed-out ids reach the WAN cleanup; clients removed for a missing row do not.
		if (timedOutList.size() > 0) {
			WANHandler wanHandler = WANHandler.getInstance();
			if(wanHandler.containsWANResource(timedOutList)){
				SyMLogger.info(logger, sourceClass, sourceMethod, "going to clear memory  for WAN inventory scanning");
				wanHandler.clearResourceOperations(2, timedOutList);
				SyMLogger.info(logger, sourceClass, sourceMethod, "cleared the memory for WAN inventory scanning");
			}
		}
		return templist;
	}

	/**
	 * Removes every key from the executor list. A key whose removal throws is logged and stays in
	 * the returned clone, so a fully successful run returns an empty map.
	 */
	public HashMap removeAllTasklistClients(HashMap taskListClients) throws Exception {

		String sourceMethod = "removeAllTasklistClients";
		HashMap templist = (HashMap) (taskListClients).clone();

		java.util.Set keys = taskListClients.keySet();
		Iterator keyIte = keys.iterator();

		if (keyIte != null) {
			while (keyIte.hasNext()) {
				try {
					Long resid = Long.parseLong(keyIte.next().toString());
					InvScanTaskExecutor.removeFromTaskList(resid);
					templist.remove(resid);
				} catch (Exception ex) {
					SyMLogger.error(logger, sourceClass, sourceMethod,
							"Exception occured while removing all clients from tasklist", ex);
				}
			}
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Removing Resource IDs from InvScanTaskList, List : {0}",
				taskListClients);
		return templist;
	}

	/**
	 * Only logs; it does not cancel a running scan or change the task list.
	 */
	public void stopTask() throws Exception {
		String sourceMethod = "stopTask";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Invoked stopTask() of  InvScanTask.");
	}
}
