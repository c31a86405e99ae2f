package com.adventnet.sym.server.mdm.apps.vpp;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.apps.ios.vpp.VPPAppAPIRequestHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The service configuration of Apple's volume purchase service (original API; VPPV2ServiceConfigHandler
 * for V2): the URL of each service, fetched from the serviceConfig service at most once a day and
 * kept as server parameters <prefix>_<service> (e.g. VppV2ServiceUrls_getAssets for the last-sync key
 * VppV2ServiceUrlsLastSyncTime), the time of the fetch under the last-sync key, and loaded into the
 * request handler's URL map.
 */
public class VPPServiceConfigHandler {

    protected static Logger logger = Logger.getLogger("MDMVPPAppsMgmtLogger");

    private static final String LAST_SYNC_KEY = "VppServiceUrlsLastSyncTime";

    private static final long SYNC_INTERVAL = 24L * 60 * 60 * 1000;

    /**
     * Fetches and stores the service URLs when they were never fetched or the last fetch is older
     * than a day, then loads the stored URLs. A failed fetch is logged and the stored URLs stay.
     */
    public void checkAndFetchServiceUrl() {
        try {
            String lastSynced = getVPPURLsLastSyncedTime();
            if (lastSynced == null || System.currentTimeMillis() - Long.parseLong(lastSynced) > SYNC_INTERVAL) {
                JSONObject response = getVPPServiceConfigResponse();
                if (response == null || response.has("errorNumber")) {
                    logger.log(Level.WARNING, "VPP service configuration not fetched: {0}", response);
                } else {
                    JSONObject urls = response.optJSONObject("urls") != null ? response.getJSONObject("urls") : response;
                    HashMap<String, String> responseMap = new HashMap<String, String>();
                    for (Iterator<String> keys = urls.keys(); keys.hasNext();) {
                        String key = keys.next();
                        if (urls.get(key) instanceof String) {
                            responseMap.put(key, urls.getString(key));
                        }
                    }
                    populateVPPServiceDetails(responseMap);
                }
            }
            setServiceURLMap();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in checkAndFetchServiceUrl", ex);
        }
    }

    protected String getVPPURLsLastSyncedTime() {
        return VPPAppAPIRequestHandler.getServiceUrl(LAST_SYNC_KEY);
    }

    protected JSONObject getVPPServiceConfigResponse() throws Exception {
        return VPPAppAPIRequestHandler.processVPPRequestAndGetResponse(null, "serviceConfig", null);
    }

    protected void populateVPPServiceDetails(HashMap<String, String> responseMap) throws Exception {
        populateVPPServiceDetails(responseMap, LAST_SYNC_KEY);
    }

    /** Stores each service URL under <last-sync key without "LastSyncTime">_<service>, then the time under the last-sync key. */
    protected void populateVPPServiceDetails(HashMap<String, String> responseMap, String lastSyncKey) throws Exception {
        String prefix = lastSyncKey.endsWith("LastSyncTime") ? lastSyncKey.substring(0, lastSyncKey.length() - "LastSyncTime".length()) : lastSyncKey;
        for (Map.Entry<String, String> entry : responseMap.entrySet()) {
            SyMUtil.updateSyMParameter(prefix + "_" + entry.getKey(), entry.getValue());
        }
        SyMUtil.updateSyMParameter(lastSyncKey, String.valueOf(System.currentTimeMillis()));
        logger.log(Level.INFO, "VPP service URLs stored for {0}: {1}", new Object[]{prefix, responseMap.keySet()});
    }

    /** The original API's requests take their URLs from the stored parameters when they are made, so there is no map to load. */
    protected void setServiceURLMap() {
    }
}
