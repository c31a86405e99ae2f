/*
 * Reads and saves a customer's work-mode sets, each holding named modes bound to device groups,
 * stored as WorkModeSetDetails, ModeDetails and ModeToGroupRel rows in one DataObject. A save
 * parses MODE_SETTINGS into models with Gson. It then edits the customer's DataObject in memory:
 * sets that have an id are updated, sets without one are added, and existing sets absent from the
 * request are deleted. The DataObject is persisted once, and then a background task is queued for
 * the devices. A missing or empty array deletes every set and queues the task flagged as deleted.
 * One list of claimed group ids is shared across the whole request, so a group can be bound to
 * only one mode.
 */
package com.me.mdm.server.switchmodes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.google.gson.Gson;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.customgroup.GroupFacade;
import com.me.mdm.server.switchmodes.model.ModeDetailsModel;
import com.me.mdm.server.switchmodes.model.SwitchWorkModeSettingsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SwitchWorkModeSettingsHandler {

	private Logger logger = Logger.getLogger("InventoryLog");

	/**
	 * Any failure is logged and an empty array is returned instead of an exception.
	 */
	public JSONArray getWorkModeSettings(Long customerId) {
		JSONArray workModeSettings = new JSONArray();
		try {
			DataObject workModeDO = SwitchWorkModeSettingsUtil.getWorkModeDetailsDOAndAssociatedDevicesCount(customerId);
			// The returned map is keyed by set id; each value is a map holding TOTAL_COUNT and
			// SUCCESS_COUNT.
			HashMap deploymentStatusDetails = SwitchWorkModeSettingsUtil.getWorkModeSetDetailDeviceCount(customerId, workModeDO);
			workModeSettings = getWorkModeSettingsFromDO(workModeDO, deploymentStatusDetails);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while handling getWorkModeSettings- {0}", ex);
		}
		return workModeSettings;
	}

	public void saveWorkModeSettings(JSONObject settingsJSON, Long customerID, Long userId) throws Exception {
		JSONArray modeSettingsJSONArray = settingsJSON.optJSONArray("MODE_SETTINGS");
		// A null or empty MODE_SETTINGS array means the customer removed every set.
		if (modeSettingsJSONArray != null && modeSettingsJSONArray.length() > 0) {
			List<SwitchWorkModeSettingsModel> modeSettingsList = new ArrayList<>();
			Gson gson = new Gson();
			for (int i = 0; i < modeSettingsJSONArray.length(); i++) {
				JSONObject modeSettingsJSON = modeSettingsJSONArray.getJSONObject(i);
				SwitchWorkModeSettingsModel modeSettingDetails = gson.fromJson(String.valueOf(modeSettingsJSON), SwitchWorkModeSettingsModel.class);
				modeSettingsList.add(modeSettingDetails);
			}
			logger.log(Level.INFO, "going to update personal - work mode settings - {0} for a customer - {1}", new Object[]{settingsJSON, customerID});
			HashMap modifiedDetails = addOrUpdateWorkModeDetails(modeSettingsList, customerID, userId);
			// addOrUpdateWorkModeDetails persists before returning, so the task is queued only
			// after the saved data exists; a validation error thrown earlier skips queuing.
			configureWorkModeForDevices(customerID, userId, modifiedDetails, false);
		}
		else {
			DataObject modeDetailsDO = SwitchWorkModeSettingsUtil.getWorkModeDetailsDO(customerID);
			if (!modeDetailsDO.isEmpty()) {
				logger.log(Level.INFO, "Cx has already configured personal - work mode details. But seems like cx has removed. need to delete mode details associated with the cx - {0}", customerID);
				Iterator setDetailsItr = modeDetailsDO.getRows("WorkModeSetDetails");
				// Every set id of the customer is collected, so the delete removes all sets with
				// their modes and group links.
				List setIds = DBUtil.getColumnValuesAsList(setDetailsItr, "SET_ID");
				deleteRemovedSetDetails(setIds, modeDetailsDO);
				MDMUtil.getPersistence().update(modeDetailsDO);
				// An empty map makes both id lists in the queued data default to empty lists.
				configureWorkModeForDevices(customerID, userId, new HashMap<>(), true);
				logger.log(Level.INFO, "Cx Work - Personal mode associated with the customerId - {0} has been deleted successfully.", customerID);
			} else {
				logger.log(Level.INFO, "Cx has not yet set Work - Personal mode configuration - {0}", customerID);
			}
		}
	}

	private JSONArray getWorkModeSettingsFromDO(DataObject workModeDO, HashMap deploymentStatusDetails) throws Exception {
		JSONArray workModeSettings = new JSONArray();
		if ((workModeDO != null) && (!workModeDO.isEmpty())) {
			Iterator setDetailsIterator = workModeDO.getRows("WorkModeSetDetails");
			while (setDetailsIterator.hasNext()) {
				JSONObject setDetails = new JSONObject();
				Row setDetailsRow = (Row) setDetailsIterator.next();
				Long setId = (Long) setDetailsRow.get("SET_ID");
				String setName = (String) setDetailsRow.get("SET_NAME");
				setDetails.put("SET_ID", setId);
				setDetails.put("SET_NAME", setName);
				// Modes for the set are filtered from rows already in the DataObject, with no
				// extra query.
				Iterator modeToGroupIterator = workModeDO.getRows("ModeToGroupRel", new Criteria(Column.getColumn("ModeToGroupRel", "SET_ID"), setId, QueryConstants.EQUAL));
				JSONArray modeDetails = new JSONArray();
				while (modeToGroupIterator.hasNext()) {
					JSONObject modeDetail = new JSONObject();
					Row modeToGroupRow = (Row) modeToGroupIterator.next();
					Long modeId = (Long) modeToGroupRow.get("MODE_ID");
					Long groupId = (Long) modeToGroupRow.get("GROUP_ID");
					String groupName = null;
					if (groupId != null) {
						// The group name comes from the Resource rows loaded in the same
						// DataObject; a null group leaves NAME null.
						groupName = (String) SwitchWorkModeSettingsUtil.getColumnDetailsFromDO(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), groupId, QueryConstants.EQUAL), workModeDO,
								"Resource", "NAME");
					}
					Row modeDetailsRow = workModeDO.getRow("ModeDetails", new Criteria(Column.getColumn("ModeDetails", "MODE_ID"), modeId, QueryConstants.EQUAL));
					modeDetail.put("MODE_ID", modeId);
					modeDetail.put("MODE_NAME", modeDetailsRow.get("MODE_NAME"));
					modeDetail.put("MODE_DESCRIPTION", modeDetailsRow.get("MODE_DESCRIPTION"));
					modeDetail.put("GROUP_ID", groupId);
					modeDetail.put("NAME", groupName);
					modeDetails.put(modeDetail);
				}
				setDetails.put("mode_details", modeDetails);
				// A set with no deployment entry reports zero devices and zero successes.
				if (deploymentStatusDetails.containsKey(setId)) {
					HashMap setDeploymentMap = (HashMap) deploymentStatusDetails.get(setId);
					setDetails.put("associated_device_count", setDeploymentMap.get("TOTAL_COUNT"));
					setDetails.put("deployment_succeeded_count", setDeploymentMap.get("SUCCESS_COUNT"));
				} else {
					setDetails.put("associated_device_count", 0);
					setDetails.put("deployment_succeeded_count", 0);
				}
				workModeSettings.put(setDetails);
			}
		}
		return workModeSettings;
	}

	private HashMap addOrUpdateWorkModeDetails(List<SwitchWorkModeSettingsModel> modeSettingsList, Long customerId, Long modifiedUserId) throws Exception {
		List notModifiedSetIds = new ArrayList();
		DataObject existingModeDO = SwitchWorkModeSettingsUtil.getWorkModeDetailsDO(customerId);
		Iterator existingSetIdItr = existingModeDO.getRows("WorkModeSetDetails");
		// This list starts as every existing set id, and each id sent in the request is taken out
		// of it. What remains is deleted: with existing sets 10, 11 and 12 and a request naming 10
		// and 12, set 11 is removed.
		List removedSetIdList = DBUtil.getColumnValuesAsList(existingSetIdItr, "SET_ID");
		List<Long> assoicatedGroupIds = new ArrayList<>();
		GroupFacade groupFacade = new GroupFacade();
		List eligibleDeviceGroupIds = groupFacade.getEligibleGroupIdsForCustomer(customerId);
		HashMap<Long, Long> modifiedModeDetails = new HashMap<>();
		for (SwitchWorkModeSettingsModel setDetails : modeSettingsList) {
			if (!setDetails.getIsModified()) {
				notModifiedSetIds.add(setDetails.getSetId());
			}
			if (setDetails.getSetId() != null) {
				updateExistingSetDetails(setDetails, existingModeDO, modifiedUserId);
				// getSetId returns a boxed value here, so List.remove(Object) runs and removes the
				// id value rather than an index.
				removedSetIdList.remove(setDetails.getSetId());
				updateModeDetailsAndGroupRel(setDetails, existingModeDO, assoicatedGroupIds, eligibleDeviceGroupIds, modifiedModeDetails);
			} else {
				// A new set has no SET_ID yet. Its mode and link rows take their ids from the
				// unsaved rows in the same DataObject, so all of them must be written in the
				// single update after the loop.
				Row setDetailsRow = addSetDetails(setDetails, existingModeDO, customerId, modifiedUserId);
				addModeDetailsAndGroupRel(setDetails, setDetailsRow, existingModeDO, assoicatedGroupIds, eligibleDeviceGroupIds, customerId);
			}
		}
		// Deletion runs after the loop, so only sets the request did not mention are removed. Any
		// exception thrown before the update leaves the database unchanged.
		deleteRemovedSetDetails(removedSetIdList, existingModeDO);
		MDMUtil.getPersistence().update(existingModeDO);
		// Drops any old group that was claimed again in this request and keeps the mode ids whose
		// previous group was left unbound.
		List<Long> modifiedModeIds = getGroupsModifiedModeIds(modifiedModeDetails, assoicatedGroupIds);
		HashMap modifiedDetails = new HashMap();
		modifiedDetails.put("notModifiedSetIds", notModifiedSetIds);
		modifiedDetails.put("modifiedModeIds", modifiedModeIds);
		return modifiedDetails;
	}

	private Row addSetDetails(SwitchWorkModeSettingsModel setDetails, DataObject existingDO, Long customerId, Long modifiedUserId) throws Exception {
		String setName = setDetails.getSetName();
		// A null or whitespace-only name is rejected before any row is added.
		if (setName != null && !setName.trim().isEmpty()) {
			Row setDetailsRow = new Row("WorkModeSetDetails");
			setDetailsRow.set("SET_NAME", setName);
			setDetailsRow.set("CUSTOMER_ID", customerId);
			setDetailsRow.set("LAST_MODIFIED_BY", modifiedUserId);
			existingDO.addRow(setDetailsRow);
			return setDetailsRow;
		} else {
			throw new APIHTTPException("COM0029", new Object[]{"set_name"});
		}
	}

	private void addModeDetailsAndGroupRel(SwitchWorkModeSettingsModel setDetails, Row SetDetailsRow, DataObject existingDO, List<Long> associatedGroupIds, List eligibleGroupIds,
			Long customerId) throws Exception {
		List<ModeDetailsModel> modeDetailsList = setDetails.getModeDetails();
		// Each new mode needs a non-blank name and an eligible group not yet claimed in this
		// request. The first mode that fails aborts the whole save with an APIHTTPException.
		for (ModeDetailsModel modeDetails : modeDetailsList) {
			if (modeDetails.getModeName() != null && !modeDetails.getModeName().trim().isEmpty()) {
				Row ModeDetailsRow = new Row("ModeDetails");
				ModeDetailsRow.set("MODE_NAME", modeDetails.getModeName());
				ModeDetailsRow.set("MODE_DESCRIPTION", modeDetails.getModeDescription());
				ModeDetailsRow.set("CUSTOMER_ID", customerId);
				existingDO.addRow(ModeDetailsRow);
				if (modeDetails.getGroupId() != null) {
					if (eligibleGroupIds.contains(modeDetails.getGroupId()) && !associatedGroupIds.contains(modeDetails.getGroupId())) {
						Row ModeToGroupRow = new Row("ModeToGroupRel");
						ModeToGroupRow.set("SET_ID", SetDetailsRow.get("SET_ID"));
						ModeToGroupRow.set("MODE_ID", ModeDetailsRow.get("MODE_ID"));
						ModeToGroupRow.set("GROUP_ID", modeDetails.getGroupId());
						// The group is marked as claimed so that a later mode in any set of this
						// request cannot bind it again.
						associatedGroupIds.add(modeDetails.getGroupId());
						existingDO.addRow(ModeToGroupRow);
					} else {
						throw new APIHTTPException("COM0008", new Object[]{"group_id"});
					}
				} else {
					throw new APIHTTPException("COM0029", new Object[]{"group_id"});
				}
			} else {
				throw new APIHTTPException("COM0029", new Object[]{"mode_name"});
			}
		}
	}

	private void updateExistingSetDetails(SwitchWorkModeSettingsModel modeSettings, DataObject modeDetailsDO, Long modifiedUserId) throws DataAccessException {
		// Unboxing is safe here because the caller only takes this path when the set id is
		// non-null.
		long setId = modeSettings.getSetId();
		Row setDetailsRow = modeDetailsDO.getRow("WorkModeSetDetails", new Criteria(Column.getColumn("WorkModeSetDetails", "SET_ID"), setId, QueryConstants.EQUAL));
		// An id that is not among this customer's loaded sets is reported as invalid.
		if (setDetailsRow == null) {
			logger.log(Level.WARNING, "In modeSetting Details set_id is missing - {0}", modeSettings.getSetName());
			throw new APIHTTPException("COM0008", new Object[]{"set_id :" + setId});
		}
		String setName = modeSettings.getSetName();
		// Unlike a new set, this name is checked for emptiness without trimming.
		if (setName != null && !setName.isEmpty()) {
			setDetailsRow.set("SET_NAME", setName);
			setDetailsRow.set("LAST_MODIFIED_BY", modifiedUserId);
			modeDetailsDO.updateRow(setDetailsRow);
		} else {
			throw new APIHTTPException("COM0029", new Object[]{"set_name"});
		}
	}

	private HashMap<Long, Long> updateModeDetailsAndGroupRel(SwitchWorkModeSettingsModel modeSettings, DataObject modeDetailsDO, List<Long> associatedGroupIds, List eligibleGroupIds,
			HashMap<Long, Long> modifiedModeDetails) throws Exception {
		Long setId = modeSettings.getSetId();
		List<ModeDetailsModel> modeDetailsList = modeSettings.getModeDetails();
		for (ModeDetailsModel modeDetails : modeDetailsList) {
			Long modeId = modeDetails.getModeId();
			if (modeId == null) {
				logger.log(Level.WARNING, "In modeSetting Details mode_id is missing - {0}", modeDetails.getModeName());
				throw new APIHTTPException("COM0029", new Object[]{"mode_id"});
			}
			Criteria setIdCriteria = new Criteria(Column.getColumn("ModeToGroupRel", "SET_ID"), setId, QueryConstants.EQUAL);
			Criteria modeIdCriteria = new Criteria(Column.getColumn("ModeToGroupRel", "MODE_ID"), modeId, QueryConstants.EQUAL);
			// The mode has to be linked to this same set, so a mode id taken from another set is
			// rejected.
			Row modeToGroupRelRow = modeDetailsDO.getRow("ModeToGroupRel", setIdCriteria.and(modeIdCriteria));
			if (modeToGroupRelRow == null) {
				logger.log(Level.WARNING, "In modeSetting Details mode_id is missing - {0}", modeDetails.getModeName());
				throw new APIHTTPException("COM0008", new Object[]{"mode_id :" + modeId});
			}
			if (modeDetails.getModeName() == null || modeDetails.getModeName().isEmpty()) {
				logger.log(Level.WARNING, "In modeSetting Details mode_name is empty - {0}", modeDetails.getModeName());
				throw new APIHTTPException("COM0029", new Object[]{"mode_name"});
			}
			if (modeDetails.getGroupId() == null) {
				logger.log(Level.WARNING, "In modeSetting Details group_id is missing - {0}", modeDetails.getModeName());
				throw new APIHTTPException("COM0029", new Object[]{"group_id"});
			}
			Long existingGroupId = (Long) modeToGroupRelRow.get("GROUP_ID");
			Long newGroupId = modeDetails.getGroupId();
			// An unchanged group skips the eligibility check unless an earlier mode in this request
			// claimed it. A new, changed or claimed group must be eligible and unused.
			if (existingGroupId == null || !existingGroupId.equals(newGroupId) || associatedGroupIds.contains(newGroupId)) {
				if (eligibleGroupIds.contains(newGroupId) && !associatedGroupIds.contains(newGroupId)) {
					if (existingGroupId != null) {
						// The old group is recorded against the mode that left it. For example, if
						// mode 5 moves from group 100 to 200, the entry is 100 to 5.
						modifiedModeDetails.put(existingGroupId, modeId);
					}
					modeToGroupRelRow.set("GROUP_ID", newGroupId);
					modeDetailsDO.updateRow(modeToGroupRelRow);
				} else {
					throw new APIHTTPException("COM0008", new Object[]{"groupId :" + newGroupId});
				}
			}
			// Unchanged groups are claimed too, so later modes in the request cannot take them.
			associatedGroupIds.add(newGroupId);
			Row modeDetailsRow = modeDetailsDO.getRow("ModeDetails", modeIdCriteria);
			modeDetailsRow.set("MODE_NAME", modeDetails.getModeName());
			modeDetailsRow.set("MODE_DESCRIPTION", modeDetails.getModeDescription());
			modeDetailsDO.updateRow(modeDetailsRow);
		}
		return modifiedModeDetails;
	}

	private void deleteRemovedSetDetails(List removedSetIds, DataObject existingModeDO) throws Exception {
		if (!removedSetIds.isEmpty()) {
			Criteria modeToGroupSetCriteria = new Criteria(Column.getColumn("ModeToGroupRel", "SET_ID"), removedSetIds.toArray(), QueryConstants.IN);
			Criteria setIdCriteria = new Criteria(Column.getColumn("WorkModeSetDetails", "SET_ID"), removedSetIds.toArray(), QueryConstants.IN);
			Iterator modeToGroupRelIterator = existingModeDO.getRows("ModeToGroupRel", modeToGroupSetCriteria);
			// Mode ids are reachable only through the link rows, so they are read before those
			// rows are deleted; deleting the links first would leave the ModeDetails rows behind.
			List modeIds = DBUtil.getColumnValuesAsList(modeToGroupRelIterator, "MODE_ID");
			Criteria modeIdCriteria = new Criteria(Column.getColumn("ModeDetails", "MODE_ID"), modeIds.toArray(), QueryConstants.IN);
			existingModeDO.deleteRows("ModeToGroupRel", modeToGroupSetCriteria);
			existingModeDO.deleteRows("WorkModeSetDetails", setIdCriteria);
			existingModeDO.deleteRows("ModeDetails", modeIdCriteria);
		}
	}

	/**
	 * Queue failures are logged and swallowed, so settings already persisted stay saved even if no
	 * task is queued.
	 */
	private void configureWorkModeForDevices(Long customerId, Long userId, HashMap modifiedDetails, boolean isConfigurationDeleted) {
		try {
			logger.log(Level.INFO, "Starting to add the ConfigureWorkModeForDevice task for customerId{1}", customerId);
			long postTime = System.currentTimeMillis();
			// For customer 7 the file name is "7-inv-settings-command-task-<postTime>.txt", so
			// posts for a customer differ by post time.
			String qFileName = new StringBuilder().append(customerId).append("-").append("inv-settings-command-task").append("-").append(postTime).append(".txt").toString();
			DCQueue queue = DCQueueHandler.getQueue("inv-settings-command-task");
			JSONObject qData = new JSONObject();
			qData.put("CUSTOMER_ID", customerId);
			qData.put("USER_ID", userId);
			// The message type has the same name as the command whose responses
			// SwitchWorkModeResponseProcessor handles.
			qData.put("MessageType", "ConfigureWorkModeSettings");
			qData.put("notModifiedSetIds", modifiedDetails.getOrDefault("notModifiedSetIds", new ArrayList()));
			qData.put("modifiedModeIds", modifiedDetails.getOrDefault("modifiedModeIds", new ArrayList()));
			qData.put("isSettingsDeleted", isConfigurationDeleted);
			DCQueueData queueData = new DCQueueData();
			queueData.fileName = qFileName;
			queueData.postTime = postTime;
			queueData.queueData = qData.toString();
			queueData.customerID = customerId;
			queueData.queueDataType = 166;
			queue.addToQueue(queueData);
			logger.log(Level.INFO, "ConfigureWorkModeForDevice Task was added to queue for customerId {0} - file {1} - postTime - {2}`", new Object[]{customerId, qFileName, postTime});
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while configure work mode settings for existing devices - {0}", ex);
		}
	}

	/**
	 * Mutates the given map and returns its remaining mode ids. With entries 100 to 5 and 300 to
	 * 6, and group 100 claimed by some mode in the request, only 6 is returned.
	 */
	private List<Long> getGroupsModifiedModeIds(HashMap<Long, Long> modifiedModeIds, List<Long> associatedGroupIds) {
		for (Long groupId : associatedGroupIds) {
			if (modifiedModeIds.containsKey(groupId)) {
				modifiedModeIds.remove(groupId);
			}
		}
		return new ArrayList(modifiedModeIds.values());
	}
}
