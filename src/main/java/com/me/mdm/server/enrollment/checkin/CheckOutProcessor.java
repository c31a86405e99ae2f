/*
 * Processes a queued CheckOut message from a device. processQueuedCommand pulls the identifiers
 * out of the queued details and passes them to processCheckoutMessageFromDevice. That method
 * resolves the resource, drops its associations, and then branches. A device already marked
 * removed has its RemoveDevice command cleared and leaves the trash once no commands remain. Any
 * other device gets a deprovision status and remarks written to its record, its history updated
 * and an audit event logged. Both branches end by posting the unmanaged status, and any failure is
 * logged with null returned.
 */
package com.me.mdm.server.enrollment.checkin;

import com.adventnet.sym.server.mdm.command.CommandQueryGenerator;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.inv.InventoryUtil;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.command.CommandStatusHandler;
import com.me.mdm.server.onelinelogger.MDMOneLineLogger;
import com.me.mdm.uem.ModernMgmtManagedDeviceListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CheckOutProcessor implements CommandResponseProcessor.QueuedResponseProcessor {

	private Logger logger;
	/**
	 * Receives the single CheckOut trace line written for each processed message.
	 */
	private Logger checkinLogger;

	public CheckOutProcessor()
	{
		logger = Logger.getLogger("MDMEnrollment");
		checkinLogger = Logger.getLogger("MDMCheckinLogger");
	}
	
	@Override
	public JSONObject processQueuedCommand(JSONObject queuedCommandDetails) {
		Logger.getLogger("MDMLogger").log(Level.INFO, "inside CheckOutProcessor.processQueuedCommand()");
		try {
			String erid = queuedCommandDetails.getString("ENROLLMENT_REQUEST_ID");
			Long customerId = queuedCommandDetails.getLong("CUSTOMER_ID");
			String udid = queuedCommandDetails.getString("UDID");
			Long reqTime = (Long) queuedCommandDetails.get("reqTime");
			
			Logger.getLogger("MDMLogger").log(Level.INFO, "CheckOutProcessor.processQueuedCommand():- enrollmentRequestId={0}, customerID={1}, udid={2}, reqTime={3}", new Object[]{erid, customerId, udid, reqTime});
			
			processCheckoutMessageFromDevice(udid, erid, customerId, reqTime);
		}
		catch(Exception ex) {
			Logger.getLogger("MDMLogger").log(Level.SEVERE, "Exception while checkOutProcessor request queue", ex);
		}	
		
		return null;
	}
	
	/**
	 * reqTime is unboxed when it is passed to the long parameter below, so a null reqTime throws
	 * NullPointerException, but only in the not-removed branch.
	 */
	private void processCheckoutMessageFromDevice(String strUDID,String sEnrollmentRequestIDStr,long customerId,Long reqTime) throws Exception
	{
		Long resourceID = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(strUDID);
		boolean isWipedFromServer = InventoryUtil.getInstance().isWipedFromServer(strUDID);
		checkinLogger.log(Level.INFO, "MessageType:CheckOut Erid:{0} Udid:{1} ResId:{2} WipedFromServer:{3}", new Object[]{sEnrollmentRequestIDStr, strUDID, resourceID, isWipedFromServer});
		// Associations are removed before the branch, so both the removed and the deprovisioned
		// paths start without them.
		ManagedDeviceHandler.getInstance().removeResourceAssociationsOnUnmanage(resourceID);
		if(ManagedDeviceHandler.getInstance().isDeviceRemoved(resourceID)) {
			cleanUpDeviceCommandsAndRemoveDeviceFromTrash(strUDID, resourceID);
		} 
		else {  
			updateManagedDeviceDetailsToDeprovisionedOrUnmanaged(strUDID, sEnrollmentRequestIDStr, resourceID, customerId, reqTime, isWipedFromServer);
		}			
		ModernMgmtManagedDeviceListener modernMgmtManagedDeviceListener = new ModernMgmtManagedDeviceListener();
		// Runs after either branch, so the unmanaged status is posted whether the device was
		// purged from trash or only marked deprovisioned.
		modernMgmtManagedDeviceListener.postUnmanagedStatusToDc(resourceID,customerId);
	}
	
	private void updateManagedDeviceDetailsToDeprovisionedOrUnmanaged(String strUDID,String sEnrollmentRequestIDStr, Long resourceID, long customerId, long reqTime, boolean isWipedFromServer) throws Exception {
		// Details are computed first because they supply the status, remarks and wipe flag stored
		// on the device, and the unmanaged flag that chooses the audit event.
		CheckOutDeviceDetails details = getRemarksAndStatusForDeprovisionedOrUnmanagedDevice( resourceID, strUDID, isWipedFromServer);
		ManagedDeviceHandler.getInstance().updateManagedDeviceDetails(strUDID, details.deprovisionStatus,details.deprovisionRemarks, sEnrollmentRequestIDStr, reqTime, details.isWipedFromServer);
		updateDeprovisionHistoryForDevice(resourceID);
		addDeprovisionedOrUnmanagedEventAuditForDevice(strUDID, customerId, resourceID, details.isDeviceUnmanaged);
	}
	
	private void cleanUpDeviceCommandsAndRemoveDeviceFromTrash(String strUDID, Long resourceID) throws Exception {
		DeviceCommandRepository.getInstance().clearCommandFromDevice(strUDID, resourceID, "RemoveDevice", 1);
		// The device leaves the trash only when neither the command cache nor the repository still
		// holds a command for its UDID; otherwise it stays there.
		if(!DeviceCommandRepository.getInstance().hasDeviceCommandInCacheOrRepo(strUDID)) {
			ManagedDeviceHandler.getInstance().removeDeviceInTrash(resourceID);
		}
	}
	
	/**
	 * Mutable holder for the outcome of the status decision. Unset fields keep Java defaults: null
	 * remarks, status 0 and both flags false.
	 */
	private static class CheckOutDeviceDetails {
		String deprovisionRemarks;
		int deprovisionStatus;
		boolean isWipedFromServer;
		boolean isDeviceUnmanaged;
		public void setIsWipedFromServer(boolean wipeFromServer) {
			this.isWipedFromServer = wipeFromServer;
		}
		public void setDeprovisionRemarks(String sRemarks) {
			this.deprovisionRemarks = sRemarks;
		}
		public void setDeprovisionStatus(int managedStatus) {
			this.deprovisionStatus = managedStatus;
		}
		public void setIsDeviceUnmanaged(boolean deviceUnmanaged) {
			this.isDeviceUnmanaged = deviceUnmanaged;
		}
		
	}
	
	/**
	 * Later steps overwrite earlier ones, and the last writer wins. Example: status 2, not wiped,
	 * no deprovision details gives removed_from_device, status 4, unmanaged. Example: wiped,
	 * ownership 2, details with MANAGED_STATUS 11, REMARKS "r" and WIPE_TYPE 4 gives status 11,
	 * remarks "r", wiped and unmanaged. A status of 4 with no wipe and no details leaves all
	 * defaults.
	 */
	private CheckOutDeviceDetails getRemarksAndStatusForDeprovisionedOrUnmanagedDevice(Long resourceID, String strUDID, boolean isWipedFromServer) throws Exception {
		Integer status = ManagedDeviceHandler.getInstance().getManagedDeviceStatus(strUDID);
	    int ownedBy = ManagedDeviceHandler.getInstance().getDeviceOwnership(resourceID);
	    CheckOutDeviceDetails checkOutDetails = new CheckOutDeviceDetails();
	    // The null test comes first so that the Integer is never unboxed when null.
	    if (status == null || status != 4) {
			checkOutDetails.setDeprovisionRemarks("dc.mdm.profile.ios.remarks.removed_from_device");
			checkOutDetails.setDeprovisionStatus(4);
			checkOutDetails.setIsDeviceUnmanaged(true);
		}  if (isWipedFromServer) {
			// This check is independent of the status check above, so a server wipe replaces the
			// removed-from-device values and also marks the CorporateWipe command as succeeded.
			checkOutDetails.setIsWipedFromServer(isWipedFromServer);
			if(ownedBy == 1) {
				checkOutDetails.setDeprovisionRemarks("mdm.deprovision.old_remark");
				checkOutDetails.setDeprovisionStatus(10);
			} else {
				checkOutDetails.setDeprovisionRemarks("mdm.deprovision.retire_remark");
				checkOutDetails.setDeprovisionStatus(11);
			}
			checkOutDetails.setIsDeviceUnmanaged(false);
			updateCommandStatusForDeprovisionedDevice(resourceID);
		} 
	    JSONObject json = ManagedDeviceHandler.getInstance().getDeprovisiondetails(resourceID);
		if (json != null) {
			// Stored deprovision details replace status and remarks unconditionally, falling back
			// to -1 and an empty string when the keys are absent.
			checkOutDetails.setDeprovisionStatus(json.optInt("MANAGED_STATUS", -1));
			checkOutDetails.setDeprovisionRemarks(json.optString("REMARKS", ""));
			// A real status together with non-empty remarks counts as a server wipe, even if
			// isWipedFromServer was false.
			if (checkOutDetails.deprovisionStatus != -1 && checkOutDetails.deprovisionRemarks != null && !checkOutDetails.deprovisionRemarks.equals("")) {
				checkOutDetails.setIsWipedFromServer(true);
				checkOutDetails.setIsDeviceUnmanaged(false);
			}
			if(checkOutDetails.isWipedFromServer) {
				int deprovisionType = json.optInt("WIPE_TYPE", -1);
				// WIPE_TYPE 4 flips a wiped device back to unmanaged, which selects the unmanage
				// audit event.
				if(deprovisionType == 4) {
					checkOutDetails.setIsDeviceUnmanaged(true);
				}
			}
		}
		return checkOutDetails;
	}

	/**
	 * Fetches the latest CorporateWipe command record for the resource, sets its status to 2 with
	 * the succeeded remark, and persists it through populateCommandStatus.
	 */
	private void updateCommandStatusForDeprovisionedDevice(Long resourceID) {
		Long commandId = DeviceCommandRepository.getInstance().getCommandID("CorporateWipe");
		CommandStatusHandler commandStatusHandler = new CommandStatusHandler();
		JSONObject statusJSON = CommandStatusHandler.getRecentCommandInfo(resourceID, commandId);
		statusJSON.put("COMMAND_STATUS", 2);
		statusJSON.put("REMARKS", "dc.mdm.general.command.succeeded");
		commandStatusHandler = new CommandStatusHandler();
		commandStatusHandler.populateCommandStatus(statusJSON);
	}
	
	/**
	 * Chooses the event by the unmanaged flag. When unmanaged, no user is recorded and the message
	 * key depends on whether a deprovision comment exists. When deprovisioned, the user who
	 * initiated CorporateWipe is recorded.
	 */
	private void addDeprovisionedOrUnmanagedEventAuditForDevice(String strUDID, long customerId, Long resourceID, Boolean isDeviceUnmanaged) {
		ManagedDeviceHandler managedDeviceHandler = ManagedDeviceHandler.getInstance();
        String deviceName = managedDeviceHandler.getDeviceName(resourceID);
		String operation;
		String remarks;
		Long userId = null;
		List remarksList = new ArrayList();
		String deprovisionComment = managedDeviceHandler.getDeprovisionComment(resourceID);
        if (deprovisionComment != null) {
            // For example, device "iPad-7" with comment "lost" yields "iPad-7@@@lost".
            remarksList.add(deviceName + "@@@" + deprovisionComment);
        }
		if (isDeviceUnmanaged) {
			operation= "DEVICE_UNMANAGED";
			remarks = "unmanage-success";
			if(deprovisionComment == null) {
                remarksList.add(deviceName);
                MDMEventLogHandler.getInstance().addEvent(2001,resourceID, null , "mdm.unmanage.dm_revoked", remarksList, customerId, System.currentTimeMillis());
            } else {
                MDMEventLogHandler.getInstance().addEvent(2001,resourceID, null , "mdm.unmanage.dm_revoked_comment", remarksList, customerId, System.currentTimeMillis());
            }
		} else {
			userId= CommandQueryGenerator.getCommandInitiatedUserId("CorporateWipe", resourceID);
			String userName= MDMUtil.getInstance().getUserNameFromUserId(userId);
			operation = "DEVICE_DEPROVISIONED";
			remarks = "deprovision-success";
            // When there is no comment, remarksList is still empty at this point.
            MDMEventLogHandler.getInstance().addEvent(2001,resourceID, userName , "mdm.deprovision.deprovisioned_comment", remarksList, customerId, System.currentTimeMillis());
        }
        org.json.simple.JSONObject logJSON = new org.json.simple.JSONObject();
        logJSON.put("REMARKS", remarks);
        logJSON.put("RESOURCE_ID", resourceID);
      	logJSON.put("UDID", strUDID);
        if(deprovisionComment != null) {
            logJSON.put("COMMENT", deprovisionComment);
            // userId is only set in the deprovisioned path, so it is logged as null for an
            // unmanaged device that has a comment.
            logJSON.put("USER_ID", userId);
        }
        MDMOneLineLogger.log(Level.INFO, operation, logJSON);
	}
	
	private void updateDeprovisionHistoryForDevice(Long resourceID) {
		JSONObject deprovisionJson = new JSONObject();
		deprovisionJson.put("RESOURCE_ID", resourceID);
		// Clears the pending-wipe flag in the device's deprovision history once checkout has been
		// recorded.
		deprovisionJson.put("WIPE_PENDING", false);
		ManagedDeviceHandler.getInstance().updatedeprovisionhistory(deprovisionJson);
	}
}
