package com.me.mdm.server.apps.ios.vpp;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests to Apple's volume purchase service, V2 API (clientConfig, serviceConfig, getAssets, getUsers, createUsers,
 * retireUsers, eventStatus, ...). Apple's service is outside this program and no request is sent from here: every
 * request is answered with the service's error form ({"errorNumber", "errorMessage"}), which the response processor
 * (VPPV2ResponseProcessor) and its callers already handle as a failed call. The service URLs are those stored by the
 * service configuration (server parameters VppV2ServiceUrls_<service>, VPPServiceConfigHandler).
 */
public class VPPV2APIRequestHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMVPPAppsMgmtLogger");

    /** errorNumber of a request that could not reach the service (the product's common VPP failure). */
    public static final int SERVICE_NOT_REACHABLE = 888800;

    private static final Map<String, String> SERVICE_URLS = new ConcurrentHashMap<String, String>();

    private static final String[] SERVICES = {"clientConfig", "serviceConfig", "getAssets", "getUsers", "createUsers", "retireUsers",
            "getAssignments", "associateAssets", "disassociateAssets", "eventStatus"};

    /** Loads the stored URL of each service. */
    public static void setServiceUrlMap() {
        SERVICE_URLS.clear();
        for (String service : SERVICES) {
            String url = SyMUtil.getSyMParameter("VppV2ServiceUrls_" + service);
            if (url != null) {
                SERVICE_URLS.put(service, url);
            }
        }
    }

    private static JSONObject notReachable(String service) {
        LOGGER.log(Level.WARNING, "VPP service {0} is outside this server; no request sent", service);
        JSONObject error = new JSONObject();
        error.put("errorNumber", SERVICE_NOT_REACHABLE);
        error.put("errorMessage", "mdm.vpp.sync.failureCommonMessage");
        return error;
    }

    /** One request (command: the body, queryParams: the query) to the service; the service's answer. */
    public static JSONObject processVPPRequestAndGetResponse(String command, String service, String sToken, JSONObject queryParams, String method) {
        return notReachable(service);
    }

    /** A GET over all pages of the service; one answer per page. */
    public static JSONArray processAndGetResponseForPaginatedGetRequest(String service, String sToken, String method, JSONObject queryParams) {
        JSONArray pages = new JSONArray();
        pages.put(notReachable(service));
        return pages;
    }

    /**
     * The users' request sent in chunks of the service's limit (limitKey); SUCCESS_MAP holds the answers of the chunks
     * that went through, FAILURE_MAP those of the chunks that failed.
     */
    public static HashMap<String, List<JSONObject>> processVPPUsersRequestAndGetResponse(Collection<?> requestUserModels, String sToken, String service, String limitKey, String method) {
        HashMap<String, List<JSONObject>> response = new HashMap<String, List<JSONObject>>();
        response.put("SUCCESS_MAP", new ArrayList<JSONObject>());
        List<JSONObject> failures = new ArrayList<JSONObject>();
        if (requestUserModels != null && !requestUserModels.isEmpty()) {
            failures.add(notReachable(service));
        }
        response.put("FAILURE_MAP", failures);
        return response;
    }
}
