/*
 * Builds the mail-alert properties for user-account events by starting from the parent listener's
 * properties and adding values chosen by the alert's eventCode. The caller passes a JSONObject
 * carrying eventCode, loginName and, depending on the event, a User under userModel, DomainName,
 * reactivateAccountLink, linkExpiry or currentUserID. Fields shared by all events are set first,
 * then one branch per event code adds its subject, names and error metadata, and eventCode and
 * currentUserID are set last. Any exception is logged and rethrown unchanged.
 */
package com.me.devicemanagement.onpremise.server.emsalerts;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class UserActionsMailDataHandler extends MailAlertsDataListener {

    @Override
    public Properties constructAlertData(final JSONObject alertJSON) throws Exception {
        try {
            // The parent builds the base property set, and every later put adds to it or
            // overwrites its keys.
            final Properties alertProps = super.constructAlertData(alertJSON);
            final String baseURLStr = SyMUtil.getServerBaseUrlForMail();
            // opt gives null when userModel is absent, which every later use of user allows for; a
            // value of some other type fails this cast with ClassCastException.
            final User user = (User) alertJSON.opt("userModel");
            // getLong throws JSONException when eventCode is missing or not numeric, so every
            // alert must carry one.
            final Long eventCode = alertJSON.getLong("eventCode");
            alertProps.put("$access_account_link$", baseURLStr);
            // Properties is a Hashtable and rejects null values, so a user whose getName returns
            // null makes this put throw NullPointerException.
            alertProps.put("$admin_name$", (user != null) ? user.getName() : "");
            alertProps.put("$admin_email$", (user != null && (user.getEmail() != null && !user.getEmail().isEmpty() )) ? "(" + user.getEmail() + ")" : "");

            // optString returns an empty string rather than null when DomainName is missing, so
            // the empty check is the one that catches an absent key.
            String domainName = alertJSON.optString("DomainName");
            // A dash counts the same as a missing domain, and both fall back to the localized
            // local-authentication label.
            if (domainName == null || domainName.isEmpty() || domainName.equalsIgnoreCase("-"))
                domainName = I18N.getMsg("dc.common.LOCAL_AUTHENTICATION");
            
            // Only the first matching branch runs; an event code that matches no branch gets just
            // the common fields plus eventCode and currentUserID.
            if (eventCode.equals(DCUserConstants.UserAlertConstant.ACCOUNT_SUSPENDED_BY_ADMIN_NOTIFY_TECH)) {
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_suspend_tech_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$user_name$", alertJSON.getString("loginName"));
                // Values put here are Integer, Boolean and Long as well as String;
                // Properties.getProperty returns null for non-String values, so readers of these
                // keys must use get.
                alertProps.put("validationError", 726);
                // In the branches that notify the account owner, validationError and
                // executionError hold the same number, and the validation keys sit next to the
                // execution keys with loginName as the argument of both.
                alertProps.put("validationRemark", "ems.user.security.user_disabled_mail_invalid");
                alertProps.put("validationArgument", alertJSON.getString("loginName"));
                alertProps.put("loginName", alertJSON.getString("loginName"));
                alertProps.put("alertErrorType", "alertActionLog");
                alertProps.put("executionError", 726);
                alertProps.put("executionRemark", "ems.user.security.user_disabled_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
            } else if (eventCode.equals(DCUserConstants.UserAlertConstant.ACCOUNT_SUSPENDED_BY_ADMIN_NOTIFY_ADMIN)) {

                // Admin-notified branches address the mail to the localized admin label, name the
                // affected account under $tech_user_name$, and set quickSend to false; the
                // branches that notify the owner do not set quickSend.
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_suspend_admin_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$user_name$", I18N.getMsg("dc.admin.common.ADMIN"));
                alertProps.put("$tech_user_name$", alertJSON.getString("loginName"));
                alertProps.put("$domain_name$", domainName);
                alertProps.put("loginName", alertJSON.getString("loginName"));
                alertProps.put("alertErrorType", "alertActionLog");
                alertProps.put("executionError", 726);
                alertProps.put("executionRemark", "ems.user.security.user_disabled_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
                // quickSend is stored as a Boolean, not the string "false".
                alertProps.put("quickSend", false);
            } else if (eventCode.equals(DCUserConstants.UserAlertConstant.ACCOUNT_REACTIVATED_BY_ADMIN_NOTIFY_TECH)) {
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_reactivate_tech_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$user_name$", alertJSON.getString("loginName"));
                alertProps.put("$domain_name$", domainName);
                alertProps.put("validationError", 727);
                alertProps.put("validationRemark", "ems.user.security.user_reactivated_mail_invalid");
                alertProps.put("validationArgument", alertJSON.getString("loginName"));
                alertProps.put("loginName", alertJSON.getString("loginName"));
                alertProps.put("alertErrorType", "alertActionLog");
                alertProps.put("executionError", 727);
                alertProps.put("executionRemark", "ems.user.security.user_reactivated_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
            } else if (eventCode.equals(DCUserConstants.UserAlertConstant.ACCOUNT_REACTIVATED_BY_ADMIN_NOTIFY_ADMIN)) {
                alertProps.put("$user_name$", I18N.getMsg("dc.admin.common.ADMIN"));
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_reactivate_admin_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$tech_user_name$", alertJSON.getString("loginName"));
                alertProps.put("$domain_name$", domainName);
                alertProps.put("loginName", alertJSON.getString("loginName"));
                alertProps.put("alertErrorType", "alertActionLog");
                alertProps.put("executionError", 727);
                alertProps.put("executionRemark", "ems.user.security.user_reactivated_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
                alertProps.put("quickSend", false);
            }

            else if (eventCode.equals(DCUserConstants.UserAlertConstant.ACCOUNT_REACTIVATION_INITIATED)) {
                // The reactivation-initiated branch sets neither validation keys nor quickSend,
                // and uses its own execution error number.
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_reactivatelink_admin", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$user_name$", alertJSON.getString("loginName"));
                // optString yields an empty string when reactivateAccountLink is missing, which
                // skips the link below.
                String token = alertJSON.optString("reactivateAccountLink");
                // With an empty token the $reactivate_account_link$ key is never put, so it keeps
                // whatever value the parent gave it or stays absent.
                if(token.length() > 0){
                    // The token is appended as-is to the mail base URL; base B and token abc give
                    // B/client#/login/re-activate?userToken=abc.
                    String reactivateAccountLink = new StringBuilder(baseURLStr).append("/client#/login/re-activate?userToken=").append(token).toString();
                    alertProps.put("$reactivate_account_link$", reactivateAccountLink);
                }
                // getInt throws when linkExpiry is missing or not numeric, so this event needs it
                // even when no token is sent.
                alertProps.put("$link_expiry_time$", alertJSON.getInt("linkExpiry"));
                alertProps.put("loginName", alertJSON.getString("loginName"));
                alertProps.put("alertErrorType", "alertActionLog");
                alertProps.put("executionError", 743);
                alertProps.put("executionRemark", "ems.user.security.admin_acc_reactivate_failed");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
            } else if (eventCode.equals(DCUserConstants.UserAlertConstant.ACCOUNT_CREATED_BY_ADMIN_NOTIFY_ADMIN)) {
                // This branch overrides the admin name and email set above. Without a user model
                // it looks them up by currentUserID, and getLong throws if that key is absent. The
                // email is wrapped in parentheses, or left blank when it is missing or empty.
                alertProps.put("$admin_name$", (user != null) ? user.getName() : DMUserHandler.getUserNameFromUserID(alertJSON.getLong("currentUserID")));
                final String adminEmail = (user != null) ? user.getEmail() : DMUserHandler.getUserEmailID(alertJSON.getLong("currentUserID"));
                alertProps.put("$admin_email$", (adminEmail == null || adminEmail.isEmpty()) ? "" : "(" + adminEmail + ")");
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_created_admin_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$user_name$", I18N.getMsg("dc.admin.common.ADMIN"));
                alertProps.put("$tech_user_name$", alertJSON.getString("loginName"));
                alertProps.put("$domain_name$", domainName);
                alertProps.put("loginName", alertJSON.getString("loginName"));
                alertProps.put("alertErrorType", "alertActionLog");
                alertProps.put("executionError", 701);
                alertProps.put("executionRemark", "ems.user.security.user_created_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
                alertProps.put("quickSend", false);
            } else if (eventCode.equals(DCUserConstants.UserAlertConstant.ACCOUNT_DELETED_BY_ADMIN_NOTIFY_TECH)) {
                // The deleted, suspended and reactivated branches for the account owner differ
                // only in message keys, error number and whether $domain_name$ is set.
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_deleted_tech_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$user_name$", alertJSON.getString("loginName"));
                alertProps.put("$domain_name$", domainName);
                alertProps.put("validationError", 705);
                alertProps.put("validationRemark", "ems.user.security.user_deleted_mail_invalid");
                alertProps.put("validationArgument", alertJSON.getString("loginName"));
                alertProps.put("loginName", alertJSON.getString("loginName"));
                alertProps.put("alertErrorType", "alertActionLog");
                alertProps.put("executionError", 705);
                alertProps.put("executionRemark", "ems.user.security.user_deleted_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
            } else if (eventCode.equals(DCUserConstants.UserAlertConstant.ACCOUNT_DELETED_BY_ADMIN_NOTIFY_ADMIN)) {
                alertProps.put("$user_name$", I18N.getMsg("dc.admin.common.ADMIN"));
                alertProps.put("$subject$", I18N.getMsg("ems.admin.alerts.account_deleted_admin_title", new Object[]{ProductUrlLoader.getInstance().getValue("productname")}));
                alertProps.put("$tech_user_name$", alertJSON.getString("loginName"));
                alertProps.put("$domain_name$", domainName);
                alertProps.put("loginName", alertJSON.getString("loginName"));
                alertProps.put("alertErrorType", "alertActionLog");
                alertProps.put("executionError", 705);
                alertProps.put("executionRemark", "ems.user.security.user_deleted_smtp_fail");
                alertProps.put("executionArgument", alertJSON.getString("loginName"));
                alertProps.put("quickSend", false);
            }
          
            // Set after the branches so it is present for every event code, including one that
            // matched no branch.
            alertProps.put("eventCode",eventCode);
            // Without a user model, JSONObject.get throws JSONException when currentUserID is
            // missing, so such alerts must carry it; with a model, a null user ID makes this put
            // throw NullPointerException.
            alertProps.put("currentUserID",(user != null) ? user.getUserID() : alertJSON.get("currentUserID"));
            return alertProps;
        }
        catch (final Exception e) {
            // The logger comes from the parent listener, and the record keeps the stack trace.
            this.logger.log(Level.SEVERE, "Exception while constructing user actions mail properties", e);
            // Rethrowing the same exception lets the caller still see the failure after it has
            // been logged here.
            throw e;
        }
    }

}
