/*
 * Implements the RAP add-on operations behind the add-on endpoints, mostly by reading and writing
 * parameters through SyMUtil and RAPAddonUtil. getAddonStatus feeds isShowRAPAddonDialog. That
 * method shows the promotion only when the add-on is applicable, demo mode is off, no expiry date
 * is stored and the user has not opted out, and it removes the banner scheduler once the promotion
 * is shown. updatePromotionStatus stores a per-user skip time or never-show choice, and it counts
 * never-show users against the number of admins. Most methods catch exceptions, log them and
 * return the map built so far, so callers get an empty or partial map instead of an error.
 */
package com.me.dcop.tools.common.api.v1.service;

import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.addons.RAPAddonHandler;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RAPAddonService {
	
	private static String sourceClass = RAPAddonService.class.getSimpleName();
	/**
	 * One helper shared by all instances of this service.
	 */
	private static final RAPAddonUtil RAP_ADDON_UTIL = new RAPAddonUtil();
	private static Logger logger = Logger.getLogger("RAPAddonLogger");;


	public Map getRAPAddOnDetails(Long technicianID) {
		String methodName = "getRAPAddOnDetails";
		Map<String, Object> addonDetailsMap = new HashMap<String, Object>();
		try {
			// If the helper throws, the empty map created above is what gets returned.
			addonDetailsMap = RAP_ADDON_UTIL.getAddondetails(technicianID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred in Class : {0} ::  Method : {1}.  Exception is :: {2}", new Object[] {sourceClass, methodName, e});
		}
		return addonDetailsMap;

	}

	public Map isShowRAPAddonDialog(Long userID) {
		String methodName = "isShowRAPAddonDialog";
		Boolean isShowRAPAddonDialog = false;
		Map<String, Object> addonDialogMap = new HashMap<String, Object>();
		try {
			// If getAddonStatus caught an error, its map lacks RAP_ADD_ON_HANDLED and the check
			// below throws into the catch. This method then returns an empty map without the
			// isShowRAPDialog key.
			Map RAPAddonStatus = getAddonStatus();
			// All four must hold: demo mode is off, the status is APPLICABLE, no
			// RAPaddonExpiryDate is stored, and the user's never-show flag is absent or anything
			// but "true" in any case.
			if (!ApiFactoryProvider.getDemoUtilAPI().isDemoMode() && RAPAddonStatus.get("RAP_ADD_ON_HANDLED").equals("APPLICABLE") && SyMUtil.getSyMParameterFromDB("RAPaddonExpiryDate")==null && (SyMUtil.getUserParameter(userID, "RAPAddOnBannerNeverShowAgain") == null || !(SyMUtil.getUserParameter(userID, "RAPAddOnBannerNeverShowAgain").equalsIgnoreCase("true")))) {
				// The user must also be outside the remind-me-later window, and the scheduled time
				// must have been reached.
				if (!RAP_ADDON_UTIL.withinRemindMeLaterTime(userID) && RAP_ADDON_UTIL.isScheduledTime()) {
					isShowRAPAddonDialog = true;
					// The task ID is looked up by the scheduler name RAPAddOnPromotionBanner
					// before that scheduler is removed, and the task's schedule is removed first.
					SchedulerInfo.getInstance().removeScheduleForTask(ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("RAPAddOnPromotionBanner"));
					ApiFactoryProvider.getSchedulerAPI().removeScheduler("RAPAddOnPromotionBanner");
					logger.log(Level.INFO, "{0}:{1} -> RAP Addon promotion banner scheduler is successfully executed and removed", new Object[] {sourceClass, methodName});
					
					// Records in usage tracking and in the security log that the banner was shown.
					METrackParamManager
					.addOrUpdateMETrackParams("RAP_ADDON_PROMOTION_SHOWN", "true");
					SecurityOneLineLogger.log("Tools_Management", "RAP Addon", "RAP Addon promotion banner is shown", Level.INFO);

			}
			}
			addonDialogMap.put("isShowRAPDialog", isShowRAPAddonDialog);
			logger.log(Level.INFO, "{0}:{1}-> isShowRAPAddonDialog : {2}", new Object[] {sourceClass, methodName, isShowRAPAddonDialog});
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred in Class : {0} ::  Method : {1}.  Exception is :: {2}", new Object[] {sourceClass, methodName, e});
		}
		return addonDialogMap;

	}

	public Map updatePromotionStatus(Long userID, String action) {
		Map response = new HashMap();
		String methodName = "updatePromotionStatus";
		try {

			if (action.equalsIgnoreCase("Skip")) {
				// The skip time is stored as the Date.toString() text of the current time, and the
				// same text is returned as SkippedTime.
				String skippedTime = String.valueOf(Calendar.getInstance().getTime());
				SyMUtil.updateUserParameter(userID, "RAPAddOnBannerSkippedTime", skippedTime);
				logger.log(Level.INFO, "{0}:{1}-> RAP Addon promotion banner is skipped{2}, userID:{3}", new Object[] {sourceClass, methodName, skippedTime, userID});
				response.put("SkippedTime", skippedTime);

			} else {
				SyMUtil.updateUserParameter(userID, "RAPAddOnBannerNeverShowAgain", "true");
				logger.log(Level.INFO, "{0}:{1}-> Never show RAP Addon promotion again : userID{2}", new Object[] {sourceClass, methodName, userID});
				response.put("neverShowPromotion", "true");

				// Counts users who chose never show again; the stored value is read as a number,
				// raised by one and written back.
				int addonSkippedUserCount = Integer.parseInt(SyMUtil.getSyMParameterFromDB("RAP_Addon_Skipped_User_Count"));
				addonSkippedUserCount += 1;
				SyMUtil.updateSyMParameter("RAP_Addon_Skipped_User_Count", String.valueOf(addonSkippedUserCount));
				int adminCount = DMUserHandler.getAdminRoleUserIds().size();
				// Equality, not greater-or-equal: with 3 admins, RAP_ADDON_SKIPPED is set only on
				// the third increment, not after the count passes the admin count.
				if (adminCount == addonSkippedUserCount) {
					METrackParamManager.addOrUpdateMETrackParams("RAP_ADDON_SKIPPED", "true");
				}

			}
		} catch (SyMException e) {
			logger.log(Level.SEVERE, "Exception occurred in Class : {0} ::  Method : {1}.  Exception is :: {2}", new Object[] {sourceClass, methodName, e});
		}
		return response;
	}

	/**
	 * Writes the technician parameter and echoes it back as a one-entry map. There is no catch
	 * here, so errors from ToolsCommonUtil reach the caller.
	 */
	public Map setToolsTechParam(Long technicianID, String paramName, String paramValue) {
		Map response = new HashMap();
		ToolsCommonUtil.getInstance().setToolsTechParam(technicianID, paramName, paramValue);
		response.put(paramName, paramValue);
		return response;
	}
	public Map updateAddonSettings(Map addonSettingsMap) {
		Map resMap = new HashMap();
		String methodName = "updateAddonSettings";
		try {
			// addonStatus must arrive as a numeric string; the parsed int is passed to every
			// handler step below.
			int addOnStatus = Integer.parseInt((String)addonSettingsMap.get("addonStatus"));
			String addOnHandled =  RAP_ADDON_UTIL.getRAPAddonApplicableStatus();
			// Changes run only when the add-on is applicable and not expired. Otherwise the reply
			// gives the reason, checked in this order: addonNextApplicable, then addonExpired,
			// else addonNotApplicable.
			if(RAP_ADDON_UTIL.isRAPAddonApplicable() && !RAP_ADDON_UTIL.isRAPAddonExpired()) {
				JSONObject jsonObject = new JSONObject();
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				jsonObject.put("customer_id", customerId);
				jsonObject.put("license_handling", false);
				AddOnsApplicationHandler handler = new RAPAddonHandler();
				// Pre-handling runs before post-handling. If post-handling fails, post then pre
				// are reverted; if pre-handling fails, only pre is reverted. Either case reports
				// failure.
				boolean preHandling =  handler.addOnPreHandlingForCustomer(addOnStatus, jsonObject);
				if (preHandling) {
					boolean postHandling =  handler.addOnPostHandlingForCustomer(addOnStatus, jsonObject);
					if (postHandling) {
						resMap.put("updateStatus", "success");

					} else {
						handler.addOnPostHandlingRevert(addOnStatus, jsonObject);
						handler.addOnPreHandlingRevert(addOnStatus, jsonObject);
						resMap.put("updateStatus", "failure");

					}			
				} else {
					handler.addOnPreHandlingRevert(addOnStatus, jsonObject);
					resMap.put("updateStatus", "failure");

				}
			} else {
				if (addOnHandled.equals("NEXT_APPLICABLE")) {
					resMap.put("updateStatus", "addonNextApplicable");
				} else if(RAP_ADDON_UTIL.isRAPAddonExpired()) {
					resMap.put("updateStatus", "addonExpired");
				} else {
					resMap.put("updateStatus", "addonNotApplicable");
				}
				
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred in Class : {0} ::  Method : {1}.  Exception is :: {2}", new Object[] {sourceClass, methodName, e});
		}
		return resMap;
	}
	
	public Map getAddonStatus() {
		Map resMap = new HashMap();
		String methodName = "getAddonStatus";
		try {
			// The license type and enabled flag are added only for APPLICABLE, so callers must
			// check RAP_ADD_ON_HANDLED before reading them.
			resMap.put("RAP_ADD_ON_HANDLED", RAP_ADDON_UTIL.getRAPAddonApplicableStatus());
			if (resMap.get("RAP_ADD_ON_HANDLED").equals("APPLICABLE")) {
				resMap.put("RAPAddonLicenseType",RAP_ADDON_UTIL.getRAPAddonLicense());
				resMap.put("isRAPAddonEnabled",RAP_ADDON_UTIL.getAddonStatus());
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred in Class : {0} ::  Method : {1}.  Exception is :: {2}", new Object[] {sourceClass, methodName, e});
		}
		return resMap;
	}




}
