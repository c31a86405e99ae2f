/*
 * Extracts the device UDID for plist requests. The request body is sanitized and parsed into a
 * map, and its UDID is reconciled with the udid query parameter through the inherited
 * validateUDID.
 */
package com.me.mdm.webclient.filter;

import com.adventnet.sym.server.mdm.PlistWrapper;
import com.me.mdm.agent.handlers.DeviceRequest;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class PlistAuthenticationHandler extends MDMDeviceUnifiedAuthenticationHandler {
    
    @Override
    public String extractUDID(HttpServletRequest request, DeviceRequest devicerequest) throws Exception {
        String paramUDID = request.getParameter("udid");
        String sUDID = null;

        // An empty body returns null without consulting the query parameter. The cast requires the
        // body to be a String.
        if(!((String)devicerequest.deviceRequestData).isEmpty()){
            String strData = AuthenticationHandlerUtil.sanitizeXML((String)devicerequest.deviceRequestData);
            HashMap hashPlist = PlistWrapper.getHashFromPlist(strData);
            String bodyUDID = (String)hashPlist.get("UDID");
            sUDID = validateUDID(paramUDID, bodyUDID);
        }

        return sUDID;
    }
}
