/*
 * Builds the placeholder properties for a user account activation mail from an alert JSON, adding
 * to the properties the parent listener already produces. It fills in the user name, admin email,
 * link expiry and a localized heading. It then decides whether the account is domain-backed by
 * checking the login-page domain list and, if that is empty, asking the identity provider API.
 * That decision picks both the event code and the client route the token link points to. Any
 * exception is logged and rethrown.
 */
package com.me.devicemanagement.onpremise.server.emsalerts;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.webclient.admin.UserController;

import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class UserActivationMailDataHandler extends MailAlertsDataListener
{
    
    @Override
    public Properties constructAlertData(JSONObject alertJSON) throws Exception 
    {
        try {
            // Starts from the parent's properties so its shared placeholders stay; this method
            // only adds keys.
            Properties alertProps = super.constructAlertData(alertJSON);
            String token = alertJSON.getString("newPasswordLink");
            String baseURLStr = SyMUtil.getServerBaseUrlForMail();
            // optString gives an empty string for an absent key, so a missing or empty loginName
            // both fall back to looking up the name by userID.
            String userName = alertJSON.optString("loginName").isEmpty() ? DMUserHandler.getUserNameFromUserID(alertJSON.getLong("userID")) : alertJSON.getString("loginName");
            alertProps.put("$user_name$", userName);
            
            String adminEmail = alertJSON.getString("adminEmail");
            // A non-empty email is wrapped, so "a@b" becomes "(a@b)"; an empty one stays empty and
            // the template shows nothing.
            adminEmail = adminEmail.isEmpty() ? "" : "(" + adminEmail + ")";
            alertProps.put("$admin_email$", adminEmail);
            alertProps.put("$link_expiry_time$", alertJSON.getLong("linkExpiry"));
            
            alertProps.put("$account_created$", I18N.getMsg("ems.admin.alerts.account_created"));
            
            String domainName = alertJSON.optString("domainName");
            new UserController();
            TreeMap domainList = UserController.getADDomainNamesForLoginPage();
            // Only a non-empty domain map counts as AD.
            boolean isADUser = domainList != null && !domainList.isEmpty();
            if(!isADUser){
                // No AD domains configured; ask the identity provider API about this domain
                isADUser = (boolean) ApiFactoryProvider.getIdPsAPI().handle(4,domainName);
            }
            String createUserLink;
            Long alertConstant;
            if(isADUser) {
                // A blank or "-" domain is a local account: the domain label becomes the localized
                // local-authentication text and the link uses the create-password route.
                if(domainName == null || domainName.isEmpty() || domainName.equalsIgnoreCase("-")) {
                    domainName = I18N.getMsg("dc.common.LOCAL_AUTHENTICATION");
                    alertConstant = DCUserConstants.UserAlertConstant.NEW_USER_ACCOUNT_ACTIVATION;
                    createUserLink = new StringBuilder(baseURLStr).append("/client#/login/create-password?userToken=").append(token).toString();
                } else {
                    alertConstant = DCUserConstants.UserAlertConstant.AD_USER_ACCOUNT_ACTIVATION;
                    // A named domain uses the activate route instead.
                    createUserLink = new StringBuilder(baseURLStr).append("/client#/login/activate?userToken=").append(token).toString();
                }
                alertProps.put("$domain_name$", domainName);
            } else {
                // $domain_name$ is never set on this path.
                alertConstant = DCUserConstants.UserAlertConstant.USER_ACCOUNT_ACTIVATION_WITHOUT_DOMAIN;
                createUserLink = new StringBuilder(baseURLStr).append("/client#/login/create-password?userToken=").append(token).toString();
            }
            
            
            
            alertProps.put("$create_password_link$", createUserLink);
            
            // eventCode and currentUserID are plain keys, not $...$ placeholders; getLong throws
            // if currentUserID is missing.
            alertProps.put("eventCode", alertConstant);
            alertProps.put("currentUserID", alertJSON.getLong("currentUserID"));
            return alertProps;
        } catch (Exception e){
            logger.log(Level.SEVERE, "Exception while constructing user activation mail properties", e);
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
    }

    
}
