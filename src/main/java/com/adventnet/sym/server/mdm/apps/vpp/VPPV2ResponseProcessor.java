/*
 * Turns an already parsed JSON response from the app and book licensing service into plain Java
 * maps or Properties, choosing the parser from the service name passed to processResponse. The
 * five parsers share only the logger and never touch each other's output. Each one treats a
 * payload carrying "errorNumber" as a failure and hands back its number and message in place of
 * data. The asset, assignment and user parsers walk an array of pages, while the client-config and
 * event parsers read a single object.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VPPV2ResponseProcessor {
    /**
     * Shared by every parser here; it records skipped pages, unknown product types and errors that
     * are caught.
     */
    public static Logger logger = Logger.getLogger("MDMVPPAppsMgmtLogger");
    /**
     * The service name is matched ignoring case, and an unknown name returns null. The caller must
     * pass a JSONObject for "clientConfig" and "eventStatus" and a JSONArray for the other three.
     * A wrong type throws ClassCastException, which only the client-config parser catches.
     */
    public static Object processResponse(Object response, String vppService) throws JSONException{
        if (vppService.equalsIgnoreCase("clientConfig"))
            return processVPPV2ClientConfigResponse(response);
        if (vppService.equalsIgnoreCase("getAssets"))
            return processVPPAssetsResponse(response);
        if (vppService.equalsIgnoreCase("getAssignments"))
            return processVPPAssignmentsResponse(response);
        if (vppService.equalsIgnoreCase("eventStatus"))
            return processEventResponse(response);
        if (vppService.equalsIgnoreCase("getUsers"))
            return processGetVPPUsersResponse(response);
        return null;
    }

    /**
     * Only the presence of the "errorNumber" key counts; its value is never looked at.
     */
    private static boolean checkIfErrorResponse(JSONObject responseJSON) {
        boolean isErrorResponse = false;
        if(responseJSON.has("errorNumber"))
            isErrorResponse=true;
        return isErrorResponse;
    }

    /**
     * Any exception is logged and the Properties built so far are returned. Every mandatory read
     * comes before the first put, so a missing key or a bad date usually yields an empty result.
     */
    private static Properties processVPPV2ClientConfigResponse(Object response) {
        Properties vppClientConfigProps = new Properties();
        try{
            JSONObject responseJSON = (JSONObject) response;
            if(!checkIfErrorResponse(responseJSON)){
                // JSONObject.get throws when a key is absent, so "countryISO2ACode", "uId",
                // "defaultPlatform", "tokenExpirationDate" and "locationName" are all required for
                // a normal response.
                String vppCountryCode = (String)responseJSON.get("countryISO2ACode"); //locale
                String uniqueId = (String) responseJSON.get("uId"); //locationId
                String defaultPlatform = (String) responseJSON.get("defaultPlatform"); //default platform

                String tokenExpirationDateStr = (String)responseJSON.get("tokenExpirationDate");
                // The pattern ends in a numeric zone offset, so the date string must carry an
                // offset such as +0000; text that fails to parse raises ParseException into the
                // catch below.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date expDate = dateFormat.parse(tokenExpirationDateStr);
                // Starts as the current time and is replaced by the parsed date as epoch
                // milliseconds.
                Long expTime = MDMUtil.getCurrentTimeInMillis();
                if(expDate != null){
                    expTime = expDate.getTime();
                }
                String locationName = (String)responseJSON.get("locationName"); //locationName
                // The default contains "business", so a response without "websiteURL" ends up with
                // ORG_TYPE 1.
                String websiteURL = responseJSON.optString("websiteURL","https://business.apple.com");

                if(vppCountryCode != null) {
                    vppClientConfigProps.put("COUNTRY_CODE", vppCountryCode);
                }
                if (uniqueId != null) {
                    // The same identifier is stored under two keys, and callers may read either
                    // one.
                    vppClientConfigProps.put("BUSINESSSTORE_IDENTIFICATION", uniqueId);
                    vppClientConfigProps.put("LOCATION_ID", uniqueId);
                }
                if (defaultPlatform != null) {
                    vppClientConfigProps.put("DEFAULT_PLATFORM", defaultPlatform);
                }
                if (expTime != null) {
                    vppClientConfigProps.put("EXPIRY_DATE", expTime);
                }
                if (locationName != null) {
                    vppClientConfigProps.put("LOCATION_NAME", locationName);
                }
                // This overwrites the string stored a few lines earlier, so DEFAULT_PLATFORM
                // always ends up as an integer: 0 for "enterprisestore" in any case, 1 for every
                // other platform.
                if (defaultPlatform != null) {
                    if (defaultPlatform.equalsIgnoreCase("enterprisestore")) {
                        vppClientConfigProps.put("DEFAULT_PLATFORM", 0);
                    } else {
                        vppClientConfigProps.put("DEFAULT_PLATFORM", 1);
                    }
                }
                // Organisation type derived from the website URL; business is the default
                if (websiteURL != null) {
                    int orgType = 1;
                    // "business" is tested first, so a URL containing both words gives 1. Only a
                    // URL with "school" and no "business" gives 2, and a URL with neither word
                    // keeps the default of 1.
                    if (websiteURL.contains("business")) {
                        orgType = 1;
                    } else if (websiteURL.contains("school")) {
                        orgType = 2;
                    }
                    vppClientConfigProps.put("ORG_TYPE", orgType);
                }

                // The "mdmInfo" object is attached only when this feature flag is off and the
                // object has at least one key.
                Boolean isSharedVPPToken = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("IsSharedVPPToken");
                if(!isSharedVPPToken){

                    JSONObject mdmInfo = responseJSON.optJSONObject("mdmInfo");

                    if(mdmInfo!=null && mdmInfo.length()>0){
                        vppClientConfigProps.put("mdmInfo", mdmInfo);
                    }

                }

            }else {
                // The error number is copied as it stands, while getString requires a message; if
                // the message is missing, the catch returns an empty result.
                vppClientConfigProps.put("errorNumber", responseJSON.get("errorNumber"));
                vppClientConfigProps.put("errorMessage", responseJSON.getString("errorMessage"));
            }

        }catch(Exception e){
            logger.log(Level.INFO,"Exception in processVPPV2ClientConfigResponse",e);
        }
        return vppClientConfigProps;
    }

    /**
     * Returns a map from adamId to a Properties of license counts, or error keys if a page reports
     * an error. A null or empty array gives an empty map. An error page stops the loop, but assets
     * from earlier pages stay in the map. If an adamId repeats across pages, the later entry wins.
     */
    private static HashMap<String,  Object> processVPPAssetsResponse(Object response) {
        JSONArray responseArray = (JSONArray) response;
        HashMap<String, Object> vppAssetsMap;
        if (responseArray !=null && responseArray.length() > 0){
            vppAssetsMap = new HashMap<>(responseArray.length());
        }else{
            vppAssetsMap = new HashMap<>(1);
        }
        int index=0;
        if (responseArray !=null && responseArray.length() > 0){
            do{
                // This is the same array as responseArray, cast again.
                JSONObject responseJSON = ((JSONArray)response).getJSONObject(index);
                if(responseJSON.has("errorNumber")){
                    vppAssetsMap.put("errorNumber", responseJSON.get("errorNumber"));
                    vppAssetsMap.put("errorMessage", responseJSON.getString("errorMessage"));
                    logger.log(Level.WARNING, "Error in vppAssets response: {0}", vppAssetsMap);
                    break;
                }
                // A page without "assets" makes get throw JSONException, which nothing here
                // catches, so it reaches the caller.
                JSONArray assetArray = (JSONArray) responseJSON.get("assets");
                if (assetArray!=null && assetArray.length()>0){
                    for(int i=0;i < assetArray.length();i++){
                        Properties prop = new Properties();
                        JSONObject assetJSON = assetArray.getJSONObject(i);
                        String adamId = assetJSON.get("adamId").toString();
                        // Reading through toString accepts both JSON numbers and numeric strings.
                        // A non-numeric value throws NumberFormatException out of the method.
                        Integer assignedAppCount = Integer.parseInt(assetJSON.get("assignedCount").toString());
                        Integer availableAppCount = Integer.parseInt(assetJSON.get("availableCount").toString());
                        Integer retiredCount = Integer.parseInt(assetJSON.get("retiredCount").toString());
                        String productType = assetJSON.getString("productType");
                        // Matching ignores case: "App" maps to 8, and "Book" or any other type
                        // maps to 10 after being logged.
                        int productTypeId = 8;
                        if(productType.equalsIgnoreCase("App")){
                            productTypeId = 8;
                        }else if(productType.equalsIgnoreCase("Book")){
                            productTypeId = 10;
                        }else{
                            logger.log(Level.INFO, "New ProductType:=> {0} apart from the known ones. Hence, considering this as Book", productType);
                            productTypeId = 10;
                        }
                        String pricingParam = assetJSON.get("pricingParam").toString();
                        Integer quality = pricingParam.equals("STDQ")?(new Integer(1)):(new Integer(1));
                        Boolean deviceAssignable = Boolean.parseBoolean(assetJSON.get("deviceAssignable").toString());
                        Integer totalLicenseCount = Integer.parseInt(assetJSON.get("totalCount").toString());
                        // parseBoolean is true only for "true" in any case, so "revocable" given
                        // as "yes" becomes IS_IRREVOCABLE true.
                        Boolean isIrrevocable = !Boolean.parseBoolean(assetJSON.get("revocable").toString());
                        // from app definition
                        prop.put("IS_IRREVOCABLE", isIrrevocable);
                        // from asset
                        prop.put("ASSIGNED_LICENSE_COUNT", assignedAppCount);
                        prop.put("AVAILABLE_LICENSE_COUNT", availableAppCount);
                        prop.put("RETIRED_COUNT", retiredCount);
                        prop.put("PRICING_PARAM", quality);
                        prop.put("IS_DEVICE_ASSIGNABLE", deviceAssignable);
                        prop.put("TOTAL_LICENSE", totalLicenseCount);
                        prop.put("ASSET_TYPE", productTypeId);
                        vppAssetsMap.put(adamId, prop);
                    }
                }else{
                    logger.log(Level.INFO,"No assets available");
                }
                index++;
            }while(index < responseArray.length());
        }
        return vppAssetsMap;
    }

    /**
     * Collects device serial numbers and client user IDs from every page into two cumulative lists
     * under "device" and "user". The same list objects are stored again for each page, so the map
     * always holds the running totals, and duplicates are kept. An error page stops the loop,
     * leaving lists from earlier pages alongside the error keys. An empty input gives a map
     * without "user" or "device".
     */
    private static HashMap<String, Object> processVPPAssignmentsResponse(Object response) {
       ArrayList<String> userList = new ArrayList<String>();
       ArrayList<String> deviceList = new ArrayList<String>();
        JSONArray responseArray = (JSONArray) response;
        HashMap<String, Object> vppAssignmentsMap;
        if (responseArray !=null && responseArray.length() > 0){
            vppAssignmentsMap= new HashMap<String, Object>(responseArray.length());
        }else{
            vppAssignmentsMap= new HashMap<String, Object>(1);
        }
        int index=0;
        if (responseArray !=null && responseArray.length() > 0) {
            do{
                JSONObject responseJSON = responseArray.getJSONObject(index);
                if(responseJSON.has("errorNumber")){
                    vppAssignmentsMap.put("errorNumber", responseJSON.get("errorNumber"));
                    vppAssignmentsMap.put("errorMessage", responseJSON.getString("errorMessage"));
                    logger.log(Level.WARNING, "Error in vppAssets response: {0}", vppAssignmentsMap);
                    break;
                }
                JSONArray assignmentsArray = (JSONArray)responseJSON.get("assignments");
                if(assignmentsArray != null && assignmentsArray.length()>0){
                    for(int i=0;i < assignmentsArray.length();i++){
                        JSONObject assignmentJSON = assignmentsArray.getJSONObject(i);
                        // opt returns null for an absent key, and the cast throws if the value is
                        // not a string. One assignment can add to both lists, and empty strings
                        // are skipped.
                        String serialNumber = (String)assignmentJSON.opt("serialNumber");
                        String clientUserID = (String)assignmentJSON.opt("clientUserId");
                        if(!MDMStringUtils.isEmpty(serialNumber)){
                            deviceList.add(serialNumber);
                        }
                        if(!MDMStringUtils.isEmpty(clientUserID)){
                            userList.add(clientUserID);
                        }
                    }
                }

                // These puts are repeated for every page, even a page with no assignments.
                vppAssignmentsMap.put("user", userList);
                vppAssignmentsMap.put("device", deviceList);

                index++;
            }while(index < responseArray.length());
        }
        return vppAssignmentsMap;
    }

    /**
     * Groups user objects from every page by their "status" value. Unlike the asset and assignment
     * parsers, a page without "users" is logged and skipped instead of stopping the walk. Within
     * each status, users keep page order and then array order. A user without "status" makes
     * getString throw out of the method.
     */
    private static Map<String, List<JSONObject>> processGetVPPUsersResponse(Object apiResponse) {
        JSONArray apiResponseJSONArray = (JSONArray) apiResponse;
        Map<String, List<JSONObject>> vppStatusToUsersMap = new HashMap<>();

        for (int i = 0; i < apiResponseJSONArray.length(); i++){
            JSONObject paginatedResponse = (JSONObject) apiResponseJSONArray.get(i);
            //Processing the fetched response
            if(!paginatedResponse.has("users")) {
                if (paginatedResponse.has("errorNumber")) {
                    logger.log(Level.SEVERE, "The Current part ended in Error due to Error Number :{0}, Error Message", new Object[]{paginatedResponse.get("errorNumber"), paginatedResponse.get("errorMessage")});
                } else {
                    logger.log(Level.SEVERE, "Unknown Error Received", new Object[]{paginatedResponse});
                }
                continue;
            }
                JSONArray users = paginatedResponse.getJSONArray("users");
                users.forEach(  user ->{
                    JSONObject userDetails = (JSONObject) user;
                    String status = userDetails.getString("status");
                    // Creates the list the first time a status is seen; the next line then appends
                    // to whichever list is stored.
                    vppStatusToUsersMap.putIfAbsent(status, new ArrayList<>());
                    vppStatusToUsersMap.get(status).add(userDetails);
                });
        }
        return vppStatusToUsersMap;
    }


    /**
     * A null response is logged and gives an empty map, and an error response gives only the error
     * keys. Otherwise the result depends on "eventStatus": COMPLETE, PENDING and FAILED fill
     * "status" and counts, and any other or missing status leaves the map empty.
     */
    private static HashMap<String, Object> processEventResponse(Object eventResponse) {
        HashMap<String, Object> eventResponseProps = new HashMap<String, Object>();
        if (eventResponse != null) {
            JSONObject eventResponseJSON = (JSONObject) eventResponse;
            if (eventResponseJSON.length() >= 0) {
                // This is read before the error check; an absent "eventStatus" gives an empty
                // string, so an error response still returns its error.
                String status = eventResponseJSON.optString("eventStatus");
                if(!eventResponseJSON.has("errorNumber")){
                    // optString returns an empty string for a missing key, so the switch never
                    // sees null and falls to default.
                    switch (status) {
                        case "COMPLETE": {
                            eventResponseProps.put("status", "COMPLETE");
                            break;
                        }
                        case "PENDING": {
                            eventResponseProps.put("status", "PENDING");
                            if(eventResponseJSON.has("ASSOCIATION")) {
                                eventResponseProps.put("numRequested", eventResponseJSON.getInt("numRequested"));
                            }
                            // getInt throws JSONException when "numCompleted" is missing or not
                            // numeric, and that exception reaches the caller.
                            eventResponseProps.put("numCompleted", eventResponseJSON.getInt("numCompleted"));
                            break;
                        }
                        case "FAILED": {
                            eventResponseProps.put("status", "FAILED");
                            // A FAILED event must carry both counts, or getInt throws out of the
                            // method.
                            eventResponseProps.put("numRequested", eventResponseJSON.getInt("numRequested"));
                            eventResponseProps.put("numCompleted", eventResponseJSON.getInt("numCompleted"));
                            if (eventResponseJSON.has("failures")) {
                                JSONArray failures = (( JSONObject) eventResponse).getJSONArray("failures");
                                // Collects every failing asset across all failures, keyed by
                                // adamId. If an asset repeats, the later failure overwrites it.
                                // For example, a failure whose errorInfo lists assets A and B
                                // yields {"A":{errorMessage, errorNumber}, "B":{errorMessage,
                                // errorNumber}}, both with that failure's number and message.
                                JSONObject assetErrorMap = new JSONObject();
                                for (int i = 0; i < failures.length(); i++) {
                                    JSONObject failedInfo = failures.getJSONObject(i);
                                    JSONArray failureAssets = new JSONArray();
                                    if(failedInfo.has("errorInfo")){
                                        JSONObject errorInfo = failedInfo.getJSONObject("errorInfo");
                                        JSONArray assets = errorInfo.optJSONArray("assets");
                                        // Only failures with "errorInfo" contribute. Their
                                        // "errorNumber" and "errorMessage" are then required and
                                        // are shared by every asset listed in that failure.
                                        Integer errorNumber = Integer.parseInt(failedInfo.get("errorNumber").toString());
                                        String errorMessage = (String) failedInfo.get("errorMessage");
                                        if (assets != null) {
                                            for (int j = 0; j < assets.length(); j++) {
                                                JSONObject assetObj = assets.getJSONObject(j);
                                                String adamID = assetObj.getString("adamId");
                                                failureAssets.put(adamID);
                                                JSONObject errorMap = new JSONObject();
                                                errorMap.put("errorMessage", errorMessage);
                                                errorMap.put("errorNumber", errorNumber);
                                                assetErrorMap.put(adamID, errorMap);
                                            }
                                        }
                                    }
                                    // The same JSONObject is stored each time, so assets added by
                                    // later failures also appear under "failures".
                                    if (assetErrorMap.length()>0) {
                                        eventResponseProps.put("failures", assetErrorMap);
                                    }
                                }
                                if (eventResponseJSON.has("errorNumber")) {
                                    eventResponseProps.put("errorNumber", eventResponseJSON.get("errorNumber"));
                                    eventResponseProps.put("errorMessage", eventResponseJSON.get("errorMessage"));
                                } else {
                                    // Failures without an error number and message; log the improper response
                                    logger.log(Level.INFO, "VPP_V2_IMPROPER_RESPONSE: This case is not proper as an error must be available as a failure reason");

                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }else{
                    // get requires "errorMessage" too, so an error response without a message
                    // throws JSONException to the caller.
                    eventResponseProps.put("errorNumber", eventResponseJSON.get("errorNumber"));
                    eventResponseProps.put("errorMessage", eventResponseJSON.get("errorMessage"));
                }
            }
        } else {
            logger.log(Level.WARNING, "Warning!!!. Event response cannot be empty");
        }
        return eventResponseProps;
    }
}
