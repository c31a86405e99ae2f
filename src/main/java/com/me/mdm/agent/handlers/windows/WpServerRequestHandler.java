package com.me.mdm.agent.handlers.windows;

import com.me.mdm.agent.handlers.BaseProcessDeviceRequestHandler;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.core.windows.SyncMLMessageParser;
import com.me.mdm.framework.syncml.core.SyncMLHeader;
import com.me.mdm.framework.syncml.core.SyncMLMessage;
import com.me.mdm.framework.syncml.core.SyncMLRequestCommand;
import com.me.mdm.framework.syncml.xml.XML2SyncMLMessageConverter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The management session requests (wpserver) of a Windows device: a SyncML message (OMA DM 1.2) whose header's
 * Source is the device's UDID. A device that is not managed gets the answer 401 to the message's header. For a
 * managed device the request counts as its contact, each of its Alerts goes to its alert processor
 * (BaseAlertProcessor), and the answer acknowledges the header and each command of the message (Status 200). The
 * tree holds no generator of Windows management commands, so the answer carries no command and ends the session.
 */
public class WpServerRequestHandler extends BaseProcessDeviceRequestHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    public String processRequest(DeviceRequest deviceRequest) throws Exception {
        SyncMLMessage requestSyncML = new XML2SyncMLMessageConverter().transform(String.valueOf(deviceRequest.deviceRequestData));
        JSONObject header = new SyncMLMessageParser().parseSyncMLMessageHeader(requestSyncML);
        String udid = header.optString("UDID", null);
        Long customerId = header.has("CUSTOMER_ID") ? Long.valueOf(header.getString("CUSTOMER_ID")) : null;
        if (udid != null) {
            deviceRequest.initDeviceRequest(udid);
        }
        if (deviceRequest.resourceID == null) {
            LOGGER.log(Level.WARNING, "Windows management request of {0}, which is no managed device, refused", udid);
            return response(requestSyncML, "401", false);
        }
        updateAgentLastContact(deviceRequest);
        new BaseAlertProcessor().processWindowsAlertRequest(requestSyncML, udid, customerId);
        LOGGER.log(Level.INFO, "Windows management request of {0} with {1} commands answered", new Object[]{udid, requestSyncML.getSyncBody().getRequestCmds().size()});
        return response(requestSyncML, "200", true);
    }

    /** The answer to the message: the header's status and, when withCommands, a status 200 for each of its commands. */
    private static String response(SyncMLMessage requestSyncML, String headerStatus, boolean withCommands) {
        SyncMLHeader requestHeader = requestSyncML.getSyncHeader();
        String msgId = requestHeader.getMsgID() == null ? "1" : requestHeader.getMsgID();
        StringBuilder xml = new StringBuilder("<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr>")
                .append(element("VerDTD", requestHeader.getVerDTD() == null ? "1.2" : requestHeader.getVerDTD()))
                .append(element("VerProto", requestHeader.getVerProto() == null ? "DM/1.2" : requestHeader.getVerProto()))
                .append(element("SessionID", requestHeader.getSessionID()))
                .append(element("MsgID", msgId))
                .append("<Target>").append(element("LocURI", requestHeader.getSource() == null ? null : requestHeader.getSource().getLocUri())).append("</Target>")
                .append("<Source>").append(element("LocURI", requestHeader.getTarget() == null ? null : requestHeader.getTarget().getLocUri())).append("</Source>")
                .append("</SyncHdr><SyncBody>");
        int cmdId = 1;
        xml.append(status(cmdId++, msgId, "0", "SyncHdr", headerStatus));
        if (withCommands) {
            for (SyncMLRequestCommand command : requestSyncML.getSyncBody().getRequestCmds()) {
                xml.append(status(cmdId++, msgId, command.getRequestCmdId(), command.getCommandName(), "200"));
            }
        }
        return xml.append("<Final/></SyncBody></SyncML>").toString();
    }

    private static String status(int cmdId, String msgRef, String cmdRef, String cmd, String data) {
        return "<Status>" + element("CmdID", String.valueOf(cmdId)) + element("MsgRef", msgRef) + element("CmdRef", cmdRef) + element("Cmd", cmd) + element("Data", data) + "</Status>";
    }

    private static String element(String name, String value) {
        return value == null ? "" : "<" + name + ">" + WpEnrollmentRequestHandler.escape(value) + "</" + name + ">";
    }
}
