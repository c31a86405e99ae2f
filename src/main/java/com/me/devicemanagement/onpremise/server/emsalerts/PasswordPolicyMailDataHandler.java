/*
 * Builds the mail properties for password policy alerts on top of the base recipient and product
 * values, choosing template values and failure-logging entries by the alert's eventCode. Three
 * codes are handled: the policy changed by an admin, and notices before and after password expiry;
 * any other code gets only the shared entries. Every result carries the change-password link,
 * quickSend false, the eventCode and a currentUserID.
 */
package com.me.devicemanagement.onpremise.server.emsalerts;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.alerts.AlertConstants;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class PasswordPolicyMailDataHandler extends MailAlertsDataListener {
    
    @Override
    public Properties constructAlertData(JSONObject alertJSON) throws Exception {
        try {
            Properties alertProps = super.constructAlertData(alertJSON);
            
            String baseURLStr = SyMUtil.getServerBaseUrlForMail();    
            alertProps.put("$change_password_link$", baseURLStr);
            // getLong throws when eventCode is missing; the catch below logs it at SEVERE and
            // rethrows, so the caller sees every failure.
            Long alertConstant = alertJSON.getLong("eventCode");
            
            if(alertConstant.equals(DCUserConstants.UserAlertConstant.PASSWORD_POLICY_CHANGED_BY_ADMIN)) {
                // This branch needs a User instance under userModel; any other value fails the
                // cast.
                User user = (User) alertJSON.get("userModel");
                String adminEmail = user.getEmail();
                // An address such as x@y is shown as (x@y); an empty one stays empty, so the
                // template shows no brackets.
                adminEmail = adminEmail.isEmpty() ? "" : "("+ adminEmail +")";
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.password_policy_admin_title", new Object[] { ProductUrlLoader.getInstance().getValue("productname") }));
                alertProps.put("$admin_name$", user.getName());
                alertProps.put("$admin_email$", adminEmail);
                alertProps.put("$user_name$", alertJSON.getString("loginName"));
                // Because currentUserID is taken from the admin's model here, the fallback below
                // leaves it in place.
                alertProps.put("currentUserID", user.getUserID());
                // The validation and execution entries use the key names that validateAndLog and
                // postAlertHandling look up; this code logs to the event log with code 728 and the
                // admin as loginName.
                alertProps.put("validationError", 728);
                alertProps.put("validationRemark", "ems.user.security.pwd_policy_updated_mail_invalid");
                alertProps.put("validationArgument", alertJSON.getString("loginName"));
                alertProps.put("loginName", user.getName());
                alertProps.put("alertErrorType", "alertActionLog");
                alertProps.put("executionError", 728);
                alertProps.put("executionRemark", "ems.user.security.pwd_policy_updated_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
            } else if(alertConstant.equals(DCUserConstants.UserAlertConstant.NOTIFY_BEFORE_PASSWORD_EXPIRY)) {
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.password_before_expiry_title", new Object[] { ProductUrlLoader.getInstance().getValue("productname") }));
                alertProps.put("$user_name$", alertJSON.getString("loginName"));
                // Expiry days are the fixed DEFAULT_PWD_EXPIRY_IN_DAYS constant for every user.
                alertProps.put("$password_expiry$", DCUserConstants.PasswordPolicy.DEFAULT_PWD_EXPIRY_IN_DAYS);
                alertProps.put("validationError", AlertConstants.PASSWORD_EXPIRED_MAIL_FAILED_ALERT);
                alertProps.put("validationRemark", "ems.user.security.acc_pwd_expiry_mail_invalid");
                alertProps.put("validationArgument", alertJSON.getString("loginName"));
                // Both expiry notices report failures to the alerts list under
                // PASSWORD_EXPIRED_MAIL_FAILED_ALERT and set no loginName.
                alertProps.put("alertErrorType", "alertErrorAlerts");
                alertProps.put("executionError", AlertConstants.PASSWORD_EXPIRED_MAIL_FAILED_ALERT);
                alertProps.put("executionRemark", "ems.user.security.acc_pwd_reset_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
            } else if(alertConstant.equals(DCUserConstants.UserAlertConstant.NOTIFY_AFTER_PASSWORD_EXPIRY)) {
                alertProps.put("$user_name$", alertJSON.getString("loginName"));
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.password_after_expiry_title", new Object[] { ProductUrlLoader.getInstance().getValue("productname") }));
                alertProps.put("validationError", AlertConstants.PASSWORD_EXPIRED_MAIL_FAILED_ALERT);
                alertProps.put("validationRemark", "ems.user.security.acc_pwd_expiry_mail_invalid");
                alertProps.put("validationArgument", alertJSON.getString("loginName"));
                alertProps.put("alertErrorType", "alertErrorAlerts");
                alertProps.put("executionError", AlertConstants.PASSWORD_EXPIRED_MAIL_FAILED_ALERT);
                alertProps.put("executionRemark", "ems.user.security.acc_pwd_reset_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
            }
            // Set after the branches, so every code is sent with quickSend false rather than the
            // default of true in sendAlerts.
            alertProps.put("quickSend",  false);
            alertProps.put("eventCode", alertConstant);
            // Fills currentUserID only when no branch set it; an alert JSON without currentUserID
            // gives -1.
            if(!alertProps.containsKey("currentUserID")){
    			alertProps.put("currentUserID", alertJSON.optLong("currentUserID", -1L));
    		}
            return alertProps;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while constructing password policy mail properties", e);
            throw e;
        }
    }
}
