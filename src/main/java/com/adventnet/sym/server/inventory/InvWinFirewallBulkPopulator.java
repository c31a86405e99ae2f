/*
 * Turns Windows firewall entries from a batch of agent inventory payloads into pending
 * InvWindowsFirewallStatus inserts, updates and delete queries recorded on each InventoryData. The
 * only database access here is reading existing rows. A first pass sorts valid items into
 * computers whose payload has the firewall class key and full-scan computers without it, then
 * loads existing rows for the first group in one query. A second pass handles each item: a full
 * scan queues a delete of the computer's rows and then adds the payload array; a diff scan reads
 * added, removed and updated arrays under the keys "0", "1" and "2". A failure on one item marks
 * it with error code 2000 and a message, and the loop goes on with the next item.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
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

public class InvWinFirewallBulkPopulator {
	
	private static String sourceClass = "InvWinFirewallBulkPopulator";
	private static Logger logger = Logger.getLogger("InventoryLog");
	

	/**
	 * Returns null for an empty list; otherwise fetches every row whose COMPUTER_ID is in the
	 * list, and wraps any failure as SyMException code 1001.
	 */
	private static DataObject getWinFirewallDO(ArrayList<Long> rids ) throws SyMException{
		try{
			if(rids.size()<=0){
				return null;
			}
			Criteria criteria = new Criteria(Column.getColumn("InvWindowsFirewallStatus", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);
			DataObject dObj = DataAccess.get("InvWindowsFirewallStatus", criteria);
			return dObj;
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception while getting windows firewall DataObject for : "+rids.toString(), ex);
			throw new SyMException(1001, ex);
		}
	}

	public static void populateWinFirewallsStatus(ArrayList<InventoryData> invDataList){
		String sourceMethod = "populateWinFirewallsStatus";
		ArrayList applicableList = new ArrayList();
		ArrayList deletionList = new ArrayList();
		DataObject invWinFWDO = null;
		try {
			for(InventoryData invData : invDataList){
				if(invData.isValidData()){
					JSONObject inventoryData = invData.agentData;
					if(inventoryData.has(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID+"")){
						applicableList.add(invData.resourceID);
					}else if(!invData.isDiffScan){
						deletionList.add(invData.resourceID);
					}
				}
			}
			

			// If this first pass throws, the lists may be partial and invWinFWDO stays null; a
			// later update on a null DataObject then throws inside that item's own catch.
			invWinFWDO = getWinFirewallDO(applicableList);

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while parsing antivirus Data and getting DO :", e);
		}
		for(InventoryData invData : invDataList){
			try{
				if(applicableList.contains(invData.resourceID)){
					JSONArray addedWinFWData = new JSONArray();
					JSONArray removedWinFWData = new JSONArray();
					JSONArray updatedWinFWData = new JSONArray();
					

					// A diff payload is an object of arrays; optJSONArray gives null for a
					// non-array value, which the null checks below absorb.
					if (invData.isDiffScan) {
						JSONObject winFirewallData = invData.agentData.optJSONObject(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID+"");
						if (winFirewallData != null) {
							if (winFirewallData.has("0")) {
								addedWinFWData = winFirewallData.optJSONArray("0");
							}
							if (winFirewallData.has("1")) {
								removedWinFWData = winFirewallData.optJSONArray("1");
							}
							if (winFirewallData.has("2")) {
								updatedWinFWData = winFirewallData.optJSONArray("2");
							}
						}

					} else {
						// The delete is queued before the additions so that a full scan replaces
						// the computer's rows instead of adding to them.
						deleteDataBeforeFullScan(invData);	
						addedWinFWData = invData.agentData.optJSONArray(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID+"");
					}
					// Each added element becomes one new row for this computer.
					if(addedWinFWData!=null && addedWinFWData.length()>0){
						DataObject additionData = new WritableDataObject();
						int noOfwinFirewallData = addedWinFWData.length();
						for (int i = 0; i < noOfwinFirewallData; i++) {
							JSONObject addedObject = addedWinFWData.getJSONObject(i);
							Row row = addWinFirewallStatus(addedObject,invData.resourceID);
							additionData.addRow(row);
						}
						invData.setAdditionDataToDO(additionData);
					}
					if(removedWinFWData!=null && removedWinFWData.length()>0){
						int noOfwinFirewallData = removedWinFWData.length();					
						DeleteQuery deleteQuery = new DeleteQueryImpl("InvWindowsFirewallStatus");
						Criteria deleteCriteria = null;
						// The entries' contents are not read; each adds the same COMPUTER_ID
						// condition, so two removed entries give (COMPUTER_ID = r OR COMPUTER_ID =
						// r) and every row of the computer is deleted.
						for (int i = 0; i < noOfwinFirewallData; i++) {
							Criteria criteria = deleteWinFirewallStatus(invData.resourceID);
							deleteCriteria = (deleteCriteria == null) ? criteria : deleteCriteria.or(criteria);
						}
						if(deleteCriteria!=null){
							deleteQuery.setCriteria(deleteCriteria);
							invData.addDeleteQuery(deleteQuery);	
						}
					}
					if(updatedWinFWData!=null && updatedWinFWData.length()>0){
						int noOfwinFirewallData = updatedWinFWData.length();
						for (int i = 0; i < noOfwinFirewallData; i++) {
							JSONObject updatedObj = updatedWinFWData.getJSONObject(i);
							// Each updated entry is applied to the stored row found for this
							// computer in invWinFWDO.
							updateWinFirewallStatus(updatedObj,invData,invWinFWDO);	
						}
					}
				}
				else{
					// Items in neither list, such as invalid data, get no firewall changes.
					if(deletionList.contains(invData.resourceID)){
						deleteDataBeforeFullScan(invData);	
					}
				}
			}catch(Exception e){
				SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while populating windows firewall data for "+invData.computerName, e);
				invData.errorCode = 2000L;
				invData.failureMsg = "Problem in populating windows firewall data";
			}	
		}

	}
	/**
	 * Only queues the delete on invData; any exception is logged at FINEST and swallowed.
	 */
	public static void deleteDataBeforeFullScan(InventoryData invData){
		try{
			DeleteQuery deleteQuery = new DeleteQueryImpl("InvWindowsFirewallStatus");
			Criteria deleteCriteria = new Criteria(Column.getColumn("InvWindowsFirewallStatus", "COMPUTER_ID"), invData.resourceID , QueryConstants.EQUAL);
			deleteQuery.setCriteria(deleteCriteria);
			invData.addDeleteQuery(deleteQuery);
		}
		catch(Exception e){
			logger.log(Level.FINEST,"Exception while deleting data before insertion of full scan details",e);
		}
	}

	/**
	 * invFWDO must already hold this computer's row, fetched by getWinFirewallDO. Missing profile
	 * statuses become "--" through getPropertyValue, the missing firewall name becomes "" and a
	 * missing enabled flag becomes false, following optString and optBoolean.
	 */
	public static void updateWinFirewallStatus(JSONObject winFirewallJSONObject,InventoryData invData,DataObject invFWDO) throws Exception, DataAccessException{

		Long computerID = invData.resourceID;
		// The new values come from the same row builder used for inserts.
		Row row = addWinFirewallStatus(winFirewallJSONObject, computerID);
		Criteria updateCriteria = new Criteria(Column.getColumn("InvWindowsFirewallStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL);
		Row oldRow = invFWDO.getRow("InvWindowsFirewallStatus",updateCriteria);
		ArrayList list = new ArrayList();
		list.add("InvWindowsFirewallStatus");
		// Narrows the batch DataObject to a DataObject holding just the old row, so only that row
		// is updated and passed to invData for saving.
		DataObject updateDO = invFWDO.getDataObject(list, oldRow);
		updateDO.updateRow(row);
		invData.setUpdatationDataToDO(updateDO);

	}


	/**
	 * Only builds the condition matching all rows of the computer; callers decide whether to
	 * delete with it.
	 */
	public static Criteria deleteWinFirewallStatus(Long computerID){
		Criteria deleteCriteria = new Criteria(Column.getColumn("InvWindowsFirewallStatus", "COMPUTER_ID"), computerID , QueryConstants.EQUAL);
		return deleteCriteria;
	}

	/**
	 * Builds an unsaved Row that is not attached to any DataObject; callers add it for inserts or
	 * pass it to updateRow for updates.
	 */
	public static Row addWinFirewallStatus(JSONObject winFirewallJSONObject,Long computerID) throws JSONException, DataAccessException {

		String stdProfileStatus =  InvWMIDataHandler.getPropertyValue(winFirewallJSONObject.optString(InvSecurityConstants.STANDARD_PROFILE_STATUS_PROPERTY+""));
		String domainProfileStatus = InvWMIDataHandler.getPropertyValue(winFirewallJSONObject.optString(InvSecurityConstants.DOMAIN_PROFILE_STATUS_PROPERTY+""));
		String publicProfileStatus = InvWMIDataHandler.getPropertyValue(winFirewallJSONObject.optString(InvSecurityConstants.PUBLIC_PROFILE_STATUS_PROPERTY+""));
		Boolean isExternalFirewallEnabled = winFirewallJSONObject.optBoolean(InvSecurityConstants.EXTERNAL_FIREWALL_ENABLED_PROPERTY+"");
		String externalFirewallName = winFirewallJSONObject.optString(InvSecurityConstants.EXTERNAL_FIREWALL_NAME_PROPERTY+"");
		Row row = new Row("InvWindowsFirewallStatus");
		row.set("COMPUTER_ID", computerID);
		row.set("STANDARD_PROFILE_STATUS", stdProfileStatus);
		row.set("DOMAIN_PROFILE_STATUS", domainProfileStatus);
		row.set("PUBLIC_PROFILE_STATUS", publicProfileStatus);
		row.set("IS_EXTERNAL_FIREWALL_ENABLED", isExternalFirewallEnabled);
		row.set("EXTERNAL_FIREWALL_NAME", externalFirewallName);
		return row;
	}
}
