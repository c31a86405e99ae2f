/*
 * Turns a user-account or password event, delivered as a JSONObject, into the Properties that
 * drive a mobile push alert. The single override first takes the base properties from the parent
 * listener, then picks one branch by the numeric eventCode. That branch fills in the localized
 * message, the title, the target userIDs and a notification_type of ERROR, WARNING or INFORMATION,
 * and some branches also attach a summary JSONObject. Values come from alertJSON, from the User
 * model stored under userModel, and from base properties such as $product_name$. Any failure is
 * logged at SEVERE and rethrown.
 */
package com.me.ems.framework.uac.mobilealerts;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.alerts.mobilenotification.MobileAlertDataListener;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants.PasswordPolicy;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants.UserAlertConstant;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomPayload.NotificationType;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Listener for user account and password events; it layers per-event wording on top of the
 * properties that MobileAlertDataListener builds.
 */
public class UserActionsMobileDataHandler extends MobileAlertDataListener
{

    /**
     * Expects alertJSON to hold eventCode and, depending on the branch, userIDs, loginName and
     * other fields. It returns the base properties enriched for that event, or with only eventCode
     * added when no branch matches.
     */
    @Override
    public Properties constructAlertData(JSONObject alertJSON) throws Exception {
        // Every get, getLong or getString lookup on alertJSON throws when its key is missing, so
        // this try block logs such failures before passing them on.
        try{
            // Branches below read $product_name$ back from this object, and nothing earlier in
            // this method writes that key, so its value can only come from this base call.
            Properties alertProps = super.constructAlertData(alertJSON);
            // opt returns null when userModel is absent, and the cast then yields null. Only the
            // account-created branch checks for that, so every other branch that reads the user's
            // name or email needs a User to be present.
            User user=(User)alertJSON.opt("userModel"); 
    	    // optString gives an empty string for a missing key, and the test below treats that
    	    // the same as "-".
    	    String domainName =alertJSON.optString("DomainName");
    	    // A missing, empty or "-" domain is replaced by the localized local-authentication
    	    // label. That label is also what the summary DOMAIN entries carry, so for "-" the
    	    // summary shows the label, not the dash.
    	    if(domainName==null || domainName.isEmpty() || domainName.equalsIgnoreCase("-")){
    	            domainName = I18N.getMsg("dc.common.LOCAL_AUTHENTICATION");
    	    }
            // Throws when eventCode is missing, so a payload without it never reaches the branches
            // and ends in the catch below.
            Long alertConstant = alertJSON.getLong("eventCode");
            // Most summary branches replace this object with a new one, but the password-reset
            // admin branch writes into this initial instance.
            JSONObject customPayload = new JSONObject();
            // Each event code matches at most one branch of this chain. A code that is not listed
            // gets no message, title or notification_type, only the base properties plus
            // eventCode.
            if (alertConstant.equals(UserAlertConstant.ACCOUNT_SUSPENDED_BY_ADMIN_NOTIFY_TECH)) {
                // userIDs is passed on as stored in alertJSON; get throws when the key is absent.
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                // Arguments fill the message in this order: the domain, the plain login name, the
                // bold name of the User from userModel, and that user's email.
                String message = I18N.getMsg("ems.user.uac.malert_message_tech_disabled", new Object[] {domainName, alertJSON.getString("loginName"),
                        makeBold(user.getName()), user.getEmail()});
                String footer = I18N.getMsg("ems.user.uac.malert_message_tech_disabled_footer");
                // The footer text is joined after the main message through nextLine, so this tech
                // message has a second part that the admin variant lacks.
                message = message + nextLine(footer);
                alertProps.put("message", message);
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_tech_disabled"));
                alertProps.put("notification_type", NotificationType.ERROR);
               
            } else if (alertConstant.equals(UserAlertConstant.ACCOUNT_SUSPENDED_BY_ADMIN_NOTIFY_ADMIN)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                alertProps.put("message",
                        I18N.getMsg("ems.user.uac.malert_message_tech_disabled_admin", new Object[] {
                                makeBold(alertJSON.getString("loginName")), makeBold(user.getName()),
                                user.getEmail()}));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_tech_disabled_admin"));
                customPayload = new JSONObject();                
                // Summary keys are the localized labels themselves, so the key text follows the
                // current locale; summary_type 1 is set the same way in every branch that builds a
                // summary.
                customPayload.put(I18N.getMsg("dc.common.USER_NAME"), alertJSON.getString("loginName"));
                customPayload.put(I18N.getMsg("dc.common.DOMAIN"), domainName);               
                customPayload.put("summary_type", 1);
                alertProps.put("summary", customPayload);
                alertProps.put("notification_type", NotificationType.INFORMATION);
               
            } else if (alertConstant.equals(UserAlertConstant.ACCOUNT_REACTIVATED_BY_ADMIN_NOTIFY_TECH)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                alertProps.put("message",
                        I18N.getMsg("ems.user.uac.malert_message_tech_reactivated",
                                new Object[] {alertProps.get("$product_name$"), makeBold(user.getName()), user.getEmail()}));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_tech_reactivated"));
                alertProps.put("notification_type", NotificationType.INFORMATION);
               
            } else if (alertConstant.equals(UserAlertConstant.ACCOUNT_REACTIVATED_BY_ADMIN_NOTIFY_ADMIN)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                alertProps.put("message",I18N.getMsg("ems.user.uac.malert_message_tech_reactivated_admin",new Object[] {alertProps.get("$product_name$"),makeBold(user.getName()),user.getEmail()}));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_tech_reactivated_admin"));
                customPayload = new JSONObject();
                customPayload.put(I18N.getMsg("dc.common.USER_NAME"), alertJSON.getString("loginName"));
                customPayload.put(I18N.getMsg("dc.common.DOMAIN"), domainName);              
                customPayload.put("summary_type", 1);
                alertProps.put("summary", customPayload);
                alertProps.put("notification_type", NotificationType.INFORMATION); 
            } else if (alertConstant.equals(UserAlertConstant.ACCOUNT_WILL_BE_SUSPENDED_ON_INACTIVITY)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                alertProps.put(
                        "message",
                        I18N.getMsg("ems.user.uac.malert_message_acntpolicy_before_dis", new Object[] {
                                alertProps.get("$product_name$"), makeBold(alertJSON.getString("loginName")), alertJSON.get("linkExpiryInDays") }));
                // The title takes inactiveDays while the message above takes linkExpiryInDays, so
                // both keys are needed in alertJSON for this event.
                alertProps.put("title",
                        I18N.getMsg("ems.user.uac.malert_title_acntpolicy_before_dis", new Object[] { alertJSON.get("inactiveDays") }));
                alertProps.put("notification_type", NotificationType.WARNING);
               
            } else if (alertConstant.equals(UserAlertConstant.ACCOUNT_SUSPENDED_ON_INACTIVITY)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                // Here the linkExpiryInDays value is passed directly as the only argument instead
                // of being wrapped in an Object array.
                alertProps.put("message", I18N.getMsg("ems.user.uac.malert_message_acntpolicy_disable", alertJSON.get("linkExpiryInDays")));
                // This reuses the admin-disabled title key instead of a title specific to
                // inactivity.
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_tech_disabled_admin"));
                alertProps.put("notification_type", NotificationType.INFORMATION);
                customPayload = new JSONObject();                
                customPayload.put(I18N.getMsg("dc.common.USER_NAME"), alertJSON.getString("loginName"));
                customPayload.put(I18N.getMsg("dc.common.DOMAIN"), domainName);              
                customPayload.put("summary_type", 1);
                alertProps.put("summary", customPayload);  
            } else if (alertConstant.equals(UserAlertConstant.ACCOUNT_LOCKED_BY_INVALID_ATTEMPTS_NOTIFY_TECH)) {
                // lockoutDuration is passed on exactly as stored in alertJSON; no unit conversion
                // or formatting happens here.
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                alertProps.put("message", I18N.getMsg("ems.user.uac.malert_message_useraccnt_lock", new Object[] {
                        makeBold(alertJSON.getString("loginName")), alertJSON.get("lockoutDuration") }));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_useraccnt_lock"));
                alertProps.put("notification_type", NotificationType.WARNING);
               
            } else if (alertConstant.equals(UserAlertConstant.ACCOUNT_LOCKED_BY_INVALID_ATTEMPTS_NOTIFY_ADMIN)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                alertProps
                        .put("message",
                                I18N.getMsg("ems.user.uac.malert_message_useraccnt_lock_admin", new Object[] {
                                        makeBold(alertJSON.getString("loginName")), alertJSON.get("lockoutDuration") }));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_useraccnt_lock_admin"));
                alertProps.put("notification_type", NotificationType.INFORMATION);
               
            } else if (alertConstant.equals(UserAlertConstant.ACCOUNT_SUSPENDED_BY_INVALID_ATTEMPTS_NOTIFY_ADMIN)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                // Suspension after repeated invalid attempts has only an admin variant in this
                // chain, and its message takes just the bold login name.
                alertProps.put("message", I18N.getMsg("ems.user.uac.malert_message_useraccnt_suspend_admin", new Object[] {
                        makeBold(alertJSON.getString("loginName")) }));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_useraccnt_suspend_admin"));
                alertProps.put("notification_type", NotificationType.INFORMATION);
               
            } else if (alertConstant.equals(UserAlertConstant.PASSWORD_RESET_NOTIFY_TECH)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                // Only this branch wraps its message with addFooter.
                alertProps.put("message", addFooter(I18N.getMsg("ems.user.uac.malert_message_password_changed")));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_password_changed"));
                alertProps.put("notification_type", NotificationType.INFORMATION);
                customPayload = new JSONObject();                
                customPayload.put(I18N.getMsg("dc.common.USER_NAME"), alertJSON.getString("loginName"));
                customPayload.put(I18N.getMsg("dc.common.DOMAIN"), domainName);             
                customPayload.put("summary_type", 1);
                alertProps.put("summary", customPayload);  
            } else if (alertConstant.equals(UserAlertConstant.PASSWORD_RESET_NOTIFY_ADMIN)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_password_changed_admin"));
                alertProps.put("message", I18N.getMsg("ems.user.uac.malert_message_password_changed_admin"));
                // No new JSONObject is made here, so these entries go into the instance created
                // before the branch chain; the resulting summary has the same shape as in the
                // other branches.
                customPayload.put(I18N.getMsg("dc.common.USER_NAME"), alertJSON.getString("loginName"));
                customPayload.put(I18N.getMsg("dc.common.DOMAIN"), domainName);
                customPayload.put("summary_type", 1);
                alertProps.put("summary", customPayload);
                alertProps.put("notification_type", NotificationType.INFORMATION);
            } else if (alertConstant.equals(UserAlertConstant.PASSWORD_POLICY_CHANGED_BY_ADMIN)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                alertProps.put("message", I18N.getMsg("ems.user.uac.malert_message_pwdpolicy_change", new Object[] {
                        makeBold(alertJSON.getString("loginName")), makeBold(user.getName()), user.getEmail() }));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_pwdpolicy_change"));
                alertProps.put("notification_type", NotificationType.INFORMATION);
               
            } else if (alertConstant.equals(UserAlertConstant.NOTIFY_BEFORE_PASSWORD_EXPIRY)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                alertProps.put("message", I18N.getMsg("ems.user.uac.malert_message_pwdpolicy_before_exp",
                                new Object[] { PasswordPolicy.DEFAULT_PWD_EXPIRY_IN_DAYS }));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_pwdpolicy_change"));
                alertProps.put("notification_type", NotificationType.INFORMATION);
               
            } else if (alertConstant.equals(UserAlertConstant.NOTIFY_AFTER_PASSWORD_EXPIRY)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                alertProps.put("message",
                        I18N.getMsg("ems.user.uac.malert_message_pwdpolicy_after_exp", new Object[] { alertProps.get("$product_name$") }));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_pwdpolicy_change_exp"));
                alertProps.put("notification_type", NotificationType.INFORMATION);
               
            } else if (alertConstant.equals(UserAlertConstant.ACCOUNT_CREATED_BY_ADMIN_NOTIFY_ADMIN)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                // Only this branch copes with a missing userModel: it then looks up the name and
                // email by currentUserID through DMUserHandler. Because of the conditional
                // expressions, currentUserID is read only when no User was supplied.
                alertProps.put("message", I18N.getMsg("ems.user.uac.malert_message_tech_created_admin", new Object[] {
                        alertJSON.getString("loginName"),
                        makeBold((user != null ? user.getName() : DMUserHandler.getUserNameFromUserID(Long.valueOf(alertJSON
                                .getLong("currentUserID"))))),
                        user != null ? user.getEmail() : DMUserHandler.getUserEmailID(Long.valueOf(alertJSON
                                .getLong("currentUserID"))) }));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_tech_created_admin"));
                customPayload = new JSONObject();            
                customPayload.put(I18N.getMsg("dc.common.USER_NAME"), alertJSON.getString("loginName"));
                customPayload.put(I18N.getMsg("dc.common.DOMAIN"), domainName);                
                customPayload.put("summary_type", 1);
                alertProps.put("summary", customPayload);
                alertProps.put("notification_type", NotificationType.INFORMATION);
            } else if (alertConstant.equals(UserAlertConstant.ACCOUNT_DELETED_BY_ADMIN_NOTIFY_ADMIN)) {
                alertProps.put("userIDs", alertJSON.get("userIDs"));
                alertProps.put(
                        "message",
                        I18N.getMsg("ems.user.uac.malert_message_tech_deleted_admin", new Object[] {
                                alertJSON.getString("loginName"), makeBold(user.getName()), user.getEmail() }));
                alertProps.put("title", I18N.getMsg("ems.user.uac.malert_title_tech_deleted_admin"));
                customPayload = new JSONObject();           
                customPayload.put(I18N.getMsg("dc.common.USER_NAME"), alertJSON.getString("loginName"));
                customPayload.put(I18N.getMsg("dc.common.DOMAIN"), domainName);           
                customPayload.put("summary_type", 1);
                alertProps.put("summary", customPayload);
                alertProps.put("notification_type", NotificationType.INFORMATION);
            }
            // Placed after the chain so every returned Properties carries the event code,
            // including those for codes that matched no branch.
            alertProps.put("eventCode", alertConstant); 
            return alertProps;
        }catch(Exception e){
            // Logs at SEVERE and rethrows the same exception, so callers still see the original
            // failure type.
            logger.log(Level.SEVERE, "Exception while constructing user actions mobile notification properties", e);
            throw e;
        }
    }
    
}
