/*
 * Looks up Windows wake-up credentials (package SID, client secret and PFN) for two separate
 * clients, one keyed with prefix "1." and one with "2.", and returns one value per call by key.
 * Each method first reads its own map from the cache API. Only when that map is missing or empty
 * does it post a request to a cloud endpoint, fill the map from the reply or from application
 * properties, and store it back so later calls skip the network. Both clients fall back to the
 * same two application properties.
 */
package com.me.mdm.onpremise.server.windows.oauth;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.util.CloudAPIDataPost;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsWakeUpCredentialHandler 
{
    private static Logger logger = Logger.getLogger("MDMLogger");
    /**
     * Cache names holding each client's credential map; get and put both pass 0 as the second
     * argument.
     */
    private static final String WINDOWS_MDM_CLIENT_WAKEUP_CREDENTIALS_CACHE = "WINDOWS_MDM_CLIENT_WAKEUP_CREDENTIALS_CACHE";
    private static final String WINDOWS_APP_WAKEUP_CREDENTIALS_CACHE = "WINDOWS_APP_WAKEUP_CREDENTIALS_CACHE";

    /**
     * These serve as keys in the cached maps and as field names read from the cloud reply; any
     * other key passed by a caller yields "".
     */
    private static final String WINDOWS_MDM_CLIENT_WAKEUP_CLIENT_ID = "1.WPNSINFO.PACKAGE_SID";
    private static final String WINDOWS_MDM_CLIENT_WAKEUP_CLIENT_SECRET = "1.WPNSINFO.CLIENT_SECRET";
    private static final String WINDOWS_APP_WAKEUP_CLIENT_ID = "2.WPNSINFO.PACKAGE_SID";
    private static final String WINDOWS_APP_WAKEUP_CLIENT_SECRET = "2.WPNSINFO.CLIENT_SECRET";
    /**
     * Sent as the "keys" value in the request body to select which credential set the endpoint
     * returns.
     */
    private static final String WINDOWS_MDM_CLIENT_WAKEUP_KEYS = "WINDOWS_MDM_CLIENT_WAKEUP_KEYS";
    private static final String WINDOWS_MDM_CLIENT_PFN="1.WPNSINFO.PFN";
    private static final String WINDOWS_APP_WAKEUP_PFN = "2.WPNSINFO.PFN";
    private static final String WINDOWS_APP_WAKEUP_KEYS = "WINDOWS_APP_WAKEUP_KEYS";

    public static String getMDMClientCredentials(final String key) {
        // Starting with an empty map means an exception from the cache lookup, including a failed
        // cast, still ends in an empty-string result.
        HashMap  windowsClientCredentials = new HashMap();
        try
        {
            windowsClientCredentials = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache(WINDOWS_MDM_CLIENT_WAKEUP_CREDENTIALS_CACHE, 0);
            // Once a non-empty map is cached, this method never contacts the cloud again for this
            // client.
            if (windowsClientCredentials == null || windowsClientCredentials.isEmpty()) {
                windowsClientCredentials = new HashMap();
                Properties props = new MDMUtil().getMDMApplicationProperties();
                String postUrl = "https://mdm.vendor.example/api/v1/mdm/secretkeys";
                CloudAPIDataPost postData = new CloudAPIDataPost();
                JSONObject submitJSONObject = new JSONObject();
                submitJSONObject.put("keys", WINDOWS_MDM_CLIENT_WAKEUP_KEYS);
                postData.encryptAndPostDataToCloud(postUrl, submitJSONObject, "keys");
                // Only statuses whose text begins with "20" take this branch: 200 or 204 do, while
                // 404, 210 or a null status fall through to the property defaults.
                if (postData.status != null && postData.status.toString().startsWith("20")) {
                    String responseContent = postData.response;
                    logger.log(Level.INFO, "Data for Windows keys obtained from cloud successfully.");
                    // If the reply is not valid JSON, the map stays empty and is not cached, so
                    // this call returns "" and the next call retries the cloud.
                    if (SyMUtil.isValidJSON(responseContent)) {
                        JSONObject responseJSONObject = new JSONObject(responseContent);
                        // optString uses the property only when the reply lacks the field; a field
                        // that is present wins even if empty.
                        windowsClientCredentials.put(WINDOWS_MDM_CLIENT_WAKEUP_CLIENT_ID, responseJSONObject.optString(WINDOWS_MDM_CLIENT_WAKEUP_CLIENT_ID, (String)props.get("WindowsWakeupCredentials.ClientId")));
                        windowsClientCredentials.put(WINDOWS_MDM_CLIENT_WAKEUP_CLIENT_SECRET, responseJSONObject.optString(WINDOWS_MDM_CLIENT_WAKEUP_CLIENT_SECRET, (String)props.get("WindowsWakeupCredentials.ClientSecret")));
                        windowsClientCredentials.put(WINDOWS_MDM_CLIENT_PFN,"<MDM_CLIENT_PFN>");
                        ApiFactoryProvider.getCacheAccessAPI().putCache(WINDOWS_MDM_CLIENT_WAKEUP_CREDENTIALS_CACHE, windowsClientCredentials, 0);
                    }
                }
                else {
                    logger.log(Level.INFO, "Windows client wake up client keys could not be found from cloud,so fetching from app conf");
                    // For a missing property the map holds null under this key, and getOrDefault
                    // then returns null rather than "", because the key is present.
                    windowsClientCredentials.put(WINDOWS_MDM_CLIENT_WAKEUP_CLIENT_ID, props.get("WindowsWakeupCredentials.ClientId"));
                    windowsClientCredentials.put(WINDOWS_MDM_CLIENT_WAKEUP_CLIENT_SECRET, props.get("WindowsWakeupCredentials.ClientSecret"));
                    windowsClientCredentials.put(WINDOWS_MDM_CLIENT_PFN,"<MDM_CLIENT_PFN>");
                    ApiFactoryProvider.getCacheAccessAPI().putCache(WINDOWS_MDM_CLIENT_WAKEUP_CREDENTIALS_CACHE, windowsClientCredentials, 0);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred in getting windows app client keys: ",e);
        }
        // After an exception partway through a fetch, this returns whatever entries were put
        // before the failure, or "" if there were none.
        return (String)windowsClientCredentials.getOrDefault(key,"");
    }


    /**
     * Follows the same lookup, fetch and cache sequence as getMDMClientCredentials, but uses the
     * "2." keys, its own cache entry and its own key-set name.
     */
    public static String getMDMAppCredentials(final String key) {
        HashMap  windowsAppCredentials = new HashMap();
        try
        {
            windowsAppCredentials = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache(WINDOWS_APP_WAKEUP_CREDENTIALS_CACHE, 0);
            if (windowsAppCredentials == null || windowsAppCredentials.isEmpty()) {
                Properties props = new MDMUtil().getMDMApplicationProperties();
                windowsAppCredentials = new HashMap();
                String postUrl = "https://mdm.vendor.example/api/v1/mdm/secretkeys";
                CloudAPIDataPost postData = new CloudAPIDataPost();
                JSONObject submitJSONObject = new JSONObject();
                submitJSONObject.put("keys", WINDOWS_APP_WAKEUP_KEYS);
                postData.encryptAndPostDataToCloud(postUrl, submitJSONObject, "keys");
                if(postData.status != null && postData.status.toString().startsWith("20")) {
                    String responseContent = postData.response;
                    logger.log(Level.INFO, "Data for Windows keys obtained from cloud successfully.");
                    if (SyMUtil.isValidJSON(responseContent)) {
                        JSONObject responseJSONObject = new JSONObject(responseContent);
                        windowsAppCredentials.put(WINDOWS_APP_WAKEUP_CLIENT_ID, responseJSONObject.optString(WINDOWS_APP_WAKEUP_CLIENT_ID, (String)props.get("WindowsWakeupCredentials.ClientId")));
                        windowsAppCredentials.put(WINDOWS_APP_WAKEUP_CLIENT_SECRET, responseJSONObject.optString(WINDOWS_APP_WAKEUP_CLIENT_SECRET, (String)props.get("WindowsWakeupCredentials.ClientSecret")));
                        // The PFN is a fixed literal, taken from neither the reply nor the
                        // properties.
                        windowsAppCredentials.put(WINDOWS_APP_WAKEUP_PFN,"dummyPFN");
                        ApiFactoryProvider.getCacheAccessAPI().putCache(WINDOWS_APP_WAKEUP_CREDENTIALS_CACHE, windowsAppCredentials, 0);
                    }
                }
                else{
                    logger.log(Level.INFO, "Windows app wake up client keys could not be found from cloud,so fetching from app conf");
                    windowsAppCredentials.put(WINDOWS_APP_WAKEUP_CLIENT_ID, props.get("WindowsWakeupCredentials.ClientId"));
                    windowsAppCredentials.put(WINDOWS_APP_WAKEUP_CLIENT_SECRET, props.get("WindowsWakeupCredentials.ClientSecret"));
                    windowsAppCredentials.put(WINDOWS_APP_WAKEUP_PFN,"dummyPFN");
                    ApiFactoryProvider.getCacheAccessAPI().putCache(WINDOWS_APP_WAKEUP_CREDENTIALS_CACHE, windowsAppCredentials, 0);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred in getting windows app client keys: ",e);
        }
        // The same null and empty-string outcomes apply as in getMDMClientCredentials.
        return (String)windowsAppCredentials.getOrDefault(key,"");
    }
}
