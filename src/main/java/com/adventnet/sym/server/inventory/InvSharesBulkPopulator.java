/*
 * Turns the share inventory that agents report under the JSON key "30" (with optional per-user
 * permissions under "30-extn") into InvShares, InvComponent and InvSharePermissions rows and
 * queues them on each InventoryData for adding, updating or deleting. populateSharesData runs in
 * two passes: the first sorts resources into those with share data and those whose full scan
 * reported none, then loads the existing rows for each group in one query per group. The second
 * pass replays each resource's data. Diff scans carry separate added, removed and updated arrays;
 * a full scan marks every stored share for deletion and re-adds the whole list. The add and update
 * paths both call updateSharePermissions to build the permission rows.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.inventory.InvQueueData.InvBulkPopulatorUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvSharesBulkPopulator {
	/**
	 * Passed as the class label to every SyMLogger call in this class, alongside the per-method
	 * sourceMethod string.
	 */
	private static String sourceClass = "InvSharesDataPopulator";
	private static Logger logger = Logger.getLogger("InventoryLog");

	/**
	 * Null or whitespace-only text yields defaultValue; anything else goes through
	 * Integer.parseInt, so non-numeric text throws NumberFormatException, which
	 * updateSharePermissions does not catch as a JSONException.
	 */
	private static int getValue(Object value,int defaultValue)
	{
			
		return (value != null && !value.toString().trim().isEmpty() ?Integer.parseInt(value.toString()):defaultValue);
		
	}
	
	/**
	 * Share Permission
	 * <br> SHARE_PERMISSION:
	 * <br>{
	 * <br>    [share name]:
	 * <br>{[username]:[read allow ACE, write allow ACE, Full Access allow ACE, read deny ACE, write deny ACE, Full access deny ACE], [username]:[....], ...},  
	 * <br>    [share name]:
	 * <br>{...},
	 * <br>    [share name]:
	 * <br>{...},
	 * <br>    ...
	 * <br>}
	 * @throws SyMException 
	 */
	
	private static ArrayList<Row> updateSharePermissions(JSONObject shareExtnData, Row shareRow) throws SyMException {
		String sourceMethod = "updateSharePermissions";
		Row sharePermissionRow = null;
		ArrayList<Row> sharePermissionsList = new ArrayList<>();
		JSONArray permissionArray;
		String deny = "Deny";
		String Allow = "Allow";
		String defaultstr = "--";
		try{
			// The share row's NAME is the lookup key into shareExtnData, so permissions are only
			// built for shares whose name appears there exactly.
			String shareName = shareRow.get("NAME").toString();
			if(shareExtnData.has(shareName)){
				JSONObject shareExtn = shareExtnData.optJSONObject(shareName);
				if(shareExtn!=null){
					// Each key of the share's object is a user name, and each user with an array
					// value yields one InvSharePermissions row; values that are not arrays are
					// skipped by optJSONArray returning null.
					Iterator<String> keys = shareExtn.keys();
					if(keys != null){
						while (keys.hasNext()){
							String key = keys.next();
							permissionArray = shareExtn.optJSONArray(key);
							if(permissionArray!=null){
								// The six positions are read by index, so an array shorter than
								// six entries makes JSONArray.get throw JSONException, which is
								// rethrown below as SyMException 1001.
								int read_allow = getValue(permissionArray.get(0),0);
								int change_allow = getValue(permissionArray.get(1),0);
								int fullaccess_allow = getValue(permissionArray.get(2),0);
								int read_deny = getValue(permissionArray.get(3),0);
								int change_deny = getValue(permissionArray.get(4),0);
								int fullaccess_deny = getValue(permissionArray.get(5),0);
								// Deny takes precedence over allow, and only the exact value 1
								// counts: read_allow=1, read_deny=1 gives "Deny"; read_allow=1,
								// read_deny=0 gives "Allow"; both 0, or a value like 2, gives
								// "--".
								String read = read_deny==0x1 ? deny : (read_allow==0x1?Allow: defaultstr);
								String write = change_deny==0x1 ? deny :(change_allow==0x1 ? Allow : defaultstr);
								String fullcontrol = fullaccess_deny==0x1 ? deny : (fullaccess_allow==0x1 ? Allow : defaultstr);
								sharePermissionRow = new Row("InvSharePermissions");
								// The permission row takes the share row's COMPONENT_ID, so the
								// caller must have set that column before calling.
								sharePermissionRow.set("COMPONENT_ID", shareRow.get("COMPONENT_ID"));
								sharePermissionRow.set("SHARE_NAME", shareName);
								sharePermissionRow.set("SHARE_USER_NAME", key);
								sharePermissionRow.set("READ", read);
								sharePermissionRow.set("WRITE", write);
								sharePermissionRow.set("FULL_CONTROL", fullcontrol);
								sharePermissionsList.add(sharePermissionRow);
							}
						}
					}
				}
			}
		}
		catch(JSONException e){
			SyMLogger.error(logger,sourceClass,sourceMethod,"JSONException occurred while populating share permissions data : ",e);
			throw new SyMException(1001,e);
		}
		return sharePermissionsList;
	}
	
	private static DataObject getINVShareDO(ArrayList<Long> rids) throws SyMException {
		DataObject dobj =null; 
		try {
			// An empty id list returns null without querying; callers only read the result for
			// resources that were in the list, so the null is never dereferenced.
			if(rids.size()>0){
				String componentID  = "COMPONENT_ID";
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvShares"));
				Criteria criteria = new Criteria(Column.getColumn("InvShares", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);	
				// The inner join to InvComponent keeps only shares that have a component row,
				// while the left join to InvSharePermissions still returns shares that have no
				// permission rows.
				query.addJoin(new Join("InvShares","InvComponent", new String[]{componentID}, new String[]{componentID}, Join.INNER_JOIN));
				Join join1 = new Join("InvShares","InvSharePermissions",new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"},Join.LEFT_JOIN);
				query.addJoin(join1);
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.setCriteria(criteria);
				dobj = SyMUtil.getPersistence().get(query);
			}
		}
		catch(Exception ex) {
			// The object name is fetched only to label the log message.
			String obj = InvDBUtil.getInvObjectName(30);
			logger.log(Level.SEVERE, "Exception while getting "+obj+" DataObject for : "+ rids.toString(), ex);
			throw new SyMException(1001,ex);
		}
		return dobj;
	}
	
	public static void deleteDataBeforeFullScan(InventoryData invData,DataObject dataFromDB) {
		try {
			Iterator iterator;
			// Every stored share row for this computer is queued for deletion by COMPONENT_ID; on
			// a full scan the agent's list is then re-added as new rows.
			Criteria deleteCriteria = new Criteria(new Column("InvShares", "COMPUTER_ID"), invData.resourceID,QueryConstants.EQUAL);
			iterator = dataFromDB.getRows("InvShares",deleteCriteria);
			while (iterator.hasNext()) {
				Row row = (Row)iterator.next();
				invData.addDeleteComponentID((Long)row.get("COMPONENT_ID"));
			}
		}
		catch(Exception e) {
			// Failures here, including a null dataFromDB, are only logged at FINEST and not
			// rethrown, so the caller carries on as if nothing had been queued.
			logger.log(Level.FINEST,"Exception while adding data to delete before insertion");
		}
	}
	
	private static void addShareData(JSONObject shareData, JSONObject shareExtnData,String strTableName,ArrayList columnsList,InventoryData invDataObj) throws SyMException {
		String sourceMethod = "addServiceData";
		try
		{
			DataObject additionData = new WritableDataObject();
			if(shareData!=null){	
				Row compRow=null;
				Row shareRow = new Row(strTableName);
				// Fills shareRow from the agent JSON using the column list fetched for table 30 by
				// the caller.
				InvBulkPopulatorUtil.createInvRowByClassID(shareData,shareRow,columnsList);
				
				if(shareRow!=null){
					SyMLogger.debug(logger,sourceClass,sourceMethod,"WMI parsed row for shares : "+ shareRow);
				
					// A fresh component row is created for the resource; its generated
					// COMPONENT_ID becomes the share's identity.
					compRow = InventoryDataHandler.createInvComponentRow(new Integer(4), invDataObj.resourceID);
					if(compRow!=null){
						
						// Copying both ids links the share row to its component row; the
						// permission rows below read COMPONENT_ID from shareRow, so this must come
						// first.
						shareRow.set("COMPONENT_ID", compRow.get("COMPONENT_ID"));
						shareRow.set("COMPUTER_ID", compRow.get("COMPUTER_ID"));
						
						additionData.addRow(compRow);
						additionData.addRow(shareRow);
					}
					ArrayList<Row> sharePermissionRowList;
					if(shareExtnData!=null){
						sharePermissionRowList = updateSharePermissions(shareExtnData,shareRow);
						Row newSharePerRow;
						for(int i = 0 ; i<sharePermissionRowList.size() ;i++){
							newSharePerRow = sharePermissionRowList.get(i);
							if(newSharePerRow!=null){
								additionData.addRow(newSharePerRow);
							}
						}
					}
					// Each share gets its own WritableDataObject, holding the component row, the
					// share row and its permission rows, handed to the InventoryData.
					invDataObj.setAdditionDataToDO(additionData);
				}
			}
		}
		catch(SyMException e){	
			SyMLogger.error(logger,sourceClass,sourceMethod,"SyMException occurred while populating service data : ",e);
			throw new SyMException(1001, e);
		}
		catch(Exception e){	
			SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while populating service data : ",e);
			throw new SyMException(1001, e);
		}
	}
	
	private static void deleteShareData(JSONObject shareData, InventoryData invData,DataObject invSharesDO) throws SyMException {
		String sourceMethod = "deleteShareData";
		try {
			if(shareData!=null){
				// The stored share is matched by the value read under key 3005 compared with NAME,
				// limited to this computer.
				String shareName = InventoryDataHandler.getValueFromJSONObject(shareData, 3005);
				Criteria deleteCriteria = new Criteria(new Column("InvShares", "NAME"), shareName, QueryConstants.EQUAL);
				deleteCriteria = deleteCriteria.and(new Criteria(new Column("InvShares", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL));
				Row shareRow = invSharesDO.getRow("InvShares",deleteCriteria);
				// If no stored row matches, nothing is queued and no error is raised.
				if(shareRow!= null){
					invData.addDeleteComponentID((Long)shareRow.get("COMPONENT_ID"));
				}
			}
		}
		catch(DataAccessException e) {
			SyMLogger.error(logger,sourceClass,sourceMethod,"DataAccessException occurred while deleting share data : ",e);
			throw new SyMException(1001, e);
		} 
		catch(Exception e) {
			SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while deleting share data : ",e);
			throw new SyMException(1001, e);
		} 
	}
	
	private static void updateShareData(JSONObject updateShareData, JSONObject shareExtnData, String strTableName,ArrayList columnsList,InventoryData invData,DataObject invSharesDO) throws SyMException {
		String sourceMethod="updateSharesData";
		try {
			if(updateShareData!=null){
				String shareName = InventoryDataHandler.getValueFromJSONObject(updateShareData, 3005);
				Row newShareRow = new Row(strTableName);
				// The replacement row is built from the agent JSON in the same way as on the add
				// path.
				InvBulkPopulatorUtil.createInvRowByClassID(updateShareData,newShareRow,columnsList);
				Criteria updateCriteria = new Criteria(new Column("InvShares", "NAME"), shareName, QueryConstants.EQUAL);
				Criteria ridCriteria = new Criteria(new Column("InvShares", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
				updateCriteria = updateCriteria.and(ridCriteria);
				
				Row shareRow = invSharesDO.getRow("InvShares",updateCriteria);
				Row newSharePerRow;
				// When no stored share matches, the entry is dropped: nothing is updated and
				// nothing is added.
				if(shareRow!=null && newShareRow!=null){
					// Reusing the stored COMPONENT_ID makes updateRow replace the existing share
					// rather than create a new one.
					newShareRow.set("COMPONENT_ID", shareRow.get("COMPONENT_ID"));
					newShareRow.set("COMPUTER_ID", invData.resourceID);
					ArrayList list = new ArrayList();
					list.add("InvShares");
					list.add("InvSharePermissions");
					// Pulls the matched share and its related permission rows out of the bulk
					// result into a smaller DataObject that holds only this share's data.
					DataObject updateDO = invSharesDO.getDataObject(list,shareRow);
					updateDO.updateRow(newShareRow);
					// All old permission rows for the component are deleted in the update
					// DataObject, so the rebuilt set replaces them instead of merging with them.
					Criteria deleteCri = new Criteria(new Column("InvSharePermissions","COMPONENT_ID"), shareRow.get("COMPONENT_ID"),QueryConstants.EQUAL);
					updateDO.deleteRows("InvSharePermissions", deleteCri);
					invData.setUpdatationDataToDO(updateDO);
					DataObject extnDO=new WritableDataObject();
					ArrayList<Row> sharePermissionRowList;
					if(shareExtnData!=null){ 
						// The stored row is passed because it already has NAME and COMPONENT_ID;
						// since it was matched on NAME, the permission lookup uses the same share
						// name.
						sharePermissionRowList = updateSharePermissions(shareExtnData,shareRow);
						for(int i =0 ; i<sharePermissionRowList.size() ;i++){
							newSharePerRow = sharePermissionRowList.get(i);
							if(newSharePerRow!=null){
								extnDO.addRow(newSharePerRow);
							}
						}
					}
					// The permission rows go into a separate DataObject from the update
					// DataObject; it is handed over even when empty, for example when there is no
					// "30-extn" data.
					invData.setAdditionDataToExtnDO(extnDO);
				}
			}
		}
		catch(SyMException e) {	
			SyMLogger.error(logger,sourceClass,sourceMethod,"SyMException occurred while updating deleteShareData data : ",e);
			throw new SyMException(1001, e);	
		}
		catch(DataAccessException e) {	
			SyMLogger.error(logger,sourceClass,sourceMethod,"DataAccessException occurred while updating deleteShareData data : ",e);
			throw new SyMException(1001, e);	
		}
		catch(Exception e) {	
			SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while updating deleteShareData data : ",e);
			throw new SyMException(1001, e);	
		}
	}
	
	public static void populateSharesData(ArrayList<InventoryData> invDataList) {
		
		String sourceMethod = "populateSharesData";
		// Agent key holding the per-share, per-user permission arrays that updateSharePermissions
		// reads.
		String shareExtension = "30-extn" ;
		ArrayList applicableList = new ArrayList();
		ArrayList deletionList = new ArrayList();
		ArrayList applicableListForShareExtn = new ArrayList();
		ArrayList columnsList = InvDBUtil.getInvTableColumnList(30);
		String strTableName = InvDBUtil.getTableName(30);
		DataObject invSharesDO = null;
		DataObject invDelSharesDO = null;
		try{
			for(InventoryData invData : invDataList){
				// Resources whose exclusion list contains 30 are skipped in both passes.
				if(!invData.excludedClassIDs.contains(30)){
					// Resources with invalid data land in neither list, so nothing is added or
					// deleted for them.
					if(invData.isValidData()){
						JSONObject inventoryData = invData.agentData;
						if(inventoryData.has(Integer.toString(30))){
							applicableList.add(invData.resourceID);
							if(inventoryData.has(shareExtension)){
								applicableListForShareExtn.add(invData.resourceID);
							}
						}
						else{
							// A diff scan without share data means no change, so only a full scan
							// without it queues the resource's stored shares for deletion.
							if(!invData.isDiffScan) {
								deletionList.add(invData.resourceID);
							}
							SyMLogger.debug(logger,sourceClass,sourceMethod,"Data absent for shares from agent");
						}
					}
				}
				else {
					SyMLogger.debug(logger,sourceClass,sourceMethod,"Shares is in exclusion list for customer" +invData.customerID);
				}
			}
			
			// If either query fails, the handler marks the listed resources as failed and the
			// second pass is skipped.
			invSharesDO = getINVShareDO(applicableList);
			// This query loads the stored shares for resources whose full scan reported none; the
			// second pass reads only those rows for these resources.
			invDelSharesDO = getINVShareDO(deletionList);
			SyMLogger.debug(logger,sourceClass,sourceMethod,"Inventory shares DO for population :" +invSharesDO);
		}
		catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while parsing shares Data and getting DO :", e);
			// Only resources in either list are marked as failed; excluded or invalid resources
			// keep their current status.
			for(InventoryData invData : invDataList){
				if(applicableList.contains(invData.resourceID) || deletionList.contains(invData.resourceID)){
					invData.errorCode = 2000L;
					invData.failureMsg = "Problem in populating shares data";
				}
			}
			return;
		}
		// Second pass: each resource runs in its own try, so a failure marks only that resource
		// and the loop moves on.
		for(InventoryData invData : invDataList){
			
			try{
				if(applicableList.contains(invData.resourceID)){
					JSONArray addedShares=  new JSONArray(), removedShares = new JSONArray(), updatedShares = new JSONArray();
					JSONObject shareExtnData = null;
					if(invData.agentData.has(shareExtension)){
						shareExtnData = invData.agentData.optJSONObject(shareExtension);
					}
					// A diff scan sends an object whose arrays sit under "0" for added shares, "1"
					// for removed shares and "2" for updated shares; a missing key leaves that
					// array empty.
					if(invData.isDiffScan){
						JSONObject shareData = invData.agentData.optJSONObject(Integer.toString(30));
						if(shareData!=null){
							if(shareData.has("0")){
								addedShares = shareData.optJSONArray("0");
							}
							if(shareData.has("1")){
								removedShares = shareData.optJSONArray("1");
							}
							if(shareData.has("2")){
								updatedShares = shareData.optJSONArray("2");
							}
						}
					}
					else{
						// A full scan sends a plain array under "30"; existing rows are queued for
						// deletion first, then every reported share is treated as added.
						deleteDataBeforeFullScan(invData,invSharesDO);
						addedShares = invData.agentData.optJSONArray(Integer.toString(30));
					}
				
					//For Populating Added Shares
					if(strTableName!=null && addedShares!=null && addedShares.length() > 0){
						int noOfShares = addedShares.length();
						SyMLogger.debug(logger,sourceClass,sourceMethod,"Going to populate added shares");
						for(int i=0 ; i<noOfShares ; i++){
							// Each share is wrapped separately, so one bad entry is logged and
							// skipped without failing the resource or the other shares.
							try{
								JSONObject share = addedShares.getJSONObject(i);
								addShareData(share, shareExtnData, strTableName,columnsList,invData);
							}
							catch(Exception e){
								SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while adding shares data : ",e);
							}
						}
						SyMLogger.debug(logger,sourceClass,sourceMethod,"Completed populating added shares");
					}
					
					//For removing shares
					if(removedShares!=null && removedShares.length() > 0){
						int noOFShares = removedShares.length();
						SyMLogger.debug(logger,sourceClass,sourceMethod,"Going to populate removed shares");
						for(int i=0; i<noOFShares; i++){
							try{
								JSONObject share = removedShares.getJSONObject(i);
								deleteShareData(share,invData,invSharesDO);
							}
							catch(Exception e){
								SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while deleting share data : ",e);	
							}
						}
						SyMLogger.debug(logger,sourceClass,sourceMethod,"Completed removing shares");
					}
					
					//For updating shares
					if(updatedShares!=null && updatedShares.length() > 0){
						int noOFShares = updatedShares.length();
						SyMLogger.debug(logger,sourceClass,sourceMethod,"Going to populate updated shares");
						for(int i=0 ; i<noOFShares ; i++){
							try{
								JSONObject share = updatedShares.getJSONObject(i);
								updateShareData(share,shareExtnData,strTableName,columnsList,invData,invSharesDO);
							}
							catch(Exception e){
								SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while updating shares data : ",e);
							}
						}
						SyMLogger.debug(logger,sourceClass,sourceMethod,"Completed populating updated shares");
					}
					
				}
				else if(deletionList.contains(invData.resourceID)){
					// Resources whose full scan reported no shares have all their stored shares
					// queued for deletion using the rows from the deletion query.
					deleteDataBeforeFullScan(invData, invDelSharesDO);
				}
			}
			catch(Exception e){
				// Errors that escape the per-share handlers, such as a failure while queuing
				// full-scan deletions, mark this resource with error code 2000.
				SyMLogger.error(logger,sourceClass,sourceMethod,"Exception while populating shares data for "+invData.computerName,e);
				invData.errorCode = 2000L;
				invData.failureMsg = "Problem in populating shares data";
			}
		}
	}
}
