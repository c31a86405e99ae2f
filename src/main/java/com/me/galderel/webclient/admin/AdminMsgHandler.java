/*
 * Adjusts admin console messages before they are shown. Properties pass through untouched, while
 * message content is rebuilt from the i18n message map of the given row. For the
 * mail-server-not-configured message, a link placeholder is appended to the content and a
 * configure-now component attribute, pointing at the mail server settings component, is built.
 * Every other message comes back with its title, content and attributes written back as they were.
 */
package com.me.galderel.webclient.admin;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class AdminMsgHandler implements MsgHandler {

    @Override
    public Properties modifyMsgProperty(final Properties msgProperties, final Properties userDefined,final HttpServletRequest request) throws Exception {
        // No changes are made: the incoming properties object is returned as is.
        return msgProperties;
    }

    @Override
    public Map modifyMessageContent(final Row msgContentRow, final Long userID, final ArrayList<Long> customerID,final MultivaluedMap<String, String> userDefinedAttributes) throws Exception {
        final Map messageMap=MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
        final String messageName=(String)msgContentRow.get("MSG_NAME");
        String messageContent=(String)messageMap.get("content");
        final String messageTitle=(String)messageMap.get("title");
        Map messageAttributes=(Map)messageMap.get("messageAttributes");
        // A missing attribute map becomes an empty one, so the size lookup and the put below never
        // see null.
        if(messageAttributes == null ){
            messageAttributes=new HashMap();
        }if(messageName.equalsIgnoreCase("HD_MAIL_SERVER_NOT_CONFIGURED_WRITE")) {
            // The link index is the current attribute count, read before the map is replaced: with
            // two existing attributes the placeholder is #{LINK_2}.
            messageContent +=" [ #{LINK_"+(messageAttributes.size())+"} ]";
            messageAttributes=MessageProvider.getInstance().getMessageComponentAttributeMap(messageAttributes,I18N.getMsg("dc.common.CONFIGURE_NOW"), "som-settings/message-components/mail-server-configure",new HashMap());
        }
        messageMap.put("title",messageTitle);
        messageMap.put("content",messageContent);
        messageMap.put("messageAttributes",messageAttributes);
        return messageMap;
    }
}
