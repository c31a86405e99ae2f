/*
 * Puts the product display name into the {0} placeholder of the restart-server security message.
 * It does this in both MsgHandler hooks: the property-based one and the row-based one. In both
 * hooks any other message passes through with its values unchanged. The properties object or
 * message map that the method was working on is the one returned.
 */
package com.me.galderel.webclient.admin;

import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Message Handler for Security!
 */
public class SecurityMsgHandler implements MsgHandler {

    /**
     * Only the first literal {0} in the content and in the title is replaced; the braces are
     * escaped because replaceFirst takes a regex. For example, "Restart {0} now" becomes "Restart
     * " plus the display name plus " now".
     */
    public Properties modifyMsgProperty(Properties propsForThisMessage, Properties requestProps, HttpServletRequest request) throws Exception {
        // MSG_NAME, MSG_CONTENT and MSG_TITLE are used without null checks, so a restart message
        // that lacks any of them throws NullPointerException.
        String msgName = (String) propsForThisMessage.get("MSG_NAME");
        if (msgName.equalsIgnoreCase("RESTART_SERVER_SECURITY_MSG")) {
            String msgContent = (String) propsForThisMessage.get("MSG_CONTENT");
            String msgTitle = (String) propsForThisMessage.get("MSG_TITLE");
            String productDisplayName = ProductUrlLoader.getInstance().getValue("displayname");
            propsForThisMessage.put("MSG_CONTENT", msgContent.replaceFirst("\\{0\\}", productDisplayName));
            propsForThisMessage.put("MSG_TITLE", msgTitle.replaceFirst("\\{0\\}", productDisplayName));
        }
        return propsForThisMessage;
    }

    /**
     * Builds the localized map from the row and substitutes the display name only for the restart
     * message. It then writes the title, content and attributes back into that same map.
     */
    public Map modifyMessageContent(Row msgContentRow, Long logUserID, ArrayList<Long> lstAssociatedEntities, MultivaluedMap<String, String> organizationalContentAttributes) throws Exception {
        Map messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
        String messageName = (String) msgContentRow.get("MSG_NAME");
        String messageTitle = (String) messageMap.get("title");
        String messageContent = (String) messageMap.get("content");
        Map messageAttributes = (Map) messageMap.get("messageAttributes");
        if (messageName.equalsIgnoreCase("RESTART_SERVER_SECURITY_MSG")) {
            String productDisplayName = ProductUrlLoader.getInstance().getValue("displayname");
            messageContent = messageContent.replaceFirst("\\{0\\}", productDisplayName);
            messageTitle = messageTitle.replaceFirst("\\{0\\}", productDisplayName);
        }
        messageMap.put("title", messageTitle);
        messageMap.put("content", messageContent);
        // The attributes are never changed here; they are written back as they were read.
        messageMap.put("messageAttributes", messageAttributes);
        return messageMap;
    }
}
