/*
 * Fills in remote-control and tools notices: blocked or in-use web-socket ports, a server restart,
 * wake-on-LAN, screen-recording storage, file-transfer and gateway ports, add-on expiry, and a
 * server display-name message. The properties path takes port data from request attributes set by
 * the caller. The map path looks up port status itself from `ToolsCommonUtil`, using the
 * `isSecure` attribute. Some names make the map path return null, which suppresses the message;
 * the storage notice, for instance, is suppressed below 80% use.
 */
package com.adventnet.sym.webclient.message;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.util.DCRemoteAccessAPI;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class ToolsMsgHandler implements MsgHandler {

    /**
     * Keys of request attributes that the caller must set before `modifyMsgProperty` handles the
     * port messages.
     */
    public static final String WS_PORT_NUMBER = "WS_PORT_NUMBER";
    public static final String BLOCKED_PORTS = "BLOCKED_PORTS";

    @Override
    public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request) throws Exception {
        String msgName = msgProperties.getProperty("MSG_NAME");


        // `msgName` must be non-null; the port attribute must hold an `Integer`, or `toString`
        // fails.
        if (msgName.equalsIgnoreCase("WS_PORT_IN_USE")) {
            Integer wsPortNumber = (Integer) request.getAttribute(WS_PORT_NUMBER);
            String msgContent = msgProperties.getProperty("MSG_CONTENT");
            msgContent = msgContent.replace("{0}", wsPortNumber.toString());
            msgProperties.put("MSG_CONTENT", msgContent);
        }

        // This is a separate `if`, so the else-if chain below is also checked after
        // `WS_PORT_IN_USE`, but none of its names match that message.
        if (msgName.equalsIgnoreCase("WS_PORT_BLOCK")) {
            List<Integer> blockedPorts = (List<Integer>) request.getAttribute(BLOCKED_PORTS);

            String msgTitle;
            String msgContent;
            // With one port the single-port texts are used. Any other size takes the first two
            // ports, so an empty list throws at `get(0)`.
            if (blockedPorts.size() == 1) {
                msgTitle = I18N.getMsg("dc.rc.rccontent.single.rcportisBlocked.hdr", new Object[]{blockedPorts.get(0).toString()});
                msgContent = I18N.getMsg("dc.rc.rccontent.single.rc_port_isBlocked", new Object[]{blockedPorts.get(0).toString()});
            } else {
                msgTitle = I18N.getMsg("dc.rc.rccontent.multiple.rcportisBlocked.hdr", new Object[]{blockedPorts.get(0).toString(), blockedPorts.get(1).toString()});
                msgContent = I18N.getMsg("dc.rc.rccontent.multiple.rc_port_isBlocked", new Object[]{blockedPorts.get(0).toString(), blockedPorts.get(1).toString()});
            }
            // `List.toString` renders e.g. `[8443, 8444]`, which becomes a JavaScript array
            // argument to `unblockWsPorts`.
            String unblockPort = "<span id=\"gwPortOpenSpan\" class=\"inline-block p-l-10\"><a id=\"gwPortOpenAnchor\" href=\"javascript:unblockWsPorts("+blockedPorts.toString()+");\">"+I18N.getMsg("dc.common.ports.UNBLOCK_NOW")+"</a></span>";
            msgContent = msgContent.concat(unblockPort);
            msgProperties.put("MSG_TITLE", msgTitle);
            msgProperties.put("MSG_CONTENT", msgContent);
        }else if (msgName.equalsIgnoreCase("WOL_HomePage")) {

            String msgTitle = I18N.getMsg("dc.wolIntro.WakeUpNote.Head");
            String msgContent = I18N.getMsg("dc.wolIntro.WakeUpNote.Desc");

            msgProperties.put("MSG_TITLE", msgTitle);
            msgProperties.put("MSG_CONTENT", msgContent);
            msgProperties.put("MSG_NAME", msgName);
        }else if (msgName.equalsIgnoreCase("SCREEN_REC_STORAGE")) {
            DCRemoteAccessAPI rcAPI = DCApiFactoryProvider.getDCRemoteAccessAPI();
            Long storageLimit = rcAPI.getTotalStorageSpace();
            Long storageUsed = null;
            storageUsed = rcAPI.getStorageUsed();

            if (storageUsed != null && storageUsed != 0) {
                // Example: 40 used of a 50 limit gives 80.0, which the "###.#" pattern formats as
                // "80"; 83.333 becomes "83.3".
                float percentage = (float) storageUsed / storageLimit * 100;
                DecimalFormat decimalFormat = new DecimalFormat("###.#");
                // The formatted percentage is also left on the request for the caller to read.
                request.setAttribute("percentage",decimalFormat.format(percentage));
                String msgContent = I18N.getMsg("dc.dcod.rds.scr_rec_storage_msg", new Object[]{decimalFormat.format(percentage), storageLimit});
                String msgTitle = I18N.getMsg("dc.dcod.rds.scr_rec_storage_alert");


                msgProperties.put("MSG_TITLE", msgTitle);
                msgProperties.put("MSG_CONTENT", msgContent);
            }
        }

        return msgProperties;
    }
    
            
       
      
    @Override
    public Map<String, Object> modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerIDList, MultivaluedMap<String, String> userDefinedAttributes) throws Exception {
        Map messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);

        // The name comes from the row itself, not from the i18n map.
        String messageName = (String) msgContentRow.get("MSG_NAME");
        String messageTitle = (String) messageMap.get("title");
        String messageContent = (String) messageMap.get("content");
        // A missing `isSecure` parses as false, so port status is checked for the non-HTTPS mode.
        boolean isHttpsMode = Boolean.parseBoolean(userDefinedAttributes.getFirst("isSecure"));

        Map<String,Object> messageResponseMap= new HashMap<>();
        Map messageAttributes = (Map) messageMap.get("messageAttributes");
        if (messageAttributes == null) {
            messageAttributes = new HashMap<>();
        }

        // Only the presence of the `portInUse` and `portsBlocked` keys selects the port branches,
        // so a matching name without its key keeps the stored text.
        Map<String, Object> portStatusDetails = ToolsCommonUtil.getInstance().getWSPortStatusDetails(isHttpsMode);
        boolean isPortInUse = portStatusDetails.containsKey("portInUse");
        boolean isPortBlocked = portStatusDetails.containsKey("portsBlocked");

        if (messageName.equalsIgnoreCase("WS_PORT_BLOCK") && isPortBlocked) {
            List<Integer> blockedPorts = (List<Integer>) portStatusDetails.get("portsBlocked");
            // Lists of sizes other than 1 or 2 keep the stored title and content.
            if (blockedPorts.size() == 1) {
                messageTitle = I18N.getMsg("dc.rc.rccontent.single.rcportisBlocked.hdr", new Object[]{blockedPorts.get(0).toString()});
                messageContent = I18N.getMsg("dc.rc.rccontent.single.rc_port_isBlocked", new Object[]{blockedPorts.get(0).toString()});
            } else if (blockedPorts.size() == 2) {
                messageTitle = I18N.getMsg("dc.rc.rccontent.multiple.rcportisBlocked.hdr", new Object[]{blockedPorts.get(0).toString(), blockedPorts.get(1).toString()});
                messageContent = I18N.getMsg("dc.rc.rccontent.multiple.rc_port_isBlocked", new Object[]{blockedPorts.get(0).toString(), blockedPorts.get(1).toString()});
            }
            // The `#{LINK_0}` placeholder marks where the unblock component, added with the
            // blocked ports as its payload, is rendered.
            messageContent=messageContent+" #{LINK_0} ";

            Map<String, Object> msgPayload = new HashMap<>();
            msgPayload.put("blockedPorts", blockedPorts);
            messageAttributes = MessageProvider.getInstance().getMessageComponentAttributeMap(messageAttributes, I18N.getMsg("dc.common.UNBLOCK_THIS_PORT"), "tools/common/message-components/ws-port-unblock", msgPayload);

        } else if (messageName.equalsIgnoreCase("WS_PORT_IN_USE") && isPortInUse) {
            // The stored value is cast to `int`; it must be an `Integer`.
            int portNumber =(int) portStatusDetails.get("portInUse");
            messageContent = messageContent.replace("{0}", String.valueOf(portNumber));

        } else if (messageName.equalsIgnoreCase("WS_SERVER_RESTART_NEEDED")) {
            Properties generalProperties = ProductUrlLoader.getInstance().getGeneralProperites();
            String serverName = generalProperties.get("displayname").toString();
            messageTitle= messageTitle.replace("{0}", serverName);
        }else if (messageName.equalsIgnoreCase("WOL_HomePage") ){
            messageResponseMap.put("name",messageName);
        } else if (messageName.equalsIgnoreCase("SCREEN_REC_STORAGE")) {
            DCRemoteAccessAPI rcAPI = DCApiFactoryProvider.getDCRemoteAccessAPI();
            Long storageLimit = rcAPI.getTotalStorageSpace();
            Long storageUsed = null;
            storageUsed = rcAPI.getStorageUsed();

            // Usage that is missing or zero suppresses the message.
            if (storageUsed == null || storageUsed == 0) {
                return null;
            }

            float percentage = (float) storageUsed / storageLimit * 100;
            // Below 80% of the limit nothing is shown, so a notice only appears at 80% or above.
            if(percentage < 80){
                return null;
            }
            DecimalFormat decimalFormat = new DecimalFormat("###.#");
            messageContent = messageContent.replace("{0}", decimalFormat.format(percentage));
            // Integer division by 1073741824 drops the fraction, so a limit of 1610612736 shows as
            // "1".
            messageContent = messageContent.replace("{1}", decimalFormat.format(storageLimit/1073741824));
        }else if(messageName.equalsIgnoreCase("FT_TCP_PORT_REMOVAL")){
            // These defaults are used when there is no connection-details row; otherwise both
            // ports come from that row.
            Integer ftSslPort = 8031;
            Integer gatewaySslPort = 8443;
            Row row = RDSUtil.getInstance().getRCConnectionDetailsRow();
            if(row != null){
                ftSslPort = (Integer)row.get("FT_SSL_PORT");
                gatewaySslPort = (Integer)row.get("GATEWAY_SSL_PORT");
            }
            messageContent = messageContent.replace("{0}", String.valueOf(gatewaySslPort));
            messageContent = messageContent.replace("{1}", String.valueOf(ftSslPort));
        }else if (messageName.equalsIgnoreCase("RAP_ADDON_EXPIRY")) {
            if(!CustomerInfoUtil.getInstance().isPMPOrPatchEdition()){
                // An empty map is returned here, so no title or content is put for other editions.
                return messageResponseMap;
            }
            // The difference in milliseconds divided by 86400000 is truncated, so 36 hours left
            // shows as 1 day, and a past expiry gives a negative number.
            long expiryDays = (DateTimeUtil.dateInLong(LicenseProvider.getInstance().getProductExpiryDate(), "yyyy MM dd") - System.currentTimeMillis()) / (24 * 60 * 60 * 1000);
            messageTitle= messageTitle.replace("{0}", String.valueOf(expiryDays));
        }
        else if(messageName.equalsIgnoreCase("ZIA_MESSAGE_BOX")){
            // Suppressed for MSP setups; elsewhere `{0}` in the title becomes the server display
            // name.
            if (CustomerInfoUtil.getInstance().isMSP()) {
                return null;
            }
            Properties generalProperties = ProductUrlLoader.getInstance().getGeneralProperites();
            String serverName = generalProperties.get("displayname").toString();
            messageTitle= messageTitle.replace("{0}", serverName);
        }
        
        // Only `WOL_HomePage` adds "name"; every other branch returns title, content and
        // attributes.
        messageResponseMap.put("title", messageTitle);
        messageResponseMap.put("content", messageContent);
        messageResponseMap.put("messageAttributes", messageAttributes);
        return messageResponseMap;
    }
}
