/*
 * Decides whether two user-management messages are shown, and with what text, by working on the
 * localized map built from the message row. For the hidden-users message, it checks the license
 * user limit and DCUserHandler.getHiddenPluginUsersCount. At the limit, it rebuilds the title,
 * content and link attributes so the message offers license purchase links. Below the limit, it
 * fills in the count or suppresses the message. For the TFA message, it returns null unless
 * integration mode is on, the TFA type is mail, and
 * UserManagementUtil.isMailPresentForAllActiveSDPUsers returns false. The property hook returns
 * its input unchanged.
 */
package com.me.galderel.webclient.admin;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.ems.onpremise.uac.core.TwoFactorAuthenticationUtil;
import com.me.ems.onpremise.uac.core.UserManagementUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class UserMgmtMsgHandler implements MsgHandler {

    public Properties modifyMsgProperty(Properties propsForThisMessage, Properties requestProps, HttpServletRequest request) throws Exception {
        return propsForThisMessage;
    }

    /**
     * Returns null in each suppress case. Otherwise it returns the map with title, content and
     * messageAttributes replaced. Any other message name comes back with its values unchanged.
     */
    public Map modifyMessageContent(Row msgContentRow, Long logUserID, ArrayList<Long> lstAssociatedEntities, MultivaluedMap<String, String> organizationalContentAttributes) throws Exception {
        Map messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
        String messageName = (String) msgContentRow.get("MSG_NAME");
        String messageTitle = (String) messageMap.get("title");
        String messageContent = (String) messageMap.get("content");
        Map messageAttributes = (Map) messageMap.get("messageAttributes");
        if (messageName.equals("HIDDEN_SDP_USERS_MSG")) {
            boolean isUserLimitReached = LicenseProvider.getInstance().isUserLimitReached();
            int hiddenPluginUsersCount = DCUserHandler.getHiddenPluginUsersCount();
            String storeURL = I18N.getMsg(ProductUrlLoader.getInstance().getValue("store_url"));
            if (isUserLimitReached) {
                // Clearing the attributes makes messageAttributes.size() zero, so the first
                // placeholder below reads #{LINK_0}.
                messageAttributes.clear();
                if (hiddenPluginUsersCount < 1) {
                    // Argument 0 is the link placeholder and argument 1 a localized text fragment;
                    // both are substituted into buy_user_license_message_1.
                    Object[] msgContentArgument = new Object[2];
                    msgContentArgument[0] = "#{LINK_" + messageAttributes.size() + "}";
                    msgContentArgument[1] = I18N.getMsg("dc.admin.usermgmt.buy_user_license_message_3");
                    messageTitle = I18N.getMsg("dc.admin.usermgmt.buy_user_license");
                    messageContent = I18N.getMsg("dc.admin.usermgmt.buy_user_license_message_1", msgContentArgument);
                    // Adds the store URL as a link attribute with target "_blank", labeled with
                    // buy_user_license_message_2.
                    messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.admin.usermgmt.buy_user_license_message_2"), "link", storeURL, "_blank");
                } else {
                    // Both branches build #{LINK_0} in slot 0 and #{LINK_1} in slot 2. Integration
                    // mode only picks which localized fragment goes into slot 1.
                    boolean bSDPIntegrated = SolutionUtil.getInstance().isIntegrationMode();
                    Object[] msgContentArgument;
                    if (bSDPIntegrated) {
                        msgContentArgument = new Object[4];
                        msgContentArgument[0] = "#{LINK_" + messageAttributes.size() + "}";
                        msgContentArgument[1] = I18N.getMsg("dc.admin.usermgmt.buy_hidden_user_license_message_3");
                        msgContentArgument[2] = "#{LINK_" + (messageAttributes.size() + 1) + "}";
                        msgContentArgument[3] = I18N.getMsg("dc.admin.usermgmt.buy_user_license_message_3");
                    } else {
                        msgContentArgument = new Object[4];
                        msgContentArgument[0] = "#{LINK_" + messageAttributes.size() + "}";
                        msgContentArgument[1] = I18N.getMsg("dc.admin.usermgmt.buy_hidden_user_license_message_4");
                        msgContentArgument[2] = "#{LINK_" + (messageAttributes.size() + 1) + "}";
                        msgContentArgument[3] = I18N.getMsg("dc.admin.usermgmt.buy_user_license_message_3");
                    }
                    messageTitle = I18N.getMsg("dc.admin.usermgmt.buy_hidden_user_license");
                    messageContent = I18N.getMsg("dc.admin.usermgmt.buy_hidden_user_license_message_1", msgContentArgument);
                    // The devices-page link, labeled with the hidden user count, is added before
                    // the store link. This is the same order as #{LINK_0} and #{LINK_1} in the
                    // content arguments.
                    messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.admin.usermgmt.buy_hidden_user_license_message_2", new Object[]{hiddenPluginUsersCount}), "link", "/webclient#/uems/admin/integrations/service-desk-plus/devices/computers", "_blank"); // No I18N
                    messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.admin.usermgmt.buy_user_license_message_2"), "link", storeURL, "_blank");
                }
            } else {
                if (hiddenPluginUsersCount < 1) {
                    // Below the limit with no hidden users, the message is suppressed.
                    return null;
                }
                // String.replace swaps every literal {0}, not just the first; with 3 hidden users,
                // "{0} users hidden" becomes "3 users hidden".
                messageContent = messageContent.replace("{0}", hiddenPluginUsersCount + "");
            }
        } else if (messageName.equals("NO_TFA_FOR_SDP_USERS_MSG")) {
            boolean isSDPEnabled = SolutionUtil.getInstance().isIntegrationMode();
            String tfaAuthType = TwoFactorAuthenticationUtil.getTwoFactorAuthType();
            // The TFA type is compared to "mail" ignoring case, so "MAIL" also counts.
            boolean isTFAEnabledWithMail = tfaAuthType.equalsIgnoreCase("mail");
            // Suppressed when integration mode is off or TFA uses anything other than mail.
            if (!isSDPEnabled || !isTFAEnabledWithMail) {
                return null;
            }
            boolean isMailPresentForAllActiveSDPUsers = UserManagementUtil.isMailPresentForAllActiveSDPUsers();
            // Suppressed when the check reports a mail address for every active user.
            if (isMailPresentForAllActiveSDPUsers) {
                return null;
            }
        }
        // Reached by the non-suppressed hidden-users cases, by the TFA message when it is shown,
        // and by any other message name.
        messageMap.put("title", messageTitle);
        messageMap.put("content", messageContent);
        messageMap.put("messageAttributes", messageAttributes);
        return messageMap;
    }
}
