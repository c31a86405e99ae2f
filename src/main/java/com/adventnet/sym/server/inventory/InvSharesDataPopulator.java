/*
 * Turns Windows share inventory into InvShares, InvComponent and InvSharePermissions rows, from
 * either of two sources. The static path reads WMI rows of class 30, builds a component row, a
 * share row and permission rows for each share, and persists them with one add call. The instance
 * path takes agent JSON under key "30", with permissions under "30-extn". A full scan adds every
 * share after clearing the stored ones; a diff applies the add, remove and update lists to the
 * DataObjects owned by the shared InventoryBasePopulator. The instance methods need
 * setInventoryBasePopulator to have been called first.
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
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvSharesDataPopulator {

	/**
	 * Class name passed to every SyMLogger call as the source class.
	 */
	private static String sourceClass			= "InvSharesDataPopulator";
	private static Logger logger				= Logger.getLogger("InventoryLog");
	
	private InventoryBasePopulator inventoryBasePopulator = null;

	/**
	 * Only the first assignment sticks, because a non-null populator is never replaced. Every
	 * instance method dereferences this field, so it must be set before populatesharesData runs.
	 */
	public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator) {
		if(this.inventoryBasePopulator == null){
			this.inventoryBasePopulator = inventoryBasePopulator;
		}
	}

	/**
	 * Static WMI path: each share found in wmiDO gets its own InvComponent row, its InvShares row
	 * and its permission rows, all gathered in one new DataObject and written by a single
	 * persistence add. Any failure is logged with the computer name and rethrown as a
	 * SyMException.
	 */
	public static void populateSharesData(DataObject wmiDO, String strComputer, Long resID, Long custID) throws SyMException {

		String                                                  sourceMethod = "populateSharesData";
		try {
			// Keeps only the WMI values fetched for class 30, the share class.
			DataObject sharesWMIDO = wmiDO.getDataObject("WMIFetchedValue", new Criteria(Column.getColumn("WMIFetchedValue", "CLASS_ID"), new Integer(30), QueryConstants.EQUAL));
			// Maximum USER_LIMIT length, so that constructSharesRow can trim the value to fit the
			// column.
			int	colLen = InvDBUtil.getColumnLength("InvShares","USER_LIMIT");
			int nClassID = 30;
			List lisIndexes=InvWMIDataHandler.getClassIDIndexes(sharesWMIDO,nClassID);
            DataObject		sharesAddDO = new WritableDataObject();
            int size = lisIndexes.size();
            for(int t=0;t<size;t++) {
                int index = ((Integer)lisIndexes.get(t)).intValue();
                JSONObject sharesData = InvWMIDataHandler.getSharesData(sharesWMIDO,index);

                if(sharesData != null) {
                    // The component row comes first, because the share row copies its generated
                    // COMPONENT_ID and COMPUTER_ID.
                    Row componentRow = getInvComponentRow(resID);
                    Row sharesRow = constructSharesRow(sharesData, componentRow, colLen);

                    sharesAddDO.addRow(componentRow);
                    sharesAddDO.addRow(sharesRow);

                    // Permission rows are looked up in the full wmiDO by the share's VALUE_ID. The
                    // call returns the same DataObject it was given, with the new rows added.
                    sharesAddDO = addSharesPermissions(wmiDO,sharesAddDO,sharesData.getString("VALUE_ID"),sharesRow);
                }
            }
            // Nothing is written when no index produced share data.
            if(sharesAddDO != null && !sharesAddDO.isEmpty()) {
                SyMUtil.getPersistence().add(sharesAddDO);
            }
            // The recorded count is the number of class-30 indexes, so it includes any index whose
            // share data came back null.
            InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(nClassID), size);
		}
		catch (SyMException ex1){
			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred : " + strComputer, ex1);

			throw ex1;
		}
		catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : " + strComputer, ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Dispatches on isDiffData. The stored share rows for this computer are read first, and both
	 * branches use them.
	 */
	public void populatesharesData(JSONObject inventoryData, boolean isDiffData) throws SyMException{

		String sourceMethod = "populatesharesData";

		try {
			DataObject sharesObject = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 
					30, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);

			if(isDiffData){
				populateDiffSharesData(inventoryData, sharesObject);
			}
			else{
				//Full data Population
				try {
					// Full scan: the stored share rows are merged into the update DataObject
					// before deleteSystemDetails clears InvShares. A DataAccessException from
					// either step is only logged, and the fresh rows are still added afterwards.
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(sharesObject);
					inventoryBasePopulator.getInventoryDataHandler().deleteSystemDetails("InvShares");
				} catch (DataAccessException e) {
					SyMLogger.error(logger, sourceClass, "deleteSystemDetails", "DataAccessException while populating the existing shares details... ", e);
				}
				populateFullSharesData(inventoryData);
			}
			
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating shares details...");

		}catch (SyMException e) {

			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while populating shares data : ", e);
			throw new SyMException(1001, e);
		}catch(Exception e){

			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating shsares data : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Adds every share in the "30" array as a new row. A share that throws NullPointerException is
	 * logged and skipped, and the rest still go in. The record count is the full array length,
	 * including any skipped share.
	 */
	private void populateFullSharesData(JSONObject inventoryData) throws SyMException{

		String		sourceMethod		= "populateFullSharesData";
		// Key of the permission object; it maps each share name to its per-user permission arrays.
		String		shareExtension		= Integer.toString(30) + "-extn";
		JSONArray 	sharesData			= null;
		JSONObject  sharePermissionsData = null;
		JSONObject 	share				= null;
		boolean		isMerged			= false;

		//Update Shares Data
		ArrayList columnsList = InvDBUtil.getInvTableColumnList(30);
		try{

			if(inventoryData.has(shareExtension)){
				sharePermissionsData = inventoryData.optJSONObject(shareExtension);
			}


			sharesData =  inventoryData.optJSONArray(Integer.toString(30));
			// A missing or empty "30" array adds nothing and records no count.
			if(sharesData != null && sharesData.length() > 0){
				int noOFShares = sharesData.length();
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate added shares");
				for (int i = 0; i < noOFShares; i++) {
					try {
						share = sharesData.getJSONObject(i);
						addShareData(share, columnsList, sharePermissionsData, i);	
					}
					catch (NullPointerException e) {
						SyMLogger.error(logger, sourceClass, sourceMethod,"NullPointerException occurred while adding share details : ", e);
					}
					
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod,"Completed populating added share");
				InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(30), noOFShares);
			}
			else {
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Data absent for share from agent");
			}

			SyMLogger.debug(logger,sourceClass,sourceMethod,"share data merged to update DataObject"+isMerged);
		}
		catch (JSONException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while populating share data : ", e);
			throw new SyMException(1001, e);
		}
		catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating share data : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Diff payload under "30": "0" holds added shares, "1" removed and "2" updated, applied in
	 * that order. The recorded count is the sum of the three list lengths; for example, 2 added, 1
	 * removed and 3 updated record 6.
	 */
	private void populateDiffSharesData(JSONObject inventoryData, DataObject sharesObject) throws SyMException{

		String		sourceMethod		= "populateDiffSharesData";
		String		shareExtension		= Integer.toString(30) + "-extn";
		JSONObject  shareExtnData = null;
		JSONObject 	share				= null;
		boolean		isMerged			= false;

		//Update Shares Data
		ArrayList columnsList = InvDBUtil.getInvTableColumnList(30);
		try{

			if(inventoryData.has(shareExtension)){
				shareExtnData = inventoryData.optJSONObject(shareExtension);
			}
			
			JSONObject diffData = inventoryData.optJSONObject(Integer.toString(30));
			if(diffData != null){

				int noOFShares = 0;
				int recordCounts = 0;
				//Adding Share
				if(diffData.has("0")){
					JSONArray addedShares = diffData.optJSONArray("0");
					if(addedShares != null && addedShares.length() > 0){

						noOFShares = addedShares.length();
						recordCounts += noOFShares;
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate added shares");
						for (int i = 0; i < noOFShares; i++) {
							try {
								share = addedShares.getJSONObject(i);
								addShareData(share, columnsList, shareExtnData, i);	
							}
							catch (NullPointerException e) {
								SyMLogger.error(logger, sourceClass, sourceMethod,"NullPointerException occurred while adding share details : ", e);
							}
							
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod,"Completed populating added shares");
					}
				}
								
				//Removing Shares
				if(diffData.has("1")){
					JSONArray removedShares = diffData.optJSONArray("1");
					if(removedShares != null && removedShares.length() > 0){
						noOFShares = removedShares.length();
						recordCounts += noOFShares;
						// The stored rows are merged into the update DataObject at most once,
						// before the first removal or update. deleteShareData and updateShareData
						// look shares up by name in that DataObject, and additions do not need it.
						if(!isMerged){
							inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(sharesObject);
							isMerged = true;
						}

						SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate removed shares");
						for (int i = 0; i < noOFShares; i++) {
							try {
								share = removedShares.getJSONObject(i);
								deleteShareData(share);	
							}
							catch (NullPointerException e) {
								SyMLogger.error(logger, sourceClass, sourceMethod,"NullPointerException occurred while deleting shares data : ", e);
							}
							
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed removing shares");
					}
				}
								
				//Updating Shares
				if(diffData.has("2")){
					JSONArray updatedshares = diffData.optJSONArray("2");
					if(updatedshares != null && updatedshares.length() > 0){
						noOFShares = updatedshares.length();
						recordCounts += noOFShares;
						if(!isMerged){
							inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(sharesObject);
							isMerged = true;
						}

						SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate updated shares");
						for (int i = 0; i < noOFShares; i++) {
							try {
								share = updatedshares.getJSONObject(i);
								updateShareData(share, columnsList, shareExtnData, i);
							}
							catch (NullPointerException e) {
								SyMLogger.error(logger, sourceClass, sourceMethod,"NullPointerException occurred while updating share data : ", e);
							}
							
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating updated shares");
					}
				}
				
				InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(30), recordCounts);
			}
			else {
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Data absent for share from agent");
			}

			SyMLogger.debug(logger, sourceClass, sourceMethod, "Share data merged to update DataObject" + isMerged);
		}
		catch (JSONException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while populating share data : ", e);
			throw new SyMException(1001, e);
		}catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating share data : ", e);
			throw new SyMException(1001, e);
		}
		catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating share data : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Builds the share row from the agent fields and creates a new category-4 component row whose
	 * IDs it copies. It adds the component row, then the share row, then any permission rows, all
	 * to the add DataObject. A null share, or a null row from either handler call, adds nothing.
	 */
	private void addShareData(JSONObject shareData, ArrayList columnsList, JSONObject shareExtnData, int index) throws SyMException {

		String sourceMethod = "addShareData";

		try {
			if (shareData != null) {
					Row shareRow = inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(shareData, 30, columnsList, index);
					if (shareRow != null) {
						SyMLogger.debug(logger,sourceClass, sourceMethod, "WMI parsed row for share : " + shareRow);

						Row compRow = inventoryBasePopulator.getInventoryDataHandler().createInvComponentRow(new Integer(4).intValue());
						if (compRow != null) {
							shareRow.set("COMPONENT_ID", compRow.get("COMPONENT_ID"));
							shareRow.set("COMPUTER_ID", compRow.get("COMPUTER_ID"));						
							inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(compRow);
							inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(shareRow);
							
							//Add the permission rows of this share
							if(shareExtnData!=null){							
								// Permissions are matched to the share by the NAME just set on
								// shareRow.
								ArrayList<Row> sharePermissionRowList = updateSharePermissions(shareExtnData,shareRow);
								int sharePermissionsLength = sharePermissionRowList.size();
								for(int sharePermission = 0; sharePermission < sharePermissionsLength; sharePermission++){
									Row sharePermissionRow = sharePermissionRowList.get(sharePermission);
									if(sharePermissionRow != null){
										inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(sharePermissionRow);
									}
								}
							}
						}
					}
			}
		}

		catch ( SyMException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while populating share data : ", e);
			throw new SyMException(1001, e);
		}catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating share data : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Builds one InvSharePermissions row per user listed under the share's name in the extension
	 * data; a name with no entry yields an empty list. Each user's array holds six 0/1 flags:
	 * read, change and full-access allow, then the same three deny. Deny wins over allow, and
	 * neither gives "--". For example, [1,0,1,0,0,1] gives READ Allow, WRITE --, FULL_CONTROL
	 * Deny.
	 */
	private static ArrayList<Row> updateSharePermissions(JSONObject shareExtnData, Row shareRow) throws SyMException {

		String        			sourceMethod      = "updateSharePermissions";
		Row 					sharePermissionRow  = null;
		ArrayList<Row> 			sharePermissionsList = new ArrayList<Row>();
		
		String deny="Deny";
		String Allow="Allow";
	    	String defaultstr="--";
		try{
			String shareName = shareRow.get("NAME").toString();
			if(shareExtnData.has(shareName)){				
				JSONObject shareExtn = shareExtnData.optJSONObject(shareName);
				if(shareExtn != null){
				Iterator<String> keys = shareExtn.keys();
				if(keys != null){
					while(keys.hasNext() ){                            
							String key = keys.next();							
							JSONArray permissionArray = shareExtn.optJSONArray(key);
							if(permissionArray != null){
							// JSONArray.get throws JSONException when an index is missing, so an
							// array shorter than six fails the whole call with a SyMException.
							int read_allow = getValue(permissionArray.get(0),0);
                                                        int change_allow = getValue(permissionArray.get(1),0);
                                                        int fullaccess_allow  = getValue(permissionArray.get(2),0);
                                                        int read_deny = getValue(permissionArray.get(3),0);
                                                        int change_deny  = getValue(permissionArray.get(4),0);
                                                        int fullaccess_deny  = getValue(permissionArray.get(5),0);

							String read=read_deny==1?deny:read_allow==1?Allow:defaultstr;
							String write=change_deny==1?deny:change_allow==1?Allow:defaultstr;	
							String fullcontrol=fullaccess_deny==1?deny:fullaccess_allow==1?Allow:defaultstr;
								sharePermissionRow=new Row("InvSharePermissions");
								sharePermissionRow.set("COMPONENT_ID",shareRow.get("COMPONENT_ID"));
								sharePermissionRow.set("SHARE_NAME", shareName);
								sharePermissionRow.set("SHARE_USER_NAME",key);
								sharePermissionRow.set("READ", read);
								sharePermissionRow.set("WRITE", write);
								sharePermissionRow.set("FULL_CONTROL", fullcontrol);
								sharePermissionsList.add(sharePermissionRow);
							}	
						}							
					}
				}
				}
			return sharePermissionsList;
		} catch (JSONException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while populating share permissions data : ", e);
			throw new SyMException(1001, e);
		}
	}
	
	/**
	 * Null or blank values become defaultValue; anything else is parsed as an int, and a
	 * non-numeric value throws NumberFormatException to the caller.
	 */
	private static int getValue(Object value, int defaultValue) { 		
		return value!=null && !value.toString().trim().isEmpty()? Integer.parseInt(value.toString()):defaultValue;
	}

	/**
	 * Removes a share by deleting, from the update DataObject, the InvComponent row whose
	 * COMPONENT_ID matches the first stored share with the same name. It relies on the caller
	 * having merged the stored rows first; with no match, nothing is deleted.
	 */
	private void deleteShareData(JSONObject shareData) throws SyMException {

		String                                                              sourceMethod = "deleteShareData";
		try {
			if (shareData != null) {
				//get values from Columns
				String		shareName	= InventoryDataHandler.getValueFromJSONObject(shareData, 3005);

				Criteria deleteCriteria = new Criteria(new Column("InvShares", "NAME"), shareName, QueryConstants.EQUAL);

				Iterator iterator = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvShares", deleteCriteria);
				if (iterator != null && iterator.hasNext()) {
					Row shareRow = (Row)iterator.next();
					if (shareRow != null) {
						deleteCriteria = new Criteria(new Column("InvComponent", "COMPONENT_ID"), shareRow.get("COMPONENT_ID"), QueryConstants.EQUAL);
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvComponent", deleteCriteria);
					}
				}
			}
		}
		catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while deleting share data : ", e);
			throw new SyMException(1001, e);
		}catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while deleting share data : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Overwrites the stored share with the same name, keeping its COMPONENT_ID and setting
	 * COMPUTER_ID to this resource. It then deletes that component's permission rows and adds
	 * freshly built ones. A share with no stored match is ignored and not added.
	 */
	private void updateShareData(JSONObject updateShareDataData, ArrayList columnsList, JSONObject shareExtnData, int index) throws SyMException {

		String   sourceMethod        = "updateSharesData";

		try {
			//get values from Columns
			if (updateShareDataData != null) {

				Row newShareRow = inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(updateShareDataData,30, columnsList, index);

				String		shareName	= InventoryDataHandler.getValueFromJSONObject(updateShareDataData, 3005);
				Criteria deleteCriteria = new Criteria(new Column("InvShares", "NAME"), shareName, QueryConstants.EQUAL);
				Iterator iterator = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvShares", deleteCriteria);
				if (iterator != null && iterator.hasNext()) {
					Row shareRow = (Row)iterator.next();
					if (shareRow != null && newShareRow != null) {
						
						//update component ID before update
						newShareRow.set("COMPONENT_ID", shareRow.get("COMPONENT_ID"));
						newShareRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
						//Update
						shareRow.setAll(newShareRow.getValues());
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(shareRow);
						
						//Updating Share Permissions
						Criteria deleteCri = new Criteria(new Column("InvSharePermissions", "COMPONENT_ID"), newShareRow.get("COMPONENT_ID"), QueryConstants.EQUAL);
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvSharePermissions", deleteCri);
						updateSharePermissionsData(shareExtnData, shareRow);							
					}
				}
			}
		}catch (SyMException e) {

			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while updating deleteShareData data : ", e);
			throw new SyMException(1001, e);
		}catch (DataAccessException e) {

			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while updating deleteShareData data : ", e);
			throw new SyMException(1001, e);
		} catch (Exception e) {

			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while updating deleteShareData data : ", e);
			throw new SyMException(1001, e);
		}
	}
	
	/**
	 * Permission rows built here go to the component add DataObject, not to the main add
	 * DataObject that addShareData uses. A null extension object adds none.
	 */
	private void updateSharePermissionsData(JSONObject shareExtnData, Row shareRow) throws SyMException {

		String        			sourceMethod      = "updateSharePermissionsData";
		Row 					newSharePerRow = null;
		
		try{
			if(shareExtnData != null){	
				
				ArrayList<Row> sharePermissionRowList = updateSharePermissions(shareExtnData,shareRow);
				int sharePermissionsLength = sharePermissionRowList.size();
				for(int sharePerIte = 0; sharePerIte < sharePermissionsLength; sharePerIte++){
					newSharePerRow = sharePermissionRowList.get(sharePerIte);
					if(newSharePerRow != null){
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryCompAddDO().addRow(newSharePerRow);
					}
					
				}
			}
		} catch (DataAccessException e) {

			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while updating share permissions data : ", e);
			throw new SyMException(1001, e);
		}catch (Exception e) {

			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while updating share permissions data : ", e);
			throw new SyMException(1001, e);
		}
	}


	/**
	 * Queues the COMPONENT_ID of every stored share for this resource for deletion before a full
	 * scan. Any exception is logged at FINEST only and not rethrown, so the queue may then be
	 * incomplete.
	 */
	public static void deleteDataBeforeFullScan(InventoryData invData, DataObject dataFromDB) {
		try {
			Criteria deleteCriteria = new Criteria(new Column("InvShares", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
			Iterator iterator = dataFromDB.getRows("InvShares", deleteCriteria);
			while (iterator.hasNext()) {
				Row row = (Row)iterator.next();
				invData.addDeleteComponentID((Long)row.get("COMPONENT_ID"));
			}
		}
		catch (Exception e) {
			logger.log(Level.FINEST, "Exception while adding data to delete before insertion");
		}
	}

	/**
	 * WMI counterpart of updateSharePermissions. Each permission row for the share's VALUE_ID
	 * becomes one InvSharePermissions row with deny beating allow. Flags are compared as the
	 * string "1", so a null field becomes "null" and counts as not set.
	 */
	public static DataObject addSharesPermissions(DataObject wmiDO, DataObject sharesAddDo, String valueID,Row sharesRow) throws SyMException {
		try {
			Iterator iterator = InvWMIDataHandler.getSharesPermissionIterator(wmiDO,Integer.parseInt(valueID));
			if(iterator!=null){
				while (iterator.hasNext()) {
		        	Row rowVal = (Row)iterator.next();
		        	String userName = String.valueOf(rowVal.get("USERNAME"));
		        	String readDeny = String.valueOf(rowVal.get("READ_DENY"));
		        	String writeDeny = String.valueOf(rowVal.get("CHANGE_DENY"));
		        	String fullDeny = String.valueOf(rowVal.get("FULLACCESS_DENY"));
		        	String readAllow = String.valueOf(rowVal.get("READ_ALLOW"));
		           	String writeAllow = String.valueOf(rowVal.get("CHANGE_ALLOW"));
		           	String fullAllow = String.valueOf(rowVal.get("FULLACCESS_ALLOW"));
		           	String read = "--";
		           	String write ="--";
		           	String fullControl ="--";
		           	if(readDeny.equals("1")){
		           		read = "Deny";
		           	}else if(readAllow.equals("1")){
		           		read = "Allow";
		           	}
		           	if(writeDeny.equals("1")){
		           		write = "Deny";
		           	}else if(writeAllow.equals("1")){
		           		write = "Allow";
		           	}
		           	if(fullDeny.equals("1")){
		           		fullControl = "Deny";
		           	}else if(fullAllow.equals("1")){
		           		fullControl = "Allow";
		           	}
		    		Row sharePermissionRow=new Row("InvSharePermissions");
					sharePermissionRow.set("COMPONENT_ID",sharesRow.get("COMPONENT_ID"));
					sharePermissionRow.set("SHARE_NAME", sharesRow.get("NAME"));
					sharePermissionRow.set("SHARE_USER_NAME",userName);
					sharePermissionRow.set("READ", read);
					sharePermissionRow.set("WRITE", write);
					sharePermissionRow.set("FULL_CONTROL", fullControl);
					sharesAddDo.addRow(sharePermissionRow);
		        }
			}		
			return sharesAddDo;
		}
		catch (Exception ex) {
			// The logged method name is constructSharesRow even though the failure occurred here.
			SyMLogger.error(logger, sourceClass, "constructSharesRow", "Exception occurred while constructing shares row : ", ex);
			throw new SyMException(1001, ex);
		}
	}
	
	/**
	 * Fields 3001 to 3005 map to TYPE, PATH, DESCRIPTION, USER_LIMIT and NAME, each defaulting to
	 * "--" when absent.
	 */
	public static Row constructSharesRow(JSONObject sharesData, Row componentRow, int colLength) throws DataAccessException {

		Row		row			= new Row("InvShares");

		row.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
		row.set("COMPUTER_ID", componentRow.get("COMPUTER_ID"));

		row.set("TYPE", sharesData.optString(String.valueOf(3001),"--"));
		row.set("PATH", sharesData.optString(String.valueOf(3002),"--"));
		row.set("DESCRIPTION", sharesData.optString(String.valueOf(3003),"--"));
		String userLimit = sharesData.optString(String.valueOf(3004),"--");
		// A user limit of -1 is stored as "Maximum"; other values are kept as sent and then
		// trimmed to the column length.
		if(userLimit.equalsIgnoreCase("-1")) {
		    userLimit = "Maximum";
		}
		row.set("USER_LIMIT", InvDBUtil.getTrimmedValue(userLimit,colLength));
		row.set("NAME", sharesData.optString(String.valueOf(3005),"--"));

		return row;
	}
	
	/**
	 * Creates a category-4 InvComponent row for the resource, and DataAccess.generateValues fills
	 * in its generated values, such as COMPONENT_ID. Any failure is logged and null is returned.
	 */
	public static Row getInvComponentRow(Long resourceID){
		  try{
			  Row compRow = new Row("InvComponent");

	            compRow.set("COMPUTER_ID", resourceID);
	            compRow.set("COMPONENT_CATEGORY", new Integer(4));

	            DataAccess.generateValues(compRow);

	            return compRow;
		  }catch(Exception e){
			  SyMLogger.error(logger, sourceClass, "getInvComponentRow", "Exception occurred while creating InvComponent Row : ", e);
		  }
		  return null;
	}
}
