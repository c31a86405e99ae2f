/*
 * Builds the mail properties for password reset and change alerts, adding to the base recipient
 * and product values the template entries that the alert's eventCode calls for. A reset link is
 * built from the server base URL and the token. The user name comes from loginName or, when that
 * is blank, from a lookup by userID. Five branches cover six codes, an unmatched code gets only
 * the shared entries, and every result carries eventCode and currentUserID from the alert JSON.
 */
package com.me.devicemanagement.onpremise.server.emsalerts;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class ResetPasswordMailDataHandler extends MailAlertsDataListener {

    @Override
    public Properties constructAlertData(JSONObject alertJSON) throws Exception {

        try {
            Properties alertProps = super.constructAlertData(alertJSON);
            // A missing token gives an empty string, which leaves resetPasswordLink empty.
            String token = alertJSON.optString("resetPasswordLink");
                        
            String baseURLStr = SyMUtil.getServerBaseUrlForMail();
            alertProps.put("$password_reset$", I18N.getMsg("ems.admin.alerts.password_reset", new Object[] {}));
            
            // optLong yields 0 when eventCode is missing, instead of throwing.
            Long eventCode = alertJSON.optLong("eventCode");
            String resetPasswordLink = "";
            if (token.length() > 0) {
                // With base URL B and token T the link is
                // B/client#/login/reset-password?userToken=T.
                resetPasswordLink = new StringBuilder(baseURLStr).append("/client#/login/reset-password?userToken=").append(token).toString();
            }
            String userName = null;
            String domainName = null;
            // An empty or missing loginName needs a userID, since getLong throws without one; the
            // catch logs and rethrows.
            userName = (alertJSON.optString("loginName").isEmpty() ? DMUserHandler.getUserNameFromUserID(Long.valueOf(alertJSON.getLong("userID"))) : alertJSON.getString("loginName"));
            // Account reset and reset-on-expiry share the link, its expiry from linkExpiry
            // (required here) and the user name.
            if (Arrays.asList(DCUserConstants.UserAlertConstant.USER_ACCOUNT_PASSWORD_RESET, DCUserConstants.UserAlertConstant.RESET_PASSWORD_ON_EXPIRY).contains(eventCode)) {
                alertProps.put("$reset_password_link$", resetPasswordLink);
                alertProps.put("$link_expiry_time$", alertJSON.getLong("linkExpiry"));
                alertProps.put("$user_name$", userName);
            } else if (eventCode.equals(DCUserConstants.UserAlertConstant.THIRD_PARTY_RESET_PASSWORD)) {
                alertProps.put("$user_name$", userName);
            } else if (eventCode.equals(DCUserConstants.UserAlertConstant.CHANGE_PASSWORD_FOR_TECH)) {
                // adminEmail is required here; a non-empty value is wrapped in parentheses, so x@y
                // becomes (x@y).
                String adminEmail = alertJSON.getString("adminEmail");
                adminEmail = adminEmail.isEmpty() ? "" : "("+ adminEmail +")";
                alertProps.put("$admin_email$", adminEmail);
                alertProps.put("$reset_password_link$", resetPasswordLink);
                alertProps.put("$link_expiry_time$", alertJSON.getLong("linkExpiry"));
                alertProps.put("$user_name$", userName);
                alertProps.put("$change_password$", I18N.getMsg("ems.admin.alerts.change_password", new Object[] {}));
                alertProps.put("$account$", I18N.getMsg("ems.admin.alerts.account", new Object[] {}));
            } 
            else  if(eventCode.equals(DCUserConstants.UserAlertConstant.PASSWORD_RESET_NOTIFY_TECH)) {
                alertProps.put("$user_name$", userName);
                domainName = alertJSON.optString("DomainName");
                
                // A blank domain or a lone dash falls back to the localized local-authentication
                // label.
                domainName = (domainName == null || domainName.isEmpty() || domainName.equalsIgnoreCase("-")) ? I18N.getMsg("dc.common.LOCAL_AUTHENTICATION", new Object[] {}) : domainName;
                alertProps.put("$domain_name$", domainName);
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.password_change_tech_title", new Object[] { ProductUrlLoader.getInstance().getValue("productname")}));
                // Failures are logged to the event log with code 725 for both validation and
                // execution.
                alertProps.put("validationError", 725);
                alertProps.put("validationRemark", "ems.user.security.invalid_attempts_mail_invalid");
                alertProps.put("validationArgument", userName);
                alertProps.put("loginName", userName);
                alertProps.put("alertErrorType", "alertActionLog");
                alertProps.put("executionError", 725);
                alertProps.put("executionRemark", "ems.user.security.invalid_attempts_smtp_fail");
                alertProps.put("executionArgument", userName);
            } 
            else if(eventCode.equals(DCUserConstants.UserAlertConstant.PASSWORD_RESET_NOTIFY_ADMIN)) {
                // The greeting uses the localized admin label, while the technician's name goes to
                // $tech_user_name$.
                alertProps.put("$user_name$", I18N.getMsg("dc.admin.common.ADMIN", new Object[] {}));
                alertProps.put("$tech_user_name$", userName);
                
                domainName = alertJSON.optString("DomainName");
                domainName = (domainName == null || domainName.isEmpty() || domainName.equalsIgnoreCase("-")) ? I18N.getMsg("dc.common.LOCAL_AUTHENTICATION", new Object[] {}) : domainName;
                alertProps.put("$domain_name$", domainName);
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.password_change_admin_title", new Object[] { ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("loginName", userName);
                // This code sets only execution entries and no validation ones, and it is the only
                // one here with quickSend false, so other codes fall back to the default of true
                // in sendAlerts.
                alertProps.put("alertErrorType", "alertActionLog");
                alertProps.put("executionError", 725);
                alertProps.put("executionRemark", "ems.user.security.acc_pwd_reset_smtp_fail");
                alertProps.put("executionArgument", userName);
                alertProps.put("quickSend",  false);
            }
            alertProps.put("eventCode", eventCode);
            // Unlike the password policy handler, this always overwrites currentUserID, with -1
            // when the alert JSON lacks it.
            alertProps.put("currentUserID", alertJSON.optLong("currentUserID", -1L));
            return alertProps;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while constructing reset password mail properties", e);
            throw e;
        }
    }
}
