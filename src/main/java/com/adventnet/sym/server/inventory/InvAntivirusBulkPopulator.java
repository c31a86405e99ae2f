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

/**
 * Builds InvAntivirusStatus changes for a batch of scans. Nothing is written here: new rows,
 * updates and delete queries are attached to each InventoryData, or to the shared store, and
 * applied elsewhere.
 */
public class InvAntivirusBulkPopulator {
	
    private static String sourceClass = "InvAntivirusBulkPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");
    /**
     * Loads the stored InvAntivirusStatus rows needed to apply diff updates, and returns null for
     * an empty rid list. Only the (computer, antivirus name) pairs listed under diff key "2" are
     * fetched. If there are none, every row of the given computers is loaded. Example: rids [5, 7]
     * with computer 5 updating "A" gives COMPUTER_ID IN (5, 7) AND (COMPUTER_ID = 5 AND
     * ANTIVIRUS_NAME = 'A').
     */
    private static DataObject getINVAntivirusDO(ArrayList<Long> rids, ArrayList<InventoryData> invDataList) throws SyMException {
        try {
        	if(rids.size() <= 0) {
        		return null;
        	}else {
	            Criteria selectCriteria = null;
	            Criteria ridCriteria = new Criteria(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);
	            for(InventoryData invData: invDataList) {
	            	if(invData.isValidData() && rids.contains(invData.resourceID) && invData.isDiffScan) {
	                    // optJSONObject yields null for full scans, whose section is an array, but
	                    // the isDiffScan check has already excluded them.
	                    JSONObject antivirusData = invData.agentData.optJSONObject(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID.toString());
	                    if(antivirusData != null && antivirusData.has("2")) {
	                    	JSONArray updatedObjArray = antivirusData.getJSONArray("2");
	                    	int n = updatedObjArray.length();
				            for (int i = 0; i < n; i++) {
				                JSONObject updatedObj = updatedObjArray.getJSONObject(i);
			                    Long computerID = invData.resourceID;
			                    // get() throws when a name is missing, and the whole fetch then
			                    // fails as SyMException 1001.
			                    String antivirusName = updatedObj.get(InvSecurityConstants.ANTIVIRUS_NAME_PROPERTY.toString()).toString();
			                    Criteria criteria = new Criteria(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL)
			                            .and(new Criteria(Column.getColumn("InvAntivirusStatus", "ANTIVIRUS_NAME"), antivirusName, QueryConstants.EQUAL));
			                    selectCriteria = selectCriteria == null ? criteria : selectCriteria.or(criteria);
				            }
	                    }
	            	}
	            }
	            if(selectCriteria != null) {
	            	ridCriteria = ridCriteria.and(selectCriteria);
	            }
	            return DataAccess.get("InvAntivirusStatus", ridCriteria);
        	}
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting antivirus DataObject for : "+rids.toString(), ex);
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Valid scans that carry an antivirus section go to the applicable list. Valid full scans
     * without one go to the deletion list, and all their stored rows are cleared. A diff scan
     * without the section is left untouched, and invalid scans are skipped.
     */
    public static void populateAntivirusStatus(ArrayList<InventoryData> invDataList) {
        String sourceMethod = "populateAntivirusStatus";
        ArrayList applicableList = new ArrayList();
        ArrayList deletionList = new ArrayList();
        DataObject antivirusDO = null;
        try {
        	for(InventoryData invData: invDataList) {
        		if (invData.isValidData()) {
                    JSONObject inventoryData = invData.agentData;
                    if (inventoryData.has(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID.toString())) {
                    		applicableList.add(invData.resourceID);
                    }else if(!invData.isDiffScan) {
                    	deletionList.add(invData.resourceID);
                    }
        		}
        	}
        	// get the antivirus DO object for entire rids.
        	antivirusDO = getINVAntivirusDO(applicableList, invDataList);
        }catch(Exception e) {
            // If this preparation fails, antivirusDO stays null and the per-computer loop below
            // still runs.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while parsing antivirus Data and getting DO :", e);
        }
        
        for (InventoryData invData : invDataList) {
            try {
            	if(applicableList.contains(invData.resourceID)) {
                    JSONArray addedAVData = new JSONArray();
                    JSONArray removedAVData = new JSONArray();
                    JSONArray updatedAVData = new JSONArray();
                    // A diff payload is an object keyed "0" for added, "1" for removed and "2" for
                    // updated. A full scan sends a plain array of every antivirus.
                    if(invData.isDiffScan) {
                    	JSONObject antivirusData = invData.agentData.optJSONObject(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID.toString());
                    	if(antivirusData != null) {
	        				if(antivirusData.has("0")) {
	        					addedAVData = antivirusData.optJSONArray("0");
	                        }
	                        if(antivirusData.has("1")) {
	                        	removedAVData = antivirusData.optJSONArray("1");
	                        }
	                        if(antivirusData.has("2")) {
	                        	updatedAVData = antivirusData.optJSONArray("2");
	                        }
                    	}
                    }else {
                    	// On a full scan, all stored rows for this computer are queued for removal
                    	// so that the reported array becomes the complete set.
                    	deleteDataBeforeFullScan(invData);
                    	// This is null when the section is not an array, and the length check
                    	// below covers that case.
                    	addedAVData = invData.agentData.optJSONArray(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID.toString());
                    }
    				
                    if (addedAVData != null && addedAVData.length() > 0) {
                        DataObject additionData = new WritableDataObject();
				        int noOfAVData = addedAVData.length();
				        for (int i = 0; i < noOfAVData; i++) {
				            JSONObject addedObject = addedAVData.getJSONObject(i);
				            Row row = addAntivirusStatus(
				                    addedObject, invData.resourceID);
				            additionData.addRow(row);
				        }
				        invData.setAdditionDataToDO(additionData);
                    }
                    
    				if(removedAVData != null && removedAVData.length() > 0) {
    					int noOfAVData = removedAVData.length();
    					DeleteQuery deleteQuery = new DeleteQueryImpl("InvAntivirusStatus");
    					Criteria deleteCriteria = null;
    		            int n = noOfAVData;
			            // Each removed entry adds one (computer, name) match, and these are OR-ed
			            // into a single delete query per computer.
			            for (int i = 0; i < n; i++) {
			                JSONObject removedObject = removedAVData.getJSONObject(i);
			                Criteria criteria = deleteAntivirusStatus(removedObject, invData.resourceID);
			                deleteCriteria = deleteCriteria == null ? criteria : deleteCriteria.or(criteria);
			            }
			            if(deleteCriteria != null) {
			            	deleteQuery.setCriteria(deleteCriteria);
			            	invData.addDeleteQuery(deleteQuery);
			            }
    				}
    				if(updatedAVData != null && updatedAVData.length() > 0) {
    					int noOfAVData = updatedAVData.length();
                    	for (int i = 0; i < noOfAVData; i++) {
                            JSONObject updatedObj = updatedAVData.getJSONObject(i);
	                        // This relies on antivirusDO holding the stored row for this (computer,
	                        // name), as prefetched by getINVAntivirusDO.
	                        updateAntivirusStatus(updatedObj, invData, antivirusDO);
			            }
    				}
            	}else if(deletionList.contains(invData.resourceID)){
            		deleteDataBeforeFullScan(invData);
            	}
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating  antivirus data for "+invData.computerName, e);
                invData.errorCode = 2000L;
                invData.failureMsg = "Problem in populating antivirus data";
            }
        }
    }
    
    
    /**
     * Queues a delete of every InvAntivirusStatus row for this computer on invData. Failures are
     * only logged.
     */
    public static void deleteDataBeforeFullScan(InventoryData invData) {
    	try {
        	DeleteQuery deleteQuery = new DeleteQueryImpl("InvAntivirusStatus");
			Criteria deleteCriteria = new Criteria(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
			deleteQuery.setCriteria(deleteCriteria);
			invData.addDeleteQuery(deleteQuery);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "deleteDataBeforeFullScan", "Exception while deleting data before full scan for computer "+invData.computerName, e);
		}
    }
    
    /**
     * Turns one diff update entry into an update of the stored row matched by computer and
     * antivirus name. optString turns missing properties into empty strings, so every column is
     * overwritten.
     */
    public static void updateAntivirusStatus(JSONObject antivirusData, InventoryData invData, DataObject invAntivirusDO)
            throws Exception {
        Long computerID = invData.resourceID;
        String antivirusName = antivirusData.optString(InvSecurityConstants.ANTIVIRUS_NAME_PROPERTY.toString());
        String installationPath = antivirusData.optString(InvSecurityConstants.ANTIVIRUS_INSTALLED_PATH_PROPERTY.toString());
        String lastAccessTime = antivirusData.optString(InvSecurityConstants.ANTIVIRUS_LAST_ACCESS_TIME_PROPERTY.toString());
        String version = antivirusData.optString(InvSecurityConstants.ANTIVIRUS_VERSION_PROPERTY.toString());
        String manufacturer = antivirusData.optString(InvSecurityConstants.ANTIVIRUS_MANUFACTURER_PROPERTY.toString());
        String protectionStatus = InvWMIDataHandler.getPropertyValue(antivirusData.optString(InvSecurityConstants.ANTIVIRUS_PROTECTION_STATUS_PROPERTY.toString()));
        String licenseStatus = InvWMIDataHandler.getPropertyValue(antivirusData.optString(InvSecurityConstants.ANTIVIRUS_LICENSE_STATUS_PROPERTY.toString()));
        Row row = new Row("InvAntivirusStatus");
        row.set("COMPUTER_ID", computerID);
        row.set("ANTIVIRUS_NAME", antivirusName);
        row.set("INSTALLATION_PATH", installationPath);
        row.set("LAST_ACCESS_TIME", lastAccessTime);
        row.set("VERSION", version);
        row.set("MANUFACTURER", manufacturer);
        row.set("PROTECTION_STATUS", protectionStatus);
        row.set("LICENSE_STATUS", licenseStatus);
        Criteria updateCriteria = new Criteria(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("InvAntivirusStatus", "ANTIVIRUS_NAME"), antivirusName, QueryConstants.EQUAL));
        Row oldRow = invAntivirusDO.getRow("InvAntivirusStatus", updateCriteria);
        ArrayList list = new ArrayList();
        list.add("InvAntivirusStatus");
        // Narrows the update to a DataObject holding only the matched row before it is handed to
        // invData.
        DataObject updateDO = invAntivirusDO.getDataObject(list, oldRow);
        updateDO.updateRow(row);
        invData.setUpdatationDataToDO(updateDO);
    }

    /**
     * Matches one stored row by computer and antivirus name. Unlike add and update, a missing name
     * throws JSONException here.
     */
    public static Criteria deleteAntivirusStatus(JSONObject antivirusData, Long rid) throws JSONException {
        String antivirusName = antivirusData.get(InvSecurityConstants.ANTIVIRUS_NAME_PROPERTY.toString()).toString();
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"), rid, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("InvAntivirusStatus", "ANTIVIRUS_NAME"), antivirusName, QueryConstants.EQUAL));
        return deleteCriteria;
    }

    /**
     * Builds a new row. Absent properties are stored as empty strings.
     */
    public static Row addAntivirusStatus(JSONObject antivirusData, long computerID) throws JSONException {
        String antivirusName = antivirusData.optString(InvSecurityConstants.ANTIVIRUS_NAME_PROPERTY.toString());
        String installationPath = antivirusData.optString(InvSecurityConstants.ANTIVIRUS_INSTALLED_PATH_PROPERTY.toString());
        String lastAccessTime = antivirusData.optString(InvSecurityConstants.ANTIVIRUS_LAST_ACCESS_TIME_PROPERTY.toString());
        String version = antivirusData.optString(InvSecurityConstants.ANTIVIRUS_VERSION_PROPERTY.toString());
        String manufacturer = antivirusData.optString(InvSecurityConstants.ANTIVIRUS_MANUFACTURER_PROPERTY.toString());
        String protectionStatus = InvWMIDataHandler.getPropertyValue(antivirusData.optString(InvSecurityConstants.ANTIVIRUS_PROTECTION_STATUS_PROPERTY.toString()));
        String licenseStatus = InvWMIDataHandler.getPropertyValue(antivirusData.optString(InvSecurityConstants.ANTIVIRUS_LICENSE_STATUS_PROPERTY.toString()));
        Row row = new Row("InvAntivirusStatus");
        row.set("COMPUTER_ID", computerID);
        row.set("ANTIVIRUS_NAME", antivirusName);
        row.set("INSTALLATION_PATH", installationPath);
        row.set("LAST_ACCESS_TIME", lastAccessTime);
        row.set("VERSION", version);
        row.set("MANUFACTURER", manufacturer);
        row.set("PROTECTION_STATUS", protectionStatus);
        row.set("LICENSE_STATUS", licenseStatus);
        return row;
    }
}
