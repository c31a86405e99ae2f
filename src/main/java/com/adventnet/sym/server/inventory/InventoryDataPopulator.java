/*
 * Stores one agent's inventory scan in the database. populateInventoryDetails runs under the
 * population-summary fair lock, reads the computer, domain, customer, resource and scan-time
 * details from the AgentParams object, and checks that the computer is managed before any category
 * data is stored. Diff data whose stored scan times do not line up is not stored; a full scan is
 * requested instead, unless the same diff was already handled or a full scan is still pending.
 * Otherwise populateInventoryData runs each category populator, commits the four shared data
 * objects in one transaction, writes audit history, queues follow-up work and records the scan in
 * InvComputerScan. Per-scan state lives either in static fields or in a per-instance holder,
 * chosen by InventoryBasePopulator.staticFlag on every access, so setInventoryBasePopulator must
 * run before a scan and resetStaticData clears the state after each one.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.integration.servicenow.ServiceNowDataSyncHandler;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.RemoteResourceUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as one shared instance from getInstance. Most per-scan state is read and written through
 * the update/get pairs at the end of the class, but the scan times and the audit id are assigned
 * and read directly on the instance fields by the scan flow.
 */
public class InventoryDataPopulator
{
	/**
	 * Scan type passed to initiateOnDemandScan whenever a full rescan is requested. This happens
	 * on the out-of-sync diff path in populateInventoryDetails and in both failure handlers of
	 * populateInventoryData.
	 */
	public static final int FULL_SCAN = 1;

	private static final int DIFF_SCAN = 0;

	private static InventoryDataPopulator dataPopulator = null;

	/**
	 * Class label given to every SyMLogger call, paired with a sourceMethod string set in each
	 * method.
	 */
	private static String sourceClass = "InventoryDataPopulator";

	/**
	 * The four data objects that one scan collects rows into. populateInventoryDetails replaces
	 * each with an empty WritableDataObject at its start. commitDataObject writes them in the
	 * order NW add, update, add, comp add, inside one transaction. When staticFlag is false, the
	 * copies in the dynamic holder are used instead.
	 */
	public static DataObject inventoryAddDO = null, inventoryNWAddDO = null, inventoryUpdateDO = null, inventoryCompAddDO = null;

	public static final String OBJECTS_ADDED = "0", OBJECTS_REMOVED = "1", OBJECTS_UPDATED = "2", OBJECTS_UNCHANGED = "3";

	/**
	 * Resource id of the computer being processed. It starts as null and resetStaticData sets it
	 * back to 0 after each scan.
	 */
	public static Long resourceID = null;
	/**
	 * OS platform code. It comes first from OS_PLATFORM in AgentParams and is then replaced by the
	 * value read from the computer table before population; it is reset to 0.
	 */
	public static int osType = 0;
	/**
	 * Id that the managed-computer lookup returns for the agent's computer. A scan is populated
	 * only when this equals the resource id.
	 */
	public static Long resourceIDInSOM = 0L;

	/**
	 * Reset to 1 between scans by resetStaticData.
	 */
	public static Long customerID = null;

	/**
	 * Scan times in milliseconds, since getComputerAndDomainName converts the agent's seconds,
	 * plus the audit id of the current scan. These instance fields are assigned and read directly,
	 * whatever staticFlag is.
	 */
	public Long previousScanTime = 0L, currentScanTime = 0L, auditID = 0L;

	/**
	 * Identity of the computer for the current scan. All three also feed the managed-computer
	 * lookup in populateInventoryDetails.
	 */
	public static String computerName = null, domainName = "", uniqueValue = "";

	/**
	 * The agent's JSON for the current scan, stored at the start of populateInventoryDetails.
	 */
	public static JSONObject inventoryData = null;

	/**
	 * Cached TRIM_COLUMN_VALUES parameter as a string. getTrimValue fills it once and stores
	 * "false" when the parameter is absent.
	 */
	public String trimColumnValues = null;

	/**
	 * isDiffScan and isUserScan come from the caller's arguments, and isFirstScan from the result
	 * of populateComputerData. isHistoryNeeded is set to true at the start of each scan. History
	 * rows are flagged only when it is true and the scan is not a first scan.
	 */
	public static boolean isDiffScan = false, isFirstScan = false, isUserScan = false, isHistoryNeeded = true;

	/**
	 * Offset looked up through InvDBUtil, set only for managed computers and reset to 0 after each
	 * scan.
	 */
	public static Long computerOffsetTime = 0L;

	/**
	 * LOGGED_ON_USER from AgentParams, or "--" when it is absent. It is also passed to the
	 * prohibited-software notifications.
	 */
	public String loggedOnUsers = "";
	
    /**
     * Keys of the two nested objects added to the InvLogger log object for each populated scan.
     * populationTime receives per-category timings in milliseconds.
     */
    public static String populationTime = "populationTime";
    public static String recordCounts = "recordCounts";

	/**
	 * Per-instance state holder used when staticFlag is false. It stays null until
	 * setInventoryBasePopulator runs, so in that mode that call must come before any accessor is
	 * used.
	 */
	private InventoryDataPopulatorDynamicData inventoryDataPopulatorDynamicData = null;

	/**
	 * Source of the category populators and utilities used during population. It is set once by
	 * setInventoryBasePopulator.
	 */
	private InventoryBasePopulator inventoryBasePopulator = null;
    /**
     * Receives the DB_UPDATED_TIME update messages written after a populated scan.
     */
    private static Logger summaryLogger = Logger.getLogger("InvSummaryGenerationLog");
   
	/**
	 * Set inventory base populator
	 *
	 * @param inventoryBasePopulator
	 */
	public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator)
	{
		// Only the first call takes effect. Later calls keep both the first populator and the
		// existing holder, so the holder is not replaced between scans.
		if (this.inventoryBasePopulator == null)
		{
			this.inventoryBasePopulator = inventoryBasePopulator;
			inventoryDataPopulatorDynamicData = new InventoryDataPopulatorDynamicData();
		}
	}

	/**
	 * InventoryLog gets the step-by-step flow. InvSummaryLog gets the unmanaged-computer,
	 * already-processed and failure notices. InvDataPopulationExceptionLog gets the exceptions
	 * that end a scan.
	 */
	private static Logger logger = Logger.getLogger("InventoryLog");

	private static Logger log = Logger.getLogger("InvSummaryLog");

	private static Logger dataPopulationLogger = Logger.getLogger("InvDataPopulationExceptionLog");

	/**
	 * Method used to get the instance of InventoryDataPopulator
	 * 
	 * @return dataPopulator object
	 */
	public static InventoryDataPopulator getInstance()
	{
		// Created on the first call and reused afterwards, so every caller of getInstance shares
		// the instance fields of this class.
		if (dataPopulator == null)
		{
			dataPopulator = new InventoryDataPopulator();
		}
		return dataPopulator;
	}

	/**
	 * Method for starting the population of the inventory data 
	 * 
	 * @param agentData
	 *            scan data sent by the agent
	 * @throws InventoryDataPopulationException
	 */
	public void populateInventoryDetails(JSONObject agentData,boolean isDiffData,DCQueueData queueData, boolean isSWNotification, boolean isUserData) throws InventoryDataPopulationException
	{
		String sourceMethod = "populateInventoryDetails";
		// Read once, before the lock is taken. It chooses between the scoped disk-space alert
		// reset and the InvUtil reset used after population.
		boolean isNewAlertFlow = InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW");
		// The whole scan runs inside this lambda, which is passed to
		// FairLockInvocationHandler.execute below under POPULATION_SUMMARY_LOCK. It returns null
		// when it finishes and throws InventoryDataPopulationException on failure.
		FairLockImpAPI fairLockImpAPI = customer -> {
			Long resId = null;
			SyMLogger.info(logger, sourceClass , sourceMethod, "Function is called.");
			try
			{	
				// Per-scan state is set first because the later helpers read it through the
				// accessors rather than through parameters.
				updateDiffScan(isDiffData);

				updateInventoryData(agentData);

				// Reset to false here; populateInventoryData then sets it from the result of
				// populateComputerData.
				updateFirstScan(false);
				updateUserScan(isUserData);

				updateHistoryNeeded(Boolean.TRUE);

				JSONArray swAuditList = new JSONArray();
				JSONArray hwAuditList = new JSONArray();
				List deviceAuditList = new ArrayList();
				// Each scan starts with empty data objects for commitDataObject to write.
				updateInventoryAddDO(new WritableDataObject());
				updateInventoryNWAddDO(new WritableDataObject());
				updateInventoryUpdateDO(new WritableDataObject());
				updateInventoryCompAddDO(new WritableDataObject());
				/** 
				 * Get computer details sent by the agent
				 */
				HashMap retStr = getComputerAndDomainName(agentData);

				updateComputerName(retStr.get("COMPUTER_NAME").toString());
				updateDomainName(retStr.get("DOMAIN_NETBIOS_NAME").toString());
				updateCustomerID(Long.parseLong(retStr.get("CUSTOMER_ID").toString()));
				// The unique value may stay null when neither the agent nor the resource lookup
				// supplies one.
				updateUniqueValue(retStr.get("UNIQUE_VALUE") != null ? retStr.get("UNIQUE_VALUE").toString() : null);
				// OS_PLATFORM is cast to Integer and unboxed into the int parameter of
				// updateOSType, so AgentParams must carry it. Without it this step throws and the
				// scan ends through the generic catch.
				updateOSType((Integer) retStr.get("OS_PLATFORM"));
				// Both times are already in milliseconds here.
				previousScanTime = Long.parseLong(retStr.get("prevScanTime").toString());
				currentScanTime = Long.parseLong(retStr.get("currScanTime").toString());

				// RESOURCE_ID is "0" when the agent did not send one.
				updateResourceID(Long.parseLong(retStr.get("RESOURCE_ID").toString()));

				resId = getResourceID();
				// The lookup is keyed on name, domain, customer, unique value and OS type, not on
				// the agent's resource id.
				Computer computerObj = new Computer(getComputerName(), getDomainName(), getCustomerID(), getUniqueValue(), getOsType());
				updateResourceIDInSOM(SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj));
				// Example: an agent without RESOURCE_ID yields 0, so the id found by the lookup is
				// used instead. An agent that sends 1234 keeps 1234, even if the lookup returns a
				// different id.
				if (getResourceID() != null && getResourceID().compareTo(0L) == 0)
				{
					updateResourceID(getResourceIDInSOM());
				}

				resId = getResourceID();
				/**
				 * Populate asset data
				 */
				if (getResourceIDInSOM() == null || getResourceID().compareTo(getResourceIDInSOM()) != 0)
				{
					SyMLogger.info(log, sourceClass, sourceMethod,
							"Computer with following properties is not managed by DC:\tComputer Name :  " + getComputerName() + "\tDomain Name:  " + getDomainName() + "\tCustomer Id :  " + getCustomerID());
				}
				else
				{
					// The offset is looked up with the resource id left after any fallback to the
					// managed-computer id.
					updateOffsetTime(InvDBUtil.getComputerOffsetTime(getResourceID()));
					// Reuses the agent's AUDIT_ID when it exists in the database. Otherwise a new
					// audit entry is created, with type 3 when isSWNotification is true and type 1
					// when it is false.
					auditID = getAuditID(getResourceID(), agentData, isSWNotification);
					// The value is cached on the instance, so later scans on the shared instance
					// do not read InvParameters again.
					getTrimValue(); //To get the TRIM_COLUMN_VALUES from InvParameters.
					/**
					 * Checking whether previous and current sync is not equal, it is for mitigating invalid diff data.
					 */
					boolean isDataSync = isScanDataInSync();
					// The condition reduces to diff data whose stored scan state is out of sync.
					// Full-scan data and in-sync diff data both go to the else branch and are
					// stored.
					if (getDiffScan() && (!getDiffScan() || !isDataSync))
					{
						// When the stored times already equal the ones this agent sent, the same
						// diff has been handled and nothing more is done.
						if(!isDiffDataAlreadyProcessed())
						{
							// A scheduled scan whose previous attempt failed gets its
							// computer-audit relation updated, even though this diff is not
							// stored.
							boolean isLastScanFailed = InvDBUtil.isPreScanFailed(getResourceID());
							if (isLastScanFailed)
							{
								if (InvDataPopulator.isScheduledScan(auditID))
								{
									InventoryDataPopulatorUtil.updateComputerAudit(getResourceID(), auditID);
									SyMLogger.info(logger, sourceClass, sourceMethod, getComputerName() + " : Successfully updated computer audit relation table...");
								}
							}
							// A new full scan is requested only when isFullScanInitiated reports
							// none pending, with -1 as the technician id. The scan row then
							// records the last scan as failed and a full scan as initiated, and
							// isFullScanInitiated reads those values on later diffs.
							if (!isFullScanInitiated())
							{
								initiateOnDemandScan(FULL_SCAN, auditID, -1L);
								updateScanParams(getComputerName(), getDomainName(), getResourceID(), 0, false, previousScanTime, currentScanTime, false, true, true);
							}
						}
						else
						{
							SyMLogger.info(log, sourceClass, sourceMethod, "Diff data already Processed!");
						}
					}
					else 
					{
						// Data with at most one top-level key, such as only AgentParams, counts as
						// empty. It is not populated; only the empty-scan count in the scan row is
						// raised.
						if (!checkIfDataEmpty(agentData))
						{

							// This local shadows the static osType field. The OS type stored for
							// the computer replaces the one the agent sent, in the state and in
							// the log object, before any category is populated.
							Object osType = InvDBUtil.getOSTypeForComputerTable(getResourceID());
							InvLogger.getInstance().getLogObject().put("osType",osType);
							updateOSType((Integer) osType);
							inventoryBasePopulator.getInventoryDataPopulatorUtil().addOrUpdateComputerInfo(getResourceID(), osType);

							// Returns the hardware and software audit lists built during
							// population. The arrays passed in are only starting values that
							// populateInventoryData reassigns locally, so they are read back from
							// the result.
							JSONObject auditObject = populateInventoryData(auditID, agentData, isDiffData,queueData, osType, isUserData, swAuditList, hwAuditList, deviceAuditList, getCustomerID(), isSWNotification);
							swAuditList = (JSONArray) auditObject.get("swAuditList");
							hwAuditList = (JSONArray) auditObject.get("hwAuditList");
							// resetting disk Space alert created date to null
							if (isNewAlertFlow) {
								InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
								invScopedAlertsUtil.checkAndResetDiskSpaceAlertsForTarget(getResourceID(), getCustomerID());
							} else {
								InvUtil.checkAndResetDiskSpaceAlerts(getResourceID(), getCustomerID());
							}

							// The client is marked as successfully scanned before the
							// post-population work is queued.
							InvDataPopulator.setClientScanStatus(getComputerName(), getResourceID(), true);
							ArrayList auditIDs = new ArrayList();
							auditIDs.add(auditID);

							// "--" is stored when AgentParams had no LOGGED_ON_USER.
							updateLoggedOnUsers(retStr.get("LOGGED_ON_USER") != null ? retStr.get("LOGGED_ON_USER").toString() : "--");
							
							new InvUtil();
							// props is the payload of the inv-post-population-data queue entry.
							// The same string goes into postPopupationQData.queueData and is also
							// the third argument of addToQueue.
							JSONObject props = new JSONObject();
							props.put("strComputer", getComputerName());
							props.put("resID", getResourceID());
							props.put("isSWNotification", isSWNotification);
							props.put("auditID", auditIDs == null ? new ArrayList() : auditIDs);
							props.put("strDomain", getDomainName());
							props.put("custID", getCustomerID());
							props.put("swAuditList", swAuditList == null ? (Object) new ArrayList() : (Object) swAuditList);
							props.put("hwAuditList", hwAuditList == null ? (Object) new ArrayList() : (Object) hwAuditList);
							props.put("loggedOnUser", getLoggedOnUsers());
                 

							SyMLogger.debug(logger, sourceClass , sourceMethod, "props : "+props);

							SyMLogger.debug(logger, sourceClass , sourceMethod, "Adding post population data to queue for computer : "+getComputerName());

							DCQueueData postPopupationQData = new DCQueueData();
							postPopupationQData.postTime = System.currentTimeMillis();
							// The name combines computer, domain, customer and the clock, e.g.
							// PC1-CORP-1-1000.txt for a clock reading of 1000.
							postPopupationQData.fileName = getComputerName()+"-"+getDomainName()+"-"+getCustomerID()+"-"+System.currentTimeMillis()+".txt";
							postPopupationQData.customerID = getCustomerID();
							postPopupationQData.queueData = props.toString();
							postPopupationQData.queueDataType = 2; 
							
							//calling the below method only for first scan
							if(getFirstScan())
							{
							    SyMLogger.info(summaryLogger, sourceClass,sourceMethod, "InventoryDataPopulator - Updating hardware and software DB_UPDATED_TIME - First Scan. , Resource: {0}", new Object[]{getResourceID()});
							    InvSummaryGeneration.newInstance().updateDBUpdatedTimeForSWAndHW(new Long[]{getResourceID()});
							}
							
						    // Software ids are collected from each non-empty entry, then passed on
						    // for the DB_UPDATED_TIME update. Example: [{SOFTWARE_ID:7}, {}]
						    // yields [7].
						    if (swAuditList != null && swAuditList.length() > 0)
						    {
								ArrayList softwareIDs = new ArrayList();
								JSONObject hash = null;
						        int size = swAuditList.length();
						        for (int i = 0; i < size; i++)
							        {
									hash = swAuditList.getJSONObject(i);
									if (hash.length() > 0)
									{
										softwareIDs.add(Long.parseLong(hash.get("SOFTWARE_ID").toString()));
									}
						        }
							    SyMLogger.info(summaryLogger, sourceClass,sourceMethod, "InventoryDataPopulator - Updating software DB_UPDATED_TIME. Resource: {0} Audit ID: {1} : ", new Object[]{getResourceID(), auditID});
								InvSummaryGeneration.newInstance().updateDBUpdatedTimeForSW((Long[]) softwareIDs.toArray(new Long[0]));
							}

						    // Same collection for HARDWARE_ID. Example: [{HARDWARE_ID:3},
						    // {HARDWARE_ID:9}] yields [3, 9].
						    if (hwAuditList != null && hwAuditList.length() > 0)
						    {
								ArrayList hardwareIDs = new ArrayList();
								JSONObject hash = null;
						        int size = hwAuditList.length();
						        for (int i = 0; i < size; i++)
							        {
									hash = hwAuditList.getJSONObject(i);
									if (hash.length() > 0)
									{
										hardwareIDs.add(Long.parseLong(hash.get("HARDWARE_ID").toString()));
									}
						        }
							    SyMLogger.info(summaryLogger, sourceClass,sourceMethod, "InventoryDataPopulator - Updating hardware DB_UPDATED_TIME. Resource: {0} Audit ID: {1} : ", new Object[]{getResourceID(), auditID});
								InvSummaryGeneration.newInstance().updateDBUpdatedTimeForHW((Long[]) hardwareIDs.toArray(new Long[0]));
							}
							// Queued last, after the DB_UPDATED_TIME updates, so it is not queued
							// if any of those updates throws.
							DCQueueHandler.addToQueue("inv-post-population-data",postPopupationQData,props.toString());
						}
						else{
							//Updating below parmas in case of empty scan data
							updateScanParams(getComputerName(), getDomainName(), getResourceID(), 0, true, previousScanTime, currentScanTime, false, false, false);
						}
					}
				}
			}
			catch (InventoryDataPopulationException ex)
			{
				// An InventoryDataPopulationException from populateInventoryData is logged and
				// rethrown unchanged. Any other exception is wrapped once in the catch that
				// follows.
				SyMLogger.info(logger, sourceClass, sourceMethod, getComputerName() + " : Data storage error occurred while populating asset data. Scanning failed.");
				SyMLogger.error(dataPopulationLogger, sourceClass, sourceMethod, "Exception while populating inventory data : ", ex);
				throw ex;
			}
			catch (Exception ex)
			{
				SyMLogger.info(logger, sourceClass, sourceMethod, getComputerName() + " : Data storage error occurred while populating asset data. Scanning failed.");
				SyMLogger.error(dataPopulationLogger, sourceClass, sourceMethod, "Exception while populating inventory data : ", ex);
				throw new InventoryDataPopulationException( ex);
			}
			finally {
				// Runs on success, on a skipped scan and on failure alike. It reads the resource id
				// before resetStaticData sets it to 0, so these two calls must keep this
				// order.
				if (getResourceID() != null)
				{
					// Skipped when the resource id is null. That happens when an agent without
					// RESOURCE_ID is not found by the managed-computer lookup.
					updateScanCompleteDetails(getResourceID());
				}
				
				resetStaticData();
			}
			// The lambda's result is not read by this method.
			return null;
		};
		try
		{
			// Any Exception leaving execute, including the InventoryDataPopulationException thrown
			// inside the lambda, is caught below and only logged. Callers of
			// populateInventoryDetails therefore return normally after a failed scan.
			FairLockInvocationHandler.execute(InvDataPopulator.POPULATION_SUMMARY_LOCK, fairLockImpAPI);
		}
		catch (Exception e)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception during getting resource details from agent xml : " + fairLockImpAPI, e);
		}
	}
	/**
	 * Reports the on-demand inventory scan action as completed for the resource. It is called from
	 * the finally block of populateInventoryDetails whenever the resource id there is not null.
	 */
	public static void updateScanCompleteDetails(long resourceID) {
		GroupEventNotifier.getInstance().actionCompleted(resourceID, GroupEventNotifierConstants.INV_SCAN_ONDEMAND);
	}

	/**
	 * Method for populating the inventory data 
	 * 
	 * @param auditID
	 * @param inventoryData
	 * @param isDiffData 
	 * @throws InventoryDataPopulationException
	 * @return : object holding the hwAuditList and swAuditList
	 */
	private JSONObject populateInventoryData(Long auditID, JSONObject inventoryData, boolean isDiffData, DCQueueData queueData, Object osType, boolean isUserData, JSONArray swAuditList, JSONArray hwAuditList, List deviceAuditList, Long customerID, boolean isSWNotification) throws InventoryDataPopulationException
	{
		// Reuses the caller's method name, so this method's log lines appear under
		// populateInventoryDetails.
		String sourceMethod = "populateInventoryDetails";
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		// Start of the total population time, which is logged at the end and stored as totalTime.
		Long invStartTime = System.currentTimeMillis();
		InvLogger logModel = InvLogger.getInstance();
		// Customer-level list of excluded class numbers. Device drivers (42), certificates (47),
		// services (31) and shares (30) are populated only when their number is absent from it.
		ArrayList<Integer> excludedClassList = InvScanSettingsUtil.getExcludedClassList(customerID);
        SyMLogger.info(logger, sourceClass, sourceMethod, "Function is called.");
		try
		{
			SyMLogger.info(logger, sourceClass, sourceMethod, "======================================");
			SyMLogger.info(logger, sourceClass, sourceMethod, "Client Name : "+getComputerName());
			SyMLogger.info(logger, sourceClass, sourceMethod, "Domain Name : "+getDomainName());
			SyMLogger.info(logger, sourceClass, sourceMethod, "Data Population started");
			SyMLogger.info(logger, sourceClass, sourceMethod, "-----------------------------------");
			
			String line1 = "COMPUTER               SCANTYPE               START_TIME                            END_TIME                               TIME_TAKEN";
            String line2 = "--------               --------               ----------                            --------                               ----------";
            
            //file handling for data population times
            InventoryDataPopulatorUtil.dataPopulationFileHandling("invprocessinglog0.txt", line1, line2, Logger.getLogger("InvProcessingLog"));
            InventoryDataPopulatorUtil.dataPopulationEntries(getComputerName(),"Diff",Calendar.getInstance().getTime().toString(),"0","0");
            
            // The InvLogger object gathers per-scan details: client, resource and audit id,
            // category timings under populationTime, commit time, total time and scanStatus.
            logModel.getLogObject().put("clientName", getComputerName());
            logModel.getLogObject().put("resourceID", getResourceID());
            logModel.getLogObject().put("auditID", auditID);
            logModel.addNestedObject(populationTime);
            logModel.addNestedObject(recordCounts);
			/**
			 * Populate computer data
			 */
			SyMLogger.info(logger, sourceClass, sourceMethod,"Populating Computer Data...........");
            Long startTime = System.currentTimeMillis();
			// The result decides whether this is a first scan. A first scan turns off the history
			// flag below and triggers the combined hardware and software DB_UPDATED_TIME update in
			// populateInventoryDetails.
			updateFirstScan(inventoryBasePopulator.getInventoryDataPopulatorUtil().populateComputerData(inventoryData, osType));
            Long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for populating computer data is : "+(endTime-startTime)+" ms");
            // Timings are stored under numeric keys, the same numbers used for the excluded
            // classes below: 20 for computer data and 29 for system users.
            logModel.addDataToNestedObject(populationTime, Integer.toString(20),endTime-startTime);
			/**
			 * Populate system user data
			 */
			SyMLogger.info(logger, sourceClass,sourceMethod, "Populating System Users Data...");
             startTime = System.currentTimeMillis();
			inventoryBasePopulator.getInventoryDataPopulatorUtil().populateSysUsersData(inventoryData, isDiffData, isUserData);
             endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for populating system users data is : "+(endTime-startTime)+" ms");
		     logModel.addDataToNestedObject(populationTime, Integer.toString(29),endTime-startTime);

			/**
			 * Populate hardware data
			 */
			SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Hardware Data...........");
             startTime = System.currentTimeMillis();
			// The hardware audit list returned here feeds the history rows, the hardware
			// DB_UPDATED_TIME update and the returned audit object.
			hwAuditList = inventoryBasePopulator.getInventoryDataPopulatorUtil().populateHardwareData(inventoryData, isDiffData, isUserData, getResourceID());
             endTime = System.currentTimeMillis();
             SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for populating hw data is : "+(endTime-startTime)+" ms");

			/**
			 * Populate software data
			 */
			 SyMLogger.info(logger, sourceClass, sourceMethod,"Populating Software Data...........");
             startTime = System.currentTimeMillis();
			swAuditList = inventoryBasePopulator.getInventoryDataPopulatorUtil().populateSoftwareData(inventoryData, isDiffData, isUserData, getResourceID());
             endTime = System.currentTimeMillis();
             SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for populating sw data is : "+(endTime-startTime)+" ms");
		     logModel.addDataToNestedObject(populationTime, Integer.toString(18),endTime-startTime);
			
			startTime = System.currentTimeMillis();
			// When updateSWListAlert returns true, the software list is replaced by an empty one.
			// This scan then adds no software history and no software ids for DB_UPDATED_TIME, and
			// deleteDuplicateSW receives the empty list.
			swAuditList = InvUtil.updateSWListAlert(getResourceID()) ? new JSONArray() : swAuditList;
			endTime = System.currentTimeMillis();
		    SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for Remove Software alert entry based on component flow change is : "+(endTime-startTime)+" ms");

			/**
			 * Populate OS data
			 */
			SyMLogger.info(logger, sourceClass, sourceMethod,"Populating OS Data...");
             startTime = System.currentTimeMillis();
			inventoryBasePopulator.getInventoryDataPopulatorUtil().populateOSData(inventoryData, osType);
             endTime = System.currentTimeMillis();
             SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for populating OS data is : "+(endTime-startTime)+" ms");
			/**
			 * Populate device driver data
			 */

			if(!excludedClassList.contains(42))
			{
				SyMLogger.info(logger, sourceClass, sourceMethod,"Populating Device Driver Data...........");
                startTime = System.currentTimeMillis();
				deviceAuditList = inventoryBasePopulator.getInventoryDataPopulatorUtil().populateDeviceDriverData(inventoryData, isDiffData);
                endTime = System.currentTimeMillis();
                SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for populating device driver data is : "+(endTime-startTime)+" ms");
                logModel.addDataToNestedObject(populationTime, Integer.toString(42),endTime-startTime);
			}
			/**
			 * Populate certificate data
			 */
			if(!excludedClassList.contains(47)){
				SyMLogger.info(logger, sourceClass, sourceMethod,"Populating Certificate Data...........");
                startTime = System.currentTimeMillis();
				inventoryBasePopulator.getInventoryDataPopulatorUtil().populateCertificateData(inventoryData, isDiffData);
                endTime = System.currentTimeMillis();
                SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for populating certificate data is : "+(endTime-startTime)+" ms");
			    logModel.addDataToNestedObject(populationTime, Integer.toString(47),endTime-startTime);
		
		    }
			/**
			 * Populate services data
			 */
			if (!excludedClassList.contains(31)){
				SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Services Data...");
                startTime = System.currentTimeMillis();
				inventoryBasePopulator.getInventoryDataPopulatorUtil().populateServicesData(inventoryData, isDiffData);
                endTime = System.currentTimeMillis();
                SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for populating services data is : "+(endTime-startTime)+" ms");
			    logModel.addDataToNestedObject(populationTime, Integer.toString(31),endTime-startTime);
			}

			/**
			 * Populate Groups data
			 */
			SyMLogger.info(logger, sourceClass,  sourceMethod,"Populating Groups Data...");
            startTime = System.currentTimeMillis();
			inventoryBasePopulator.getInventoryDataPopulatorUtil().populateGroupsData(inventoryData, isDiffData);
            endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for populating groups data is : "+(endTime-startTime)+" ms");
		    logModel.addDataToNestedObject(populationTime, Integer.toString(32),endTime-startTime);
			/**
			 * Populate Shares data
			 */
			
			if (!excludedClassList.contains(30)){
				SyMLogger.info(logger, sourceClass, sourceMethod, "Populating Shares Data...");
                startTime = System.currentTimeMillis();
				inventoryBasePopulator.getInventoryDataPopulatorUtil().populateSharesData(inventoryData, isDiffData);
                endTime = System.currentTimeMillis();
                SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for populating shares data is : "+(endTime-startTime)+" ms");
                logModel.addDataToNestedObject(populationTime, Integer.toString(30),endTime-startTime);
			
			}

			/**
			 * Populate InvComputerExtn data
			 */
			SyMLogger.info(logger, sourceClass, sourceMethod, "Populating InvComputerExtn Data...");
	         startTime = System.currentTimeMillis();
                inventoryBasePopulator.getInventoryDataPopulatorUtil().populateComputerExtnData(inventoryData);
	         endTime = System.currentTimeMillis();
	         SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for populating InvComputerExtn data is : "+(endTime-startTime)+" ms");
			/**
			 * Security compliance data population
			 */
			SyMLogger.info(logger, sourceClass, sourceMethod,"Populating Security Compliance Data...");
			// All six security-status populators run in this fixed sequence and are timed together
			// as one step.
			startTime = System.currentTimeMillis();
			inventoryBasePopulator.getInvBitlockerDataPopulator().populateBitlockerStatus(inventoryData, isDiffData);
			inventoryBasePopulator.getInvAntiVirusDataPopulator().populateAntivirusStatus(inventoryData, isDiffData);
			inventoryBasePopulator.getInvWinFirewallStatusPopulator().populateWinFirewallsStatus(inventoryData, isDiffData);
			inventoryBasePopulator.getInvFirewallStatusPopulator().populateFirewallsStatus(inventoryData, isDiffData);
			inventoryBasePopulator.getInvMacSecurityStatusPopulator().populateMacFirewallStatus(inventoryData, isDiffData);
			inventoryBasePopulator.getInvMacSecurityStatusPopulator().populateMacFileVaultStatus(inventoryData, isDiffData);
			endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for Populating Security Compliance Data is : " + (endTime - startTime) + " ms");
			
			/**
			 * Virtual Machine Data Population
			 */
			SyMLogger.info(logger, sourceClass, sourceMethod,"Populating Virtual Machine Data...");
			startTime = System.currentTimeMillis();
			inventoryBasePopulator.getInvVirtualMachineDataPopulation().populateVirtualMachine(inventoryData);
			endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for Populating Virtual Machine Data is : "+(endTime-startTime)+" ms");
			
			SyMLogger.info(logger, sourceClass, sourceMethod,"-----------------------------------");
			SyMLogger.info(logger, sourceClass, sourceMethod,"Data Population ended.");
			SyMLogger.info(logger, sourceClass, sourceMethod,"--------------------------------------------");
			/**
			 * Adding warranty data to queue
			 */
			SyMLogger.info(logger, sourceClass, sourceMethod,"     Adding warranty details to queue");
            startTime = System.currentTimeMillis();
			// Warranty work is queued before commitDataObject runs, so the entry is already queued
			// if the commit later fails.
			InvDataPopulator.addWarrantyDOToQueue(getResourceID(), getComputerName(), getDomainName(), customerID, queueData,3);
			endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for processing warranty data is : "+(endTime-startTime)+" ms");
			SyMLogger.info(logger, sourceClass, sourceMethod,"  Done Adding warranty details to queue");
			SyMLogger.info(logger, sourceClass, sourceMethod,"--------------------------------------------");
			 
			//Adding asset data to servicenow queue
			if (serviceNowUtil.getIsServiceGraphEnabled()) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
				SyMLogger.info(logger, sourceClass, sourceMethod, "     Adding to servicenow queue");
				InvDataPopulator.addToServiceNowQueue(getResourceID(), getComputerName(), getDomainName(), customerID, queueData, "SGC");
				
				SyMLogger.info(logger, sourceClass, sourceMethod, "  Done Adding to servicenow queue");
				SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
			}
			else if(serviceNowUtil.getIsServiceNowEnabled() != null && serviceNowUtil.getIsServiceNowEnabled() ==1){
				ServiceNowDataSyncHandler serviceNowDataSyncHandler = ServiceNowDataSyncHandler.getInstance();
				if(serviceNowDataSyncHandler.getIsDatasyncFailed() != null && !serviceNowDataSyncHandler.getIsDatasyncFailed()){
					SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
					SyMLogger.info(logger, sourceClass, sourceMethod, "     Adding to servicenow queue");
					InvDataPopulator.addToServiceNowQueue(getResourceID(), getComputerName(), getDomainName(), customerID, queueData, "SOAP");
					SyMLogger.info(logger, sourceClass, sourceMethod, "  Done Adding to servicenow queue");
					SyMLogger.info(logger, sourceClass, sourceMethod, "--------------------------------------------");
				}
				else{
					SyMLogger.info(logger, sourceClass, sourceMethod, "Not adding to servicenow queue since the servicenow database sync is failed");
				}
			}

            startTime = System.currentTimeMillis();
            // Writes the rows held in the four shared data objects in one transaction. A failure
            // is rolled back and surfaces as SyMException, which the first catch below handles.
            commitDataObject();
            endTime = System.currentTimeMillis();
            logModel.getLogObject().put("commitTime",endTime-startTime);
            SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for committing data to database is : "+(endTime-startTime)+" ms");
			// The prohibitedSoftwares cache is read after the commit and handed to
			// deleteDuplicateSW. The same map is iterated later for notifications, and its cache
			// entry is then removed.
			HashMap prohibitedSoftwares = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache("prohibitedSoftwares", 2);

            startTime = System.currentTimeMillis();
			// The list returned here is the software audit list from now on, for the SDP data, the
			// history rows and the returned audit object.
			swAuditList = InvSWDataPopulator.deleteDuplicateSW(getComputerName(), getResourceID(), customerID, swAuditList, prohibitedSoftwares);
            endTime = System.currentTimeMillis();
			SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for Deleting Duplicate Software  data to  is : "+(endTime-startTime)+" ms");
			CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
			// SDP data is queued only when the installation is not SAS. For a diff that is both
			// user data and a software notification, the JSON is rebuilt from the software list
			// and replaces the queueData string of the caller's object.
			if(!customerInfoUtil.isSAS()) {
				if (isDiffData && isUserData && isSWNotification)
                {
						inventoryData = InvUtil.getQueueDataForSDP(inventoryData, swAuditList, getResourceID());
                        queueData.queueData = inventoryData.toString();
             	}
				InvDataPopulator.addDatatoSDPQueue(getResourceID(), getComputerName(), getDomainName(), customerID, queueData, String.valueOf(auditID));
			}
			/**
			 * History data handling
			 */
			SyMLogger.info(logger, sourceClass, sourceMethod,"History Data handling started");
			SyMLogger.info(logger, sourceClass, sourceMethod,"-----------------------------------");
			// Example: a second scan with two hardware changes and history needed sets
			// bUpdateStatus to true. A first scan never does, whatever its lists hold.
			// populateAuditData runs in both cases.
			boolean bUpdateStatus = false;
			if (!getFirstScan()
					&& ((hwAuditList != null && hwAuditList.length() > 0) || (swAuditList != null && swAuditList.length() > 0)) && getHistoryNeeded())
			{
				bUpdateStatus = true;
			}
             startTime = System.currentTimeMillis();
			inventoryBasePopulator.getInventoryDataPopulatorUtil().populateAuditData(getComputerName(), getResourceID(), auditID, bUpdateStatus, hwAuditList, swAuditList, deviceAuditList);
             endTime = System.currentTimeMillis();
             SyMLogger.info(logger, sourceClass, sourceMethod,"Time taken for populating audit data is : "+(endTime-startTime)+" ms");
			SyMLogger.info(logger, sourceClass, sourceMethod,"-----------------------------------");
			SyMLogger.info(logger, sourceClass, sourceMethod,"History Data handling ended.");
			
			// Disk drive changes are checked only for diff data.
			if (isDiffData) {
				inventoryBasePopulator.getInventoryDataPopulatorUtil().checkDiskDriveChanges(inventoryData, getResourceID());
			}

			inventoryBasePopulator.getInventoryDataPopulatorUtil().updateAdditionalComputerData();
			inventoryBasePopulator.getInventoryDataPopulatorUtil().updateMetroAppScanStatus(inventoryData);
			
			//Sending prohibited SW installed notifications
			if(prohibitedSoftwares != null && prohibitedSoftwares.size() > 0){
				Set keySet = prohibitedSoftwares.keySet();
				Iterator iterator = keySet.iterator();
				while(iterator.hasNext()){
					String key = iterator.next().toString();
					Row swInstalledRow = (Row) prohibitedSoftwares.get(key);
					if(Integer.parseInt(osType.toString()) == 1){
						InvSWDataPopulator.sendProhibitedSWInstalledNotification(swInstalledRow, getResourceID(), getLoggedOnUsers(), getComputerName());	
					}
				}
				ApiFactoryProvider.getCacheAccessAPI().removeCache("prohibitedSoftwares", 2);
			}
			
			/**
			 * Audit status updation
			 */
			InvUtil.RemoveAuditEntry(getResourceID());
			updateScanParams(getComputerName(), getDomainName(), getResourceID(), 0, false, previousScanTime, currentScanTime, false, false, false);
			SyMLogger.info(logger, sourceClass, sourceMethod,getComputerName() + " : Asset data storage ended.");
			SyMLogger.info(logger, sourceClass, sourceMethod,"======================================");
            Long invEndTime = System.currentTimeMillis();
              SyMLogger.info(logger, sourceClass, sourceMethod,"Total Time for Inventory data Population for the computer "+ getComputerName()+" is : "+ (invEndTime-invStartTime));
            // The end entry holds elapsed milliseconds divided by 1000; e.g. 2500 ms is written as
            // 2.5 s.
            InventoryDataPopulatorUtil.dataPopulationEntries(getComputerName(), "Diff" ,"", Calendar.getInstance().getTime().toString() ,(double)(invEndTime-invStartTime)/1000 +" "+"s");
         // Returns the final hardware and software lists, which populateInventoryDetails uses
         // instead of the arrays it passed in.
         JSONObject auditObject = new JSONObject();
            auditObject.put("hwAuditList",hwAuditList);
            auditObject.put("swAuditList",swAuditList);
            logModel.getLogObject().put("totalTime", invEndTime-invStartTime);
            logModel.getLogObject().put("scanStatus","Success");
			return auditObject;

		}
		catch (SyMException ex)
		{
			// Recovery marks the client as not scanned and the summary as not up to date. The scan
			// row records a failed last scan with a full scan initiated, and the audit-to-computer
			// relation is set to 0. A full scan starts when a technician is found for the audit
			// and the data was diff. Errors here are only logged, and the original exception is
			// still rethrown wrapped.
			try
			{
				SyMLogger.info(log, sourceClass, sourceMethod, getComputerName() + " : Data storage error occured while populating asset data. Scanning failed.");
				InvDataPopulator.setClientScanStatus(getComputerName(), getResourceID(), false);
				logModel.getLogObject().put("scanStatus","Failure");
				InvDBUtil.markCompleteSummaryAsNotUpToDate(getResourceID(), customerID); // Make the update flag as false, if data population fails
				if (getResourceID() != null)
				{
					updateScanParams(getComputerName(), getDomainName(), getResourceID(), 0, false, previousScanTime, currentScanTime, false, true, true);

					InvAuditPopulator.updateAuditToComputerRel(auditID, getResourceID(), new Integer(0));
					Long technicianID = InvUtil.getTechIDForAudit(auditID, customerID);
					// If starting the scan fails, its RuntimeException lands in the catch below
					// and is only logged.
					if (technicianID != null && getDiffScan())
					{
						initiateOnDemandScan(FULL_SCAN, auditID, technicianID);
					}
				}

			}
			catch (Exception ex1)
			{
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception during DB rollback for : " + getComputerName(), ex1);
			}
			throw new InventoryDataPopulationException(ex);
		}
		catch (Exception ex)
		{
			// Same recovery for every other exception, such as a RuntimeException thrown by a
			// populator.
			try
			{
				SyMLogger.info(log, sourceClass, sourceMethod, getComputerName() + " : Data storage error occured while populating asset data. Scanning failed.");
				
				InvDataPopulator.setClientScanStatus(getComputerName(), getResourceID(), false);
				logModel.getLogObject().put("scanStatus","Failure");
				InvDBUtil.markCompleteSummaryAsNotUpToDate(getResourceID(), customerID); // Make the update flag as false, if data population fails
				if (getResourceID() != null)
				{
					updateScanParams(getComputerName(), getDomainName(), getResourceID(), 0, false, previousScanTime, currentScanTime, false, true, true);

					InvAuditPopulator.updateAuditToComputerRel(auditID, getResourceID(), new Integer(0));
					Long technicianID = InvUtil.getTechIDForAudit(auditID, customerID);
					if (technicianID != null && getDiffScan())
					{
						initiateOnDemandScan(FULL_SCAN, auditID, technicianID);
					}
				}

			}
			catch (Exception ex1)
			{
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception during DB rollback for : " + getComputerName(), ex1);
			}
			throw new InventoryDataPopulationException(ex);
		}
	}

	

	/**
	 * Adds the NW add rows first, then applies the update rows, then adds the general and computer
	 * add rows, and lets the certificate populator finish, all in one user transaction. Any
	 * failure rolls the transaction back and is rethrown as SyMException 1001; a failing rollback
	 * is only logged.
	 */
	public void commitDataObject() throws SyMException
	{
		String sourceMethod = "commitDataObject";
		try
		{
			SyMUtil.getUserTransaction().begin();
			DBHandlerFactoryProvider.getDBHandler().add(getInventoryNWAddDO());

			DBHandlerFactoryProvider.getDBHandler().update(getInventoryUpdateDO());

			DBHandlerFactoryProvider.getDBHandler().add(getInventoryAddDO());
			DBHandlerFactoryProvider.getDBHandler().add(getInventoryCompAddDO());
			// Runs inside the same transaction, so an exception from this step also rolls back the
			// writes above.
			inventoryBasePopulator.getInvCertificateDataPopulator().processedCertificatesData();
			SyMUtil.getUserTransaction().commit();
		}
		catch (Exception ex)
		{
			try
			{
				SyMUtil.getUserTransaction().rollback();
			}
			catch (Exception ex1)
			{
				SyMLogger.error(logger, sourceClass , sourceMethod, "Exception during DB rollback for : "+getComputerName(), ex1);
			}
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Method for updating scan params
	 * 
	 * @param computerName
	 * @param domainName
	 * @param resourceID
	 * @param lastScan
	 * @param isEmptyData
	 */
	public void updateScanParams(String computerName, String domainName, Long resourceID, int lastScan, boolean isEmptyData, long previousScan, long currentScan, boolean isFullScan, boolean lastScanStatus, boolean isFullScanInitiated)
	{
		String sourceMethod = "updateScanParams";
		try
		{
			DataObject dataObject;
			// Nothing is written when the computer has no InvComputer row.
			Criteria resCri = new Criteria(new Column("InvComputer", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
			dataObject = DataAccess.get("InvComputer", resCri);
			if (dataObject == null || dataObject.isEmpty())
			{
				SyMLogger.info(logger, sourceClass, sourceMethod, "computer is not present in invcomputer table " + computerName);
				return;
			}
			// Missing names are filled from the Resource row; within this method they are used
			// only for logging.
			if (computerName == null || domainName == null)
			{
				Criteria criteria = new Criteria(new Column("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
				dataObject = DataAccess.get("Resource", criteria);
				if (dataObject != null && !dataObject.isEmpty())
				{
					Row row = dataObject.getRow("Resource");
					computerName = row.get("NAME").toString();
					domainName = row.get("DOMAIN_NETBIOS_NAME").toString();
				}
			}
			// scanRow holds the new values. Its counts start at 0, and IS_FIRST_SCAN is written as
			// false in both branches.
			Row scanRow = new Row("InvComputerScan");
			

			scanRow.set("COMPUTER_ID", resourceID);
			scanRow.set("LAST_SCAN_TYPE", lastScan);
			scanRow.set("EMPTY_SCAN_DATA_COUNT", 0);
			scanRow.set("FULL_SCAN_DATA_COUNT", 0);
			scanRow.set("PREVIOUS_SCAN_TIME", previousScan);
			scanRow.set("CURRENT_SCAN_TIME", currentScan);
			scanRow.set("IS_FIRST_SCAN", false);
			scanRow.set("IS_LAST_SCAN_FAILED", lastScanStatus);
			scanRow.set("IS_FULL_SCAN_INITIATED", isFullScanInitiated);

			resCri = new Criteria(new Column("InvComputerScan", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
			DataObject scanObject = DataAccess.get("InvComputerScan", resCri);
			// For an existing row, the counts carry over and each rises by one when its flag is
			// set. Example: EMPTY_SCAN_DATA_COUNT 2 with isEmptyData true becomes 3, and
			// FULL_SCAN_DATA_COUNT 4 with isFullScan false stays 4. LAST_FULL_SCAN_RECEIVED_TIME
			// is copied into scanRow so setAll writes the stored value back.
			if (scanObject != null && !scanObject.isEmpty())
			{
				Row row = scanObject.getRow("InvComputerScan");
				if (row != null)
				{
					int emptyCount = (Integer) row.get("EMPTY_SCAN_DATA_COUNT");
					if (isEmptyData)
					{
						emptyCount++;
					}
					scanRow.set("EMPTY_SCAN_DATA_COUNT", emptyCount);
					scanRow.set("LAST_FULL_SCAN_RECEIVED_TIME", row.get("LAST_FULL_SCAN_RECEIVED_TIME"));
					int fullCount = (Integer) row.get("FULL_SCAN_DATA_COUNT");
					if (isFullScan)
					{
						fullCount++;
					}
					scanRow.set("FULL_SCAN_DATA_COUNT", fullCount);

					row.setAll(scanRow.getValues());
					InventoryDataPopulatorUtil.dataPopulationFileHandling("invscanaccesslog0.txt", "COMPUTER_NAME             DOMAIN               SCAN_TYPE     FULL_SCAN_COUNT  EMPTY_SCAN_COUNT PREVIOUS_TIME                            CURRENT_TIME                     IS_LAST_SCAN_FAILED         IS_FULL_SCAN_INITIATED", "-------------             ------               ---------     ---------------  ---------------- -------------                            ------------                     -------------------         ----------------------", Logger.getLogger("InvScanAccessLogger"));

					// A zero time is logged as the current time. The previous time is taken from
					// the instance field previousScanTime, not from the previousScan argument.
					String previousTime = (previousScanTime.compareTo(0L) == 0) ? SyMUtil.getDate(System.currentTimeMillis()) : SyMUtil.getDate(previousScanTime); 
					String currentTime =  (Long.parseLong(scanRow.get("CURRENT_SCAN_TIME").toString()) == 0) ? SyMUtil.getDate(System.currentTimeMillis()) : SyMUtil.getDate(Long.parseLong(scanRow.get("CURRENT_SCAN_TIME").toString()));

					InventoryDataPopulatorUtil.scanDataEntries(computerName, domainName, (isFullScan ? "Full" : "Diff"), scanRow.get("FULL_SCAN_DATA_COUNT").toString(), scanRow.get("EMPTY_SCAN_DATA_COUNT").toString(), currentTime, previousTime,row.get("IS_LAST_SCAN_FAILED").toString(),row.get("IS_FULL_SCAN_INITIATED").toString());
					scanObject.updateRow(row);
					SyMUtil.getPersistenceLite().update(scanObject);
				}

			}
			else
			{
				// Without an existing row, a new one is added, with each count set to 1 when its
				// flag is set and 0 otherwise.
				if (isEmptyData)
				{
					scanRow.set("EMPTY_SCAN_DATA_COUNT", 1);
				}
				if (isFullScan)
				{
					scanRow.set("FULL_SCAN_DATA_COUNT",1);
				}
				scanObject.addRow(scanRow);
				SyMUtil.getPersistenceLite().add(scanObject);
			}	
		}
		catch (DataAccessException ex1)
		{
			// Only DataAccessException is caught and logged here; other exceptions reach the
			// caller.
			SyMLogger.error(logger, sourceClass , sourceMethod, "DataAccessException while updating scan parameters for : "+computerName, ex1);
		}
	}

	/**
	 * Method for initiating on-demand scan
	 * 
	 */
	public void initiateOnDemandScan(int scanType, Long auditId, Long technicianID)
	{
		String sourceMethod = "initiateOnDemandScan";
		try
		{
			// The computer is removed from the scan task list before the new task is built.
			InvScanTaskExecutor.removeFromTaskList(getResourceID());
			// Example for resource 1234 in CORP: CLIENTS={1234=1}, DOMAINS=[CORP], plus the scan
			// type, the audit id and ACTION_TO_CALL 1.
			Hashtable clientsHash = new Hashtable();
			ArrayList domainsList = new ArrayList();
			domainsList.add(getDomainName());

			HashMap resourceMap = new HashMap();

			resourceMap.put(getResourceID(),1);

			clientsHash.put("CLIENTS", resourceMap);
			clientsHash.put("DOMAINS", domainsList);
			clientsHash.put("SCAN_TYPE", scanType);
			clientsHash.put("AUDIT_ID", auditId);
			clientsHash.put("ACTION_TO_CALL", new Integer(1));
			RemoteResourceUtil.getInstance().setInvetoryScanStatus(Boolean.FALSE);

			logger.log(Level.INFO, "Inventory Management : going to initiate scan for clients " + resourceMap + " under domains "
					+ domainsList);
			InvScanTaskExecutor.executeTaskNow(clientsHash, getCustomerID(), technicianID);
			logger.log(Level.INFO, "Inventory Management : Inventory Data Fetching for" + resourceMap
					+ " successfully initiated!!!");
		} catch (Exception ex)
		{
			// On failure, the user transaction is rolled back and the error is logged, then
			// rethrown as RuntimeException. Callers in populateInventoryDetails receive it through
			// their generic catch.
			try
			{
				SyMUtil.getUserTransaction().rollback();
			} catch (Exception ex1)
			{
				SyMLogger.error(logger, sourceClass , sourceMethod, "Exception during initiating on demand scan : "+getComputerName(), ex1);
			}
			SyMLogger.error(logger, sourceClass , sourceMethod, "Exception during initiating on demand scan : "+getComputerName(), ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Method for deleting the file
	 * 
	 * @param filePath
	 * @return true if the file was deleted
	 */
	public static boolean deleteFile(String filePath) throws Exception
	{
		String sourceMethod = "deleteFile";
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to delete file: " + filePath);
		boolean result = false;
		try {

			File dataFile = new File(filePath);
			// File.delete returns false when the file is absent or cannot be removed. Exceptions
			// inside the try are logged and also leave the result false.
			result = dataFile.delete();
			SyMLogger.info(logger, sourceClass, sourceMethod, "Deleted file: " + filePath + " Result: "+result);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while deleting file: " + filePath, ex);
		}
		return result;
	}

	/**
	 * method which return the computer and domain name
	 * 
	 * @param inventoryData
	 * @return
	 * @throws SyMException
	 */
	public static HashMap getComputerAndDomainName(JSONObject inventoryData) throws SyMException
	{
		String sourceMethod = "getComputerAndDomainName";
		try
		{
			// Keys set here: COMPUTER_NAME, DOMAIN_NETBIOS_NAME, prevScanTime, currScanTime,
			// RESOURCE_ID as a String and CUSTOMER_ID as a Long. LOGGED_ON_USER, UNIQUE_VALUE and
			// OS_PLATFORM (an Integer) are set when found.
			HashMap retStr = new HashMap();
			if (inventoryData.has("AgentParams")) {
				JSONObject agentParams = inventoryData.optJSONObject("AgentParams");
				String computer = "";
				// A key present with a JSON null value counts as absent, because optString returns
				// the null default then.
				if (agentParams != null && agentParams.has("COMPUTER_NAME") && agentParams.optString("COMPUTER_NAME", null) != null) {
					computer = agentParams.optString("COMPUTER_NAME", "");
				}
				if (agentParams != null && agentParams.has("LOGGED_ON_USER") && agentParams.optString("LOGGED_ON_USER", null) != null) {
					retStr.put("LOGGED_ON_USER", agentParams.optString("LOGGED_ON_USER", ""));
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Computer Name : " + computer);
				if (computer == null || computer.length() == 0)
				{
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Problem in getting computer name : " + inventoryData);
					throw new SyMException(1001, new Exception(
							"Problem while getting computer name"));
				}
				retStr.put("COMPUTER_NAME", computer);
				String domain = "";
				if (agentParams != null && agentParams.has("DOMAIN_NETBIOS_NAME") && agentParams.optString("DOMAIN_NETBIOS_NAME", null) != null) {
					domain = agentParams.optString("DOMAIN_NETBIOS_NAME", "");
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Domain Name : " + domain);
				if (domain == null || domain.length() == 0)
				{
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Problem in getting domain name : " + inventoryData);
					throw new SyMException(1001, new Exception(
							"Problem while getting domain name"));
				}
				retStr.put("DOMAIN_NETBIOS_NAME", domain);
				String uniqueValue = null;
				if (agentParams!= null && agentParams.has("UNIQUE_VALUE") && agentParams.optString("UNIQUE_VALUE", null) != null) {
					uniqueValue = agentParams.optString("UNIQUE_VALUE", null);
				}
				String osPlatFormStr = null;
				// agentParams is non-null here, since a null one leaves the computer name empty
				// and throws above. A present but null OS_PLATFORM becomes "0".
				if (agentParams.has("OS_PLATFORM"))
				{
					osPlatFormStr = agentParams.optString("OS_PLATFORM", "0");
				}
				Long previousScanTime = 0L;
				if (agentParams != null && agentParams.has("prevScanTime") && agentParams.optString("prevScanTime", null) != null) {
					// Times arrive in seconds and are turned into milliseconds by appending three
					// zeros, e.g. 1234 becomes 1234000. A zero stays 0, so an absent time remains
					// 0.
					previousScanTime= Long.parseLong(agentParams.optString("prevScanTime", "0"));  
					if(previousScanTime.compareTo(0L) != 0)
					{
						previousScanTime = Long.parseLong(Long.toString(previousScanTime).concat("000"));  
					}
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "prevScanTime : " + previousScanTime);
				retStr.put("prevScanTime", previousScanTime); 
				Long currentScanTime = 0L;
				if (agentParams != null && agentParams.has("currScanTime") && agentParams.optString("currScanTime", null) != null) {
					currentScanTime = Long.parseLong(agentParams.optString("currScanTime", "0"));
					if(currentScanTime.compareTo(0L) != 0)
					{
						currentScanTime = Long.parseLong(Long.toString(currentScanTime).concat("000"));  
					}
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "currScanTime : " + currentScanTime);
				retStr.put("currScanTime", currentScanTime);
				String resourceId = "0";
				if (agentParams != null && agentParams.has("RESOURCE_ID")) {
					resourceId = agentParams.optString("RESOURCE_ID", "0");
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "RESOURCE_ID : " + resourceId);
				retStr.put("RESOURCE_ID", resourceId);

				// When the agent sent no UNIQUE_VALUE but a real resource id, the stored unique
				// value for that resource is used. With RESOURCE_ID "0" it stays absent.
				if (uniqueValue == null && !resourceId.equals("0"))
				{
					uniqueValue = ResourceDataProvider.getResourceUniqueValue(Long.valueOf(resourceId));
				}
				if (uniqueValue != null)
				{
					retStr.put("UNIQUE_VALUE", uniqueValue);
				}
				if (osPlatFormStr != null)
				{
					retStr.put("OS_PLATFORM", Integer.parseInt(osPlatFormStr));
				}
				// Without CUSTOMER_ID the default customer is used, except on an MSP installation,
				// where the data is rejected. A value that is not a
				// number throws, and the catch below turns it into SyMException 1001.
				Long custid = null;
				if (agentParams != null && agentParams.has("CUSTOMER_ID") && agentParams.optString("CUSTOMER_ID", null) != null) {
					custid = Long.parseLong(agentParams.optString("CUSTOMER_ID", "1"));  
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Customer Id : " + custid);
				if (custid == null)
				{
					CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
					if (!customerInfoUtil.isMSP())
					{
						custid = customerInfoUtil.getDefaultCustomer();
						SyMLogger.info(logger, sourceClass, sourceMethod, "After setting default Customer Id : " + custid);
					}
					else
					{
						SyMLogger.info(logger, sourceClass, sourceMethod, " This is DC MSP installation. Customer ID is null while processing Inventory Scan Data!!!");
					}
				}
				if (custid == null)
				{
					SyMLogger.warning(logger, sourceClass,sourceMethod, "Problem in getting customer id : " + inventoryData);
					throw new SyMException(1001, new Exception(
							"Problem while getting customer id"));
				}
				retStr.put("CUSTOMER_ID", custid);
				return retStr;

			}
			else
			{
				throw new SyMException(1001, new Exception(
						"AgentParams data absent in file sent from client!!"));
			}
		}
		catch (Exception ex)
		{
			// Every failure, including the SyMExceptions thrown above, is logged and rethrown as a
			// new SyMException 1001 that wraps it.
			SyMLogger.error(logger, sourceClass , sourceMethod, "Problem in getting computer / domain name.", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * method which return the audit id
	 * 
	 * @param resID
	 * @param inventoryData
	 * @param isNotify
	 * @return
	 * @throws Exception
	 */
	public static Long getAuditID(Long resID, JSONObject inventoryData, Boolean isNotify) throws Exception
	{
		String sourceMethod = "getAuditID";
		try
		{
			// Example: an AUDIT_ID of 55 that exists in the database is returned as is. An
			// AUDIT_ID of 0, a missing one, or 55 not found in the database leads to a new audit
			// entry for resID.
			Long val = null;
			boolean isAuditIDAbsent = false;
			if (inventoryData.has("AgentParams")) {
				JSONObject agentParams = inventoryData.optJSONObject("AgentParams");
				if (agentParams != null && agentParams.has("AUDIT_ID") && agentParams.optString("AUDIT_ID", null) != null) {
					val = Long.parseLong(agentParams.optString("AUDIT_ID", "0"));  
				}
				if (val == null || val.longValue() == 0L)
				{
					isAuditIDAbsent = true;
				}
				else
				{
					boolean isPresent = InvDataPopulator.isAuditIDPresentInDB(val);
					if (!isPresent)
					{
						isAuditIDAbsent = true;
					}
				}
			}
			else
			{
				isAuditIDAbsent = true;
			}
			if (val == null)
			{
				isAuditIDAbsent = true;
			}
			if (isAuditIDAbsent)
			{
				List arrList = new ArrayList();
				arrList.add(resID);

				// The new entry gets type 3 when isNotify is true and 1 otherwise. A null result
				// throws with the agent data in the message.
				if(isNotify){
					val = InvAuditPopulator.populateInvAuditEntry(arrList, 3);
                }
				else{
					val = InvAuditPopulator.populateInvAuditEntry(arrList, 1);
                }
				if (val == null)
				{
					throw new Exception("Audit ID absent in WMI data. Create AUDIT_ID is null. WMI data : " + inventoryData);
				}
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Audit ID returned : " + val);
			return val;
		}
		catch (Exception ex)
		{
			// Rethrown unchanged.
			throw ex;
		}
	}

	/**
	 * Checks whether the computer scan data is in sync or not
	 * 1. If the computer or its scan entry is absent, the data is not in sync
	 * 2. If the last scan did not fail and the stored current scan time is null, 0 or
	 *    equal to the previous scan time sent from agent, the data is in sync
	 * 3. Otherwise the data is not in sync
	 * 
	 * @return boolean
	 */
	private boolean isScanDataInSync()
	{
		String sourceMethod = "isScanDataInSync";
		try {
			Criteria criteria =  new Criteria(new Column("InvComputer", "COMPUTER_ID"), getResourceID(), QueryConstants.EQUAL);
			DataObject compObj = DataAccess.get("InvComputer", criteria);
			if (compObj == null || compObj.isEmpty()) {//If computer not available then data is not in sync.
				return false;
			}
			criteria =  new Criteria(new Column("InvComputerScan", "COMPUTER_ID"), getResourceID(), QueryConstants.EQUAL);
			DataObject scanObj = DataAccess.get("InvComputerScan", criteria);
			if (scanObj == null || scanObj.isEmpty()) {//If computer not available in scan table then data is not in sync.
				return false;
			}
			
			Row scanRow = scanObj.getRow("InvComputerScan");
			if (scanRow != null)
			{
				// Example: a stored CURRENT_SCAN_TIME of 5000 and an agent prevScanTime of 5000
				// mean the diff continues from the last stored scan. A stored 5000 against an
				// agent 4000 is out of sync, as is any state whose last scan failed.
				Long currentScan = (Long) scanRow.get("CURRENT_SCAN_TIME");
				boolean isLastScanFailed = Boolean.parseBoolean(scanRow.get("IS_LAST_SCAN_FAILED").toString());
				if (!isLastScanFailed && (currentScan == null || currentScan.compareTo(0L) == 0 ||  currentScan.compareTo(previousScanTime) == 0)) {//If current scan is 0 or current scan and previous scan are same, then data is in sync.
					//Returning true, so that the diff data can be processed, incase of Full Scan the isDiff param will be false by this time. 
					return true;
				}
			}
			
			DataObject dataObject =  DataAccess.get("InvComputerOSRel", new Criteria(Column.getColumn("InvComputerOSRel", "COMPUTER_ID"), getResourceID(), QueryConstants.EQUAL));
			if(dataObject==null || dataObject.isEmpty())
			{
				return false;
			}
		}
		catch (DataAccessException ex1)
		{
			// Lookup failures are logged and treated as out of sync, which for diff data leads to
			// the full-scan path.
			SyMLogger.error(logger, sourceClass , sourceMethod, "DataAccessException while getting computer's scan data : "+getComputerName(), ex1);
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass , sourceMethod, "Exception while getting computer's scan data : "+getComputerName(), ex);
		}
		return false;
	}
	
	/***
	 * Returns true when the stored current and previous scan times equal the ones sent by the agent,
	 * i.e. the same diff data has already been processed.
	 * @return boolean
	 */
	private boolean isDiffDataAlreadyProcessed()
	{
		String sourceMethod = "isDiffDataAlreadyProcessed";
		try {
			Criteria criteria =  new Criteria(new Column("InvComputer", "COMPUTER_ID"), getResourceID(), QueryConstants.EQUAL);
			DataObject compObj = DataAccess.get("InvComputer", criteria);
			if (compObj == null || compObj.isEmpty()) {//If computer not available then data is not in sync.
				return false;
			}
			criteria =  new Criteria(new Column("InvComputerScan", "COMPUTER_ID"), getResourceID(), QueryConstants.EQUAL);
			DataObject scanObj = DataAccess.get("InvComputerScan", criteria);
			if (scanObj == null || scanObj.isEmpty()) {//If computer not available in scan table then data is not in sync.
				return false;
			}
			
			Row scanRow = scanObj.getRow("InvComputerScan");
			if (scanRow != null)
			{
				Long currentScan = (Long) scanRow.get("CURRENT_SCAN_TIME");
				Long previousScan = (Long) scanRow.get("PREVIOUS_SCAN_TIME");
				// Example: stored current 6000 and previous 5000, against agent currScanTime 6000
				// and prevScanTime 5000, mean this diff was stored before. Any mismatch or null
				// stored time returns false.
				if (currentScan != null && previousScan != null && currentScan.compareTo(currentScanTime) == 0 && previousScan.compareTo(previousScanTime) == 0) {//Stored scan times match the ones sent by the agent.
					return true;
				}
			}
			return false;
		}
		catch (DataAccessException ex1)
		{
			// Errors count as not processed, so the full-scan checks in populateInventoryDetails
			// still run.
			SyMLogger.error(logger, sourceClass , sourceMethod, "DataAccessException while getting computer's scan data : "+getComputerName(), ex1);
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass , sourceMethod, "Exception while getting computer's scan data : "+getComputerName(), ex);
		}
		return false;
	}
	/**
	 * This will return true, if Full scan is already initiated and is not complete.
	 * @return
	 */
	private boolean isFullScanInitiated()
	{
		String sourceMethod = "isFullScanInitiated";
		try {
			Criteria criteria =  new Criteria(new Column("InvComputerScan", "COMPUTER_ID"), getResourceID(), QueryConstants.EQUAL);
			DataObject scanObj = DataAccess.get("InvComputerScan", criteria);
			if (scanObj == null || scanObj.isEmpty()) {//If computer not available in scan table then data is not in sync.
				return false;
			}
			
			Row scanRow = scanObj.getRow("InvComputerScan");
			if (scanRow != null)
			{
				boolean isFullScanInitiated = Boolean.parseBoolean(scanRow.get("IS_FULL_SCAN_INITIATED").toString());
				// A missing LAST_FULL_SCAN_RECEIVED_TIME makes this parse throw; the catch logs it
				// and the method returns false.
				Long lastFullScanReceivedFromAgent = Long.parseLong(scanRow.get("LAST_FULL_SCAN_RECEIVED_TIME").toString());
				Long currentTime = System.currentTimeMillis();
				// 1800000 ms is 30 minutes. Example: with the flag set, a full scan received 10
				// minutes ago returns true. One received 40 minutes ago returns false, so a new
				// full scan is requested.
				if (isFullScanInitiated && (currentTime - lastFullScanReceivedFromAgent < 1800000L)) {// Full scan initiated and a full scan was received within the last half hour.
					return true;
				}
			}
		}
		catch (DataAccessException ex1)
		{
			SyMLogger.error(logger, sourceClass , sourceMethod, "DataAccessException while getting computer's scan data : "+getComputerName(), ex1);
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass , sourceMethod, "Exception while getting computer's scan data : "+getComputerName(), ex);
		}
		return false;
	}

	
	

	/**
	 * Method to check if the resource data is empty or not
	 * 
	 * @param agentData
	 * @return
	 */
	private static boolean checkIfDataEmpty(JSONObject agentData)
	{		
		// Counts only top-level keys. An object holding just AgentParams has length 1 and is
		// empty, while AgentParams plus any category has length 2 or more.
		if (agentData.length() <= 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads TRIM_COLUMN_VALUES once per instance into the instance field without going through
	 * updateTrimColumnValues. getTrimColumnValues returns that cached value only when staticFlag
	 * is true.
	 */
	private void getTrimValue()
	{
		if (trimColumnValues == null) {
			// To get the value only first time from InvParameters.
			trimColumnValues = InvDBUtil.getInvParameter("TRIM_COLUMN_VALUES");
			trimColumnValues = trimColumnValues == null ? "false" : trimColumnValues; // Entry null in InvParameters, so sending trimColumnValues=false.
		}
	}

	/**
	 * Called from the finally block after every scan attempt. Resource ids, offset and OS type
	 * become 0, the customer 1, names empty, and the first and user scan flags false; scan times
	 * and audit id are zeroed on the instance fields. Data objects, agent data, unique value,
	 * logged-on users and the diff and history flags keep their values until the next scan sets
	 * them.
	 */
	public void resetStaticData()
	{
		updateResourceID(0L);
		updateCustomerID(1L);
		previousScanTime = 0L;
		currentScanTime = 0L;
		auditID=0L;
		updateComputerName("");
		updateDomainName("");
		updateFirstScan(false);
		updateUserScan(false);
		updateOffsetTime(0L);
		updateResourceIDInSOM(0L);
		updateOSType(0);
	}
	/**
	 * Each update/get pair below uses the class's own field when InventoryBasePopulator.staticFlag
	 * is true, and the matching field of the holder otherwise. The flag is read on every call, so
	 * it must not change during a scan, or values written in one mode are read back from the
	 * other.
	 */
	public void updateOffsetTime(long value)
	{
		if(InventoryBasePopulator.staticFlag)
		{
			computerOffsetTime = value;
		}
		else
		{
			inventoryDataPopulatorDynamicData.computerOffsetTime = value;
		}
	}

	/**
	 * Holds the value from the last updateOffsetTime call, which is 0 after resetStaticData.
	 */
	public long getOffsetTime()
	{
		if(InventoryBasePopulator.staticFlag)
		{
			return computerOffsetTime;
		}
		return inventoryDataPopulatorDynamicData.computerOffsetTime;
	}
	/**
	 * Set to true at the start of each scan. History rows are flagged only when it is true and the
	 * scan is not a first scan.
	 */
	public void updateHistoryNeeded(boolean value)
	{
		if(InventoryBasePopulator.staticFlag)
		{
			isHistoryNeeded = value;
		}
		else
		{
			inventoryDataPopulatorDynamicData.isHistoryNeeded = value;
		}
	}

	public boolean getHistoryNeeded()
	{
		if(InventoryBasePopulator.staticFlag)
		{
			return isHistoryNeeded;
		}
		return inventoryDataPopulatorDynamicData.isHistoryNeeded;
	}
	/**
	 * Set from populateComputerData. A true value keeps bUpdateStatus false and triggers the
	 * combined hardware and software DB_UPDATED_TIME update.
	 */
	public void updateFirstScan(boolean value)
	{
		if(InventoryBasePopulator.staticFlag)
		{
			isFirstScan = value;
		}
		else
		{
			inventoryDataPopulatorDynamicData.isFirstScan = value;
		}
	}

	public boolean getFirstScan()
	{
		if(InventoryBasePopulator.staticFlag)
		{
			return isFirstScan;
		}
		return inventoryDataPopulatorDynamicData.isFirstScan;
	}

	/**
	 * Holds the isUserData argument of the current scan, and is false after resetStaticData.
	 */
	public void updateUserScan(boolean value) {
		if(InventoryBasePopulator.staticFlag)
		{
			isUserScan = value;
		}
		else
		{
			inventoryDataPopulatorDynamicData.isUserScan = value;
		}
	}

	public boolean getUserScan() {
		if(InventoryBasePopulator.staticFlag)
		{
			return isUserScan;
		}
		return inventoryDataPopulatorDynamicData.isUserScan;
	}
	/**
	 * Holds the isDiffData argument. It is read by the sync check and by the failure handlers that
	 * decide on a full scan, and resetStaticData leaves it unchanged.
	 */
	public void updateDiffScan(boolean value)
	{
		if(InventoryBasePopulator.staticFlag)
		{
			isDiffScan = value;
		}
		else
		{
			inventoryDataPopulatorDynamicData.isDiffScan = value;
		}
	}

	public boolean getDiffScan()
	{
		if(InventoryBasePopulator.staticFlag)
		{
			return isDiffScan;
		}
		return inventoryDataPopulatorDynamicData.isDiffScan;
	}
	/**
	 * In static mode this writes the same field getTrimValue caches into, so a non-null value set
	 * here also skips the InvParameters lookup.
	 */
	public void updateTrimColumnValues(String value)
	{
		if(InventoryBasePopulator.staticFlag)
		{
			trimColumnValues = value;
		}
		else
		{
			inventoryDataPopulatorDynamicData.trimColumnValues = value;
		}
	}

	public String getTrimColumnValues()
	{
		if(InventoryBasePopulator.staticFlag)
		{
			return trimColumnValues;
		}
		return inventoryDataPopulatorDynamicData.trimColumnValues;
	}

	/**
	 * Stores the raw agent JSON at the start of each scan; in static mode it is shared through the
	 * static field.
	 */
	public void updateInventoryData(JSONObject value)
	{
		if (InventoryBasePopulator.staticFlag) {
			inventoryData = value;
		} else {
			inventoryDataPopulatorDynamicData.inventoryData = value;
		}
	}

	public JSONObject getInventoryData() {
		if (InventoryBasePopulator.staticFlag) {
			return inventoryData;
		} else {
			return inventoryDataPopulatorDynamicData.inventoryData;
		}
	}

	/**
	 * Set from DOMAIN_NETBIOS_NAME. It is used in the managed-computer lookup, the queue file name
	 * and the DOMAINS list of an on-demand scan.
	 */
	public void updateDomainName(String value)
	{
		if (InventoryBasePopulator.staticFlag) {
			domainName = value;
		} else {
			inventoryDataPopulatorDynamicData.domainName = value;
		}
	}

	public String getDomainName()
	{
		if (InventoryBasePopulator.staticFlag) {
			return domainName;
		} else {
			return inventoryDataPopulatorDynamicData.domainName;
		}
	}

	/**
	 * Set from COMPUTER_NAME, which getComputerAndDomainName requires to be non-empty; reset to an
	 * empty string after each scan.
	 */
	public void updateComputerName(String value)
	{
		if (InventoryBasePopulator.staticFlag) {
			computerName = value;
		} else {
			inventoryDataPopulatorDynamicData.computerName = value;
		}
	}

	public String getComputerName() {
		if (InventoryBasePopulator.staticFlag) {
			return computerName;
		} else {
			return inventoryDataPopulatorDynamicData.computerName;
		}
	}

	/**
	 * Separate from the static getAuditID(Long, JSONObject, Boolean) lookup: this pair only stores
	 * the value. In static mode it shares the instance field auditID that populateInventoryDetails
	 * assigns.
	 */
	public void updateAuditID(long value) {
		if (InventoryBasePopulator.staticFlag) {
			auditID = value;
		} else {
			inventoryDataPopulatorDynamicData.auditID = value;
		}
	}

	public long getAuditID() {
		if (InventoryBasePopulator.staticFlag) {
			return auditID;
		} else {
			return inventoryDataPopulatorDynamicData.auditID;
		}
	}

	/**
	 * In static mode this pair uses the same instance field that populateInventoryDetails and
	 * resetStaticData assign directly.
	 */
	public void updateCurrentScanTime(long value) {
		if (InventoryBasePopulator.staticFlag) {
			currentScanTime = value;
		} else {
			inventoryDataPopulatorDynamicData.currentScanTime = value;
		}
	}

	public long getCurrentScanTime() {
		if (InventoryBasePopulator.staticFlag) {
			return currentScanTime;
		} else {
			return inventoryDataPopulatorDynamicData.currentScanTime;
		}
	}

	/**
	 * Same sharing as the current scan time; the stored value is in milliseconds.
	 */
	public void updatePreviousScanTime(long value) {
		if (InventoryBasePopulator.staticFlag) {
			previousScanTime = value;
		} else {
			inventoryDataPopulatorDynamicData.previousScanTime = value;
		}
	}

	public Long getPreviousScanTime() {
		if (InventoryBasePopulator.staticFlag) {
			return previousScanTime;
		} else {
			return inventoryDataPopulatorDynamicData.previousScanTime;
		}
	}

	/**
	 * Set from CUSTOMER_ID or, outside MSP, from the default customer; resetStaticData sets it to
	 * 1.
	 */
	public void updateCustomerID(Long value) {
		if (InventoryBasePopulator.staticFlag) {
			customerID = value;
		} else {
			inventoryDataPopulatorDynamicData.customerID = value;
		}
	}

	public Long getCustomerID() {
		if (InventoryBasePopulator.staticFlag) {
			return customerID;
		} else {
			return inventoryDataPopulatorDynamicData.customerID;
		}
	}

	/**
	 * May be null when neither the agent nor ResourceDataProvider supplies one; it is passed as is
	 * to the Computer used for the lookup.
	 */
	public void updateUniqueValue(String value) {
		if (InventoryBasePopulator.staticFlag) {
			uniqueValue = value;
		} else {
			inventoryDataPopulatorDynamicData.uniqueValue = value;
		}
	}

	public String getUniqueValue()
	{
		if (InventoryBasePopulator.staticFlag) {
			return uniqueValue;
		} else {
			return inventoryDataPopulatorDynamicData.uniqueValue;
		}
	}

	/**
	 * Set to null when an agent without RESOURCE_ID is not found by the managed-computer lookup;
	 * the finally block of populateInventoryDetails checks for that.
	 */
	public void updateResourceID(Long value) {
		if (InventoryBasePopulator.staticFlag) {
			resourceID = value;
		} else {
			inventoryDataPopulatorDynamicData.resourceID = value;
		}
	}

	public Long getResourceID() {
		if (InventoryBasePopulator.staticFlag) {
			return resourceID;
		} else {
			return inventoryDataPopulatorDynamicData.resourceID;
		}
	}

	/**
	 * First holds the agent's OS_PLATFORM, then the value from the computer table; it is reset to
	 * 0.
	 */
	public void updateOSType(int value) {
		if (InventoryBasePopulator.staticFlag) {
			osType = value;
		} else {
			inventoryDataPopulatorDynamicData.osType = value;
		}
	}

	public int getOsType() {
		if (InventoryBasePopulator.staticFlag) {
			return osType;
		} else {
			return inventoryDataPopulatorDynamicData.osType;
		}
	}

	/**
	 * Added last in commitDataObject, after the general add rows.
	 */
	public void updateInventoryCompAddDO(DataObject value) {
		if (InventoryBasePopulator.staticFlag) {
			inventoryCompAddDO = value;
		} else {
			inventoryDataPopulatorDynamicData.inventoryCompAddDO = value;
		}
	}

	public DataObject getInventoryCompAddDO() {
		if (InventoryBasePopulator.staticFlag) {
			return inventoryCompAddDO;
		} else {
			return inventoryDataPopulatorDynamicData.inventoryCompAddDO;
		}
	}

	/**
	 * Rows here are written with update, not add, in commitDataObject.
	 */
	public void updateInventoryUpdateDO(DataObject value) {
		if (InventoryBasePopulator.staticFlag) {
			inventoryUpdateDO = value;
		} else {
			inventoryDataPopulatorDynamicData.inventoryUpdateDO = value;
		}
	}

	public DataObject getInventoryUpdateDO() {
		if (InventoryBasePopulator.staticFlag) {
			return inventoryUpdateDO;
		} else {
			return inventoryDataPopulatorDynamicData.inventoryUpdateDO;
		}
	}

	/**
	 * Added first in commitDataObject, before the update rows.
	 */
	public void updateInventoryNWAddDO(DataObject value) {
		if (InventoryBasePopulator.staticFlag) {
			inventoryNWAddDO = value;
		} else {
			inventoryDataPopulatorDynamicData.inventoryNWAddDO = value;
		}
	}

	public DataObject getInventoryNWAddDO() {
		if (InventoryBasePopulator.staticFlag) {
			return inventoryNWAddDO;
		} else {
			return inventoryDataPopulatorDynamicData.inventoryNWAddDO;
		}
	}

	/**
	 * Added third in commitDataObject, after the update rows.
	 */
	public void updateInventoryAddDO(DataObject value) {
		if (InventoryBasePopulator.staticFlag) {
			inventoryAddDO = value;
		} else {
			inventoryDataPopulatorDynamicData.inventoryAddDO = value;
		}
	}

	public DataObject getInventoryAddDO() {
		if (InventoryBasePopulator.staticFlag) {
			return inventoryAddDO;
		} else {
			return inventoryDataPopulatorDynamicData.inventoryAddDO;
		}
	}


	/**
	 * In static mode this uses the instance field, which resetStaticData does not clear.
	 */
	public void updateLoggedOnUsers(String value) {
		if (InventoryBasePopulator.staticFlag) {
			loggedOnUsers = value;
		} else {
			inventoryDataPopulatorDynamicData.loggedOnUsers = value;
		}
	}

	public String getLoggedOnUsers() {
		if (InventoryBasePopulator.staticFlag) {
			return loggedOnUsers;
		} else {
			return inventoryDataPopulatorDynamicData.loggedOnUsers;
		}
	}

	/**
	 * Compared with the resource id to decide whether a scan is populated; reset to 0 after each
	 * scan.
	 */
	public void updateResourceIDInSOM(Long value) {
		if (InventoryBasePopulator.staticFlag) {
			resourceIDInSOM = value;
		} else {
			inventoryDataPopulatorDynamicData.resourceIDInSOM = value;
		}
	}

	public Long getResourceIDInSOM() {
		if (InventoryBasePopulator.staticFlag) {
			return resourceIDInSOM;
		} else {
			return inventoryDataPopulatorDynamicData.resourceIDInSOM;
		}
	}

}
