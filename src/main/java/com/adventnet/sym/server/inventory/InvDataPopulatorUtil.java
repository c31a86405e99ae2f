/*
 * Turns a batch of agent inventory uploads, each held in an InventoryData object, into checked
 * records, then runs the server-side follow-up for the batch. getAgentDetails reads the
 * AgentParams block and resolves resource and customer IDs. The later steps read those IDs to fill
 * in the offset, audit ID, OS type and sync state, and to route entries to the warranty,
 * ServiceNow, SDP, post-population and inventory queues. Every step changes the shared
 * InventoryData objects in place. An errorCode of -1 is the state the batch steps treat as still
 * valid, so a step that sets errorCode and failureMsg drops that entry from the checks that
 * follow. updateScanParams and updateErrorStatus write the per-computer InvComputerScan state and
 * can start a full rescan.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.integration.servicenow.ServiceNowDataSyncHandler;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.util.RemoteResourceUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * All members are static and nothing is kept between calls apart from the logger, so the lists
 * passed in carry every result back to the caller.
 */
public class InvDataPopulatorUtil {
	 
		/**
		 * Key names read from the AgentParams JSON object. getAgentParamsToJson builds the same
		 * top-level AgentParams key from XML uploads, so both content types reach getAgentDetails
		 * in one shape.
		 */
		private static final String	AGENT_PARAMS = "AgentParams";
		private static final String	COMPUTER_NAME = "COMPUTER_NAME";
		 private static final String	DOMAIN_NETBIOS_NAME	= "DOMAIN_NETBIOS_NAME"; 
		 private static final String	PREV_SCAN_TIME	= "prevScanTime";
		 private static final String	CURR_SCAN_TIME	= "currScanTime";
		 private static final String	RESOURCE_ID	= "RESOURCE_ID";
		 private static final String	CUSTOMER_ID	= "CUSTOMER_ID";
		 private static final String	AUDIT_ID	= "AUDIT_ID";
		 private static final String	LOGGED_ON_USER	= "LOGGED_ON_USER";
		 
		 /**
		  * Values written to LAST_SCAN_TYPE in InvComputerScan. FULL_SCAN is also the scan type
		  * passed to initiateOnDemandScan when a full rescan is started.
		  */
		 public static final int FULL_SCAN = 1;
		 private static final int DIFF_SCAN = 0;
		 
		 /**
		  * A single logger named InventoryLog is shared by every method here, with sourceClass as
		  * the class tag for SyMLogger calls.
		  */
		 private static Logger logger = Logger.getLogger("InventoryLog");
		 private static String sourceClass = "InvDataPopulatorUtil";
		 
		 
		 /*
		  * Populate all supported data from agent params
		  * 
		  */
		 public static void getAgentDetails(ArrayList<InventoryData> invDataList){
			 String sourceMethod = "getAgentDetails";
			 // Entries whose agent did not send a resource ID are gathered here, keyed by computer
			 // name, so one database query can resolve them after the loop. Several entries can
			 // share a name, so each key maps to a list.
			 ArrayList<String> computerList = new ArrayList<String>();
			 HashMap<String,ArrayList<InventoryData>> invReqWithoutRIDMap = new HashMap<String,ArrayList<InventoryData>>();
			
			 // Each entry is checked on its own. A continue leaves that entry with the failure
			 // already set and moves on, so one bad upload never stops the rest of the batch.
			 for(InventoryData invData: invDataList){
				 String computer ="";
				 String domain ="";
				 Long previousScanTime = 0L;
				 Long currentScanTime = 0L;
				 String resourceId = "0";
				 Long custid = null;
				 Long auditId = 0L;
				
				 try {
					 
					 	// With no AgentParams block there is no name, domain or ID to work with,
					 	// so the entry is failed with the agent-data error code.
					 	if (!invData.agentData.has(AGENT_PARAMS)) {
					 		invData.failureMsg = "AgentParams data absent in file sent from client";
					 		invData.errorCode = InventoryDataPopulationConstants.AGENT_DATA_ERROR_CODE;
					 		continue;
				 		}
					 
					 	JSONObject agentParams = invData.agentData.optJSONObject(AGENT_PARAMS);
				 
					 	// optJSONObject gives null when AgentParams is present but is not a JSON
					 	// object; such an entry is skipped without setting a failure message here.
					 	if (agentParams==null) {
					 		continue;
					 	}
					 	if (agentParams.has(COMPUTER_NAME)) {
					 		computer = agentParams.optString(COMPUTER_NAME,"");
					 	}			
					 	// An empty name and the literal text "null" in any case are both rejected.
					 	// optString can return the text "null" for a JSON null value, which is why
					 	// the string check sits beside the length check.
					 	if(computer==null || computer.length()==0 || computer.equalsIgnoreCase("null") ){
					 		invData.failureMsg = "AgentParams data absent in file sent from client";
					 		invData.errorCode = 1001L;
					 		continue;
					 	}
					 	invData.computerName = computer;
					 	
					 	if (agentParams.has(LOGGED_ON_USER)) {
					 		invData.loggedOnUser = agentParams.optString(LOGGED_ON_USER, "");
					 	}
				 
					 	if (agentParams.has(DOMAIN_NETBIOS_NAME)) {
					 		domain = agentParams.optString(DOMAIN_NETBIOS_NAME,"");
					 	}
					 	// The domain is checked the same way as the computer name.
					 	// getResourceIDfromDB needs both, because it matches database rows on
					 	// name, domain and customer together.
					 	if(domain==null || domain.length()==0 || domain.equalsIgnoreCase("null") ){
					 		invData.failureMsg = "AgentParams data absent in file sent from client";
					 		invData.errorCode = 1001L;
					 		continue;
					 	}
					 	invData.domainName = domain;
					 	
					 	// The agent's time gets three zeros appended, which multiplies it by 1000,
					 	// so "1500" becomes 1500000. A zero is left as 0 so it still means "no
					 	// time" to isDataInSync and updateScanParams.
					 	if (agentParams.has(PREV_SCAN_TIME)) {
					 		previousScanTime = Long.parseLong(agentParams.optString(PREV_SCAN_TIME,"0"));
					 		if(previousScanTime.compareTo(0L)!=0){
					 			previousScanTime=Long.parseLong(Long.toString(previousScanTime).concat("000"));
					 		}
					 	}
					 	invData.previousScanTime = previousScanTime;
					 	
					 	if (agentParams.has(CURR_SCAN_TIME)) {
					 		currentScanTime = Long.parseLong(agentParams.optString(CURR_SCAN_TIME,"0"));
					 		if(currentScanTime.compareTo(0L)!=0){
					 			currentScanTime=Long.parseLong(Long.toString(currentScanTime).concat("000"));
					 		}
					 	}
					 	invData.currentScanTime = currentScanTime;
					 	
					 	// A missing RESOURCE_ID leaves "0", which sends the entry to the database
					 	// lookup below. A value that is not a number makes Long.valueOf throw, and
					 	// the catch below then fails the entry.
					 	if (agentParams.has(RESOURCE_ID)) {
							resourceId = agentParams.optString(RESOURCE_ID,"0");
						}
					 	invData.resourceID = Long.valueOf(resourceId);
					 	
					 	// When the agent does not send a customer ID, the default customer is used outside MSP.
					 	if (agentParams.has(CUSTOMER_ID) && agentParams.optString(CUSTOMER_ID,null)!=null) {
							custid = Long.parseLong(agentParams.optString(CUSTOMER_ID,"1"));
						}
					 	if(custid == null){
							CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
							if(!customerInfoUtil.isMSP())
							{
								custid = customerInfoUtil.getDefaultCustomer();
								SyMLogger.info(logger, sourceClass, sourceMethod, "After setting default Customer Id : "+custid);
							}else{
								SyMLogger.info(logger, sourceClass, sourceMethod, " This is DC MSP installation. Customer ID is null while processing Inventory Scan Data!!!");
							}
						}
						// In an MSP setup an entry with no customer ID gets no default, so it
						// fails here instead of being matched to the wrong customer.
						if(custid != null){
							invData.customerID = custid;
						}else{
							SyMLogger.info(logger, sourceClass, sourceMethod, " Customer ID is null for computer :"+ computer);
		 					invData.failureMsg = "Customer ID is null ";
		 					invData.errorCode = 1001L;
		 					continue;
						}
					 	
					 	// An audit ID of 0 means the agent sent none; updateAuditInfo later
					 	// creates one on the server for such entries.
					 	if(agentParams != null && agentParams.has(AUDIT_ID)){
					 		auditId = Long.parseLong(agentParams.optString(AUDIT_ID,"0"));
					 	}
					 	invData.auditID=auditId;
					 	
					 	// Only entries still without a resource ID are grouped by name; their
					 	// names also go into computerList for the batch query.
					 	if(invData.resourceID.compareTo(0L) ==0 ) {
					 		ArrayList<InventoryData> list = null;
							if (!invReqWithoutRIDMap.containsKey(invData.computerName)) {
								list = new ArrayList<InventoryData>();
							} else {
								list = invReqWithoutRIDMap.get(invData.computerName);
							}
							list.add(invData);
							invReqWithoutRIDMap.put(invData.computerName,list);
							computerList.add(invData.computerName);
					 	}
				 }	catch (Exception e) {
					 // Any exception, such as a non-numeric scan time or customer ID, marks the
					 // entry as an agent-data failure. The loop then goes on to the next entry.
					 invData.errorCode = InventoryDataPopulationConstants.AGENT_DATA_ERROR_CODE;
					 invData.failureMsg = "Agent params parsing failed ";
					 SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while parsing agent params data for computer :"+computer, e);
				 }finally {
					 // Entries still at -1 are logged at debug level, while failed entries are
					 // logged at info level so their details show in normal logs.
					 if(invData.errorCode == -1){
						 SyMLogger.debug(logger, sourceClass, sourceMethod, "Inventory Details from agent params for computer {0} is {1}",
								 new Object[]{computer, invData});
					 }else{
						 SyMLogger.info(logger, sourceClass, sourceMethod, "Inventory Details from agent params for computer {0} is {1}",
								 new Object[]{computer, invData});
					 }
				 }
			}
			// Called once after the loop with everything gathered, so the database is queried once
			// per batch instead of once per computer.
			getResourceIDfromDB(computerList, invReqWithoutRIDMap);
		 }
		 
		 /**
		  * Fills in resource IDs for entries that arrived without one. It first tries one batch
		  * query, then looks up each computer still unresolved, and fails any entry that no lookup
		  * resolves.
		  */
		 public static void getResourceIDfromDB(ArrayList<String> computerList, HashMap<String,ArrayList<InventoryData>> invReqWithoutRIDMap){
			 String sourceMethod = "getResourceIDfromDB";
			 // When every entry already had a resource ID, no connection is opened and nothing is
			 // changed.
			 if(invReqWithoutRIDMap.size()>0){
				 Connection conn = null;
			     DataSet ds = null;
				 try{
					 // If no query is built, the batch step is skipped and every name in
					 // computerList goes on to the per-computer lookup below.
					 SelectQuery computerDetailQuery = SoMUtil.getInstance().getComputerDetails(computerList);
					 if(computerDetailQuery != null){
						 conn = RelationalAPI.getInstance().getConnection();
						 ds = RelationalAPI.getInstance().executeQuery(computerDetailQuery, conn);
					 	 while(ds.next()){
					 		 String compName = (String) ds.getValue("FULL_NAME");
					 		 String domainName = (String) ds.getValue("DOMAIN_NETBIOS_NAME");
					 		 Long cid = (Long) ds.getValue("CUSTOMER_ID");
					 		 Long rid = (Long) ds.getValue("RESOURCE_ID");
					 		 ArrayList<InventoryData> inventoryDataList = invReqWithoutRIDMap.get(compName);
					 		 for(InventoryData invData :inventoryDataList){
					 			// A row fills an entry only when the domain matches ignoring case
					 			// and the customer ID is equal. For example, a row for PC1 in CORP
					 			// with customer 1 fills an entry PC1/corp/1 but not PC1/CORP/2.
					 			if(invData.domainName.equalsIgnoreCase(domainName) && invData.customerID.equals(cid) && rid!=null){
					 				invData.resourceID = rid;
					 				// Removing the matched name from computerList keeps the
					 				// per-computer lookup below from running again for entries
					 				// already resolved.
					 				computerList.remove(compName);
					 			}
					 		 }
					 		 SyMLogger.debug(logger, sourceClass, sourceMethod, "CID :"+ cid + "	"+domainName+"	"+ compName+ "	"+rid);
					 	 }
					 }
				 }catch(Exception e){
					 SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating resource id", e);
				 }finally{
					  try {
						// The result set is closed before the connection it was read from, and
						// closing errors are only logged so they cannot undo resource IDs already
						// set.
						if(ds != null){
							  ds.close();
						  }
						  if(conn != null){
							  conn.close();
						  }
					  } catch (Exception e) {
						  SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing db connection", e);
					  }
				 }
				 // Names left in computerList had no matching row in the batch result. Each of
				 // their entries is looked up as a managed computer using name, domain and
				 // customer.
				 for(String compName :computerList){
				       ArrayList<InventoryData> inventoryDataList = invReqWithoutRIDMap.get(compName);
				       for(InventoryData invData :inventoryDataList){
					       try {
					    	Computer computerObj = new Computer(invData.computerName, invData.domainName, invData.customerID, null,null);
					    	invData.resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
					       } catch (Exception e) {
						    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating resource id", e);
					       }finally{
					    	   // This runs even after an exception, so every entry left with a
					    	   // null or 0 resource ID is marked as not managed and drops out of
					    	   // later steps.
					    	   if(invData.resourceID == null || invData.resourceID == 0){
					    		   invData.errorCode = 1001L;
									invData.failureMsg = "Computer is not managed by the product";
					    	   }
					       }
				       }
			    }
			 }
		 }
		 
		 
		 /**
		  * Get OffSet time of computer
		  * @param invDataList
		  */
		 public static void updateComputeroffset(ArrayList<InventoryData> invDataList){
			 Long offsetTime = 0L;
			 try {
			 	// Computer rows for all valid entries are fetched in one query; each entry is then
			 	// matched in memory against that DataObject.
			 	Criteria crit = new Criteria(Column.getColumn("Computer", RESOURCE_ID), getValidResourceIDs(invDataList).toArray(), QueryConstants.IN);
				
				DataObject dobjComp = SyMUtil.getPersistence().get("Computer", crit);
				
				for (InventoryData invData : invDataList) {
					offsetTime = 0L;
					// Entries with no matching Computer row keep their computerOffsetTime
					// unchanged.
					Criteria ridCriteria = new Criteria(Column.getColumn("Computer", RESOURCE_ID), invData.resourceID, QueryConstants.EQUAL);
					Row computerRow = dobjComp.getRow("Computer", ridCriteria);
					if (computerRow != null) {
						String offsetTimeStr = (String) computerRow.get("TIMEZONE_OFFSET");
						// The placeholders "--", "-" and an empty string count as 0. The value is
						// multiplied by 60 × 1000, so "330" becomes 19,800,000 and "-60" becomes
						// -3,600,000.
						offsetTime = Long.valueOf(!offsetTimeStr.equalsIgnoreCase("--") && !offsetTimeStr.equalsIgnoreCase("-") && !offsetTimeStr.equalsIgnoreCase("") ? offsetTimeStr : "0");
						offsetTime = offsetTime * 60L * 1000L;
						invData.computerOffsetTime = offsetTime;
					}
				}
			 }catch (Exception ex){
				 // One failure, such as a non-numeric offset, stops the whole loop, so the entries
				 // after it keep their earlier offset.
				 SyMLogger.error(logger, "InvDataPopulatorUtil", "updateComputeroffset", "Exception occured while getting computer offsetTime", ex);
			 }
		}
		 
		/**
		 * This method is to populate audit ID values for bulk of computers
		 * @param invDataList
		 */
		 public static void updateAuditInfo(ArrayList<InventoryData> invDataList){
			// Gives each valid entry an audit ID that exists in InvAuditEntry and sets
			// isScheduledScan. Audit IDs the database does not know, and missing ones, are
			// replaced by one new ID created for those resources together.
			String sourceMethod = "updateAuditInfo";
			Connection conn = null;
			DataSet ds = null;
			
			try{
				
				ArrayList<Long> auditID = new ArrayList<Long>();
				ArrayList<Long> resIDs = new ArrayList<Long>();
				ArrayList<Long> auditIDFromDB = new ArrayList<Long>();
				HashMap<Long, Long> auditIDType = new HashMap<Long, Long>();
				
				for(InventoryData invData:invDataList){
					// Only IDs the agent actually sent are checked against the database; 0 stands
					// for "none sent".
					if(invData.auditID != 0L){
						auditID.add(invData.auditID);
					}
				}
				//Get the valid audit IDs from DB
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvAuditEntry"));
				Column col = Column.getColumn("InvAuditEntry", "AUDIT_ID");
				Column auditType = Column.getColumn("InvAuditEntry", "AUDIT_TYPE");
				Criteria cri = new Criteria(col, auditID.toArray(), QueryConstants.IN, false);
				selectQuery.addSelectColumn(col);
				selectQuery.addSelectColumn(auditType);
			    selectQuery.setCriteria(cri);
			    conn = RelationalAPI.getInstance().getConnection();
			    ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
			    
			    while(ds.next()){
			    	Long auditIDfromDB = (Long)ds.getValue("AUDIT_ID");
			    	auditIDFromDB.add(auditIDfromDB);
			    	// AUDIT_TYPE comes back as an Integer and is widened to long, so it can be
			    	// compared with the Long values in auditIDType below.
			    	auditIDType.put(auditIDfromDB, (long) ((Integer) ds.getValue("AUDIT_TYPE")));
			    }
			    //Audit IDs which are to be generated
				auditID.removeAll(auditIDFromDB);
				//Get the resource IDs for which audit ID should be generated
				for(InventoryData invData:invDataList){
					// After removeAll, auditID holds only the IDs the database lacks. An entry
					// that is still valid needs a new ID when its own ID is 0 or in that list; for
					// example, agent IDs 5 and 9 with only 5 in the table leave auditID as [9].
					if(invData.errorCode==-1){
						if((invData.auditID == 0) || auditID.contains(invData.auditID)){
							resIDs.add(invData.resourceID);
						}
					}
				}
				//add audit data for the computers without audit ID
				Long generatedAuditID = InvAuditPopulator.populateInvAuditEntry(resIDs, 1);
				SyMLogger.info(logger, sourceClass, sourceMethod, "Generated Audit ID for resources : "+resIDs+"is :"+generatedAuditID);
				
				// The single generated ID is given to every entry whose resource is in resIDs, and
				// these entries count as unscheduled scans.
				for(InventoryData invData:invDataList){		
					if(invData.isValidData() && resIDs.contains(invData.resourceID)){
						// If creating the ID fails and gives null, the entries that needed it are
						// failed, since later steps expect an audit ID.
						if(generatedAuditID != null){
							invData.auditID = generatedAuditID;
							invData.isScheduledScan = Boolean.FALSE;
						}else{
							invData.errorCode = 1001L;
							invData.failureMsg = "Audit ID from agent is null and server generation of audit ID also fails ";
						}
					}else if(invData.auditID != 0){
						// Entries that keep their own ID count as scheduled only when its
						// AUDIT_TYPE is 2. An ID missing from the table gives null here, which
						// counts as not scheduled.
						Long type = auditIDType.get(invData.auditID);
						invData.isScheduledScan = (type != null && type == 2) ? Boolean.TRUE : Boolean.FALSE;
					}
				}
				
			}catch(Exception e){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating audit ID for bulk processing", e);
			}finally{
				try{
					// Both resources are released even when the query or ID creation threw, and
					// the result set is closed before its connection.
					if(ds!=null){
						ds.close();
					}
					if(conn!=null){
						conn.close();
					}
				}catch(Exception e){
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing connections", e);
				}
			  }
		}
		
		 /**
		  * Is data trim to happen at db
		  * @return
		  */
		 private static boolean getTrimValue(){
			 boolean trimColumnValues = false;
			 // The trim flag is read once from the inventory parameter under TRIM_COLUMN_VALUES
			 // and kept in the cache as INV_TRIM_COLUMN_VALUES. Later calls take the cached value.
			 Object valueFromCache = ApiFactoryProvider.getCacheAccessAPI().getCache("INV_TRIM_COLUMN_VALUES");
			 if(valueFromCache == null){
				 trimColumnValues = Boolean.parseBoolean(InvDBUtil.getInvParameter("TRIM_COLUMN_VALUES"));
				 ApiFactoryProvider.getCacheAccessAPI().putCache("INV_TRIM_COLUMN_VALUES", trimColumnValues);
			 }else{
				 trimColumnValues = Boolean.parseBoolean((String)(valueFromCache));
			 }
			 return trimColumnValues;
		 }
		 
		 /**
		  * Return ArrayList of Resource IDs
		  * @param invDataList
		  * @return resourceIDs
		  */
		 public static ArrayList<Long> getAllResourceIDs(ArrayList<InventoryData> invDataList){
			 // Returns the resource ID of every entry, failed ones included, in list order;
			 // entries with no resource ID add null.
			 ArrayList<Long> resIDs = new ArrayList<Long>();
			 for(InventoryData invData : invDataList){
				 resIDs.add(invData.resourceID);
			 }
			 return resIDs;
		 }
		 
		 /**
		  * Returns resource IDs only for entries whose errorCode is still -1, in list order. The
		  * batch queries in this file use it so failed entries are not fetched.
		  */
		 public static ArrayList<Long> getValidResourceIDs(ArrayList<InventoryData> invDataList){
			 ArrayList<Long> resIDs = new ArrayList<Long>();
			 for(InventoryData invData : invDataList){
				 if(invData.errorCode == -1){
					 resIDs.add(invData.resourceID);
				 }
			 }
			 return resIDs;
		 }
		 
		 
		 /**
		  * Verifying whether data in agent is in sync
		  * 
		  * @param invDataList
		  */
		 public static void isDataInSync(ArrayList<InventoryData> invDataList){
			// Checks whether a diff scan continues from the last scan the server stored. An entry
			// that does not is failed with "Data not in sync", which updateScanParams later turns
			// into a full rescan.
			String sourceMethod = "isDataInSync";
			boolean isDataInSync = false;
			
			ArrayList<Long> resIDs = getValidResourceIDs(invDataList);
			
			DataObject scanObj = getInvScanSyncDO(resIDs);
			// If the scan query failed and returned null, no entry is checked or changed.
			if(scanObj != null){
				for(InventoryData invData : invDataList){
					// Full scans replace all data, so only valid diff scans need the check; the
					// flag is reset for each entry.
					if(invData.errorCode == -1 && invData.isDiffScan ){
						isDataInSync = false;
						try{
							Row scanRow = scanObj.getRow("InvComputerScan", new Criteria(new Column("InvComputerScan", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL));
							if(scanRow != null){
								Long previousScanTime = invData.previousScanTime;
								Long currentScan = (Long) scanRow.get("CURRENT_SCAN_TIME");
								boolean isLastScanFailed = Boolean.parseBoolean(scanRow.get("IS_LAST_SCAN_FAILED").toString());
								// In sync means the last scan did not fail and the stored time is
								// null, 0, or equal to the agent's previous time. For example,
								// stored 1500000 with agent previous 1500000 passes, and stored
								// 1600000 fails.
								if(!isLastScanFailed && (currentScan == null || currentScan.compareTo(0L) ==0 || currentScan.compareTo(previousScanTime)==0 )){
									isDataInSync = Boolean.TRUE;
								}
							}
						}catch(Exception e) {
							isDataInSync = Boolean.FALSE;
							SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while checking if data is in sync :"+invData.computerName, e);
						} finally {
							// A missing scan row, a failed last scan, a time mismatch and an
							// exception all end here with the entry marked "Data not in sync".
							if(!isDataInSync && invData.isDiffScan) {
								invData.errorCode = 1001L;
								invData.failureMsg = "Data not in sync";
							}
						}
					}
				}
			}
		}
		
		/**
		 * Loads the last scan time and failure flag of the given computers. A left join from
		 * InvComputer keeps computers that have no InvComputerScan row yet. It returns null if the
		 * query fails, and callers check for that.
		 */
		private static DataObject getInvScanSyncDO(ArrayList<Long> rIDs){
			String sourceMethod = "getInvScanSyncDO";
			DataObject scanObj = null;
			try{
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
				Join join = new Join("InvComputer","InvComputerScan",new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"},Join.LEFT_JOIN);
				Criteria criteria = new Criteria(new Column("InvComputer","COMPUTER_ID"), rIDs.toArray(), QueryConstants.IN);
				query.addSelectColumn(Column.getColumn("InvComputerScan", "COMPUTER_ID"));
				query.addSelectColumn(Column.getColumn("InvComputerScan", "CURRENT_SCAN_TIME"));
				query.addSelectColumn(Column.getColumn("InvComputerScan", "IS_LAST_SCAN_FAILED"));
				query.addJoin(join);
				query.setCriteria(criteria);
				scanObj = DataAccess.get(query);
			}catch (DataAccessException ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting computer's scan data for: " + rIDs, ex);
			}catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting computer's scan data for : " +rIDs,ex);
			}
			return scanObj;
		}
		
		public static void updateOSType(ArrayList<InventoryData> invDataList) {
			String sourceMethod = "updateOSType";
			try{
				// OS platforms are loaded once for all valid resources; each entry then reads its
				// own Computer row from that DataObject.
				ArrayList<Long> resIDs = getValidResourceIDs(invDataList);
				DataObject osTypDO = InvDBUtil.getOSData(resIDs);
				Criteria criteria = null;
				if((osTypDO != null) && (!osTypDO.isEmpty())) {
					for(InventoryData invData : invDataList){
						if(invData.errorCode == -1){
							criteria = new Criteria (Column.getColumn("Computer", "RESOURCE_ID"),invData.resourceID, QueryConstants.EQUAL);
							Integer osType = (Integer) osTypDO.getValue("Computer","OS_PLATFORM",criteria);
							// When the computer has no OS_PLATFORM value, the entry keeps the
							// osType it already had.
							if(osType != null){
								invData.osType = osType;
							}
						}
					}
				}
			}catch(Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating OS Data Type", e);
			}
		}
	
		public static void updateExclusionList(ArrayList<InventoryData> invDataList) {
			
			try{
				ArrayList<Long> custIDs = new ArrayList<Long>();
				for(InventoryData invData : invDataList) {
					if(invData.errorCode == -1) {
						custIDs.add(invData.customerID);
					}
				}
			}catch(Exception e){
				logger.log(Level.INFO, "Exception while updating OS Data Type", e);
			}
		}
		
		public static void addDataToWarrantyQ(ArrayList<InventoryData> invDataList) throws SyMException {
			String sourceMethod = "addDataToWarrantyQ";
			try{
				// Queues computers for a warranty lookup. This needs a proxy, a supported vendor
				// with a stored response code, and either no warranty record yet or a record
				// allowed to retry.
				InvWarrantyScanUtil invWarrantyScanUtil = new InvWarrantyScanUtil();
				ArrayList<Long> applicableList = getValidResourceIDs(invDataList);
				DataObject warrantyDataObject = InvSWUtils.getInstance().getWarrantyDO(applicableList);
				//get all vendors configured to perform warranty lookup
				DataObject vendorsDetailsDObj = DataAccess.get("InvWarrantyVendorsDetails", (Criteria) null);
				ArrayList supportedVendors = invWarrantyScanUtil.supportedVendors(vendorsDetailsDObj);
				// A proxy counts as set when the proxy_defined parameter is true or the proxy
				// settings are not empty; without one, no entry is queued.
				Boolean proxyDefined = Boolean.valueOf(SyMUtil.getSyMParameter("proxy_defined"));
				Properties proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
				boolean isProxyValidation = false;
				if (proxyDefined || proxyProps != null && !proxyProps.isEmpty()) {
					isProxyValidation = true;
				}
				if(isProxyValidation){
					for(InventoryData invData : invDataList){
						try{
							if(invData.isValidData()){
								Criteria ridCriteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"),invData.resourceID, QueryConstants.EQUAL);
								// The manufacturer name is found in two steps: InvComputer gives
								// the MANUFACTURER_ID, then InvManufacturer gives the name for
								// that ID.
								Object manID = warrantyDataObject.getValue("InvComputer", "MANUFACTURER_ID", ridCriteria);
								Criteria manCriteria = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manID,QueryConstants.EQUAL);
								String manufacturer = (String) warrantyDataObject.getValue("InvManufacturer", "MANUFACTURER_NAME", manCriteria);
								if(manufacturer != null){
									// The raw name is mapped to a vendor name before the check
									// against supportedVendors, so the vendor details and criteria
									// use the mapped name.
									manufacturer = invWarrantyScanUtil.getVendorOfCurrentUser(manufacturer);
									Properties vendorsDetails = InvWarrantyScanUtil.supportedVendorsDetails(vendorsDetailsDObj, manufacturer);
									if (supportedVendors.contains(manufacturer)) {
										Criteria vendorCriteria = new Criteria(Column.getColumn("InvWarrantyVendorsDetails", "VENDOR_NAME"), (Object) manufacturer, QueryConstants.EQUAL, false);
										String responseCode = (String) vendorsDetailsDObj.getValue("InvWarrantyVendorsDetails", "LAST_RESPONSE_CODE", vendorCriteria);
										Boolean isWarantyUpdateNeeded = Boolean.FALSE;
										// A vendor with no LAST_RESPONSE_CODE stored is never
										// queued, even for computers with no warranty record.
										if (responseCode != null) {
											Criteria resCriteria = new Criteria(Column.getColumn("InvWarrantyInfo", "RESOURCE_ID"),invData.resourceID, QueryConstants.EQUAL);
											Row invWarrantyRow = warrantyDataObject.getRow("InvWarrantyInfo", resCriteria);
											if (invWarrantyRow != null) {
												Integer updateType = (Integer)invWarrantyRow.get("LAST_UPDATE_TYPE");
												Long lastUpdateTime = (Long)invWarrantyRow.get("WARRANTY_LAST_UPDATED");
												// An update type of 1 never retries. For other
												// types, the retry limit is read from
												// WARRANTY_RETRY_COUNT_PER_DAY_ followed by the
												// response code, and a limit of 0 turns retries off.
												if (updateType != null && updateType != 1) {
													int retryCount = InvDBUtil.getParamValue("WARRANTY_RETRY_COUNT_PER_DAY_" + responseCode);
													boolean validateRetry = retryCount == 0 ? false : InvWarrantyScanUtil.validateRetryCheck(vendorsDetails, lastUpdateTime, retryCount);
													if (validateRetry) {
														Criteria ridCompExtnCrit = new Criteria(Column.getColumn("InvComputerExtn", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
														Row extnRow = warrantyDataObject.getRow("InvComputerExtn", ridCompExtnCrit);
														if (extnRow != null) {
															isWarantyUpdateNeeded = InvWarrantyScanUtil.checkIfWarrantyCanBeUpdated(extnRow, lastUpdateTime);
														}
													}
												}
											} else {
												// A computer with no InvWarrantyInfo row has never
												// been looked up, so it is queued without the retry
												// checks.
												isWarantyUpdateNeeded = Boolean.TRUE;
											}

											if (isWarantyUpdateNeeded.booleanValue()) {
												DCQueueData dcQData = invData.qData;
												SyMLogger.debug(logger, sourceClass, sourceMethod, "Adding warranty data to queue for computer : " + invData.computerName);
												DCQueueData warrantyQData = new DCQueueData();
												warrantyQData.postTime = System.currentTimeMillis();
												// The file name is built from computer, domain,
												// customer and the current time, for example
												// PC1-CORP-1-<millis>.txt, so each queued item gets
												// its own name.
												warrantyQData.fileName = invData.computerName + "-" + invData.domainName + "-" + invData.customerID + "-" + System.currentTimeMillis() + ".txt";
												warrantyQData.customerID = invData.customerID;
												warrantyQData.queueDataType = 3;
												warrantyQData.remoteOfficeID = dcQData.remoteOfficeID;
												warrantyQData.priority = dcQData.priority;
												warrantyQData.priorityQRefTableData = dcQData.priorityQRefTableData;
												String inputData = null;
												inputData = dcQData != null ? dcQData.queueData.toString() : warrantyDataObject.toString();
												DCQueueHandler.addToQueue("inv-warranty-data", warrantyQData, inputData);
												return;
											}
										}
									}
								}
								
							}
						}catch(Exception e){
							SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while adding computer data to warranty queue for... "+invData.computerName, e);
						}
					}
				}else{
					SyMLogger.info(logger, sourceClass, "addDataToWarrantyQ", "Proxy is not configured.. Not adding to queue");
				}
			}catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while adding warranty data to queue",e);
			}
		}
		
		public static void addDataToServiceNowQ(ArrayList<InventoryData> invDataList) throws SyMException {
			// Service Graph is checked first and uses the "SGC" mode. The "SOAP" mode is used only
			// when Service Graph is off and the ServiceNow flag equals 1.
			ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
			try{
				if (serviceNowUtil.getIsServiceGraphEnabled()) {
					for(InventoryData invData : invDataList){
						if(invData.isValidData()){
							InvDataPopulator.addToServiceNowQueue(invData.resourceID, invData.computerName, invData.domainName, invData.customerID, invData.qData,"SGC");
						}
					}
				} else if(serviceNowUtil.getIsServiceNowEnabled() != null && serviceNowUtil.getIsServiceNowEnabled() == 1){
					ServiceNowDataSyncHandler serviceNowDataSyncHandler = ServiceNowDataSyncHandler.getInstance();
					// A sync status that is null counts the same as a failed sync, so nothing is
					// queued.
					if(serviceNowDataSyncHandler.getIsDatasyncFailed() != null && !serviceNowDataSyncHandler.getIsDatasyncFailed()){
						for(InventoryData invData : invDataList){
							if(invData.isValidData()){
								InvDataPopulator.addToServiceNowQueue(invData.resourceID, invData.computerName, invData.domainName, invData.customerID, invData.qData,"SOAP");
							}
						}
					}else{
						logger.log(Level.INFO,"Not adding to servicenow queue since the servicenow database sync is failed");
					}
				}
			}catch (Exception e) {
					logger.log(Level.INFO,"Exception while updating OS Data Type", e);
			}
		}
		
		public static void addDataToSDPQ(ArrayList<InventoryData> invDataList){
			try{
				// Every valid entry is queued to SDP in "BULK_DATA" mode; an exception stops the
				// entries after it.
				for(InventoryData invData : invDataList){
					if(invData.isValidData()){
						InvDataPopulator.addDatatoSDPQueue(invData.resourceID, invData.computerName, invData.domainName, invData.customerID, invData.qData, "BULK_DATA");
					}
				}
			}catch (Exception e) {
					logger.log(Level.INFO,"Exception while updating OS Data Type", e);
			}
		}
		
		/**
		 * Initiates on demand scan for single computer
		 * @param scanType
		 * @param technicianID
		 * @param invData
		 */
		public static void initiateOnDemandScan(int scanType, long technicianID, InventoryData invData){
			String sourceMethod = "initiateOnDemandScan";
			try{
				// Any pending scan task for this resource is removed first, so the new scan does
				// not run next to an older queued one.
				InvScanTaskExecutor.removeFromTaskList(invData.resourceID);
				Hashtable clientsHash = new Hashtable();
				ArrayList domainsList = new ArrayList();
				domainsList.add(invData.domainName);
				HashMap resourceMap = new HashMap();
				// CLIENTS maps the resource ID to 1 and DOMAINS holds the one domain; the task
				// executor takes its targets and scan type from this table.
				resourceMap.put(invData.resourceID, 1);
				clientsHash.put("CLIENTS", resourceMap);	
				clientsHash.put("DOMAINS", domainsList);
				clientsHash.put("SCAN_TYPE", scanType);
				clientsHash.put("AUDIT_ID", invData.auditID);
				clientsHash.put("ACTION_TO_CALL", new Integer(1));
 				// The inventory scan status is set to false before the task starts, so that it is
 				// cleared while the scan is running.
 				RemoteResourceUtil.getInstance().setInvetoryScanStatus(Boolean.FALSE);
				logger.log(Level.INFO,"Inventory Management : going to initiate scan for clients "+resourceMap+" under domains "+domainsList);
				InvScanTaskExecutor.executeTaskNow(clientsHash, invData.customerID, technicianID);
				logger.log(Level.INFO,"Inventory Management : Inventory Data Fetching for"+resourceMap+" successfully initiated!!!");
			}catch (Exception ex) {
				// When it fails, the failure is logged and the current user transaction is rolled
				// back. A failure of the rollback itself is also logged.
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception during initiating on demand scan : "+invData.computerName, ex);
				try {
					SyMUtil.getUserTransaction().rollback();
				} catch (Exception ex1) {
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception during initiating on demand scan : "+invData.computerName, ex1);
				}
			}
		}
		
		public static void updateErrorStatus(ArrayList<InventoryData> invDataList){
			// For each failed entry, it marks the summary out of date, may start one full rescan
			// for diff scans, and records the failure in the audit-to-computer relation.
			ArrayList applicableList = new ArrayList();
			DataObject dataObject = null;
			try {
				ArrayList<Long> rids = new ArrayList();
				for (InventoryData invData : invDataList) {
					rids.add(invData.resourceID);
				}
				// Scan rows for the whole batch are loaded in one query, and all changes are saved
				// with the single update after the loop.
				Criteria resCri = new Criteria(new Column("InvComputerScan", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);
				dataObject = DataAccess.get("InvComputerScan", resCri);
				for(InventoryData invData : invDataList){
					try{
						if (invData.errorCode != -1) {
							// Only failed entries are handled; valid entries are left alone here.
							InvDBUtil.markCompleteSummaryAsNotUpToDate(invData.resourceID, invData.customerID);
							if (invData.resourceID != null) {
								Boolean isFullScanInitiated = Boolean.FALSE;
								Criteria resCriteria = new Criteria(new Column("InvComputerScan", "COMPUTER_ID"), invData.resourceID,QueryConstants.EQUAL);
								Row scanRow = null;
								if(dataObject != null && !dataObject.isEmpty() && dataObject.getRow("InvComputerScan", resCriteria) != null){
								     scanRow = dataObject.getRow("InvComputerScan", resCriteria);
									isFullScanInitiated = (Boolean) scanRow.get("IS_FULL_SCAN_INITIATED");
								}
								applicableList.add(invData.resourceID);
								Long technicianID = InvUtil.getTechIDForAudit(invData.auditID, invData.customerID);
								// A full rescan starts only for a diff scan with a technician
								// found for its audit, and only when none is marked as started.
								// Setting IS_FULL_SCAN_INITIATED stops repeated rescans on later
								// failures.
								if (technicianID != null && invData.isDiffScan && !isFullScanInitiated) {
									InvDataPopulatorUtil.initiateOnDemandScan(InvDataPopulatorUtil.FULL_SCAN, technicianID, invData);
									if (scanRow != null) {
										scanRow.set("IS_FULL_SCAN_INITIATED", true);
									}
								}
								dataObject.updateRow(scanRow);
							}
						}
					}catch(Exception e) {
						SyMLogger.error(logger, sourceClass, "updateErrorStatus", "Exception while updating error status", e);
					}
				}
				SyMUtil.getPersistenceLite().update(dataObject);
	        }catch(Exception ex) {
	            SyMLogger.error(logger, sourceClass, "updateErrorStatus","Exception while getting invComputerScan status", ex);
	        }
            // This runs even when the block above threw, using whatever resource IDs were
            // collected before the failure, and passes 0 as the final argument.
            if(applicableList.size() > 0){
				DataObject invAuditDO = InvAuditDataPopulator.getInvAuditDO(applicableList);
				InvAuditDataPopulator.updateAuditToComputerRel(invAuditDO, invDataList, applicableList, new Integer(0));
			}
		}
		
		public static void addToPostPopulationQ(ArrayList<InventoryData> invDataList){
			String sourceMethod = "addToPostPopulationQ";
			for(InventoryData invData : invDataList){
				try{
					// Only valid entries flagged for software notification go to the
					// post-population queue.
					if(invData.isValidData() && invData.isSWNotification){
						ArrayList auditIDs = new ArrayList();
						auditIDs.add(invData.auditID);
						Properties props = new Properties();
						props.put("strComputer", invData.computerName);
						props.put("resID", invData.resourceID);
						props.put("isSWNotification", invData.isSWNotification);
						props.put("auditID", auditIDs);
						props.put("strDomain", invData.domainName);
						props.put("custID", invData.customerID);
						props.put("swAuditList", invData.swAuditList);
						props.put("hwAuditList", invData.hwAuditList);						
						props.put("loggedOnUser", invData.loggedOnUser);					
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Post Population Props : " +props);
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Adding post population data to queue for computer : " + invData.computerName);
						DCQueueData postPopupationQData = new DCQueueData();
						postPopupationQData.postTime = System.currentTimeMillis();
						postPopupationQData.fileName = invData.computerName + "-" + invData.domainName + "-" + invData.customerID + "-" + System.currentTimeMillis() + ".txt";
						postPopupationQData.customerID = invData.customerID;
						postPopupationQData.queueData = props;
						// The queue data type records the scan kind: 2 for a diff scan and 1 for a
						// full scan.
						if(invData.isDiffScan){ //2 refers to DiffScan
							postPopupationQData.queueDataType = 2;
						}else{    //1 refers to FullScan
							postPopupationQData.queueDataType = 1;							
						}
						DCQueueHandler.addToQueue("inv-post-population-data", postPopupationQData,props.toString());
					}
				}catch(Exception e){
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while adding data to inv-post-population-data for computer"+invData.computerName, e);
				}
			}
		}
		
		public static void addToInvDataQ(Boolean isOverallSync, HashMap<Long, Runnable> command) {
			String sourceMethod = "addToInvDataQ";
				try{
					// Wraps the overall-sync flag and the command map into one priority inv-data
					// queue item of type 9.
					Properties props = new Properties();
					props.put("isOverallSync", isOverallSync.toString());
					if (command != null) {
						props.put("command", command);
					}
					SyMLogger.info(logger, sourceClass, sourceMethod, "Inv Data Props : " +props);
					Map<String, Object> priorityTableMapping = new Hashtable<String, Object>();
					priorityTableMapping.put("REFERENCE_ID", 1L);
					Map<String, Object> mappingTable = new Hashtable<String, Object>();
					mappingTable.put("RESOURCE_ID", 1L);
					mappingTable.put("AUDIT_ID", 1L);
					DCQueueData invQData = new DCQueueData();
					invQData.postTime = System.currentTimeMillis();
					invQData.queueData = props;
					invQData.queueDataType = 9;
					// The file name is the map's key set as text, for example "[101, 102].txt".
					invQData.fileName = command.keySet().toString() + ".txt";
					invQData.priority = Boolean.TRUE;
					invQData.isRedis = Boolean.TRUE;
					invQData.priorityQRefTableData = priorityTableMapping;
					invQData.queueExtnTableData = mappingTable;
					DCQueueHandler.addToQueue("inv-data", invQData, props.toString());
				} catch (Exception e) {
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while adding data to inv-data ", e);
				}
		}
		public static void updateScanParams(ArrayList<InventoryData> invDataList){
			String sourceMethod = "updateScanParams";
			try{
				// Writes each entry's scan result into InvComputerScan. It creates missing rows,
				// updates the failure flags and counters, may start a full rescan, logs a line per
				// computer, and marks the on-demand scan event complete.
				ArrayList<Long> rids = new ArrayList();
				for (InventoryData invData : invDataList) {
					rids.add(invData.resourceID);
				}
				Criteria resCri = new Criteria(new Column("InvComputerScan", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);
				DataObject dataObject = DataAccess.get("InvComputerScan", resCri);
				// New rows go into a separate DataObject because they must be added, while
				// existing rows are updated; both are saved after the loop.
				DataObject additionDO = new WritableDataObject();
				Boolean isFullScanInitiated = Boolean.FALSE;
				Boolean isPreviousScanFailed = Boolean.FALSE;
				for (InventoryData invData : invDataList) {
					try{
						// The flags are reset for each entry so one computer's stored state cannot
						// carry over to the next.
						isFullScanInitiated = Boolean.FALSE;
						isPreviousScanFailed = Boolean.FALSE;
						resCri = new Criteria(new Column("InvComputerScan", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
						boolean isAdd = Boolean.FALSE;
						Row scanRow;
						int emptyCount = 0;
						int fullCount = 0;
						// An existing row supplies the counters and flags; a computer without one
						// gets a new row with both counters starting at 0.
						if(dataObject != null && !dataObject.isEmpty() && dataObject.getRow("InvComputerScan", resCri) != null){
							scanRow = dataObject.getRow("InvComputerScan", resCri);
							emptyCount = (Integer) scanRow.get("EMPTY_SCAN_DATA_COUNT");
							fullCount = (Integer) scanRow.get("FULL_SCAN_DATA_COUNT");
							isPreviousScanFailed = (Boolean)  scanRow.get("IS_LAST_SCAN_FAILED");
							isFullScanInitiated = (Boolean) scanRow.get("IS_FULL_SCAN_INITIATED");
						}else{
							isAdd = Boolean.TRUE;
							scanRow = new Row("InvComputerScan");
						}
						
						
						scanRow.set("COMPUTER_ID", invData.resourceID);
						scanRow.set("LAST_SCAN_TYPE",  ((invData.isDiffScan) ? DIFF_SCAN : FULL_SCAN));
						if(invData.isDiffScan){
							scanRow.set("PREVIOUS_SCAN_TIME",invData.previousScanTime);	
							scanRow.set("CURRENT_SCAN_TIME",invData.currentScanTime);	
						}else{
							scanRow.set("PREVIOUS_SCAN_TIME",0L);
							scanRow.set("CURRENT_SCAN_TIME",0L);
						}
						scanRow.set("IS_FIRST_SCAN", invData.isFirstScan);
						// A valid upload clears both flags, so a later mismatch can start a new
						// full rescan.
						if(invData.errorCode == -1){
							scanRow.set("IS_LAST_SCAN_FAILED",false);
							scanRow.set("IS_FULL_SCAN_INITIATED",false);
						}else{
							switch(invData.failureMsg){
							case "Agent Data Empty":
								scanRow.set("IS_LAST_SCAN_FAILED",false);
								scanRow.set("IS_FULL_SCAN_INITIATED",false);
								break;
							// For a scheduled scan after an earlier failed one, the audit relation
							// is updated first. A full rescan is started only when none is already
							// marked, which limits it to one per failure run.
							case "Data not in sync":	
								if(isPreviousScanFailed && invData.isScheduledScan){
									InventoryDataPopulatorUtil.updateComputerAudit(invData.resourceID, invData.auditID);
									SyMLogger.info(logger, sourceClass, sourceMethod, invData.computerName+ " : Successfully updated computer audit relation table when data not in sync");
								}
								if(!isFullScanInitiated){
									scanRow.set("IS_LAST_SCAN_FAILED",true);
									scanRow.set("IS_FULL_SCAN_INITIATED",true);
									// -1 is passed as the technician because this rescan is
									// started by the server, not by a technician.
									initiateOnDemandScan(FULL_SCAN, -1L, invData);
								}
								break;
							// A security failure marks the scan as failed but starts no rescan,
							// because resending the same data would fail again.
							case "Security validation failed":
								scanRow.set("IS_LAST_SCAN_FAILED",true);
								scanRow.set("IS_FULL_SCAN_INITIATED",false);
								break;
							default:
								break; 
							}
						}
						
						emptyCount = (invData.failureMsg == "Agent Data Empty")?(++emptyCount):emptyCount;
						// Full scans add one to the full-scan counter and diff scans leave it as
						// is; for example, a stored 3 becomes 4 after a full scan.
						fullCount = (invData.isDiffScan)?fullCount:(++fullCount);
						scanRow.set("EMPTY_SCAN_DATA_COUNT", Integer.valueOf(emptyCount));
						scanRow.set("FULL_SCAN_DATA_COUNT", Integer.valueOf(fullCount));
						if(isAdd){
							additionDO.addRow(scanRow);
						}else{
							dataObject.updateRow(scanRow);
						}
						
						InventoryDataPopulatorUtil.dataPopulationFileHandling("invscanaccesslog0.txt", "COMPUTER_NAME             DOMAIN               SCAN_TYPE     FULL_SCAN_COUNT  EMPTY_SCAN_COUNT PREVIOUS_TIME                            CURRENT_TIME                     IS_LAST_SCAN_FAILED         IS_FULL_SCAN_INITIATED",
								"-------------             ------               ---------     ---------------  ---------------- -------------                            ------------                     -------------------         ----------------------",Logger.getLogger("InvScanAccessLogger"));
						// Zero times are shown in the access log as the current time, so each line
						// has a readable date.
						String previousTime = (invData.previousScanTime.compareTo(0L)==0)?SyMUtil.getDate(System.currentTimeMillis()):SyMUtil.getDate(invData.previousScanTime);
						String currentTime = (invData.currentScanTime.compareTo(0L)==0)?SyMUtil.getDate(System.currentTimeMillis()):SyMUtil.getDate(invData.currentScanTime);
						InventoryDataPopulatorUtil.scanDataEntries(invData.computerName, invData.domainName, invData.isDiffScan ? "Diff" : "Full", String.valueOf(fullCount),String.valueOf(emptyCount), currentTime, previousTime, scanRow.get("IS_LAST_SCAN_FAILED").toString(),scanRow.get("IS_FULL_SCAN_INITIATED").toString());
					}catch(Exception e) {
						logger.log(Level.SEVERE, "Exception while updating scan params for computer : "+ invData.computerName, e);
					}finally{
						// The on-demand group event is marked complete for every entry with a
						// resource ID, including entries whose update threw.
						if(invData.resourceID != null){
							updateScanCompleteDetails(invData.resourceID);
						}
					}
				}
				// New rows are added before existing rows are updated. An exception in one entry
				// is logged and the entry skipped, while a DataAccessException while saving stops
				// the whole save.
				SyMUtil.getPersistenceLite().add(additionDO);
				SyMUtil.getPersistenceLite().update(dataObject);
			} catch (DataAccessException ex1) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while updating scan parameters : ", ex1);
			}
		}
		
		public static void updateScanCompleteDetails(long resourceID){
			// Reports the on-demand inventory scan for this resource as complete to the group
			// event notifier.
			GroupEventNotifier.getInstance().actionCompleted(resourceID, GroupEventNotifierConstants.INV_SCAN_ONDEMAND);
		}

		public static ArrayList<InventoryData> convertToInvObjectForSecurityFailure(ArrayList<DCQueueData> qDataList){
			// Builds InventoryData entries for uploads that failed security checks, keeping only
			// AgentParams so updateScanParams can record the failure. Entries with data get
			// "Security validation failed"; empty or unreadable ones get "Agent Data Empty".
			final String sourceMethod = "convertToInvObject";
			ArrayList<InventoryData> inventoryDataList = new ArrayList<>();
			logger.log(Level.INFO, "Size of DCQueueData list received at convertToInvObjectForSecurityFailure : {0}",qDataList.size());
			Iterator<DCQueueData> itr = qDataList.iterator();
			while (itr.hasNext()) {
				DCQueueData qData = itr.next();
				try {
					// Null queue entries are skipped and leave no entry in the result.
					if (qData == null) {
						SyMLogger.warning(logger, sourceClass, sourceMethod, "Data is empty or null");
						continue;
					}
					logger.log(Level.WARNING, "SecurityValidation Failed while processing Inventory data {0}", qData.toString());
					InventoryData invData = new InventoryData();
					JSONObject inventoryData = null;
					try {
						if (qData.contentType.equalsIgnoreCase("application/xml")) {
							logger.log(Level.INFO,"getting <AgentParams> from xml for security validation failure handling");
							long start = System.currentTimeMillis();
							// Only the AgentParams elements are kept. For "<R><AgentParams
							// AGENT_PARAM_ID=...", the split gives "<R>" and "
							// AGENT_PARAM_ID=...", and only the second is rebuilt under a
							// DCWMIData root, which avoids parsing the full upload.
							String[] split = ((String) qData.queueData).split("<AgentParams");
							StringBuilder builder =new StringBuilder();
							builder.append("<DCWMIData>");
							for(String sp :split){
								if(sp.startsWith(" AGENT_PARAM_ID")){
									builder.append("<AgentParams");
									builder.append(sp);
								}
							}
							String st =builder.toString();
							DataObject xmlDO = InvUtil.convertInventoryXMLtoDataObject(st);
							long end = System.currentTimeMillis();
							logger.log(Level.INFO, "xmltodo time : "+(end-start));
							inventoryData = getAgentParamsToJson(xmlDO);
						} else if (qData.contentType.equalsIgnoreCase("application/json")) {
							logger.log(Level.INFO,"converting json string post data to json object"); 
							long s = System.currentTimeMillis();
							inventoryData = InvUtil.convertInventoryStringToJSONObject((String) qData.queueData);
							long e = System.currentTimeMillis();
							logger.log(Level.INFO, "stringtojson time : "+(e-s));
						}
						invData.agentData = inventoryData;
					} catch (Exception e) {
						invData.errorCode = InventoryDataPopulationConstants.AGENT_DATA_ERROR_CODE;
						invData.failureMsg = "JSON parse error";
					}
					// This step sets the final error for every entry: a parse error leaves
					// inventoryData null, so the earlier "JSON parse error" becomes "Agent Data
					// Empty".
					if(inventoryData == null || inventoryData.length() < 1) {
						invData.errorCode = InventoryDataPopulationConstants.AGENT_DATA_EMPTY_ERROR_CODE;
						invData.failureMsg = "Agent Data Empty";
					}else {
						invData.errorCode = InventoryDataPopulationConstants.SECURITY_VALIDATION_FAILURE_ERROR_CODE;
						invData.failureMsg = "Security validation failed";
					}
					// scan flags depend on the queue data type
					switch(qData.queueDataType){
						case 1:
						case 2:
						case 11:
						case 12:
						case 13:
							invData.isDiffScan = Boolean.FALSE;
							invData.isSWNotification = Boolean.TRUE;
							invData.isUserScan = Boolean.FALSE;
							break;
						case 3:
							invData.isDiffScan = Boolean.TRUE;
							invData.isSWNotification = Boolean.FALSE;
							invData.isUserScan = Boolean.FALSE;
							break;
						case 4:
						case 41:
						case 42:
						case 43:
							invData.isDiffScan = Boolean.TRUE;
							invData.isSWNotification = Boolean.TRUE;
							invData.isUserScan = Boolean.FALSE;
							break;
						case 5:
						case 51:
						case 53:
							invData.isDiffScan = Boolean.TRUE;
							invData.isSWNotification = Boolean.TRUE;
							invData.isUserScan = Boolean.TRUE;
							break;    
						case 6:
						case 62:
						case 63:
							invData.isDiffScan = Boolean.FALSE;
							invData.isSWNotification = Boolean.FALSE;
							invData.isUserScan = Boolean.FALSE;
							break;
					}
					// Each non-null queue entry gives one InventoryData, empty ones included, so
					// every upload in the batch gets a failure recorded.
					inventoryDataList.add(invData);
				} catch (Exception ex) {
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Received DCQueue data : {0}", new Object[]{qData});
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating INVENTORY data ",ex);
				}
			}
			return inventoryDataList;
		}
		
		public static JSONObject getAgentParamsToJson(DataObject dataObject) throws Exception{
			// Each AgentParams row becomes a PARAM_NAME to PARAM_VALUE pair in one JSON object; a
			// repeated name keeps the last value.
			JSONObject queueData= new JSONObject();
			JSONObject agentParams = new JSONObject();
			Iterator iterator = dataObject.getRows("AgentParams");
			Row row;
			while (iterator.hasNext()) {
				row = (Row) iterator.next();
				agentParams.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
			}
			queueData.put(AGENT_PARAMS,agentParams);
			return queueData;
		}
}
