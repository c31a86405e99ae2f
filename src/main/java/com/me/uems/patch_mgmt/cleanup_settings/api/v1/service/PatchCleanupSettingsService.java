/*
 * Reads and writes the patch store cleanup settings for the API layer. The update path first
 * registers mail recipients or stops cleanup mails, depending on the notify flag. It then adjusts
 * push notification users and finally hands the whole settings object to PatchCleanupSettingsUtil
 * for storage. The read path builds a CleanupSettings model field by field from the stored
 * Properties. It then adds the store location, temporary store directory and store size from
 * server parameters.
 */
package com.me.uems.patch_mgmt.cleanup_settings.api.v1.service;

import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.model.settings.PushNotificationSettings;
import com.me.devicemanagement.framework.server.mailmanager.EMailAddressHandler;
import com.me.uems.patch_mgmt.cleanup_settings.api.v1.model.CleanupSettings;
import com.me.uems.patch_mgmt.cleanup_settings.constants.PatchCleanupSettingsConstants;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchCleanupSettingsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PatchCleanupSettingsService {

	private Logger logger = Logger.getLogger("PatchManagementLogger");

	/**
	 * Updates the patch store cleanup settings along with the mail recipients and push notification users
	 * @param userId id of the user making the change
	 * @param isAdminUser whether the user is an administrator
	 * @param patchCleanup settings to store
	 * @return true if the cleanup settings were stored
	 * @throws Exception
	 */
	public boolean updatePatchCleanupSettings( Long userId,boolean isAdminUser,CleanupSettings patchCleanup) throws Exception
	{
		// An omitted flag counts as false here and, as addOrUpdateCleanupSettings keeps the stored
		// flag then, leaves the cleanup mails as they are.
		Boolean notifySpaceExcede = patchCleanup.getNotifySpaceExcede();
		boolean notifySpace = Boolean.TRUE.equals(notifySpaceExcede);
		if(notifySpace) {
			// configure Recipients
			String emailIds = StringUtils.join(patchCleanup.getEmailIds().toArray(),",");
			EMailAddressHandler.getInstance().addOrUpdateEMailAddress(emailIds, PatchCleanupSettingsConstants.PATCH_CLEANUP_MODULE);
		}
		else if(notifySpaceExcede != null)
		{
			PatchCleanupSettingsUtil.stopSendingCleanupMails();
		}
		// Push users are changed only while the space notification is on in this request or the
		// download failure schedule is on; otherwise the push settings sent in the request are
		// ignored.
		if(notifySpace || PatchCleanupSettingsUtil.getNotifyDownloadFailureSchedule()) {
			
			// Modify PushUserList 
			try {
				PushNotificationSettings pushNotificationSettings = patchCleanup.getPushNotificationSettings();
				String module = "PatchStoreCleanup_PushNotification";
				// The id is looked up by module name and is used only when a non-admin user
				// removes themselves.
				Long notificationId = (Long)DBUtil.getValueFromDB("PushNotificationDetails","MODULE_NAME", module, "PUSH_NOTIFICATION_ID");
				if (pushNotificationSettings != null) {
					// A non-admin user can only add or remove their own id, while an admin passes
					// the full comma-joined user list for the module.
					if(!isAdminUser){
						String userIdStr = String.valueOf(userId);
						if(pushNotificationSettings.isEnabled()) {
							DCPushNotificationUtil.getInstance().updateTechPushNotifyUsers(userIdStr,module);
						}
						else {
							DCPushNotificationUtil.getInstance().removeTechPushNotifyUsers(userIdStr,notificationId);
						}
					}
					else {
						String userIdStr = StringUtils.join(pushNotificationSettings.getUserList().toArray(),",");
						DCPushNotificationUtil.getInstance().updatePushNotifyUsersByModuleName(userIdStr, module);
					}
				}
			} catch (Exception e) {
				// Any failure while changing push users becomes an internal API error, so the
				// cleanup settings below are not stored.
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error");
			}
		}
		// Storage runs after recipients and push users were changed, so a false result leaves
		// those earlier changes in place.
		boolean storeCleanupSettings = PatchCleanupSettingsUtil.addOrUpdateCleanupSettings(patchCleanup);
		if(!storeCleanupSettings) {
			logger.log(Level.INFO, "Cannot update cleanup settings");
		}
		return storeCleanupSettings;
	}

	public CleanupSettings getCleanupSettings()
	{
		Properties cleanupSettings = PatchCleanupSettingsUtil.getPatchCleanupSettings();
		// Wrapping the Properties lets the typed getters parse the stored strings, for example
		// "true" to true and "20" to 20.
		JSONObject cleanupSetting = new JSONObject(cleanupSettings);
		CleanupSettings cleanup = new CleanupSettings();
		// A JSONException stops reading at the first bad value. Fields set before it stay set,
		// later ones are skipped, and the location fields below are still filled.
		try {
			if(cleanupSetting.has("SUPERSEDE_CLEANUP")) {
				cleanup.setSupersedeCleanup((cleanupSetting.getBoolean("SUPERSEDE_CLEANUP")));
			}
			if(cleanupSetting.has("MAX_SPACE_LIMIT")) {
				cleanup.setMaxSpaceLimit(cleanupSetting.getInt("MAX_SPACE_LIMIT"));
			}
			if(cleanupSetting.has("EMAIL_ADDR")) {
				// This check is needed because "".split(",") yields [""], which would give a
				// one-element list holding an empty address.
				if(cleanupSetting.getString("EMAIL_ADDR").isEmpty())
						cleanup.setEmailIds(new ArrayList());
				else {
					String [] emailIds = cleanupSetting.getString("EMAIL_ADDR").split(",");
					cleanup.setEmailIds(Arrays.asList(emailIds));
				}
			}
			if(cleanupSetting.has("NOTIFY_IF_SPACE_EXCEED")) {
				cleanup.setNotifySpaceExcede(cleanupSetting.getBoolean("NOTIFY_IF_SPACE_EXCEED"));
			}
			if(cleanupSetting.has("DELETE_NOT_REQUIRED_PATCHES")) {
				cleanup.setDeleteNotRequired((cleanupSetting.getBoolean("DELETE_NOT_REQUIRED_PATCHES")));
			}
			if(cleanupSetting.has("DELETE_PATCHES_BY_PERIOD")) {
				cleanup.setDeleteByPeriod((cleanupSetting.getInt("DELETE_PATCHES_BY_PERIOD")));
			}
			if(cleanupSetting.has("PUSH_NOTIFY_USERS")) {
				PushNotificationSettings pushNotificationSettings = new PushNotificationSettings();
				String pushNotifyUsers =  cleanupSetting.getString("PUSH_NOTIFY_USERS");
				// A blank value yields disabled settings with no user list. "3,7" yields enabled
				// settings with users [3, 7].
				if(pushNotifyUsers != null && !pushNotifyUsers.trim().isEmpty()) {
					pushNotificationSettings.setEnabled(true);
					String [] users =(cleanupSetting.getString("PUSH_NOTIFY_USERS")).split(",");
					List<Long> userList = new ArrayList<Long>();
						for (String userId : users) {
								userList.add(Long.parseLong(userId));
						}
					pushNotificationSettings.setUserList(userList);
						}
				else {
					pushNotificationSettings.setEnabled(false);
				}
				cleanup.setPushNotificationSettings(pushNotificationSettings);
			}
		}
		catch (JSONException e) {
			logger.log(Level.WARNING, "Exception while getting cleanupSettings",e);
		}
		cleanup.setStoreLocation(getStoreLocation());
		String  tempLocation= SyMUtil.getSyMParameter("tempstoredir");
		cleanup.setNewStore(tempLocation);
		String storeSize = SyMUtil.getSyMParameter("PATCH_STORE_DIR_SIZE");
		// This skips both a missing parameter and one stored as the literal text "null".
		if(storeSize != null && !storeSize.equals("null")) {
			cleanup.setStoreSize(storeSize);
		}
		return cleanup;
	}

	private String getStoreLocation()
	{
		String path="";
		String storeLocation = SyMUtil.getSyMParameter("storedir");
		// With DS direct download on, a fixed placeholder path is returned whatever storedir
		// holds.
		if (PatchUtil.getInstance().isDSDirectDownloadEnabled())
		{
			path = "<DS_INSTALL_DIR>\\replication\\store";
		}else
		{
			// A value starting with ".." is resolved against the parent of the working directory.
			// For example, "..\\Patches" with working directory C:\\App\\bin gives
			// C:\\App\\Patches.
			if(storeLocation.startsWith(".."))
			{
				File f;
				try {
					f = new File(".");
					path = f.getCanonicalPath();
					f = new File(path);
					path=f.getParent();
					// replaceFirst takes a regex, so ".." matches any two characters; because the
					// value starts with "..", those two leading characters are what gets removed.
					storeLocation = storeLocation.replaceFirst("..", "");
					path= path+storeLocation;
				} catch (Exception e) {
					logger.log(Level.WARNING, "Exception while finding working directory", e);
				}
			}
			else
				return storeLocation;
		}
		// After an exception the warning is logged and path is returned as it stood, which is
		// empty if the canonical path could not be read.
		return path;
	}
}
