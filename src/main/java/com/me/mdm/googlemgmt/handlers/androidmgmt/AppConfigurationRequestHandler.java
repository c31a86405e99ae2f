/*
 * Handles queued Android Management app-configuration commands: a JSON queue string becomes an
 * AppQueueData, the inherited policy state is initialized for its resources, and the command name
 * picks between applying and removing managed configuration. To apply, each collection's
 * configuration file under the customer data path is read, and its typed JSON entries are turned
 * into nested maps, string arrays and lists. AppMgmtRequestHandler writes that map into the
 * policies, and PolicyHandler then pushes them with the handler's update mask. Both paths touch
 * policies only when at least one resource succeeded, then post the app details to the command
 * processor unless an exception was thrown first.
 */
package com.me.mdm.googlemgmt.handlers.androidmgmt;

import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.services.androidmanagement.v1.model.Policy;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.files.FileFacade;
import com.me.mdm.googlemgmt.queue.model.AppQueueData;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the inherited commandResponse, policyResponse, policyNameToResourceId and
 * resourceToPolicyName state, which both command paths read after initializePolicyForResources has
 * run.
 */
public class AppConfigurationRequestHandler extends ProcessRequestHandler {

    @Override
    public void processRequest(String queueDataStr) {
        try {
            // Any exception here, from parsing to a missing command name, ends in the catch below,
            // so nothing is rethrown to the queue caller.
            AppQueueData queueData = (AppQueueData) getQueueDataFromStr(queueDataStr);
            String commandName = queueData.getCommandName();
            // Runs before the branch so that both process methods find the inherited response and
            // policy state set up for this queue data. An unmatched command name still runs this
            // step and then does nothing more.
            initializePolicyForResources(queueData);
            if (commandName.equals("ManagedApplicationConfiguration") || commandName.equals("InstallApplicationConfiguration")) {
                processManagedAppConfiguration(queueData);
            } else if(commandName.equals("RemoveApplicationConfiguration")) {
                resetManagedAppConfiguration(queueData);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in AppConfigurationRequestHandler - {0}", ex);
        }
    }

    @Override
    public Object getQueueDataFromStr(String queueDataStr) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Jackson maps the JSON string onto AppQueueData; unknown or mistyped fields make
        // readValue throw, which processRequest logs.
        return mapper.readValue(queueDataStr, AppQueueData.class);
    }

    private void processManagedAppConfiguration(AppQueueData queueData) {
        try {
            // With no successful resources, policy building and the update are skipped, but the
            // command processor is still notified below.
            if (!commandResponse.getSuccessResourceIds().isEmpty()) {
                Map<String, Policy> policyIdToPolicyMap = policyResponse.getPolicyIDToPolicy();
                Map<Long, Map<String, Object>> managedConfigurationObj = getManagedConfigurationObjForApps(queueData.getManagedConfiguration(), queueData.getIdentifierMap());
                Properties properties = new Properties();
                // The downstream handler receives the per-collection configuration under this key,
                // while the removal path uses a MANAGED_CONFIGURATION flag instead.
                properties.put("managedConfiguration", managedConfigurationObj);
                List<Long> tempCollnList = queueData.getCollectionIds();
                // Policy construction is driven by the collection ids that have app identifiers,
                // so the list is swapped temporarily; the original list is put back after
                // updatePolicy so that postDataToCommandProcessor sees it unchanged.
                queueData.setCollectionIds(new ArrayList<>(queueData.getIdentifierMap().keySet()));
                AppMgmtRequestHandler appMgmtRequestHandler = new AppMgmtRequestHandler();
                appMgmtRequestHandler.constructApplicationPolicyForGivenPolicyIds(policyIdToPolicyMap, policyNameToResourceId, queueData, properties);

                PolicyHandler policyHandler = new PolicyHandler();
                // The update mask comes from the same AppMgmtRequestHandler instance that built
                // the policies, so this call must follow
                // constructApplicationPolicyForGivenPolicyIds.
                policyHandler.updatePolicy(resourceToPolicyName, commandResponse.getFailedResourceToErrorReason(), commandResponse.getSuccessResourceIds(), commandResponse.getFailedResourceIds(), policyIdToPolicyMap, appMgmtRequestHandler.getUpdateMask(), queueData.getCustomerID());
                queueData.setCollectionIds(tempCollnList);
            }
            Map additionalData = new HashMap();
            additionalData.put("appDetails", queueData.getAppDetails());
            postDataToCommandProcessor(queueData, additionalData);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in processManagedAppConfiguration - {0}", ex);
        }
    }

    /**
     * Result keys are collection ids. A collection whose file is unreadable, empty or malformed is
     * left out rather than failing the rest.
     */
    public Map<Long, Map<String, Object>> getManagedConfigurationObjForApps(Map<Long, String> managedConfigFilePath, Map<Long, String> appIdentifierMap) {
        Map<Long, Map<String, Object>> managedConfigObj = new HashMap<Long, Map<String, Object>>();
        for (Long collectionId : managedConfigFilePath.keySet()) {
            // This call sits outside the try, so a SecurityException from the path check leaves
            // the whole loop and the caller, and no collection is returned.
            String configFileContent = getConfigurationStrFromFile(managedConfigFilePath.get(collectionId));
            if (MDMStringUtils.isEmpty(configFileContent)) {
                logger.log(Level.SEVERE, "Not able to fetch configuration data for collection {0}", collectionId);
                continue;
            }
            try {
                JSONArray appConfigurationData = new JSONArray(configFileContent);
                Map<String, Object> managedConfigurationObjForApp = new HashMap<>();
                // The identifier map is used only for logging here; a collection without an
                // identifier logs null but is still processed.
                logger.log(Level.INFO, "Going to construct ManagedConfiguration Object for collectionId {0} : {1}", new Object[]{collectionId, appIdentifierMap.get(collectionId)});
                constructManagedConfigurationObj(appConfigurationData, managedConfigurationObjForApp);
                logger.log(Level.INFO, "ManagedConfiguration Object constructed collectionId {0} : {1}", new Object[]{collectionId, appIdentifierMap.get(collectionId)});
                managedConfigObj.put(collectionId, managedConfigurationObjForApp);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Not able to parse configuration data for collection {0} : {1}", new Object[]{collectionId, ex});
            }
        }
        return managedConfigObj;
    }

    private String getConfigurationStrFromFile(String filePath) {
        logger.log(Level.INFO, "Going to read configurations from file path {0}", filePath);
        // The stored path is relative and is joined to the customer data root with the platform
        // separator, for example root + "/" + "123/config.json".
        String fullFilePath = MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + File.separator + filePath;
        // The check runs on the joined path before any read, and a failure throws instead of
        // returning "", so it is not treated like an ordinary missing file.
        if (!FileFacade.getInstance().testForPathTraversal(fullFilePath)) {
            logger.log(Level.SEVERE, "Path Traversal check failed {0}", fullFilePath);
            throw new SecurityException("Path Traversal in appConfiguration file path");
        }
        try {
            // The bytes are decoded with the platform default charset.
            return new String(ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(fullFilePath));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in reading file path {0} : {1}", new Object[]{filePath, ex});
            // An empty string makes the caller log and skip this collection.
            return "";
        }
    }

    /*
    * Converts the configuration entries (bool, string, choice, hidden, integer, multiselect, bundle, bundleArray)
    * into the key/value map passed on to the policy; bundles are handled recursively
    **/
    private void constructManagedConfigurationObj(JSONArray appConfigData, Map<String, Object> managedConfigObj) {
        for (int i = 0; i < appConfigData.length(); i++) {
            JSONObject individualJSON = appConfigData.getJSONObject(i);
            String type = individualJSON.optString("type");
            String key = individualJSON.optString("key");
            // Any type not matched below leaves the value null, and the key is still put into the
            // map with that null.
            Object value = null;
            if (type.equals("bool")) {
                // optBoolean yields false when the value is missing or not a boolean, and optInt
                // below yields 0 in the same case.
                value = individualJSON.optBoolean("value");
            } else if (type.equals("string")
                || type.equals("choice") || type.equals("hidden")) {
                value = individualJSON.optString("value");
                // The placeholder "notConfigured" is sent as an empty string, so
                // {"type":"string","key":"k","value":"notConfigured"} becomes k -> "".
                value = value.equals("notConfigured") ? "" : value;
            } else if (type.equals("integer")) {
                value = individualJSON.optInt("value");
            } else if (type.equals("multiselect")) {
                // Multiselect, bundle and bundleArray values may arrive either as a real JSON
                // array or as a string holding one, such as "[\"a\",\"b\"]", which parses to
                // String[]{"a","b"}. If the string does not parse, the error is logged and the key
                // maps to null.
                if (individualJSON.opt("value") instanceof String) {
                    String tempValue = individualJSON.optString("value");
                    try {
                        JSONArray multiSelectArray = new JSONArray(tempValue);
                        value = constructStringArrayFromJSONArray(multiSelectArray);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while handling string json {0}", e);
                    }
                } else {
                    // optJSONArray returns null for a missing or non-array value, and the helper
                    // then returns an empty String[].
                    JSONArray multiSelectArray = individualJSON.optJSONArray("value");
                    value = constructStringArrayFromJSONArray(multiSelectArray);
                }
            } else if (type.equals("bundle")) {
                if (individualJSON.opt("value") instanceof String) {
                    String tempValue = individualJSON.optString("value");
                    try {
                        JSONArray subJsonArray = new JSONArray(tempValue);
                        value = constructBundleMap(subJsonArray);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while handling bundle json {0}", e);
                    }
                } else {
                    JSONArray subJsonArray = individualJSON.optJSONArray("value");
                    value = constructBundleMap(subJsonArray);
                }
            } else if (type.equals("bundleArray")) {
                if (individualJSON.opt("value") instanceof String) {
                    String tempJSON = individualJSON.optString("value");
                    try {
                        JSONArray bundleArray = new JSONArray(tempJSON);
                        value = constructBundleArrayMap(bundleArray);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while handling bundleArray json {0}", e);
                    }
                } else {
                    JSONArray bundleArray = individualJSON.optJSONArray("value");
                    value = constructBundleArrayMap(bundleArray);
                }
            }
            // A duplicate key within one array overwrites the earlier entry, so the last one wins.
            managedConfigObj.put(key, value);
        }
    }

    private String[] constructStringArrayFromJSONArray(JSONArray jsonArray) {
        List<String> stringList = new ArrayList<>();
        if (jsonArray != null) {
            stringList = JSONUtil.getInstance().convertStringJSONArrayTOList(jsonArray);
        }
        // Copies into a String[] because toArray() alone returns Object[]; an empty list gives a
        // zero-length array.
        String[] stringArray = Arrays.copyOf(stringList.toArray(), stringList.toArray().length, String[].class);
        return stringArray;
    }

    private Map<String, Object> constructBundleMap(JSONArray bundleJSON) {
        Map<String, Object> bundleMap = new HashMap<>();
        if (bundleJSON != null) {
            // Recursion into constructManagedConfigurationObj lets bundles nest to any depth, each
            // level building its own map.
            constructManagedConfigurationObj(bundleJSON, bundleMap);
        }
        return bundleMap;
    }

    private List<Map<String, Object>> constructBundleArrayMap(JSONArray bundleArrayJSON) {
        List<Map<String, Object>> bundleArrayMap = new ArrayList<>();
        if (bundleArrayJSON != null) {
            for (int i = 0; i < bundleArrayJSON.length(); i++) {
                JSONObject individualBundleJSON = bundleArrayJSON.getJSONObject(i);
                // Unlike the opt calls elsewhere, getJSONArray throws when an element lacks an
                // array "value". From a direct array this reaches the catch in
                // getManagedConfigurationObjForApps and drops the whole collection; from a
                // string-held array it is caught locally and the key maps to null.
                JSONArray individualBundleValue = individualBundleJSON.getJSONArray("value");
                Map<String, Object> subBundle = constructBundleMap(individualBundleValue);
                bundleArrayMap.add(subBundle);
            }
        }
        return bundleArrayMap;
    }

    private void resetManagedAppConfiguration(AppQueueData queueData) {
        try {
            if (!commandResponse.getSuccessResourceIds().isEmpty()) {
                Map<String, Policy> policyIdToPolicyMap = policyResponse.getPolicyIDToPolicy();
                Properties properties = new Properties();
                // The flag asks for managed configuration to be reset; no configuration files are
                // read on this path.
                properties.put("MANAGED_CONFIGURATION", Boolean.TRUE);
                List<Long> tempCollnList = queueData.getCollectionIds();
                // Same temporary swap of collection ids as the apply path, restored after the
                // update so the post below sees the original list.
                queueData.setCollectionIds(new ArrayList<>(queueData.getIdentifierMap().keySet()));
                AppMgmtRequestHandler appMgmtRequestHandler = new AppMgmtRequestHandler();
                // Unlike the apply path, no policyNameToResourceId map is passed; only the
                // policies, queue data and reset flag are passed.
                appMgmtRequestHandler.resetApplicationPolicyForGivenPolicyIds(policyIdToPolicyMap, queueData, properties);

                PolicyHandler policyHandler = new PolicyHandler();
                // The update mask is read from the same handler that reset the policies, so it
                // must be fetched after resetApplicationPolicyForGivenPolicyIds.
                policyHandler.updatePolicy(resourceToPolicyName, commandResponse.getFailedResourceToErrorReason(), commandResponse.getSuccessResourceIds(), commandResponse.getFailedResourceIds(), policyIdToPolicyMap, appMgmtRequestHandler.getUpdateMask(), queueData.getCustomerID());
                queueData.setCollectionIds(tempCollnList);
            }
            Map additionalData = new HashMap();
            additionalData.put("appDetails", queueData.getAppDetails());
            postDataToCommandProcessor(queueData, additionalData);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in resetManagedAppConfiguration - {0}", ex);
        }
    }
}
