/*
 * A VPPServiceConfigHandler for the V2 service: it fetches the service config with a GET through
 * the V2 request handler and records URLs and last sync time under the V2 key, leaving the overall
 * flow to the parent class.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

import com.me.mdm.server.apps.ios.vpp.VPPAppAPIRequestHandler;
import com.me.mdm.server.apps.ios.vpp.VPPV2APIRequestHandler;

import java.util.HashMap;

import org.json.JSONObject;

public class VPPV2ServiceConfigHandler extends VPPServiceConfigHandler {

    @Override
    protected String getVPPURLsLastSyncedTime() {
        return VPPAppAPIRequestHandler.getServiceUrl("VppV2ServiceUrlsLastSyncTime");

    }

    @Override
    protected JSONObject getVPPServiceConfigResponse() throws Exception{
        // Passes null for the unused request arguments; only the service name and HTTP method
        // matter.
        return VPPV2APIRequestHandler.processVPPRequestAndGetResponse(null, "serviceConfig", null, null, "GET");
    }

    @Override
    protected void populateVPPServiceDetails(HashMap<String, String> responseMap) throws Exception{
        populateVPPServiceDetails(responseMap,"VppV2ServiceUrlsLastSyncTime");
    }

    @Override
    protected void setServiceURLMap() {
        VPPV2APIRequestHandler.setServiceUrlMap();
    }

}
