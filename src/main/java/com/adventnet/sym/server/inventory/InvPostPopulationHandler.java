package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.inventory.alerts.InvScopedAlertsUtil;
import com.me.devicemanagement.framework.server.alerts.AlertMailGeneratorUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state, so the two post-population methods, generateAlerts and
 * getNotificationTaskID work on a fresh instance, while the Redis summary code is all static and
 * communicates only through the cache and Redis keys.
 */
public class InvPostPopulationHandler {
	/**
	 * Class tag passed to every SyMLogger call so that log lines from this class can be told apart
	 * from others in the same log.
	 */
	private static String sourceClass = "InvPostPopulationHandler";
	/**
	 * Logger for the scan post-population and alert paths.
	 */
	private static Logger logger= Logger.getLogger("InventoryLog");
	/**
	 * Logger for every in-memory (Redis) summary operation, including the diagnostic dump in
	 * getAllDataFromRedis.
	 */
	private static Logger inMemorylogger=Logger.getLogger("InvInMemorySummaryLog");
	/**
	 * Logger used only when the home-page summary is generated because no stored summary exists
	 * for the customer.
	 */
	private static Logger summaryLogger=Logger.getLogger("InvSummaryGenerationLog");

	public  void doPostPopulationHandlingDiffScan(JSONObject properties) throws Exception{
		String sourceMethod = "doPostPopulationHandlingDiffScan" ;
		String strComputer = properties.get("strComputer").toString();
		String strDomain = properties.get("strDomain").toString();
		Long resID =Long.valueOf(properties.get("resID").toString());
		JSONArray auditIDs = new JSONArray(properties.get("auditID").toString());
		Long custID = Long.valueOf(properties.get("custID").toString());
		// The feature flag is read once per call and chooses who receives alerts: scoped target
		// IDs on the new flow, or the technicians mapped to the computer on the old flow.
		boolean isNewFlow = InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW");
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		try{
			// Several audits can arrive in one scan payload, and each one gets its own alert pass
			// for the same computer and recipients.
			for(int i=0;i<auditIDs.length();i++){//for all AuditIDs scanned together
				Long auditID =Long.parseLong(auditIDs.get(i).toString());
				// The task lookup runs once per audit. After the first call has created the row,
				// later calls find it and return the same ID.
				Long taskID = getNotificationTaskID(); //create the notify task for first time.
				SyMLogger.warning(logger, sourceClass, sourceMethod, "Notify task_id  : "+taskID);
				// A null task ID means the lookup or creation threw. Alerts are then skipped for
				// that audit only, and the summary steps below still run.
				if(taskID != null){//mandatory otherwise wont generate alert
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Notify Alerts done!!");
					//To generate scan based alerts
					if(isNewFlow) {
						// loggedOnUser is read inside the loop. If the key is missing, the
						// exception jumps to the catch and all remaining audits and summary
						// updates are abandoned.
						generateAlerts(taskID, auditID, strComputer, resID, invScopedAlertsUtil.getTargetIDsforResource(resID, custID), custID, properties.get("loggedOnUser").toString());
					}
					else {
						generateAlerts(taskID, auditID, strComputer, resID, InvDataPopulator.getTechniciansForComputer(resID, custID), custID, properties.get("loggedOnUser").toString());
					}
				}else
				{
					// This message is the only trace left when alerts are skipped, because
					// getNotificationTaskID has already logged the underlying exception.
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Notify task_id returned is null. Alerts NOT generated!!");
				}
			}
			// Summary refresh starts only after all alert passes finish, so an exception thrown by
			// generateAlerts stops every summary update for this scan.
			InvSWDataPopulator.populateCompToManagedSWRel(strComputer, resID);
			// The domain properties are fetched once and shared by the software and hardware
			// summary updates below.
			Properties domainProps = SoMHandler.getInstance().getDomainInfo(strDomain);
			//get BO id
			InvDataPopulator invDataPopulator = InvDataPopulator.getInstance();
			// The branch office ID is computed here and passed to both summary updates, so they
			// attribute this computer to the same office.
			Long branchOfficeID = invDataPopulator.getBranchOfficeID(strComputer, strDomain, resID);
			//update inv sw summary
			InvSWUtils.getInstance().updateSWSummaryForDiffScan(new JSONArray(properties.get("swAuditList").toString()), branchOfficeID, domainProps, custID, resID);
			//update inv hw summary
			new InvHWSummaryUtil().updateHWSummary(new JSONArray(properties.get("hwAuditList").toString()),branchOfficeID,domainProps);
			
			//update inv prod summary
			InvDBUtil.markCompleteSummaryAsNotUpToDate(resID,custID);
		}catch (Exception ex){
			// Any failure in alerts or summaries is logged and rethrown wrapped with code 1001, so
			// the caller receives a single exception type whatever failed.
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while doing post population handling diff : "+ex);
			throw new SyMException(1001, ex);
		}finally{
			// Runs on success and on failure alike, so the resource's scan-complete details are
			// updated even when alerts or summaries throw.
			InventoryDataPopulator.updateScanCompleteDetails(resID); //no i18n
		}
	}

	/**
	 * Follows the same sequence as the diff-scan handler. It differs in two ways: it calls the
	 * full-scan software summary update, and it ends by checking whether the customer needs a
	 * home-page summary at all.
	 */
	public  void doPostPopulationHandlingFullScan(JSONObject properties) throws Exception{
		String sourceMethod = "doPostPopulationHandlingFullScan" ;
		String strComputer = properties.get("strComputer").toString();
		String strDomain = properties.get("strDomain").toString();
		Long resID =Long.valueOf(properties.get("resID").toString());
		JSONArray auditIDs = new JSONArray(properties.get("auditID").toString());
		Long custID = Long.valueOf(properties.get("custID").toString());
		// Same flag read as in the diff path. Both handlers must stay in step if the recipient
		// selection changes.
		boolean isNewFlow = InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW");
		InvScopedAlertsUtil invScopedAlertsUtil = new InvScopedAlertsUtil();
		try{
			// Each audit ID gets its own notification task lookup and its own alert pass, exactly
			// as in the diff path.
			for(int i=0;i<auditIDs.length();i++){//for all AuditIDs scanned together
				Long auditID =Long.parseLong(auditIDs.get(i).toString());
				Long taskID = getNotificationTaskID(); //create the notify task for first time.
				SyMLogger.warning(logger, sourceClass, sourceMethod, "Notify task_id  : "+taskID);
				if(taskID != null)//mandatory otherwise wont generate alert
				{
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Notify Alerts done!!");
					if(isNewFlow) {
						generateAlerts(taskID, auditID, strComputer, resID, invScopedAlertsUtil.getTargetIDsforResource(resID, custID), custID, properties.get("loggedOnUser").toString());
					}
					else {
						generateAlerts(taskID, auditID, strComputer, resID, InvDataPopulator.getTechniciansForComputer(resID, custID), custID, properties.get("loggedOnUser").toString());
					}
				}else
				{
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Notify task_id returned is null. Alerts NOT generated!!");
				}
			}
			// Computer-to-managed-software relations are populated before the summaries, matching
			// the order used for diff scans.
			InvSWDataPopulator.populateCompToManagedSWRel(strComputer, resID);
			// The domain information is shared by both summary updates that follow.
			Properties domainProps = SoMHandler.getInstance().getDomainInfo(strDomain);
			//get BO id
			Long branchOfficeID = InvDataPopulator.getBranchOfficeID(strComputer, strDomain, resID);
			//update inv sw summary
			InvSWUtils.getInstance().updateSWSummaryForFullScan(new JSONArray(properties.get("swAuditList").toString()), branchOfficeID, domainProps, custID, resID);
			//update inv hw summary
			new InvHWSummaryUtil().updateHWSummary(new JSONArray(properties.get("hwAuditList").toString()),branchOfficeID,domainProps);
			//update inv prod summary
			InvDBUtil.markCompleteSummaryAsNotUpToDate(resID,custID);
			
			// Runs last, after the product summary has been marked, so a customer's first full
			// scan can create the home-page summary from data that is already in place.
			checkAndGenerateHomePageSummary(custID);
			
		}catch (Exception ex){
			// The message names the full path so that it can be told apart from diff-scan failures
			// in the same log.
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while doing post population handling full : "+ex);
			throw new SyMException(1001, ex);
		}finally{
			// Scan completion is recorded whether or not the full-scan work succeeded.
			InventoryDataPopulator.updateScanCompleteDetails(resID); //no i18n
		}
	}
	
	/**
	 * Regenerates the customer's home-page summary only when InvCompleteSummary has no row for
	 * that customer. A failure in the read itself propagates as DataAccessException, while
	 * failures during generation are only logged.
	 */
	private void checkAndGenerateHomePageSummary(Long customerID) throws DataAccessException
	{
		String sourceMethod = "checkAndGenerateHomePageSummary";
		// Only whether any row exists matters here; the contents are never read.
		DataObject dObj = DataAccess.get("InvCompleteSummary", new Criteria(Column.getColumn("InvCompleteSummary", "CUSTOMER_ID" ), customerID, QueryConstants.EQUAL));
		if(dObj.isEmpty())
		{
			try {
				SyMLogger.info(summaryLogger, sourceClass, sourceMethod, "Since InvCompleteSummary table is Empty for customer ID {0}, Generating Admin Summary...", customerID);
				// Boolean.parseBoolean returns false for null or for any text other than a
				// case-insensitive "true", so an absent parameter selects the older scheduled
				// generator.
				if (!Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW"))) {
					InvSummaryGenerator.generateScheduleSummaryForHomePage();
				} else {
					// The optimized generator is given the customer ID and -1L, the same arguments
					// addAdminEntry uses.
					InvSummaryGeneration.newInstance().generateAdminSummaryAndCounts(customerID,-1L);
				}
			} catch (Exception e) {
				// The error is swallowed so that a summary generation failure does not fail the
				// full-scan post-processing that called this method.
				SyMLogger.error(logger, sourceClass, sourceMethod, "Error while checkAndGenerateHomePageSummary", e);
			}
		}
	}
	
	/**
	 * Rebuilds all Redis summary state from the database when the event flag is "1". It counts
	 * scan statuses per technician into 'RES', counts software into 'SW', writes a summary, and
	 * then runs a second pass that recounts license figures from a rebuilt 'LIC' hash.
	 */
	public static void firstTimeTechSW() {//To get initial data from tables
		//populate Redis
		String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
		// Logged on entry even when the flag turns out to be off.
		inMemorylogger.log(Level.INFO,"Entered the initial population method of event-based approach!!! ");
		long startTime=System.currentTimeMillis();
		Connection conn=null;
		DataSet ds=null;
		try{	
			// Everything below depends on the InvUsers and adminID entries already being in the
			// cache and Redis.
			if(isEventSummary != null && isEventSummary.equals("1")) { 
				// A null InvUsers entry makes the for loop throw NullPointerException, which the
				// dedicated catch below logs.
				HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
				// The admin summary is seeded from InvCompleteSummary first, which also fails fast
				// if adminID is missing from Redis.
				getAdminSummaryFromTable(); //Getting the summary details for admin
				// Every technician's 'SUM' is seeded from InvTechCompleteSummary. The loop below
				// then overwrites these values with freshly counted ones.
				getTechnicianSummaryFromTable();
				// Each technician is counted independently, so a computer mapped to two
				// technicians is counted once for each of them.
				for(Long techID:invUsers){
					// Counters restart at zero for each technician. The scan status codes counted
					// below are -1 for not done, 2 for success and 0 for failed.
					int scanSuccessCnt=0, scanFailedCnt=0, scanNotDoneCnt=0; //Resource id counts
					int softwareCnt=0, commercialSWCnt=0, nonCommercialSWCnt=0, prohibitedSWCnt=0; //Software details count
					// The license counters stay zero in this loop. The second pass further down
					// fills them from the 'LIC' hash.
					int underLicensedCnt=0, overLicensedCnt=0, inComplianceCnt=0, licenseExpiredCnt=0; //license count
					// Set from a table-wide distinct-software query, so every technician receives
					// the same value.
					int total_sw_installations=0;
					// Collects every resource that returned a scan status row, so that the
					// remaining mapped resources can be found afterwards.
					ArrayList<Long> computersScanned = new ArrayList<Long>();
					//Getting the resourceIDs mapped to technician
					ArrayList<Long> computerIds = new ArrayList<Long>(); 
					// Becomes a clone of the mapped IDs, consumed chunk by chunk by the software
					// loop.
					ArrayList<Long> tempComputerIds = null;
					// adminID is re-read from Redis for each technician. A missing or non-numeric
					// value throws and ends the whole rebuild.
					Long adminID=Long.parseLong(ApiFactoryProvider.getRedisHashMap().get("adminID", 2));
					// Ordinary technicians see only the resources mapped to them, while the admin
					// sees every SoM computer resource.
					if(!techID.equals(adminID)) {
						// The technician's mapped resource IDs come from
						// SoMUserHandler.getMappingResources.
						computerIds=SoMUserHandler.getMappingResources(techID);// To get mapped resources for each Technician 
					}
					else {
						//Get all Resources in INV for Admin
						computerIds= new ArrayList<Long>(SoMUtil.getInstance().getSoMComputerResourceIDs(null));
					}
					// Two clones are needed because computerIds is consumed by the status chunk
					// loop, tempComputerIds by the software chunk loop, and computersToBeScanned
					// keeps the full list for the not-scanned difference.
					ArrayList<Long> computersToBeScanned = (ArrayList<Long>)computerIds.clone();
					// Separate copy for the software queries, so that chunking the status list
					// does not shrink it.
					tempComputerIds=(ArrayList<Long>)computerIds.clone();
					// Keeps each IN clause at 10000 IDs. For example, 25000 IDs give two passes of
					// 10000 and leave 5000 for the query after the loop, while exactly 10000 skips
					// the loop entirely.
					while(computerIds.size()>10000) {//Code to split resources into multiple chunks of size 10k resources
						
						//To fetch resources status of all applicable resources
						ArrayList<Long> subList = new ArrayList<Long>(computerIds.subList(0, 10000));
						// The remainder becomes the new list. The subList views are copied so the
						// head chunk can be released.
						computerIds = new ArrayList<Long>(computerIds.subList(10000, computerIds.size()));
						// To get resource-audit mapping in one dataobject.
						DataObject ComputerAudits = getComputerAuditDataObject(subList);
						// getComputerAuditDataObject returns null on any query failure, and this
						// call would then throw NullPointerException into the outer catch.
						Iterator it = ComputerAudits.getRows("InvClientScanStatus");
						while(it.hasNext()){
							Row r = (Row) it.next();
							// SCAN_STATUS is unboxed directly as an int, so a null column value
							// fails here.
							int scanStatus = (int) r.get("SCAN_STATUS");
							// Every returned status is written to the technician's 'RES' hash,
							// including codes the switch below does not count.
							ApiFactoryProvider.getRedisHashMap().put("RES"+techID,r.get("RESOURCE_ID").toString(), String.valueOf(scanStatus), 2);
							// Records that the resource has a status row, so it is left out of the
							// not-scanned fill-in after the queries.
							computersScanned.add(Long.parseLong(r.get("RESOURCE_ID").toString()));
							// Only -1, 2 and 0 change a counter. Any other status is stored in
							// 'RES' but missing from all three buckets.
							switch(scanStatus){
								case -1: scanNotDoneCnt+=1;
										break;
								case 2: scanSuccessCnt+=1;
										break;
								case 0: scanFailedCnt+=1;
										break;
							}
						}
					}
					// Handles the final chunk of 10000 or fewer IDs, which is the whole list when
					// there were no more than 10000 to begin with.
					DataObject ComputerAudits = getComputerAuditDataObject(computerIds);
					// Same status tally as inside the loop, applied to the remaining IDs.
					Iterator it = ComputerAudits.getRows("InvClientScanStatus");
					while(it.hasNext()){
						Row r = (Row) it.next();
						// Same per-row handling as the chunk loop. Both copies must change
						// together if the status mapping changes.
						int scanStatus = (int) r.get("SCAN_STATUS");
						ApiFactoryProvider.getRedisHashMap().put("RES"+techID,r.get("RESOURCE_ID").toString(), String.valueOf(scanStatus), 2);
						computersScanned.add(Long.parseLong(r.get("RESOURCE_ID").toString()));
						switch(scanStatus){
							case -1: scanNotDoneCnt+=1;
									break;
							case 2: scanSuccessCnt+=1;
									break;
							case 0: scanFailedCnt+=1;
									break;
						}
					}
					// What is left are mapped resources with no InvClientScanStatus row. For
					// example, 5 mapped and 3 rows leave 2, which are stored as -1 and counted as
					// not scanned.
					computersToBeScanned.removeAll(computersScanned);
					//Updating the count for resources not scanned and store it in in-memory
					for(Long compId:computersToBeScanned) {
							// The value -1 matches the not-done status, so later events can move
							// these resources to success or failure like any other.
							ApiFactoryProvider.getRedisHashMap().put("RES"+techID,compId.toString(),String.valueOf(-1),2);
							scanNotDoneCnt=scanNotDoneCnt+1;
					}
					// This total feeds only the interim summaries written inside the software
					// chunk loop. The final summary recomputes it.
					int managedComputerCnt=scanSuccessCnt+scanFailedCnt+scanNotDoneCnt;
					//Get the technician-software mapping and put in hashtable
					while(tempComputerIds.size()>10000) {//Code to split resources into multiple chunks of size 10k resources
						
						//To fetch software details of all applicable resources
						ArrayList<Long> subList = new ArrayList<Long>(tempComputerIds.subList(0, 10000));
						// The software queries are chunked to 10000 IDs in the same way as the
						// status queries.
						tempComputerIds = new ArrayList<Long>(tempComputerIds.subList(10000, tempComputerIds.size()));
						// Counts, per software, the managed computers in this chunk that have it
						// installed, together with its type and prohibition flag.
						SelectQuery query = getInvSWQuery(subList);
						// Built again for every chunk, although its result does not depend on the
						// chunk.
						SelectQuery selectQuery = getInvSWInstalledQuery();
						RelationalAPI relapi = RelationalAPI.getInstance();
						conn=null;
						ds=null;
						// Each chunk obtains a connection, and the same connection runs both the
						// per-software query and the distinct-count query.
						conn = relapi.getConnection();
						// Results are ordered by SOFTWARE_ID because of the sort added in
						// getInvSWQuery.
						ds = relapi.executeQuery(query, conn);
						//To fetch software details separately from InvSW
						while (ds.next()) {
							// A fresh list per row, turned into the 'SW' value string
							// "installed*type*prohibited".
							ArrayList<Integer> swDetails = new ArrayList<Integer>();
							// Column index 2 is the COUNT of COMPUTER_ID, the second select
							// column, which gives the number of chunk computers that have this
							// software.
							int installedCnt = (Integer) ds.getValue(2);
							int currSWType = (Integer) ds.getValue("SW_TYPE");
							int isUsageProhibited = (Integer)ds.getValue("IS_USAGE_PROHIBITED");
							// Type 1 is counted as commercial and type 2 as non-commercial; any
							// other type adds only to the total software count.
							if(currSWType == 1) {
								commercialSWCnt=commercialSWCnt+1;
							}
							else if(currSWType == 2) {
								nonCommercialSWCnt=nonCommercialSWCnt+1;
							}
							// A prohibition flag of 2 is counted as prohibited, the same value
							// updateSWAccessTypeForTechSWMapping treats as prohibited.
							if(isUsageProhibited == 2) {
								prohibitedSWCnt=prohibitedSWCnt+1;
							}
							softwareCnt=softwareCnt+1;
							// The order install count, type, flag is the field order that every
							// other 'SW' reader splits on. For example, 4 installs, type 1 and
							// flag 2 are stored as "4*1*2".
							swDetails.add(installedCnt);
							swDetails.add(currSWType);
							swDetails.add(isUsageProhibited);
							// To fetch software_ids for each technician
							ApiFactoryProvider.getRedisHashMap().put("SW"+techID.toString(),ds.getValue("SOFTWARE_ID").toString(),getRedisString(swDetails),2);
						}
						// Reuses the same connection. The count has no criteria, so it is the
						// number of distinct software IDs in all of InvSWInstalled.
						ds = relapi.executeQuery(selectQuery, conn);
						// To fetch the distinct installed software count
						while (ds.next()) {
							// The aggregate returns one row, so the loop just keeps its single
							// value.
							total_sw_installations = (int) ds.getValue(1);
						}
						//mapping total resources(resources scanned and notscanned) counts to technician
						ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
						// An interim summary after each chunk. The counters are not reset between
						// chunks, so each write carries the running totals, and the final write at
						// the end of the technician replaces it.
						summaryColumns.add(managedComputerCnt);
						summaryColumns.add(scanSuccessCnt);
						summaryColumns.add(scanFailedCnt);
						summaryColumns.add(scanNotDoneCnt);
						summaryColumns.add(softwareCnt);
						summaryColumns.add(commercialSWCnt);
						summaryColumns.add(nonCommercialSWCnt);
						summaryColumns.add(prohibitedSWCnt);
						summaryColumns.add(underLicensedCnt);
						summaryColumns.add(overLicensedCnt);
						summaryColumns.add(inComplianceCnt);
						summaryColumns.add(licenseExpiredCnt);
						summaryColumns.add(total_sw_installations);
						// Written through setTechnicianSummary, which logs and swallows Redis
						// failures.
						setTechnicianSummary(getRedisString(summaryColumns),techID);
					}
					// Handles the final or only chunk of software, using the same query builders
					// as the loop.
					SelectQuery query = getInvSWQuery(tempComputerIds);
					SelectQuery selectQuery = getInvSWInstalledQuery();
					RelationalAPI relapi = RelationalAPI.getInstance();
					conn=null;
					ds=null;
					conn = relapi.getConnection();
					// Runs the per-software count for the remaining computers.
					ds = relapi.executeQuery(query, conn);
					// To fetch Software details separately from InvSW
					while (ds.next()) {
						// Same per-row logic as the chunk loop, including the type and prohibition
						// counting.
						ArrayList<Integer> swDetails = new ArrayList<Integer>();
						int installedCnt = (Integer) ds.getValue(2);
						int currSWType = (Integer) ds.getValue("SW_TYPE");
						int isUsageProhibited = (Integer)ds.getValue("IS_USAGE_PROHIBITED");
						if(currSWType == 1) {
							commercialSWCnt=commercialSWCnt+1;
						}
						else if(currSWType == 2) {
							nonCommercialSWCnt=nonCommercialSWCnt+1;
						}
						if(isUsageProhibited == 2) {
							prohibitedSWCnt=prohibitedSWCnt+1;
						}
						softwareCnt=softwareCnt+1;
						swDetails.add(installedCnt);
						swDetails.add(currSWType);
						swDetails.add(isUsageProhibited);
						// Field name is the SOFTWARE_ID as text, and the value is the '*'-joined
						// triple.
						ApiFactoryProvider.getRedisHashMap().put("SW"+techID.toString(), ds.getValue("SOFTWARE_ID").toString(), getRedisString(swDetails),2);
					}
					// The distinct installation count again, taken table-wide.
					ds = relapi.executeQuery(selectQuery, conn);
					while (ds.next()) {
						// Overwritten by the single aggregate row.
						total_sw_installations = (int) ds.getValue(1);
					}
					// Final summary for this technician, in the thirteen-field order that every
					// reader indexes.
					ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
					// Index 0 is always rebuilt as success plus failed plus not scanned, rather
					// than taken from the interim total.
					summaryColumns.add(scanSuccessCnt+scanFailedCnt+scanNotDoneCnt);
					summaryColumns.add(scanSuccessCnt);
					summaryColumns.add(scanFailedCnt);
					summaryColumns.add(scanNotDoneCnt);
					summaryColumns.add(softwareCnt);
					summaryColumns.add(commercialSWCnt);
					summaryColumns.add(nonCommercialSWCnt);
					summaryColumns.add(prohibitedSWCnt);
					summaryColumns.add(underLicensedCnt);
					summaryColumns.add(overLicensedCnt);
					summaryColumns.add(inComplianceCnt);
					summaryColumns.add(licenseExpiredCnt);
					summaryColumns.add(total_sw_installations);
					// This value replaces the seeded 'SUM' from InvTechCompleteSummary for this
					// technician.
					setTechnicianSummary(getRedisString(summaryColumns),techID);
				}	
				// Regenerates the customer summary table and reloads the admin's 'SUM' from it, so
				// the admin's stored summary comes from the table rather than from the loop's
				// counts.
				addAdminEntry();
				//Add license details in in-memory
				conn=null;
				// Only the dataset reference is cleared here; the close calls in finally act on
				// whatever is assigned last.
				ds=null;
				// Clears every existing 'LIC' field so that licenses removed from the table do not
				// survive the rebuild.
				removeLicenseMappings();
				// Selects every column of every license usage row, without a customer filter.
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
				query.addSelectColumn(Column.getColumn("InvSWLicenseUsage", "*"));
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				conn = relationalAPI.getConnection();
				// A new connection is obtained for the license query.
				ds = relationalAPI.executeQuery(query, conn);
				// Each row becomes one 'LIC' field; the same SOFTWARE_ID appearing twice leaves
				// the later row's value.
				while(ds.next()){
					String licDetails="";
					// The value starts with COMPLIANT_STATUS and gets "*1" or "*0" for expiry. For
					// example, status 2 and expired give "2*1".
					licDetails=licDetails+ds.getValue("COMPLIANT_STATUS");
					// The expiry column is cast to boolean, so a null value would throw here.
					if((boolean) ds.getValue("IS_LICENSE_EXPIRED")){
						licDetails=licDetails+"*1";
					}
					else {
						licDetails=licDetails+"*0";
					}
					// Keyed by software ID so that updateLicenseStatus and deleteLicenseStatus can
					// look up a single license.
					ApiFactoryProvider.getRedisHashMap().put("LIC",ds.getValue("SOFTWARE_ID").toString(),licDetails,2);
				}
				// The field names of 'LIC' are the licensed software IDs, as strings.
				Set<String> licensedSoftwareIDs = ApiFactoryProvider.getRedisHashMap().keySet("LIC",2);
				//get Software License details for each software associated with each technician
				for(Long techID:invUsers) { 
				// Field names are read from the hash keyed by the bare technician ID string and
				// parsed as longs; a non-numeric name throws.
				Set<String> techSWIDs = ApiFactoryProvider.getRedisHashMap().keySet(techID.toString(),2);
					// Get all software IDs for current technician and access is from InvSW, install count >0
					Set<Long> softwareIDsofTechnician = techSWIDs.stream().map(s-> Long.parseLong(s)).collect(Collectors.toSet());
					// The loop drops software whose stored install count is zero or less, leaving
					// only IDs the technician actually has installed.
					for(Iterator iterator = softwareIDsofTechnician.iterator();iterator.hasNext();) {
						Long currId = Long.parseLong(iterator.next().toString());
						
						// The 'SW' value is looked up by technician, and only its first field, the
						// install count, is used.
						String swDetails = ApiFactoryProvider.getRedisHashMap().get("SW"+techID.toString(),currId.toString(),2);
						// IDs with no 'SW' entry stay in the set.
						if(swDetails != null) {
							String[] result = swDetails.split("\\*");
							int installedCnt = Integer.parseInt(result[0]);
							// Zero or fewer installs means the software no longer counts for this
							// technician's license figures.
							if(installedCnt <= 0) {
								softwareIDsofTechnician.remove(currId); // remove software id if installation count is zero for technician-software mapping
							}
						}
					}
					// Starts from every licensed software ID and is narrowed below for ordinary
					// technicians.
					Set<String> softwareIDsToProcess = new HashSet(); 
					softwareIDsToProcess.addAll(licensedSoftwareIDs);
					// adminID is read again here so that the admin keeps every licensed software
					// ID.
					Long adminID=Long.parseLong(ApiFactoryProvider.getRedisHashMap().get("adminID", 2));
					// Ordinary technicians keep only licensed IDs that also appear in their own
					// filtered set. For example, licenses {1,2,3} and technician software {2,5}
					// leave {2}.
					if(!techID.equals(adminID)) {
						softwareIDsToProcess.retainAll(softwareIDsofTechnician);//To get software id present in licensed and technician software ids list
						
					} //Else take all software ids for admin since he is managing all computers
					// Iterates the licensed IDs chosen for this technician.
					Iterator itr = softwareIDsToProcess.iterator();
					// Returns null when the flag is off or 'SUM' is missing, which skips the
					// technician. A summary containing '-' comes back as all zeros.
					String techSummaryValue = getStringFromRedisStorage(techID);//Get the technician summary from redis
					// The non-license fields are carried over unchanged from the summary written
					// in the first pass.
					if(techSummaryValue!=null) {
						String[] result = techSummaryValue.split("\\*");
						int softwareCnt=Integer.parseInt(result[4]);
						int scanSuccessCnt=Integer.parseInt(result[1]);
						int scanFailedCnt=Integer.parseInt(result[2]);
						int scanNotDoneCnt=Integer.parseInt(result[3]);
						int commercialSWCnt=Integer.parseInt(result[5]);
						int nonCommercialSWCnt=Integer.parseInt(result[6]);
						int prohibitedSWCnt=Integer.parseInt(result[7]);
						// The license counters restart at zero, so these figures are recounted,
						// not adjusted.
						int underLicensedCnt=0, overLicensedCnt=0, inComplianceCnt=0, licenseExpiredCnt=0;
						int total_sw_installations=Integer.parseInt(result[12]);
						// Each license is counted once per technician, whatever its install count.
						while(itr.hasNext()) {
							Long swId=Long.parseLong(itr.next().toString());
							// Read from the freshly rebuilt 'LIC' hash.
							String currSWLicenseDetails = ApiFactoryProvider.getRedisHashMap().get("LIC",swId.toString(),2);
							if(currSWLicenseDetails != null) {
								String[] licDetails = currSWLicenseDetails.split("\\*");
								// First field is the compliance status and second the expired
								// flag, as written above.
								int licenseStatus = Integer.parseInt(licDetails[0]);
								int expired = Integer.parseInt(licDetails[1]);
								// Status 0 is counted as under-licensed, 1 as over-licensed and 2
								// as in compliance. Other values count only toward expiry.
								switch(licenseStatus) {
									case 0: underLicensedCnt=underLicensedCnt+1;
											break;
									case 1: overLicensedCnt=overLicensedCnt+1;
											break;
								 	case 2: inComplianceCnt = inComplianceCnt+1;
								 			break;
								}
								// Expiry is counted independently of compliance, so one license
								// can add to two counters.
								if(expired==1) {
									licenseExpiredCnt=licenseExpiredCnt+1;
								}
							}
						}
						//Get the license count for each technician-software mapping
						ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
						// Same thirteen-field layout, with index 0 recomputed from the three scan
						// buckets.
						summaryColumns.add(scanSuccessCnt+scanFailedCnt+scanNotDoneCnt);
						summaryColumns.add(scanSuccessCnt);
						summaryColumns.add(scanFailedCnt);
						summaryColumns.add(scanNotDoneCnt);
						summaryColumns.add(softwareCnt);
						summaryColumns.add(commercialSWCnt);
						summaryColumns.add(nonCommercialSWCnt);
						summaryColumns.add(prohibitedSWCnt);
						summaryColumns.add(underLicensedCnt);
						summaryColumns.add(overLicensedCnt);
						summaryColumns.add(inComplianceCnt);
						summaryColumns.add(licenseExpiredCnt);
						summaryColumns.add(total_sw_installations);
						// This final write holds both scan and license figures for the technician.
						setTechnicianSummary(getRedisString(summaryColumns),techID);//storing new values for technician in redis
					}
				}
				// Elapsed time is logged only on the enabled path; a thrown exception skips it.
				long endTime=System.currentTimeMillis();
				inMemorylogger.log(Level.INFO,"Total Time Taken to get all the initial data: "+(endTime-startTime));
			}
			else {
				// With the flag off, no Redis key is touched.
				inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
			}
		} catch(NullPointerException ex) {
			// Caught separately so the log says specifically that a null value broke the rebuild,
			// such as a missing InvUsers entry.
			SyMLogger.error(inMemorylogger, sourceClass, "firstTimeTechSW", "Null pointer Exception while generating home page inventory summary in event-based flow!", ex);
		}
		catch(Exception ex) {
			// Any other failure is logged, and the Redis state is left as far as the rebuild got.
			SyMLogger.error(inMemorylogger, sourceClass, "firstTimeTechSW", "Exception while generating home page inventory summary in event-based flow!", ex);
		}
		finally{
			// Closes the connection last assigned; the dataset is closed after it.
			if(conn != null) {
				try {
					conn.close();
				} catch(SQLException e) {
					inMemorylogger.log(Level.SEVERE,"Exception while closing connection in firstTimeTechSW" ,e);
				}
			}
			// The dataset is closed if one was assigned, with close errors logged but not thrown.
			if(ds != null) {
				try {
					ds.close();
				}
				catch (SQLException e) {
					inMemorylogger.log(Level.SEVERE,"Exception while closing dataset in firstTimeTechSW" ,e);
				}
					
			}
		}
	}
	/**
	 * Fetches RESOURCE_ID and SCAN_STATUS rows from InvClientScanStatus for the given IDs.
	 * Resources without a row are simply absent from the result.
	 */
	public static DataObject getComputerAuditDataObject(List computerList){
		try{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvClientScanStatus"));
		// The list is passed as an array to an IN criterion.
		Criteria criteria1 = new Criteria(Column.getColumn("InvClientScanStatus","RESOURCE_ID"),computerList.toArray(),QueryConstants.IN);
		selectQuery.addSelectColumn(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"));
		selectQuery.setCriteria(criteria1);
		// Read through the persistence layer as a DataObject, so callers iterate rows by table
		// name.
		DataObject computerAudits = SyMUtil.getPersistence().get(selectQuery);
		return computerAudits;
		}
		catch(Exception e) {
			// The failure is logged at WARNING and not rethrown.
			inMemorylogger.log(Level.WARNING,"Caught exception in getComputerAuditDataObject: " ,e);
		}
		// Callers receive null after any failure and must check it before calling getRows.
		return null;
	}

	/**
	 * Builds a grouped query giving, per software, the number of listed computers that have it
	 * installed and that match MANAGED_STATUS 61. Computers filtered out by the join or the status
	 * do not add to the count.
	 */
	public static SelectQuery getInvSWQuery(List computerList)
	{
		// InvSW is the base table, so only software with a catalog row is returned.
		SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW")); // Table name
		// The inner join keeps only software that has installation rows.
		query.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
		// The second inner join ties each installation to its ManagedComputer row so that the
		// status filter can be applied.
		query.addJoin(new Join("InvSWInstalled", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(new Column("InvSW", "SOFTWARE_ID"));
		// This count is the second select column, which callers read with getValue(2). For
		// example, software 7 installed on two listed computers gives a row (7, 2, type, flag).
		query.addSelectColumn(new Column("InvSWInstalled", "COMPUTER_ID").count());
		query.addSelectColumn(new Column("InvSW", "SW_TYPE"));
		query.addSelectColumn(new Column("InvSW", "IS_USAGE_PROHIBITED"));
		// The computer list is passed as an IN array, so its size directly sets the size of the IN
		// clause.
		Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"),computerList.toArray(),QueryConstants.IN);
		// MANAGED_STATUS must equal 61 for a computer to count.
		criteria=criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
		// The type and prohibition flag are grouped along with the ID so that they can be selected
		// next to the aggregate.
		ArrayList groupList = new ArrayList();
		groupList.add(new Column("InvSW", "SOFTWARE_ID"));
		groupList.add(new Column("InvSW", "SW_TYPE"));
		groupList.add(new Column("InvSW", "IS_USAGE_PROHIBITED"));
		// The grouping columns are set in one clause.
		GroupByClause groupBy = new GroupByClause(groupList);
		query.setGroupByClause(groupBy);
		// Results come back in ascending SOFTWARE_ID order.
		Column column=new Column("InvSW", "SOFTWARE_ID");
		SortColumn sortCol = new SortColumn(column, true);
		query.addSortColumn(sortCol);
		// The criteria are set last, after joins, columns, grouping and sort.
		query.setCriteria(criteria);
		return query;
	}
	/**
	 * Counts distinct SOFTWARE_ID values across the whole InvSWInstalled table and returns a
	 * single row, with no computer or customer filter.
	 */
	public static SelectQuery getInvSWInstalledQuery()//for total distinct installed software count
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled")); // Table name
		// distinct().count() produces COUNT(DISTINCT SOFTWARE_ID) for the single aggregate column.
		Column swCountCol = new Column("InvSWInstalled", "SOFTWARE_ID").distinct().count();
		selectQuery.addSelectColumn(swCountCol);
		return selectQuery;
	}
	/**
	 * Adds one to the ONE_TIME_EVENT_SUMMARY parameter, which disableEventBasedFlow compares
	 * against 50.
	 */
	public static void updateInvParamsForInitialSummaryCount () {//Initial Approach count-Until 50 times only data from table used
		// The stored value is text and is parsed below.
		String value=InvDBUtil.getInvParameter("ONE_TIME_EVENT_SUMMARY");
		int initialSummaryCount=0;
		// When the parameter is absent, the counter stays 0 and "0" is stored rather than "1". For
		// example, "4" becomes "5", while null becomes "0".
		if(value!=null) {
			initialSummaryCount=Integer.parseInt(value);
			initialSummaryCount=initialSummaryCount+1;
		}
		// A non-numeric stored value would already have thrown NumberFormatException above,
		// because this method catches nothing.
		InvDBUtil.updateInvParameter("ONE_TIME_EVENT_SUMMARY", Integer.toString(initialSummaryCount));
		inMemorylogger.log(Level.INFO,"Incremented ONE_TIME_EVENT_SUMMARY");
	}
	
	/**
	 * Turns the event-based summary off once the one-time counter goes past 50.
	 */
	public static void disableEventBasedFlow () {//If initial approach count exceeds 50 disable event based flow
		String value=InvDBUtil.getInvParameter("ONE_TIME_EVENT_SUMMARY");
		int initialSummaryCount=0;
		if(value!=null) {
			initialSummaryCount=Integer.parseInt(value);
			// The comparison is strict, so a stored "50" keeps the flow on and "51" turns it off.
			if(initialSummaryCount>50) {
				// Writes "0" through the settings helper, which switches the event summary flag
				// off.
				InvDBUtil.updateInvSettingsForEventSummary("0");
				inMemorylogger.log(Level.INFO,"Reverted back to old flow as too many times one time event was called.. ");
			}
		}
		// Logged whether or not anything changed.
		inMemorylogger.log(Level.INFO,"Fetched ONE_TIME_EVENT_SUMMARY");
	}
	
	/**
	 * Stores the whole '*'-joined summary as one Redis value under "SUM" followed by the
	 * technician ID. Every updater in this class writes through it.
	 */
	public static void setTechnicianSummary(String summaryStr, Long techId){
		try {
			//Put the consolidated String in Redis
			ApiFactoryProvider.getRedisHashMap().put("SUM"+techId, summaryStr,2);
			// Logs every write at INFO, once per technician per update.
			inMemorylogger.log(Level.INFO,"Technician Summary Set for TechId: "+techId);
		}
		catch(Exception e) {
			// A failed write is logged and swallowed, so the previous summary stays in Redis and
			// the caller carries on.
			inMemorylogger.log(Level.INFO,"Exception while setting Technician summary ",e);
		}
	}
	
	/**
	 * Removes the technician's summary through the cache access API, which is a different API from
	 * the one setTechnicianSummary writes with.
	 */
	public static void delTechnicianSummary(Long techId){
		try {
			// The key is built the same way as in setTechnicianSummary, so this removes the same
			// "SUM"+id entry.
			ApiFactoryProvider.getCacheAccessAPI().removeCache("SUM"+techId, 2);//TO delete the hashtable for each Technician
			inMemorylogger.log(Level.INFO,"Technician Summary Deleted for TechId: "+techId);
		}
		catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception while deleting Technician summary ",e);
		}
	}
	/**
	 * Deletes each field of the technician's 'RES' hash one at a time instead of deleting the key.
	 */
	public static void removeTechnicianResourceMappings(Long technicianID) {//TO remove all resource mappings for a given Technician from in-memory
		try {
			// The key is built as "RES" followed by the technician ID, matching every writer of
			// scan statuses.
			String mainHashKey = "RES"+technicianID;
			// A null field set would throw NullPointerException in the loop, which the catch below
			// logs.
			Set<String> fields = ApiFactoryProvider.getRedisHashMap().keySet(mainHashKey,2);//Get all fields associated with such TechID
			// One remove call per resource field.
			for(String fieldName:fields) {
				ApiFactoryProvider.getRedisHashMap().remove(mainHashKey, fieldName,2);
			}
			inMemorylogger.log(Level.INFO,"Removed Technician Resource Mapping for techID: "+technicianID);
		}
		catch(Exception e) {
		// The failure is logged at INFO and not rethrown.
		inMemorylogger.log(Level.INFO,"Exception while removing redis data",e);
		}
	}
	
	/**
	 * Copies every InvTechCompleteSummary row into 'SUM' keyed by its TECH_ID, in the
	 * thirteen-field layout. It returns without changes unless the event flag is "1".
	 */
	public static void getTechnicianSummaryFromTable(){//To get the data from InvTechCompleteSummary table for all Technicians
		try{
			// The flag is checked here as well as in firstTimeTechSW, so the method is a no-op
			// when called directly with the flag off.
			String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
			if(isEventSummary!=null && isEventSummary.equals("1")) {
				// No criteria are set, so all technicians for all customers are loaded.
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvTechCompleteSummary"));
				query.addSelectColumn(Column.getColumn("InvTechCompleteSummary", "*"));
				// Read as a DataObject and iterated by table name.
				DataObject dataObject = SyMUtil.getPersistence().get(query);
				Iterator itr = dataObject.getRows("InvTechCompleteSummary");
				while(itr.hasNext()) {
					// Each column is cast to int, so a null column throws, and the catch ends the
					// loading of all remaining rows.
					Row r = (Row) itr.next();
					// The order must match the index use in every reader: managed, success,
					// failed, not scanned, software counts, license counts, installations.
					ArrayList<Integer> swDetails = new ArrayList<Integer>();
					swDetails.add((int)r.get("MANAGED_COMPUTER"));
					swDetails.add((int)r.get("SCAN_SUCCESS_COUNT"));
					swDetails.add((int)r.get("SCAN_FAILED_COUNT"));
					swDetails.add((int)r.get("NOT_SCANNED_COUNT"));
					swDetails.add((int)r.get("TOTAL_SW"));
					swDetails.add((int)r.get("COMMERCIAL_SW"));
					swDetails.add((int)r.get("NON_COMMERCIAL_SW"));
					swDetails.add((int)r.get("PROHIBITED_SW"));
					swDetails.add((int)r.get("UNDER_LICENSED"));
					swDetails.add((int)r.get("OVER_LICENSED"));
					swDetails.add((int)r.get("IN_COMPLIANCE"));
					swDetails.add((int)r.get("LIC_EXPIRED"));
					// The thirteenth field is filled from TOTAL_SW, whereas addTechnicianEvent
					// reads TOTAL_SW_INSTALLATIONS for the same position.
					swDetails.add((int)r.get("TOTAL_SW"));
					//To put all summary details separated by '*'
					StringBuilder sb = new StringBuilder();
	                // Same joining as getRedisString: each value followed by '*', with the final
	                // '*' removed.
	                for (int s : swDetails) {
	                    sb.append(s);
	                    sb.append("*");
	                }
	                // Safe here because the list always holds thirteen values.
	                sb.deleteCharAt(sb.length() - 1);
					// The key is "SUM" plus the row's TECH_ID, matching setTechnicianSummary's key
					// format.
					ApiFactoryProvider.getRedisHashMap().put("SUM"+r.get("TECH_ID"),sb.toString(),2);//TO store each technician summary details separated by '*' in redis 
				}
				inMemorylogger.log(Level.INFO,"Current Summary Data from table set for all technicians");
			}
			else {
				inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
			}
		}
		catch(Exception e){
			inMemorylogger.log(Level.INFO,"Exception while getting InvTechCompleteSummary row: ",e);
		}
	}
	
	/**
	 * Loads the current customer's InvCompleteSummary row into the admin's 'SUM' entry. If there
	 * are several rows, the last one read wins.
	 */
	public static void getAdminSummaryFromTable() {//To get the data from InvCompleteSummary table for only admin
		try {
			String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
			if(isEventSummary!=null && isEventSummary.equals("1")) {
				// The customer comes from CustomerInfoUtil's current customer, not from a
				// parameter.
				Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvCompleteSummary"));
				query.addSelectColumn(Column.getColumn("InvCompleteSummary", "*"));
				// Only rows for that customer are read.
				query.setCriteria(new Criteria(Column.getColumn("InvCompleteSummary", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
				DataObject dataObject = SyMUtil.getPersistence().get(query);
				Iterator itr = dataObject.getRows("InvCompleteSummary");
				// Each row is turned into the thirteen-field string.
				while(itr.hasNext()) {
					Row r = (Row) itr.next();
					ArrayList<Integer> swDetails = new ArrayList<Integer>();
					swDetails.add((int)r.get("MANAGED_COMPUTER"));
					swDetails.add((int)r.get("SCAN_SUCCESS_COUNT"));
					swDetails.add((int)r.get("SCAN_FAILED_COUNT"));
					swDetails.add((int)r.get("NOT_SCANNED_COUNT"));
					swDetails.add((int)r.get("TOTAL_SW"));
					swDetails.add((int)r.get("COMMERCIAL_SW"));
					swDetails.add((int)r.get("NON_COMMERCIAL_SW"));
					swDetails.add((int)r.get("PROHIBITED_SW"));
					swDetails.add((int)r.get("UNDER_LICENSED"));
					swDetails.add((int)r.get("OVER_LICENSED"));
					swDetails.add((int)r.get("IN_COMPLIANCE"));
					swDetails.add((int)r.get("LIC_EXPIRED"));
					swDetails.add((int)r.get("TOTAL_SW"));
					//To put all summary details in single string separated by '*'
					StringBuilder sb = new StringBuilder();
	                for (int s : swDetails) {
	                    sb.append(s);
	                    sb.append("*");
	                }
	                sb.deleteCharAt(sb.length() - 1);
					// adminID is read from Redis for each row; if it is missing, parsing throws
					// and the catch logs it.
					Long adminID=Long.parseLong(ApiFactoryProvider.getRedisHashMap().get("adminID",2));
					// Written directly to Redis rather than through setTechnicianSummary, with the
					// same key format.
					ApiFactoryProvider.getRedisHashMap().put("SUM"+adminID,sb.toString(),2);
				}
				inMemorylogger.log(Level.INFO,"Current Summary Data from table set for admin");
			}
			else {
				inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
			}
		}
		catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception while getting InvCompleteSummary row: ",e);
		}
	}
	
//	LISTS - ProcessedSW, NewlyInstalled, removed, added
	public static void updateTechSWMappings(List processedSWList, List newlyAddedList, List deletedList, List addedList, Long resourceID) {//offline insertion or deletion
		// Applies one scan result for a resource to every technician whose 'RES' hash holds it. It
		// adds newly seen software, decrements counts for removed software, increments counts for
		// added software, moves the resource to success status, writes the 'SW' entries and
		// rebuilds the summary.
		try {
			// The flag must be exactly "1". Otherwise only a log line is written.
			String isEventSummary = (String) ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
			if (isEventSummary != null && isEventSummary.equals("1")) {
				inMemorylogger.log(Level.INFO,"Scan update for resource ID "+resourceID);
				// Every inventory user is checked, and those not mapped to the resource are
				// skipped below.
				HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
				// Each technician's work below is independent; a failure in one aborts the rest,
				// because the catch is outside the loop.
				for(Long techID:invUsers){
					// Only technicians with this resource in their 'RES' hash are updated, so
					// unmapped technicians keep their counts.
					if(ApiFactoryProvider.getRedisHashMap().containsKey("RES"+techID,resourceID.toString(),2)==true) // If current technician is mapped for resource
					{
						// A local snapshot of the technician's 'SW' hash, keyed by software ID, so
						// later steps in this call see changes already made to it.
						HashMap<Long,ArrayList<Integer>> SoftwareIds =new HashMap<Long, ArrayList<Integer>>();
							//Getting all softwares under techID-SWID to update
							Set<String> fields = ApiFactoryProvider.getRedisHashMap().keySet("SW"+techID.toString(),2); // Get fieldnames for hashtable "SW"+techID
							// A technician with no 'SW' hash starts with an empty snapshot.
							if(fields!=null) {
								// Each field name is a software ID and each value is
								// "installed*type*flag".
								for(String fieldName:fields) {// put it in Hashmap with Long software id and value as installation count, software type and access type
									// The value is read again per field; a field removed in the
									// meantime gives null and is skipped.
									String currSoftwareID = ApiFactoryProvider.getRedisHashMap().get("SW"+techID.toString(),fieldName,2);
									if(currSoftwareID != null) {
										// Split on the literal '*'; the backslashes escape it for
										// the regex.
										String[] result = currSoftwareID.split("\\*");
										int installationCnt= Integer.parseInt(result[0]);
										int currSWType= Integer.parseInt(result[1]); // 1 - commercial, 2- non_commercial
										int currSWAccessType= Integer.parseInt(result[2]);//2-prohibited, 1- allowed
										ArrayList softwareDetails = new ArrayList();
										softwareDetails.add(installationCnt);
										softwareDetails.add(currSWType);
										softwareDetails.add(currSWAccessType);
										// The field name is parsed as a long, so non-numeric field
										// names throw.
										SoftwareIds.put(Long.parseLong(fieldName),softwareDetails);
									}
								}
							}
						// A null summary skips all updates for this technician, including the 'SW'
						// writes below.
						String techSummaryValue = getStringFromRedisStorage(techID);
						// From here the summary values are held locally and written back once at
						// the end.
						if(techSummaryValue!=null) {
							// The indices follow the thirteen-field layout; index 0 is not read
							// because it is recomputed.
							String[] result = techSummaryValue.split("\\*");
							int softwareCnt=Integer.parseInt(result[4]);
							int scanSuccessCnt=Integer.parseInt(result[1]);
							int scanFailedCnt=Integer.parseInt(result[2]);
							int scanNotDoneCnt=Integer.parseInt(result[3]);
							int commercialSWCnt=Integer.parseInt(result[5]);
							int nonCommercialSWCnt=Integer.parseInt(result[6]);
							int prohibitedSWCnt=Integer.parseInt(result[7]);
							// The license counts are read and written back unchanged, since scans
							// do not change licenses.
							int underLicensedCnt=Integer.parseInt(result[8]);
							int overLicensedCnt=Integer.parseInt(result[9]);
							int inComplianceCnt=Integer.parseInt(result[10]);;
							int licenseExpiredCnt=Integer.parseInt(result[11]);;
							int total_sw_installations=Integer.parseInt(result[12]);//total software count
							// The lists are logged before processing so the inputs of a failed
							// update can be traced.
							inMemorylogger.log(Level.INFO,"newly added list: "+newlyAddedList);
							// The list elements are taken as Long software IDs.
							Iterator<Long> iter = newlyAddedList.iterator();
							// Newly seen software is entered as "1*0*0": one install, type 0 and
							// flag 0, so it adds to neither the commercial nor the non-commercial
							// counts.
							while(iter.hasNext()) {//Adding all new software entries to software mapped to technician
								ArrayList<Integer> swDetails = new ArrayList<Integer>();
								Long softwareId = iter.next();
								// A newly seen software starts at one install on this resource.
								swDetails.add(1);
								swDetails.add(0);
								swDetails.add(0);
								SoftwareIds.put(softwareId,swDetails);
								inMemorylogger.log(Level.INFO,"Newly installed software id: "+softwareId);
								String value = getRedisString(swDetails);
								// Written straight to the 'SW' hash, and also placed in the
								// snapshot so the added-list step sees it.
								ApiFactoryProvider.getRedisHashMap().put("SW"+techID.toString(),softwareId.toString(),value,2);
								inMemorylogger.log(Level.INFO,"Value added in redis: "+value);
							}
							// The resource's stored status decides which bucket loses a count when
							// the resource moves to success.
							String currentScanStatus = ApiFactoryProvider.getRedisHashMap().get("RES"+techID,resourceID.toString(),2);//get the current scan status in redis and get the in_memory current scanStatus count
							// A null status leaves the scan buckets unchanged.
							if(currentScanStatus!=null) {
								int currScanStatus=Integer.parseInt(currentScanStatus);
								// A resource already at 2 needs no change. Any other value is
								// overwritten with 2.
								if(currScanStatus!=2) {
									ApiFactoryProvider.getRedisHashMap().put("RES"+techID,resourceID.toString(),String.valueOf(2),2);
									// Failed to success: failed count minus one, success count
									// plus one. For example, 3 failed and 5 successful become 2
									// and 6.
									if(currScanStatus == 0) {
										scanFailedCnt=scanFailedCnt-1;
										scanSuccessCnt=scanSuccessCnt+1;
										// The OS summary is regenerated only when a resource
										// changes to success from failed or not done.
										generateTechnicianOSSummary(techID); //To update OS summary if the scan status changes as success
									}
									else if(currScanStatus == -1) {
										// Not done to success, with the same OS summary
										// regeneration.
										scanNotDoneCnt=scanNotDoneCnt-1;
										scanSuccessCnt=scanSuccessCnt+1;
										generateTechnicianOSSummary(techID); //To update OS summary if the scan status changes as success
									}
								}
							}
							// Removed software is processed after the status change and before
							// added software.
							inMemorylogger.log(Level.INFO,"deleted list: "+deletedList);
							// The list elements are parsed through toString, so Long or String IDs
							// both work.
							for(int index=0; index<deletedList.size(); index++) {
								Long currSWId = Long.parseLong(deletedList.get(index).toString());
								// IDs missing from the snapshot are only logged, and their counts
								// are left alone.
								if(SoftwareIds.containsKey(currSWId)) {
									ArrayList<Integer> swDetails = new ArrayList<Integer>();
									Integer currInstallationCnt = SoftwareIds.get(currSWId).get(0);
									Integer currSWType = SoftwareIds.get(currSWId).get(1);
									Integer currSWAccessType = SoftwareIds.get(currSWId).get(2);
									// Only a positive count is decremented. When the count reaches
									// 0, the software no longer counts for this technician, so
									// softwareCnt drops by one.
									if(currInstallationCnt > 0) {
										currInstallationCnt=currInstallationCnt-1;
										swDetails.add(currInstallationCnt);
										swDetails.add(currSWType);
										swDetails.add(currSWAccessType);
										SoftwareIds.put(currSWId,swDetails);
										inMemorylogger.log(Level.INFO,"Current installation count for software id "+currSWId+": "+currInstallationCnt);
										// For example, "1*1*2" becomes "0*1*2" and softwareCnt
										// drops by one.
										if(currInstallationCnt == 0) {
											softwareCnt=softwareCnt-1;
										}
									}
									// The new triple is written back. This relies on swDetails
									// having been filled, which happens only when the count was
									// positive.
									ApiFactoryProvider.getRedisHashMap().put("SW"+techID.toString(),currSWId.toString(),getRedisString(swDetails),2);
								}
								else {
									// The message notes that the ID has no 'SW' entry for this
									// technician.
									inMemorylogger.log(Level.INFO,"Current software id is not present in redis... "+currSWId);
								}
							}
							inMemorylogger.log(Level.INFO,"added list: "+addedList);
							// Software added to this resource that was already known to the
							// inventory.
							for(int index=0; index<addedList.size(); index++) {
								Long currSWId = Long.parseLong(addedList.get(index).toString());
								ArrayList<Integer> swDetails = new ArrayList<Integer>();

								// Absent entries start from 0 installs, type 0 and flag 0.
								int currInstallationCnt=0, currSWType=0, currSWAccessType=0;
								// Existing entries keep their type and flag.
								if(SoftwareIds.get(currSWId)!=null) {
									currInstallationCnt=SoftwareIds.get(currSWId).get(0);
									currSWType=SoftwareIds.get(currSWId).get(1);
									currSWAccessType=SoftwareIds.get(currSWId).get(2);
								}
								else {
									currInstallationCnt=0;
								}
								// A count at 0 or more is incremented; going from 0 to 1 counts
								// the software for this technician again.
								if(currInstallationCnt >= 0) {
									currInstallationCnt=currInstallationCnt+1;
									swDetails.add(currInstallationCnt);
									swDetails.add(currSWType);
									swDetails.add(currSWAccessType);
									SoftwareIds.put(currSWId,swDetails);
									// For example, an absent entry becomes "1*0*0" with
									// softwareCnt plus one, while "2*1*1" becomes "3*1*1" with no
									// softwareCnt change.
									if(currInstallationCnt == 1) {
										softwareCnt=softwareCnt+1;
									}
								}
								// Written and then read back only to log the stored value.
								ApiFactoryProvider.getRedisHashMap().put("SW"+techID.toString(),currSWId.toString(),getRedisString(swDetails), 2);
								String value = ApiFactoryProvider.getRedisHashMap().get("SW"+techID.toString(),currSWId.toString(),2);
								inMemorylogger.log(Level.INFO,"Value added in redis for existing software added: "+value);
							}
							// Recent-software summaries are regenerated only when at least one
							// list was non-empty.
							if(addedList.size() >0 || newlyAddedList.size() >0 || deletedList.size() >0) {
								Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
								// Users managing all computers get the customer-wide summary, and
								// other technicians get a summary of their own.
								Boolean isAdmin = DMUserHandler.isUserManagingAllComputers(techID);
								if(isAdmin) {
									// The parameter chooses between the optimized generator and
									// the older one, exactly as in
									// checkAndGenerateHomePageSummary.
									if (Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW"))) {
										InvSummaryGeneration.newInstance().generateRecentSoftwareSummary(new Long[] {customerID});
									}
									else {
										InvSummaryGenerator.generateRecentSWSummary(customerID);
									}
								} else {
									// The per-technician variant takes the technician and customer
									// as single-element arrays.
									if (Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW"))) {
										InvSummaryGeneration.newInstance().generateRecentSoftwareSummary(new Long[] {techID}, new Long[] {customerID});
									}
									else {
										InvSummaryGenerator.generateRecentSWSummary(customerID,techID);
									}
								}
							}
							// Newly seen software is added to the software count here, once per
							// list entry, rather than in the loop that created it.
							softwareCnt=softwareCnt+newlyAddedList.size();
							// Rebuilt in the same thirteen-field layout, with index 0 recomputed
							// from the three buckets.
							ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
							summaryColumns.add(scanSuccessCnt+scanFailedCnt+scanNotDoneCnt);
							summaryColumns.add(scanSuccessCnt);
							summaryColumns.add(scanFailedCnt);
							summaryColumns.add(scanNotDoneCnt);
							summaryColumns.add(softwareCnt);
							summaryColumns.add(commercialSWCnt);
							summaryColumns.add(nonCommercialSWCnt);
							summaryColumns.add(prohibitedSWCnt);
							summaryColumns.add(underLicensedCnt);
							summaryColumns.add(overLicensedCnt);
							summaryColumns.add(inComplianceCnt);
							summaryColumns.add(licenseExpiredCnt);
							summaryColumns.add(total_sw_installations);
							// One summary write per technician, after all list processing.
							setTechnicianSummary(getRedisString(summaryColumns),techID);
						}
					}
				}
				inMemorylogger.log(Level.INFO,"Technician Software mapping updated successfully");
			}
			else {
				inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
			}	
		}
		catch(Exception e) {
			// The method tag logged here is "getTechSWMappings".
			SyMLogger.error(inMemorylogger,sourceClass,"getTechSWMappings", "Exception while updating technician software mapping",e);
		}
	}	
	/**
	 * Moves a resource to failed status (0) for every technician mapped to it and shifts the scan
	 * counts to match. Software and license counts are written back unchanged.
	 */
	public static void updateAuditCountforFailure(Long resourceId) {
		try { //TO update summary details when a resource changes from Success/NotScanned to ScanFailed
			// Same "1" check as the other event updaters.
			String isEventSummary = (String) ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
			if (isEventSummary != null && isEventSummary.equals("1")) {
				// A null InvUsers cache entry throws into the catch.
				HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
				for(Long techID:invUsers){
					// Only technicians whose 'RES' hash holds this resource are changed.
					if(ApiFactoryProvider.getRedisHashMap().containsKey("RES"+techID,resourceId.toString(),2)) {
						// A null summary skips the technician, and an inconsistent one comes back
						// as zeros.
						String techSummaryValue = getStringFromRedisStorage(techID);
						if(techSummaryValue!=null) {
							String[] result = techSummaryValue.split("\\*");
							int softwareCnt=Integer.parseInt(result[4]);
							int scanSuccessCnt=Integer.parseInt(result[1]);
							int scanFailedCnt=Integer.parseInt(result[2]);
							int scanNotDoneCnt=Integer.parseInt(result[3]);
							int commercialSWCnt=Integer.parseInt(result[5]);
							int nonCommercialSWCnt=Integer.parseInt(result[6]);
							int prohibitedSWCnt=Integer.parseInt(result[7]);
							int underLicensedCnt=Integer.parseInt(result[8]);
							int overLicensedCnt=Integer.parseInt(result[9]);
							int inComplianceCnt=Integer.parseInt(result[10]);;
							int licenseExpiredCnt=Integer.parseInt(result[11]);;
							int total_sw_installations=Integer.parseInt(result[12]);//total software count
							//Update resource count
							String currentScanStatus = ApiFactoryProvider.getRedisHashMap().get("RES"+techID,resourceId.toString(),2);
							// A missing status field leaves the counts and 'RES' unchanged.
							if(currentScanStatus!=null) {
								int currScanStatus=Integer.parseInt(currentScanStatus);
								// A resource already at 0 needs no change; any other value is
								// overwritten with 0.
								if(currScanStatus!=0) {
									ApiFactoryProvider.getRedisHashMap().put("RES"+techID,resourceId.toString(),String.valueOf(0),2);
									// Success to failed. For example, 6 successful and 2 failed
									// become 5 and 3.
									if(currScanStatus == 2) {
										scanFailedCnt=scanFailedCnt+1;
										scanSuccessCnt=scanSuccessCnt-1;
									}
									else if(currScanStatus == -1) {
										// Not done to failed. Status values other than 2 and -1
										// are overwritten without changing any count.
										scanNotDoneCnt=scanNotDoneCnt-1;
										scanFailedCnt=scanFailedCnt+1;
									}
								}
							}
							// Written back with index 0 recomputed, so the managed total stays
							// equal to the sum of the three buckets.
							ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
							summaryColumns.add(scanSuccessCnt+scanFailedCnt+scanNotDoneCnt);
							summaryColumns.add(scanSuccessCnt);
							summaryColumns.add(scanFailedCnt);
							summaryColumns.add(scanNotDoneCnt);
							summaryColumns.add(softwareCnt);
							summaryColumns.add(commercialSWCnt);
							summaryColumns.add(nonCommercialSWCnt);
							summaryColumns.add(prohibitedSWCnt);
							summaryColumns.add(underLicensedCnt);	
							summaryColumns.add(overLicensedCnt);
							summaryColumns.add(inComplianceCnt);
							summaryColumns.add(licenseExpiredCnt);
							summaryColumns.add(total_sw_installations);
							setTechnicianSummary(getRedisString(summaryColumns),techID);
						}
					}
				}
				inMemorylogger.log(Level.INFO,"Updated audit count for failure for resource: "+resourceId);
			}
			else {
				inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
			}
			
		}
		catch(Exception e) {
			// The failure is logged at INFO and not rethrown.
			inMemorylogger.log(Level.INFO,"Exception while updating audit count for failure",e);
		}
	}
	//UI Event Updation. Checking isEventSummary inside dispatch call.

	public static void updateSWTypeForTechSWMapping(List softwareIds, Boolean isCommercial) {//TO update changed software type for technician-software mapping
		// For each technician and each given software ID that has a 'SW' entry, switches the
		// stored type to 1 (commercial) or 2 (non-commercial), moves the counts and rewrites the
		// summary. A null isCommercial throws on unboxing into the catch.
		try {
			// The event flag is not checked here; when it is off, getStringFromRedisStorage
			// returns null and no summary is touched.
			HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
			for(Long techID:invUsers) {
				// The IDs are parsed through toString, so Long or String list elements both work.
				for(Object swID : softwareIds) {
					Long softwareId = Long.parseLong(swID.toString());
					// Software that the technician does not have in 'SW' is skipped.
					String swDetails = ApiFactoryProvider.getRedisHashMap().get("SW"+techID.toString(),softwareId.toString(),2);
					inMemorylogger.log(Level.INFO,"Redis data for:"+techID+" Software ID "+softwareId+"  "+swDetails);
					// Only entries that exist are changed; nothing is created here.
					if(swDetails!=null) {
						String[] result = swDetails.split("\\*");
						int currSWType = Integer.parseInt(result[1]);
						// The target type is 1 for commercial and 2 otherwise.
						int swType=1;
						if(!isCommercial) {
							swType=2;
						}

						// An entry already of the target type changes nothing, so repeating the
						// same event does not double-count.
						if(currSWType != swType) { // if current software type does not match the updated software type
							// The summary is read once per changed software, so several IDs in one
							// call are applied one after another.
							String techSummaryValue = getStringFromRedisStorage(techID); // To get the summary details for Technician
							if(techSummaryValue!=null) {
								String[] summaryResult = techSummaryValue.split("\\*");
								int softwareCnt=Integer.parseInt(summaryResult[4]);
								int scanSuccessCnt=Integer.parseInt(summaryResult[1]);
								int scanFailedCnt=Integer.parseInt(summaryResult[2]);
								int scanNotDoneCnt=Integer.parseInt(summaryResult[3]);
								int commercialSWCnt=Integer.parseInt(summaryResult[5]);
								int nonCommercialSWCnt=Integer.parseInt(summaryResult[6]);
								int prohibitedSWCnt=Integer.parseInt(summaryResult[7]);
								int underLicensedCnt=Integer.parseInt(summaryResult[8]);
								int overLicensedCnt=Integer.parseInt(summaryResult[9]);
								int inComplianceCnt=Integer.parseInt(summaryResult[10]);;
								int licenseExpiredCnt=Integer.parseInt(summaryResult[11]);;
								int total_sw_installations=Integer.parseInt(summaryResult[12]);//total software count
								ArrayList<Integer> newSwDetails = new ArrayList<Integer>();
								// The target counter always gains one. The other counter loses one
								// only if the old type was its type, so an entry of type 0 just
								// adds. For example, "3*2*1" made commercial becomes "3*1*1", with
								// commercial plus one and non-commercial minus one.
								if(isCommercial) {
									int installationCnt=Integer.parseInt(result[0]);
									int currSWAccessType=Integer.parseInt(result[2]);
									commercialSWCnt=commercialSWCnt+1;
									// Only a previous non-commercial type is taken off the
									// non-commercial count.
									if(currSWType == 2) {
										nonCommercialSWCnt=nonCommercialSWCnt-1;
									}
									newSwDetails.add(installationCnt);
									newSwDetails.add(swType);
									newSwDetails.add(currSWAccessType);
								}
								else {
									int installationCnt=Integer.parseInt(result[0]);
									int currSWAccessType=Integer.parseInt(result[2]);
									nonCommercialSWCnt=nonCommercialSWCnt+1;
									// Only a previous commercial type is taken off the commercial
									// count.
									if(currSWType == 1) {
										commercialSWCnt=commercialSWCnt-1;
									}
									newSwDetails.add(installationCnt);
									newSwDetails.add(swType);
									newSwDetails.add(currSWAccessType);
								}
								// The install count and access flag are kept; only the type field
								// changes.
								ApiFactoryProvider.getRedisHashMap().put("SW"+techID.toString(),softwareId.toString(),getRedisString(newSwDetails),2); 
								ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
								summaryColumns.add(scanSuccessCnt+scanFailedCnt+scanNotDoneCnt);
								summaryColumns.add(scanSuccessCnt);
								summaryColumns.add(scanFailedCnt);
								summaryColumns.add(scanNotDoneCnt);
								summaryColumns.add(softwareCnt);
								summaryColumns.add(commercialSWCnt);
								summaryColumns.add(nonCommercialSWCnt);
								summaryColumns.add(prohibitedSWCnt);
								summaryColumns.add(underLicensedCnt);
								summaryColumns.add(overLicensedCnt);
								summaryColumns.add(inComplianceCnt);
								summaryColumns.add(licenseExpiredCnt);
								summaryColumns.add(total_sw_installations);
								setTechnicianSummary(getRedisString(summaryColumns),techID);
							}
						}
					}
				}
			}
			inMemorylogger.log(Level.INFO,"Successfully updated commercial software details");
		}
		catch(Exception ex) {
			inMemorylogger.log(Level.INFO,"Exception while updating commercial software: ",ex);
		}
	}
	
	/**
	 * Sets the prohibition flag on each technician's 'SW' entry for the given software and adjusts
	 * the prohibited count. Value 2 marks software prohibited, value 1 marks it allowed, and any
	 * other value changes nothing.
	 */
	public static void updateSWAccessTypeForTechSWMapping(List<Long> softwareIds, int accessType) {//This is to update access type for technician mapped to a given software id
		try {
			// The event flag is not checked here; getStringFromRedisStorage returning null makes
			// every technician a no-op.
			HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
			for(Long techID:invUsers) {
				for(Object swID : softwareIds) {
					Long softwareId = Long.parseLong(swID.toString());
					// The entry is read per technician and per software.
					String swDetails = ApiFactoryProvider.getRedisHashMap().get("SW"+techID.toString(),softwareId.toString(),2);
					inMemorylogger.log(Level.INFO,"Redis data for:"+techID+" Software ID "+softwareId+"  "+swDetails);
					// Software absent from the technician's 'SW' hash is ignored.
					if(swDetails!=null) {
						String[] result = swDetails.split("\\*");
						ArrayList<Integer> newSWDetails = new ArrayList<Integer>();
						// Loaded even when nothing will change, because the summary write below
						// happens in both branches.
						String techSummaryValue = getStringFromRedisStorage(techID);
						if(techSummaryValue!=null) {
							String[] summaryResult = techSummaryValue.split("\\*");
							int softwareCnt=Integer.parseInt(summaryResult[4]);
							int scanSuccessCnt=Integer.parseInt(summaryResult[1]);
							int scanFailedCnt=Integer.parseInt(summaryResult[2]);
							int scanNotDoneCnt=Integer.parseInt(summaryResult[3]);
							int commercialSWCnt=Integer.parseInt(summaryResult[5]);
							int nonCommercialSWCnt=Integer.parseInt(summaryResult[6]);
							int prohibitedSWCnt=Integer.parseInt(summaryResult[7]);
							int underLicensedCnt=Integer.parseInt(summaryResult[8]);
							int overLicensedCnt=Integer.parseInt(summaryResult[9]);
							int inComplianceCnt=Integer.parseInt(summaryResult[10]);;
							int licenseExpiredCnt=Integer.parseInt(summaryResult[11]);;
							int total_sw_installations=Integer.parseInt(summaryResult[12]);//total software count
							// Prohibiting adds one to the prohibited count only when the stored
							// flag differs from 2. For example, "5*1*1" becomes "5*1*2" and the
							// prohibited count rises by one.
							if(accessType == 2) {
								int installationCnt=Integer.parseInt(result[0]);
								int swType=Integer.parseInt(result[1]);
								int swAccessType=Integer.parseInt(result[2]);
								// When the flag already matches, newSWDetails stays empty and the
								// 'SW' entry is not rewritten.
								if(swAccessType!=accessType) {
									prohibitedSWCnt=prohibitedSWCnt+1;
									newSWDetails.add(installationCnt);
									newSWDetails.add(swType);
									newSWDetails.add(accessType);
								}
								// The summary is rewritten in this branch whether or not the count
								// changed.
								ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
								summaryColumns.add(scanSuccessCnt+scanFailedCnt+scanNotDoneCnt);
								summaryColumns.add(scanSuccessCnt);
								summaryColumns.add(scanFailedCnt);
								summaryColumns.add(scanNotDoneCnt);
								summaryColumns.add(softwareCnt);
								summaryColumns.add(commercialSWCnt);
								summaryColumns.add(nonCommercialSWCnt);
								summaryColumns.add(prohibitedSWCnt);
								summaryColumns.add(underLicensedCnt);
								summaryColumns.add(overLicensedCnt);
								summaryColumns.add(inComplianceCnt);
								summaryColumns.add(licenseExpiredCnt);
								summaryColumns.add(total_sw_installations);
								setTechnicianSummary(getRedisString(summaryColumns),techID);
							}
							else if(accessType == 1) {
								// Allowing has an effect only on entries currently at 2.
								int installationCnt=Integer.parseInt(result[0]);
								int swType=Integer.parseInt(result[1]);
								int swAccessType=Integer.parseInt(result[2]);
								// An entry at 2 goes to 1 and the prohibited count drops by one.
								// Entries with any other flag are left alone.
								if(swAccessType!=accessType && swAccessType == 2) {
									prohibitedSWCnt=prohibitedSWCnt-1;
									newSWDetails.add(installationCnt);
									newSWDetails.add(swType);
									newSWDetails.add(accessType);
								}
								ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
								summaryColumns.add(scanSuccessCnt+scanFailedCnt+scanNotDoneCnt);
								summaryColumns.add(scanSuccessCnt);
								summaryColumns.add(scanFailedCnt);
								summaryColumns.add(scanNotDoneCnt);
								summaryColumns.add(softwareCnt);
								summaryColumns.add(commercialSWCnt);
								summaryColumns.add(nonCommercialSWCnt);
								summaryColumns.add(prohibitedSWCnt);
								summaryColumns.add(underLicensedCnt);
								summaryColumns.add(overLicensedCnt);
								summaryColumns.add(inComplianceCnt);
								summaryColumns.add(licenseExpiredCnt);
								summaryColumns.add(total_sw_installations);
								setTechnicianSummary(getRedisString(summaryColumns),techID);
							}
							// The 'SW' entry is written only when one of the branches above filled
							// the new triple.
							if(newSWDetails.size()>0) {
								ApiFactoryProvider.getRedisHashMap().put("SW"+techID.toString(),softwareId.toString(),getRedisString(newSWDetails),2); 
							}
						}
					}
				}
			}
			inMemorylogger.log(Level.INFO,"Successfully updated prohibited software details");
		}
		catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception while updating prohibited count for software",e);
		}
	}	
	
	/**
	 * Records a license's status and expiry in 'LIC' and moves the license counts of every
	 * technician who has that software in 'SW'. A software ID not yet in 'LIC' is treated as a new
	 * license.
	 */
	public static void updateLicenseStatus(Long softwareId, int compliance_status, Boolean isExpired) {
		try {
			// The set of licensed software IDs holds strings, which is why the check below uses
			// String.valueOf. A null set throws into the catch.
			Set<String> licenseToSWIds = getLicensedSoftwaresFromRedis();
			String licDetails = "";
			// 1 marks a license that was not in 'LIC' before this call, and 0 marks an existing
			// one.
			int isNewSWLicense;
			String currLicDetails ="";
			// Builds "status*expired", for example status 0 not expired gives "0*0".
			licDetails = licDetails+compliance_status;
			if(isExpired) {
				licDetails = licDetails+"*1";
			}
			else
			{
				licDetails = licDetails+"*0";
			}
			currLicDetails=licDetails;
			// Membership is tested against the set read before any write in this call.
			if(licenseToSWIds.contains(String.valueOf(softwareId))) {
				isNewSWLicense = 0;
			} 
			else {
				// A new license is stored in 'LIC' at once, before the technician loop.
				isNewSWLicense=1;
				ApiFactoryProvider.getRedisHashMap().put("LIC", String.valueOf(softwareId),licDetails,2); //add the new license to redis
			}
			// A null InvUsers entry throws into the catch.
			HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
			for(Long techID:invUsers) {
				// Only technicians holding the software in 'SW' have their license counts moved.
				String swDetails = ApiFactoryProvider.getRedisHashMap().get("SW"+techID.toString(),softwareId.toString(),2);
				inMemorylogger.log(Level.INFO,"Redis data for:"+techID+" Software ID "+softwareId+"  "+swDetails);
				if(swDetails!=null) {
					// A null summary, returned when the flag is off or 'SUM' is missing, skips the
					// technician.
					String techSummaryValue = getStringFromRedisStorage(techID);
					if(techSummaryValue!=null) {
						String[] summaryResult = techSummaryValue.split("\\*");
						int softwareCnt=Integer.parseInt(summaryResult[4]);
						int scanSuccessCnt=Integer.parseInt(summaryResult[1]);
						int scanFailedCnt=Integer.parseInt(summaryResult[2]);
						int scanNotDoneCnt=Integer.parseInt(summaryResult[3]);
						int commercialSWCnt=Integer.parseInt(summaryResult[5]);
						int nonCommercialSWCnt=Integer.parseInt(summaryResult[6]);
						int prohibitedSWCnt=Integer.parseInt(summaryResult[7]);
						int underLicensedCnt=Integer.parseInt(summaryResult[8]);
						int overLicensedCnt=Integer.parseInt(summaryResult[9]);
						int inComplianceCnt=Integer.parseInt(summaryResult[10]);;
						int licenseExpiredCnt=Integer.parseInt(summaryResult[11]);;
						int total_sw_installations=Integer.parseInt(summaryResult[12]);//total software count
						// For an existing license the previous 'LIC' value is read back and
						// compared.
						if(isNewSWLicense==0) {
							// The stored string is split into the old status and the old expired
							// flag.
							String licenseDetails = ApiFactoryProvider.getRedisHashMap().get("LIC", String.valueOf(softwareId),2);
							if(licenseDetails!=null) {
								String[] result = licenseDetails.split("\\*");
								int currentComplianceStatus = Integer.parseInt(result[0]);
								int currentLicenseExpired = Integer.parseInt(result[1]);
								// A change of status takes one from the old counter and adds one
								// to the new. For example, old "0*0" and new status 2 move one
								// from under-licensed to in-compliance.
								if(currentComplianceStatus != compliance_status) {
									// Old status 0, 1 or 2 loses one; any other old value removes
									// nothing.
									switch(currentComplianceStatus) {
										case 0: underLicensedCnt=underLicensedCnt-1;
												break;
										case 1: overLicensedCnt=overLicensedCnt-1;
												break;
									 	case 2: inComplianceCnt = inComplianceCnt-1;
									 			break;
									}
									// New status 0, 1 or 2 gains one; other values add nothing.
									switch(compliance_status) {
										case 0: underLicensedCnt=underLicensedCnt+1;
												break;
										case 1: overLicensedCnt= overLicensedCnt+1;
												break;
										case 2:	inComplianceCnt=inComplianceCnt+1;
												break;
									}
								}
								// The expired count rises only when the license goes from not
								// expired to expired. An expired license becoming valid does not
								// lower it here.
								if(isExpired) {
									if(currentLicenseExpired == 0) {
										licenseExpiredCnt=licenseExpiredCnt+1;
									}
								}
							}
						} else {
							// A new license adds one to its status counter and, if it is expired,
							// one to the expired count.
							switch(compliance_status) {
								case 0: underLicensedCnt=underLicensedCnt+1;
										break;
								case 1: overLicensedCnt= overLicensedCnt+1;
										break;
								case 2:	inComplianceCnt=inComplianceCnt+1;
										break;
							}
							// isNewSWLicense is always 1 in this branch.
							if(isExpired) {
								if(isNewSWLicense==1) {
									licenseExpiredCnt=licenseExpiredCnt+1;
								}
							}
						}
					
						// The new "status*expired" string is stored in 'LIC' for this software.
						ApiFactoryProvider.getRedisHashMap().put("LIC", String.valueOf(softwareId),currLicDetails,2);
						// Summary rebuilt in the standard order with index 0 recomputed.
						ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
						summaryColumns.add(scanSuccessCnt+scanFailedCnt+scanNotDoneCnt);
						summaryColumns.add(scanSuccessCnt);
						summaryColumns.add(scanFailedCnt);
						summaryColumns.add(scanNotDoneCnt);
						summaryColumns.add(softwareCnt);
						summaryColumns.add(commercialSWCnt);
						summaryColumns.add(nonCommercialSWCnt);
						summaryColumns.add(prohibitedSWCnt);
						summaryColumns.add(underLicensedCnt);
						summaryColumns.add(overLicensedCnt);
						summaryColumns.add(inComplianceCnt);
						summaryColumns.add(licenseExpiredCnt);
						summaryColumns.add(total_sw_installations);
						setTechnicianSummary(getRedisString(summaryColumns),techID);
					}
				}
			}
			inMemorylogger.log(Level.INFO,"Successfully updated license counts for software");
		}
		catch(Exception e){
			inMemorylogger.log(Level.INFO,"Exception while updating license count for software",e);
		}
	}
	
	//Offline data when the license is deleted
	public static void deleteLicenseStatus(Long softwareId, int compliance_status, Boolean isExpired) {
		// Takes a deleted license's counts off each technician holding the software in 'SW', then
		// removes the software from 'LIC'. The compliance_status argument is not read; the stored
		// status decides which counter drops.
		try {	
			// A null InvUsers entry throws into the catch, and then 'LIC' is not cleaned either.
			HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
			for(Long techID:invUsers) {
				// Technicians without the software in 'SW' keep their license counts.
				String swDetails = ApiFactoryProvider.getRedisHashMap().get("SW"+techID.toString(),softwareId.toString(),2);
				inMemorylogger.log(Level.INFO,"Redis data for:"+techID+" Software ID "+softwareId+"  "+swDetails);
				if(swDetails!=null) {
					String techSummaryValue = getStringFromRedisStorage(techID);
					// A null summary skips the technician.
					if(techSummaryValue!=null) {
						String[] summaryResult = techSummaryValue.split("\\*");
						int softwareCnt=Integer.parseInt(summaryResult[4]);
						int scanSuccessCnt=Integer.parseInt(summaryResult[1]);
						int scanFailedCnt=Integer.parseInt(summaryResult[2]);
						int scanNotDoneCnt=Integer.parseInt(summaryResult[3]);
						int commercialSWCnt=Integer.parseInt(summaryResult[5]);
						int nonCommercialSWCnt=Integer.parseInt(summaryResult[6]);
						int prohibitedSWCnt=Integer.parseInt(summaryResult[7]);
						int underLicensedCnt=Integer.parseInt(summaryResult[8]);
						int overLicensedCnt=Integer.parseInt(summaryResult[9]);
						int inComplianceCnt=Integer.parseInt(summaryResult[10]);;
						int licenseExpiredCnt=Integer.parseInt(summaryResult[11]);;
						int total_sw_installations=Integer.parseInt(summaryResult[12]);//total software count
						// Without a 'LIC' entry nothing is subtracted and the summary is not
						// rewritten.
						String licenseDetails = ApiFactoryProvider.getRedisHashMap().get("LIC", String.valueOf(softwareId),2);
						if(licenseDetails!=null) {
							String[] result = licenseDetails.split("\\*");
							int currentComplianceStatus = Integer.parseInt(result[0]);
							int currentLicenseExpired = Integer.parseInt(result[1]);
							// The stored status 0, 1 or 2 loses one from its counter.
							switch(currentComplianceStatus) {
								case 0: underLicensedCnt=underLicensedCnt-1;
										break;
								case 1: overLicensedCnt=overLicensedCnt-1;
										break;
								case 2:	inComplianceCnt=inComplianceCnt-1;
										break;
							}
							// The expired count drops only when the caller reports the license as
							// expired and 'LIC' also stores it as expired.
							if(isExpired) {
								if(currentLicenseExpired == 1) {
									licenseExpiredCnt=licenseExpiredCnt-1;
								}
							}
							// Rebuilt in the standard order with index 0 recomputed.
							ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
							summaryColumns.add(scanSuccessCnt+scanFailedCnt+scanNotDoneCnt);
							summaryColumns.add(scanSuccessCnt);
							summaryColumns.add(scanFailedCnt);
							summaryColumns.add(scanNotDoneCnt);
							summaryColumns.add(softwareCnt);
							summaryColumns.add(commercialSWCnt);
							summaryColumns.add(nonCommercialSWCnt);
							summaryColumns.add(prohibitedSWCnt);
							summaryColumns.add(underLicensedCnt);
							summaryColumns.add(overLicensedCnt);
							summaryColumns.add(inComplianceCnt);
							summaryColumns.add(licenseExpiredCnt);
							summaryColumns.add(total_sw_installations);
							setTechnicianSummary(getRedisString(summaryColumns),techID);
						}
					}
				}
			}
			// Removed after the loop, so every technician reads the same stored status before the
			// entry disappears.
			ApiFactoryProvider.getRedisHashMap().remove("LIC", String.valueOf(softwareId),2);
			inMemorylogger.log(Level.INFO,"Successfully deleted license counts for software");
		}
		catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception while deleting license count for software",e);
		}
	}	

//UI Event Updation. Checking isEventSummary inside dispatch call.
	
	//when Technician is added, get technician data from tables and keep it ready for updation
	public static void addTechnicianEvent(Long techID) {
		// Loads one technician's summary, resource statuses and software mappings from the tables
		// into Redis, after adding the technician to InvUsers. Each step depends on the previous
		// one's resource list.
		Connection conn=null;
		DataSet ds=null;
		ArrayList<Long> computerIds = new ArrayList<Long>();
		// This read happens outside the try, so a null InvUsers entry makes the method throw.
		HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
		// The technician is added before loading, so later events already include it even if the
		// loading below fails.
		invUsers.add(techID);
		// Puts the updated set back into the cache.
		ApiFactoryProvider.getCacheAccessAPI().putCache("InvUsers",invUsers,2);
		// The steps run in order: summary, resource list, statuses, software.
		try {
			//Get the summary details from InvTechCompleteSummary Table for technician
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvTechCompleteSummary"));
			// Matches InvTechCompleteSummary rows by TECH_ID.
			Criteria criteria = new Criteria(new Column("InvTechCompleteSummary", "TECH_ID"), techID, QueryConstants.EQUAL);
			query.addSelectColumn(Column.getColumn("InvTechCompleteSummary", "*"));
			query.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			// Read through RelationalAPI as a DataSet on a fresh connection.
			ds = relationalAPI.executeQuery(query, conn);
			// Each row is written to 'SUM'; with no row, the technician has no summary, and the
			// updaters skip it.
			while(ds.next()) {
				ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
				summaryColumns.add((int)ds.getValue("MANAGED_COMPUTER"));
				summaryColumns.add((int)ds.getValue("SCAN_SUCCESS_COUNT"));
				summaryColumns.add((int)ds.getValue("SCAN_FAILED_COUNT"));
				summaryColumns.add((int)ds.getValue("NOT_SCANNED_COUNT"));
				summaryColumns.add((int)ds.getValue("TOTAL_SW"));
				summaryColumns.add((int)ds.getValue("COMMERCIAL_SW"));
				summaryColumns.add((int)ds.getValue("NON_COMMERCIAL_SW"));
				summaryColumns.add((int)ds.getValue("PROHIBITED_SW"));
				summaryColumns.add((int)ds.getValue("UNDER_LICENSED"));
				summaryColumns.add((int)ds.getValue("OVER_LICENSED"));
				summaryColumns.add((int)ds.getValue("IN_COMPLIANCE"));
				summaryColumns.add((int)ds.getValue("LIC_EXPIRED"));
				// The thirteenth field is taken from TOTAL_SW_INSTALLATIONS.
				summaryColumns.add((int)ds.getValue("TOTAL_SW_INSTALLATIONS"));
				setTechnicianSummary(getRedisString(summaryColumns),techID);
				inMemorylogger.log(Level.INFO,"Successfully added technician summary ");
			}
			//Get all resources mapped to technician id
			query = new SelectQueryImpl(Table.getTable("UserResourceMapping"));
			// The resources mapped to the technician come from UserResourceMapping, matched by
			// LOGIN_ID.
			criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, QueryConstants.EQUAL);
			query.addSelectColumn(Column.getColumn("UserResourceMapping", "*"));
			query.setCriteria(criteria);
			// Read through the persistence layer as a DataObject.
			DataObject InvComputertoTechnician = SyMUtil.getPersistence().get(query);
			Iterator itr = InvComputertoTechnician.getRows("UserResourceMapping");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// RESOURCE_ID is parsed through toString, and these IDs drive both following
				// queries.
				computerIds.add(Long.parseLong(row.get("RESOURCE_ID").toString()));
			}
			//Getting the Audit Resource mapping and putting it into the in-memory
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvClientScanStatus"));
			// An IN criterion on the collected IDs; an empty list gives an empty IN.
			Criteria criteria1 = new Criteria(Column.getColumn("InvClientScanStatus","RESOURCE_ID"),computerIds.toArray(),QueryConstants.IN);
			selectQuery.addSelectColumn(Column.getColumn("InvClientScanStatus", "*"));
			selectQuery.setCriteria(criteria1);
			DataObject ComputerAudits = SyMUtil.getPersistence().get(selectQuery);
			Iterator it = ComputerAudits.getRows("InvClientScanStatus");
			// Only resources with a scan status row get a 'RES' entry here. Unlike
			// firstTimeTechSW, no -1 is written for the others.
			while(it.hasNext()) {
				Row r = (Row) it.next();
				// SCAN_STATUS is stored as its string form, matching what the updaters parse.
				ApiFactoryProvider.getRedisHashMap().put("RES"+techID,r.get("RESOURCE_ID").toString(),r.get("SCAN_STATUS").toString(),2);
			}
			inMemorylogger.log(Level.INFO,"Successfully added user resource mapping ");
			
			//To get the technician-software mapping for a technicianID and adding it into in-memory
			conn = null;
			ds = null;
			// The software rows come from the computer-to-managed-software relation rather than
			// from InvSWInstalled.
			query = new SelectQueryImpl(Table.getTable("InvComputerToManagedSWRel"));
			// Limited to the technician's computers.
			criteria = new Criteria(Column.getColumn("InvComputerToManagedSWRel", "COMPUTER_ID"), computerIds.toArray(),QueryConstants.IN);
			// The inner join on MANAGED_SW_ID equal to SOFTWARE_ID brings in the type and
			// prohibition flag.
			query.addJoin(new Join("InvComputerToManagedSWRel", "InvSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("InvComputerToManagedSWRel", "*"));
			query.addSelectColumn(Column.getColumn("InvSW", "*"));
			query.setCriteria(criteria);
			relationalAPI = RelationalAPI.getInstance();
			// The generated SQL is logged at debug level for diagnosis.
			SyMLogger.debug(inMemorylogger, sourceClass, "addTechnicianEvent", "Query to get software count by sw type : "+ relationalAPI.getSelectSQL(query));
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, conn);
			// Filled with one triple per managed software ID as the rows are read.
			HashMap<Long,ArrayList<Integer>> SoftwareIds =new HashMap<Long, ArrayList<Integer>>();
			while (ds.next()) {
				ArrayList<Integer> swDetails = new ArrayList<Integer>();
				swDetails.add((int) ds.getValue("INSTALLATION_COUNT"));
				swDetails.add((int) ds.getValue("SW_TYPE"));
				swDetails.add((int) ds.getValue("IS_USAGE_PROHIBITED"));
				// Rows for the same software overwrite one another in the map and in 'SW', so the
				// last row read wins.
				SoftwareIds.put(Long.parseLong(ds.getValue("MANAGED_SW_ID").toString()),swDetails);
				// The 'SW' field is keyed by SOFTWARE_ID and the value is
				// "INSTALLATION_COUNT*type*flag".
				ApiFactoryProvider.getRedisHashMap().put("SW"+techID.toString(),String.valueOf(ds.getValue("SOFTWARE_ID")),getRedisString(swDetails),2);
			}
			inMemorylogger.log(Level.INFO,"Successfully added technician software mapping ");
			inMemorylogger.log(Level.INFO,"Successfully added all details for the techID: "+techID);
		}
		catch(Exception e) {
			// A failure leaves the technician in InvUsers with whatever keys were already written.
			inMemorylogger.log(Level.SEVERE,"Exception in method addTechnicianEvent",e);
		}
		finally{
			// Closes the last connection and dataset assigned.
			if(conn != null) {
				try {
					conn.close();
				} catch(SQLException e) {
					inMemorylogger.log(Level.SEVERE,"Exception while closing connection" ,e);
				}
			}
			if(ds != null) {
				try {
					ds.close();
				}
				catch (SQLException e) {
					inMemorylogger.log(Level.SEVERE,"Exception while closing dataset" ,e);
				}
			}
		}
		
	}
	
	//When technician is deleted, delete the details from the in-memory storage related to technician
	public static void deleteTechnicianEvent(Long techID) {
		// Clears the technician's 'SW' hash first, then 'SUM', then 'RES', before dropping the ID
		// from the cached sets.
		removeTechnicianMappings(techID);
		delTechnicianSummary(techID);
		removeTechnicianResourceMappings(techID);
		// The set is read outside any try, so a null entry makes the method throw.
		HashSet<Long> technicianswithAllManagedComputers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("technicianswithAllManagedComputers", 2);
		// Removal happens only when the ID is present, but the set is written back either way.
		if(technicianswithAllManagedComputers.contains(techID)) {
			technicianswithAllManagedComputers.remove(techID);
		}
		// Puts the updated set back into the cache.
		ApiFactoryProvider.getCacheAccessAPI().putCache("technicianswithAllManagedComputers", technicianswithAllManagedComputers, 2);
		// InvUsers is updated last, so a failure earlier leaves the technician listed.
		HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
		invUsers.remove(techID);
		// Writes the reduced set back to the cache.
		ApiFactoryProvider.getCacheAccessAPI().putCache("InvUsers",invUsers,2);
		inMemorylogger.log(Level.INFO,"Successfully deleted all details for the techID: "+techID);
	}
	
	/**
	 * Drops a technician's per-technician Redis state and records the ID in
	 * technicianswithAllManagedComputers when the event flag is "1". The ID stays in InvUsers.
	 */
	public static void updateTechnicianWithAllManagedComputers(Long technicianID) {
			// Same flag check as the other event methods.
			String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
			if(isEventSummary != null && isEventSummary.equals("1")) { 
				// 'SW', 'SUM' and 'RES' are cleared in the same order as in deleteTechnicianEvent.
				removeTechnicianMappings(technicianID);
				delTechnicianSummary(technicianID);
				removeTechnicianResourceMappings(technicianID);
				// A null set here throws out of the method, since there is no try.
				HashSet<Long> technicianswithAllManagedComputers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("technicianswithAllManagedComputers", 2);
				// Being a set, adding an existing ID changes nothing.
				technicianswithAllManagedComputers.add(technicianID);
				ApiFactoryProvider.getCacheAccessAPI().putCache("technicianswithAllManagedComputers", technicianswithAllManagedComputers, 2);
				inMemorylogger.log(Level.INFO,"Successfully updated all details for the techID: "+technicianID);
			}
			else {
				inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
			}
	}
	
	//To remove all technician software mapping details from in-memory
	public static void removeTechnicianMappings(Long technicianID) {
		// Deletes each field of the technician's 'SW' hash one by one, logging any failure instead
		// of throwing.
		try {
			// A null field set throws into the catch.
			Set<String> fields = ApiFactoryProvider.getRedisHashMap().keySet("SW"+technicianID.toString(),2);
			for(String fieldName:fields) {
				ApiFactoryProvider.getRedisHashMap().remove("SW"+technicianID.toString(), fieldName,2);
			}
			inMemorylogger.log(Level.INFO,"Removed technician software mapping for techID: "+technicianID);
		}
		catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception while removing redis data",e);
		}
	}
	
	public static void removeLicenseMappings() {//To remove all license mapping details from in-memory
		try {
			// Every field of 'LIC' is removed, leaving the hash empty for the rebuild in
			// firstTimeTechSW.
			Set<String> fields = ApiFactoryProvider.getRedisHashMap().keySet("LIC",2);
			for(String fieldName:fields) {
				ApiFactoryProvider.getRedisHashMap().remove("LIC",fieldName,2);
			}
			inMemorylogger.log(Level.INFO,"Removed License Mapping data from redis");
		}
		catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception while removing redis data",e);
		}
	}
	
	/**
	 * Returns the field names of the technician's 'RES' hash, which are resource IDs held as
	 * Strings, or null after a failure.
	 */
	public static Set getResourcesFromRedis(Long technicianID) {
		Set<String> fields;//To get all resources mapped to a particular Technician, In case of calculating diff for resources
		try {
			// The key is "RES" followed by the technician ID.
			fields = ApiFactoryProvider.getRedisHashMap().keySet("RES"+technicianID.toString(),2);
			inMemorylogger.log(Level.INFO,"Returning all resources for the techID: "+technicianID);
			return fields;
		}
		catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception while removing redis data",e);
		}
		// Callers get null after any Redis failure.
		return null;
	}
	
	/**
	 * Returns how many software fields the technician's 'SW' hash holds, counting entries whose
	 * install count is zero. Returns null after a failure.
	 */
	public static Integer getSoftwareIdCount(Long technicianID) {
		Set<String> fields;//To get the count of software mapped to a particular Technician
		try {
			// The size of the key set is the number of software entries.
			fields = ApiFactoryProvider.getRedisHashMap().keySet("SW"+technicianID.toString(),2);
			inMemorylogger.log(Level.INFO,"Returning software mapped in redis count for technicianId : "+technicianID);
			// A null key set throws here, and null is returned instead.
			return fields.size();
		}
		catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception while removing redis data",e);
		}
		return null;
	}
	
	/**
	 * Returns the software IDs that currently have a 'LIC' entry, as Strings, or null after a
	 * failure.
	 */
	public static Set getLicensedSoftwaresFromRedis() {
		Set<String> fields;//To get all software ids having licenses
		try {
			// One shared hash for all technicians.
			fields = ApiFactoryProvider.getRedisHashMap().keySet("LIC",2);
			inMemorylogger.log(Level.INFO,"Returning all software ids with licenses ");
			return fields;
		}
		catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception while removing redis data",e);
		}
		// Callers such as updateLicenseStatus then throw on the null and log it.
		return null;
	}
		
	//Adding admin entry to in-memory storage by generating inv summary table and getting the data from table initially
	public static void addAdminEntry() throws Exception {
		// Regenerates the customer's inventory summary table with one of two generators, then
		// reloads the admin's 'SUM' from it. Generation errors propagate to the caller.
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		// The optimized generator is used only when the parameter parses as true.
		if(Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW")))
		{
			InvSummaryGeneration.newInstance().generateAdminSummaryAndCounts(customerID,-1L);
		} 
		else {
			CustomerInvSummaryGenerator.getInstance().generateCustomerInventorySummary(customerID);
		}
		// The reload must come after generation so the admin summary reflects the new table.
		getAdminSummaryFromTable();
	}
	
//	Diff list calls when event based summary is enabled
	public static <T extends Runnable & Serializable>void addTechnicianEventToDiffList(Long technicianID) {
		// Queues technician addition when the event flag is "1". Otherwise it only logs.
		String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
		if(isEventSummary != null && isEventSummary.equals("1")) {  
			// Each queued command is a single-entry map keyed by its creation time.
			HashMap<Long,Runnable> command = new HashMap<Long,Runnable>();
			// The millisecond timestamp is the sort key that invokeDiffEvents replays by.
			Long currTime=System.currentTimeMillis();
			// The intersection cast makes the lambda serializable as well as runnable; the other
			// queue methods cast to Runnable only.
			command.put(currTime, (Runnable & Serializable) () ->addTechnicianEvent(technicianID));
			// The map is handed to the inventory data queue with false as the first argument, the
			// same call used by every queuing method here.
			InvDataPopulatorUtil.addToInvDataQ(false, command);
			inMemorylogger.log(Level.INFO,"Added new Technician addition event, techId: "+technicianID+" at "+currTime);
		}
		else {
			inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
		}
	}
	
	/**
	 * Queues technician deletion as a timestamped Runnable when the flag is "1".
	 */
	public static void deleteTechnicianEventToDiffList(Long technicianID) {
		String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
		if(isEventSummary != null && isEventSummary.equals("1")) {
			HashMap<Long,Runnable> command = new HashMap<Long,Runnable>();
			Long currTime=System.currentTimeMillis();
			// The actual removal runs later when the queue replays the map.
			command.put(currTime, (Runnable)() ->deleteTechnicianEvent(technicianID));	
			InvDataPopulatorUtil.addToInvDataQ(false, command);
			inMemorylogger.log(Level.INFO,"Added new Technician deletion event, techId: "+technicianID+" at "+currTime);
		}
		else {
			inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
		}
	}
	
	/**
	 * Queues a software type change for the given IDs; the list reference is captured, not copied.
	 */
	public static void updateSWTypeEventToDiffList(List softwareIds, Boolean isCommercial) {
		String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
		if(isEventSummary != null && isEventSummary.equals("1")) { 
			HashMap<Long,Runnable> command = new HashMap<Long,Runnable>();
			Long currTime=System.currentTimeMillis();
			// Replayed later by invokeDiffEvents through updateSWTypeForTechSWMapping.
			command.put(currTime, (Runnable)() -> updateSWTypeForTechSWMapping(softwareIds, isCommercial));
			InvDataPopulatorUtil.addToInvDataQ(false, command);
			inMemorylogger.log(Level.INFO,"SW Type Update. Set to Commercial: "+isCommercial+" at "+currTime);
		}
		else {
			inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
		}
	}
	
	/**
	 * Queues a prohibition flag change for the given software IDs.
	 */
	public static void updateSWAccessTypeFromUIEventToDiffList(List softwareIds, int accessType) {//This is to update access type for technician mapped to a given software id
		String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
		if(isEventSummary != null && isEventSummary.equals("1")) {  
			HashMap<Long,Runnable> command = new HashMap<Long,Runnable>();
			Long currTime=System.currentTimeMillis();
			// The access type is captured by value in the lambda.
			command.put(currTime, (Runnable) () -> updateSWAccessTypeForTechSWMapping(softwareIds, accessType));
			InvDataPopulatorUtil.addToInvDataQ(false, command);
			inMemorylogger.log(Level.INFO,"SW Type Update. Set to Access Type: "+accessType+" at "+currTime);
		}	
		else {
			inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
		}
	}
	
	/**
	 * Queues a license status change for one software ID.
	 */
	public static void updateLicenseStatusEventToDiffList(Long softwareId, int compliance_status, Boolean isExpired) {
		String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
		if(isEventSummary != null && isEventSummary.equals("1")) { 
			HashMap<Long,Runnable> command = new HashMap<Long,Runnable>();
			Long currTime=System.currentTimeMillis();
			// Replayed through updateLicenseStatus, which adds to 'LIC' if needed.
			command.put(currTime, (Runnable) () ->updateLicenseStatus(softwareId,compliance_status,isExpired));
			InvDataPopulatorUtil.addToInvDataQ(false, command);
			inMemorylogger.log(Level.INFO,"SW License Update at "+currTime);
		}
		else {
			inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
		}	
	}
	
	/**
	 * Queues the removal of a license's counts and its 'LIC' entry.
	 */
	public static void deleteLicenseStatusEventToDiffList(Long softwareId, int compliance_status, Boolean isExpired) {
		String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
		if(isEventSummary != null && isEventSummary.equals("1")) {
			HashMap<Long,Runnable> command = new HashMap<Long,Runnable>();
			Long currTime=System.currentTimeMillis();
			// Replayed through deleteLicenseStatus.
			command.put(currTime, (Runnable) () ->deleteLicenseStatus(softwareId,compliance_status,isExpired));
			InvDataPopulatorUtil.addToInvDataQ(false, command);
			inMemorylogger.log(Level.INFO,"SW License Delete at "+currTime+" for Software id"+softwareId);
		}
		else {
			inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
		}
			
	}
	
	/**
	 * Queues a resource addition for the listed resource IDs.
	 */
	public static void updateComputersAddedEventToDiffList(List resourceIds) {
		String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
		if(isEventSummary != null && isEventSummary.equals("1")) {
			HashMap<Long,Runnable> command = new HashMap<Long,Runnable>();
			Long currTime=System.currentTimeMillis();
			// Replayed through computersAddedEvent, which reads the latest scan statuses when it
			// runs.
			command.put(currTime, (Runnable) ()->computersAddedEvent(resourceIds));
			InvDataPopulatorUtil.addToInvDataQ(false, command);
			inMemorylogger.log(Level.INFO,"Resource Addition at "+currTime);
		}
		else {
			inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
		}
	}
	
	/**
	 * Queues a resource deletion for the listed resource IDs.
	 */
	public static void updateComputersDeletedEventToDiffList(List resourceIds) {
		String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
		if(isEventSummary != null && isEventSummary.equals("1")) {
			HashMap<Long,Runnable> command = new HashMap<Long,Runnable>();
			Long currTime=System.currentTimeMillis();
			// Replayed through computersDeletedEvent.
			command.put(currTime, (Runnable) ()->computersDeletedEvent(resourceIds));
			InvDataPopulatorUtil.addToInvDataQ(false, command);
			inMemorylogger.log(Level.INFO,"Resource Deletion at "+currTime);
		}
		else {
			inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
		}
	}
	
	/**
	 * Replays the queued commands under the "command" property in ascending timestamp order, then
	 * clears the map. On failure it requests the one-time rebuild task instead.
	 */
	public static void invokeDiffEvents(Properties properties) {
		try {
			// A missing "command" entry gives null and throws into the catch, which triggers the
			// rebuild.
			HashMap<Long,Runnable> commands = (HashMap<Long,Runnable>)properties.get("command");
			// Copies the timestamps into a list so they can be sorted.
			List<Long> timeOrderedEvents = new ArrayList<Long>(commands.keySet());
			// Ascending order replays older events first. For example, keys 1700 and 1500 run 1500
			// first.
			Collections.sort(timeOrderedEvents);
			for(int index=0;index<timeOrderedEvents.size();index++) {
				Long cmd = timeOrderedEvents.get(index);
				inMemorylogger.log(Level.INFO,cmd+" : "+commands.get(cmd).toString());
				// Most of the queued methods catch their own exceptions, so one failing command
				// usually does not stop the others.
				commands.get(cmd).run();
				inMemorylogger.log(Level.INFO,"Triggered event marked with timestamp: "+cmd);
			}
			// Cleared after a full replay so the same map is not run twice; a failure skips the
			// clear.
			commands.clear();
		}
		catch(Exception e) {
			// Any exception that escapes a command reaches here.
			inMemorylogger.log(Level.INFO,"Caught Exception while invoking DiffEvents: ",e);
			Properties props = new Properties();
			// The task is requested with operationType 6139, the same value
			// getStringFromRedisStorage sends when it finds a negative count.
			props.put("operationType",6139);
			inMemorylogger.log(Level.INFO,"Calling the one time action for event based summary!");
			try {
				// A failure to schedule is only logged.
				InvUtil.executeAsAsynTask(props);
			}
			catch(Exception ex) {
				inMemorylogger.log(Level.INFO,"Exception while calling the one time action for event based summary!",ex);
			}
		}
			
	}
	
	/**
	 * Times a full replay of the queued events and logs the elapsed milliseconds.
	 */
	public static void SyncData(Properties props) {
		inMemorylogger.log(Level.INFO,"Syncing UI Events data");
		long startTime=System.currentTimeMillis();
		// All work and error handling happens in invokeDiffEvents.
		invokeDiffEvents(props);
		long endTime=System.currentTimeMillis();
		inMemorylogger.log(Level.INFO,"Total time for diff events updation: "+(endTime-startTime));
	}
	
	/**
	 * Regenerates OS summaries after a scan status change: customer-wide for users managing all
	 * computers, or a fresh per-technician table for everyone else.
	 */
	public static void generateTechnicianOSSummary(Long techID) {
		try {
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			// Users managing all computers share the customer-wide summary, so there is no
			// per-technician table to rebuild.
			Boolean isAdmin = DMUserHandler.isUserManagingAllComputers(techID);
			if(isAdmin) {
				// The customer is passed as a single-element array.
				InvSummaryGeneration.newInstance().generateCompleteOSSummary(new Long[] {customerID});				
			} else {
				// The technician's old rows are deleted first so the regeneration does not mix old
				// and new rows.
				Criteria criteria = new Criteria(Column.getColumn("InvTechCompleteOSSummary", "TECH_ID"), techID, QueryConstants.EQUAL);
				// Delete and regenerate are separate calls; a failure between them leaves the
				// technician with no OS summary rows.
				DataAccess.delete("InvTechCompleteOSSummary", criteria);
				SyMLogger.info(logger, sourceClass, "updateTechSWMappings", "Deleted complete OS Summary table for technician..");
				// The regeneration takes the technician and customer as single-element arrays.
				InvSummaryGeneration.newInstance().generateInvTechCompleteOSSummary(new Long[]{techID}, new Long[]{customerID});
			}
		}
		catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception in generateTechnicianOSSummary ",e);
		}
	}
	
	/**
	 * Subtracts the installations on deleted resources from each technician's 'SW' counts while
	 * the inv-data queue is paused. The scan counts in the summary are not touched here.
	 */
	public static void setDeletionofMC(List resourceIds ) {
		Connection conn=null;
		DataSet ds=null;
		try{
			// Nothing is suspended when the flag is off.
			String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
			if(isEventSummary != null && isEventSummary.equals("1")) { 
				// The queue is paused before any Redis read, so scan updates cannot change the
				// same counts mid-way.
				suspendInventoryScanQueue();
				inMemorylogger.log(Level.INFO,"Suspending Inv-Data Queue to ensure data consistency...");
				// Each inventory user is processed in turn.
				HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
				Iterator itr = invUsers.iterator();
				while(itr.hasNext()) {
					Long techID = Long.parseLong(itr.next().toString());
					// A null summary skips the technician.
					String techSummaryValue = getStringFromRedisStorage(techID);
					if(techSummaryValue!=null) {
						String[] result = techSummaryValue.split("\\*");
						int softwareCnt=Integer.parseInt(result[4]);
						int scanSuccessCnt=Integer.parseInt(result[1]);
						int scanFailedCnt=Integer.parseInt(result[2]);
						int scanNotDoneCnt=Integer.parseInt(result[3]);
						int commercialSWCnt=Integer.parseInt(result[5]);
						int nonCommercialSWCnt=Integer.parseInt(result[6]);
						int prohibitedSWCnt=Integer.parseInt(result[7]);
						int underLicensedCnt=Integer.parseInt(result[8]);
						int overLicensedCnt=Integer.parseInt(result[9]);
						int inComplianceCnt=Integer.parseInt(result[10]);;
						int licenseExpiredCnt=Integer.parseInt(result[11]);;
						int total_sw_installations=Integer.parseInt(result[12]);
						// Resource IDs as stored in 'RES'.
						Set<Long> currTechResourceIDs = getResourcesFromRedis(techID);
						// The name refers to the same list object as resourceIds.
						List applicableResourceIds = resourceIds;
						applicableResourceIds.retainAll(currTechResourceIDs);
						// Technicians with none of the deleted resources are only logged.
						if(applicableResourceIds.size()>0) {
							RelationalAPI relapi = RelationalAPI.getInstance();
							// Per software, counts how many of the applicable resources have it
							// installed, with no managed-status filter.
							SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW")); // Table name
							query.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
							query.addSelectColumn(new Column("InvSW", "SOFTWARE_ID"));
							// Read as column index 2 below.
							query.addSelectColumn(new Column("InvSWInstalled", "COMPUTER_ID").count());
							// The resources are passed as an IN array.
							Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"),applicableResourceIds.toArray(),QueryConstants.IN);
							ArrayList groupList = new ArrayList();
							groupList.add(new Column("InvSW", "SOFTWARE_ID"));
							GroupByClause groupBy = new GroupByClause(groupList);
							query.setGroupByClause(groupBy);
							Column column=new Column("InvSW", "SOFTWARE_ID");
							SortColumn sortCol = new SortColumn(column, true);
							query.addSortColumn(sortCol);
							query.setCriteria(criteria);
							conn = relapi.getConnection();
							ds = relapi.executeQuery(query, conn);
							// Only software already in the technician's 'SW' hash is adjusted.
							while(ds.next()) {
								// Keyed by software ID.
								String existingSwDetails = ApiFactoryProvider.getRedisHashMap().get("SW"+techID.toString(),ds.getValue("SOFTWARE_ID").toString(),2);
								if(existingSwDetails!=null) {
									String[] existSWArray = existingSwDetails.split("\\*");
									int installedCnt = Integer.parseInt(existSWArray[0]);
									int currSWType = Integer.parseInt(existSWArray[1]);
									int isUsageProhibited = Integer.parseInt(existSWArray[2]);
									// Install count minus the number of deleted resources that had
									// it. For example, "3*1*1" with two such resources becomes
									// "1*1*1".
									installedCnt=installedCnt-(int) ds.getValue(2);
									// Reaching zero or less lowers the software count by one, so
									// "3*1*1" with three such resources gives "0*1*1" and
									// softwareCnt minus one.
									if(installedCnt<=0) {
										softwareCnt=softwareCnt-1;
									}
									ArrayList<Integer> swDetails = new ArrayList<Integer>();
									swDetails.add(installedCnt);
									swDetails.add(currSWType);
									swDetails.add(isUsageProhibited);
									// The type and flag are kept; only the count changes.
									ApiFactoryProvider.getRedisHashMap().put("SW"+techID.toString(), ds.getValue("SOFTWARE_ID").toString(),getRedisString(swDetails),2);
								}
							}	
							// Rebuilt with the new software count and the other fields carried
							// over.
							ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
							summaryColumns.add(scanSuccessCnt+scanFailedCnt+scanNotDoneCnt);
							summaryColumns.add(scanSuccessCnt);
							summaryColumns.add(scanFailedCnt);
							summaryColumns.add(scanNotDoneCnt);
							summaryColumns.add(softwareCnt);
							summaryColumns.add(commercialSWCnt);
							summaryColumns.add(nonCommercialSWCnt);
							summaryColumns.add(prohibitedSWCnt);
							summaryColumns.add(underLicensedCnt);
							summaryColumns.add(overLicensedCnt);
							summaryColumns.add(inComplianceCnt);
							summaryColumns.add(licenseExpiredCnt);
							summaryColumns.add(total_sw_installations);
							setTechnicianSummary(getRedisString(summaryColumns),techID);
						}
						else {
							inMemorylogger.log(Level.INFO,"No resource ids for deletion...");
						}
					}
				}
				// Resumed only after every technician has been processed.
				resumeInventoryScanQueue();
				inMemorylogger.log(Level.INFO,"Resuming Inv-Data Queue after completion...");
			}
			else {
				inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
			}
		}
		catch(Exception e) {
			// The log line reports the failure.
			inMemorylogger.log(Level.INFO,"Exception while fetching data for Deletion of Resources... ",e);
			// The queue is resumed on the failure path as well, so a failed update does not leave
			// scans paused.
			resumeInventoryScanQueue();
			inMemorylogger.log(Level.INFO,"Resuming Inv-Data Queue after exception...");
		}
		finally{
			// Closes the last connection and dataset assigned.
			if(conn != null) {
				try {
					conn.close();
				} catch(SQLException e) {
					inMemorylogger.log(Level.SEVERE,"Exception while closing connection" ,e);
				}
			}
			if(ds != null) {
				try {
					ds.close();
				}
				catch (SQLException e) {
					inMemorylogger.log(Level.SEVERE,"Exception while closing dataset" ,e);
				}
			}
		}
	}
	
	/**
	 * Adds the installations on newly added resources to each technician's 'SW' counts while the
	 * inv-data queue is paused. Software not yet in a technician's 'SW' hash is not created here.
	 */
	public static void setAdditionofMC(List resourceIds) {
		Connection conn=null;
		DataSet ds=null;
		try{
			String isEventSummary=(String)ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
			if(isEventSummary != null && isEventSummary.equals("1")) { 
				// Paused for the same reason as in setDeletionofMC.
				suspendInventoryScanQueue();
				inMemorylogger.log(Level.INFO,"Suspending Inv-Data Queue to ensure data consistency...");
				HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
				Iterator itr = invUsers.iterator();
				while(itr.hasNext()) {
					Long techID = Long.parseLong(itr.next().toString());
					String techSummaryValue = getStringFromRedisStorage(techID);
					if(techSummaryValue!=null) {
						// Only resources already mapped in 'RES' are considered.
						Set<Long> currTechResourceIDs = getResourcesFromRedis(techID);
						List applicableResourceIds = resourceIds;
						applicableResourceIds.retainAll(currTechResourceIDs);
						// Technicians with no matching resources are skipped without a log line.
						if(applicableResourceIds.size()>0) {
							String[] result = techSummaryValue.split("\\*");
							int softwareCnt=Integer.parseInt(result[4]);
							int scanSuccessCnt=Integer.parseInt(result[1]);
							int scanFailedCnt=Integer.parseInt(result[2]);
							int scanNotDoneCnt=Integer.parseInt(result[3]);
							int commercialSWCnt=Integer.parseInt(result[5]);
							int nonCommercialSWCnt=Integer.parseInt(result[6]);
							int prohibitedSWCnt=Integer.parseInt(result[7]);
							int underLicensedCnt=Integer.parseInt(result[8]);
							int overLicensedCnt=Integer.parseInt(result[9]);
							int inComplianceCnt=Integer.parseInt(result[10]);;
							int licenseExpiredCnt=Integer.parseInt(result[11]);;
							int total_sw_installations=Integer.parseInt(result[12]);
							RelationalAPI relapi = RelationalAPI.getInstance();
							SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW")); // Table name
							query.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
							query.addSelectColumn(new Column("InvSW", "SOFTWARE_ID"));
							query.addSelectColumn(new Column("InvSWInstalled", "COMPUTER_ID").count());
							Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"),applicableResourceIds.toArray(),QueryConstants.IN);
							ArrayList groupList = new ArrayList();
							groupList.add(new Column("InvSW", "SOFTWARE_ID"));
							GroupByClause groupBy = new GroupByClause(groupList);
							query.setGroupByClause(groupBy);
							Column column=new Column("InvSW", "SOFTWARE_ID");
							SortColumn sortCol = new SortColumn(column, true);
							query.addSortColumn(sortCol);
							query.setCriteria(criteria);
							conn = relapi.getConnection();
							ds = relapi.executeQuery(query, conn);
							// Per-software installation counts for the applicable resources.
							while(ds.next()) {
								String existingSwDetails = ApiFactoryProvider.getRedisHashMap().get("SW"+techID.toString(),ds.getValue("SOFTWARE_ID").toString(),2);
								// Marks software whose count was zero or less before this
								// addition.
								Boolean flag = false;
								if(existingSwDetails!=null) {
									String[] existSWArray = existingSwDetails.split("\\*");
									int installedCnt = Integer.parseInt(existSWArray[0]);
									int currSWType = Integer.parseInt(existSWArray[1]);
									int isUsageProhibited = Integer.parseInt(existSWArray[2]);
									// Such software did not count toward softwareCnt before this
									// call.
									if(installedCnt<=0) {
										flag = true;
									}
									// Adds the number of new resources that have the software
									// installed.
									installedCnt=installedCnt+(int) ds.getValue(2);
									// Going from zero or less to positive counts the software
									// again. For example, "0*2*1" plus 2 gives "2*2*1" and
									// softwareCnt plus one.
									if(installedCnt >0 && flag) {
										softwareCnt=softwareCnt+1;
									}
									ArrayList<Integer> swDetails = new ArrayList<Integer>();
									swDetails.add(installedCnt);
									swDetails.add(currSWType);
									swDetails.add(isUsageProhibited);
									ApiFactoryProvider.getRedisHashMap().put("SW"+techID.toString(), ds.getValue("SOFTWARE_ID").toString(),getRedisString(swDetails),2);
								}
							}	
							ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
							summaryColumns.add(scanSuccessCnt+scanFailedCnt+scanNotDoneCnt);
							summaryColumns.add(scanSuccessCnt);
							summaryColumns.add(scanFailedCnt);
							summaryColumns.add(scanNotDoneCnt);
							summaryColumns.add(softwareCnt);
							summaryColumns.add(commercialSWCnt);
							summaryColumns.add(nonCommercialSWCnt);
							summaryColumns.add(prohibitedSWCnt);
							summaryColumns.add(underLicensedCnt);
							summaryColumns.add(overLicensedCnt);
							summaryColumns.add(inComplianceCnt);
							summaryColumns.add(licenseExpiredCnt);
							summaryColumns.add(total_sw_installations);
							setTechnicianSummary(getRedisString(summaryColumns),techID);
						}
					}
				}
				// Resumed after all technicians are processed.
				resumeInventoryScanQueue();
				inMemorylogger.log(Level.INFO,"Resuming Inv-Data Queue after completion...");
			}
			else {
				inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
			}
		}
		catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception while fetching data for Deletion of Resources... ",e);
			// Also resumed on the failure path.
			resumeInventoryScanQueue();
			inMemorylogger.log(Level.INFO,"Resuming Inv-Data Queue after exception...");
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch(SQLException e) {
					inMemorylogger.log(Level.SEVERE,"Exception while closing connection" ,e);
				}
			}
			if(ds != null) {
				try {
					ds.close();
				}
				catch (SQLException e) {
					inMemorylogger.log(Level.SEVERE,"Exception while closing dataset" ,e);
				}
			}
		}
	}

	
	/**
	 * Removes each deleted resource from every technician's 'RES' hash and lowers the matching
	 * scan count. Afterwards it regenerates the OS summary and the recent-software summary for
	 * every inventory user.
	 */
	public static void computersDeletedEvent(List resourceIds) {
		Connection conn=null;
		DataSet ds=null;
		try {
			// A null InvUsers entry throws into the catch.
			HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
			Iterator itr = invUsers.iterator();
			while(itr.hasNext()) {
				Long techID = Long.parseLong(itr.next().toString());
				// The technician's resource IDs as Strings; they are parsed to Long below.
				Set<Long> currTechResourceIDs = getResourcesFromRedis(techID);
				// A null summary skips the count changes but not the summary regeneration further
				// down.
				String techSummaryValue = getStringFromRedisStorage(techID);
				if(techSummaryValue!=null) {
					String[] result = techSummaryValue.split("\\*");
					int softwareCnt=Integer.parseInt(result[4]);
					int scanSuccessCnt=Integer.parseInt(result[1]);
					int scanFailedCnt=Integer.parseInt(result[2]);
					int scanNotDoneCnt=Integer.parseInt(result[3]);
					int commercialSWCnt=Integer.parseInt(result[5]);
					int nonCommercialSWCnt=Integer.parseInt(result[6]);
					int prohibitedSWCnt=Integer.parseInt(result[7]);
					int underLicensedCnt=Integer.parseInt(result[8]);
					int overLicensedCnt=Integer.parseInt(result[9]);
					int inComplianceCnt=Integer.parseInt(result[10]);
					int licenseExpiredCnt=Integer.parseInt(result[11]);
					int total_sw_installations=Integer.parseInt(result[12]);
					// Walks the technician's resources and checks each one against the deleted
					// list.
					Iterator itr1 = currTechResourceIDs.iterator();
					while(itr1.hasNext()) {
						Long currId = Long.parseLong(itr1.next().toString());
						// Matching uses List.contains with a Long, so resourceIds must hold Long
						// values for anything to be removed.
						if(resourceIds.contains(currId)) {
							// The stored status decides which bucket loses a count.
							String scanStatusString = ApiFactoryProvider.getRedisHashMap().get("RES"+techID.toString(),currId.toString(),2);
							if(scanStatusString!=null) {
								int scanStatus = Integer.parseInt(scanStatusString);
								// The 'RES' field is removed before the count changes.
								ApiFactoryProvider.getRedisHashMap().remove("RES"+techID.toString(), currId.toString(),2);
								inMemorylogger.log(Level.INFO,"Removing the following Computer: "+currId);
								// Status -1, 0 or 2 lowers the not-done, failed or success count.
								// Any other value removes the field without changing a count.
								switch(scanStatus) {
								case -1: scanNotDoneCnt=scanNotDoneCnt-1;
										 break;
								case 0: 
										scanFailedCnt=scanFailedCnt-1;
										break;
								case 2: 
										scanSuccessCnt=scanSuccessCnt-1;
										break;
								}
							}
							// Index 0 recomputed after each removal. For example, 4 successful and
							// 1 failed, after deleting a successful resource, give 3 plus 1 equals
							// 4.
							int managedComputerCnt=scanSuccessCnt+scanFailedCnt+scanNotDoneCnt;
							ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
							summaryColumns.add(managedComputerCnt);
							summaryColumns.add(scanSuccessCnt);
							summaryColumns.add(scanFailedCnt);
							summaryColumns.add(scanNotDoneCnt);
							summaryColumns.add(softwareCnt);
							summaryColumns.add(commercialSWCnt);
							summaryColumns.add(nonCommercialSWCnt);
							summaryColumns.add(prohibitedSWCnt);
							summaryColumns.add(underLicensedCnt);
							summaryColumns.add(overLicensedCnt);
							summaryColumns.add(inComplianceCnt);
							summaryColumns.add(licenseExpiredCnt);
							summaryColumns.add(total_sw_installations);
							// Written after each removed resource, so the stored summary is
							// current even if a later step fails.
							setTechnicianSummary(getRedisString(summaryColumns),techID); //setting values
						}
					}
				}
				// Updating OS summary and recent software summary when computers are deleted
				generateTechnicianOSSummary(techID);
				// The regeneration below runs for every inventory user, whether or not they held
				// any deleted resource.
				Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
				// Users managing all computers get the customer-wide recent-software summary.
				Boolean isAdmin = DMUserHandler.isUserManagingAllComputers(techID);
				// Chooses between the customer-wide and per-technician summaries.
				if(isAdmin) {
					if (Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW"))) {
						InvSummaryGeneration.newInstance().generateRecentSoftwareSummary(new Long[] {customerID});
					}
					else {
						InvSummaryGenerator.generateRecentSWSummary(customerID);
					}
				} else {
					if (Boolean.parseBoolean(InvDBUtil.getInvParameter("USE_OPTIMIZED_SUMMARY_GEN_FLOW"))) {
						InvSummaryGeneration.newInstance().generateRecentSoftwareSummary(new Long[] {techID}, new Long[] {customerID});
					}
					else {
						InvSummaryGenerator.generateRecentSWSummary(customerID,techID);
					}
				}
			}
			inMemorylogger.log(Level.INFO,"Successfully Completed deleting computers");
		}
		catch(Exception e) {
			// The exception is not attached to this log line.
			inMemorylogger.log(Level.INFO,"Exception while deleting computers");
		}
		finally{
			if(conn != null) {
				try {
					conn.close();
				} catch(SQLException e) {
					inMemorylogger.log(Level.SEVERE,"Exception while closing connection" ,e);
				}
			}
			if(ds != null) {
				try {
					ds.close();
				}
				catch (SQLException e) {
					inMemorylogger.log(Level.SEVERE,"Exception while closing dataset" ,e);
				}
			}
		}
	}
	
	/**
	 * Adds resources to the technicians that hold the Inventory_Read role for them, using each
	 * resource's latest scan status from the database.
	 */
	public static void computersAddedEvent(List resourceIds) {
		//get latest status of resources
		HashMap<Long,Integer> resourceAuditData = new HashMap<Long,Integer>();
		// Only users with the Inventory_Read role are looked up for each resource.
		List aaaRoleNameList = new ArrayList();
		aaaRoleNameList.add("Inventory_Read");
		try {
			// Reads the current status of every resource in the list in one query.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvClientScanStatus"));
			Criteria criteria1 = new Criteria(Column.getColumn("InvClientScanStatus","RESOURCE_ID"),resourceIds.toArray(),QueryConstants.IN);
			selectQuery.addSelectColumn(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("InvClientScanStatus", "SCAN_STATUS"));
			selectQuery.setCriteria(criteria1);
			DataObject ComputerAudits = SyMUtil.getPersistence().get(selectQuery);
			Iterator it = ComputerAudits.getRows("InvClientScanStatus");
			while(it.hasNext()) {
				Row r = (Row) it.next();
				// SCAN_STATUS is unboxed, so a null column throws into the catch.
				int scanStatus = (int) r.get("SCAN_STATUS");
				resourceAuditData.put(Long.parseLong(r.get("RESOURCE_ID").toString()),scanStatus);
			}
			// Each resource is handled separately, then each user mapped to it.
			for (int index=0; index<resourceIds.size(); index++) {
				// Users are found per resource through the role list, with true as the third
				// argument.
				List<Long> techIDs=SoMUserHandler.getUsersForResourceID(Long.parseLong(resourceIds.get(index).toString()), aaaRoleNameList, true);
				for(int subIndex=0; subIndex< techIDs.size(); subIndex++) {
					// Users without a 'SUM' entry are skipped.
					String techSummaryValue = getStringFromRedisStorage(techIDs.get(subIndex));
					if(techSummaryValue!=null) {
						inMemorylogger.log(Level.INFO,"Current Tech Id: "+techIDs.get(subIndex));
						String[] result = techSummaryValue.split("\\*");
						int softwareCnt=Integer.parseInt(result[4]);
						int scanSuccessCnt=Integer.parseInt(result[1]);
						int scanFailedCnt=Integer.parseInt(result[2]);
						int scanNotDoneCnt=Integer.parseInt(result[3]);
						int commercialSWCnt=Integer.parseInt(result[5]);
						int nonCommercialSWCnt=Integer.parseInt(result[6]);
						int prohibitedSWCnt=Integer.parseInt(result[7]);
						int underLicensedCnt=Integer.parseInt(result[8]);
						int overLicensedCnt=Integer.parseInt(result[9]);
						int inComplianceCnt=Integer.parseInt(result[10]);;
						int licenseExpiredCnt=Integer.parseInt(result[11]);;
						int total_sw_installations=Integer.parseInt(result[12]);
						// The pre-event total, which is carried into index 0.
						int managedComputerCnt=scanSuccessCnt+scanFailedCnt+scanNotDoneCnt;
						Long currResourceId = Long.parseLong(resourceIds.get(index).toString());
						// The 'RES' hash decides whether this is a known resource or a new one.
						Boolean flag = ApiFactoryProvider.getRedisHashMap().containsKey("RES"+techIDs.get(subIndex).toString(), currResourceId.toString(),2);
						if(flag) {//if current audit-resource exists in redis, set resource to latest value
							// A known resource is set to its latest status from the database.
							ApiFactoryProvider.getRedisHashMap().put("RES"+techIDs.get(subIndex).toString(),currResourceId.toString(),resourceAuditData.get(currResourceId).toString(),2);
							inMemorylogger.log(Level.INFO,"Resource already exists in mapping "+currResourceId.toString());
							// The new status 0, 2 or -1 adds one to its bucket.
							switch(resourceAuditData.get(currResourceId)) {
								case -1: scanNotDoneCnt=scanNotDoneCnt+1;
										break;
								case 0: scanFailedCnt=scanFailedCnt+1;
										break;
								case 2: scanSuccessCnt=scanSuccessCnt+1;
										break;
							}
						}
						else { //if not add the resource in redis with value as -1 which is mostly a newly added resource
							// A resource not yet in 'RES' is stored as -1, which counts as not
							// scanned.
							ApiFactoryProvider.getRedisHashMap().put("RES"+techIDs.get(subIndex).toString(),currResourceId.toString(),String.valueOf(-1),2);
							// The new resource counts as not scanned.
							scanNotDoneCnt=scanNotDoneCnt+1;
							// The managed total grows with it, so index 0 includes the new
							// resource.
							managedComputerCnt=managedComputerCnt+1;
							inMemorylogger.log(Level.INFO,"New Resource added in mapping "+currResourceId.toString());
						}
						// Summary written in the standard order.
						ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
						summaryColumns.add(managedComputerCnt);
						summaryColumns.add(scanSuccessCnt);
						summaryColumns.add(scanFailedCnt);
						summaryColumns.add(scanNotDoneCnt);
						summaryColumns.add(softwareCnt);
						summaryColumns.add(commercialSWCnt);
						summaryColumns.add(nonCommercialSWCnt);
						summaryColumns.add(prohibitedSWCnt);
						summaryColumns.add(underLicensedCnt);
						summaryColumns.add(overLicensedCnt);
						summaryColumns.add(inComplianceCnt);
						summaryColumns.add(licenseExpiredCnt);
						summaryColumns.add(total_sw_installations);
						setTechnicianSummary(getRedisString(summaryColumns),techIDs.get(subIndex));
					}
				}
			}
			inMemorylogger.log(Level.INFO,"Successfully Completed adding computers");
		}
		catch(Exception e) {
			// Failures are logged at FINEST, below the level of the other messages in this class.
			inMemorylogger.log(Level.FINEST,"Exception while computer addition",e);
		}
	}
	
	/**
	 * Writes a summary of thirteen zeros for every user with the Inventory_Read role who is not in
	 * All_Managed_Computer, so later add events have a summary to build on.
	 */
	public static void setInitialValuesToZero() {//Setting the initial Technician summary values to zero; so that when a resource is added, it does not have issue with previous data.
		try {
			// IDs of every user with the Inventory_Read role.
			List<Long> invUsers = DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read");
			// Users with the All_Managed_Computer role are excluded from the reset.
			ArrayList adminList = DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
			// Removes those users from the list returned above.
			invUsers.removeAll(adminList);
			// One write per remaining user.
			for(Long techID:invUsers) {
				ArrayList<Integer> summaryColumns = new ArrayList<Integer>();
				summaryColumns.add(0);
				summaryColumns.add(0);
				summaryColumns.add(0);
				summaryColumns.add(0);
				summaryColumns.add(0);
				summaryColumns.add(0);
				summaryColumns.add(0);
				summaryColumns.add(0);
				summaryColumns.add(0);
				summaryColumns.add(0);
				summaryColumns.add(0);
				summaryColumns.add(0);
				summaryColumns.add(0);
				// Overwrites any existing summary for these users.
				setTechnicianSummary(getRedisString(summaryColumns),techID);
			}
		} catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception in setting initial values to zero! ",e);
		}
	}
	
	/**
	 * Pauses the "inv-data" queue so scan updates wait while counts are adjusted; failures are
	 * printed, not thrown.
	 */
	public static void suspendInventoryScanQueue() {
		inMemorylogger.log(Level.INFO,"suspendInventoryScanQueue is initiated");
        try {
        	// The queue is looked up by name on each call.
        	DCQueue qObj = DCQueueHandler.getQueue("inv-data");
            // If suspension fails, the caller still goes on to adjust counts.
            qObj.suspendQExecution();
            inMemorylogger.log(Level.INFO,"Suspended inventory scan queue");
        }
        catch(Exception ee){
            // Printed to standard error rather than to the in-memory log.
            ee.printStackTrace();
        }
    }
	
	/**
	 * Restarts the "inv-data" queue; setDeletionofMC and setAdditionofMC call it on both the
	 * success and failure paths.
	 */
	public static void resumeInventoryScanQueue() {
		inMemorylogger.log(Level.INFO,"resumeInventoryScanQueue is initiated");
        try {
        	DCQueue qObj = DCQueueHandler.getQueue("inv-data");
            // A failure here is printed and swallowed, so the queue may stay paused.
            qObj.resumeQExecution();
            inMemorylogger.log(Level.INFO,"Resumed inventory scan queue");
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
    }
	
	/**
	 * Startup hook with no body.
	 */
	public static void startUpHandling() {
	}
	
	/**
	 * Shutdown hook that only logs.
	 */
	public static void shutDownHandling() {//Shutdown handling
		try {
			inMemorylogger.log(Level.INFO,"Entered into shutdown handling!");
		} catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception in shutdown handling! ",e);
		}
	}

	/**
	 * Joins the integers with '*' separators, for example [3,1,2] gives "3*1*2". The list must be
	 * non-empty, since deleteCharAt(-1) on an empty builder throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getRedisString(ArrayList<Integer> details) {
		StringBuilder sb = new StringBuilder();
        // Each element is unboxed, so a null element throws NullPointerException.
        for (int s : details) {
            sb.append(s);
            sb.append("*");
        }
        // Removes the trailing '*' left by the loop.
        sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	/**
	 * Returns the technician's 'SUM' string, or null when the flag is off or no summary exists.
	 * When the stored string holds a negative count or the read fails, it returns thirteen zeros
	 * instead.
	 */
	public static String getStringFromRedisStorage(Long technicianId) {		// Get technician summary from redis
		try {
			// Every updater goes through this flag check, so turning the flag off makes them all
			// no-ops.
			String isEventSummary = (String) ApiFactoryProvider.getCacheAccessAPI().getCache("eventBasedSummary",2);
			if (isEventSummary == null || !(isEventSummary.equals("1"))) {
				inMemorylogger.log(Level.INFO,"Event based summary not enabled...");
				return null;
			}
			// The key is "SUM" followed by the technician ID.
			String techSummaryValue = ApiFactoryProvider.getRedisHashMap().get("SUM"+technicianId,2);
			// A missing entry gives null, which callers treat as "skip this technician".
			if(techSummaryValue==null) {
				return null;
			}
			// The fields are integers joined by '*', so a '-' can only come from a negative count,
			// for example "5*3*-1*...".
			if(techSummaryValue.contains("-")) {
				inMemorylogger.log(Level.INFO,"Some data discrepancy.Returning summary details as zero for Technician with Id: "+technicianId);
				Properties props = new Properties();
				// Requests the same one-time task, operationType 6139, that invokeDiffEvents
				// requests after a failure.
				props.put("operationType",6139);
				inMemorylogger.log(Level.INFO,"Calling the one time action for event based summary!");
				InvUtil.executeAsAsynTask(props);
				// Callers then rebuild the summary from zeros and write it back, replacing the
				// negative value.
				return "0*0*0*0*0*0*0*0*0*0*0*0*0";
			}
			inMemorylogger.log(Level.FINE,"Returning summary details successfully for Technician with Id: "+technicianId);
			return techSummaryValue;
		}
		catch(Exception e){
			inMemorylogger.log(Level.INFO,"Exception in getStringFromRedisStorage",e);
			// A failure also returns zeros rather than null, so callers still go on to write a
			// summary.
			return "0*0*0*0*0*0*0*0*0*0*0*0*0";
		}
	}
	
	/**
	 * Writes every 'SUM', 'SW', 'RES' and 'LIC' entry, plus the set of technicians managing all
	 * computers, to the in-memory log for diagnosis. Nothing is changed.
	 */
	public static void getAllDataFromRedis() {
		try {
			// A null InvUsers entry throws into the catch, and the log then has no detail.
			HashSet<Long> invUsers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("InvUsers",2);
			for(Long techId:invUsers) {//Getting summary details for each technician from redis
				String value = ApiFactoryProvider.getRedisHashMap().get("SUM"+techId.toString(),2);
				inMemorylogger.log(Level.INFO,"TECH SUMMARY FOR TECH_ID "+techId+": "+value);
			}
			inMemorylogger.log(Level.INFO,"Details fetched for all tech summary");
			// Lists every software mapping for each technician.
			for(Long techId:invUsers) { //Getting technician-software mappings for each technician
				Set<String> fields = ApiFactoryProvider.getRedisHashMap().keySet("SW"+techId.toString(),2);
				for(String fieldName:fields) {
					String value = ApiFactoryProvider.getRedisHashMap().get("SW"+techId.toString(),fieldName,2);
					inMemorylogger.log(Level.INFO,"SWTECH MAPPING FOR TECH_ID "+techId+",SOFTWARE_ID "+fieldName+": "+value);
				}
			}
			inMemorylogger.log(Level.INFO,"Details fetched for all swidtech mappings");
			// Lists every resource status for each technician.
			for(Long techId:invUsers) {//Getting technician-resource mappings for each technician
				Set<String> fields = ApiFactoryProvider.getRedisHashMap().keySet("RES"+techId.toString(),2);
				for(String fieldName:fields) {
					String value = ApiFactoryProvider.getRedisHashMap().get("RES"+techId.toString(),fieldName,2);
					inMemorylogger.log(Level.INFO,"TECHRES MAPPING FOR TECH_ID "+techId+"RES_ID "+fieldName+" : "+value);
				}
			}			
			inMemorylogger.log(Level.INFO,"Details fetched for all techresourcemappings");
			// Read from the cache, not from Redis.
			HashSet<Long> technicianswithAllManagedComputers = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("technicianswithAllManagedComputers", 2);
			// Logged at FINEST, so it is hidden at the default INFO level.
			inMemorylogger.log(Level.FINEST,Collections.singletonList(technicianswithAllManagedComputers).toString());
			inMemorylogger.log(Level.INFO,"Details fetched for Tech Managing all computers");
			// Every license entry in the shared hash.
			Set<String> fields = ApiFactoryProvider.getRedisHashMap().keySet("LIC",2);
			for(String fieldName:fields) {
				String value = ApiFactoryProvider.getRedisHashMap().get("LIC",fieldName,2);
				inMemorylogger.log(Level.INFO,"License Details: "+value);
			}
			inMemorylogger.log(Level.INFO,"Details fetched for all license mappings");
			inMemorylogger.log(Level.INFO,"Details fetched for all the mappings");
		}
		catch(Exception e) {
			inMemorylogger.log(Level.INFO,"Exception in getAllDataFromRedis");
		}
	}
	
	/**
	 * Runs the inventory alert check for one audit, once for each recipient ID, reusing one
	 * InvAlertsHandler whose fields carry per-recipient and accumulated state. Exceptions are
	 * logged and rethrown.
	 */
	public  void generateAlerts(Long taskID, Long auditID, String strComputer, Long resID, ArrayList<Long> technicianIDs, Long custID, String loggedOnUser) throws Exception{
		String sourceMethod = "generateAlerts";
		try{
			// A single handler serves all recipients, so every field that is not reset below
			// carries over between them.
			InvAlertsHandler alertsObj = new InvAlertsHandler();
			new AlertMailGeneratorUtil(logger);
			SyMLogger.info(logger, sourceClass, sourceMethod, "Generating Inventory alerts"); 
			SyMLogger.info(logger, sourceClass, sourceMethod, "TASK_ID : "+taskID+" & AUDIT_ID : "+auditID); 
			// Read again here, independently of the caller's copy of the same flag.
			alertsObj.isNewAlertsFlow = InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW");
			// The recipients are the technicians or scoped targets chosen by the caller.
			for (int index = 0; index < technicianIDs.size(); index++) {
				Long technicianID = technicianIDs.get(index);
				// The enabled alert list is replaced for each recipient before it is checked.
				if(alertsObj.isNewAlertsFlow) {
					alertsObj.alertsEnabledList = alertsObj.getAlertsEnabledListForTarget(technicianID, custID);
				} else {
					alertsObj.alertsEnabledList = alertsObj.getAlertsEnabledList(technicianID, custID);
				}
				// Recipients with no enabled alerts are skipped entirely.
				if (alertsObj.alertsEnabledList.size() > 0) {
					// Alerts are generated for this audit with false as the seventh argument and
					// the logged-on user passed through.
					alertsObj.generateInventoryAlerts(taskID, auditID, strComputer, resID, technicianID, custID, false, loggedOnUser);
					// On the new flow, recipients are collected by channel, and the sent lists are
					// reset for the next recipient.
					if(alertsObj.isNewAlertsFlow) {
						alertsObj.alertSentEmailID=alertsObj.getAlertSentRecipients(technicianID, "EMAIL");
						alertsObj.alertSentPhoneNO=alertsObj.getAlertSentRecipients(technicianID, "SMS");
						// The SDP list is taken over from what generateInventoryAlerts collected.
						alertsObj.sdpAlertsSentList = alertsObj.sdpAlertList;
						alertsObj.alertsSentListForEmail = new ArrayList<>();
						alertsObj.alertsSentListForPhoneNO = new ArrayList<>();
					} else {
						// On the old flow, each enabled alert type is mapped to the recipient's
						// email addresses.
						ArrayList alertedEmailIDs = alertsObj.getTechnicianEmailAddress(technicianID, custID, null);
						if (alertedEmailIDs.size() > 0) {
							// The mapping is added to alertSentEmailID, which is not reset here,
							// so entries build up across recipients.
							for (Long alertType : alertsObj.alertsEnabledList) {
								alertsObj.alertSentEmailID.put(alertType, alertedEmailIDs);
							}
						}
					}
				}
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "Successfully generated inventory alerts"); 
		}catch (Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured.", ex);
			// Rethrown unchanged, so the post-population caller wraps it in its own exception.
			throw ex;
		}
	}
	
	/**
	 * Get the Notify task_id for adding apps and remove apps notifcation. If task is not created, then create the task for once.
	 */
	public Long getNotificationTaskID() {
		String sourceMethod = "getNotificationTaskID";
		try {
			// Looks the task up by the fixed TASKNAME "inventory_notify_scan".
			Column col = Column.getColumn("TaskDetails", "TASKNAME");
			Criteria criteria = new Criteria(col, "inventory_notify_scan", QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(Table.getTable("TaskDetails"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			DataObject dobj = DataAccess.get(query);
			// A null or empty result falls through to creating the row.
			if (dobj != null && !dobj.isEmpty()) {
				// Picks the matching row out of the DataObject using the same criteria.
				Row scanTaskRow = dobj.getRow("TaskDetails", criteria);

				if (scanTaskRow != null) {
					return Long.parseLong(scanTaskRow.get("TASK_ID").toString());
				}
			}
			//create the task for once
			Row scanTaskRow = new Row("TaskDetails");
			// Type 99 and status COMPLETED are fixed values; the row exists only to supply a
			// TASK_ID.
			scanTaskRow.set("TYPE", new Integer(99));
			scanTaskRow.set("CREATIONTIME", System.currentTimeMillis());
			scanTaskRow.set("STATUS", "COMPLETED");	//no i18n
			scanTaskRow.set("TASKNAME", "inventory_notify_scan");	//no i18n
			scanTaskRow.set("DESCRIPTION", "Inventory Scan Task is initiated add / remove pgms notification");//no i18n
			// A new DataObject is built through the persistence layer to carry the single row.
			dobj = SyMUtil.getPersistence().constructDataObject();
			dobj.addRow(scanTaskRow);
			// Adding the row persists it, so the next lookup finds it.
			DataAccess.add(dobj);
			// TASK_ID is read from the row after the add, since the code never sets it.
			return Long.parseLong(scanTaskRow.get("TASK_ID").toString());//no i18n
		} catch (Exception ex2) {
			// Any lookup or insert failure is logged, and the method then returns null.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving Inventory population status : ", ex2);
		}
		// Callers treat null as "skip alerts for this audit".
		return null;
	}
	
}
