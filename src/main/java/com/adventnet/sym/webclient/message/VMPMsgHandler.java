/*
 * Rewrites the network-device management message for the VMP product: its stored title is resolved
 * as an i18n key, and its content is replaced with fixed text plus a link to the managed network
 * devices page. Every other message name, and any non-VMP product, yields null. The properties
 * path passes its input through unchanged.
 */
package com.adventnet.sym.webclient.message;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class VMPMsgHandler implements MsgHandler {

    private Logger logger = Logger.getLogger(VMPMsgHandler.class.getName());

    /**
     * No property-based adjustment is made; the caller gets back the same object.
     */
    @Override
    public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request) throws Exception {
        return msgProperties;

    }

    /**
     * Returns null whenever the product is not VMP or the name is not `NETWORKDEVICE_MGMT_MODULE`.
     */
    @Override
    public Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerIDList, MultivaluedMap<String, String> userDefinedAttributes) throws Exception {
        this.logger.log(Level.INFO, "Entered into class"+getClass().getName()+" method modifyMessageContent");
        Boolean isVMPProduct = CustomerInfoUtil.isVMPProduct();
        if (isVMPProduct){
            String msgName = (String) msgContentRow.get("MSG_NAME");
            String msgContent = (String) msgContentRow.get("MSG_CONTENT");
            String msgTitle = (String) msgContentRow.get("MSG_TITLE");
            Map messageContentMap = new HashMap<>();
            switch(msgName) {
               case "NETWORKDEVICE_MGMT_MODULE":
                  this.logger.log(Level.INFO, "Message content changes for NETWORKDEVICE_MGMT_MODULE");
                  String url="/webclient#/uems/patch-mgmt/network-devices/managed-devices";
                  // The stored title is treated as an i18n key, not as display text.
                  msgTitle=I18N.getMsg(msgTitle);
                  msgContent=I18N.getMsg("vmp.common.msg.nwdevice_msg_content");
                  msgContent=msgContent.concat("Learn more about ");
                  // The link index is the size of the still-empty map, 0, so the placeholder is
                  // `#{LINK_0}`, matching the first attribute added next.
                  msgContent = msgContent + " #{LINK_" + messageContentMap.size() + "}";
                  // The same map that fixed the link index receives the user-roles link, which
                  // opens the managed-devices page in a new window.
                  messageContentMap=MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, I18N.getMsg("vmp.common.msg.nwdevice_user_roles"), "link", url, "_blank");
                  this.logger.log(Level.INFO, "Final message content is "+msgContent);
                  // `MessageProvider` combines the attribute map with the title and content into
                  // the response.
                  return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
                  
              // Any other message name under VMP falls through to null.
              default:
                 this.logger.log(Level.INFO, "Exit from class"+getClass().getName()+" method modifyMessageContent");   
                 return null;
            }
        }
        this.logger.log(Level.INFO, "This class applicable only for VMP prodcut.");
              
        return  null;
    }
}
