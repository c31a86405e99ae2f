/*
 * Keeps devices' work mode mapping in step with group membership when the EnableSwitchWorkMode
 * feature flag is on; events with isSwitchMode true are skipped. On an add, devices put into a
 * group that the customer's work mode settings use are remapped only if they have no
 * ResourceToModeRel row yet. On a removal, devices that still have a row found with the removed
 * group's criteria are remapped. Both hand their list to
 * ConfigureWorkModeSettingsForDevice.reMapWorkModeWithCurrentGroups, and exceptions are logged,
 * not thrown.
 */
package com.me.mdm.server.switchmodes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.group.MDMGroupMemberEvent;
import com.adventnet.sym.server.mdm.group.MDMGroupMemberListener;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SwitchWorkModeGroupMemberListener implements MDMGroupMemberListener {
	
	private Logger logger = Logger.getLogger("InventoryLog");

	@Override
	public void groupMemberAdded(MDMGroupMemberEvent group) {
		if(!(MDMFeatureParamsHandler.getInstance().isFeatureEnabled("EnableSwitchWorkMode"))) {
			return;
		}
		// Events for a newly created group end here, before any lookup.
		if(group.isNewGroup) {
			return;
		}
		Long[] resourceIdArray = group.memberIds;
		Long groupId = group.groupID;
		Long customerId = group.customerId;
		Boolean isSwitchMode = group.isSwitchMode;
		// A null isSwitchMode counts as false, so the event is processed.
		if(isSwitchMode != null && isSwitchMode) {
			return;
		}
		try{
			List<Long> reAssociateWorkMode = new ArrayList<>();
			// To get the DataObject for the given customerId
			DataObject modeDetailsDO = SwitchWorkModeSettingsUtil.getWorkModeDetailsDO(customerId);
			
			// Mode settings was already configured for the given customerId 
			if(modeDetailsDO != null && !modeDetailsDO.isEmpty()) {
				
				// Called with a null set id, unlike the device handler, which passes the device's
				// SET_ID.
				List<Long> associatedGroups = SwitchWorkModeSettingsUtil.getAssociatedGroupIdsForWorkMode(modeDetailsDO, null);
				if(associatedGroups.contains(groupId)){
					
					// To fetch ResourceToModeRel DO for the given resourceId
					DataObject resourceDataObject = SwitchWorkModeSettingsUtil.getModeDetailsResourcesDO(Arrays.asList(resourceIdArray), null);
					// Only devices with no ResourceToModeRel row are collected; devices that are
					// already mapped are not remapped. The remap call still runs when the list is
					// empty.
					for (Long resourceId : resourceIdArray) {
						Row resourceRow = resourceDataObject.getRow("ResourceToModeRel", new Criteria(Column.getColumn("ResourceToModeRel", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
						if(resourceRow == null) {
							reAssociateWorkMode.add(resourceId);
						}
					}
					new ConfigureWorkModeSettingsForDevice().reMapWorkModeWithCurrentGroups(reAssociateWorkMode, customerId, group.userId);
					logger.log(Level.INFO, "SwitchWorkModeGroupMemberListener - groupMemberAdded for groupId - {0} was executed successfully for {1}", new Object[] { groupId, Arrays.asList(resourceIdArray) });
				} else {
					logger.log(Level.INFO, "SwitchWorkModeGroupMemberListener - groupMemberAdded -  groupId was not configured with any of the work mode settings. - {0}", groupId);
				}
			} else {
				logger.log(Level.INFO, "SwitchWorkModeGroupMemberListener - groupMemberAdded -  WorkMode Settings was not yet configured for groupId - {0}", groupId);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while processsing -SwitchWorkModeGroupMemberListener : groupMemberAdded - {0}", ex);
		}
	}
	
	@Override
	public void groupMemberRemoved(MDMGroupMemberEvent group) {
		if(!(MDMFeatureParamsHandler.getInstance().isFeatureEnabled("EnableSwitchWorkMode"))) {
			return;
		}
		Long[] resourceIdArray = group.memberIds;
		Long groupId = group.groupID;
		Long customerId = group.customerId;
		Boolean isSwitchMode = group.isSwitchMode;
		if(isSwitchMode != null && isSwitchMode) {
			return;
		}
		try{
			List<Long> reAssociateWorkMode = new ArrayList<Long>();
			// Extra criteria on ModeToGroupRel.GROUP_ID, passed to the resource lookup so that it
			// is narrowed to the group that lost members.
			Criteria criteriaRight = new Criteria(Column.getColumn("ModeToGroupRel", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			// To fetch ResourceToModeRel DO for the given ResourceId
			DataObject resourceDataObject = SwitchWorkModeSettingsUtil.getModeDetailsResourcesDO(Arrays.asList(resourceIdArray), criteriaRight);
			// Nothing was found for these devices and this group, so there is nothing to remap.
			if (resourceDataObject == null || resourceDataObject.isEmpty()) {
				logger.log(Level.INFO, "SwitchWorkModeGroupMemberListener - groupMemberRemoved -  WorkMode Settings was not yet configured for groupId - {0}", groupId);
				return;
			} 
			
			for (Long resourceId : resourceIdArray) {
				Row resourceRow = resourceDataObject.getRow("ResourceToModeRel", new Criteria(Column.getColumn("ResourceToModeRel", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
				// The opposite of the add path: only devices that still have a row are remapped,
				// so that their mode can follow their remaining groups.
				if (resourceRow != null) {
					reAssociateWorkMode.add(resourceId);
				}
			}

			new ConfigureWorkModeSettingsForDevice().reMapWorkModeWithCurrentGroups(reAssociateWorkMode, customerId, group.userId);
			logger.log(Level.INFO, "SwitchWorkModeGroupMemberListener - groupMemberRemoved for groupId - {0} was executed successfully for {1}", new Object[] { groupId, resourceIdArray });
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while processsing -SwitchWorkModeGroupMemberListener : groupMemberRemoved - {0}", ex);
		}
	}
}
