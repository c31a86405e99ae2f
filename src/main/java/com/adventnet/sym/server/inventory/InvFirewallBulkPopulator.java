/*
 * Turns the firewall part of agent inventory scans for a batch of computers into pending changes
 * on the InvFirewallStatus table, which are recorded on each InventoryData rather than written
 * here. populateFirewallsStatus first sorts the batch into two groups: computers that sent
 * firewall data, and full-scan computers that sent none. It then loads, in one query built by
 * getINVFirewallDO, the stored rows that diff-scan updates will replace. A second pass turns each
 * computer's added, removed and updated entries into new rows, delete queries and updated data
 * objects. A full scan first queues a delete of all that computer's rows and then re-adds its
 * whole list, and a failure on one computer is logged and marked on that computer without stopping
 * the rest.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvFirewallBulkPopulator {
	
    private static String sourceClass = "InvFirewallBulkPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");
    /**
     * Holds the batch-level list of delete queries that deleteFirewallDataForRID appends to.
     */
    private ProcessedScanDataStore processedScanDataStore;
    
    private InvFirewallBulkPopulator(ProcessedScanDataStore processedScanDataStore) {
    	this.processedScanDataStore = processedScanDataStore;
    }

    /**
     * Loads the stored InvFirewallStatus rows for the given computer IDs, narrowed to the
     * firewalls that diff scans report as updated. It returns null for an empty ID list, so
     * callers must cope with a null object, and it logs any failure and rethrows it as
     * SyMException code 1001.
     */
    private static DataObject getINVFirewallDO(ArrayList<Long> rids, ArrayList<InventoryData> invDataList) throws SyMException {
        try {
        	if(rids.size() <= 0) {
        		return null;
        	}else {
	            Criteria selectCriteria = null;
	            // Base filter covering every requested computer; it is narrowed below if any
	            // update entries are found.
	            Criteria ridCriteria = new Criteria(Column.getColumn("InvFirewallStatus", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);
	            for(InventoryData invData: invDataList) {
	            	// Only diff scans carry an update array under key "2". Full scans are skipped
	            	// here because their rows are deleted and re-added rather than updated.
	            	if(invData.isValidData() && rids.contains(invData.resourceID) && invData.isDiffScan) {
	                    JSONObject firewallData = invData.agentData.optJSONObject(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID.toString());
	                    if(firewallData != null && firewallData.has("2")) {
	                    	JSONArray updatedObjArray = firewallData.getJSONArray("2");
	                    	int n = updatedObjArray.length();
				            for (int i = 0; i < n; i++) {
				                JSONObject updatedObj = updatedObjArray.getJSONObject(i);
			                    Long computerID = invData.resourceID;
			                    // get(...) throws when the name property is missing, so one
			                    // malformed update entry fails the whole lookup through the catch
			                    // below.
			                    String firewallName = updatedObj.get(InvSecurityConstants.FIREWALL_NAME_PROPERTY.toString()).toString();
			                    Criteria criteria = new Criteria(Column.getColumn("InvFirewallStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL)
			                            .and(new Criteria(Column.getColumn("InvFirewallStatus", "FIREWALL_NAME"), firewallName, QueryConstants.EQUAL));
			                    // Each update entry adds one (computer, firewall name) pair joined
			                    // by OR; for example, updates A and B on computer 5 give (5,A) OR
			                    // (5,B).
			                    selectCriteria = selectCriteria == null ? criteria : selectCriteria.or(criteria);
				            }
	                    }
	            	}
	            }
	            // With no update entries at all, the query falls back to every stored row of the
	            // listed computers.
	            if(selectCriteria != null) {
	            	ridCriteria = ridCriteria.and(selectCriteria);
	            }
	            // A single database read serves the whole batch, instead of one read per updated
	            // firewall.
	            DataObject dObj = DataAccess.get("InvFirewallStatus", ridCriteria);
	            return dObj;
        	}
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting firewall DataObject for : "+rids.toString(), ex);
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Runs in two passes: the first classifies each valid computer and preloads the rows needed
     * for updates, and the second builds that computer's pending additions, deletions and updates.
     * Work stays on each InventoryData for a later save.
     */
    public static void populateFirewallsStatus(ArrayList<InventoryData> invDataList) {
        String sourceMethod = "populateFirewallsStatus";
        // IDs of computers whose scan contains the firewall class, whether in diff or full form.
        ArrayList applicableList = new ArrayList();
        // IDs of full-scan computers with no firewall class, whose stored rows are all removed. A
        // diff scan without the class means nothing changed, so it lands in neither list.
        ArrayList deletionList = new ArrayList();
        DataObject firewallDO = null;
        try {
        	for(InventoryData invData: invDataList) {
        		if (invData.isValidData()) {
                    JSONObject inventoryData = invData.agentData;
                    if (inventoryData.has(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID.toString())) {
                    		applicableList.add(invData.resourceID);
                    }else if(!invData.isDiffScan) {
                    	deletionList.add(invData.resourceID);
                    }
        		}
        	}
        	// get the firewall DO object for entire rids.
        	firewallDO = getINVFirewallDO(applicableList, invDataList);
        }catch(Exception e) {
            // If classification or the preload fails, the lists keep whatever was collected so far
            // and firewallDO stays null; the second pass still runs.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while parsing antivirus Data and getting DO :", e);
        }
        
        for (InventoryData invData : invDataList) {
            try {
            	if(applicableList.contains(invData.resourceID)) {
                    JSONArray addedFWData = new JSONArray();
                    JSONArray removedFWData = new JSONArray();
                    JSONArray updatedFWData = new JSONArray();
                    // A diff scan sends an object keyed "0", "1" and "2" for added, removed and
                    // updated entries, while a full scan sends a plain array under the class ID.
                    if(invData.isDiffScan) {
                    	JSONObject firewallData = invData.agentData.optJSONObject(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID.toString());
                    	if(firewallData != null) {
	        				if(firewallData.has("0")) {
	        					// optJSONArray returns null when the value is not an array; the
	        					// null checks further down handle that case.
	        					addedFWData = firewallData.optJSONArray("0");
	                        }
	                        if(firewallData.has("1")) {
	                        	removedFWData = firewallData.optJSONArray("1");
	                        }
	                        if(firewallData.has("2")) {
	                        	updatedFWData = firewallData.optJSONArray("2");
	                        }
                    	}
                    }else {
                    	// The queued delete of all this computer's rows comes before the re-add,
                    	// so the full list replaces whatever is stored.
                    	deleteDataBeforeFullScan(invData);
                    	// In a full scan the class holds an array, so every entry is treated as an
                    	// addition.
                    	addedFWData = invData.agentData.optJSONArray(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID.toString());
                    }
    				
                    if (addedFWData != null && addedFWData.length() > 0) {
                        // All added rows for one computer go into one data object that is handed
                        // to its InventoryData.
                        DataObject additionData = new WritableDataObject();
				        int noOfFWData = addedFWData.length();
				        for (int i = 0; i < noOfFWData; i++) {
				            JSONObject addedObject = addedFWData.getJSONObject(i);
				            Row row = addFirewallStatus(
				                    addedObject, invData.resourceID);
				            additionData.addRow(row);
				        }
				        invData.setAdditionDataToDO(additionData);
                    }
                    
    				if(removedFWData != null && removedFWData.length() > 0) {
    					int noOfFWData = removedFWData.length();
    					// One delete query per computer, with its criteria joined by OR across
    					// every removed firewall name.
    					DeleteQuery deleteQuery = new DeleteQueryImpl("InvFirewallStatus");
    					Criteria deleteCriteria = null;
    		            int n = noOfFWData;
			            for (int i = 0; i < n; i++) {
			                JSONObject removedObject = removedFWData.getJSONObject(i);
			                Criteria criteria = deleteFirewallStatus(removedObject, invData.resourceID);
			                deleteCriteria = deleteCriteria == null ? criteria : deleteCriteria.or(criteria);
			            }
			            if(deleteCriteria != null) {
			            	deleteQuery.setCriteria(deleteCriteria);
			            	invData.addDeleteQuery(deleteQuery);
			            }
    				}
    				if(updatedFWData != null && updatedFWData.length() > 0) {
    					int noOfFWData = updatedFWData.length();
                    	for (int i = 0; i < noOfFWData; i++) {
                            JSONObject updatedObj = updatedFWData.getJSONObject(i);
	                        // Uses the batch object preloaded earlier; the stored row must be
	                        // present there, keyed by computer and firewall name.
	                        updateFirewallStatus(updatedObj, invData, firewallDO);
			            }
    				}
            	}else if(deletionList.contains(invData.resourceID)){
            		// A full scan that reported no firewalls clears all of that computer's stored
            		// rows.
            		deleteDataBeforeFullScan(invData);
            	}
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating  firewall data for "+invData.computerName, e);
                // The error code and message flag this computer as failed, and the loop moves on
                // to the next computer.
                invData.errorCode = 2000L;
                invData.failureMsg = "Problem in populating external firewall data";
            }
        }
    }
    
    
    /**
     * Queues one delete covering every listed computer onto the scan data store's shared list
     * instead of on a single InventoryData; any failure is logged and swallowed.
     */
    public void deleteFirewallDataForRID(ArrayList<Long> rids, InventoryData invData) {
    	try {
        	DeleteQuery deleteQuery = new DeleteQueryImpl("InvFirewallStatus");
			Criteria deleteCriteria = new Criteria(new Column("InvFirewallStatus", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);
			deleteQuery.setCriteria(deleteCriteria);
			SyMLogger.debug(logger, sourceClass, "deleteFirewallDataForRID", "Delete Query for Firewall"+deleteQuery.toString());
			processedScanDataStore.deleteQueryArrayList.add(deleteQuery);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "deleteFirewallDataForRID", "Exception while deleting Firewall data: ",e);
		}
    }
    
    /**
     * Adds to the computer's own pending deletes a query that removes all of its InvFirewallStatus
     * rows. It is used before a full scan re-adds its list, and when a full scan reports no
     * firewalls; failures are only logged.
     */
    public static void deleteDataBeforeFullScan(InventoryData invData) {
    	try {
        	DeleteQuery deleteQuery = new DeleteQueryImpl("InvFirewallStatus");
			Criteria deleteCriteria = new Criteria(Column.getColumn("InvFirewallStatus", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
			deleteQuery.setCriteria(deleteCriteria);
			invData.addDeleteQuery(deleteQuery);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "deleteDataBeforeFullScan", "Exception while deleting data before full scan for computer "+invData.computerName, e);
		}
    }
    
    /**
     * Builds a replacement row from the scan entry, then finds the stored row with the same
     * computer and firewall name in the preloaded object. It applies the update inside a sub data
     * object holding only that row and stores the result on invData. optString yields empty
     * strings for missing properties, which then overwrite those columns.
     */
    public static void updateFirewallStatus(JSONObject firewallData, InventoryData invData, DataObject invFirewallDO)
            throws Exception {
        Long computerID = invData.resourceID;
        String firewallName = firewallData.optString(InvSecurityConstants.FIREWALL_NAME_PROPERTY.toString());
        String installationPath = firewallData.optString(InvSecurityConstants.FIREWALL_INSTALLED_PATH_PROPERTY.toString());
        String lastAccessTime = firewallData.optString(InvSecurityConstants.FIREWALL_LAST_ACCESS_TIME_PROPERTY.toString());
        String version = firewallData.optString(InvSecurityConstants.FIREWALL_VERSION_PROPERTY.toString());
        String manufacturer = firewallData.optString(InvSecurityConstants.FIREWALL_MANUFACTURER_PROPERTY.toString());
        String protectionStatus = firewallData.optString(InvSecurityConstants.FIREWALL_PROTECTION_STATUS_PROPERTY.toString());
        Row row = new Row("InvFirewallStatus");
        row.set("COMPUTER_ID", computerID);
        row.set("FIREWALL_NAME", firewallName);
        row.set("INSTALLATION_PATH", installationPath);
        row.set("LAST_ACCESS_TIME", lastAccessTime);
        row.set("VERSION", version);
        row.set("MANUFACTURER", manufacturer);
        row.set("PROTECTION_STATUS", protectionStatus);
        Criteria updateCriteria = new Criteria(Column.getColumn("InvFirewallStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("InvFirewallStatus", "FIREWALL_NAME"), firewallName, QueryConstants.EQUAL));
        Row oldRow = invFirewallDO.getRow("InvFirewallStatus", updateCriteria);
        ArrayList list = new ArrayList();
        list.add("InvFirewallStatus");
        // Extracting just the matching row keeps the queued update limited to one firewall rather
        // than the whole batch object.
        DataObject updateDO = invFirewallDO.getDataObject(list, oldRow);
        updateDO.updateRow(row);
        invData.setUpdatationDataToDO(updateDO);
    }

    /**
     * Builds the match for one removed firewall; the caller joins these with OR into one delete
     * query. It throws JSONException when the name property is absent.
     */
    public static Criteria deleteFirewallStatus(JSONObject firewallData, Long rid) throws JSONException {
        String firewallName = firewallData.get(InvSecurityConstants.FIREWALL_NAME_PROPERTY.toString()).toString();
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvFirewallStatus", "COMPUTER_ID"), rid, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("InvFirewallStatus", "FIREWALL_NAME"), firewallName, QueryConstants.EQUAL));
        return deleteCriteria;
    }

    /**
     * Maps one scan entry to a new row for the computer; any absent property is stored as an empty
     * string.
     */
    public static Row addFirewallStatus(JSONObject firewallData, long computerID) throws JSONException {
        String firewallName = firewallData.optString(InvSecurityConstants.FIREWALL_NAME_PROPERTY.toString());
        String installationPath = firewallData.optString(InvSecurityConstants.FIREWALL_INSTALLED_PATH_PROPERTY.toString());
        String lastAccessTime = firewallData.optString(InvSecurityConstants.FIREWALL_LAST_ACCESS_TIME_PROPERTY.toString());
        String version = firewallData.optString(InvSecurityConstants.FIREWALL_VERSION_PROPERTY.toString());
        String manufacturer = firewallData.optString(InvSecurityConstants.FIREWALL_MANUFACTURER_PROPERTY.toString());
        String protectionStatus = firewallData.optString(InvSecurityConstants.FIREWALL_PROTECTION_STATUS_PROPERTY.toString());
        Row row = new Row("InvFirewallStatus");
        row.set("COMPUTER_ID", computerID);
        row.set("FIREWALL_NAME", firewallName);
        row.set("INSTALLATION_PATH", installationPath);
        row.set("LAST_ACCESS_TIME", lastAccessTime);
        row.set("VERSION", version);
        row.set("MANUFACTURER", manufacturer);
        row.set("PROTECTION_STATUS", protectionStatus);
        return row;
    }
}
