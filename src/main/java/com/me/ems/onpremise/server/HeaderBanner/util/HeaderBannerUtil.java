/*
 * Picks one header banner for a user by checking sources in priority order: maintenance warning,
 * silent update alert, default admin password alert, and finally the product-specific banner. Each
 * source returns a map keyed by isAlertMsgRequired, and the first map whose flag is true is
 * returned as is. The maintenance map is changed in place, so its removeCloseOption entry becomes
 * showCloseOption before it leaves.
 */
package com.me.ems.onpremise.server.HeaderBanner.util;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.maintenance.core.MaintenanceUtil;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.server.silentupdate.util.SilentUpdateUtil;
import com.me.ems.onpremise.uac.core.UserManagementUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HeaderBannerUtil {

    private static final Logger logger = Logger.getLogger(HeaderBannerUtil.class.getName());
    public static final String IS_ALERT_MSG_REQUIRED = "isAlertMsgRequired";
    public static final String SHOW_CLOSE_OPTION = "showCloseOption";
    public static final String ALERT_MSG_CONTENT = "alertMsgContent";

    public static final String IS_MAINTENANCE_MESSAGE = "isMaintenanceMessage";

    public static Map<String, Object> getBannerDetails(User user) throws Exception{

        // This call sits outside the try, so its failures propagate without this method's SEVERE
        // log entry. A null result skips straight to the silent update check.
        Map<String, Object> maintenanceOp = MaintenanceUtil.showWarningMessage(user.getUserID());

        try {
            if(maintenanceOp != null) {
                // Unboxing requires the maintenance map to carry both isAlertMsgRequired and
                // removeCloseOption whenever it is non-null.
                boolean isAlertMessageRequiredForMaintenance = (Boolean)maintenanceOp.get(IS_ALERT_MSG_REQUIRED);

                boolean showCloseOption = isAlertMessageRequiredForMaintenance 
                        && !(Boolean)maintenanceOp.get("removeCloseOption");
                maintenanceOp.remove("removeCloseOption");
                maintenanceOp.put(SHOW_CLOSE_OPTION,
                        showCloseOption);
                // A maintenance alert that cannot be closed wins outright. For example,
                // isAlertMsgRequired=true and removeCloseOption=true give showCloseOption=false,
                // and the maintenance map is returned without consulting silent update.
                if(isAlertMessageRequiredForMaintenance && !showCloseOption) {
                    return maintenanceOp;
                } else if(isAlertMessageRequiredForMaintenance) {
                    Map<String, Object> silentUpdateOp = SilentUpdateUtil.getSilentUpdateAlertDetail(user.isAdminUser());
                    logger.info("sp update = " + silentUpdateOp);
                    if((Boolean) silentUpdateOp.get("isAlertMsgRequired")) {
                        return silentUpdateOp;
                    } else {
                        return maintenanceOp;
                    }
                }
            }

            Map<String, Object> silentUpdateAlert = SilentUpdateUtil.getSilentUpdateAlertDetail(user.isAdminUser());
            if (((Boolean) silentUpdateAlert.getOrDefault("isAlertMsgRequired", false))) {
                return silentUpdateAlert;
            }
            // This check is reached only when neither maintenance nor silent update produced a
            // banner. An empty map from the helper means no alert, which getOrDefault reads as
            // false.
            Map<String, Object> defaultPassChangeAlert = getDefaultAdminCredentialAlertDetail(user.getLoginID());
            if (((Boolean) defaultPassChangeAlert.getOrDefault("isAlertMsgRequired", false))) {
                return defaultPassChangeAlert;
            }
            // The product implementation decides the final fallback, including what is returned
            // when nothing needs showing.
            return ApiFactoryProvider.getProductHeaderBannerServiceAPI().getProductSpecificHeaderBannerDetail(user);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception in getMaintenanceWindowAlertDetail() : ", exception);
            throw exception;
        }
    }

    /**
     * Builds the change-default-password banner only for a trial licence with at most 10
     * evaluation days left. For example, 10 days qualifies and 11 does not. The banner also
     * requires that the caller is the default admin login and that this login still needs a
     * password change; in every other case the map stays empty. The banner is marked as a
     * maintenance-style message and can be closed.
     */
    private static Map<String, Object> getDefaultAdminCredentialAlertDetail(Long loginID) throws Exception {
        Map<String, Object> messageDetails = new HashMap<>();
        try {
                boolean isTrialLicense = LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("T");
                long noOfDaysRemaining = LicenseProvider.getInstance().getEvaluationDays();
                if (isTrialLicense && noOfDaysRemaining <= 10) {
                    Long defaultAdminLoginID = DBUtil.getUVHValue("AaaLogin:login_id:0");
                    boolean isPasswordChangeRequired = new UserManagementUtil().getPwdChangeRequiredStatus(defaultAdminLoginID);
                    logger.info("Default Creds SF 22: Default user is in trial, isPasswordChangeRequired: " + isPasswordChangeRequired);
                    if (loginID.equals(defaultAdminLoginID) && isPasswordChangeRequired) {
                        String message = I18N.getMsg("dc.user.change_default_pwd_banner", new Object[0]);
                        messageDetails.put(IS_ALERT_MSG_REQUIRED, true);
                        messageDetails.put(ALERT_MSG_CONTENT, message);
                        messageDetails.put(IS_MAINTENANCE_MESSAGE, true);
                        messageDetails.put("removeCloseOption", false);
                        logger.info("Default Creds SF 22: Showing message: "+message);
                    }
                }
                return messageDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"DCreds SF 22: Exception while trying to display banner: ",e);
            throw e;

        }
    }
}
