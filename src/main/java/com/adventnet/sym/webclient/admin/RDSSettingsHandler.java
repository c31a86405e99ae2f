/*
 * Reads and saves remote-control settings for one customer, moving values between flat maps keyed
 * by lower-case names and the rows and Properties handled by RDSUtil and the persistence layer.
 * The getters fill a map the caller supplies: they start from hard-coded defaults and overwrite
 * them from stored rows when a row exists, so the fixed keys are present even when nothing is
 * stored. The save methods read the same keys back, cast them to their expected types and write
 * them through RDSUtil or a DataObject. They add event-log entries for the changes they find by
 * comparing the submitted values with what was stored. Callers reach the shared instance through
 * getInstance, and no per-request state is kept in fields.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RDSSettingsHandler {
	
	/**
	 * One named logger is shared by every method of the class, so all remote-control setting
	 * messages go to the same log.
	 */
	private static Logger logger = Logger.getLogger("RDSLogger");
	private static RDSSettingsHandler rdsSettingsHandler;
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls; the
	 * class holds no mutable fields, so every caller works through the same stateless handler.
	 */
	public static RDSSettingsHandler getInstance(){
		if(rdsSettingsHandler == null){
			rdsSettingsHandler = new RDSSettingsHandler();
		}
		return rdsSettingsHandler;
	}

	/**
	 * Fills genSettings in layers. Defaults come first, then the customer's remote-control row,
	 * then the idle-session row, then the viewer type from the row for this customer and account.
	 * Performance values are added only for some edition types, and port settings through
	 * getPortSettings. Each column is cast to the type the code expects, so a stored column of
	 * another type throws ClassCastException. IS_MULTI_CONN_ENABLED is unboxed into a primitive
	 * boolean, so it must hold a non-null Boolean when the row exists.
	 */
	public void getGeneralRdsSettings(Long customerId, Long accountId, Long loginId, Map<String, Object> genSettings) throws JSONException {
		// Default values
		String viewerType = "html5Viewer";
		boolean isMultiConnEnabled = false;
		Integer hideMousePointEnabled = 0;
		Integer isPromptEnabled = 0;
		Integer showAgentWindow = 100;
		Integer showQuickLaunch =  1;
    	Integer isReasonBoxEnabled = 0;
		Integer disableRemoteWallpaper = 1;
		Integer disableRemoteAeroTheme = 1;
		Integer lanCompressionType = 0;
		Integer wanCompressionType = 0;
		Integer showBlankScreen = 0;
		Integer lockKeyboardMouse = 0;
		Integer captureAlphaBlending = 1;
		Integer isViewOnlyMode = 0;
		Integer isPermanentPrompt = 0;
		Integer isSessionTimeout = 0;
		Integer idleTimeout = 5;
		Integer idleAction = 0;
		Integer endUserDisoonnect = 0;

		// When the customer has no settings row, every default above is kept and still written to
		// the map below.
		Row row = RDSUtil.getInstance().getRCSettingsRow(customerId);
		if (row != null) {
			// Unlike the other columns, this one is read as a Boolean, and the save path reads it
			// back from the map as a primitive boolean.
			isMultiConnEnabled = (Boolean) row.get("IS_MULTI_CONN_ENABLED");
			isPromptEnabled = (Integer) row.get("IS_PROMPT_ENABLED");
			showAgentWindow = (Integer) row.get("SHOW_AGENT_WINDOW");
			showQuickLaunch = (Integer) row.get("SHOW_QUICK_LAUNCH");
			isReasonBoxEnabled = (Integer) row.get("IS_REASONBOX_ENABLED");
			disableRemoteWallpaper = (Integer) row.get("IS_DISABLE_WALLPAPER");
			disableRemoteAeroTheme = (Integer) row.get("IS_DISABLE_AERO_THEME");
			lanCompressionType = (Integer) row.get("LAN_COMPRESSION_TYPE");
			wanCompressionType = (Integer) row.get("WAN_COMPRESSION_TYPE");
			showBlankScreen = (Integer) row.get("IS_SHOW_BLANK_SCREEN");
			lockKeyboardMouse = (Integer) row.get("IS_LOCK_KEYBOARD_MOUSE");
			captureAlphaBlending = (Integer) row.get("IS_CAPTURE_ALPHA_BLENDING");
			isViewOnlyMode = (Integer) row.get("IS_VIEW_ONLY_MODE");
			isPermanentPrompt = (Integer) row.get("IS_PERMANENT_PROMPT");
			hideMousePointEnabled = (Integer) row.get("IS_MOUSE_POINTER");
			endUserDisoonnect = (Integer) row.get("END_USER_DISCONNECT");
		}
		// The row variable is reused. Each of the three lookups replaces it, and only the
		// idle-timeout fields come from this second row.
		row = RDSUtil.getInstance().getIdleSessionDetailRow(customerId);
		if(row != null){
			isSessionTimeout = (Integer) row.get("IS_IDLE_SESSION_TIMEOUT");
			idleTimeout = (Integer) row.get("IDLE_TIMEOUT");
			idleAction = (Integer) row.get("TIMEOUT_ACTION");
		}

		// The viewer type is the only value stored per account, so two technicians of one customer
		// can see different viewer types while sharing every other setting.
		row = RDSUtil.getInstance().getRCTechSettings(customerId,accountId);
		if (row!= null) {
			viewerType =(String) row.get("VIEWER_TYPE");
		}
		// An edition type of -1 skips the whole performance block, so the four performance keys
		// are then absent from the map rather than set to defaults.
		int editionType = ToolsCommonUtil.getInstance().getRemoteAccessEditionType(loginId);
		if (editionType != -1) {
			JSONObject perfSettings = RDSUtil.getInstance().getPerformanceSettingsJson(customerId);
			// An empty JSON object also leaves the performance keys out. When it is not empty,
			// getInt and getLong throw JSONException if a key is missing, and that exception
			// propagates to the caller as declared.
			if (perfSettings.length() != 0) {
				Integer compressionType = perfSettings.getInt("COMPRESSION_TYPE");
				Integer colorQuality = perfSettings.getInt("COLOR_QUALITY");
				Long branchOfficeId = perfSettings.getLong("BRANCH_OFFICE_ID");
				String branchOfficeName = perfSettings.get("BRANCH_OFFICE_NAME").toString();
				genSettings.put("compression_type", compressionType);
				genSettings.put("color_quality", colorQuality);
				genSettings.put("branch_office_id", branchOfficeId);
				genSettings.put("branch_office_name", branchOfficeName);
			}
		}

		// The port keys are added before the general keys. The two sets share no key name, so
		// neither overwrites the other.
		getPortSettings(genSettings);

		genSettings.put("viewer_type", viewerType);
		genSettings.put("is_multi_conn_enabled", isMultiConnEnabled);
		genSettings.put("is_prompt_enabled", isPromptEnabled);
		genSettings.put("show_agent_window", showAgentWindow);
		genSettings.put("show_quick_launch", showQuickLaunch);
		genSettings.put("is_reason_box_enabled", isReasonBoxEnabled);
		genSettings.put("disable_remote_wallpaper", disableRemoteWallpaper);
		genSettings.put("disable_remote_aero_theme", disableRemoteAeroTheme);
		genSettings.put("lan_compression_type", lanCompressionType);
		genSettings.put("wan_compression_type", wanCompressionType);
		genSettings.put("show_blank_screen", showBlankScreen);
		genSettings.put("lock_keyboard_mouse", lockKeyboardMouse);
		genSettings.put("capture_alpha_blending", captureAlphaBlending);
		genSettings.put("is_view_only_mode", isViewOnlyMode);
		genSettings.put("is_permanent_prompt", isPermanentPrompt);
		genSettings.put("is_session_timeout", isSessionTimeout);
		genSettings.put("idle_timeout", idleTimeout);
		genSettings.put("idle_action", idleAction);
		genSettings.put("hide_mouse_point_enabled", hideMousePointEnabled);
		genSettings.put("end_user_disconnect", endUserDisoonnect);
		// The value stored is the negation of isMyComputerGatewayEnabled, so it is true exactly
		// when that call returns false.
		genSettings.put("is_ws_gateway_enabled", !RDSUtil.getInstance().isMyComputerGatewayEnabled());
	}
	
	/**
	 * Adds gateway, websocket and server port numbers plus a few server flags to genSettings. Any
	 * exception is logged and swallowed, so the keys put before the failure stay in the map, the
	 * later ones are missing, and the caller is not told.
	 */
	public void getPortSettings(Map<String, Object> genSettings){
		// Default values
		Integer gatewaySslPort = 8443;
		Integer gatewayNonSslPort = 8444;
		Integer useSsl = 1;
		Integer wsSslPort = 8081;
		Integer wsNonSslPort = 8082;

		try {
			// The connection-details row takes no customer id, so these port values are
			// server-wide and the same for every customer.
			Row row = RDSUtil.getInstance().getRCConnectionDetailsRow();
			if (row != null) {
				gatewaySslPort = (Integer) row.get("GATEWAY_SSL_PORT");
				gatewayNonSslPort = (Integer) row.get("GATEWAY_NONSSL_PORT");
				wsSslPort = (Integer) row.get("WS_SSL_PORT");
				wsNonSslPort = (Integer) row.get("WS_NONSSL_PORT");
				useSsl = (Integer) row.get("USE_SSL");
			}
			genSettings.put("gateway_secure_port", gatewaySslPort);
			genSettings.put("gateway_nonsecure_port", gatewayNonSslPort);
			genSettings.put("websocket_secure_port", wsSslPort);
			genSettings.put("websocket_nonsecure_port", wsNonSslPort);
			// The web server's HTTP and HTTPS ports come from the utility API, not from the
			// connection row.
			genSettings.put("server_nonsecure_port", ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort());
			genSettings.put("server_secure_port", ApiFactoryProvider.getUtilAccessAPI().getSSLPort());
			//Patch for sas
			if (!CustomerInfoUtil.isSAS()) {
				genSettings.put("ns_port", DCApiFactoryProvider.getNotificationServiceAPI().getNSPort());
			}
			genSettings.put("use_ssl", useSsl);
			genSettings.put("is_server_restarted", ToolsCommonUtil.getInstance().isServerRestarted());
			Boolean isFTDisabled = RDSUtil.getInstance().isFileTransferDisabled();
			// The flag is stored as the text "true" or "false", not as a Boolean. A null result
			// becomes the text "null", because String.valueOf(Object) is the overload chosen here.
			genSettings.put("is_filetransfer_disabled", String.valueOf(isFTDisabled));
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getPortSettings - ", e);
		}
	}

	/**
	 * Fills recSettings with screen-recording options and the server's free space. The defaults
	 * are used when the customer has no recording row.
	 */
	public void getScrRecSettings(Long customerId, Map<String, Object> recSettings) throws Exception {
		String sourceMethod = "RDSSettingsHandler::getScrRecSettings";

		Integer isScrRecEnabled = 0;
		Integer isAuthVideoDownload = 0;
		Integer codecType = 0;
		Integer framesPerSec = 2;
		Integer colorQuality = 24;
		Integer recErrAction = 0;
		Integer recMaintainsSize = 5;
		Integer isNotifyUserEnabled = 0;
		String notifyMessage = "Session is being recorded.";

		// The free space is read before the row, and the same value is both logged and put in the
		// map.
		long driveFreeSpace = RDSUtil.getInstance().getServerFreeSpace();
		Row row = RDSUtil.getInstance().getRCScrRecSettingsRow(customerId);
		if(row != null){
			isScrRecEnabled = (Integer)row.get("RECORDING_ENABLED");
			framesPerSec = (Integer)row.get("FRAMES_PER_SEC");
			colorQuality = (Integer)row.get("COLOR_QUALITY_TYPE");
			recErrAction=(Integer) row.get("REC_ERR_ACTION");
			recMaintainsSize = (Integer)row.get("REC_HIST_MAINTAIN_SIZE");
			isNotifyUserEnabled = (Integer)row.get("NOTIFY_USER_ENABLED");
			notifyMessage = (String)row.get("NOTIFY_MESSAGE");
			codecType = (Integer)row.get("CODEC_TYPE");
			isAuthVideoDownload = (Integer)row.get("IS_AUTHENTICATION_ENABLED");
		}
		// The English default is swapped for the localized message. A stored message that equals
		// the same literal is swapped as well, so a customer who never changed it sees it in the
		// current language.
		if (notifyMessage.equals("Session is being recorded.")) {
			notifyMessage = I18N.getMsg("dc.rc.rdsScrRecAction.notify_message_desc");
		}
		// The integer division by 1073741824 (1024 cubed) drops any fraction. For example,
		// 3758096384 gives 3.
		logger.log(Level.FINE, sourceMethod + " -> Screen Recording Settings Row : " + row + ", FreeSpace of Drive: " + driveFreeSpace / 1073741824);

		recSettings.put("is_screen_rec_enabled", isScrRecEnabled);
		recSettings.put("is_auth_video_download", isAuthVideoDownload);
		recSettings.put("frames_per_sec", framesPerSec);
		recSettings.put("color_quality", colorQuality);
		recSettings.put("codec_type", codecType);
		recSettings.put("rec_err_action", recErrAction);
		recSettings.put("rec_maintains_size", recMaintainsSize);
		recSettings.put("notify_message", notifyMessage);
		recSettings.put("is_notify_user_enabled", isNotifyUserEnabled);
		recSettings.put("drive_free_space", driveFreeSpace/1073741824);
	}

	/**
	 * Fills promptSettings with the Mac and Linux agent flags, optional OS platform details, and a
	 * nested map of prompt options taken from the customer's settings row.
	 */
	public void getPromptSettings(Long customerId, Map<String, Object> promptSettings) throws Exception {
		String sourceMethod = "RDSSettingsHandler::getPromptSettings";

		AgentSettingsUtil agentSettingsUtil = new AgentSettingsUtil();
		// The cached values are strings, and only the exact text "true" counts as enabled in the
		// check below.
		String isMacEnabled = agentSettingsUtil.getMacSettingsfromCache(customerId);
		String isLinuxEnabled = agentSettingsUtil.getLinuxSettingsfromCache(customerId);
		
		promptSettings.put("is_mac_enabled", isMacEnabled);
		promptSettings.put("is_linux_enabled", isLinuxEnabled);
		// The key is set to null first so that it is always present. It is replaced only when at
		// least one platform flag is "true" and the returned map is not empty.
		promptSettings.put("os_platform_details", null);

		if ("true".equals(isMacEnabled) || "true".equals(isLinuxEnabled)) {
			Map<String, Object> osPlatformDetails = RDSUtil.getInstance().updateOsPlatformDetails();
			if(!osPlatformDetails.isEmpty()){
				promptSettings.put("os_platform_details", osPlatformDetails);
			}
		}

		Row row = RDSUtil.getInstance().getRCSettingsRow(customerId);
		// rc_settings stays null when the customer has no settings row, so callers must handle a
		// null nested map.
		Map<String, Object> rcSettings = null;
		if (row != null) {
			Integer isPromptEnabled = (Integer) row.get("IS_PROMPT_ENABLED");
			Integer timeOut = (Integer) row.get("PROMPT_TIME_OUT");
			String promptMessage = (String) row.get("PROMPT_MESSAGE");
			Integer isAlwaysPrompt = (Integer) row.get("IS_ALWAYS_PROMPT");
			Integer isPromptPermanent = (Integer) row.get("IS_PERMANENT_PROMPT");

			logger.log(Level.INFO, sourceMethod + " --> isPromptEnabled :" + isPromptEnabled + ", TimeOut:" + timeOut + ", PromptMessage:" + promptMessage + ", isAlwaysPrompt:" + isAlwaysPrompt + ", isPromptPermanent:" + isPromptPermanent);

			// When the stored message equals the localized default, every occurrence of
			// "Administrator" is replaced with the placeholder $user_name$. A message such as
			// "Administrator wants to connect" becomes "$user_name$ wants to connect". Custom
			// messages are returned unchanged.
			if (promptMessage.equals(I18N.getMsg("dc.rc.rdsPrmptSettngsAction.message_desc"))) {
				promptMessage = promptMessage.replace("Administrator", "$user_name$");
			}

			rcSettings = new HashMap<String, Object>();
			rcSettings.put("is_prompt_enabled", isPromptEnabled);
			rcSettings.put("timeout", timeOut);
			rcSettings.put("prompt_message", promptMessage);
			rcSettings.put("is_always_prompt", isAlwaysPrompt);
			rcSettings.put("is_prompt_permanent", isPromptPermanent);
		}

		promptSettings.put("rc_settings", rcSettings);
	}
	
	/**
	 * Saves the general settings map and returns the message to show the user. The primitive casts
	 * unbox the map values, so each required key must be present and hold a Boolean or Integer of
	 * the right kind. Otherwise a NullPointerException or ClassCastException escapes before
	 * anything is written. Only show_quick_launch is optional, because it is read as an Integer
	 * and checked for null before use.
	 */
	public String saveRdsGeneralSettings(Map<String, Object> genSettings, Long customerId, Long accountId, Long loginId, String userName, String email) throws Exception{
		
		String updateMessg = "";
		String succesUpdate = I18N.getMsg("desktopcentral.admin.RDSPrmptSettingsAction.Saved_Changes_Successfully");
		HashMap<String,Object> rdsActionLogHash = new HashMap<String,Object>();
		Properties prop = new Properties();
		boolean isRdsPortUpdated = false;
		
		
		boolean isMultiConnEnabledform = (boolean )genSettings.get("is_multi_conn_enabled");
	    int hideMousePntEnabledform = (int)genSettings.get("hide_mouse_point_enabled");
		String viewerTypeform = (String)genSettings.get("viewer_type");
		int showAgentWindowform  = (int)genSettings.get("show_agent_window");
		Integer showQuickLaunch  = (Integer)genSettings.get("show_quick_launch");
		int isReasonBoxEnabledform  = (int)genSettings.get("is_reason_box_enabled");
		int disableRemoteWallpaperform  = (int)genSettings.get("disable_remote_wallpaper");
		int disableRemoteAeroThemeform  = (int)genSettings.get("disable_remote_aero_theme");
		int showBlankScreenform  = (int)genSettings.get("show_blank_screen");
		int lockKeyBoardMouseform  = (int)genSettings.get("lock_keyboard_mouse");
		int isAlphaBlendingform  = (int)genSettings.get("capture_alpha_blending");
		int isViewOnlyModeform  = (int)genSettings.get("is_view_only_mode");
		int isIdleTimeoutform  = (int)genSettings.get("is_session_timeout");
		int idleTimeoutform  = (int)genSettings.get("idle_timeout");
		int timeoutActionform  = (int)genSettings.get("idle_action");
		int endUserDisconnectform  = (int)genSettings.get("end_user_disconnect");
		
		// Performance values are saved only when the edition type is not -1 and isSAS is false. In
		// that case the four performance keys are required, and branch_office_id must hold a Long
		// for the long cast to succeed.
		int editionType = ToolsCommonUtil.getInstance().getRemoteAccessEditionType(loginId);
		if (editionType != -1 && !CustomerInfoUtil.isSAS()) {
			int compressionType = (int) genSettings.get("compression_type");
			int colorQuality = (int) genSettings.get("color_quality");
			long branchOfficeId = (long) genSettings.get("branch_office_id");
			String branchOfficeName = (String) genSettings.get("branch_office_name");

			// A value of -1 in any number, or an empty branch office name, skips the performance
			// save while the rest of the settings are still saved.
			if (compressionType != -1 && colorQuality != -1 && branchOfficeId != -1 && !branchOfficeName.equals("")) {
				savePerformanceSettings(compressionType, colorQuality, branchOfficeId, branchOfficeName, customerId, email);
			}
		}
		
		
			    // One Properties object, keyed by column name, carries every submitted value to
			    // all three update calls below and later to the action-log comparison.
			    prop.put("IS_MULTI_CONN_ENABLED",isMultiConnEnabledform);
			    prop.put("IS_MOUSE_POINTER",hideMousePntEnabledform);
			    prop.put("VIEWER_TYPE",viewerTypeform);
			    prop.put("SHOW_AGENT_WINDOW", showAgentWindowform);
			    prop.put("END_USER_DISCONNECT", endUserDisconnectform);
			    // When the key is absent or null, SHOW_QUICK_LAUNCH is left out of the Properties
			    // so that the update calls receive no value for it.
			    if (showQuickLaunch != null) {
			        prop.put("SHOW_QUICK_LAUNCH", showQuickLaunch);
			    }
			    
			    prop.put("IS_REASONBOX_ENABLED",isReasonBoxEnabledform);
			    prop.put("IS_DISABLE_WALLPAPER",disableRemoteWallpaperform);
			    prop.put("IS_DISABLE_AERO_THEME",disableRemoteAeroThemeform);
			    prop.put("IS_SHOW_BLANK_SCREEN",showBlankScreenform);
			    prop.put("IS_LOCK_KEYBOARD_MOUSE",lockKeyBoardMouseform);
			    prop.put("IS_CAPTURE_ALPHA_BLENDING",isAlphaBlendingform);
			    prop.put("IS_VIEW_ONLY_MODE",isViewOnlyModeform);
			    prop.put("IS_IDLE_SESSION_TIMEOUT",isIdleTimeoutform);
			    prop.put("IDLE_TIMEOUT",idleTimeoutform);
			    prop.put("TIMEOUT_ACTION",timeoutActionform);
			           
			    // The stored settings are copied into the action-log map before any update runs.
			    // The log step later compares these old values with the submitted ones, so moving
			    // this after the updates would make every comparison see no change.
			    HashMap rdsSettingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
				rdsActionLogHash.putAll(rdsSettingsHash);
				// The old idle-timeout flag is saved under IDLESES_SET_DB, or 0 when no
				// idle-session row exists. That way a first-time enable still counts as a change.
				Row row= RDSUtil.getInstance().getIdleSessionDetailRow(customerId);
				if (row != null) {
					rdsActionLogHash.put("IDLESES_SET_DB", row.get("IS_IDLE_SESSION_TIMEOUT"));
				} else {
					rdsActionLogHash.put("IDLESES_SET_DB", 0);
				}
			    // The customer-wide settings are written first, then the per-account viewer
			    // mapping, then the idle-session values.
			    RDSUtil.getInstance().updateRCSettings(customerId,prop);
			    RDSUtil.getInstance().updateRCSettingsTechMapping(customerId,accountId,prop);
			    RDSUtil.getInstance().updateRCIdleSessionSettings(customerId,prop);
				// updateMessg starts empty and nothing else sets it, so at this point it becomes
				// the localized success message.
				if (updateMessg.equals("")) {
					updateMessg = succesUpdate;
				}

				rdsActionLogHash.put("UPDATE_MESSAGE", updateMessg);
				rdsActionLogHash.put("USER_NAME", userName);
				rdsActionLogHash.put("CUSTOMER_ID", customerId);
				rdsActionLogHash.put("EMAIL_ADDRESS", email);
				// The log entry is written when the message equals the success text or the port
				// flag is set.
				if (updateMessg.equals(succesUpdate) || isRdsPortUpdated) {
					rdsSettingsActionLogEntry(prop, rdsActionLogHash);
				}
		
		return updateMessg;
	}
	
	/**
	 * Updates compression and color quality for one branch office of one customer and logs what
	 * changed. When no row matches both the customer and the branch office, nothing is inserted,
	 * no event is logged, and the final update runs on the empty DataObject. The last argument is
	 * passed to the event log as the user.
	 */
	public void savePerformanceSettings(Integer compressionType,Integer qualityType,Long remoteOfficeId,String remoteOfficeName,Long customerId, String userName) throws DataAccessException {
		final String sourceMethod = "RDSSettingsHandler::savePerformanceSettings - ";
		Criteria custCrit = new Criteria(Column.getColumn("RCPerformanceSettings", "CUSTOMER_ID"), customerId,
				QueryConstants.EQUAL);
		Criteria remCrit = new Criteria(Column.getColumn("RCPerformanceSettings", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
		Criteria crit = custCrit.and(remCrit);
		DataObject resultDO = SyMUtil.getPersistence().get("RCPerformanceSettings", crit);
		Long currentTime = System.currentTimeMillis();

		Object[] remarks;
		Row row = null;
		if (!resultDO.isEmpty()) {
			// Within the fetched result, the row is picked again by branch office alone; the
			// customer criterion was already applied by the query.
			row = resultDO.getRow("RCPerformanceSettings", remCrit);
			logger.log(Level.FINE, sourceMethod + "Row : " + row);

			Integer compressionDB = (Integer) row.get("COMPRESSION_TYPE");
			Integer colorQualityDB = (Integer) row.get("COLORQUALITY_TYPE");

			// The remarks are built from the stored values before the row is overwritten, because
			// they describe the difference between old and new.
			remarks = toGetRemarks(compressionDB, colorQualityDB, compressionType, qualityType, remoteOfficeName);

			row.set("COMPRESSION_TYPE", compressionType);
			row.set("COLORQUALITY_TYPE", qualityType);
			row.set("DB_UPDATED_TIME", currentTime);
			resultDO.updateRow(row);
			logger.log(Level.FINE, sourceMethod + "The Row of RCPerformanceSettings is modifed : " + row);
			// When neither value changed, both remarks are null and the event is still added with
			// null message and arguments.
			DCEventLogUtil.getInstance().addEventforRDS(402, userName, null, remarks[0] == null ? null : remarks[0].toString(), remarks[1], false, customerId);
		}
		SyMUtil.getPersistence().update(resultDO);
	}
	
	/**
	 * Returns a two-element array: a message key, and its arguments joined by "@@@". For example,
	 * with compression going from 1 to 0 and quality staying at 16, the result is the
	 * compr_remarks key and "Office@@@" plus the localized Fast text. When nothing changed, both
	 * elements are null. Any exception, such as a null Integer during unboxing, yields the error
	 * key and null arguments.
	 */
	private Object[] toGetRemarks(Integer compressionDB, Integer colorQualityDB, Integer compressionType, Integer qualityType, String branchOffName) {
		final String sourceMethod = "RDSSettingsHandler::toGetRemarks - ";
		Object[] remarksArr = new Object[2];
		try {

			// Every compression type other than 0 is labelled with the Best text.
			String compression = I18N.getMsg("desktopcentral.admin.rdsSettings.Best");
			String colorQuality = null;

			if (compressionType == 0) {
				compression = I18N.getMsg("desktopcentral.admin.rdsSettings.Fast");
			}

			// Only the quality values 4, 8, 16 and 24 get a label. Any other value leaves
			// colorQuality null, and that appears as the text "null" in the joined arguments.
			if (qualityType == 4) {
				colorQuality = I18N.getMsg("dc.common.LOW");
			} else if (qualityType == 8) {
				colorQuality = I18N.getMsg("dc.rc.rdsperfTran.medium");
			} else if (qualityType == 16) {
				colorQuality = I18N.getMsg("dc.rc.rdsperfTran.high");
			} else if (qualityType == 24) {
				colorQuality = I18N.getMsg("dc.rc.rdsperfTran.trueColor");
			}

			// When both values changed, the combined key is chosen; otherwise the single-change
			// keys are checked in order.
			if (!compressionDB.equals(compressionType) && !colorQualityDB.equals(qualityType)) {
				remarksArr[0] = "dc.rc.rdsperf.compression_remarks";
				remarksArr[1] = branchOffName + "@@@" + compression + "@@@" + colorQuality;
			} else if (!compressionDB.equals(compressionType)) {
				remarksArr[0] = "dc.rc.rdsperf.compr_remarks";
				remarksArr[1] = branchOffName + "@@@" + compression;
			} else if (!colorQualityDB.equals(qualityType)) {
				remarksArr[0] = "dc.rc.rdsperf.colorQual_remarks";
				remarksArr[1] = branchOffName + "@@@" + colorQuality;
			}
			return remarksArr;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, sourceMethod + "Exception while updating performance settings", ex);
			remarksArr[0] = "dc.tools.rds.ERROR_OCCURED";
			remarksArr[1] = null;
			return remarksArr;
		}

	}
	
	/**
	 * Compares four stored toggles in actionLogHash with the submitted values in prop and adds one
	 * event for each toggle that differs. It then optionally logs port changes and always ends
	 * with a general settings event. A missing key or a non-Integer value throws inside the try,
	 * and the remaining events, including the general one, are skipped and only logged as an
	 * error.
	 */
	private void rdsSettingsActionLogEntry(Properties prop, HashMap actionLogHash) {
		try {
			String userName = (String) actionLogHash.get("USER_NAME");
			String email = (String) actionLogHash.get("EMAIL_ADDRESS");
			String enabledSucc = I18N.getMsg("dc.tools.common.enabled_success", new String[] {userName});
			String disabledSucc = I18N.getMsg("dc.tools.common.disabled_success", new String[] {userName});
			String generalRDSSettings = "dc.tools.common.rds_settings";
			// Each message defaults to the enabled wording and is switched to the disabled wording
			// only when the new value is 0. Any non-zero value, such as 100 for the agent window,
			// is therefore logged as enabled.
			String idleSessionSettings = I18N.getMsg("dc.rc.rdsSettings.idleSession") + " " + enabledSucc;
			String quickLauchSettings = I18N.getMsg("dc.tools.rdsSettingsAction.Quick_Lauch_Tray") + " " + enabledSucc;
			String viewOnlySettings = I18N.getMsg("dc.rc.rdsSettings.view_only_Mode") + " " + enabledSucc;
			String mousePointerSettings = I18N.getMsg("dc.rc.rdsSettings.remote_cursor") + " " + enabledSucc;

			int agentWindow = (int) actionLogHash.get("SHOW_AGENT_WINDOW");
			int viewOnlyMode = (int) actionLogHash.get("IS_VIEW_ONLY_MODE");
			int mousePointer = (int) actionLogHash.get("IS_MOUSE_POINTER");
			int isSessionTimeout = (int) actionLogHash.get("IDLESES_SET_DB");
			int showAgentWindowForm = (int) prop.get("SHOW_AGENT_WINDOW");
			int isViewOnlyModeForm = (int) prop.get("IS_VIEW_ONLY_MODE");
			int hideMousePntEnabledForm = (int) prop.get("IS_MOUSE_POINTER");
			int isIdleTimeoutForm = (int) prop.get("IS_IDLE_SESSION_TIMEOUT");
			Long customerId = (Long) actionLogHash.get("CUSTOMER_ID");
			

			// A change in the agent-window value is reported with the Quick Launch tray message,
			// not a separate agent-window message.
			if (agentWindow != showAgentWindowForm) {
				if (showAgentWindowForm == 0) {
					quickLauchSettings = I18N.getMsg("dc.tools.rdsSettingsAction.Quick_Lauch_Tray") + " " + disabledSucc;
				}

				// These events pass the email address, not the user name, as the user argument.
				DCEventLogUtil.getInstance().addEvent(401, email, null, quickLauchSettings, null, false, customerId);
			}
			if (viewOnlyMode != isViewOnlyModeForm) {
				if (isViewOnlyModeForm == 0) {
					viewOnlySettings = I18N.getMsg("dc.rc.rdsSettings.view_only_Mode") + " " + disabledSucc;
				}

				DCEventLogUtil.getInstance().addEvent(401, email, null, viewOnlySettings, null, false, customerId);
			}
			if (mousePointer != hideMousePntEnabledForm) {
				if (hideMousePntEnabledForm == 0) {
					mousePointerSettings = I18N.getMsg("dc.rc.rdsSettings.remote_cursor") + " " + disabledSucc;
				}

				DCEventLogUtil.getInstance().addEvent(401, email, null, mousePointerSettings, null, false, customerId);
			}
			if (isSessionTimeout != isIdleTimeoutForm) {
				if (isIdleTimeoutForm == 0) {
					idleSessionSettings = I18N.getMsg("dc.rc.rdsSettings.idleSession") + " " + disabledSucc;
				}

				DCEventLogUtil.getInstance().addEvent(401, email, null, idleSessionSettings, null, false, customerId);
			}
			// Port changes are logged only when isSAS is false and the gateway check returns true.
			if(!CustomerInfoUtil.isSAS() && RDSUtil.getInstance().isMyComputerGatewayEnabled()){
				rdsPortSettingsActionLogEntry(prop,actionLogHash);
			}

			
			// The general entry passes the message key unlocalized and the user name as its
			// argument, unlike the toggle events above, which pass finished text.
			DCEventLogUtil.getInstance().addEvent(401, email, null, generalRDSSettings, userName, false, customerId);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in Action Logging event for RDS Settings - {0}", ex);
		}
	}
	
	/**
	 * Logs port and secure-connection changes. Old values come from the keys ending in DB in
	 * actionLogHash, and new values plus the IS_RDS_PORT_UPDATED boolean come from prop. When that
	 * flag is false, nothing is logged. A missing key or a value of another type throws inside the
	 * try, so no port event is written and only an error is logged.
	 */
	protected void rdsPortSettingsActionLogEntry(Properties prop, HashMap actionLogHash) {
		try {
			boolean gatewayPortChange = false;
			boolean wsPortChange = false;
			boolean modSecured = false;
			String portNumberChanged = "";
			String gatewayPort = "";
			String wsPort = "";
			String userName = (String) actionLogHash.get("USER_NAME");
			String enabledSucc = I18N.getMsg("dc.tools.common.enabled_success", new String[] { userName });
			String disabledSucc = I18N.getMsg("dc.tools.common.disabled_success", new String[] { userName });
			String secureConSettings = I18N.getMsg("dc.rc.rdsSettings.secure_connection");

			int gatewaySSLPortDB = (int) actionLogHash.get("GATEWAY_SSL_PORTDB");
			int gatewayNSSLPortDB = (int) actionLogHash.get("GATEWAY_NONSSL_PORTDB");
			int wsSSLPortDB = (int) actionLogHash.get("WS_SSL_PORTDB");
			int wsNSSLPortDB = (int) actionLogHash.get("WS_NONSSL_PORTDB");
			int useSSLDB = (int) actionLogHash.get("USE_SSL_DB");

			boolean isRdsPortUpdated = (boolean) prop.get("IS_RDS_PORT_UPDATED");
			
			// The SSL setting decides both the enabled or disabled wording and which port-group
			// label prefixes the gateway message.
			if (isRdsPortUpdated) {
				int useSSLForm = (int) prop.get("USE_SSL");
				if (useSSLForm == 1) {
					secureConSettings = secureConSettings + " " + enabledSucc;
					portNumberChanged = I18N.getMsg("dc.tools.rdsSettingsAction.SSL_ports");
				} else {
					secureConSettings = secureConSettings + " " + disabledSucc;
					portNumberChanged = I18N.getMsg("dc.tools.rdsSettingsAction.NonSSL_ports");
				}
				// A secure-connection event is logged only when the SSL setting actually differs
				// from the stored one, even though the wording was built above either way.
				if (useSSLForm != useSSLDB) {
					modSecured = true;
				}
			}

			if (isRdsPortUpdated) {
				int gatewaySSLPortForm = (int) prop.get("GATEWAY_SSL_PORT");
				int gatewayNSSLPortForm = (int) prop.get("GATEWAY_NONSSL_PORT");
				int wsSSLPortForm = (int) prop.get("WS_SSL_PORT");
				int wsNSSLPortForm = (int) prop.get("WS_NONSSL_PORT");
				// Ports checking
				if (gatewayNSSLPortDB != gatewayNSSLPortForm) {
					gatewayPortChange = true;
					gatewayPort = gatewayPort + " " + I18N.getMsg("dc.rc.rdsSettings.gateway_port", new String[] {}) + " "
							+ I18N.getMsg("dc.tools.common.modified_to", new String[] { String.valueOf(gatewayNSSLPortForm) });
				}
				if (gatewaySSLPortDB != gatewaySSLPortForm) {
					gatewayPortChange = true;
					gatewayPort = gatewayPort + " " + I18N.getMsg("dc.rc.rdsSettings.gateway_port", new String[] {}) + " "
							+ I18N.getMsg("dc.tools.common.modified_to", new String[] { String.valueOf(gatewaySSLPortForm) });
				}
				if (wsSSLPortDB != wsSSLPortForm) {
					wsPortChange = true;
					wsPort = wsPort + " " + I18N.getMsg("dc.rc.rdsSettings.html5_httpsPort", new String[] {}) + " "
							+ I18N.getMsg("dc.tools.common.modified_to", new String[] { String.valueOf(wsSSLPortForm) });
				}
				if (wsNSSLPortDB != wsNSSLPortForm) {
					wsPortChange = true;
					wsPort = wsPort + " " + I18N.getMsg("dc.rc.rdsSettings.html5_httpPort", new String[] {}) + " "
							+ I18N.getMsg("dc.tools.common.modified_to", new String[] { String.valueOf(wsNSSLPortForm) });
				}
			}
			

			if (gatewayPortChange && isRdsPortUpdated) {
				// The port events pass no customer id, unlike the events written in
				// rdsSettingsActionLogEntry.
				DCEventLogUtil.getInstance().addEvent(401, userName, null, String.valueOf(portNumberChanged + " " + gatewayPort), null, false);
			}

			if (wsPortChange && isRdsPortUpdated) {
				DCEventLogUtil.getInstance().addEvent(401, userName, null, wsPort, null, false);
			}

			if (modSecured && isRdsPortUpdated) {
				DCEventLogUtil.getInstance().addEvent(401, userName, null, secureConSettings, null, false);
			}

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in Action Logging event for RDS Port Settings", ex);
		}

	}
	
	/**
	 * Saves the screen-recording settings only for a user who manages all computers. Any other
	 * user gets a DCAPIException with UNAUTHORIZED, and nothing is written or logged. On success
	 * it logs an authentication change if there is one, updates the settings, adds a general event
	 * and returns the localized success message.
	 */
	public String saveScreenRecordingSettings(Map<String, Object> recSettings, Long customerId, String userName, Long loginID) throws Exception {
		String sourceMethod = "RDSSettingsHandler::saveScreenRecordingSettings";

		Integer isScrRecEnabled = (Integer)recSettings.get("is_screen_rec_enabled");
		Integer isAuthVideoDownload = (Integer)recSettings.get("is_auth_video_download");
		Integer codecType = (Integer)recSettings.get("codec_type");
		Integer framesPerSec = (Integer)recSettings.get("frames_per_sec");
		Integer colorQuality = (Integer)recSettings.get("color_quality");
		Integer recErrAction = (Integer)recSettings.get("rec_err_action");
		Integer recMaintainsSize = (Integer)recSettings.get("rec_maintains_size");
		Integer isNotifyUserEnabled = (Integer)recSettings.get("is_notify_user_enabled");
		String notifyMessage = (String)recSettings.get("notify_message");


		String returnMessage = I18N.getMsg("desktopcentral.admin.RDSPrmptSettingsAction.Saved_Changes_Successfully");
		
		Boolean isAllCompManagedUser = DCCoreUserHandler.isUserManagingAllComputers(loginID);
		if (isAllCompManagedUser) {
			String authSettings = I18N.getMsg("desktopcentral.admin.RDSPrmptSettingsAction.Auth_Enabled");
			
			logger.log(Level.FINE, sourceMethod + " --> isScrRecEnabledReq :" + isScrRecEnabled+" --> codecTypeReq :"+codecType+" --> framesPerSecReq :" + framesPerSec+ " --> recErrActionReq :" + recErrAction);
			logger.log(Level.FINE, sourceMethod + " --> recMaintainsSizeReq :" + recMaintainsSize);
			logger.log(Level.FINE, sourceMethod + " --> isNotifyUserEnabledReq :" + isNotifyUserEnabled+ " --> notifyMessageReq :" + notifyMessage);
			
			Properties prop = new Properties();
			
			prop.put("RECORDING_ENABLED", isScrRecEnabled);
			prop.put("IS_AUTHENTICATION_ENABLED", isAuthVideoDownload);
			prop.put("FRAMES_PER_SEC", framesPerSec);
			prop.put("COLOR_QUALITY", colorQuality);
			prop.put("CODEC_TYPE", codecType);
			prop.put("REC_ERR_ACTION", recErrAction);
			prop.put("REC_HIST_MAINTAIN_SIZE", recMaintainsSize);
			prop.put("NOTIFY_USER_ENABLED", isNotifyUserEnabled);
			prop.put("NOTIFY_MESSAGE", notifyMessage);
			
			// The stored authentication flag is read before the update so that the comparison sees
			// the old value. The event wording defaults to enabled and switches to disabled only
			// when the new value is 0.
			int isChangedAuthen = RDSUtil.getInstance().getAuthenticationSettings(customerId);
			if (isChangedAuthen != isAuthVideoDownload) {
				if (isAuthVideoDownload == 0) {
					authSettings = I18N.getMsg("desktopcentral.admin.RDSPrmptSettingsAction.Auth_Disabled");
				}
				DCEventLogUtil.getInstance().addEvent(401, userName, null, authSettings, null, false, customerId);
			}

			RDSUtil.getInstance().updateRCScrRecSettings(customerId, prop);
			String message = "dc.tools.rds.SCREEN_REC_SETTINGS_CHANGED";
			DCEventLogUtil.getInstance().addEvent(401, userName, null, message, null, false, customerId);
			return returnMessage;
		} else {
			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized", new String[]{});
		}
	}
	
	/**
	 * Writes the prompt settings straight to the customer's RCSettings row, creating the row when
	 * none exists. A null or empty map applies the defaults: prompt disabled, 30 as timeout and
	 * "NA" as message. The present keys are then cast to Integer or String, so wrong types throw
	 * ClassCastException.
	 */
	public String savePromptSettings(Map<String, Object> promptSettings, Long customerId, String userName) throws DataAccessException, Exception {
		String sourceMethod = "RDSSettingsHandler::savePromptSettings";

		// Default values
		int isPromptEnabled = 0;
		int promptTimeOut = 30;
		Integer isAlwaysPrompt = 0;
		Integer isPromptPermanent = 0;
		String promptMessage = "NA";

		if (promptSettings != null && !promptSettings.isEmpty()) {
			isPromptEnabled = (Integer) promptSettings.get("is_prompt_enabled");
			promptTimeOut = (Integer) promptSettings.get("timeout");
			promptMessage = (String) promptSettings.get("prompt_message");
			isAlwaysPrompt = (Integer) promptSettings.get("is_always_prompt");
			isPromptPermanent = (Integer) promptSettings.get("is_prompt_permanent");
		}

		logger.log(Level.FINE, sourceMethod + " -> isPromptEnabled :" + isPromptEnabled + ", TimeOut:" + promptTimeOut + ", PromptMessage:" + promptMessage + ", isAlwaysPrompt:" + isAlwaysPrompt + ", isPromptPermanent:" + isPromptPermanent);

		Criteria custCrit = new Criteria(new Column("RCSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);

		DataObject resultDO = SyMUtil.getPersistence().get("RCSettings", custCrit);

		// update records whether the row came from the database. It decides below between
		// updateRow and addRow on the same DataObject.
		Boolean update = Boolean.TRUE;
		Row row;
		if (!resultDO.isEmpty()) {
			row = resultDO.getRow("RCSettings");
			logger.log(Level.FINEST, sourceMethod + " --> row : " + row);
		} else {
			update = Boolean.FALSE;
			row = new Row("RCSettings");
			row.set("CUSTOMER_ID", customerId);
		}
		
		int isPromptPermanentDB = 0;
		int isPromptEnabledDB = 0;
		// When the stored permanent flag is 1, the prompt is forced on whatever was submitted. For
		// example, a stored permanent 1 with a request of 0 still saves IS_PROMPT_ENABLED as 1.
		// For a new row, both stored flags stay 0.
		if (!resultDO.isEmpty()) {
			isPromptEnabledDB = (int) row.get("IS_PROMPT_ENABLED");
			isPromptPermanentDB = (int) row.get("IS_PERMANENT_PROMPT");
			isPromptEnabled = (isPromptPermanentDB == 1) ? 1 : isPromptEnabled;
		}

		row.set("IS_PROMPT_ENABLED", isPromptEnabled);

		// Timeout, message and the always-prompt flag are written only when the prompt ends up
		// enabled, so disabling keeps the earlier stored values.
		if (isPromptEnabled == 1) {
			row.set("PROMPT_TIME_OUT", promptTimeOut);
			row.set("PROMPT_MESSAGE", promptMessage);
			row.set("IS_ALWAYS_PROMPT", isAlwaysPrompt);
			// Once IS_PERMANENT_PROMPT is stored as 1, this method never changes it.
			if (isPromptPermanentDB == 0) {
				row.set("IS_PERMANENT_PROMPT", isPromptPermanent);
			}
		}

		// For a new row the stored flag counts as 0, so saving an enabled prompt for the first
		// time logs the enabled event.
		if (isPromptEnabledDB != isPromptEnabled) {
			String promptMessg = "desktopcentral.webclient.tools.remotecontrol.enabled_prompt";
			if (isPromptEnabled == 0) {
				promptMessg = "desktopcentral.webclient.tools.remotecontrol.disabled_prompt";
			}

			DCEventLogUtil.getInstance().addEvent(401, userName, null, promptMessg, userName, false, customerId);
		}

		// A requested permanent prompt turns view-only mode off in the same row and adds its event
		// on every save that requests it, even when it was already permanent.
		if (isPromptPermanent == 1) {
			row.set("IS_VIEW_ONLY_MODE", 0);
			String permanentMessg = "dc.rc.rdsPrmptSettAction.enabled_userConfirm";
			DCEventLogUtil.getInstance().addEvent(401, userName, null, permanentMessg, userName, false, customerId);
		}
		if (update) {
			resultDO.updateRow(row);
			logger.log(Level.INFO, "PromptSettings has been successfully modified : " + row);
		} else {
			resultDO.addRow(row);
			logger.log(Level.INFO, "PromptSettings has been successfully added : " + row);
		}

		// The persistence update runs for both paths, and the success message is returned only
		// after it completes without throwing.
		SyMUtil.getPersistence().update(resultDO);
		String returnMessage = I18N.getMsg("desktopcentral.admin.RDSPrmptSettingsAction.Saved_Changes_Successfully");
		return returnMessage;	
	}
	
	
	/**
	 * Returns true only when the "HelpDesk" server settings exist, their IS_ENABLED value is true,
	 * and SolutionUtil reports the RDS integration mode. Missing settings give false, and any
	 * exception, including a null IS_ENABLED being unboxed, is logged and also gives false.
	 */
	public boolean isSdpRdsEnabled(){
		boolean isSdpEnabled = false;
		try{
			  	Properties props = SolutionUtil.getInstance().getServerSettings("HelpDesk");
				if(props != null){
					Boolean isEnabled = (Boolean)props.get("IS_ENABLED");
					if(isEnabled){
						isSdpEnabled = SolutionUtil.getInstance().isRDSIntegrationMode();
					}
				}
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception while fetching SDP RDS integration status", ex);
		}
		return isSdpEnabled;
	}
}
