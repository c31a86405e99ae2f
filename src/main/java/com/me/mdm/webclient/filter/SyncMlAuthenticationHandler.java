/*
 * Extracts the device UDID for SyncML requests. The body is converted into a SyncMLMessage, its
 * header is parsed into JSON, and the header's UDID is reconciled with the udid query parameter
 * through the inherited validateUDID.
 */
package com.me.mdm.webclient.filter;

import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.core.windows.SyncMLMessageParser;
import com.me.mdm.framework.syncml.core.SyncMLMessage;
import com.me.mdm.framework.syncml.xml.XML2SyncMLMessageConverter;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SyncMlAuthenticationHandler extends MDMDeviceUnifiedAuthenticationHandler {

    @Override
    public String extractUDID(HttpServletRequest request, DeviceRequest devicerequest) throws Exception {
        String paramUDID = request.getParameter("udid");
        String sUDID = null;

        // An empty body returns null and the udid parameter is never checked. The cast requires
        // the body to be a String.
        if(!((String)devicerequest.deviceRequestData).isEmpty()){
            String strData = (String)devicerequest.deviceRequestData;
            XML2SyncMLMessageConverter converter = new XML2SyncMLMessageConverter();
            SyncMLMessage requestSyncML = converter.transform(strData);
            SyncMLMessageParser parser = new SyncMLMessageParser();
            JSONObject syncMLHeader = parser.parseSyncMLMessageHeader(requestSyncML);
            // A header without a UDID passes null as the body value to validateUDID.
            String bodyUDID = JSONUtil.getString(syncMLHeader, "UDID", null);
            sUDID = validateUDID(paramUDID, bodyUDID);
        }

        return sUDID;
    }

}
