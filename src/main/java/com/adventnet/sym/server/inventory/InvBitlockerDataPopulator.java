/*
 * Keeps the stored BitLocker volume status and recovery-key rows for one computer in step with
 * what the agent reports in an inventory JSON payload. populateBitlockerStatus is the only entry
 * point and picks one of two paths. A full report is compared against rows loaded from the
 * database into the shared update data object: changed rows are updated, new drives are added, and
 * stored drives no longer reported are deleted. A diff report lists added, removed and updated
 * objects under the keys "0", "1" and "2", and each object is applied on its own. On both paths, a
 * list of drives whose recovery-key status came back UNKNOWN is built while statuses are handled,
 * then passed to the recovery-key step so those drives keep their stored keys, which is why
 * statuses are always processed first.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvBitlockerDataPopulator {

	/**
	 * Supplies the computer name, resource ID and customer ID, and the shared add and update data
	 * objects that every method here writes into; it must be set before any populate call or each
	 * access throws a NullPointerException.
	 */
	private InventoryBasePopulator inventoryBasePopulator = null;
	public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator){
		// Only the first non-null assignment sticks, so later calls never replace the populator
		// once one is set.
		if(this.inventoryBasePopulator==null){	
			this.inventoryBasePopulator=inventoryBasePopulator;
		}
	}

	public void populateBitlockerStatus(JSONObject inventoryData, boolean isDiffData) throws JSONException, DataAccessException, Exception {
		ArrayList excludeDriveList = new ArrayList();
		if(isDiffData){
			populateDiffBitlockerStatusData(inventoryData);
		}
		else{
			if(inventoryData.has(InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID.toString())){
				JSONArray bitlockerJSONArray = inventoryData.getJSONArray(InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID.toString());

				ArrayList availableLogicalDrive = new ArrayList();

				int size = bitlockerJSONArray.length();
				if (bitlockerJSONArray != null && size > 0) {
					DataObject bitlockerStatusDO = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);
					if(bitlockerStatusDO != null){
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(bitlockerStatusDO);
					}

					for (int i = 0; i < size; i++) {
						JSONObject bitlockerData = bitlockerJSONArray.getJSONObject(i);

						if (bitlockerData != null) {			
							Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
							String logicalDrive = bitlockerData.get(InvSecurityConstants.LOGICAL_DRIVE_PROPERTY.toString()).toString();
							String encryptionMethod = bitlockerData.get(InvSecurityConstants.ENCRYPTION_METHOD_PROPERTY.toString()).toString();
							String encryptionStatus = bitlockerData.get(InvSecurityConstants.ENCRYPTION_STATUS_PROPERTY.toString()).toString();
							String protectionStatus = bitlockerData.get(InvSecurityConstants.BITLOCKER_PROTECTION_STATUS_PROPERTY.toString()).toString();
							String lockStatus = bitlockerData.get(InvSecurityConstants.LOCK_STATUS_PROPERTY.toString()).toString();
							String volumeType = bitlockerData.get(InvSecurityConstants.VOLUME_TYPE_PROPERTY.toString()).toString();
							String recoveryKeyStatus = bitlockerData.get(InvSecurityConstants.RECOVERY_KEY_STATUS_PROPERTY.toString()).toString();
							Long lastUpdatedTime = System.currentTimeMillis();
							// Looks up the stored row by drive letter alone, since the merged rows
							// all belong to the current computer.
							Criteria criteria = new Criteria(Column.getColumn("InvBitlockerStatus", "LOGICAL_DRIVE"), logicalDrive, QueryConstants.EQUAL);
							Row bitLockerStatusRowInDB = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvBitlockerStatus", criteria);
							/**
							 * If the agent reports the recovery key status as unknown for a drive already in db,
							 * keep the stored status when it is available and retain its recovery keys
							 */
							if(bitLockerStatusRowInDB != null && recoveryKeyStatus.equalsIgnoreCase("UNKNOWN")) {
								// The drive is excluded even if its stored status is not
								// AVAILABLE, so its keys are never bulk-deleted in the
								// recovery-key step while the status itself is written as UNKNOWN.
								excludeDriveList.add(logicalDrive);
								String prevRecoveryKeyStatus = (String) bitLockerStatusRowInDB.get("RECOVERY_KEY_STATUS");
								Long previousUpdatedTime = (Long) bitLockerStatusRowInDB.get("LAST_UPDATED_TIME");
								// Only an AVAILABLE stored status overrides the reported UNKNOWN,
								// and the old timestamp is kept with it so the stored row's time
								// does not move.
								if(prevRecoveryKeyStatus.equalsIgnoreCase("AVAILABLE")) {
									recoveryKeyStatus = prevRecoveryKeyStatus;
									lastUpdatedTime = previousUpdatedTime;
								}
							}

							Row row = new Row("InvBitlockerStatus");
							row.set("COMPUTER_ID", computerID);
							row.set("LOGICAL_DRIVE", logicalDrive);
							row.set("ENCRYPTION_METHOD", encryptionMethod);
							row.set("ENCRYPTION_STATUS", encryptionStatus);
							row.set("PROTECTION_STATUS", protectionStatus);
							row.set("LOCK_STATUS", lockStatus);
							row.set("VOLUME_TYPE", volumeType);
							row.set("RECOVERY_KEY_STATUS", recoveryKeyStatus);
							row.set("LAST_UPDATED_TIME", lastUpdatedTime);
							if (bitLockerStatusRowInDB != null) {
								availableLogicalDrive.add(bitLockerStatusRowInDB.get("LOGICAL_DRIVE"));
								// Only a row that compares unequal to the stored one is marked for
								// update; drives with no stored row go to the add data object
								// instead.
								if (!bitLockerStatusRowInDB.equals(row)) {
									inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(row);
								}
							} else {
								inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(row);
							}
						}
					}
					// Removes stored drives that this report no longer lists. For example, with
					// C:, D: and E: stored and C: and F: reported, only C: is recorded, so D: and
					// E: are deleted from the update data object and F: is added as a new row. The
					// check skips the step when no reported drive matched a stored one, so in that
					// case nothing is deleted.
					if (availableLogicalDrive.size() > 0) {
						Criteria deleteCriteria = new Criteria(Column.getColumn("InvBitlockerStatus", "LOGICAL_DRIVE"), availableLogicalDrive.toArray(), QueryConstants.NOT_IN);
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvBitlockerStatus", deleteCriteria);
					}
				}
			}
			populateBitlockerRecoveryKeyData(inventoryData, excludeDriveList);
		}
	}

	/**
	 * Rebuilds recovery-key rows from a full report by deleting stored keys and then adding every
	 * reported key that is not already queued.
	 */
	private void populateBitlockerRecoveryKeyData(JSONObject inventoryData, ArrayList<String> excludeDriveList) throws Exception {
		if(inventoryData.has(InvSecurityConstants.BITLOCKER_REVOVERY_KEY_CLASS_ID.toString())){
			// optJSONArray yields null if the value is not an array, in which case the whole step
			// is skipped and stored keys stay untouched.
			JSONArray bitlockerRecoveryKeyArray = inventoryData.optJSONArray(InvSecurityConstants.BITLOCKER_REVOVERY_KEY_CLASS_ID.toString());

			if (bitlockerRecoveryKeyArray != null) {
				DataObject bitlockerRecoveryKeyDO = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), InvSecurityConstants.BITLOCKER_REVOVERY_KEY_CLASS_ID, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);
				if(bitlockerRecoveryKeyDO != null){
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(bitlockerRecoveryKeyDO);
					// Deletes this computer's stored keys except those on excluded drives. For
					// example, with keys stored for C: and D: and the exclude list holding D:, the
					// C: keys are deleted and the D: keys are kept.
					Criteria crit = new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
					crit = crit.and(new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "LOGICAL_DRIVE"), excludeDriveList.toArray(), QueryConstants.NOT_IN));
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvBitlockerRecoveryKey", crit);
				}
				int size = bitlockerRecoveryKeyArray.length();
				for (int i = 0; i < size; i++) {
					JSONObject bitlockerRecoveryKeyData = bitlockerRecoveryKeyArray.getJSONObject(i);

					if (bitlockerRecoveryKeyData != null) {			
						Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
						String logicalDrive = bitlockerRecoveryKeyData.get(InvSecurityConstants.DRIVE_NAME_PROPERTY.toString()).toString();
						String recoveryId = bitlockerRecoveryKeyData.get(InvSecurityConstants.RECOVERY_ID_PROPERTY.toString()).toString();
						String recoveryKey = bitlockerRecoveryKeyData.get(InvSecurityConstants.RECOVERY_KEY_PROPERTY.toString()).toString();

						Criteria criteria = new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "LOGICAL_DRIVE"), logicalDrive, QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "RECOVERY_KEY"), recoveryKey, QueryConstants.EQUAL));
						// The lookup is made in the add data object, so the same drive and key
						// pair reported twice in one payload is added only once.
						Row bitLockerRecoveryKeyRowInDB = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvBitlockerRecoveryKey", criteria);

						if(bitLockerRecoveryKeyRowInDB == null) {
							Row row = new Row("InvBitlockerRecoveryKey");
							row.set("COMPUTER_ID", computerID);
							row.set("LOGICAL_DRIVE", logicalDrive);
							row.set("RECOVERY_ID", recoveryId);
							row.set("RECOVERY_KEY", recoveryKey);

							inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(row);
						}
					}
				}
			}
		}
	}

	//diff processing
	private void populateDiffBitlockerStatusData(JSONObject inventoryData) throws JSONException, DataAccessException {
		// Filled by updateBitlockerStatus and read by deleteBitlockerRecoveryKey, so statuses must
		// be applied before recovery keys on this path too.
		ArrayList <String> excludeDriveList = new ArrayList<String>();
		if(inventoryData.has(InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID.toString())) {
			JSONObject bitlockerJSONObject = inventoryData.getJSONObject(InvSecurityConstants.BITLOCKER_STATUS_CLASS_ID.toString());
			// Added objects are handled first, then removed ones, then updated ones, each list
			// applied in array order.
			if(bitlockerJSONObject.has("0")){
				JSONArray addedObjArray = bitlockerJSONObject.getJSONArray("0");
				int n=addedObjArray.length();
				for(int i=0;i<n;i++){
					JSONObject addedObject = addedObjArray.getJSONObject(i);
					addBitlockerStatus(addedObject);
				}
			}
			if(bitlockerJSONObject.has("1")){
				JSONArray removedObjArray = bitlockerJSONObject.getJSONArray("1");
				int n=removedObjArray.length();
				for(int i=0;i<n;i++){
					JSONObject removedObject = removedObjArray.getJSONObject(i);
					deleteBitlockerStatus(removedObject);
				}
			}
			if(bitlockerJSONObject.has("2")){
				JSONArray updatedObjArray = bitlockerJSONObject.getJSONArray("2");
				int n=updatedObjArray.length();
				for(int i=0;i<n;i++){
					JSONObject updatedObj = updatedObjArray.getJSONObject(i);
					updateBitlockerStatus(updatedObj,excludeDriveList);
				}
			}
		}
		// Runs even when no status section is present; the exclude list is then empty and no
		// recovery-key deletion is skipped.
		populateBitlockerRecoveryKey(inventoryData,excludeDriveList);
	}

	/**
	 * Applies the diff for recovery keys with the same three lists as the status diff, adding,
	 * removing and updating one key object at a time.
	 */
	private void populateBitlockerRecoveryKey(JSONObject inventoryData,ArrayList<String> excludeDriveList) throws JSONException, DataAccessException {
		if(inventoryData.has(InvSecurityConstants.BITLOCKER_REVOVERY_KEY_CLASS_ID.toString())) {
			JSONObject bitlockerRecoveryKeyJSONObject = inventoryData.getJSONObject(InvSecurityConstants.BITLOCKER_REVOVERY_KEY_CLASS_ID.toString());
			if(bitlockerRecoveryKeyJSONObject.has("0")){
				JSONArray addedObjArray = bitlockerRecoveryKeyJSONObject.getJSONArray("0");
				int n=addedObjArray.length();
				for(int i=0;i<n;i++){
					JSONObject addedObject = addedObjArray.getJSONObject(i);
					addBitlockerRecoveryKey(addedObject);
				}
			}
			if(bitlockerRecoveryKeyJSONObject.has("1")){
				JSONArray removedObjArray = bitlockerRecoveryKeyJSONObject.getJSONArray("1");
				int n=removedObjArray.length();
				for(int i=0;i<n;i++){
					JSONObject removedObject = removedObjArray.getJSONObject(i);
					// Removals are the only recovery-key action that reads the exclude list.
					deleteBitlockerRecoveryKey(removedObject,excludeDriveList);
				}
			}
			if(bitlockerRecoveryKeyJSONObject.has("2")){
				JSONArray updatedObjArray = bitlockerRecoveryKeyJSONObject.getJSONArray("2");
				int n=updatedObjArray.length();
				for(int i=0;i<n;i++){
					JSONObject updatedObj = updatedObjArray.getJSONObject(i);
					updateBitlockerRecoveryKey(updatedObj);
				}
			}
		}
	}

	//Add Entries during diff processing
	private void addBitlockerStatus(JSONObject bitlockerJSONObject) throws DataAccessException, JSONException {

		// Writes a fresh status row straight to the add data object without checking for a stored
		// row, stamped with the current time.
		Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
		String logicalDrive = bitlockerJSONObject.get(InvSecurityConstants.LOGICAL_DRIVE_PROPERTY.toString()).toString();
		String encryptionMethod = bitlockerJSONObject.get(InvSecurityConstants.ENCRYPTION_METHOD_PROPERTY.toString()).toString();
		String encryptionStatus = bitlockerJSONObject.get(InvSecurityConstants.ENCRYPTION_STATUS_PROPERTY.toString()).toString();
		String protectionStatus = bitlockerJSONObject.get(InvSecurityConstants.BITLOCKER_PROTECTION_STATUS_PROPERTY.toString()).toString();
		String lockStatus = bitlockerJSONObject.get(InvSecurityConstants.LOCK_STATUS_PROPERTY.toString()).toString();
		String volumeType = bitlockerJSONObject.get(InvSecurityConstants.VOLUME_TYPE_PROPERTY.toString()).toString();
		String recoveryKeyStatus = bitlockerJSONObject.get(InvSecurityConstants.RECOVERY_KEY_STATUS_PROPERTY.toString()).toString();
		Long lastUpdatedTime = System.currentTimeMillis();
		Row row = new Row("InvBitlockerStatus");
		row.set("COMPUTER_ID", computerID);
		row.set("LOGICAL_DRIVE", logicalDrive);
		row.set("ENCRYPTION_METHOD", encryptionMethod);
		row.set("ENCRYPTION_STATUS", encryptionStatus);
		row.set("PROTECTION_STATUS", protectionStatus);
		row.set("LOCK_STATUS", lockStatus);
		row.set("VOLUME_TYPE", volumeType);
		row.set("RECOVERY_KEY_STATUS", recoveryKeyStatus);
		row.set("LAST_UPDATED_TIME", lastUpdatedTime);
		inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(row);
	}

	//Update Entries in diff processing
	private void updateBitlockerStatus(JSONObject bitlockerJSONObject,ArrayList<String> excludeDriveList) throws JSONException, DataAccessException {

		// Reads the stored row directly from the database by computer and drive, applies the same
		// UNKNOWN-status rule as the full path, and always queues an update.
		Row row= null;
		Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
		String logicalDrive = bitlockerJSONObject.get(InvSecurityConstants.LOGICAL_DRIVE_PROPERTY.toString()).toString();
		String encryptionMethod = bitlockerJSONObject.get(InvSecurityConstants.ENCRYPTION_METHOD_PROPERTY.toString()).toString();
		String encryptionStatus = bitlockerJSONObject.get(InvSecurityConstants.ENCRYPTION_STATUS_PROPERTY.toString()).toString();
		String protectionStatus = bitlockerJSONObject.get(InvSecurityConstants.BITLOCKER_PROTECTION_STATUS_PROPERTY.toString()).toString();
		String lockStatus = bitlockerJSONObject.get(InvSecurityConstants.LOCK_STATUS_PROPERTY.toString()).toString();
		String volumeType = bitlockerJSONObject.get(InvSecurityConstants.VOLUME_TYPE_PROPERTY.toString()).toString();
		String recoveryKeyStatus = bitlockerJSONObject.get(InvSecurityConstants.RECOVERY_KEY_STATUS_PROPERTY.toString()).toString();
		Long lastUpdatedTime = System.currentTimeMillis();
		Criteria updateCriteria = new Criteria(Column.getColumn("InvBitlockerStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL);
		updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("InvBitlockerStatus", "LOGICAL_DRIVE"), logicalDrive, QueryConstants.EQUAL));
		// Unlike the full path, this fetches only the one matching row, so the update data object
		// holds just the rows touched by this diff.
		DataObject dObj = DataAccess.get("InvBitlockerStatus",updateCriteria);
		/**
		 * If the agent reports the recovery key status as unknown for a drive already in db,
		 * keep the stored status when it is available and retain its recovery keys
		 */
		if(dObj != null && !dObj.isEmpty() && recoveryKeyStatus.equalsIgnoreCase("UNKNOWN")) {
			// As in the full path, the drive is protected from recovery-key removal whenever a
			// stored row exists and UNKNOWN is reported, whatever the stored status was.
			excludeDriveList.add(logicalDrive);
			row = dObj.getFirstRow("InvBitlockerStatus");
			String prevRecoveryKeyStatus = (String) row.get("RECOVERY_KEY_STATUS");
			Long previousUpdatedTime = (Long) row.get("LAST_UPDATED_TIME");
			if(prevRecoveryKeyStatus.equalsIgnoreCase("AVAILABLE")) {
				recoveryKeyStatus = prevRecoveryKeyStatus;
				lastUpdatedTime = previousUpdatedTime;
			}
		}
		// The stored row is merged before updateRow so the update data object holds a row to
		// update.
		inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dObj);
		row = new Row("InvBitlockerStatus");
		row.set("COMPUTER_ID", computerID);
		row.set("LOGICAL_DRIVE", logicalDrive);
		row.set("ENCRYPTION_METHOD", encryptionMethod);
		row.set("ENCRYPTION_STATUS", encryptionStatus);
		row.set("PROTECTION_STATUS", protectionStatus);
		row.set("LOCK_STATUS", lockStatus);
		row.set("VOLUME_TYPE", volumeType);
		row.set("RECOVERY_KEY_STATUS", recoveryKeyStatus);
		row.set("LAST_UPDATED_TIME", lastUpdatedTime);
		inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(row);
	}

	//delete entries during diff processing
	private void deleteBitlockerStatus(JSONObject bitlockerJSONObject) throws JSONException, DataAccessException {

		// Deletes through DataAccess at once, by computer and drive, rather than queuing the
		// change in the add or update data objects.
		Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
		String logicalDrive = bitlockerJSONObject.get(InvSecurityConstants.LOGICAL_DRIVE_PROPERTY.toString()).toString();
		Criteria deleteCriteria = new Criteria(Column.getColumn("InvBitlockerStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL);
		deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("InvBitlockerStatus", "LOGICAL_DRIVE"), logicalDrive, QueryConstants.EQUAL));
		DataAccess.delete(deleteCriteria);
	}

	//Add entries during diff processing
	private void addBitlockerRecoveryKey(JSONObject bitlockerJSONObject) throws DataAccessException, JSONException {

		// Adds a key row unless an identical computer, drive and key row is already queued in the
		// add data object.
		Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
		String logicalDrive = bitlockerJSONObject.get(InvSecurityConstants.DRIVE_NAME_PROPERTY.toString()).toString();
		String recoveryId = bitlockerJSONObject.get(InvSecurityConstants.RECOVERY_ID_PROPERTY.toString()).toString();	
		String recoveryKey = bitlockerJSONObject.get(InvSecurityConstants.RECOVERY_KEY_PROPERTY.toString()).toString();	
		Row row = new Row("InvBitlockerRecoveryKey");
		row.set("COMPUTER_ID", computerID);
		row.set("LOGICAL_DRIVE", logicalDrive);
		row.set("RECOVERY_ID", recoveryId);
		row.set("RECOVERY_KEY", recoveryKey);
		Criteria criteria = new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "COMPUTER_ID"), computerID, QueryConstants.EQUAL);
		// Uses the three-argument and overload, which builds the column condition in place of a
		// separate Criteria object.
		criteria = criteria.and(Column.getColumn("InvBitlockerRecoveryKey", "LOGICAL_DRIVE"), logicalDrive, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("InvBitlockerRecoveryKey", "RECOVERY_KEY"), recoveryKey, QueryConstants.EQUAL);
		Row row1 = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvBitlockerRecoveryKey", criteria);
		if(row1 == null){
			inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(row);
		}
	}

	//update entries during diff processing
	private void updateBitlockerRecoveryKey(JSONObject bitlockerJSONObject) throws JSONException, DataAccessException {
		// Matches the stored row by computer, drive and recovery ID, and replaces only its key
		// value.
		Row row = null;
		Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
		String logicalDrive = bitlockerJSONObject.get(InvSecurityConstants.DRIVE_NAME_PROPERTY.toString()).toString();
		String recoveryId = bitlockerJSONObject.get(InvSecurityConstants.RECOVERY_ID_PROPERTY.toString()).toString();	
		String recoveryKey = bitlockerJSONObject.get(InvSecurityConstants.RECOVERY_KEY_PROPERTY.toString()).toString();
		//update only if the record is available in db
		Criteria updateCriteria = new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "COMPUTER_ID"), computerID, QueryConstants.EQUAL);
		updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "LOGICAL_DRIVE"), logicalDrive, QueryConstants.EQUAL));
		updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "RECOVERY_ID"), recoveryId, QueryConstants.EQUAL));
		DataObject dObj = DataAccess.get("InvBitlockerRecoveryKey",updateCriteria);
		// A key with no stored match is ignored rather than added.
		if(dObj != null && !dObj.isEmpty()){
			inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dObj);
			// The first matching row is changed in place and then marked for update in the update
			// data object it was merged into.
			row=dObj.getFirstRow("InvBitlockerRecoveryKey");
			row.set("RECOVERY_KEY", recoveryKey);
			inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(row);
		}
	}

	//delete entries in diff processing
	private void deleteBitlockerRecoveryKey(JSONObject bitlockerJSONObject,ArrayList<String> excludeDriveList) throws JSONException, DataAccessException {

		// Deletes one stored key by computer, recovery ID and drive straight through DataAccess.
		Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
		String recoveyId = bitlockerJSONObject.get(InvSecurityConstants.RECOVERY_ID_PROPERTY.toString()).toString();	
		String logicalDisk = bitlockerJSONObject.get(InvSecurityConstants.DRIVE_NAME_PROPERTY.toString()).toString();
		// Drives placed in the exclude list earlier in this diff keep their keys even when the
		// agent lists them as removed.
		if(!excludeDriveList.contains(logicalDisk)){
			Criteria deleteCriteria = new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "COMPUTER_ID"), computerID, QueryConstants.EQUAL);
			deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "RECOVERY_ID"), recoveyId, QueryConstants.EQUAL));
			deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "LOGICAL_DRIVE"), logicalDisk, QueryConstants.EQUAL));
			DataAccess.delete(deleteCriteria);
		}
	}
}
