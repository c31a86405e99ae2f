/*
 * Turns a user account-policy event, given as a JSON object, into the Properties for an alert
 * mail. constructAlertData starts from the properties the parent listener builds and adds the mail
 * base URL. It then picks one branch by the numeric eventCode and fills values for that recipient.
 * Keys wrapped in dollar signs carry mail text, while the validation*, execution* and
 * alertErrorType keys carry error codes, i18n remark keys and the login name for failure
 * reporting. Every path ends by recording eventCode and currentUserID, and any exception is logged
 * and rethrown unchanged.
 */
package com.me.devicemanagement.onpremise.server.emsalerts;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.alerts.AlertConstants;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Covers inactivity warnings and suspensions, invalid-attempt lockouts and suspensions, and the
 * two user-notification codes. An event code that matches no branch still returns a property set,
 * only without the branch-specific keys.
 */
public class UserAccountPolicyMailDataHandler extends MailAlertsDataListener {
    /**
     * Needs eventCode as a long, and each branch needs loginName plus its own integer fields. The
     * org.json get* methods throw when a key is missing or has the wrong type, and the catch below
     * logs that exception and rethrows it.
     */
    @Override
    public Properties constructAlertData(final JSONObject alertJSON) throws Exception {
        try {
            final Properties alertProps = super.constructAlertData(alertJSON);
            final String baseURLStr = SyMUtil.getServerBaseUrlForMail();
            // Read before any branch so that a missing or non-numeric eventCode fails early. It is
            // kept boxed, so the branches compare with equals.
            final Long ALERT_TYPE = alertJSON.getLong("eventCode");
            // Every event, matched or not, gets the server base URL as the account access link.
            alertProps.put("$access_account_link$", baseURLStr);

            // Each branch that uses a domain assigns this first, so null is never put into the
            // properties.
            String domainName=null;
            // Mail to the technician about coming inactivity. The recipient is the login name
            // itself, and both the validation and execution failure details name that login.
            if (ALERT_TYPE.equals(DCUserConstants.UserAlertConstant.ACCOUNT_WILL_BE_SUSPENDED_ON_INACTIVITY)) {
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_inactive_tech_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$user_name$", alertJSON.getString("loginName"));
                // This branch reads linkExpiryInDays, while the two user-notification branches
                // further down read linkExpiry. The JSON producer must use the key that matches
                // the event code.
                alertProps.put("$link_expiry_time$", alertJSON.getInt("linkExpiryInDays"));
                alertProps.put("$inactive_time$", alertJSON.getInt("inactiveDays"));
                alertProps.put("validationError", AlertConstants.ACCOUNT_SUSPEND_MAIL_FAILED_ALERT);
                alertProps.put("validationRemark", "ems.user.security.acc_inactive_mail_invalid");
                alertProps.put("validationArgument", alertJSON.getString("loginName"));
                alertProps.put("alertErrorType", "alertErrorAlerts");
                alertProps.put("executionError", AlertConstants.ACCOUNT_SUSPEND_MAIL_FAILED_ALERT);
                alertProps.put("executionRemark", "ems.user.security.acc_inactive_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
            } else if(ALERT_TYPE.equals(DCUserConstants.UserAlertConstant.ACCOUNT_SUSPENDED_ON_INACTIVITY)) {

                // Admin-addressed branches greet a localized admin label and put the affected
                // account in $tech_user_name$ instead.
                alertProps.put("$user_name$", I18N.getMsg("dc.admin.common.ADMIN"));
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_inactive_admin_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$tech_user_name$", alertJSON.getString("loginName"));
                // optString returns an empty string, not null, for a missing key. The check below
                // turns a missing, empty or "-" (any case) domain into the localized
                // local-authentication label. For example, DomainName "-" yields that label, while
                // "CORP" passes through as is.
                domainName = alertJSON.optString("DomainName");
                if(domainName == null || domainName.isEmpty() || domainName.equalsIgnoreCase("-")) {
                    domainName = I18N.getMsg("dc.common.LOCAL_AUTHENTICATION");
                }
                alertProps.put("$domain_name$", domainName);
                alertProps.put("$link_expiry_time$", alertJSON.getInt("linkExpiryInDays"));
                // This branch sets only execution failure details, with no validation keys.
                alertProps.put("alertErrorType", "alertErrorAlerts");
                alertProps.put("executionError", AlertConstants.ACCOUNT_SUSPEND_MAIL_FAILED_ALERT);
                alertProps.put("executionRemark", "ems.user.security.acc_inactive_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));

            } else if (ALERT_TYPE.equals(DCUserConstants.UserAlertConstant.ACCOUNT_LOCKED_BY_INVALID_ATTEMPTS_NOTIFY_TECH)) {
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_locked_tech_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$user_name$", alertJSON.getString("loginName"));
                // lockoutDuration must be present as an int, or getInt throws.
                alertProps.put("$lockout_duration$", alertJSON.getInt("lockoutDuration"));
                alertProps.put("validationError", AlertConstants.INVALID_ATTEMPTS_MAIL_FAILED_ALERT);
                alertProps.put("validationRemark", "ems.user.security.acc_pwd_reset_mail_invalid");
                alertProps.put("validationArgument", alertJSON.getString("loginName"));
                alertProps.put("alertErrorType", "alertErrorAlerts");
                alertProps.put("executionError", AlertConstants.INVALID_ATTEMPTS_MAIL_FAILED_ALERT);
                alertProps.put("executionRemark", "ems.user.security.acc_pwd_reset_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
            } else if (ALERT_TYPE.equals(DCUserConstants.UserAlertConstant.ACCOUNT_LOCKED_BY_INVALID_ATTEMPTS_NOTIFY_ADMIN)) {
                alertProps.put("$user_name$", I18N.getMsg("dc.admin.common.ADMIN"));
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_locked_admin_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$tech_user_name$", alertJSON.getString("loginName"));
                domainName = alertJSON.optString("DomainName");
                if(domainName == null || domainName.isEmpty() ||  domainName.equalsIgnoreCase("-")) {
                    domainName = I18N.getMsg("dc.common.LOCAL_AUTHENTICATION");
                }
                alertProps.put("$domain_name$", domainName);
                alertProps.put("$lockout_duration$", alertJSON.getInt("lockoutDuration"));
                alertProps.put("alertErrorType", "alertErrorAlerts");
                alertProps.put("executionError", AlertConstants.INVALID_ATTEMPTS_MAIL_FAILED_ALERT);
                alertProps.put("executionRemark", "ems.user.security.invalid_attempts_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
                // quickSend is forced to false in this branch and in the admin branch for
                // invalid-attempt suspension. The other branches here leave it as the parent set
                // it.
                alertProps.put("quickSend", false);
            } else if (ALERT_TYPE.equals(DCUserConstants.UserAlertConstant.ACCOUNT_SUSPENDED_BY_INVALID_ATTEMPTS_NOTIFY_TECH)) {
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_suspend_tech_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$user_name$", alertJSON.getString("loginName"));
                // The invalid-attempt suspension mail to the technician reuses the lockout
                // branch's error code and remark keys, but carries no duration.
                alertProps.put("validationError", AlertConstants.INVALID_ATTEMPTS_MAIL_FAILED_ALERT);
                alertProps.put("validationRemark", "ems.user.security.acc_pwd_reset_mail_invalid");
                alertProps.put("validationArgument", alertJSON.getString("loginName"));
                alertProps.put("alertErrorType", "alertErrorAlerts");
                alertProps.put("executionError", AlertConstants.INVALID_ATTEMPTS_MAIL_FAILED_ALERT);
                alertProps.put("executionRemark", "ems.user.security.acc_pwd_reset_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
            } else if (ALERT_TYPE.equals(DCUserConstants.UserAlertConstant.ACCOUNT_SUSPENDED_BY_INVALID_ATTEMPTS_NOTIFY_ADMIN)) {
                alertProps.put("$user_name$", I18N.getMsg("dc.admin.common.ADMIN"));
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_suspend_admin_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$tech_user_name$", alertJSON.getString("loginName"));
                domainName = alertJSON.optString("DomainName");
                if(domainName == null || domainName.isEmpty() || domainName.equalsIgnoreCase("-")) {
                    domainName = I18N.getMsg("dc.common.LOCAL_AUTHENTICATION");
                }
                alertProps.put("$domain_name$", domainName);
                alertProps.put("alertErrorType", "alertErrorAlerts");
                alertProps.put("executionError", AlertConstants.INVALID_ATTEMPTS_MAIL_FAILED_ALERT);
                alertProps.put("executionRemark", "ems.user.security.invalid_attempts_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
                alertProps.put("quickSend", false);
            } else if (ALERT_TYPE.equals(DCUserConstants.UserAlertConstant.NOTIFY_USER_ON_ACCOUNT_SUSPENDED_ON_INACTIVITY)) {
                // Neither user-notification branch sets validation, execution or alertErrorType
                // keys, and both use the same subject message key.
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_inactive_adminlink", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$user_name$", alertJSON.getString("loginName"));
                alertProps.put("$inactive_time$", alertJSON.getInt("inactiveDays"));
                alertProps.put("$link_expiry_time$", alertJSON.getInt("linkExpiry"));
                domainName = alertJSON.optString("DomainName");
                if(domainName == null || domainName.isEmpty() || domainName.equalsIgnoreCase("-")) {
                    domainName = I18N.getMsg("dc.common.LOCAL_AUTHENTICATION");
                }
                alertProps.put("$domain_name$", domainName);
                // A missing token yields an empty string. That skips the link entirely, so
                // $reactivate_account_link$ stays unset instead of ending in an empty userToken.
                String token = alertJSON.optString("reactivateAccountLink");
                if(token.length() > 0){
                    // The link is the mail base URL, then the client re-activate route, then the
                    // token as the userToken query value.
                    String reactivateAccountLink = new StringBuilder(baseURLStr).append("/client#/login/re-activate?userToken=").append(token).toString();
                    alertProps.put("$reactivate_account_link$", reactivateAccountLink);
                }
            }
            else if(ALERT_TYPE.equals(DCUserConstants.UserAlertConstant.NOTIFY_USER_ON_ACCOUNT_SUSPENDED_ON_INVALID_ATTEMPT)){
                // Same as the inactivity notification above, except that it has no $inactive_time$
                // value.
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_inactive_adminlink", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$user_name$", alertJSON.getString("loginName"));
                alertProps.put("$link_expiry_time$", alertJSON.getInt("linkExpiry"));
                domainName = alertJSON.optString("DomainName");
                if(domainName == null || domainName.isEmpty() || domainName.equalsIgnoreCase("-")) {
                    domainName = I18N.getMsg("dc.common.LOCAL_AUTHENTICATION");
                }
                alertProps.put("$domain_name$", domainName);
                String token = alertJSON.optString("reactivateAccountLink");
                if(token.length() > 0){
                    String reactivateAccountLink = new StringBuilder(baseURLStr).append("/client#/login/re-activate?userToken=").append(token).toString();
                    alertProps.put("$reactivate_account_link$", reactivateAccountLink);
                }
            }

            // Written after the branches so that every path, including an unmatched code, carries
            // the event code.
            alertProps.put("eventCode", ALERT_TYPE);
            // Defaults to -1 when the JSON has no currentUserID.
            alertProps.put("currentUserID", alertJSON.optLong("currentUserID", -1L));
            return alertProps;
        } catch (final Exception e) {
            // Logged at SEVERE and then rethrown, so the caller still receives the original
            // exception. The message text is the same whichever branch failed.
            this.logger.log(Level.SEVERE, "Exception while constructing user activation mail properties", e);
            throw e;
        }
    }
}
