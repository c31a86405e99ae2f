/*
 * Decides whether a user should see a feature notification and records that the user closed it.
 * The status check reads a global SD parameter and a per-user parameter. closeFeatureNotification
 * writes "true" into that per-user parameter, so afterwards the check for the same user and
 * parameter returns false.
 */
package com.me.dc.softwaredeployment.api.v1.util;

import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SDFeatureNotificationUtil {
	
	private static final Logger logger = Logger.getLogger("SWDeploymentLogger");

	public static boolean getNotificationStatusForParam(Long userId,String notificationClosedParam,String featureUpgradeParam) throws DCAPIException {
		boolean show = false;
		try {
			// A null feature parameter, or any value other than "true", leaves show false without
			// reading the user parameter.
			String showFeatureMsg = new SWPackageHandler().getFromSDParams(featureUpgradeParam);
			if(showFeatureMsg!=null && showFeatureMsg.equalsIgnoreCase("true")){
				String notificationDisplayedStatus = SyMUtil.getUserParameter(userId, notificationClosedParam);
				// Shows the message when the user parameter is unset or equals "false", ignoring
				// case; any other value hides it. Example: feature parameter "TRUE" with a null
				// user parameter gives true.
				show = ((notificationDisplayedStatus==null) || (notificationDisplayedStatus!=null && notificationDisplayedStatus.equalsIgnoreCase(Boolean.FALSE.toString())));
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while fetching the "+notificationClosedParam+" feature message status.", e);
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
		}
		return show;
	}
	
	public static void closeFeatureNotification(Long userId,String notificationCloseParam) throws DCAPIException {
		try {
			SyMUtil.updateUserParameter(userId,notificationCloseParam, Boolean.TRUE.toString());
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while updating "+notificationCloseParam+" feature message status." , e);
			throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
		}
	}
}
