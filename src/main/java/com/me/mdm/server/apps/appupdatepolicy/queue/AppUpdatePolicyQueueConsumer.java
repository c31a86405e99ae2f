/*
 * Consumes app update policy queue messages and routes each one by its numeric type. Type 300 adds
 * new apps to configured policies, 301 and 302 run the post association and post disassociation
 * listeners, and 303 runs the post modification listener. Types 304 and 305 run the enterprise app
 * update listeners, 306 runs the store or AFW app update listeners, and 307 updates AFW device
 * policies. Each case parses the message body as JSON on its own. Every exception is caught and
 * logged, so processData never throws back to the queue framework.
 */
package com.me.mdm.server.apps.appupdatepolicy.queue;

import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.mdm.server.apps.appupdatepolicy.AppToAppUpdatePolicyHandler;
import com.me.mdm.server.apps.appupdatepolicy.listeners.AFWAppUpdateListeners;
import com.me.mdm.server.apps.appupdatepolicy.listeners.AFWAppUpdatePolicyPostAssociationListener;
import com.me.mdm.server.apps.appupdatepolicy.listeners.AppUpdatePolicyPostAssociationListener;
import com.me.mdm.server.apps.appupdatepolicy.listeners.AppUpdatePolicyPostDisAssociationListener;
import com.me.mdm.server.apps.appupdatepolicy.listeners.AppUpdatePolicyPostModificationListener;
import com.me.mdm.server.apps.appupdatepolicy.listeners.EnterpriseAppUpdateListener;
import com.me.mdm.server.apps.appupdatepolicy.listeners.StoreAppUpdateListener;
import com.me.mdm.server.apps.appupdatepolicy.util.AppUpdatePolicyDBHandler;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdatePolicyQueueConsumer extends DCQueueDataProcessor {

    private static Logger logger = Logger.getLogger("MDMAppUpdateMgmtLogger");

    @Override
    public void processData(DCQueueData dcQueueData) {
        try {
            logger.log(Level.INFO, "AppUpdate Policy message consumed {0}", new Object[] { dcQueueData.toString() });
            // Each branch below rebuilds a JSONObject from queueData.toString(), so the payload
            // may arrive as a string or as any object whose text form is JSON.
            switch (dcQueueData.queueDataType) {
                case 300:
                    JSONObject queueData = new JSONObject(dcQueueData.queueData.toString());
                    // packageID and policyType must both be JSON arrays of longs. A missing key
                    // makes get throw, and a value that is not an array fails the cast; both
                    // failures land in the outer catch.
                    List<Long> packageIDs = JSONUtil.getInstance().convertLongJSONArrayTOList((JSONArray) queueData.get("packageID")),
                            policyType = JSONUtil.getInstance().convertLongJSONArrayTOList((JSONArray) queueData.get("policyType"));
                    Long customerID = Long.valueOf(queueData.get("customerID").toString());
                    // This inner catch gives failures of the policy update its own log message.
                    // Parsing errors above it still reach the outer catch.
                    try {
                        AppToAppUpdatePolicyHandler.addNewAppToConfiguredPolicies(packageIDs, policyType, customerID);
                    }
                    catch(Exception E){
                        logger.log(Level.SEVERE, "ISSUE IN PROCESSING APP UPDATE POLICY QUEUE---Adding new app to policies configured", E);
                    }
                    break;

                case 301:
                    JSONObject policyAssociationData = new JSONObject(dcQueueData.queueData.toString());
                    Collection<Long> resourceList = JSONUtil.getInstance().convertLongJSONArrayTOList((JSONArray) policyAssociationData.get("resourceIds"));
                    Collection<Long> profileIDs = JSONUtil.getInstance().convertLongJSONArrayTOList((JSONArray) policyAssociationData.get("profileIds"));
                    // Apps are collected from all of the given profiles and then split into AFW
                    // and non-AFW lists, so each group reaches its own listener instance.
                    Collection<Long> appsConfiguredInGivenPolicies = AppUpdatePolicyDBHandler.getSetOfAppsInGivenPolicies(profileIDs);
                    Long customerId = Long.valueOf(policyAssociationData.get("CUSTOMER_ID").toString());
                    Map<String, List<Long>> appsSplitMap = AppUpdatePolicyDBHandler.splitAFWAppsFromGivenApps(appsConfiguredInGivenPolicies);
                    Collection<Long> afwApps = appsSplitMap.get("AFWApps");
                    // Either group can be missing from the split map or empty, and it is then
                    // skipped.
                    if (afwApps != null && !afwApps.isEmpty()) {
                        // The AFW group uses getInstance(2, true) and the rest use the no-argument
                        // getInstance. resourceType must be stored as a JSON integer, because the
                        // cast to Integer fails on a string or long value.
                        AppUpdatePolicyPostAssociationListener.getInstance(2,true).invokePostAppUpdatePolicyAssociationListener(resourceList, afwApps, (Integer)policyAssociationData.get("resourceType"),customerId);
                    }
                    Collection<Long> nonAfwApps = appsSplitMap.get("NON_AFW_APPS");
                    if (nonAfwApps != null && !nonAfwApps.isEmpty()) {
                        AppUpdatePolicyPostAssociationListener.getInstance().invokePostAppUpdatePolicyAssociationListener(resourceList, nonAfwApps, (Integer)policyAssociationData.get("resourceType"),customerId);
                    }
                    break;

                // Mirrors case 301 with the disassociation listener, reading the same keys,
                // including the upper-case CUSTOMER_ID.
                case 302:
                    JSONObject policyDisassociationData = new JSONObject(dcQueueData.queueData.toString());
                    Collection<Long> resourceIds = JSONUtil.getInstance().convertLongJSONArrayTOList((JSONArray) policyDisassociationData.get("resourceIds"));
                    Collection<Long> profileList = JSONUtil.getInstance().convertLongJSONArrayTOList((JSONArray) policyDisassociationData.get("profileIds"));
                    Collection<Long> appsConfiguredInGivenPolicy = AppUpdatePolicyDBHandler.getSetOfAppsInGivenPolicies(profileList);
                    Long customId = Long.valueOf(policyDisassociationData.get("CUSTOMER_ID").toString());
                    Map<String, List<Long>> appSplitMap = AppUpdatePolicyDBHandler.splitAFWAppsFromGivenApps(appsConfiguredInGivenPolicy);
                    Collection<Long> afwApp = appSplitMap.get("AFWApps");
                    if (afwApp != null && !afwApp.isEmpty()) {
                        AppUpdatePolicyPostDisAssociationListener.getInstance(2,true).invokePostPolicyDisAssociationListener(resourceIds, afwApp, (Integer)policyDisassociationData.get("resourceType"),customId);
                    }
                    Collection<Long> nonAfwApp = appSplitMap.get("NON_AFW_APPS");
                    if (nonAfwApp != null && !nonAfwApp.isEmpty()) {
                        AppUpdatePolicyPostDisAssociationListener.getInstance().invokePostPolicyDisAssociationListener(resourceIds, nonAfwApp, (Integer)policyDisassociationData.get("resourceType"),customId);
                    }
                    break;

                case 303:
                    JSONObject policyModificationQueueData = new JSONObject(dcQueueData.queueData.toString());
                    // Unlike 301 and 302, this payload uses the camel-case key customerId. Each id
                    // is read through toString, so numbers stored as strings also parse.
                    Long customeId = Long.valueOf(policyModificationQueueData.get("customerId").toString());
                    Long newCollectionId = Long.valueOf(policyModificationQueueData.get("newCollectionId").toString());
                    Long oldCollectionId = Long.valueOf(policyModificationQueueData.get("oldCollectionId").toString());
                    Long profileId = Long.valueOf(policyModificationQueueData.get("profileId").toString());
                    // userName is cast directly, so it must be a JSON string. A missing key throws
                    // before the listener runs.
                    String userName = (String)policyModificationQueueData.get("userName");
                    Long loggedOnUser = Long.valueOf(policyModificationQueueData.get("loggedOnUser").toString());

                    AppUpdatePolicyPostModificationListener.invokePostPolicyModificationListener(customeId,newCollectionId
                            ,oldCollectionId,profileId,userName,loggedOnUser);
                    break;

                // Types 304 and 305 share one path.
                case 304 :
                case 305:
                    JSONObject appUpdateQueueData = new JSONObject(dcQueueData.queueData.toString());
                    Long labelId = Long.valueOf(appUpdateQueueData.get("LABEL_ID").toString());
                    List<Long> packageId = JSONUtil.getInstance().convertLongJSONArrayTOList((JSONArray) appUpdateQueueData.get("PACKAGE_ID"));
                    Long enterpriseAppUpdateCustomerID = Long.valueOf(appUpdateQueueData.get("CUSTOMER_ID").toString());
                    // A LABEL_ID of -1 means no label, so an empty label list is passed. For
                    // example, LABEL_ID 7 gives the list [7].
                    new EnterpriseAppUpdateListener().invokeEnterpriseAppUpdateListeners(labelId != -1 ? Arrays.asList(labelId) : new ArrayList<>() , packageId, enterpriseAppUpdateCustomerID);
                    break;

                case 306:
                    JSONObject storeAppUpdateQueueData = new JSONObject(dcQueueData.queueData.toString());
                    // getJSONArray is used here instead of the cast used in the other cases, so a
                    // value that is not an array fails with a JSONException rather than a
                    // ClassCastException.
                    List<Long> appIds = JSONUtil.getInstance().convertLongJSONArrayTOList(storeAppUpdateQueueData.getJSONArray("PACKAGE_IDS"));
                    Long storeAppUpdateCustomerId = Long.valueOf(storeAppUpdateQueueData.get("CUSTOMER_ID").toString());
                    Integer platform = storeAppUpdateQueueData.getInt("PLATFORM_TYPE");
                    // PLATFORM_TYPE 2 goes to the AFW listeners. Any other value, such as 1, goes
                    // to the store listener.
                    if(platform == 2) {
                        AFWAppUpdateListeners.invokeAFWAppUpdateListeners(appIds, storeAppUpdateCustomerId);
                    } else {
                        new StoreAppUpdateListener().invokeStoreAppUpdateListeners(appIds, storeAppUpdateCustomerId);
                    }
                    break;

                case 307:
                    // When the DropAFWDevicePolicyQueueItem feature flag is on, the message is
                    // logged and discarded before its body is parsed.
                    if (MDMFeatureParamsHandler.getInstance().isFeatureEnabled("DropAFWDevicePolicyQueueItem")) {
                        logger.log(Level.INFO, "AFW Device policy update skipped" );
                        break;
                    }
                    JSONObject afwDevicePolicyUpdate = new JSONObject(dcQueueData.queueData.toString());
                    Long customer = Long.valueOf(afwDevicePolicyUpdate.get("CUSTOMER_ID").toString());
                    List<Long> deviceIds = JSONUtil.getInstance().convertLongJSONArrayTOList(afwDevicePolicyUpdate.getJSONArray("resourceIds"));
                    List<Long> packageIds = JSONUtil.getInstance().convertLongJSONArrayTOList(afwDevicePolicyUpdate.getJSONArray("PACKAGE_IDS"));
                    // optBoolean gives false when RESOLVE_CONFLICT is absent, so conflicts are
                    // resolved only when the flag is sent as true.
                    Boolean resolveConflict = afwDevicePolicyUpdate.optBoolean("RESOLVE_CONFLICT");
                    new AFWAppUpdatePolicyPostAssociationListener().resolveConflictAndUpdateAFWDevicePolicy(deviceIds, packageIds, 120, customer, resolveConflict);
                    break;
                // Unknown queue types are ignored, leaving only the INFO line logged on entry.
                default:
                    break;
            }
        } catch (Exception ex) {
            // Catches failures from parsing and from every handler, so one bad message is logged
            // and processing stops for that message alone.
            logger.log(Level.SEVERE, "Exception in AppUpdatePolicyQueueConsumer", ex);
        }
    }
}
