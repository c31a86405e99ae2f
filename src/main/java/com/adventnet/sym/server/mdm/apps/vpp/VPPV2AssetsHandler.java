/*
 * Overrides the asset lookup to fetch a business store's assets through paginated GET "getAssets"
 * calls. It first looks up the store's token, then passes the raw response to
 * VPPV2ResponseProcessor, which turns it into a map.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

import com.me.mdm.server.apps.ios.vpp.VPPTokenDataHandler;
import com.me.mdm.server.apps.ios.vpp.VPPV2APIRequestHandler;

import java.util.HashMap;
import java.util.logging.Level;

public class VPPV2AssetsHandler extends VPPAssetsHandler {

    @Override
    public HashMap getVppAssetDetailsMap(Long businessStoreID) {
        // Starts as an empty map, so any failure in the token lookup, the request or the
        // processing is logged and an empty map is returned.
        HashMap appDetails = new HashMap<>();
        try {
            String sToken=VPPTokenDataHandler.getVppToken(businessStoreID);
            Object response = VPPV2APIRequestHandler.processAndGetResponseForPaginatedGetRequest("getAssets", sToken, "GET", null);
            appDetails = (HashMap) VPPV2ResponseProcessor.processResponse(response, "getAssets");
        } catch (Exception e) {
            logger.log(Level.SEVERE," Exception in addVPPAssetsDetails ",e);
        }
        return appDetails;
    }

}
