/*
 * Turns a batch of deployment result records, each a Properties object in a LinkedHashMap, into
 * InstallPatchStatus rows, PatchDeployedTimeForColln rows and any missing CollnToResources links.
 * updatePatchConfigStatus first maps config data IDs to patch IDs with one query. It then walks
 * the records to resolve the resource, derive deploy status codes from STATUS, and queue property
 * sets keyed by patch ID and by collection ID, keeping the entry with the latest install time. The
 * queues are flushed to the two batch writers at 1000 entries and again after the loop. Each
 * writer reads the existing rows with IN queries, decides between insert and update, and submits
 * one DataObject through ConfigStatusUpdator.
 */
package com.me.uems.patch_mgmt.deployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.config.ConfigStatusUpdator;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Holds no instance fields, so every call works only on the maps it builds itself.
 */
public class PatchConfigStatusUpdator {

	private static final Logger logger = Logger.getLogger("PatchManagementLogger");
	/**
	 * Used only to log records that carry COLL_STATUS, which this class treats as automatic or
	 * test-group deployment results.
	 */
	private static final Logger autopatchlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");

	/**
	 * isApd or isTestGroupDeploy skips the config-ID prepass, so those records get a patch ID only
	 * from PATCH_ID. isUninstallConfig switches the STATUS mapping, and postTime is the fallback
	 * install time when AGENT_TIME is missing or not positive. Any failure ends the whole batch as
	 * SyMException 1001.
	 */
	public void updatePatchConfigStatus(final LinkedHashMap propsH, final boolean isApd, final boolean isUninstallConfig, final boolean isTestGroupDeploy, final long postTime) throws SyMException {
        try {
        	
        	Collection coll =  propsH.values();
        	Iterator itr = coll.iterator();
        	// Threshold for flushing a queue. Both queues are keyed maps, so it counts distinct
        	// patch IDs or collection IDs, not records.
        	final int batchSize = 1000;
            // Keyed by patch ID, so each patch has at most one pending status per flush.
            // addinstallPatchStatusForAllProps keeps the entry with the newest install time.
            LinkedHashMap<Long, Properties> installPatchStatusForAll = new LinkedHashMap<Long, Properties>();
            // Keyed by collection ID and filled by the same newest-time rule. It feeds
            // addorUpdatePatchDeployedTimeForCollnResourcesInBatch.
            LinkedHashMap<Long, Properties> patchDeployedTimeForCollnResourceProps = new LinkedHashMap<Long, Properties>();
            // A set, so IDs repeated across records are sent once in first-seen order to the error
            // group update after the loop.
            LinkedHashSet<Long> affectedCollnIds = new LinkedHashSet();
            LinkedHashSet<Long> configIds = new LinkedHashSet<Long>();
            String resourceIDstr = null;
            // Acts only as a flag. It is set when any record has COLL_STATUS 6, 7 or 16 and is
            // checked once after the loop.
            Long restDepStatusRestId = null;
            // First pass gathers the config data IDs so they can be resolved in one query. Null,
            // empty and "0" all count as absent, so CONFIG_DATA_ID "0" adds nothing.
            if(!isTestGroupDeploy && !isApd) {
            	while(itr.hasNext()) {
        			Properties props = (Properties) itr.next();
        			String cfgDataIdStr = props.getProperty("CONFIG_DATA_ID");
        			if(cfgDataIdStr != null && !cfgDataIdStr.equals("") && !cfgDataIdStr.equals("0")) {
        				Long cfgDataId = Long.valueOf(cfgDataIdStr);
        				configIds.add(cfgDataId);
        			}	
        		
        		}
        	}
            Long resourceId = null;
            LinkedHashMap<Long, Long> configIdToPatchId = new LinkedHashMap<Long, Long>();
            // Querying only when IDs exist avoids an IN query with an empty list. With no IDs the
            // map stays empty and every containsKey below is false.
            if(configIds.size()>0){
            	configIdToPatchId = getPatchIdFromConfig(configIds);
            	// getPatchIdFromConfig returns null when no rows match. An
            	// empty map keeps the containsKey checks below from failing.
            	if(configIdToPatchId == null) {
            		configIdToPatchId = new LinkedHashMap<Long, Long>();
            	}
            }
        	// The first pass used up the earlier iterator, so a fresh one is taken over the same
        	// values for the main pass.
        	coll =  propsH.values();
        	itr = coll.iterator();
        	while(itr.hasNext()) {	
        		Long collnId = null;
        		Properties props = (Properties) itr.next();
        		Properties installProps = new Properties();
        		String collectionId = props.getProperty("COLLECTION_ID");
        		resourceIDstr = props.getProperty("RESOURCE_ID");
        		boolean isPatchDeployeTimeForCollnAddorUpdate = false;
        		boolean isPatchAvailable = false;
        		// A RESOURCE_ID in the record is used directly. The managed-computer lookup below
        		// runs only while resourceId is still null.
        		if (resourceIDstr != null) {
        			resourceId = Long.valueOf(resourceIDstr);
        		}	
        		

        		String domainName = props.getProperty("DOMAIN_NETBIOS_NAME");
        		String name = props.getProperty("NAME");
        		String errCode = props.getProperty("ERROR_CODE");
        		String customerIdStr = props.getProperty("CUSTOMER_ID");
        		// CUSTOMER_ID is required. A missing or non-numeric value throws
        		// NumberFormatException, which the outer catch turns into SyMException for the
        		// whole batch.
        		Long customerId = Long.valueOf(customerIdStr);
        		String agentTime = props.getProperty("AGENT_TIME");
                String remarks = props.getProperty("REMARKS");
                if(remarks != null)
                {
                	// Single quotes are stripped before the remarks are stored, so "can't" becomes
                	// "cant".
                	remarks = remarks.replaceAll("'", "");
                }
                String uniqueValue = props.getProperty("UNIQUE_VALUE");
                String osPlatFormStr = props.getProperty("OS_PLATFORM");
                Integer osPlatForm = null;
                if (osPlatFormStr != null) {
                    // OS_PLATFORM is optional, but when present it must parse as an int or the
                    // whole call fails.
                    osPlatForm = Integer.parseInt(osPlatFormStr);
                }
        		
        		// The resource is resolved from name, domain, customer, unique value and platform.
        		// If the lookup throws, only this record is skipped through continue and nothing
        		// is queued for it.
        		if(resourceId == null) {
        			try {
	        			Computer computerObj = new Computer(name,domainName,customerId,uniqueValue,osPlatForm);
	    				resourceId = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
                                        logger.log(Level.INFO, "Resource ID from ManagedComputer for the name : "+name+" domain name: " + domainName + " unique value: " + uniqueValue + " is :" + resourceId + " customerId: " + customerId);
        			}
        			catch(Exception ex) {
        				logger.log(Level.SEVERE, "Error while getting resource id from the managed computer for name: "+name+" domain name: "+domainName+" unique value: "+uniqueValue +" is :" + resourceId + " customerId: " + customerId, ex);
        				continue;
        			}
				}	
        		if(resourceId != null) {
        			installProps.put("resourceId", resourceId);
                    // This writes isPatchConfig into the caller's own Properties object, because
                    // props is the value taken from propsH.
                    String collnstatus = props.getProperty("COLL_STATUS");
                    if(collnstatus != null){
                    	autopatchlogger.log(Level.INFO, "APD/Testgroup properties are == "+props);
                    	props.put("isPatchConfig", true);
                    	if (collnstatus.equals("6") || collnstatus.equals("7") || collnstatus.equals("16")) {
                    		restDepStatusRestId = resourceId;
                    	}
                    }
                    
            		String cfgDataIdStr = props.getProperty("CONFIG_DATA_ID");
            		Long patchId = null;
        			// A usable CONFIG_DATA_ID takes precedence. If it has no mapping, the record
        			// keeps no patch ID and does not fall back to PATCH_ID. PATCH_ID is read only
        			// when the config ID is null, empty or "0".
        			if(cfgDataIdStr != null && !cfgDataIdStr.equals("") && !cfgDataIdStr.equals("0"))
        			{
        				Long cfgDataId = Long.valueOf(cfgDataIdStr);
        				if(configIdToPatchId.containsKey(cfgDataId)) {
        					isPatchAvailable = true;
        					patchId = configIdToPatchId.get(cfgDataId);
        					installProps.put("patchId", patchId);
        				}
        				else {
        					logger.log(Level.WARNING,"patchId for configdataId ::"+cfgDataId +" is null");
        				}
        			}	
        			else {
        				String patchID = props.getProperty("PATCH_ID");
        				if(patchID != null && !patchID.equals("")) {
        					 // A non-numeric PATCH_ID throws here and fails the whole batch
        					 // through the outer catch.
        					 patchId = new Long(patchID);
        					 installProps.put("patchId", patchId);
        					 isPatchAvailable=true;
        				}
        				else {
        					logger.log(Level.FINE,"patchId is null");
        				}
        			}
        			if(remarks != null)
                    {
                    	installProps.put("remarks", remarks);
                    }	
                    // Install time falls back from AGENT_TIME to postTime to the current clock.
                    // For example, AGENT_TIME "0" with postTime 1700 gives "1700", and with
                    // postTime 0 it gives System.currentTimeMillis().
                    if(agentTime == null || Long.valueOf(agentTime) <= 0L){
                         if(postTime <= 0L){
                        	 agentTime = String.valueOf(System.currentTimeMillis());
                        	 logger.log(Level.INFO,"The agent install time, queue updated time was empty, so getting the current time, " + agentTime);
                         }else{
                        	 agentTime = String.valueOf(postTime);
                        	 logger.log(Level.INFO,"The agent install time was empty, so getting the queue updated time, " + agentTime);
                         }
                    }
                    // installTime is always set, so the newest-time comparison in the two add
                    // methods always runs for records queued from here.
                    installProps.put("installTime", Long.valueOf(agentTime));
                    // Error codes -1 and 0 mean no error and are not stored. For example, "5" is
                    // stored as 5L and later written as ERROR_CODE 5.
                    if((errCode != null) && (!errCode.equals("-1")) && (!errCode.equals("0"))) {
                    	installProps.put("errCode",Long.valueOf(errCode));
        			}
                    if((collectionId != null) && (!collectionId.equals(""))) {
                    	collnId = Long.valueOf(collectionId);
                    	installProps.put("collectionid",collnId);
        			}
                    String statusStr = props.getProperty("STATUS");
                    // Status codes are derived only when a patch ID was found, so records without
                    // one never reach the per-patch queue.
                    if((statusStr != null) && isPatchAvailable) {
        				int status = Integer.parseInt(statusStr);
        				if(isUninstallConfig)
        				{
        					// In uninstall mode, STATUS 17 maps to deployStatus 1 with status ID
        					// 210 and is queued both per patch and per collection.
        					if(status == 17)
        					{
        						installProps.put("deployStatus", 1);
        						installProps.put("deployStatusId", 210);
        						if(patchId != null)
        						{
        							addinstallPatchStatusForAllProps(patchId, installPatchStatusForAll, installProps);
        						}
        						if(collnId != null) {
        	        				addPatchDeployedTimeForCollnResourceProps(collnId, patchDeployedTimeForCollnResourceProps, installProps);
        	        			}
        						logger.log(Level.INFO,"updated config data for UninstallPatch config ::"+props);
        					}
        					else if(status == 12)
        					{
        						installProps.put("deployStatus", 3);
        						installProps.put("deployStatusId", 245);
        					}
        				}
        				else
        				{
	        				// Install mapping: 7 to 0/206, 17 to 1/207, 6 to 2/209 and 12 to
	        				// 3/245. Each of these also marks the record for the per-collection
	        				// queue. Other STATUS values set no codes.
	        				if(status == 7 || status == 17 || status == 6 || status == 12) {
	        					isPatchDeployeTimeForCollnAddorUpdate = true;
	        					if(status == 7){
								    installProps.put("deployStatus", 0);
									installProps.put("deployStatusId", 206);
	        					}
	        					else if(status == 17){
	        						installProps.put("deployStatus", 1);
									installProps.put("deployStatusId", 207);
	        					}
	            				else if(status == 6){
	            					installProps.put("deployStatus", 2);
									installProps.put("deployStatusId", 209);
	            				}
	            				else if(status == 12){
	            					installProps.put("deployStatus", 3);
									installProps.put("deployStatusId", 245);
	            				}
	            				if(patchId != null) {	
	            					addinstallPatchStatusForAllProps(patchId, installPatchStatusForAll, installProps);
	            				}
	            				logger.log(Level.INFO,"updated install patch status with props ::"+props);
	            			}
        				}	
        			}
        			// A record can still reach the per-collection queue without a mapped status.
        			// It does so when it carries ERROR_GROUP_ID, or COLL_STATUS "6" with no error
        			// group, in which case error group 0 is recorded. A collection ID is always
        			// required.
        			String errorGroupId = props.getProperty("ERROR_GROUP_ID");
        			String collnStatus = props.getProperty("COLL_STATUS");
        			if(isPatchDeployeTimeForCollnAddorUpdate || errorGroupId != null || collnStatus != null)
        			{
            			if(errorGroupId != null)
            			{
            				isPatchDeployeTimeForCollnAddorUpdate = true;
            				// installProps may already sit in the per-patch queue. Because it is
            				// the same object, the error group and disk space added here also show
            				// up in that entry.
            				installProps.put("ERROR_GROUP_ID", Integer.parseInt(errorGroupId));
            				String disk_space_available = props.getProperty("DISK_SPACE_AVAILABLE");
            				if(disk_space_available != null) {
                				installProps.put("DISK_SPACE_AVAILABLE", Long.parseLong(disk_space_available));
                			}
            			}
            			if(collnStatus != null && collnStatus.equals("6") && errorGroupId ==null) {
            				isPatchDeployeTimeForCollnAddorUpdate = true;
            				installProps.put("ERROR_GROUP_ID", 0);
            			}
            			if(isPatchDeployeTimeForCollnAddorUpdate && collnId != null) {	
            				addPatchDeployedTimeForCollnResourceProps(collnId, patchDeployedTimeForCollnResourceProps, installProps);
            			}
            		}
        			// AFFECTED_COLL_IDS is a comma-separated list. For example, "12, 15" adds 12
        			// and 15. Any non-numeric part throws and fails the whole call.
        			Object resourceCollnResync = props.get("AFFECTED_COLL_IDS");
        			if(resourceCollnResync !=null) {
        				affectedCollnIds.addAll(Arrays.stream(resourceCollnResync.toString().split(",")) 
        						.map(String::trim) 
        		                .map(Long::valueOf)
        		                .collect(Collectors.toList())); 
        			}
        			// After a flush a new map is started, so a later record for an already flushed
        			// patch is queued fresh instead of being compared with the flushed entry.
        			if (installPatchStatusForAll.size() >= batchSize) {
        				addOrUpdateInstallPatchStatusInBatch(installPatchStatusForAll,resourceId);
        				installPatchStatusForAll = new LinkedHashMap<Long, Properties>();

        			}
        			if(patchDeployedTimeForCollnResourceProps.size() >= batchSize) {
        				addorUpdatePatchDeployedTimeForCollnResourcesInBatch(patchDeployedTimeForCollnResourceProps, resourceId);
        				patchDeployedTimeForCollnResourceProps = new LinkedHashMap<Long, Properties>();
        			}
        		}
        		else {
        			logger.log(Level.WARNING,"resource Details not present in DB for props ::"+props);
        		}
        	}
            // Writes whatever stayed below the threshold. Each writer is called at most once more
            // here.
            if (installPatchStatusForAll.size() > 0) {
                addOrUpdateInstallPatchStatusInBatch(installPatchStatusForAll,resourceId);
			}
			if(patchDeployedTimeForCollnResourceProps.size()>0) {
				addorUpdatePatchDeployedTimeForCollnResourcesInBatch(patchDeployedTimeForCollnResourceProps, resourceId);
				
			}
            // The resource deploy status is recomputed once per call, not once per record, when
            // the flag was set.
            if(restDepStatusRestId != null){
                PatchConfigUtil configUtil = new PatchConfigUtil();
                configUtil.addOrUpdateResDeployStatus(resourceId);
            }
             if(!affectedCollnIds.isEmpty()){
            	 // One update covers every collected collection ID. It is passed as a list built
            	 // from the ordered set.
            	 DeploymentTroubleshootingUtil.getInstance().updateErrorGroupIdForCollnAndResource(new ArrayList<Long>(affectedCollnIds),resourceId,true); 
			}	
		} catch (Exception excep) {
			// Wraps every failure in SyMException code 1001, including the RuntimeException thrown
			// by addOrUpdateInstallPatchStatusInBatch.
			throw new SyMException(1001, excep);
		}
	}
	
	/**
	 * Maps config data IDs to patch IDs from InstallPatchConfig. Returns null when nothing matches;
	 * a query exception is logged and rethrown.
	 */
	public LinkedHashMap<Long,Long> getPatchIdFromConfig(LinkedHashSet<Long> configDataIds) throws Exception
	{
		LinkedHashMap<Long,Long> configToPatchIdMap = null;
		try {
			Criteria criteria= new Criteria(Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), configDataIds.toArray(), QueryConstants.IN);
			DataObject installPatchDO = SyMUtil.getPersistence().get("InstallPatchConfig",criteria);
			// Rows are fetched before the emptiness check. They are read only when the DataObject
			// has content, which leaves the map null otherwise.
			Iterator<Row> itr=  installPatchDO.getRows("InstallPatchConfig");
			if(!installPatchDO.isEmpty()) {
				configToPatchIdMap = new LinkedHashMap<Long,Long>();
				while(itr.hasNext()) {
					Row row = itr.next();
					// Both columns are read through string concatenation into Long. If two rows
					// share a config data ID, the later row's patch ID wins.
					configToPatchIdMap.put(Long.valueOf(row.get("CONFIG_DATA_ID")+""),Long.valueOf(row.get("PATCH_ID")+""));
				}
			}
		}
		catch(Exception ee)
		{
			logger.log(Level.INFO, "Exception occured while getting patch ids for given config ids", ee);
			throw ee;
		}
		return configToPatchIdMap;
	}

	/**
	 * The newest install time wins and a tie goes to the new entry. For example, old 100 and new
	 * 100 replaces the entry, while old 100 and new 90 keeps the old one. If either side lacks
	 * installTime, the existing entry stays.
	 */
	public void addinstallPatchStatusForAllProps(final Long patchId, final LinkedHashMap<Long, Properties> installPatchStatusForAll, final Properties newInstallProps) {
		if(installPatchStatusForAll.containsKey(patchId))
		{
			final Properties oldInstallProps = installPatchStatusForAll.get(patchId);
			if(oldInstallProps.get("installTime")!=null && newInstallProps.get("installTime")!=null) {
				final long oldTime = Long.valueOf((oldInstallProps.get("installTime") + ""));
				final long newTime = Long.valueOf((newInstallProps.get("installTime") + ""));
				if (newTime >= oldTime) {
					installPatchStatusForAll.put(patchId, newInstallProps);
				}
			}
		}
		else
		{
			installPatchStatusForAll.put(patchId, newInstallProps);
		}
	}	
	/**
	 * Same newest-time rule as the per-patch queue, keyed by collection ID, so a collection keeps
	 * the last-reported record for this batch.
	 */
	public void addPatchDeployedTimeForCollnResourceProps(final Long collnId, final LinkedHashMap<Long, Properties> patchDeployedTimeForCollnResourceProps, final Properties newInstallProps) {
		if(patchDeployedTimeForCollnResourceProps.containsKey(collnId)){
			final Properties oldInstallProps = patchDeployedTimeForCollnResourceProps.get(collnId);
			if(oldInstallProps.get("installTime")!=null && newInstallProps.get("installTime")!=null) {
				final long oldTime = Long.valueOf((oldInstallProps.get("installTime") + ""));
				final long newTime = Long.valueOf((newInstallProps.get("installTime") + ""));
				if (newTime >= oldTime) {
					patchDeployedTimeForCollnResourceProps.put(collnId, newInstallProps);
				}
			}
		}
		else{
			patchDeployedTimeForCollnResourceProps.put(collnId, newInstallProps);
		}
	}
	
	/**
	 * Inserts or updates one InstallPatchStatus row per queued patch for the given resource, then
	 * submits all rows together. Exceptions are logged and rethrown, so a lost batch fails the
	 * caller.
	 */
	public void addOrUpdateInstallPatchStatusInBatch(LinkedHashMap<Long, Properties> installPatchStatusMap,final Long resourceId) throws SQLException, QueryConstructionException, DataAccessException {
		try {
            ArrayList<Properties> installProps = new ArrayList<>();
            int i = 0;
            long[] patchIds = null;
            ArrayList<Long> patchIdsList = new ArrayList<>();
            // Gathers the patch IDs for the IN queries and a list of the queued property sets in
            // the map's insertion order.
            for (Map.Entry<Long, Properties> entry : installPatchStatusMap.entrySet()) {
                Properties props = entry.getValue();
                Long patchId = (Long) props.get("patchId");
                if(patchId != null){
                    patchIdsList.add(patchId);
                }
                installProps.add(props);
            }
            // The boxed IDs are unboxed into a long[] because the IN criteria below take the array
            // as one value.
            patchIds = patchIdsList.stream().mapToLong(i1 -> i1).toArray();
            DataObject patchDo = null;
             
            SelectQuery query0 = (SelectQuery)new SelectQueryImpl(new Table("Patch", "Patch"));
            Column col0 = Column.getColumn("Patch", "ISSUPERCEDED");
            query0.addSelectColumn(col0);
            Column col1 = Column.getColumn("Patch", "PATCHID");
            query0.addSelectColumn(col1);
            Column col2 = Column.getColumn("Patch", "PATCHID");
            Criteria crit0 = new Criteria(col2, (Object)patchIds, QueryConstants.IN);
            query0.setCriteria(crit0);
            // A failure reading supersede info is only logged. patchDo stays null and every patch
            // is then treated as not superseded.
            try{
              patchDo = SyMUtil.getPersistence().get(query0);
            }
            catch(Exception ex){
               logger.log(Level.SEVERE, "Exception while getting Superceded info from patch table for given patch ids:{0}", new Object[]{Arrays.toString(patchIds)});
              
            }
            // Existing status rows for this resource and these patches. Unlike the supersede
            // query, a failure here propagates.
            DataObject installPatchStatusDo = getInstallPatchStatusDo(resourceId,patchIds);
            if (patchDo == null || patchDo.isEmpty()){
              logger.log(Level.WARNING, "Following patches are not available in the Patch Table:{0}", new Object[]{Arrays.toString(patchIds)});
          
            }
            HashMap<Long, Boolean> patchTableHashMapForSupercededInfo = new HashMap<Long, Boolean>();
            if(patchDo !=null){
             Iterator patchItr = patchDo.getRows("Patch");
             if(patchItr != null){
                 while(patchItr.hasNext()){
                  Row patchRow = (Row) patchItr.next();
                  // ISSUPERCEDED equal to 1 means superseded. The flag only selects the extra log
                  // lines below and does not change what is written.
                  patchTableHashMapForSupercededInfo.put(patchRow.getLong("PATCHID"),patchRow.getInt("ISSUPERCEDED").equals(1));
                  
                 }
             }
            }
            final Iterator installPatchItr = installPatchStatusDo.getRows("InstallPatchStatus");
            // Indexes the existing rows by PATCH_ID so each queued entry can choose between update
            // and insert with one lookup.
            HashMap<Long, Row> installPatchTableHashMap = new HashMap<Long, Row>();
            if(installPatchItr != null){
                while(installPatchItr.hasNext()){
                  Row installPatchRow = (Row)installPatchItr.next();
                  installPatchTableHashMap.put(installPatchRow.getLong("PATCH_ID"),installPatchRow);
                  
                }
            }
            Iterator<Properties> itr = installProps.iterator();
            while (itr.hasNext()) {
                Properties prop = itr.next();
                Long resId = (Long) prop.get("resourceId");
                Long patchId = (Long) prop.get("patchId");
                // Entries without a patch ID are skipped and produce no row.
                if(patchId == null)
                {
                	continue;
                }
                
                // New rows get COLLECTION_ID 0 when the record had no collection. Existing rows
                // keep their stored value in that case.
                Long collection_Id = 0L;
                Object collection_Id1 = prop.get("collectionid");
                if(collection_Id1 != null) {
                	collection_Id =  (Long) collection_Id1;
                }
                String remarks = (String) prop.get("remarks");
                // The parsed remarks are split so that the first element becomes REMARKS and the
                // second, when present, becomes REMARKS_ARGS.
                String args[] = I18NUtil.parseI18NString(remarks);
                remarks = args[0];
                String remarksargs = null;
                if (args.length > 1) {
                    remarksargs = args[1];
                }
            	  boolean isSuperceded = false; 
                isSuperceded = patchTableHashMapForSupercededInfo.getOrDefault(patchId, false);
                Row installPatchRow = installPatchTableHashMap.get(patchId);
                // Insert path: every column is filled from the record. ERROR_CODE is set only when
                // an error code was queued, and continue skips the update logic.
                if(installPatchRow == null){
                	installPatchRow = new Row("InstallPatchStatus");
                	installPatchRow.set("RESOURCE_ID", resId);
                	installPatchRow.set("PATCH_ID", patchId);
                	installPatchRow.set("COLLECTION_ID", collection_Id);
                	installPatchRow.set("DEPLOY_STATUS", (Integer) prop.get("deployStatus"));
                	// The unboxing assumes deployStatusId was set. Queued per-patch entries always
                	// carry it, because they are queued only after a status mapping.
                	int deployStatusId = ((Integer)prop.get("deployStatusId")).intValue();
                	installPatchRow.set("DEPLOY_STATUS_ID", Integer.valueOf(deployStatusId));
                	installPatchRow.set("REMARKS",remarks);
                	installPatchRow.set("REMARKS_ARGS",remarksargs);
                	installPatchRow.set("INSTALLED_TIME", (Long) prop.get("installTime"));
                	installPatchRow.set("UPDATED_TIME", System.currentTimeMillis());
                	if(prop.get("errCode")!=null) {
                		installPatchRow.set("ERROR_CODE", Integer.valueOf(Integer.parseInt(prop.get("errCode").toString())));
                	}
                	installPatchStatusDo.addRow(installPatchRow);
            if (isSuperceded) {
              logger.info("superceded patch inserted to installpatchstatus table with properties:-" + installPatchRow);
            }
                	continue;
                }
                // The stored status ID is read before it is overwritten, because the time and
                // update rules below compare old against new.
                int dbStatus = ((Integer)installPatchRow.get("DEPLOY_STATUS_ID")).intValue();
                int depStatus = ((Integer)prop.get("deployStatusId")).intValue();
                installPatchRow.set("DEPLOY_STATUS", (Integer) prop.get("deployStatus"));
                installPatchRow.set("DEPLOY_STATUS_ID", Integer.valueOf(depStatus));
                if(collection_Id1!=null) {
                	installPatchRow.set("COLLECTION_ID", collection_Id);
                }
                installPatchRow.set("REMARKS",remarks);
                installPatchRow.set("REMARKS_ARGS",remarksargs);
                // Times are frozen only when the stored ID is 207 and the new one is 209 or 210.
                // For example, stored 207 with new 209 keeps INSTALLED_TIME and UPDATED_TIME,
                // while stored 206 with new 209 refreshes both.
                if (dbStatus != 207 || (depStatus != 209 && depStatus != 210)) {
                  installPatchRow.set("INSTALLED_TIME", (Long)prop.get("installTime"));
                  installPatchRow.set("UPDATED_TIME", System.currentTimeMillis());
                }
                if(prop.get("errCode")!=null) {
                    installPatchRow.set("ERROR_CODE", Integer.valueOf(Integer.parseInt(prop.get("errCode").toString())));
                }
                else
                {
                	// With no error code, an existing row has ERROR_CODE reset to "-1", which
                	// clears any earlier code.
                	installPatchRow.set("ERROR_CODE", "-1");
                }
                // When stored and new IDs are both 209, the row is marked for update only for
                // patch IDs 400000 through 500000 inclusive. For example, patch 450000 is written
                // and patch 12 is not.
                if(dbStatus ==  209 && dbStatus == depStatus)
                {
                	if(patchId >= 400000 && patchId <= 500000)
                	{
                		installPatchStatusDo.updateRow(installPatchRow);
                	}
                }
                else
                {
                	installPatchStatusDo.updateRow(installPatchRow);
                }
                if (isSuperceded) {
                      logger.info("superceded patch updated in installpatchstatus table with properties:-" + installPatchRow);
                    }
            }
            // Inserts and updates for this batch go to the database in a single call on one
            // DataObject.
            ConfigStatusUpdator.getInstance().batchProcessDataObject(installPatchStatusDo, true);

        }catch (Exception e){
            // Logged and then rethrown unchecked, so updatePatchConfigStatus wraps it in
            // SyMException.
            logger.log(Level.SEVERE, "Exception occurred in the method:addOrUpdateInstallPatchStatusInBatch", (Throwable)e);
            throw new RuntimeException(e);
        }
    }
	
	
	public void addorUpdatePatchDeployedTimeForCollnResourcesInBatch(LinkedHashMap<Long, Properties> patchDeployedTimeForCollnResourcePropsMap,final Long resourceId) {
		try {
			ArrayList<Properties> patchDeployedTimeForCollnResourcePropsArrays = new ArrayList<>();
			long[] collectionIds = null;
			ArrayList<Long> collectionIdsList = new ArrayList<>();
			int i = 0;
			// Gathers the collection IDs for the IN queries and the queued property sets in
			// insertion order.
			for (Map.Entry<Long, Properties> entry : patchDeployedTimeForCollnResourcePropsMap.entrySet()) {
                Properties props = entry.getValue();
                Long collectionId = (Long) props.get("collectionid");
                if(collectionId != null){
                   collectionIdsList.add(collectionId);
                }
                patchDeployedTimeForCollnResourcePropsArrays.add(props);
            }
			collectionIds = collectionIdsList.stream().mapToLong(i1 -> i1).toArray();
			
			Set<Long> collectionIdsSet = new LinkedHashSet<Long>();
			// Finds which collections are already linked to this resource, so only the missing
			// links are created below.
			SelectQuery query0 = (SelectQuery)new SelectQueryImpl(new Table("CollnToResources", "CollnToResources"));
            Column col0 = Column.getColumn("CollnToResources", "COLLECTION_ID");
            query0.addSelectColumn(col0);
            Column col1 = Column.getColumn("CollnToResources", "RESOURCE_ID");
            query0.addSelectColumn(col1);
            Criteria crit0 = new Criteria(col1, (Object)resourceId, QueryConstants.EQUAL);
            Column col2 = Column.getColumn("CollnToResources", "COLLECTION_ID");
            Criteria crit1 =  new Criteria(col2, (Object)collectionIds, QueryConstants.IN);
            query0.setCriteria(crit0.and(crit1));
            DataObject dataObject = SyMUtil.getPersistence().get(query0);
            Iterator<Row> collnToResourceItr = dataObject.getRows("CollnToResources");
            while(collnToResourceItr.hasNext()){
            	Row row = collnToResourceItr.next();
            	collectionIdsSet.add(row.getLong("COLLECTION_ID"));
            }            
            // One CollnToResources row is built for each queued collection without a link, with
            // STATUS 3, zero applied times and "--" remarks.
            DataObject collnToResourceDo = new WritableDataObject();
            if(dataObject != null) {
            	for(int j=0 ; j<collectionIds.length;j++) {
            		if(!collectionIdsSet.contains(collectionIds[j])) {
            			Row collnToResourceRow = new Row("CollnToResources");
            			collnToResourceRow.set("RESOURCE_ID", resourceId);
            			collnToResourceRow.set("COLLECTION_ID", collectionIds[j]);
            			collnToResourceRow.set("STATUS", Integer.valueOf(3));
            			collnToResourceRow.set("APPLIED_TIME", new Long(0L));
            			collnToResourceRow.set("AGENT_APPLIED_TIME", new Long(0L));
            			collnToResourceRow.set("REMARKS", "--");
            			collnToResourceRow.set("REMARKS_EN", "--");
            			collnToResourceDo.addRow(collnToResourceRow);
            		}
            	}
            	// The missing links are submitted before the PatchDeployedTimeForColln rows are
            	// read and written.
            	ConfigStatusUpdator.getInstance().batchProcessDataObject(collnToResourceDo, true);
            }
            SelectQuery query01 = (SelectQuery)new SelectQueryImpl(new Table("PatchDeployedTimeForColln", "PatchDeployedTimeForColln"));
            Column col01 = Column.getColumn("PatchDeployedTimeForColln", "*");
            query01.addSelectColumn(col01);
            Column col11 = Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID");
            Criteria crit01 = new Criteria(col11, (Object)resourceId, QueryConstants.EQUAL);
            Column col21 = Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID");
            Criteria crit11 =  new Criteria(col21, (Object)collectionIds, QueryConstants.IN);
            query01.setCriteria(crit01.and(crit11));
            DataObject dataObject1 = SyMUtil.getPersistence().get(query01);
            // Falls back to an empty DataObject so getRows and addRow below always have an object
            // to work on.
            if(dataObject1 == null) {
            	dataObject1 = SyMUtil.getPersistence().constructDataObject();
			}
            // Existing rows indexed by COLLECTION_ID decide between insert and update for each
            // queued entry.
            HashMap<Long,Row> patchDeployedTimeForcollnTableMap = new HashMap<>();
        	Iterator<Row> patchDeployedTimeForcollnTableItr = dataObject1.getRows("PatchDeployedTimeForColln");	
        	if(patchDeployedTimeForcollnTableItr != null){
                while(patchDeployedTimeForcollnTableItr.hasNext()){
                  Row patchDeployedTimeForcollnTableRow = patchDeployedTimeForcollnTableItr.next();
                  patchDeployedTimeForcollnTableMap.put(patchDeployedTimeForcollnTableRow.getLong("COLLECTION_ID"),patchDeployedTimeForcollnTableRow);
                }
            }
            for(final Properties props :patchDeployedTimeForCollnResourcePropsArrays) {
            	Long collectionid =(Long) props.get("collectionid");
				Object errorGroupId = props.get("ERROR_GROUP_ID");
				Object diskSpaceAvailable = props.get("DISK_SPACE_AVAILABLE");
            	Row patchDeployedTimeForCollnResRow = patchDeployedTimeForcollnTableMap.get(collectionid);
            	// A new row gets times from the record and takes error group and disk space only
            	// when present.
            	if(patchDeployedTimeForCollnResRow == null) {
	            	patchDeployedTimeForCollnResRow = new Row("PatchDeployedTimeForColln");
	            	patchDeployedTimeForCollnResRow.set("COLLECTION_ID", collectionid);
	            	patchDeployedTimeForCollnResRow.set("RESOURCE_ID", resourceId);
					patchDeployedTimeForCollnResRow.set("AGENT_DEPLOYED_TIME", (Long) props.get("installTime"));
	            	patchDeployedTimeForCollnResRow.set("UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
	            	if(errorGroupId!=null)
	            	{
	            		patchDeployedTimeForCollnResRow.set("POST_ERROR_GROUP_ID", errorGroupId);
	            	}
					if(diskSpaceAvailable!=null)
					{
						patchDeployedTimeForCollnResRow.set("DISK_SPACE_AVAILABLE", diskSpaceAvailable);
					}
	            	dataObject1.addRow(patchDeployedTimeForCollnResRow);
            	
            		continue;
                }	
                // Update path overwrites the deployed and updated times. It keeps the stored
                // POST_ERROR_GROUP_ID and DISK_SPACE_AVAILABLE when the record has none.
                patchDeployedTimeForCollnResRow.set("COLLECTION_ID", collectionid);
	            patchDeployedTimeForCollnResRow.set("RESOURCE_ID", resourceId);
				patchDeployedTimeForCollnResRow.set("AGENT_DEPLOYED_TIME", (Long) props.get("installTime"));
	            patchDeployedTimeForCollnResRow.set("UPDATED_TIME", System.currentTimeMillis());
				if(errorGroupId!=null)
				{
					patchDeployedTimeForCollnResRow.set("POST_ERROR_GROUP_ID", errorGroupId);
				}
				if(diskSpaceAvailable!=null)
				{
					patchDeployedTimeForCollnResRow.set("DISK_SPACE_AVAILABLE", diskSpaceAvailable);
				}
	            dataObject1.updateRow(patchDeployedTimeForCollnResRow);
            
            }
            // All inserts and updates for the batch go out together in a single call.
            ConfigStatusUpdator.getInstance().batchProcessDataObject(dataObject1, true);	            
		}
		catch(Exception ex) 
		{
			logger.log(Level.SEVERE, "Exception inside the method:addorUpdatePatchDeployedTimeForCollnResourcesInBatch", ex);
		}
	}
	/**
	 * Reads every column of the status rows matching one resource and any of the given patch IDs.
	 * A query failure is logged and rethrown.
	 */
	public DataObject getInstallPatchStatusDo(Long resId,long[] patchIds) throws SQLException, QueryConstructionException, DataAccessException {
        DataObject dataObject = null;
        SelectQuery query0 = new SelectQueryImpl(new Table("InstallPatchStatus", "InstallPatchStatus"));
        Column col0 = Column.getColumn("InstallPatchStatus", "*");
        query0.addSelectColumn(col0);
        Column col1 = Column.getColumn("InstallPatchStatus", "RESOURCE_ID");
        Criteria crit0 = new Criteria(col1, (Object)resId, QueryConstants.EQUAL);
        Column col2 = Column.getColumn("InstallPatchStatus", "PATCH_ID");
        Criteria crit1 = new Criteria(col2, (Object)patchIds, QueryConstants.IN);
        query0.setCriteria(crit0.and(crit1));
        try {
            dataObject = SyMUtil.getPersistence().get(query0);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in the method:getPatchSupercededAndInstallPatchStatusDo", ex);
            throw ex;
        }
        return dataObject;
    }

}
