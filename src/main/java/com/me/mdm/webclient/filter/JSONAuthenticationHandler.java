/*
 * Pulls the device UDID out of a JSON request body for MDMDeviceUnifiedAuthenticationHandler. It
 * then reconciles that value with the udid query parameter through validateUDID.
 */
package com.me.mdm.webclient.filter;

import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.mdm.agent.handlers.DeviceRequest;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class JSONAuthenticationHandler extends MDMDeviceUnifiedAuthenticationHandler{
    @Override
    public String extractUDID(HttpServletRequest request, DeviceRequest devicerequest) throws Exception{
        String paramUDID = request.getParameter("udid");
        String sUDID = null;
        // An empty body skips extraction entirely, and null is returned without calling
        // validateUDID.
        if(!((String)devicerequest.deviceRequestData).isEmpty())
        {
            String strUDID = null;
            String strData = (String) devicerequest.deviceRequestData;
            JSONObject strDataJSONObject = new JSONObject(strData);
            // strUDID is always null at this point, so the branch depends only on whether the URI
            // matches DRS_SERVLET_PATTERN. Matching requests carry the UDID inside a MsgRequest
            // object, and without that key strUDID stays null.
            if (strUDID == null && DRS_SERVLET_PATTERN.matcher(request.getRequestURI()).matches())
            {
                if (strDataJSONObject.has("MsgRequest"))
                {
                    JSONObject msgRequestJSONObject = (JSONObject) new JSONObject(strData).get("MsgRequest");
                    strUDID = JSONUtil.getString(msgRequestJSONObject, "UDID", null);
                }
            }
            else
            {
                // Requests on other URIs read UDID from the top level of the body.
                strUDID = JSONUtil.getString(strDataJSONObject, "UDID", null);
            }
            sUDID = validateUDID(paramUDID, strUDID);
        }
        return sUDID;
    }
}
