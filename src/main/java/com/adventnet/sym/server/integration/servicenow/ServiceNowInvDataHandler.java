/*
 * Pushes one computer's inventory to a ServiceNow instance and records the returned sys_ids in
 * local mapping tables. The inventory covers the computer, CPU, software, software installations,
 * network adapters and manufacturers, plus disks, file systems, memory modules, IP addresses and
 * serial numbers. There are two paths. postInventoryDataTODataSource builds JSON rows from scan
 * data for import-set endpoints, while postInventoryDataForResource builds SOAP messages from
 * database details and posts them step by step. Steps hand data to each other through org-cache
 * maps (software details, installations, manufacturers, hardware details), and
 * postInventoryDataForResource clears these maps when it ends. Manufacturers and the computer are
 * posted first so that later records can refer to their sys_ids.
 */
package com.adventnet.sym.server.integration.servicenow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.integration.servicenow.sgc.ServiceNowSGScanDataHandler;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.SGCBatchProcessorTask;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.util.SGCBatchUtil;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowInvPropertyHandler;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowInvUtil;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowRequestPost;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowResponseParser;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.inventory.InvDataPopulator;
import com.adventnet.sym.server.inventory.JSONUtil;
import com.adventnet.sym.server.inventory.SDPInvDataPopulator;
import com.adventnet.sym.server.inventory.SDPWMIDataHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.core.InvDiffScanFilterUtil;
import com.me.dc.integration.core.handler.InvPropertyHandler;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.soap.SOAPMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceNowInvDataHandler {
	/**
	 * Shared static logger for the integration, so every instance writes to the same named log.
	 */
	public static Logger logger = Logger.getLogger("ServiceNowIntegrationLogger");
	/**
	 * Simple class name passed to SyMLogger.error as the source class of error entries.
	 */
	private static String sourceClass = ServiceNowInvDataHandler.class.getSimpleName();
	
	/**
	 * Org-cache key of the software map. constructSoftwareDataMap fills it with two kinds of
	 * entry: a ServiceNow software sys_id mapped to a component ID, and a "name version" key
	 * mapped to a JSON of software details. saveSoftwareResponse adds to it and
	 * saveSoftwareInsResponse reads it.
	 */
	public static final String SW_DETAILS_MAP = "softwareDetailsMap";
	/**
	 * Org-cache key of the map from "name version" to the ServiceNow software sys_id of packages
	 * that still need an installation record for this computer. Whether
	 * postInventoryDataForResource runs its installation step depends on this map being non-empty.
	 */
	public static final String SW_INSTALLATION_MAP = "softwareInstallationMap";
	/**
	 * Org-cache key of the map from manufacturer name to local manufacturer ID, for manufacturers
	 * that have no ServiceNow mapping yet. The two-argument postManufacturerDataToServiceNow
	 * removes it after each posting.
	 */
	public static final String MANUFACTURER_DETAILS_MAP = "manufacturerDetailsMap";
	/**
	 * Org-cache key of the map from network adapter name to a JSON holding component_id and
	 * component_type. saveNwAdapterResponse reads it to tie returned adapter sys_ids back to local
	 * components.
	 */
	public static final String HW_DETAILS_MAP = "hwDetailsMap";
	
	/**
	 * Returns a fresh object on each call. The class has no instance fields, so state shared
	 * between calls lives only in the org cache and the database.
	 */
	public static ServiceNowInvDataHandler getInstance() {
		return new ServiceNowInvDataHandler();
	}
	
	/**
	 * Clears the software-posted flag that failed batch posts set, and the last posted user that
	 * setAssignedToUser sets. This class never clears either key anywhere else. Until this runs, a
	 * "false" flag keeps suppressing the final software post in postInventoryDataTODataSource.
	 */
	public void removeCacheData() {
		CacheAccess.getStringImpl().OrgCache.key("IS_SOFTWARE_DATA_POSTED").remove();
		CacheAccess.getStringImpl().OrgCache.key("LAST_POSTED_USER").remove();
	}
	
	/**
	 * Method-to post inventory data from dataobject or Invjsonobject to Servicenow .
	 * Based on the queueDataType value the data is constructed for SG and posted or queued.
	 * @param serverDetails
	 * @param invDataObj
	 * @param invJsonObj
	 * @param queueDataType
	 * @throws Exception 
	 */
	public void postInventoryDataTODataSource(HashMap<String, String> serverDetails, DataObject invDataObj, JSONObject invJsonObj, int queueDataType)
			throws Exception {
		// commonProps carries the fields copied into every row: name, serial, DNS domain, resource
		// ID, discovery source and time. Later builders receive this same map object, so a change
		// one builder makes is seen by the next one.
		HashMap commonProps = loadCommonProps(invDataObj, invJsonObj, queueDataType);
		// loadCommonProps fills u_resource_id only for queue types 1, 3 and 6. Long.valueOf needs
		// that text to be a number.
		Long resourceID = Long.valueOf((String) commonProps.get("u_resource_id"));
		ServiceNowInvUtil serviceNowInvUtil = ServiceNowInvUtil.getInstance();
		if(resourceID != null) {
			boolean isFullScanCompeleted = Boolean.FALSE;
			// For diff scans (type 3), the diff alone is used only when an earlier full posting
			// succeeded, which saveDataPostingResponse records as "true". Other types carry full
			// data and skip this check.
			if (queueDataType == 3) {
				isFullScanCompeleted = getFullScanStatus(resourceID);
			} else {
				isFullScanCompeleted = Boolean.TRUE;
			}
			if (isFullScanCompeleted == true) {
				boolean isComputerDataPosted = Boolean.FALSE;
				logger.log(Level.INFO,"Going to construct Network Adapter data for resource \t {0}" , new Object[] { resourceID});
				// Adapters are built before the computer because constructComputerAndCPUData joins
				// their IP and MAC addresses into the computer row. It also copies
				// u_first_discovered onto each adapter, which is why the computer is built before
				// the adapters are posted.
				JSONArray networkAdapters = constructNetworkAdapterDataForSG(serverDetails, invDataObj, invJsonObj, commonProps, queueDataType,
						resourceID);
				
				logger.log(Level.INFO,"Going to construct computer data for resource \t{0}", new Object[] { resourceID});
				JSONArray computers = constructComputerAndCPUData(invDataObj, invJsonObj, commonProps, networkAdapters, queueDataType);
				// Each postDataOrAddToQueue result feeds isAllDataPosted below. One failed source
				// marks the whole resource as not posted.
				isComputerDataPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, resourceID, computers, "computer", "/api/now/import/x_manen_sgec_meec_computer/insertMultiple"); 
				
				boolean isNetworkDataPosted = Boolean.FALSE;
				isNetworkDataPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, resourceID, networkAdapters, "network", "/api/now/import/x_manen_sgec_meec_network_adapter/insertMultiple");
				
				boolean isSoftwareDataPosted = Boolean.FALSE;
				logger.log(Level.INFO,"Going to construct software data for resource \t {0}", new Object[] { resourceID});
				// For types 1 and 6, the builder posts every full batch of
				// SGCBatchUtil.getBatchSize() rows itself and returns only the remainder. If a
				// batch fails, it sets IS_SOFTWARE_DATA_POSTED to "false" and returns an empty
				// array.
				JSONArray softwares = constructSoftwareDataForSG(serverDetails, invDataObj, invJsonObj, commonProps, queueDataType, resourceID);
				String batchSoftwarePosted = CacheAccess.getStringImpl().OrgCache.key("IS_SOFTWARE_DATA_POSTED").get();
				// This class only ever sets the flag to "false", so any value means an earlier
				// batch failed. In that case the remainder is not posted and isSoftwareDataPosted
				// stays false.
				if(batchSoftwarePosted == null) {
				    isSoftwareDataPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, resourceID, softwares, "software", "/api/now/import/x_manen_sgec_meec_software/insertMultiple");
				}
				
				// Diff scans send the entries in the removed section "1" of the software diff.
				// Other types call removedSoftwares for the resource without a diff list.
				if (queueDataType == 3) {
					logger.log(Level.INFO,"Going to construct software removal data for resource \t {0}", new Object[] { resourceID});
					// When the diff has removed software, this call strips the computer name, DNS
					// domain, discovery source, first discovered and last discovered keys from
					// commonProps. The disk, file system, memory module, IP and serial rows built
					// below then start from that reduced map.
					JSONArray removedSoftwares = constructSoftwareDiffData(serverDetails, invJsonObj, commonProps, 1, resourceID);
					serviceNowInvUtil.postDataOrAddToQueue(serverDetails, resourceID, removedSoftwares, "removedSoftware", "/api/now/import/x_manen_sgec_meec_removed_software/insertMultiple");
				} else {
					logger.log(Level.INFO,"Going to construct software removal data for resource \t {0}", new Object[] { resourceID});
					serviceNowInvUtil.removedSoftwares(serverDetails, resourceID, commonProps, null, Boolean.FALSE);
				}
				
				// The five lists below all come from ServiceNowSGScanDataHandler with the same
				// inputs, and each is posted to its own import table.
				JSONArray disks = ServiceNowSGScanDataHandler.constructAddedUpdatedData("disks", invDataObj, invJsonObj, commonProps, queueDataType);
				boolean isDisksPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, resourceID, disks, "disk", "/api/now/import/x_manen_sgec_meec_disk/insertMultiple");
				
				JSONArray fileSystems = ServiceNowSGScanDataHandler.constructAddedUpdatedData("fileSystems", invDataObj, invJsonObj, commonProps, queueDataType);
				boolean isFileSystemsPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, resourceID, fileSystems, "fileSystem", "/api/now/import/x_manen_sgec_meec_file_system/insertMultiple");
				
				JSONArray memoryModules = ServiceNowSGScanDataHandler.constructAddedUpdatedData("memoryModules", invDataObj, invJsonObj, commonProps, queueDataType);
				boolean isMemoryModulesPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, resourceID, memoryModules, "memoryModule", "/api/now/import/x_manen_sgec_meec_memory_module/insertMultiple");
				
				JSONArray ipAddresses = ServiceNowSGScanDataHandler.constructAddedUpdatedData("ipAddresses", invDataObj, invJsonObj, commonProps, queueDataType);
				boolean isIpAddressesPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, resourceID, ipAddresses, "ipAddress", "/api/now/import/x_manen_sgec_meec_ip_address/insertMultiple");
				
				JSONArray serialNumbers = ServiceNowSGScanDataHandler.constructAddedUpdatedData("serialNumbers", invDataObj, invJsonObj, commonProps, queueDataType);
				boolean isSerialNumbersPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, resourceID, serialNumbers, "serialNumber", "/api/now/import/x_manen_sgec_meec_serial_number/insertMultiple");

				// Removed software is not part of this check because its post result is not kept.
				boolean isAllDataPosted = isComputerDataPosted && isNetworkDataPosted && isSoftwareDataPosted && isDisksPosted && isFileSystemsPosted && isMemoryModulesPosted && isIpAddressesPosted && isSerialNumbersPosted;
				
	            if (!isAllDataPosted) {
	                logger.log(Level.WARNING, "Data post failed for one or more data sources!");
	            } 
	            else {
	                // Turns the batch scheduler on only after a complete success, and only if it
	                // is currently off.
	                if(!SGCBatchProcessorTask.isSchedulerEnabled()) {
	                    SGCBatchProcessorTask.setSchedulerState(true);
	                }
	            }
	            
				// Writes "true" or "false" into the SYS_ID column of this computer's
				// ServiceNowInvComputerMapping row. getFullScanStatus reads that value on the next
				// diff scan, so a "false" here sends the next diff to a full sync.
				saveDataPostingResponse(resourceID, String.valueOf(isAllDataPosted));
			} 
			else {
				// The diff cannot be posted on its own, so the whole computer is synced from
				// database tables. Errors are logged and not rethrown.
				try {
					logger.log(Level.INFO, "full inventory details will query from Data base ");
					ArrayList resourceIDList = new ArrayList();
					resourceIDList.add(resourceID);
					ServiceNowDataSyncHandler.getInstance().computerFullSync(serverDetails, false, resourceIDList);
				} catch (Exception e) {
					logger.log(Level.WARNING, "Exception occurred while construct full computer details from Data base", e);
				}
			}
		} else {
			logger.info("resourceID returns null value data not post to servicenow ");
		}
	}

	/**
	 * Method -to construct the SOAP messages for the resource's inventory and post them to the ServiceNow instance.
	 * @param serverDetails
	 * @param computerResourceID
	 * @param dataObject
	 * @param queueJSON
	 * @param queueDataType
	 * @throws Exception 
	 */
	public void postInventoryDataForResource(HashMap<String, String> serverDetails, Long computerResourceID, DataObject dataObject, JSONObject queueJSON,
			int queueDataType) throws Exception {
		try {
			// Queue types -1, 1, 2, 12 and 13 arrive as a DataObject of agent data, and any other
			// type arrives as queueJSON. The split only matters when no resource ID is passed in.
			boolean isXML = queueDataType == -1
					|| queueDataType == 1
					|| queueDataType == 12
					|| queueDataType == 13
					|| (queueDataType == 2);
			ServiceNowResponseParser serviceNowResponseParser = ServiceNowResponseParser.getInstance();
			// Without a passed ID, the ID is read from the RESOURCE_ID agent parameter in
			// whichever input the type selects.
			if (computerResourceID == null) {
				if (isXML) {
					computerResourceID = Long
							.parseLong(dataObject
									.getRow("AgentParams",
											new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"),
													"RESOURCE_ID", 0))
									.get("PARAM_VALUE").toString());
				} else {
					computerResourceID = queueJSON.getJSONObject("AgentParams").getLong("RESOURCE_ID");
				}
			}
			logger.fine("Going to construct and post computer data for resource \t" + computerResourceID);
			// These queue types count as diff scans. With a known computer sys_id and a non-empty
			// queueJSON, each section below is built and posted only when InvDiffScanFilterUtil
			// reports a change for its class.
			Set<Integer> diffScanList = new HashSet<>(Arrays.asList(3, 5, 51, 53, 4, 41, 42, 43));
			// Returns the stored sys_id or fetches one from ServiceNow. A null result means the
			// computer is new, so it is inserted and no filtering is done.
			String computerSysId = getSysIDForResourceID(computerResourceID);
			boolean isQueryFilterNeeded = (computerSysId != null && diffScanList.contains(queueDataType) && queueJSON != null
					&& (!queueJSON.isEmpty()));
			logger.info("isQueryFilterNeeded -> " + isQueryFilterNeeded);
			ServiceNowRequestPost serviceNowRequestPost = ServiceNowRequestPost.getInstance();

			Long startTime = System.currentTimeMillis();
			// The computer is posted first because its sys_id is needed by the software
			// installation and network adapter steps.
			SOAPMessage soapMessage = constructComputerData(serverDetails, computerResourceID, computerSysId, isQueryFilterNeeded, queueJSON);
			Long endTime = System.currentTimeMillis();
			logger.info(">>> constructComputerData() - " + (endTime - startTime));
			if (soapMessage != null) {
			    JSONObject responseObject = serviceNowResponseParser.processResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails, computerResourceID,
						"/cmdb_ci_computer.do?SOAP", soapMessage, false));
				// Only an insert returns a new sys_id. It is saved to ServiceNowInvComputerMapping
				// and used for the rest of this run.
				if (computerSysId == null || computerSysId.isEmpty()) {
					computerSysId = saveComputerResponse(computerResourceID, responseObject.optJSONObject("insertResponse"));
				}
				logger.fine("Successfully posted computer data for resource \t" + computerResourceID);
				Long postTime = System.currentTimeMillis();
				logger.info(">>> postComputerData - " + (postTime - endTime));
				// Maps the user that setAssignedToUser cached while the computer map was built, if
				// there was one.
				saveUserPostingResponse(computerResourceID);
			}

			startTime = System.currentTimeMillis();
			logger.fine("Going to construct and post software data for resource \t" + computerResourceID);
			
			// Skipped for a filtered diff when nothing is reported added under class 18.
			// constructSoftwareData also fills the software caches that the installation step
			// reads, and it returns null when no new package needs inserting.
			soapMessage = ((isQueryFilterNeeded) && !InvDiffScanFilterUtil.isDataAdded(queueJSON, 18)) ? null : constructSoftwareData(serverDetails, computerResourceID);
			endTime = System.currentTimeMillis();
			logger.info(">>> constructSoftwareData() - " + (endTime - startTime));
			if (soapMessage != null) {
			    JSONObject responseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails,
						"/cmdb_ci_spkg.do?SOAP", soapMessage, false));
				// Records the new software sys_ids and adds them to the installation map so they
				// get installation records below.
				saveSoftwareResponse(responseObject.optJSONArray("insertMultipleResponse"));
				logger.fine("Successfully posted software data for resource \t" + computerResourceID);
				Long postTime = System.currentTimeMillis();
				logger.info(">>> postSoftwareData - " + (postTime - endTime));
			} else {
				logger.fine("No softwares available to post for the resource \t" + computerResourceID);
			}

			/* Software Installation */
			logger.fine("Going to construct and post software installation data for resource \t" + computerResourceID);
			// The map can be non-empty even when no software message was sent.
			// constructSoftwareDataMap also lists packages that already exist in ServiceNow but
			// lack an installation record for this computer.
			HashMap<String, String> softwareInstallationMap = CacheAccess.getMapImpl().OrgCache
					.key(SW_INSTALLATION_MAP).get();
			if (softwareInstallationMap != null && !softwareInstallationMap.isEmpty()) {
				startTime = System.currentTimeMillis();
				// Creates installation records that tie the computer sys_id to each software
				// sys_id in the map.
				soapMessage = constructSoftwareInstallationData(computerSysId, softwareInstallationMap);
                JSONObject responseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails,
						"/cmdb_software_instance.do?SOAP", soapMessage, false));
                // The insert response gives only installation sys_ids. They are read back with
                // getRecords to learn each record's software reference, which
                // saveSoftwareInsResponse maps to a local component ID.
                List swInsSysIds = getSwInstallationSysIDS(responseObject
                        .optJSONArray("insertMultipleResponse"));
                
                // Reads back in groups of at most 50 IDs. For 120 IDs, the loop sends 50 and then
                // 50, and the final request takes the last 20. Exactly 50 IDs skip the loop and go
                // in one request, and an empty list still sends one request with no IDs.
                if (swInsSysIds.size() < 50) {
                    soapMessage = constructSWInsData(swInsSysIds);
                    JSONObject softwareResponseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost
                            .postDataToServiceNow(serverDetails, "/cmdb_software_instance.do?SOAP",
                                    soapMessage, false));
                    saveSoftwareInsResponse(computerResourceID, softwareResponseObject.optJSONArray("getRecordsResponse"));
                } 
                else {
                    // Each pass takes the first 50 as a sublist view, then narrows swInsSysIds to
                    // a view of the rest.
                    while (swInsSysIds.size() > 50) {
                        List subList = swInsSysIds.subList(0, 50);
                        swInsSysIds = swInsSysIds.subList(50, swInsSysIds.size() );
                        soapMessage = constructSWInsData(subList);
                        JSONObject softwareResponseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost
                                .postDataToServiceNow(serverDetails, "/cmdb_software_instance.do?SOAP",
                                        soapMessage, false));
                        saveSoftwareInsResponse(computerResourceID, softwareResponseObject.optJSONArray("getRecordsResponse"));
                    }
                    soapMessage = constructSWInsData(swInsSysIds);
                    JSONObject softwareResponseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost
                            .postDataToServiceNow(serverDetails, "/cmdb_software_instance.do?SOAP",
                                    soapMessage, false));
                    saveSoftwareInsResponse(computerResourceID,
                            softwareResponseObject.optJSONArray("getRecordsResponse"));
                }
				endTime = System.currentTimeMillis();
				logger.info(">>> construct&postSWInstallationData - " + (endTime - startTime));
			} else {
				logger.fine("No installed software details available to post for resource \t" + computerResourceID);
			}

			// Software removal runs on full posts, or on diffs that report deleted entries under
			// class 18.
			if ((!isQueryFilterNeeded) || InvDiffScanFilterUtil.isDataDeleted(queueJSON, 18)) {
				startTime = System.currentTimeMillis();
				postSoftwareRemovalData(serverDetails, computerResourceID);
				endTime = System.currentTimeMillis();
				logger.info(">>> construct&postSWRemovalData - " + (endTime - startTime));
			}

			logger.fine("Successfully posted software installation data for resource \t" + computerResourceID);

			logger.fine("Going to construct and post network adapter data for resource \t" + computerResourceID);
			startTime = System.currentTimeMillis();
			// Skipped for a filtered diff with no added or modified adapters under class 22.
			// constructNetworkAdapterData itself returns null when no adapters are listed for
			// insert.
			soapMessage = ((isQueryFilterNeeded) && !InvDiffScanFilterUtil.isDataAddedOrModified(queueJSON, 22)) ? null
					: constructNetworkAdapterData(serverDetails, computerResourceID, computerSysId);
			endTime = System.currentTimeMillis();
			logger.info(">>> constructNetworkAdapterData() - " + (endTime - startTime));
            if (soapMessage != null) {
				JSONObject responseObject = serviceNowResponseParser.processMultipleResponse(serviceNowRequestPost.postDataToServiceNow(serverDetails,
						"/cmdb_ci_network_adapter.do?SOAP", soapMessage, false));
				// Ties each new adapter sys_id to its local component through the HW_DETAILS_MAP
				// cache.
				saveNwAdapterResponse(computerResourceID, responseObject.optJSONArray("insertMultipleResponse"));
				Long postTime = System.currentTimeMillis();
				logger.info(">>> postNWAdapterData - " + (postTime - endTime));
			}
			// Sends updates for adapters already known to ServiceNow, based on the hwUpdatedMap
			// cache entry. The finally block below clears that entry.
			if ((!isQueryFilterNeeded) || InvDiffScanFilterUtil.isDataModified(queueJSON, 22)) {
				startTime = System.currentTimeMillis();
				constructNetworkAdapterUpdatedData(serverDetails);
				endTime = System.currentTimeMillis();
				logger.info(">>> construct&PostNWAdapterUpdatedData - " + (endTime - startTime));
			}
			// Adapter removal runs on full posts, or on diffs that report deleted class 22
			// entries.
			if ((!isQueryFilterNeeded) || InvDiffScanFilterUtil.isDataDeleted(queueJSON, 22)) {
				startTime = System.currentTimeMillis();
				constructNWAdapterRemovalData(serverDetails, computerResourceID);
				endTime = System.currentTimeMillis();
				logger.info(">>> construct&postNWAdapterRemovalData - " + (endTime - startTime));
			}

			logger.fine("Successfully posted network adapter data for resource \t" + computerResourceID);
			
		} catch (Exception e) {
			// Sets the integration-wide failure parameter before rethrowing. Steps that already
			// reached ServiceNow are not undone.
			ServiceNowUtil.getInstance().updateServiceNowParameter("IS_DATA_POSTING_FAILED", "true");
			throw e;
		} finally {
			// These keys are cleared on success and failure alike, so the next resource starts
			// with empty caches. LAST_POSTED_USER is not among them.
			CacheAccess.getMapImpl().OrgCache.key(MANUFACTURER_DETAILS_MAP).remove();
			CacheAccess.getMapImpl().OrgCache.key(SW_DETAILS_MAP).remove();
			CacheAccess.getMapImpl().OrgCache.key(SW_INSTALLATION_MAP).remove();
			CacheAccess.getMapImpl().OrgCache.key(HW_DETAILS_MAP).remove();
			CacheAccess.getMapImpl().OrgCache.key("hwUpdatedMap").remove();
		}
	}
	/**
	 * Stores the mapping of the resource to the last user posted as assigned user.
	 * @param resourceId
	 */
	private void saveUserPostingResponse(Long resourceId) {
		// setAssignedToUser sets this value while the computer map is built. If it is absent or
		// empty, no user mapping is made.
		String lastPostedUser = CacheAccess.getStringImpl().OrgCache.key("LAST_POSTED_USER").get();
		if (lastPostedUser != null && !lastPostedUser.isEmpty()) {
			ServiceNowInvUtil.getInstance().addOrUpdateUserMapping(resourceId, lastPostedUser, true);
		}
	}

	/**
	 * Builds the shared props from WMI data for type 1, or from the inventory JSON for types 3 and
	 * 6. Any other type leaves the name, serial, domain and resource ID empty. Errors are logged
	 * and whatever was put so far is returned.
	 */
	private HashMap loadCommonProps(DataObject invDataObj, JSONObject invJsonObj, int queueDataType) {
		HashMap commonProps = new HashMap();
		String serialNumber = "";
		String computerName = "";
		String osDomin = "";
		String DNSDomin = "";
		String resourceID = "";
		try {
			if (queueDataType == 1) {
				serialNumber = SDPWMIDataHandler.getPropertyValueFromWMIData(invDataObj, 206, 1);
				computerName = (String) InvDataPopulator.getInstance().getAgentParamValue(invDataObj, "COMPUTER_NAME");
				osDomin = (String) InvDataPopulator.getInstance().getAgentParamValue(invDataObj, "DOMAIN_NETBIOS_NAME");
				DNSDomin = SoMUtil.getInstance().getADDomainName(osDomin);
				resourceID = getResourceID(invDataObj, null, computerName, osDomin);
			} else if (queueDataType == 6 || queueDataType == 3) {
				SDPInvDataPopulator sdpInvDataPopulator = SDPInvDataPopulator.getInstance();
				serialNumber = getJSONValue(invJsonObj, 2, 206, 1, queueDataType);
				computerName = sdpInvDataPopulator.getDiffJSONValue(invJsonObj, "AgentParams", "COMPUTER_NAME", 1);
				osDomin = sdpInvDataPopulator.getDiffJSONValue(invJsonObj, "AgentParams", "DOMAIN_NETBIOS_NAME", 1);
				DNSDomin = SoMUtil.getInstance().getADDomainName(osDomin);
				resourceID = getResourceID(null, invJsonObj, computerName, osDomin);
			}

			// Falls back to InvComputer.SERVICETAG when the scan gives no serial or only a dash
			// placeholder.
			if (serialNumber == null || serialNumber.isEmpty() || serialNumber.equals("-") || serialNumber.equals("--")) {
				serialNumber = getSerialNumber(resourceID);
			}

			// The DNS domain is the AD name looked up for the NetBIOS domain. A missing value or a
			// dash placeholder becomes empty text.
			if (DNSDomin != null && !DNSDomin.isEmpty() && !DNSDomin.equals("-") && !DNSDomin.equals("--")) {
				commonProps.put("u_computer_dns_domain", InvPropertyHandler.filterValue(DNSDomin));
			} else {
				commonProps.put("u_computer_dns_domain", "");
			}
			commonProps.put("u_computer_name", InvPropertyHandler.filterValue(computerName));
			commonProps.put("u_serial_number", InvPropertyHandler.filterValue(serialNumber));
			commonProps.put("u_resource_id", resourceID);
			commonProps.put("u_discovery_source", SyMUtil.getProductProperty("productname"));
			// Uses the time of this posting, not of the scan, and stamps it as u_last_discovered
			// on every row.
			String currentTimeStr = Utils.getDate(Long.valueOf(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss");
			commonProps.put("u_last_discovered", currentTimeStr);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while loading common properties ", e);
		}
		return commonProps;
	}

	/**
	 * Reads from the JSON when invDataObj is null, and from the DataObject only when invJsonObj is
	 * null. If both are non-null, nothing is read and null is returned.
	 */
	private String getResourceID(DataObject invDataObj, JSONObject invJsonObj, String computerName, String osDomin) {
		String resourceID = null;
		String uniqueValue = null;
		Integer osPlatform = null;
		Long customerId = null;

		try {
			if (invDataObj == null) {
				SDPInvDataPopulator sdpInvDataPopulator = SDPInvDataPopulator.getInstance();
				resourceID = sdpInvDataPopulator.getDiffJSONValue(invJsonObj, "AgentParams", "RESOURCE_ID", 1);
				// Without a RESOURCE_ID parameter, the ID is resolved from a Computer built from
				// name, domain, customer ID, unique value and platform.
				if (resourceID == null) {
					customerId = Long.parseLong(sdpInvDataPopulator.getDiffJSONValue(invJsonObj, "AgentParams", "CUSTOMER_ID", 1));
					uniqueValue = sdpInvDataPopulator.getDiffJSONValue(invJsonObj, "AgentParams", "UNIQUE_VALUE", 1);
					String osPlatformStr = sdpInvDataPopulator.getDiffJSONValue(invJsonObj, "AgentParams", "OS_PLATFORM", 1);
					// An empty platform string gives a null platform instead of a parse attempt.
					osPlatform = osPlatformStr.equalsIgnoreCase("") ? null : Integer.parseInt(osPlatformStr);
					resourceID = String.valueOf(SoMComputerUtil.getResourceID(new Computer(computerName, osDomin, customerId, uniqueValue,
							osPlatform)));
				}
			} else if (invJsonObj == null) {
				resourceID = (String) InvDataPopulator.getInstance().getAgentParamValue(invDataObj, "RESOURCE_ID");

				if (resourceID == null) {
					customerId = Long.parseLong((String) InvDataPopulator.getInstance().getAgentParamValue(invDataObj, "CUSTOMER_ID"));
					uniqueValue = String.valueOf(InvDataPopulator.getInstance().getAgentParamValue(invDataObj, "UNIQUE_VALUE"));
					String osPlatformStr = (String) InvDataPopulator.getInstance().getAgentParamValue(invDataObj, "OS_PLATFORM");
					// In the DataObject branch, a missing platform parameter gives a null
					// platform.
					osPlatform = osPlatformStr == null ? null : Integer.parseInt(osPlatformStr);
					resourceID = String.valueOf(SoMComputerUtil.getResourceID(new Computer(computerName, osDomin, customerId, uniqueValue,
							osPlatform)));
				}
			}
			return resourceID;
		} catch (Exception e) {
			// Errors are logged at INFO level, and the method then returns whatever resourceID
			// held at that point, often null.
			logger.log(Level.INFO, "Exception while getting the resourceID ", e);
		}
		return resourceID;
	}

	/**
	 * Returns a one-element array holding the computer row. On error the array is empty and the
	 * error is logged.
	 */
	private JSONArray constructComputerAndCPUData(DataObject invDataObj, JSONObject invJsonObj, HashMap commonProps, JSONArray networkAdapters, int queueDataType)
			throws Exception {
		JSONArray computersArray = new JSONArray();
		try {
			JSONObject compPropsJson = new JSONObject();
			if (queueDataType == 1) {
				// Each key maps to a WMI property ID, read at instance index 1.
				HashMap computerProperties = ServiceNowInvUtil.getInstance().computerPropertiesForSG();
				Set compPropsKeys = computerProperties.keySet();
				Iterator computerProps = compPropsKeys.iterator();
				while (computerProps.hasNext()) {
					String propertyKey = computerProps.next().toString();
					int propertyID = ((Integer) computerProperties.get(propertyKey)).intValue();
					String propertyValue = SDPWMIDataHandler.getPropertyValueFromWMIData(invDataObj, propertyID, 1);
					if (propertyValue != null && !propertyValue.isEmpty() && !propertyValue.equals("-") && !propertyValue.equals("--")) {
						// Raw figures are reduced by integer division. A u_ram of 8589934592
						// becomes 8192 (divided by 1048576), and a u_disk_space of 536870912000
						// becomes 500 (divided by 1073741824).
						if (propertyKey.equals("u_ram")) {
							long ram = Long.parseLong(propertyValue) / 1048576L;
							propertyValue = String.valueOf(ram);
						} else if (propertyKey.equals("u_disk_space")) {
							long diskSpace = Long.parseLong(propertyValue) / 1073741824L;
							propertyValue = String.valueOf(diskSpace);
						}
						compPropsJson.put(propertyKey, InvPropertyHandler.filterValue(propertyValue));
					} else {
						compPropsJson.put(propertyKey, "");
					}
				}

				// u_os_domain carries the NetBIOS domain, unlike u_dns_domain, which is set below
				// from commonProps.
				String osDomin = (String) InvDataPopulator.getInstance().getAgentParamValue(invDataObj, "DOMAIN_NETBIOS_NAME");
				compPropsJson.put("u_os_domain", InvPropertyHandler.filterValue(osDomin));
			} else if (queueDataType == 6 || queueDataType == 3) {
				compPropsJson = getComputerAndCPUDatafromJson(invJsonObj, queueDataType, compPropsJson);
			}

			// Runs while only the scan values are in the JSON. The table values, IP and MAC lists,
			// and common fields are added afterwards.
			ServiceNowInvPropertyHandler.transformProperties("computerProps", compPropsJson);
			// Also stores u_first_discovered into commonProps, so every builder called after this
			// one sees it.
			compPropsJson = computerPropsFromTables(invDataObj, commonProps, compPropsJson);
			compPropsJson = getIPAndMacAddress(networkAdapters, compPropsJson);

			// Common values are put last and replace any scan value under the same key.
			compPropsJson.put("u_name", commonProps.get("u_computer_name"));
			compPropsJson.put("u_resource_id", commonProps.get("u_resource_id"));
			compPropsJson.put("u_serial_number", commonProps.get("u_serial_number"));
			compPropsJson.put("u_dns_domain", commonProps.get("u_computer_dns_domain"));
			compPropsJson.put("u_discovery_source", commonProps.get("u_discovery_source"));
			compPropsJson.put("u_last_discovered", commonProps.get("u_last_discovered"));
			compPropsJson.put("u_custom_column", "");

			computersArray.put(compPropsJson);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occur while construct computerandCPU data", e);
		}
		return computersArray;
	}

	/**
	 * Reads the agent install time, the warranty expiry and, with user mapping on, the logged-on
	 * users for the computer from joined tables. Zero or missing times become empty text. Errors
	 * are logged and the JSON is returned as far as it was filled.
	 */
	private JSONObject computerPropsFromTables(DataObject invDataObj, HashMap commonProps, JSONObject compPropsJson) throws Exception {
		String resourceID = (String) commonProps.get("u_resource_id");
		try {
			long firstDiscovered = 0L;
			long warrantyExpiration = 0L;

			boolean isUserMappingEnabled = ServiceNowUtil.getInstance().isUserMappingEnabled();
			String loggedOnUsers = "";

			SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedComputer"));
			selectQuery.addJoin(new Join("ManagedComputer", "InvClientScanStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

			selectQuery.addJoin(new Join("ManagedComputer", "InvComputer", new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_ID" }, 2));

			selectQuery.addJoin(new Join("InvComputer", "InvComputerExtn", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, 1));
			selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_INSTALLED_ON"));
			selectQuery.addSelectColumn(new Column("InvClientScanStatus", "RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN"));
			selectQuery.addSelectColumn(new Column("InvComputerExtn", "COMPUTER_ID"));
			selectQuery.addSelectColumn(new Column("InvComputerExtn", "WARRANTY_EXPIRY_DATE"));
			if (isUserMappingEnabled) {
				selectQuery.addJoin(new Join("ManagedComputer", "AgentContact", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
				selectQuery.addSelectColumn(new Column("AgentContact", "RESOURCE_ID"));
				selectQuery.addSelectColumn(new Column("AgentContact", "ACTIVE_LOGGED_ON_USERS"));
			}

			// commonProps holds the ID as text, and parseLong turns it back into the Long that the
			// criteria compares.
			selectQuery.setCriteria(new Criteria(new Column("InvComputer", "COMPUTER_ID"), Long.valueOf(Long.parseLong(resourceID)), 0));

			DataObject dataObject = DataAccess.get(selectQuery);
			if ((dataObject != null) && (!dataObject.isEmpty())) {
				Row row = dataObject.getFirstRow("ManagedComputer");
				// AGENT_INSTALLED_ON must be non-null. A null ends the method through the catch
				// and leaves the later date and user fields unset.
				firstDiscovered = ((Long) row.get("AGENT_INSTALLED_ON")).longValue();
				if (dataObject.containsTable("InvComputerExtn")) {
					Row warrantyRow = dataObject.getFirstRow("InvComputerExtn");
					warrantyExpiration = ((Long) warrantyRow.get("WARRANTY_EXPIRY_DATE")).longValue();
				}

				if (dataObject.containsTable("AgentContact")) {
					Row agentContactRow = dataObject.getFirstRow("AgentContact");
					loggedOnUsers = (String) agentContactRow.get("ACTIVE_LOGGED_ON_USERS");
				}
			}
			// With no AgentContact row, loggedOnUsers stays empty text and getSingleUser decides
			// the result.
			if (isUserMappingEnabled) {
				String loggedUser = ServiceNowInvUtil.getInstance().getSingleUser(loggedOnUsers);
				compPropsJson.put("u_assigned_to", InvPropertyHandler.filterValue(loggedUser));
			}
			if (firstDiscovered == 0L) {
				compPropsJson.put("u_first_discovered", "");
			} else {
				compPropsJson.put("u_first_discovered", Utils.getDate(Long.valueOf(firstDiscovered), "yyyy-MM-dd HH:mm:ss"));
			}

			String firstDiscoveredStr;
			if (firstDiscovered > 0L) {
				firstDiscoveredStr = Utils.getDate(Long.valueOf(firstDiscovered), "yyyy-MM-dd HH:mm:ss");
			} else
				firstDiscoveredStr = "";
			// The same formatted value also goes into commonProps, for the later builders and for
			// the adapters in getIPAndMacAddress.
			compPropsJson.put("u_first_discovered", firstDiscoveredStr);
			commonProps.put("u_first_discovered", firstDiscoveredStr);
			if (warrantyExpiration == 0L) {
				compPropsJson.put("u_warranty_expiration", "");
			} else {
				// Warranty uses a month/day/year format, unlike the other dates, which use
				// year-month-day with time.
				compPropsJson.put("u_warranty_expiration", Utils.getDate(Long.valueOf(warrantyExpiration), "MM/dd/yyyy"));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while construct computer data from table " + e);
		}

		return compPropsJson;
	}

	/**
	 * Joins adapter IPs and MACs into comma lists with a trailing comma, skipping empty values;
	 * adapters with IPs A and B give "A,B,". It also copies u_first_discovered onto each adapter,
	 * so the adapters posted after the computer carry it.
	 */
	private JSONObject getIPAndMacAddress(JSONArray networkAdapters, JSONObject compPropsJson) {
		try {
			StringBuilder ipAddress = new StringBuilder();
			StringBuilder macAddress = new StringBuilder();
			for (int i = 0; i < networkAdapters.length(); i++) {
				JSONObject networkAdapter = networkAdapters.getJSONObject(i);
				// getString throws when an adapter lacks the key. The catch then leaves both
				// address fields unset on the computer.
				String ipaddress = networkAdapter.getString("u_ip_address");
				String macaddress = networkAdapter.getString("u_mac_address");
				if (!ipaddress.isEmpty()) {
					ipAddress.append(ipaddress);
					ipAddress.append(",");
				}
				if (!macaddress.isEmpty()) {
					macAddress.append(macaddress);
					macAddress.append(",");
				}
				if (compPropsJson.has("u_first_discovered")) {
					networkAdapter.put("u_first_discovered", compPropsJson.get("u_first_discovered"));
				}
			}
			compPropsJson.put("u_ip_address", ipAddress.toString());
			compPropsJson.put("u_mac_address", macAddress.toString());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while get IP and MAC Address from compProps ", e);
		}
		return compPropsJson;
	}

	/**
	 * Type 1 reads each class 22 instance from WMI, type 6 reads the "22" array of the full JSON,
	 * and type 3 reads the added and modified sections of the diff. Each adapter starts as a copy
	 * of commonProps, and missing or dash values become empty text.
	 */
	private JSONArray constructNetworkAdapterDataForSG(HashMap<String, String> serverDetails, DataObject invDataObj, JSONObject invJsonObj, HashMap commonProps,
			int queueDataType, Long resourceID) {
		JSONArray networkAdapters = new JSONArray();
		try {
			if (queueDataType == 1) {
				List indexes = SDPWMIDataHandler.getClassIDIndexes(invDataObj, 22);
				for (int i = 0; i < indexes.size(); i++) {
					JSONObject networkAdapterJson = new JSONObject(commonProps);
					HashMap networkAdapterProps = ServiceNowInvUtil.getInstance().networkAdapterPropertiesForSG();
					Set propsKeySet = networkAdapterProps.keySet();
					Iterator propertyKeys = propsKeySet.iterator();
					while (propertyKeys.hasNext()) {
						String propertyKey = propertyKeys.next().toString();
						int propertyID = ((Integer) networkAdapterProps.get(propertyKey)).intValue();
						String propertyValue = SDPWMIDataHandler.getPropertyValueFromWMIData(invDataObj, propertyID, ((Integer) indexes.get(i)).intValue());
						if (propertyValue != null && !propertyValue.isEmpty() && !propertyValue.equals("-") && !propertyValue.equals("--")) {
							networkAdapterJson.put(propertyKey, InvPropertyHandler.filterValue(propertyValue));
						} else {
							networkAdapterJson.put(propertyKey, "");
						}
					}
					networkAdapterJson.put("u_custom_column", "");
					networkAdapters.put(networkAdapterJson);
				}
			} else if (queueDataType == 6) {
				networkAdapters = getNetworkAdapterData(networkAdapters, invJsonObj, commonProps, "22");
			}else if (queueDataType == 3) {
				networkAdapters = constructNetworkAdapterDiffData(invJsonObj, commonProps, 2);
			}
		} catch (Exception e) {
			// On error, the adapters are posted through networkFullSync from table data and an
			// empty array is returned. The computer then gets empty IP and MAC lists, and the
			// caller's adapter post receives an empty array.
			logger.log(Level.WARNING, "Exception occur while construct networkAdapter data ", e);
			
			logger.log(Level.INFO, "construct Network adapter data from Table data ");
			ArrayList resourceIDs = new ArrayList();
			resourceIDs.add(resourceID);
			HashMap resourceMap = new HashMap();
			resourceMap.put(resourceID, commonProps);
			ServiceNowDataSyncHandler.getInstance().networkFullSync(serverDetails, resourceIDs, resourceMap, networkAdapters);
			networkAdapters = new JSONArray();
		}
		return networkAdapters;
	}

	/**
	 * Uses the same sources per type as the adapter builder, but under class 18. In the WMI
	 * branch, installed dates other than "0" are formatted as dates.
	 */
	private JSONArray constructSoftwareDataForSG(HashMap<String, String> serverDetails, DataObject invDataObj, JSONObject invJsonObj, HashMap commonProps,
			int queueDataType, Long resourceID) {
		JSONArray softwares = new JSONArray();
		ServiceNowInvUtil serviceNowInvUtil = ServiceNowInvUtil.getInstance();
		try {
			if (queueDataType == 1) {
				List indexes = SDPWMIDataHandler.getClassIDIndexes(invDataObj, 18);
				int softwareCount = 0;
				for (int i = 0; i < indexes.size(); i++) {
					JSONObject softwaresJson = new JSONObject(commonProps);
					HashMap softwareProps = serviceNowInvUtil.softwarePropertiesForSG();
					Set propsKeySet = softwareProps.keySet();
					Iterator propertyKeys = propsKeySet.iterator();
					while (propertyKeys.hasNext()) {
						String propertyKey = propertyKeys.next().toString();
						int propertyID = ((Integer) softwareProps.get(propertyKey)).intValue();
						String propertyValue = SDPWMIDataHandler.getPropertyValueFromWMIData(invDataObj, propertyID, ((Integer) indexes.get(i)).intValue());
						if (propertyValue != null && !propertyValue.isEmpty() && !propertyValue.equals("-") && !propertyValue.equals("--")) {
							if ((propertyKey.equals("u_installed_date")) && (!propertyValue.equals("0"))) {
								softwaresJson.put(propertyKey, Utils.getDate(Long.valueOf(Long.parseLong(propertyValue)), "yyyy-MM-dd HH:mm:ss"));
							} else {
								softwaresJson.put(propertyKey, InvPropertyHandler.filterValue(propertyValue));
							}
						} else
							softwaresJson.put(propertyKey, "");
					}
					softwaresJson.put("u_custom_column", "");
					softwares.put(softwaresJson);
					softwareCount++;
					// Posts each full batch here and keeps only the remainder. A failed batch sets
					// IS_SOFTWARE_DATA_POSTED to "false" and returns an empty array, which stops
					// reading further entries.
					if (softwareCount == SGCBatchUtil.getBatchSize()) {
						boolean isPosted = serviceNowInvUtil.postData(serverDetails, softwares, "software", "/api/now/import/x_manen_sgec_meec_software/insertMultiple");
						softwares = new JSONArray();
						softwareCount = 0;
						
						if(!isPosted) {
						    CacheAccess.getStringImpl().OrgCache.key("IS_SOFTWARE_DATA_POSTED").set("false");
						    return softwares;
						}
					}
				}
			} else if (queueDataType == 6) {
				JSONObject softwareJsonObj = JSONUtil.getJSONObject(invJsonObj, "18", null);
				softwares = getSoftwareData(serverDetails, softwares, softwareJsonObj, commonProps, 2);
			}else if (queueDataType == 3) {
				softwares = constructSoftwareDiffData(serverDetails, invJsonObj, commonProps, 2, resourceID);
			}
		} catch (Exception e) {
			// Falls back like the adapter builder: softwareFullSync posts from table data and the
			// returned array is empty.
			logger.log(Level.WARNING, "Exception occur while construct software data ", e);
			
			logger.log(Level.INFO, "construct software data from Table data ");
			ArrayList resourceIDs = new ArrayList();
			resourceIDs.add(resourceID);
			HashMap resourceMap = new HashMap();
			resourceMap.put(resourceID, commonProps);
			ServiceNowDataSyncHandler.getInstance().softwareFullSync(serverDetails, resourceIDs, resourceMap);
			softwares = new JSONArray();
		}
		return softwares;
	}

	/**
	 * Stores the posting result as "true" or "false" in SYS_ID. It updates the computer's existing
	 * mapping row, or adds a row if there is none. getFullScanStatus reads this column.
	 */
	public void saveDataPostingResponse(long resourceID, String dataPostingCompleted) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ServiceNowInvComputerMapping"));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvComputerMapping", "MAPPING_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvComputerMapping", "COMPUTER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvComputerMapping", "SYS_ID"));

			selectQuery.setCriteria(new Criteria(Column.getColumn("ServiceNowInvComputerMapping", "COMPUTER_ID"), Long.valueOf(resourceID), 0));

			DataObject dataObject = DataAccess.get(selectQuery);
			DataObject dataObj = new WritableDataObject();

			if ((dataObject != null) && (!dataObject.isEmpty())) {
				Row servicenowCompRow = dataObject.getFirstRow("ServiceNowInvComputerMapping");
				servicenowCompRow.set("COMPUTER_ID", Long.valueOf(resourceID));
				servicenowCompRow.set("SYS_ID", dataPostingCompleted);
				dataObject.updateRow(servicenowCompRow);
				DataAccess.update(dataObject);
			} else {
				Row servicenowCompRow = new Row("ServiceNowInvComputerMapping");
				servicenowCompRow.set("COMPUTER_ID", Long.valueOf(resourceID));
				servicenowCompRow.set("SYS_ID", dataPostingCompleted);
				dataObj.addRow(servicenowCompRow);
				DataAccess.add(dataObj);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while saving the data posted response for resource " + resourceID, e);
		}
	}
	
	

	/**
	 * Bulk variant: it only updates rows that already exist for the given IDs and adds none.
	 */
	public static void saveDataPostingResponse(Long[] resourceIds, boolean isPosted) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ServiceNowInvComputerMapping");
			updateQuery.setUpdateColumn("SYS_ID", String.valueOf(isPosted));
			updateQuery.setCriteria(new Criteria(Column.getColumn("ServiceNowInvComputerMapping", "COMPUTER_ID"), resourceIds, 8));
			SyMUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while saving the data posted response for resources - {0}", resourceIds);
		}
	}

	/**
	 * JSON counterpart of the type 1 branch. Each property's class ID comes from
	 * propertyIDClassIDMapping and its value from getJSONValue at index 1, with the same dash
	 * handling and RAM and disk division.
	 */
	private JSONObject getComputerAndCPUDatafromJson(JSONObject invJsonObj, int queueDataType, JSONObject compPropsJson) {
		try {
			ServiceNowInvUtil serviceNowInvUtil = ServiceNowInvUtil.getInstance();
			HashMap computerProperties = serviceNowInvUtil.computerPropertiesForSG();
			HashMap classIDProperties = serviceNowInvUtil.propertyIDClassIDMapping();
			Set compPropsKeys = computerProperties.keySet();
			Iterator computerProps = compPropsKeys.iterator();
			while (computerProps.hasNext()) {
				String propertyKey = computerProps.next().toString();
				int propertyID = ((Integer) computerProperties.get(propertyKey)).intValue();
				int classID = ((Integer) classIDProperties.get(String.valueOf(propertyID))).intValue();
				String propertyValue = getJSONValue(invJsonObj, classID, propertyID, 1, queueDataType);
				if (propertyValue != null && !propertyValue.isEmpty() && !propertyValue.equals("-") && !propertyValue.equals("--")) {
					if (propertyKey.equals("u_ram")) {
						long ram = Long.parseLong(propertyValue) / 1048576L;
						propertyValue = String.valueOf(ram);
					} else if (propertyKey.equals("u_disk_space")) {
						long diskSpace = Long.parseLong(propertyValue) / 1073741824L;
						propertyValue = String.valueOf(diskSpace);
					}
					compPropsJson.put(propertyKey, InvPropertyHandler.filterValue(propertyValue));
				} else {
					compPropsJson.put(propertyKey, "");
				}
			}
			String osDomin = SDPInvDataPopulator.getInstance().getDiffJSONValue(invJsonObj, "AgentParams", "DOMAIN_NETBIOS_NAME", 1);
			compPropsJson.put("u_os_domain", InvPropertyHandler.filterValue(osDomin));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while construct computerdata ", e);
		}
		return compPropsJson;
	}

	/**
	 * Adds one mapping row per sys_id in the insert response and returns the last sys_id. A null
	 * response adds nothing and returns null.
	 */
	private String saveComputerResponse(long resourceId, Object sysObjResponse) throws Exception {
		String sysid = null;
		if (sysObjResponse != null) {
			DataObject dataObject = new WritableDataObject();
			if (sysObjResponse instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) sysObjResponse).length(); i++) {
					sysid = ((JSONArray) sysObjResponse).getJSONObject(i).get("sys_id").toString();
					Row serviceNowCompRow = new Row("ServiceNowInvComputerMapping");
					serviceNowCompRow.set("COMPUTER_ID", Long.valueOf(resourceId));
					serviceNowCompRow.set("SYS_ID", sysid);
					dataObject.addRow(serviceNowCompRow);
				}
			} else if (sysObjResponse instanceof JSONObject) {
				sysid = ((JSONObject) sysObjResponse).get("sys_id").toString();
				Row serviceNowCompRow = new Row("ServiceNowInvComputerMapping");
				serviceNowCompRow.set("COMPUTER_ID", Long.valueOf(resourceId));
				serviceNowCompRow.set("SYS_ID", sysid);
				dataObject.addRow(serviceNowCompRow);
			}
			DataAccess.add(dataObject);
		}
		return sysid;
	}

	
	/**
	 * Software posting Response
	 * @param sysObjResponse
	 * @throws Exception
	 */
	private void saveSoftwareResponse(JSONArray sysObjResponse) throws Exception {
		// Looks up each inserted package_name in SW_DETAILS_MAP under its "name version" key to
		// find the local software. Only packages with a software ID and no installation entry yet
		// are recorded. Each gets a ServiceNowInvSWMapping row, an installation entry for the next
		// step, and a sys_id to component ID entry for saveSoftwareInsResponse. Both maps are
		// written back to the cache before the rows are added.
		if (sysObjResponse != null) {
			DataObject dataObject = new WritableDataObject();
			HashMap<String, String> softwareDetailsMap = CacheAccess.getMapImpl().OrgCache
					.key(SW_DETAILS_MAP).get();
			if (softwareDetailsMap == null)
				softwareDetailsMap = new HashMap<>();
			HashMap<String, String> softwareInstallationMap = CacheAccess.getMapImpl().OrgCache.key(SW_INSTALLATION_MAP)
					.get();
			
			if (softwareInstallationMap == null) {
				softwareInstallationMap = new HashMap<>();
			}
			for (int i = 0; i <sysObjResponse.length(); i++) {
				String sysid = sysObjResponse.getJSONObject(i).get("sys_id").toString();
				String packageName = sysObjResponse.getJSONObject(i).get("package_name").toString();
				JSONObject softwareDetails = softwareDetailsMap.get(packageName) != null ? new JSONObject(softwareDetailsMap.get(packageName)) : null;
				long softwareID = softwareDetails != null ? Long.parseLong(softwareDetails.get("software_id").toString()) : 0L;
				// A non-zero softwareID implies softwareDetails was found, and the component_id
				// lookup below relies on that.
				if ((softwareID != 0L) && softwareInstallationMap.get(packageName) == null) {
					Row serviceNowCompRow = new Row("ServiceNowInvSWMapping");
					serviceNowCompRow.set("SOFTWARE_ID", Long.valueOf(softwareID));
					serviceNowCompRow.set("SYS_ID", sysid);
					dataObject.addRow(serviceNowCompRow);
					softwareInstallationMap.put(packageName, sysid);
					if (!softwareDetailsMap.containsKey(sysid)) {
						softwareDetailsMap.put(sysid, String.valueOf(softwareDetails.get("component_id")));
					}
				}
			}

			CacheAccess.getMapImpl().OrgCache.key(SW_DETAILS_MAP).set(softwareDetailsMap);
			CacheAccess.getMapImpl().OrgCache.key(SW_INSTALLATION_MAP).set(softwareInstallationMap);
			DataAccess.add(dataObject);
		}
	}

	/**
	 * Uses each getRecords entry's software reference to find the component ID stored by
	 * constructSoftwareDataMap or saveSoftwareResponse. Entries with no known component are
	 * skipped, and the rest are added as installation mappings for this computer.
	 */
	private void saveSoftwareInsResponse(long resourceId, JSONArray sysObjResponse) throws Exception {
		if (sysObjResponse != null) {
			DataObject dataObject = new WritableDataObject();
			HashMap<String, String> softwareDetailsMap = CacheAccess.getMapImpl().OrgCache
					.key(SW_DETAILS_MAP).get();
			if (softwareDetailsMap == null)
				softwareDetailsMap = new HashMap<>();
			for (int i = 0; i < sysObjResponse.length(); i++) {
				String softwareInsSysID = sysObjResponse.getJSONObject(i).get("sys_id").toString();
				String softwareSysID = sysObjResponse.getJSONObject(i).get("software").toString();
				Object componentID = softwareDetailsMap.get(softwareSysID);
                if (componentID != null) {
                    Row serviceNowCompRow = new Row("ServiceNowInvSWInstalledMapping");
                    serviceNowCompRow.set("COMPONENT_ID", Long.valueOf(Long.parseLong(componentID.toString())));
                    serviceNowCompRow.set("COMPUTER_ID", Long.valueOf(resourceId));
                    serviceNowCompRow.set("SYS_ID", softwareInsSysID);
					dataObject.addRow(serviceNowCompRow);
				}
			}
			DataAccess.add(dataObject);
		}
	}

	/**
	 * Collects sys_ids in response order. A null response gives an empty list.
	 */
	private List getSwInstallationSysIDS(JSONArray sysObjResponse) throws Exception {
		List arrayList = new ArrayList();
		if (sysObjResponse != null) {
			for (int i = 0; i < sysObjResponse.length(); i++) {
			    String sysid = sysObjResponse.getJSONObject(i).get("sys_id").toString();
				arrayList.add(sysid);
			}
		}
		return arrayList;
	}

	/**
	 * NetworkAdaper posting response
	 * @param sysObjResponse
	 * @throws Exception
	 */
	private void saveNwAdapterResponse(long resourceId, JSONArray sysObjResponse) throws Exception {
		// Every returned adapter name must be a key in HW_DETAILS_MAP; an absent name makes the
		// method throw before any row is stored. Each row records the component ID and type
		// against the computer and the new sys_id.
		if (sysObjResponse != null) {
			DataObject dataObject = new WritableDataObject();
			HashMap<String, String> hwDetailsMap = CacheAccess.getMapImpl().OrgCache.key(HW_DETAILS_MAP).get();
			if (hwDetailsMap == null)
				hwDetailsMap = new HashMap<>();
			for (int i = 0; i < sysObjResponse.length(); i++) {
				String sysid = sysObjResponse.getJSONObject(i).get("sys_id").toString();
				String packageName = sysObjResponse.getJSONObject(i).get("name").toString();
				JSONObject hwDetailsJson = new JSONObject(hwDetailsMap.get(packageName).toString());
				Object componentID = hwDetailsJson != null ? hwDetailsJson.get("component_id") : null;
				Object componentType = hwDetailsJson != null ? hwDetailsJson.get("component_type") : null;
				if (componentID != null) {
					Row serviceNowCompRow = new Row("ServiceNowInvHWComponentMapping");
					serviceNowCompRow.set("COMPONENT_ID", Long.valueOf(Long.parseLong(componentID.toString())));
					serviceNowCompRow.set("COMPONENT_TYPE", Long.valueOf(Long.parseLong(componentType.toString())));
					serviceNowCompRow.set("COMPUTER_ID", Long.valueOf(resourceId));
					serviceNowCompRow.set("SYS_ID", sysid);
					dataObject.addRow(serviceNowCompRow);
				}
			}
			DataAccess.add(dataObject);
		}
	}

	
	/** NetworkAdapter construct the SOAP Data for the computer's SYSID
	 * 
	 * @param serverDetails
	 * @param resourceId
	 * @param computerSysId
	 * @return
	 * @throws Exception
	 */
	public SOAPMessage constructNetworkAdapterData(HashMap<String, String> serverDetails, long resourceId, String computerSysId) throws Exception {
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_ci_network_adapter");
		// Adapter rows for this computer, tied to the given computer sys_id.
		JSONArray detailsArray = ServiceNowInvUtil.getInstance().getNWAdapterDetails(resourceId, computerSysId);
		HashMap nwAdapterMap = constructDataMap(detailsArray, ServiceNowInvUtil.getInstance().nwAdapterProperties());
		// Manufacturers waiting in the cache are posted first. The message is returned only when
		// there are adapters to insert.
		if (nwAdapterMap.size() > 0) {
			postManufacturerDataToServiceNow(serverDetails);
			String operation = "insertMultiple";
			serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", nwAdapterMap);
			soapMessage.saveChanges();
			return soapMessage;
		} else
			return null;
	}

	
	/** construct the SOAP Data and post to server for NetworkAdapter updated data
	 * 
	 * @param serverDetails
	 * @throws Exception
	 */
	public void constructNetworkAdapterUpdatedData(HashMap<String, String> serverDetails) throws Exception {
		// Expects the hwUpdatedMap cache entry to hold a mappedNwAdapters JSON array. Each adapter
		// in it is built as an update and posted with its own request.
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_ci_network_adapter");
		HashMap<String, String> hwUpdatedMap = CacheAccess.getMapImpl().OrgCache.key("hwUpdatedMap").get();
		JSONArray jsonArray = new JSONArray(hwUpdatedMap.get("mappedNwAdapters").toString());
		if (jsonArray != null) {
			int n = jsonArray.length();
			for (int i = 0; i < n; i++) {
				HashMap nwAdapterMap = constructDataMap(jsonArray.getJSONObject(i), ServiceNowInvUtil.getInstance().nwAdapterProperties());
				HashMap outerDetailsMap = new HashMap();
				outerDetailsMap.put(Integer.valueOf(0), nwAdapterMap);
				if (outerDetailsMap.size() > 0) {
					String operation = "update";
					serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", outerDetailsMap);
					soapMessage.saveChanges();
					ServiceNowRequestPost.getInstance().postDataToServiceNow(serverDetails,
							"/cmdb_ci_network_adapter.do?SOAP", soapMessage, false);
				}
			}
		}
	}

	/** For ServiceNow software Data creating the SoapMessage to post the data 
	 *  It will call removeDuplicateSoftwares so that software of same name and version is posted only once.
	 * @param serverDetails
	 * @param resourceId
	 * @return
	 * @throws Exception
	 */
	public SOAPMessage constructSoftwareData(HashMap<String, String> serverDetails, long resourceId) throws Exception {
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_ci_spkg");
		JSONArray jsonArray = ServiceNowInvUtil.getInstance().getSoftwareDetails(resourceId);
		// Drops duplicates before the map is built, so each name and version is inserted once per
		// run.
		JSONArray detailsArray = removeDuplicateSoftwares(jsonArray);
		// Also fills SW_DETAILS_MAP, SW_INSTALLATION_MAP and MANUFACTURER_DETAILS_MAP in the
		// cache, even when nothing needs inserting.
		HashMap softDetailsMap = constructSoftwareDataMap(detailsArray, ServiceNowInvUtil.getInstance().softwareProperties());
		if (!softDetailsMap.isEmpty()) {
			// Software manufacturers are created before their packages.
			postManufacturerDataToServiceNow(serverDetails);
			String operation = "insertMultiple";
			serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", softDetailsMap);
			soapMessage.saveChanges();
			return soapMessage;
		}
		return null;
	}

	/** Filter Duplicate software of same name and version after that version format is update in this method
	 *  by calling to
	 *  UpdateVersion method
	 * @param softwareDetails
	 * @return
	 * @throws Exception
	 */
	private JSONArray removeDuplicateSoftwares(JSONArray softwareDetails) throws Exception {
		// Keeps the first entry for each "name version" key and changes the kept objects in place.
		// A name that ends in its version loses that suffix, so "Editor 2.1" with version "2.1"
		// becomes "Editor"; the version is matched as a regular expression. A "-" version becomes
		// empty, and other versions go through updateVersion.
		HashMap hashMap = new HashMap();
		JSONArray modifiedDetails = new JSONArray();
		for (int i = 0; i < softwareDetails.length(); i++) {
			JSONObject jsonObject = softwareDetails.getJSONObject(i);
			String softwareName = jsonObject.get("software_name").toString();
			String softwareVersion = jsonObject.get("software_version").toString();
			String key = jsonObject.get("software_name").toString() + " " + jsonObject.get("software_version").toString();
			if (!hashMap.containsKey(key)) {
				hashMap.put(key, key);
				if (softwareName.matches(".*" + softwareVersion + "$")) {
					if (softwareName.lastIndexOf(softwareVersion) != -1) {
						jsonObject.put("software_name", softwareName.substring(0, softwareName.lastIndexOf(softwareVersion)).trim());
					}
				}
				if ("-".equalsIgnoreCase(softwareVersion)) {
					jsonObject.put("software_version", "");
				} else {
					jsonObject.put("software_version", updateVersion(softwareVersion));
				}
				modifiedDetails.put(jsonObject);
			}
		}
		return modifiedDetails;
	}
	/** For software Version format update
	 * 
	 * @param version
	 * @return
	 * @throws Exception
	 */
	public String updateVersion(String version) throws Exception {
		try {
			String[] versions = version.split("\\.");
			StringBuilder sb = new StringBuilder();
			for (String subVersion : versions) {
				try {
					// parseLong drops leading zeros, so "007" becomes "7". A group that is not a
					// number is appended unchanged.
					subVersion = Long.toString(Long.parseLong(subVersion));
					sb.append(subVersion).append(".");
				} catch (Exception e) {
					sb.append(subVersion).append(".");
				}
			}
			// Removes the last appended dot.
			version = sb.substring(0, sb.toString().lastIndexOf("."));
			while (version.matches(".*\\.00\\..*")) {
				version = version.replaceAll("\\.00\\.", ".0.");
			}
			if (version.matches(".*\\.00$")) {
				version = version.replaceAll("\\.00$", ".0");
			}
			while (version.matches(".*\\.0\\.0$")) {
				version = version.substring(0, version.lastIndexOf(".0.0")) + ".0";
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "updateVersion() Returning version" + version, e);
		}
		return version;
	}

	public SOAPMessage constructSoftwareInstallationData(String computerSysId, HashMap<String , String> softwareInstallationMap)
			throws Exception {
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_software_instance");
		JSONArray detailsArray = ServiceNowInvUtil.getInstance().getSoftwareInstalledDetails(computerSysId,softwareInstallationMap);

		// The map is built from the getSoftwareInstalledDetails rows using the installed-software
		// property names. It is sent as one insertMultiple, even when the rows are empty.
		HashMap softDetailsMap = constructDataMap(detailsArray, ServiceNowInvUtil.getInstance().softwareInstalledProperties());

		String operation = "insertMultiple";
		serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", softDetailsMap);
		soapMessage.saveChanges();

		return soapMessage;
	}

	public SOAPMessage constructSWInsData(List sysIDs) throws Exception {
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_software_instance");
		String operation = "getRecords";
		JSONArray detailsArray = getSoftwareInstallationColumns(sysIDs);
		// The request carries a single criteria row: an encoded query from getINCriteria over the
		// given sys_ids, and the columns to leave out of the reply.
		HashMap swDetailsMap = constructDataMap(detailsArray, ServiceNowDataSyncHandler.getInstance().commonSyncProperties());

		serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", swDetailsMap);
		soapMessage.saveChanges();		
		return soapMessage;
	}

	private JSONArray getSoftwareInstallationColumns(List sysIDs) throws Exception {
		JSONArray swCols = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		ServiceNowDataSyncHandler serviceNowDataSyncHandler = ServiceNowDataSyncHandler.getInstance();
		jsonObject.put("excluded_columns", serviceNowDataSyncHandler.getSWInstallationExcludedColumns());
		jsonObject.put("encoded_query", serviceNowDataSyncHandler.getINCriteria(sysIDs));
		swCols.put(jsonObject);
		return swCols;
	}

	/**
	 * Removal of SoftwareInstalltion data in Db and ServiceNow 
	 */
	public void postSoftwareRemovalData(HashMap<String, String> serverDetails, long resourceId) throws Exception {
		// Selects this computer's installation mappings, filtered through a subquery on the
		// component IDs that InvSWInstalled holds for it. Each matching record is deleted in
		// ServiceNow with its own request.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ServiceNowInvSWInstalledMapping"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWInstalledMapping", "MAPPING_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWInstalledMapping", "COMPONENT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWInstalledMapping", "COMPUTER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvSWInstalledMapping", "SYS_ID"));
		SelectQuery innerSelectQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
		innerSelectQuery.addSelectColumn(Column.getColumn("InvSWInstalled", "COMPONENT_ID"));
		innerSelectQuery.setCriteria(new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), Long.valueOf(resourceId), 0));

		DerivedColumn subQuery = new DerivedColumn("COMPONENT_ID", innerSelectQuery);
		Criteria criteria = new Criteria(Column.getColumn("ServiceNowInvSWInstalledMapping", "COMPUTER_ID"), Long.valueOf(resourceId), 0);
		criteria = criteria.and(Column.getColumn("ServiceNowInvSWInstalledMapping", "COMPONENT_ID"), subQuery, 9);
		selectQuery.setCriteria(criteria);
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		DataObject dataObject = DataAccess.get(selectQuery);
		if ((dataObject != null) && (!dataObject.isEmpty())) {
			Iterator iterator = dataObject.getRows("ServiceNowInvSWInstalledMapping");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String sysID = row.get("SYS_ID").toString();
			    SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_software_instance");
				HashMap sysIdMap = new HashMap();
				sysIdMap.put("sys_id", sysID);
				HashMap softDetailsMap = new HashMap();
				softDetailsMap.put("1", sysIdMap);
				String operation = "deleteRecord";
				serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", softDetailsMap);
				soapMessage.saveChanges();
				JSONObject responseObject = ServiceNowResponseParser.getInstance().processResponse(ServiceNowRequestPost.getInstance()
						.postDataToServiceNow(serverDetails, "/cmdb_software_instance.do?SOAP", soapMessage, false));
				// The local mapping row is deleted only when the delete response counts as
				// success, so a failed delete is tried again on a later run.
				if (parseDeleteResponse(responseObject.optJSONObject("deleteRecordResponse"))) {
					DataAccess.delete("ServiceNowInvSWInstalledMapping", new Criteria(Column.getColumn("ServiceNowInvSWInstalledMapping", "SYS_ID"), sysID, 0));
					logger.fine("Successfully removed the software instance for sysid \t" + sysID);
				} else
					logger.warning("Unable to remove the software instance for sysid \t" + sysID);
			}
		}
	}
	
	/**
	 * Removal of HWComponent data in Db and ServiceNow 
	 */
	public void constructNWAdapterRemovalData(HashMap<String, String> serverDetails, long resourceId) throws Exception {
		// Follows the same pattern as postSoftwareRemovalData, but for adapter mappings against
		// InvHWComponent and the network adapter table.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ServiceNowInvHWComponentMapping"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvHWComponentMapping", "MAPPING_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvHWComponentMapping", "COMPONENT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvHWComponentMapping", "COMPUTER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvHWComponentMapping", "COMPONENT_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvHWComponentMapping", "SYS_ID"));
		SelectQuery innerSelectQuery = new SelectQueryImpl(Table.getTable("InvHWComponent"));
		innerSelectQuery.addSelectColumn(Column.getColumn("InvHWComponent", "COMPONENT_ID"));
		innerSelectQuery.setCriteria(new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), Long.valueOf(resourceId), 0));

		DerivedColumn subQuery = new DerivedColumn("COMPONENT_ID", innerSelectQuery);
		Criteria criteria = new Criteria(Column.getColumn("ServiceNowInvHWComponentMapping", "COMPUTER_ID"), Long.valueOf(resourceId), 0);
		criteria = criteria.and(Column.getColumn("ServiceNowInvHWComponentMapping", "COMPONENT_ID"), subQuery, 9);
		selectQuery.setCriteria(criteria);
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		DataObject dataObject = DataAccess.get(selectQuery);
		if ((dataObject != null) && (!dataObject.isEmpty())) {
			Iterator iterator = dataObject.getRows("ServiceNowInvHWComponentMapping");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String sysID = row.get("SYS_ID").toString();
			    SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_ci_network_adapter");
				HashMap sysIdMap = new HashMap();
				sysIdMap.put("sys_id", sysID);
				HashMap softDetailsMap = new HashMap();
				softDetailsMap.put("1", sysIdMap);
				String operation = "deleteRecord";
				serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", softDetailsMap);
				soapMessage.saveChanges();
				JSONObject responseObject = ServiceNowResponseParser.getInstance().processResponse(ServiceNowRequestPost.getInstance()
						.postDataToServiceNow(serverDetails, "/cmdb_ci_network_adapter.do?SOAP", soapMessage, false));
				if (parseDeleteResponse(responseObject.optJSONObject("deleteRecordResponse"))) {
					DataAccess.delete("ServiceNowInvHWComponentMapping", new Criteria(Column.getColumn("ServiceNowInvHWComponentMapping", "SYS_ID"), sysID, 0));
					logger.fine("Successfully removed the hardware instance for sysid \t" + sysID);
				} else
					logger.warning("Unable to remove the hardware instance for sysid \t" + sysID);
			}
		}
	}

	
	/** For computer creating the SOAP data (insert, or update when a SYSID exists), after posting its manufacturer
	 * 
	 * @param serverDetails
	 * @param resourceId
	 */
	public SOAPMessage constructComputerData(HashMap<String, String> serverDetails, long resourceId, String sysID, boolean isQueryFilterNeeded, JSONObject queueJSON) throws Exception {
		// The computer's own manufacturer is posted first when it has no mapping, so the computer
		// record can refer to it.
		constructManufacturerDataForResource(serverDetails, resourceId);
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		ServiceNowInvUtil serviceNowInvUtil = ServiceNowInvUtil.getInstance();
		SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_ci_computer");
		String operation = "insert";
		JSONArray computerDetails = serviceNowInvUtil.getComputerDetails(resourceId);
		if (!computerDetails.isEmpty()) {
			Long startTime = System.currentTimeMillis();
			// CPU data is read only when not filtering, or when the diff reports a change for
			// class 3.
			JSONArray cpuDetails = ((isQueryFilterNeeded) && 
					!InvDiffScanFilterUtil.isAnyDataChanged(queueJSON, new int[] { 3 })) ? new JSONArray() 
							: constructDataForCPU(serverDetails, resourceId);
					if (!cpuDetails.isEmpty()) {
					    // The first CPU row is merged into the first computer row, and on a shared
					    // key the CPU value wins. The merged row is appended, so it ends up last
					    // if there were more rows.
					    Map combinedDetailsMap = ((JSONObject) computerDetails.remove(0)).toMap();
					    combinedDetailsMap.putAll(cpuDetails.getJSONObject(0).toMap());
					    computerDetails.put(new JSONObject(combinedDetailsMap));
					}
					Long endTime = System.currentTimeMillis();
		logger.info(">>> constructCPUData() - " + (endTime - startTime));
		}
		HashMap compDetailsMap;
		// A known sys_id turns the insert into an update of that record, and the update map
		// carries the sys_id.
		if (sysID != null) {
			compDetailsMap = constructUpdateDataMap(computerDetails, serviceNowInvUtil.computerProperties(), sysID);
			operation = "update";
		} else {
			compDetailsMap = constructDataMap(computerDetails, serviceNowInvUtil.computerProperties());
		}
		serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", compDetailsMap);
		soapMessage.saveChanges();
		return soapMessage;
	}
	
	
	/** constructData for CPU 
	 * 
	 * @param serverDetails
	 * @param resourceId
	 * @return
	 */
	private JSONArray constructDataForCPU(HashMap<String, String> serverDetails, long resourceId) {
		// Groups processor rows by name, manufacturer, speed, family and manufacturer mapping, and
		// sums NO_OF_CORES; two identical 4-core rows give one row with a core count of 8.
		// Manufacturers with no ServiceNow mapping are posted at once. Errors are logged and the
		// rows read so far are returned.
		HashMap<String, String> manufacturerDetailsMap = new HashMap<>();
		JSONArray jsonArray = new JSONArray();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
		selectQuery.addJoin(new Join("InvComputer", "InvHWComponent", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, 2));
		selectQuery.addJoin(new Join("InvHWComponent", "InvProcessor", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
		selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[] { "HW_ID" }, new String[] { "HW_ID" }, 2));
		selectQuery.addJoin(new Join("InvHW", "InvManufacturer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
		selectQuery.addJoin(new Join("InvManufacturer", "ServiceNowInvManufacturerMapping", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 1));
	    selectQuery.setCriteria(new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), Long.valueOf(resourceId), 0));
		ArrayList selectColumns = new ArrayList();
		selectColumns.add(Column.getColumn("InvHW", "HW_NAME"));
		selectColumns.add(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
		selectColumns.add(Column.getColumn("InvProcessor", "CLOCK_SPEED"));
		selectColumns.add(Column.getColumn("InvProcessor", "FAMILY"));
		selectColumns.add(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
		selectColumns.add(Column.getColumn("ServiceNowInvManufacturerMapping", "SYS_ID"));
		GroupByClause groupByClause = new GroupByClause(selectColumns);
		selectQuery.setGroupByClause(groupByClause);

		// The sum column is added after the grouping columns, which makes it the seventh value
		// read below.
		Column coreColumn = Column.getColumn("InvProcessor", "NO_OF_CORES");
		Column coreCount = coreColumn.summation();
		selectColumns.add(coreCount);

		selectQuery.addSelectColumns(selectColumns);
		Connection connection = null;
		DataSet dataSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

			if (dataSet != null) {
				while (dataSet.next()) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("cpu_name", dataSet.getValue(1));
					jsonObject.put("cpu_manufacturer", dataSet.getValue(2));
					jsonObject.put("cpu_speed", dataSet.getValue(3));
					jsonObject.put("cpu_type", dataSet.getValue(4));
					jsonObject.put("cpu_core_count", dataSet.getValue(7));
					jsonArray.put(jsonObject);
					Object manufacturerID = dataSet.getValue(5);
					Object manSysID = dataSet.getValue(6);
					// A null mapping sys_id means the manufacturer is not in ServiceNow yet, so it
					// is queued by name.
					if (manSysID == null) {
						manufacturerDetailsMap.put(String.valueOf(dataSet.getValue(2)), String.valueOf(manufacturerID));
					}
				}
				// Replaces any manufacturer map already in the cache, and the posting that follows
				// removes it.
				CacheAccess.getMapImpl().OrgCache.key(MANUFACTURER_DETAILS_MAP).set(manufacturerDetailsMap);
	            postManufacturerDataToServiceNow(serverDetails);
			}
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, "constructManufacturerDataForResource", "DataAccessException while getting manufacturer name for resource \t" + resourceId, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "constructManufacturerDataForResource", "Exception while getting manufacturer name for resource \t" + resourceId, e);
		} finally {
			// Runs on every path, so the connection is not left open after an error.
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				SyMLogger.error(logger, sourceClass, "constructManufacturerDataForResource", "SQLException while closing connection for resource \t" + resourceId, e);
			}
		}
		return jsonArray;
	}
	
	/** construct manufacturer data for resource to post it to instance
	 * 
	 * @param serverDetails
	 * @param resourceId
	 */
	private void constructManufacturerDataForResource(HashMap<String, String> serverDetails, long resourceId) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
		selectQuery.addJoin(new Join("InvComputer", "InvManufacturer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
		selectQuery.addJoin(new Join("InvComputer", "ServiceNowInvManufacturerMapping", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 1));
		selectQuery.setCriteria(new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), Long.valueOf(resourceId), 0));
		selectQuery.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("InvComputer", "MANUFACTURER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvManufacturerMapping", "MAPPING_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvManufacturerMapping", "MANUFACTURER_ID"));
		try {
			DataObject dataObject = DataAccess.get(selectQuery);
			if ((dataObject != null) && (!dataObject.isEmpty())) {
				Row serviceNowManRow = dataObject.getRow("ServiceNowInvManufacturerMapping");
				// A missing mapping row, or one without a manufacturer ID, means the manufacturer
				// is not in ServiceNow yet, and it is posted on its own.
				if ((serviceNowManRow == null) || (serviceNowManRow.get("MANUFACTURER_ID") == null)) {
					HashMap<String, String> manufacturerDetailsMap = new HashMap<>();
					Row manufactureRow = dataObject.getRow("InvManufacturer");
					manufacturerDetailsMap.put(String.valueOf(manufactureRow.get("MANUFACTURER_NAME")),
							String.valueOf(manufactureRow.get("MANUFACTURER_ID")));
					postManufacturerDataToServiceNow(serverDetails, manufacturerDetailsMap);
				}
			}
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, "constructManufacturerDataForResource", "DataAccessException while getting manufacturer name for resource \t"
					+ resourceId, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "constructManufacturerDataForResource", "Exception while getting manufacturer name for resource \t"
					+ resourceId, e);
		}
	}

	/**
	 * Posts whatever manufacturer map is currently in the cache. A null or empty map posts nothing
	 * but still clears the key.
	 */
	private void postManufacturerDataToServiceNow(HashMap<String, String> serverDetails) throws Exception {
		HashMap<String, String> manufacturerDetailsMap = CacheAccess.getMapImpl().OrgCache.key(MANUFACTURER_DETAILS_MAP).get();
		postManufacturerDataToServiceNow(serverDetails, manufacturerDetailsMap);
	}

	/**
	 * Sends one insertMultiple to core_company and stores the returned sys_ids. The cache key is
	 * removed in every case, even when the map came from the caller, so any pending cache map is
	 * dropped too.
	 */
	private void postManufacturerDataToServiceNow(HashMap<String, String> serverDetails, HashMap<String, String> manufacturerDetailsMap) throws Exception {
		if ((manufacturerDetailsMap != null) && (!manufacturerDetailsMap.isEmpty())) {
			ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
			SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/core_company");
			HashMap ManufacDetailsMap = constructDataMap(getManufacturerDetails(manufacturerDetailsMap), ServiceNowInvUtil.getInstance().manufacProperties());
			String operation = "insertMultiple";
			serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", ManufacDetailsMap);
			soapMessage.saveChanges();
			JSONObject responseObject = ServiceNowResponseParser.getInstance().processMultipleResponse(ServiceNowRequestPost.getInstance()
					.postDataToServiceNow(serverDetails, "/core_company.do?SOAP", soapMessage, false));
			saveManufacturerResponse(responseObject.optJSONArray("insertMultipleResponse"), manufacturerDetailsMap);
		}
		CacheAccess.getMapImpl().OrgCache.key(MANUFACTURER_DETAILS_MAP).remove();
	}

	/**
	 * Matches each returned name back to its local ID, skipping names not in the map. A response
	 * that is not an array adds no rows.
	 */
	private void saveManufacturerResponse(Object sysObjResponse, HashMap<String, String> manufacturerDetailsMap) throws Exception {
		if ((sysObjResponse != null) && (manufacturerDetailsMap != null)) {
			DataObject dataObject = new WritableDataObject();
			if ((sysObjResponse instanceof JSONArray)) {
				for (int i = 0; i < ((JSONArray) sysObjResponse).length(); i++) {
					String sysid = ((JSONArray) sysObjResponse).getJSONObject(i).get("sys_id").toString();
					String manName = ((JSONArray) sysObjResponse).getJSONObject(i).get("name").toString();
					Object manId = manufacturerDetailsMap.get(manName);
					if (manId != null) {
						Row serviceNowCompRow = new Row("ServiceNowInvManufacturerMapping");
						serviceNowCompRow.set("MANUFACTURER_ID", Long.valueOf(Long.parseLong(manId.toString())));
						serviceNowCompRow.set("SYS_ID", sysid);
						dataObject.addRow(serviceNowCompRow);
					}
				}
			}
			DataAccess.add(dataObject);
		}
	}

	/**
	 * Sends only the names, each flagged as a manufacturer. The local IDs stay in the map for
	 * saveManufacturerResponse.
	 */
	private JSONArray getManufacturerDetails(HashMap<String, String> manufacturerDetailsMap) throws Exception {
		JSONArray manufacturerDetails = new JSONArray();
		if ((manufacturerDetailsMap != null) && (manufacturerDetailsMap.size() > 0)) {
			Set keySet = manufacturerDetailsMap.keySet();
			Iterator iterator = keySet.iterator();
			while (iterator.hasNext()) {
				Object key = iterator.next();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("manufacturer_name", key);
				jsonObject.put("manufacturer", "true");
				manufacturerDetails.put(jsonObject);
			}
		}
		return manufacturerDetails;
	}
	
	/** Get computer Sysid from Mapping table computer_ID, otherwise sync it from ServiceNow
	 * 
	 * @param resourceId
	 * @return
	 * @throws Exception
	 */
	private String getSysIDForResourceID(long resourceId) throws Exception {
		DataObject dataObject = DataAccess.get("ServiceNowInvComputerMapping", new Criteria(Column.getColumn("ServiceNowInvComputerMapping", "COMPUTER_ID"),
				Long.valueOf(resourceId), 0));
		if ((dataObject != null) && (!dataObject.isEmpty())) {
			Row row = dataObject.getRow("ServiceNowInvComputerMapping");
			// Returns whatever the column holds. The same column also receives the "true" or
			// "false" text written by saveDataPostingResponse.
			return row.get("SYS_ID").toString();
		}
		
		// With no mapping row, the sys_id is fetched from ServiceNow by
		// syncComputerDataFromServiceNow.
		return ServiceNowDataSyncHandler.getInstance().syncComputerDataFromServiceNow(resourceId);
	}

	/**
	 * Update counterpart of constructDataMap: one inner map per row, keyed by row index, each with
	 * sys_id added. The differences are that first_discovered is never sent, discovery_source is
	 * always the product name, and the AD domain goes under dnsDomainName.
	 */
	public HashMap constructUpdateDataMap(JSONArray detailsArray, HashMap compProps, String sysID) throws Exception {
		HashMap outerDetailsMap = new HashMap();
		String model_id = null;
		String manufacture = null;
		String emptyValue = "";
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		String modelPostingNewFlow = String.valueOf(serviceNowUtil.getServiceNowParameter("MODELID_POSTING_NEWFLOW"));
		boolean isSwitchToServer = Boolean.parseBoolean(serviceNowUtil.getServiceNowParameter("IS_SWITCH_TO_SERVER"));
		String osName = null;
		logger.log(Level.INFO, "Switch to Windows Server Mode is Enabled :  \t" + isSwitchToServer);
		for (int i = 0; i < detailsArray.length(); i++) {
			HashMap innerDetailsMap = new HashMap();
			JSONObject detailsObject = detailsArray.getJSONObject(i);
			osName = detailsObject.optString("os_name");
			Set compPropsSet = compProps.keySet();
			Iterator iterator = compPropsSet.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				String value = compProps.get(key).toString();
				if (detailsObject.has(value)) {
					String detailsObjectValue = detailsObject.optString(value);
					// Empty and "--" values are left out of the map and only named in the log.
					if ((detailsObjectValue == null) || (detailsObjectValue.isEmpty()) || (detailsObjectValue.equals("--"))) {
						emptyValue = emptyValue + " | " + value;
					} else {
						try {
							if (key.equalsIgnoreCase("warranty_expiration")) {
								String date = detailsObjectValue;
								try {
									date = Utils.getDate(Long.valueOf(date), "MM/dd/yyyy");
								} catch (Exception exx) {
									logger.log(Level.WARNING, "Exception while getting date for posting to servicenow", exx);
								}
								innerDetailsMap.put(key, date);
							} else if (key.equalsIgnoreCase("model_id")) {
								model_id = detailsObjectValue;
								innerDetailsMap.put("model_id", model_id);
							} else if (key.equalsIgnoreCase("manufacturer")) {
								manufacture = detailsObjectValue;
								innerDetailsMap.put("manufacturer", manufacture);
							} else if (key.equalsIgnoreCase("discovery_source")) {
								innerDetailsMap.put("discovery_source", SyMUtil.getProductProperty("productname"));
							} else if (key.equalsIgnoreCase("os_domain")) {
								String dnsDomainName = detailsObjectValue;
								String adDomainName = SoMUtil.getInstance().getADDomainName(dnsDomainName);
								if ((adDomainName == null) || (adDomainName.equals("") || (adDomainName.equals("--")))) {
									adDomainName = dnsDomainName;
								} else {
									innerDetailsMap.put("dnsDomainName", adDomainName);
								}
								innerDetailsMap.put("os_domain", adDomainName);
							} else if (key.equalsIgnoreCase("assigned_to")) {
								setAssignedToUser(innerDetailsMap, detailsObjectValue);
							} else if ((detailsObject.has(value)) && (!key.equalsIgnoreCase("first_discovered"))) {
								innerDetailsMap.put(key, detailsObjectValue);
							}
							// Once both model and manufacturer are known, model_id becomes
							// "manufacturer model", e.g. "Acme X100". This happens when
							// MODELID_POSTING_NEWFLOW is unset or "true"; String.valueOf turns an
							// unset value into the text "null". Any other value keeps the bare
							// model.
							if ((model_id != null) && (manufacture != null)) {
								if (modelPostingNewFlow == null) {
									innerDetailsMap.put("model_id", manufacture + " " + model_id);
								} else if (modelPostingNewFlow.equalsIgnoreCase("null")) {
									innerDetailsMap.put("model_id", manufacture + " " + model_id);
								} else if (modelPostingNewFlow.equalsIgnoreCase("true")) {
									innerDetailsMap.put("model_id", manufacture + " " + model_id);
								}
							}
							if ((key.equalsIgnoreCase("last_discovered"))) {
								Long lastSuccessFullScan = Long.valueOf(detailsObject.optLong(value));
								innerDetailsMap.put("last_discovered", Utils.getDate(lastSuccessFullScan, "yyyy-MM-dd HH:mm:ss"));
							}
						} catch (Exception e) {
							logger.log(Level.INFO, "Exception whie Update Data Map {0}", e);
						}
					}
				} else if(key.equalsIgnoreCase("sys_class_name") && isSwitchToServer && osName != null && osName.toLowerCase().contains("server") && osName.toLowerCase().contains("windows")){
					innerDetailsMap.put("sys_class_name","cmdb_ci_win_server");
				}
				else if(key.equalsIgnoreCase("discovery_source")){
						innerDetailsMap.put("discovery_source", SyMUtil.getProductProperty("productname"));
				}
				
			}
			if (!emptyValue.equals("")) {
				logger.log(Level.INFO, "Following Empty detailsObject values are not posted to Service Now " + " " + emptyValue);
			}
			innerDetailsMap.put("sys_id", sysID);
			outerDetailsMap.put(Integer.valueOf(i), innerDetailsMap);
		}
		return outerDetailsMap;
	}

	/**
	 * Splits software into three cases. No ServiceNow sys_id yet gives an insert entry; a sys_id
	 * without an installation sys_id gives an installation map entry; otherwise nothing is sent.
	 * Every row also gets a "name version" details entry, known sys_ids map to component IDs, and
	 * the three maps replace those in the cache.
	 */
	private HashMap constructSoftwareDataMap(JSONArray detailsArray, HashMap compProps) throws Exception {
		HashMap outerDetailsMap = new HashMap();
		HashMap<String, String> softwareDetailsMap = new HashMap<>();
		HashMap<String, String> softwareInstallationMap = new HashMap<>();
		HashMap<String, String> manufacturerDetailsMap = new HashMap<>();
		String discoverySource = SyMUtil.getProductProperty("productname");
		for (int i = 0; i < detailsArray.length(); i++) {
			HashMap innerDetailsMap = new HashMap();
			JSONObject detailsObject = detailsArray.getJSONObject(i);
			Object sysID = detailsObject.get("servicenow_sw_sys_id");
			Object componentSysID = detailsObject.get("servicenow_component_sys_id");
			Object swManID = detailsObject.get("servicenow_manufacturer_sys_id");
			// Manufacturers without a sys_id are queued by name for posting before the software.
			if ((swManID == null) || ("--".equals(swManID))) {
				manufacturerDetailsMap.put(String.valueOf(detailsObject.get("manufacturer_name")), String.valueOf(detailsObject.get("manufacturer_id")));
			}
			if ((sysID == null) || ("--".equals(String.valueOf(sysID)))) {
				Set compPropsSet = compProps.keySet();
				Iterator iterator = compPropsSet.iterator();
				while (iterator.hasNext()) {
					String key = iterator.next().toString();
					String value = compProps.get(key).toString();
					innerDetailsMap.put(key, detailsObject.optString(value));
				}
				innerDetailsMap.put("discovery_source",discoverySource);
			} else if ((componentSysID == null) || ("--".equals(String.valueOf(componentSysID)))) {
				// The key is "name version", trimmed, matching the package_name lookups in
				// saveSoftwareResponse.
				softwareInstallationMap.put(String.valueOf(detailsObject.get("software_name") + " " + detailsObject.get("software_version")).trim(),
						String.valueOf(detailsObject.get("servicenow_sw_sys_id")));
			}
			if ((sysID != null) && (!"--".equals(String.valueOf(sysID)))) {
				softwareDetailsMap.put(String.valueOf(sysID), String.valueOf(detailsObject.get("component_id")));
			}
			JSONObject softwareDetails = new JSONObject();
			softwareDetails.put("installed_date", detailsObject.get("installed_date"));
			softwareDetails.put("uninstall_string", detailsObject.get("uninstall_string"));
			softwareDetails.put("software_id", detailsObject.get("software_id"));
			softwareDetails.put("software_name", detailsObject.get("software_name"));
			softwareDetails.put("component_id", detailsObject.get("component_id"));
			softwareDetails.put("sys_id", sysID);

			// Uses the same key shape: "Foo" with version "1.2" gives "Foo 1.2", and an empty
			// version gives just "Foo".
			String packageVersion = detailsObject.get("software_version").equals("") ? "" : " " + String.valueOf(detailsObject.get("software_version")).trim();
			softwareDetailsMap.put(detailsObject.get("software_name") + packageVersion, softwareDetails.toString());
			// Rows with nothing to insert leave gaps in the index keys of the outer map.
			if (innerDetailsMap.size() > 0) {
				outerDetailsMap.put(Integer.valueOf(i), innerDetailsMap);
			}
		}
		CacheAccess.getMapImpl().OrgCache.key(SW_DETAILS_MAP).set(softwareDetailsMap);
		CacheAccess.getMapImpl().OrgCache.key(MANUFACTURER_DETAILS_MAP).set(manufacturerDetailsMap);
		CacheAccess.getMapImpl().OrgCache.key(SW_INSTALLATION_MAP).set(softwareInstallationMap);
		return outerDetailsMap;
	}

	/**
	 * Keys each row's map by its array index. A null array gives an empty map.
	 */
	public HashMap constructDataMap(JSONArray detailsArray, HashMap compProps) throws Exception { 
		HashMap outerDetailsMap = new HashMap();
		if (detailsArray != null) {
			for (int i = 0; i < detailsArray.length(); i++) {
				outerDetailsMap.put(i, constructDataMap(detailsArray.getJSONObject(i), compProps));
			}
		}
		return outerDetailsMap;
	}
	
	/**
	 * compProps maps each output field to the details field it is read from. Present, non-empty
	 * values are copied, with special handling for warranty dates, os_domain and dns_domain, the
	 * assigned user, model_id and the discovered dates. A missing field adds only sys_class_name
	 * or discovery_source.
	 */
	public HashMap constructDataMap(JSONObject detailsObject, HashMap compProps) throws Exception {
		HashMap detailsMap = new HashMap();
		Set compPropsSet = compProps.keySet();
		String model_id = null;
		String manufacture = null;
		String emptyValue = "";
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		String modelPostingNewFlow = String.valueOf(serviceNowUtil.getServiceNowParameter("MODELID_POSTING_NEWFLOW"));
		boolean isSwitchToServer = Boolean.parseBoolean(serviceNowUtil.getServiceNowParameter("IS_SWITCH_TO_SERVER"));
		String osName = detailsObject.optString("os_name");
		logger.log(Level.INFO, "Switch to Windows Server Mode is Enabled :  \t" + isSwitchToServer);
		Iterator iterator = compPropsSet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			String value = compProps.get(key).toString();
			if (detailsObject.has(value)) {
				String detailsObjectValue = detailsObject.optString(value);
				if ((detailsObjectValue == null) || (detailsObjectValue.isEmpty()) || (detailsObjectValue.equals("--"))) {
					emptyValue = emptyValue + " | " + value;
				} else {
					try {
						if (key.equalsIgnoreCase("warranty_expiration")) {
							String date = detailsObjectValue;
							try {
								// A value that is not a number keeps its original text.
								date = Utils.getDate(Long.valueOf(date), "MM/dd/yyyy");
							} catch (Exception exx) {
								logger.log(Level.WARNING, "Exception while getting date for posting to servicenow", exx);
							}
							detailsMap.put(key, date);
						} else if (key.equalsIgnoreCase("model_id")) {
							model_id = detailsObjectValue;
							detailsMap.put("model_id", model_id);
						} else if (key.equalsIgnoreCase("manufacturer")) {
							manufacture = detailsObjectValue;
							detailsMap.put(key, manufacture);
						} else if (key.equalsIgnoreCase("os_domain")) {
							String dnsDomainName = detailsObjectValue;
							String adDomainName = SoMUtil.getInstance().getADDomainName(dnsDomainName);
							// With no AD name, the domain value is sent unchanged as os_domain and
							// dns_domain is not set.
							if ((adDomainName == null) || (adDomainName.equals("") || (adDomainName.equals("--")))) {
								adDomainName = dnsDomainName;
							} else {
								detailsMap.put("dns_domain", adDomainName);
							}
							detailsMap.put("os_domain", adDomainName);
						}else if (key.equalsIgnoreCase("assigned_to")) {
							setAssignedToUser(detailsMap, detailsObjectValue);
						} else {
							detailsMap.put(key, detailsObjectValue);
						}

						if ((model_id != null) && (manufacture != null)) {
							if (modelPostingNewFlow == null) {
								detailsMap.put("model_id", manufacture + " " + model_id);
							} else if (modelPostingNewFlow.equalsIgnoreCase("null")) {
								detailsMap.put("model_id", manufacture + " " + model_id);
							} else if (modelPostingNewFlow.equalsIgnoreCase("true")) {
								detailsMap.put("model_id", manufacture + " " + model_id);
							}
						}
						// Replaces the raw value with a formatted date. optLong gives 0 for a
						// value that is not a number.
						if ((key.equalsIgnoreCase("first_discovered"))) {
							Long lastSuccessFullScan = Long.valueOf(detailsObject.optLong(value));
							detailsMap.put("first_discovered", Utils.getDate(lastSuccessFullScan, "yyyy-MM-dd HH:mm:ss"));
						}
						if ((key.equalsIgnoreCase("last_discovered"))) {
							Long lastSuccessFullScan = Long.valueOf(detailsObject.optLong(value));
							detailsMap.put("last_discovered", Utils.getDate(lastSuccessFullScan, "yyyy-MM-dd HH:mm:ss"));
						}
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception whie Update Data Map {0}", e);
					}
				}
			} else if(key.equalsIgnoreCase("sys_class_name") && isSwitchToServer && osName != null && osName.toLowerCase().contains("server") && osName.toLowerCase().contains("windows")){
				detailsMap.put("sys_class_name","cmdb_ci_win_server");
			}
			else if(key.equalsIgnoreCase("discovery_source")){
				detailsMap.put("discovery_source", SyMUtil.getProductProperty("productname"));
			}
		}
		if (!emptyValue.equals("")) {
			logger.log(Level.INFO, "Following Empty detailsObject values are not posted to Service Now" + emptyValue);
		}	
		return detailsMap;
	}

	/**
	 * getSingleUser picks one user from the list, and that user's sys_id is looked up in
	 * ServiceNow. Only when the lookup finds one is assigned_to set and the user cached as
	 * LAST_POSTED_USER, which saveUserPostingResponse then maps.
	 */
	private void setAssignedToUser(HashMap detailsMap, String loggedUsers) {
		String userSysId;
		String loggedUser = ServiceNowInvUtil.getInstance().getSingleUser(loggedUsers);
		if ((loggedUser == null) || (loggedUser.isEmpty())) {
			logger.log(Level.WARNING, "Username is null / empty ...");
		} else {
			userSysId = ServiceNowInvUtil.getInstance().getUserSysIdFromInstance(loggedUser);
			if ((userSysId != null) && (!userSysId.isEmpty())) {
				detailsMap.put("assigned_to", userSysId);
				CacheAccess.getStringImpl().OrgCache.key("LAST_POSTED_USER").set(loggedUser);
			}
		}
	}

	/**
	 * With SN_ASSET_DELETION unset or true, each computer is deleted in ServiceNow, and only those
	 * whose delete counts as success lose their local mappings. When it is false, every local
	 * mapping is removed while ServiceNow keeps the records. Every resource needs a sys_id in the
	 * looked-up map, or the lookup throws.
	 */
	public void deleteComputersFromServiceNow(List resourceIDs) throws Exception { 
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		String assetDelValue = serviceNowUtil.getServiceNowParameter("SN_ASSET_DELETION");
		ArrayList deletedResources = new ArrayList();
		HashMap serviceNowIDsMap = getServiceNowIdsForComputer(resourceIDs); 
		boolean assetDeletion = true;
		if (assetDelValue != null) {
			assetDeletion = Boolean.valueOf(assetDelValue).booleanValue();
		}
		HashMap<String, String> serverDetails = serviceNowUtil.getServerDetails();
		for (int i = 0; i < resourceIDs.size(); i++) {
			Long resourceID = (Long) resourceIDs.get(i);
			if (assetDeletion) {
				boolean isRemoved = removeComputers(serverDetails, serviceNowIDsMap.get(resourceID).toString());
				if (isRemoved) {
					deletedResources.add(resourceID);
				}
			} else {
				deletedResources.add(resourceID);
			}
		}
		deleteServiceNowDataInDC(deletedResources);
		logger.log(Level.INFO, "Asset Deleted in Servicenow" + assetDeletion);
	}
	
	/**
	 * Removes the computer, installation and adapter mappings of the listed computers, but not
	 * software or manufacturer mappings.
	 */
	public void deleteServiceNowDataInDC(List deletedResources) throws Exception {
		DataAccess.delete("ServiceNowInvComputerMapping", new Criteria(new Column("ServiceNowInvComputerMapping", "COMPUTER_ID"), deletedResources.toArray(), 8));
		DataAccess.delete("ServiceNowInvSWInstalledMapping", new Criteria(new Column("ServiceNowInvSWInstalledMapping", "COMPUTER_ID"), deletedResources.toArray(), 8));
		DataAccess.delete("ServiceNowInvHWComponentMapping", new Criteria(new Column("ServiceNowInvHWComponentMapping", "COMPUTER_ID"), deletedResources.toArray(), 8));
	}

	/**
	 * The older ServiceNowInvComputer table is read only when the mapping table has no row for any
	 * of the IDs.
	 */
	private HashMap getServiceNowIdsForComputer(List resourceIDS) throws Exception {
		HashMap serviceNowIDsMap = new HashMap();
		DataObject dataObject = DataAccess.get("ServiceNowInvComputerMapping", new Criteria(new Column("ServiceNowInvComputerMapping", "COMPUTER_ID"),
				resourceIDS.toArray(), 8));
		if ((dataObject == null) || (dataObject.isEmpty())) {
			logger.log(Level.INFO, "ServiceNow Computer SYS_ID not found in new table, Looking up in old table ...");
			dataObject = DataAccess.get("ServiceNowInvComputer", new Criteria(new Column("ServiceNowInvComputer", "COMPUTER_ID"), resourceIDS.toArray(), 8));
			if (!dataObject.isEmpty()) {
				Iterator<Row> serviceNowRowIte = dataObject.getRows("ServiceNowInvComputer");
				while (serviceNowRowIte.hasNext()) {
					Row serviceNowRow = serviceNowRowIte.next();
					serviceNowIDsMap.put(serviceNowRow.get("COMPUTER_ID"), serviceNowRow.get("SYS_ID"));
				}
			} else {
				logger.log(Level.INFO, "ServiceNow Computer SYS_ID not found in old table ...");
			}
		} else {
			Iterator<Row> serviceNowRowIte = dataObject.getRows("ServiceNowInvComputerMapping");
			while (serviceNowRowIte.hasNext()) {
				Row serviceNowRow = serviceNowRowIte.next();
				serviceNowIDsMap.put(serviceNowRow.get("COMPUTER_ID"), serviceNowRow.get("SYS_ID"));
			}
		}
		return serviceNowIDsMap;
	}

	public boolean removeComputers(HashMap<String, String> serverDetails, String sysid) throws Exception { 
		SOAPMessage soapMessage = constructComputerRemovalData(sysid);
		String response = ServiceNowRequestPost.getInstance().postDataToServiceNow(serverDetails, "/cmdb_ci_computer.do?SOAP",
				soapMessage, false);
		JSONObject responseObject = ServiceNowResponseParser.getInstance().processResponse(response);
		return parseDeleteResponse(responseObject.optJSONObject("deleteRecordResponse"));
	}

	/**
	 * A null object counts as success. Otherwise, get requires a count field to be present.
	 */
	public boolean parseDeleteResponse(JSONObject jsonObject) throws Exception {
		if (jsonObject != null) {
			String count = jsonObject.get("count").toString();
			if (count == null)
				return false;
		}
		return true;
	}

	/**
	 * Builds a deleteRecord message for the one computer sys_id.
	 */
	public SOAPMessage constructComputerRemovalData(String sysid) throws Exception {
		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
		SOAPMessage soapMessage = serviceNowUtil.createSOAPRequest("cmdb", "http://www.service-now.com/cmdb_ci_computer");
		String operation = "deleteRecord";
		HashMap compDetailsMap = new HashMap();
		compDetailsMap.put("sys_id", sysid);
		HashMap removalMap = new HashMap();
		removalMap.put("1", compDetailsMap);
		serviceNowUtil.createElement(soapMessage.getSOAPPart().getEnvelope(), operation, "cmdb", removalMap);
		soapMessage.saveChanges();
		return soapMessage;
	}

	/**
	 * Returns the property text of the index-th (1-based) instance of a class, or empty text. For
	 * a diff (type 3), the class entry is an object whose "2" array is read, falling back to "0";
	 * otherwise the entry is the array itself. Errors such as an index past the end are logged and
	 * give empty text.
	 */
	private String getJSONValue(JSONObject invJSON, int classID, int propKey, int index, int queueDataType) {
		String sourceMethod = "getJSONValue";
		String propValue = "";
		try {
			if (queueDataType == 3) {
				if (invJSON.has(String.valueOf(classID))) {
					JSONArray propArrJSON = null;
					JSONObject classJSON = invJSON.optJSONObject(String.valueOf(classID));

					propArrJSON = classJSON.optJSONArray("2");
					if ((propArrJSON != null) && (propArrJSON.length() > 0)) {
						JSONObject propJSON = (JSONObject) propArrJSON.get(index - 1);
						propValue = propJSON.optString(String.valueOf(propKey));
					} else {
						propArrJSON = classJSON.optJSONArray("0");
						if ((propArrJSON != null) && (propArrJSON.length() > 0)) {
							JSONObject propJSON = (JSONObject) propArrJSON.get(index - 1);
							propValue = propJSON.optString(String.valueOf(propKey));
						}
					}
				}
			} else {
				if (invJSON.has(String.valueOf(classID))) {
					JSONArray propArrJSON = null;
					propArrJSON = (JSONArray) invJSON.get(String.valueOf(classID));
					if (propArrJSON.length() > 0) {
						JSONObject propJSON = (JSONObject) propArrJSON.get(index - 1);
						propValue = propJSON.optString(String.valueOf(propKey));
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,
					"No value found in " + sourceMethod + 
							"; classID - " + classID +
							", propKey - " + propKey + 
							", index - " + index + 
							"\t", e);
		}
		return propValue;
	}
	
	
	/**
	 * Handles only operation 2: adapters from section "0" and then section "2" are appended to one
	 * array. Any other operation returns an empty array.
	 */
	private JSONArray constructNetworkAdapterDiffData(JSONObject diffJsonObj, HashMap commonProps, int operation) throws Exception {
		JSONArray networkAdapters = new JSONArray();
		if (diffJsonObj.has("22")) {
			JSONObject networkDiffData = diffJsonObj.optJSONObject("22");
			if (operation == 2) {
				if (networkDiffData.has("0")) { 
					networkAdapters = getNetworkAdapterData(networkAdapters, networkDiffData, commonProps, "0");
				}
				if (networkDiffData.has("2")) {
					networkAdapters = getNetworkAdapterData(networkAdapters, networkDiffData, commonProps, "2");
				}
			}
		}
		return networkAdapters;
	}
	
	/**
	 * operation is the key of the array that is read, e.g. "22" for a full JSON or "0" and "2" for
	 * a diff section. Each adapter starts from commonProps, and missing or dash values become
	 * empty text. Errors are logged and the adapters built so far are returned.
	 */
	private JSONArray getNetworkAdapterData(JSONArray networkAdapters, JSONObject networkData, HashMap commonProps, String operation) {
		JSONArray netWorkArray;
		try {
			netWorkArray = networkData.optJSONArray(operation);
			for (int i = 0; i < netWorkArray.length(); i++) {
				JSONObject networkAdapterJson = new JSONObject(commonProps);
				JSONObject networkAdapter = netWorkArray.optJSONObject(i);
				HashMap networkAdapterProps = ServiceNowInvUtil.getInstance().networkAdapterPropertiesForSG();
				Set propsKeySet = networkAdapterProps.keySet();
				Iterator propertyKeys = propsKeySet.iterator();
				while (propertyKeys.hasNext()) {
					String propertyKey = propertyKeys.next().toString();
					int propertyID = ((Integer) networkAdapterProps.get(propertyKey)).intValue();
					if (networkAdapter.has(String.valueOf(propertyID))) {
						String propertyValue = networkAdapter.optString(String.valueOf(propertyID));
						if ((propertyValue == null) || (propertyValue.isEmpty()) || (propertyValue.equals("-")) || (propertyValue.equals("--"))) {
							networkAdapterJson.put(propertyKey, "");
						} else {
							networkAdapterJson.put(propertyKey, InvPropertyHandler.filterValue(propertyValue));
						}
					} else {
						networkAdapterJson.put(propertyKey, "");
					}
				}
				networkAdapterJson.put("u_custom_column", "");
				networkAdapters.put(networkAdapterJson);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while construct network adapter data ", e);
		}
		return networkAdapters;
	}
	
	/**
	 * Operation 2 reads sections "0" and "2" with the software properties. Operation 1 reads
	 * section "1" with the removal properties, after dropping the computer-level keys from the
	 * shared commonProps. On error, operation 2 falls back to softwareFullSync and operation 1 to
	 * removedSoftwares, and both return an empty array.
	 */
	private JSONArray constructSoftwareDiffData(HashMap<String, String> serverDetails, JSONObject jsonObj, HashMap commonProps, int operation,
			Long resourceID) {
		JSONArray softwares = new JSONArray();
		try {
			if (jsonObj.has("18")) {
				JSONObject softwareDiffData = jsonObj.optJSONObject("18");
				if (operation == 2) {
					if (softwareDiffData.has("0")) {
						JSONObject softwareDiff = softwareDiffData.optJSONObject("0");
						softwares = getSoftwareData(serverDetails, softwares, softwareDiff, commonProps, 2);
					}
					if (softwareDiffData.has("2")) {
						JSONObject softwareDiff = softwareDiffData.optJSONObject("2");
						softwares = getSoftwareData(serverDetails, softwares, softwareDiff, commonProps, 2);
					}
				} else if (operation == 1) {
					if (softwareDiffData.has("1")) {
						JSONObject softwareDiff = softwareDiffData.optJSONObject("1");
						
						commonProps.remove("u_first_discovered");
						commonProps.remove("u_last_discovered");
						commonProps.remove("u_discovery_source");
						commonProps.remove("u_computer_name");
						commonProps.remove("u_os_domain");
						commonProps.remove("u_computer_dns_domain");
						
						softwares = getSoftwareData(serverDetails, softwares, softwareDiff, commonProps, 1);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while construct software ", e);
			if (operation == 2) {
				logger.log(Level.INFO, "construct software data from Table data ");
				ArrayList resourceIDs = new ArrayList();
				resourceIDs.add(resourceID);
				HashMap resourceMap = new HashMap();
				resourceMap.put(resourceID, commonProps);
				ServiceNowDataSyncHandler.getInstance().softwareFullSync(serverDetails, resourceIDs, resourceMap);
				softwares = new JSONArray();
			} else if (operation == 1) {
				logger.log(Level.INFO, "construct software data from Table data ");
				ArrayList resourceIDs = new ArrayList();
				resourceIDs.add(resourceID);
				HashMap resourceMap = new HashMap();
				resourceMap.put(resourceID, commonProps);
				ServiceNowInvUtil.getInstance().removedSoftwares(serverDetails, null, resourceMap, resourceIDs, true);
				softwares = new JSONArray();
			}
		}
		return softwares;
	}
	
	/**
	 * softwareData maps each user ID to an array of software entries. Installed dates other than
	 * "0" are formatted, and u_custom_column is added only for operation 2. Full batches are
	 * posted as they fill and the remainder is returned; a failed batch sets
	 * IS_SOFTWARE_DATA_POSTED to "false" and ends the method with an empty array.
	 */
	private JSONArray getSoftwareData(HashMap<String, String> serverDetails, JSONArray softwares, JSONObject softwareData, HashMap commonProps, int operation) throws Exception {
		Iterator users = softwareData.keys();
		int softwareCount = 0;
		ServiceNowInvUtil serviceNowInvUtil = ServiceNowInvUtil.getInstance();
		 while (users.hasNext()) {
			String userID = users.next().toString();
			JSONArray softwareArray = softwareData.optJSONArray(userID);
			for (int i = 0; i < softwareArray.length(); i++) {
				JSONObject softwareJson = new JSONObject(commonProps);
				JSONObject software = softwareArray.optJSONObject(i);
				HashMap softwareProps;
				if (operation == 2) {
					softwareProps = serviceNowInvUtil.softwarePropertiesForSG();
				} else {
					softwareProps = serviceNowInvUtil.softwareRemovalPropsForSG();
				}
				Set propsKeySet = softwareProps.keySet();
				Iterator propertyKeys = propsKeySet.iterator();
				while (propertyKeys.hasNext()) {
					String propertyKey = propertyKeys.next().toString();
					int propertyID = ((Integer) softwareProps.get(propertyKey)).intValue();
					if (software.has(String.valueOf(propertyID))) {
						String propertyValue = software.optString(String.valueOf(propertyID));
						if ((propertyValue != null) && (!propertyValue.isEmpty()) && (!propertyValue.equals("-"))
								&& (!propertyValue.equals("--")) ) {
							if ((propertyKey.equals("u_installed_date")) && (!propertyValue.equals("0"))) {
								softwareJson.put(propertyKey, Utils.getDate(Long.valueOf(Long.parseLong(propertyValue)), "yyyy-MM-dd HH:mm:ss"));
							} else {
								softwareJson.put(propertyKey, InvPropertyHandler.filterValue(propertyValue));
							}
						} else
							softwareJson.put(propertyKey, "");
					} else {
						softwareJson.put(propertyKey, "");
					}
				}
				if (operation == 2) {
					softwareJson.put("u_custom_column", "");
				}
				softwares.put(softwareJson);
				softwareCount++;
				if (softwareCount == SGCBatchUtil.getBatchSize()) {
					boolean isPosted = serviceNowInvUtil.postData(serverDetails, softwares, "software", "/api/now/import/x_manen_sgec_meec_software/insertMultiple");
					softwares = new JSONArray();
					softwareCount = 0;
					if(!isPosted) {
					    CacheAccess.getStringImpl().OrgCache.key("IS_SOFTWARE_DATA_POSTED").set("false");
					    return softwares;
					}
				}
			}
		}
		return softwares;
	}
	
	/**
	 * Returns empty text when the ID does not parse or no row exists.
	 */
	private String getSerialNumber(String resourceID) {
		String serialNumber = "";
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
			selectQuery.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("InvComputer", "SERVICETAG"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), Long.valueOf(Long.parseLong(resourceID)), 0));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if ((dataObject != null) && (!dataObject.isEmpty())) {
				Row row = dataObject.getRow("InvComputer");
				serialNumber = (String) row.get("SERVICETAG");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting serialNumber from Table ", e);
		}
		return serialNumber;
	}
	
	/**
	 * True only when the mapping row's SYS_ID is exactly "true". No row or an error gives false,
	 * which sends postInventoryDataTODataSource to a full sync.
	 */
	private boolean getFullScanStatus(long resourceID) {
		boolean isFullScanCompleted = Boolean.FALSE;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ServiceNowInvComputerMapping"));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvComputerMapping", "MAPPING_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvComputerMapping", "COMPUTER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvComputerMapping", "SYS_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ServiceNowInvComputerMapping", "COMPUTER_ID"), Long.valueOf(resourceID), 0));
			DataObject dataObject = DataAccess.get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getRow("ServiceNowInvComputerMapping");
				String scanStatus = row.getString("SYS_ID");
				if (scanStatus.equals("true")) {
					isFullScanCompleted = Boolean.TRUE;
				} else {
					isFullScanCompleted = Boolean.FALSE;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting scanStatus from table ", e);
		}
		return isFullScanCompleted;
	}
	
	/**
	 * Posts software usage updated since the time in SERVICENOW_LAST_SOFTWARE_USAGE_UPDATE, in
	 * batches of SGCBatchUtil.getBatchSize(). A new time is stored once the rows are handled.
	 */
	public void softwareLastUsage(){

		Connection connection = null;
		DataSet dataSet = null;

		try {
			ServiceNowInvUtil serviceNowInvUtil = ServiceNowInvUtil.getInstance();
			long lastUpdateTime = Long.parseLong(SolutionUtil
					.getInstance().getIntegrationParamsValue("SERVICENOW_LAST_SOFTWARE_USAGE_UPDATE"));
			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("InvSoftwareMeteringUsage"));
			selectQuery.addJoin(
					new Join("InvSoftwareMeteringUsage", "InvComputer",
							new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_ID" }, 2));
			selectQuery.addJoin(
					new Join("InvSoftwareMeteringUsage", "ManagedComputer",
							new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
			selectQuery
					.addJoin(new Join("InvSoftwareMeteringUsage", "AppDefinitionDetails",
							new String[] { "APP_DEFINITION_ID" }, new String[] { "APP_DEFINITION_ID" }, 2));
			selectQuery
					.addJoin(new Join("InvSoftwareMeteringUsage", "InvSoftwareMeteringUsers",
							new String[] { "USER_COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
			ArrayList<Column> columnList = new ArrayList<Column>();
			columnList.add(Column.getColumn("InvComputer", "SERVICETAG"));
			columnList.add(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
			columnList.add(Column.getColumn("ManagedComputer", "FULL_NAME"));
			columnList.add(Column.getColumn("InvSoftwareMeteringUsage", "LAST_USED"));
			columnList.add(Column.getColumn("InvSoftwareMeteringUsage", "UPDATED_TIME"));
			columnList.add(Column.getColumn("InvSoftwareMeteringUsers", "USER_NAME"));
			columnList.add(Column.getColumn("InvSoftwareMeteringUsers", "DOMAIN"));
			columnList.add(Column.getColumn("AppDefinitionDetails", "FILE_NAME"));
			selectQuery.addSelectColumns(columnList);
			selectQuery.setCriteria(new Criteria(
					Column.getColumn("InvSoftwareMeteringUsage", "UPDATED_TIME"), Long.valueOf(lastUpdateTime), 4));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			// The new time is taken right after the query runs, so usage updated while posting
			// falls in the next window. It is saved without checking the postData results.
			lastUpdateTime = System.currentTimeMillis();
			ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
			if (dataSet != null) {
				JSONObject softwareUsage;
				JSONArray softwares = new JSONArray();
				HashMap domainMap = new HashMap();
				int arraylength = 0;
				HashMap<String, String> serverDetails = serviceNowUtil.getServerDetails();
				while (dataSet.next()) {
					softwareUsage = new JSONObject();
					Long resourceID = dataSet.getLong("RESOURCE_ID");
					String serialNumber = dataSet.getString("SERVICETAG");
					String computerName = dataSet.getString("FULL_NAME");
					String domainName = dataSet.getString("DOMAIN");
					String fileName = dataSet.getString("FILE_NAME");
					Long lastUsed = dataSet.getLong("LAST_USED");
					String userName = dataSet.getString("USER_NAME");
					String dnsDomain = "";
					// AD names are looked up once per domain per run. A missing value or a dash
					// placeholder becomes empty text.
					if(domainMap.containsKey(domainName)){
						dnsDomain = (String)domainMap.get(domainName);
					}
					else {
						dnsDomain = SoMUtil.getInstance().getADDomainName(domainName);
						if ((dnsDomain == null) || (dnsDomain.isEmpty()) || (dnsDomain.equals("-")) || (dnsDomain.equals("--"))) {
							dnsDomain = "";
						}
						domainMap.put(domainName, dnsDomain);
					}
					softwareUsage.put("resource_id", resourceID.toString());
					softwareUsage.put("serial_number", InvPropertyHandler.filterValue(serialNumber));
					softwareUsage.put("computer_name", InvPropertyHandler.filterValue(computerName));
					softwareUsage.put("computer_dns_domain", InvPropertyHandler.filterValue(dnsDomain));
					softwareUsage.put("last_used_time", Utils.getDate(lastUsed, "yyyy-MM-dd HH:mm:ss"));
					softwareUsage.put("username", userName);
					softwareUsage.put("filename", fileName);
					softwareUsage.put("custom_column", "");
					softwares.put(softwareUsage);
					arraylength++;
					// Posts each full batch as soon as it fills. The remainder is posted after the
					// loop.
					if (arraylength == SGCBatchUtil.getBatchSize()) {
						serviceNowInvUtil.postData(serverDetails, softwares, "usage", "/api/x_manen_sgec/software_usage/updateSoftwareUsage");
						arraylength = 0;
						softwares = new JSONArray();
					}
				}
				if (arraylength > 0) {
					serviceNowInvUtil.postData(serverDetails, softwares, "usage", "/api/x_manen_sgec/software_usage/updateSoftwareUsage");
				}
			}
			serviceNowUtil.setSoftwareUsageLastPostedTime(lastUpdateTime);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception Occurred while processing software usage data", e);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				SyMLogger.error(logger, sourceClass, "softwareLastUsage", "SQLException while closing connection softwareLastUsage ", e);
			}
		}
	
	}

}
