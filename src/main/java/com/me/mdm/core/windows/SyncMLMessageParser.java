package com.me.mdm.core.windows;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.mdm.framework.syncml.core.SyncMLHeader;
import com.me.mdm.framework.syncml.core.SyncMLMessage;
import com.me.mdm.framework.syncml.core.SyncMLRequestCommand;
import com.me.mdm.framework.syncml.core.data.Item;
import com.me.mdm.framework.syncml.requestcmds.AlertRequestCommand;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the values the server needs out of a SyncML message from a Windows device.
 */
public class SyncMLMessageParser {

    /**
     * The device's UDID (the header's Source) and, from the query of the server address the device
     * posts to (the header's Target, set by the enrollment as
     * .../wpserver?cid=..&erid=..&muid=..&encapiKey=..), CUSTOMER_ID, ENROLLMENT_REQUEST_ID and
     * MANAGED_USER_ID. Values missing from the message are left out.
     */
    public JSONObject parseSyncMLMessageHeader(SyncMLMessage syncMLMessage) {
        JSONObject header = new JSONObject();
        SyncMLHeader syncHeader = syncMLMessage.getSyncHeader();
        if (syncHeader.getSource() != null) {
            header.put("UDID", syncHeader.getSource().getLocUri());
        }
        if (syncHeader.getTarget() != null && syncHeader.getTarget().getLocUri() != null) {
            String serverAddress = syncHeader.getTarget().getLocUri().trim();
            int queryStart = serverAddress.indexOf('?');
            if (queryStart >= 0) {
                for (String param : serverAddress.substring(queryStart + 1).split("&")) {
                    int index = param.indexOf('=');
                    if (index > 0) {
                        String name = param.substring(0, index).replaceFirst("^amp;", "");
                        String value = decode(param.substring(index + 1));
                        if (name.equals("cid")) {
                            header.put("CUSTOMER_ID", value);
                        } else if (name.equals("erid")) {
                            header.put("ENROLLMENT_REQUEST_ID", value);
                        } else if (name.equals("muid")) {
                            header.put("MANAGED_USER_ID", value);
                        }
                    }
                }
            }
        }
        return header;
    }

    /**
     * One JSON per item of each Alert in the message, keyed as WindowsSyncMLAlert reads it: the
     * item's meta type, source URI and data, with the device's UDID, RESOURCE_ID and CUSTOMER_ID.
     */
    public JSONArray parseSyncMLAlertRequest(SyncMLMessage syncMLMessage, String deviceUDID, Long customerID) {
        JSONArray alerts = new JSONArray();
        Long resourceID = null;
        boolean resourceLooked = false;
        for (SyncMLRequestCommand command : syncMLMessage.getSyncBody().getRequestCmds()) {
            if (command instanceof AlertRequestCommand) {
                for (Item item : command.getRequestItems()) {
                    if (!resourceLooked) {
                        resourceID = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(deviceUDID, customerID);
                        resourceLooked = true;
                    }
                    JSONObject alert = new JSONObject();
                    alert.put("AlertItemMetaType", item.getMeta() == null ? null : item.getMeta().getType());
                    alert.put("AlertItemSource", item.getSource() == null ? null : item.getSource().getLocUri());
                    alert.put("AlertItemDataValue", item.getData() == null ? null : item.getData().toString());
                    alert.put("UDID", deviceUDID);
                    alert.put("RESOURCE_ID", resourceID);
                    alert.put("CUSTOMER_ID", customerID == null ? null : customerID.toString());
                    alerts.put(alert);
                }
            }
        }
        return alerts;
    }

    /**
     * The URL-decoded value; a value that isn't validly encoded is kept as sent.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return value;
        }
    }
}
