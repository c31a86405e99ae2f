/*
 * Serializes app update policy events into JSON and posts them to the "app-update-policy" queue
 * through the MDM queue implementation. Each public producer builds its own JSON payload and wraps
 * it in a DCQueueData. That object carries a generated file name, the post time and a numeric data
 * type from 300 to 307. The producer then passes the data, the queue, and the name looked up for
 * that type in GET_APP_UPDATE_POLICY_CONSTANTS to addToQueue. The producers share no mutable
 * state, only the static type-to-name map and the file name builder.
 */
package com.me.mdm.server.apps.appupdatepolicy.queue;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.mdm.server.device.api.model.apps.AppUpdatePolicyModel;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppUpdatePolicyQueueProducer {

    private static final Logger logger = Logger.getLogger("MDMAppUpdateMgmtLogger");

    /**
     * Maps each queueDataType assigned below to the name handed to addToQueue with the data; every
     * producer reads this map with the type it just set, and 300 through 307 each have an entry,
     * 305 being named AppVersionApproval. A type used in a producer without an entry here would
     * make get return null for that name.
     */
    private static final HashMap<Integer, String> GET_APP_UPDATE_POLICY_CONSTANTS = new HashMap<Integer, String>(){{
        put(300, "ASSOCIATE_NEWLY_ADDED_APP_TO_POLICY");
        put(301, "POLICY_ASSOCIATION");
        put(302, "POLICY_DISASSOCIATION");
        put(303, "POLICY_MODIFICATION");
        put(304, "ENTERPRISE_APP_UPDATE");
        put(305, "AppVersionApproval");
        put(306, "STORE_APP_UPDATE");
        put(307, "AFW_DEVICE_POLICY_UPDATE");

    }};

    /**
     * Suffixes passed to getAppUpdatePolicyQueueFileName, which end up as the last part of each
     * queued file name before the .txt extension.
     */
    private static class AppUpdatePolicyQueueFileNames {
        public static final String POLICY_ASSOCIATION = "policy-association";
        public static final String POLICY_DISASSOCIATION = "policy-disassociation";
        public static final String POLICY_MODIFICATION = "policy-modification";
        public static final String ENTERPRISE_APP_UPDATE = "enterprise-app-update";
        public static final String ENTERPRISE_APP_APPROVAL = "enterprise-app-approval";
        public static final String STORE_APP_UPDATE = "store-app-update";
        public static final String ASSOCIATE_NEWLY_ADDED_APP_TO_POLICY = "associate-newly-added-app-to-policy";
        public static final String AFW_DEVICE_POLICY_UPDATE = "afw-device-policy-update";

        public static final String DISSOCIATE_GROUPS_ALL_DEVICE_ASSOCIATE = "dissociate-groups-all-device-associate";
    }

    /**
     * Builds customerId_currentMillis_queueName.txt; for customer 5 at time 1000 with
     * POLICY_ASSOCIATION this gives 5_1000_policy-association.txt. A null customerId is
     * concatenated as the text null rather than throwing.
     */
    private static String getAppUpdatePolicyQueueFileName(Long customerId, String queueName) {
        return customerId +"_"+ MDMUtil.getCurrentTimeInMillis() +"_"+ queueName +".txt";
    }


    /**
     * Queues newly added packages for association to policies of the given inclusion types as data
     * type 300. The keys here are customerID, packageID and policyType, spelled differently from
     * the CUSTOMER_ID key most other producers use, so whatever reads this payload has to use
     * these exact spellings.
     */
    public static void addToAppUpdatePolicyQueue(List<Long> packageId, Long customerId, Integer[] appInclusionType) throws Exception {
        
        DCQueue queue = DCQueueHandler.getQueue("app-update-policy");
        JSONObject qData = new JSONObject();
        qData.put("customerID", customerId);
        qData.put("packageID", packageId);
        qData.put("policyType", appInclusionType);
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = getAppUpdatePolicyQueueFileName(customerId, AppUpdatePolicyQueueFileNames.ASSOCIATE_NEWLY_ADDED_APP_TO_POLICY);
        queueData.queueData = qData.toString();
        // The clock is read again here, separately from the read inside the file name, so postTime
        // and the millis in the file name can differ slightly.
        queueData.postTime = MDMUtil.getCurrentTimeInMillis();
        queueData.queueDataType = 300;
        // The name argument is looked up with the type set on the line above, so changing a type
        // number also changes which name is sent.
        MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(queueData, GET_APP_UPDATE_POLICY_CONSTANTS.get(queueData.queueDataType),queue);

    }


    /**
     * Queues the association of policies (profileIDs) to resources of the given resourceType as
     * type 301. The disassociation producer below builds an identical payload, so the two are told
     * apart only by file suffix and data type.
     */
    public static void producePolicyAssociationQueueData(List<Long> profileIDs, List<Long> resourceIds, Long customerId, int resourceType) throws Exception {
        
        logger.log(Level.INFO, "Policy Association queue data produced for ResourceType {0} ResourceIds {1} PolicyIds {2}",new Object[]{resourceType, resourceIds, profileIDs});
        DCQueue queue = DCQueueHandler.getQueue("app-update-policy");
        JSONObject qData = new JSONObject();
        qData.put("resourceIds", resourceIds);
        qData.put("profileIds", profileIDs);
        qData.put("resourceType", resourceType);
        qData.put("CUSTOMER_ID", customerId);
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = getAppUpdatePolicyQueueFileName(customerId, AppUpdatePolicyQueueFileNames.POLICY_ASSOCIATION);
        queueData.queueData = qData.toString();
        queueData.postTime = MDMUtil.getCurrentTimeInMillis();
        queueData.queueDataType = 301;
        MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(queueData, GET_APP_UPDATE_POLICY_CONSTANTS.get(queueData.queueDataType), queue);
    }


    /**
     * Same payload and keys as producePolicyAssociationQueueData; only the POLICY_DISASSOCIATION
     * suffix and type 302 differ.
     */
    public static void producePolicyDisassociationQueueData(List<Long> profileIDs, List<Long> resourceIds, Long customerId, int resourceType) throws Exception {
        
        logger.log(Level.INFO, "Policy Disassociation queue data produced for ResourceType {0} ResourceIds {1} PolicyIds {2}", new Object[]{resourceType, resourceIds, profileIDs});
        DCQueue queue = DCQueueHandler.getQueue("app-update-policy");
        JSONObject qData = new JSONObject();
        qData.put("resourceIds", resourceIds);
        qData.put("profileIds", profileIDs);
        qData.put("resourceType", resourceType);
        qData.put("CUSTOMER_ID", customerId);
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = getAppUpdatePolicyQueueFileName(customerId, AppUpdatePolicyQueueFileNames.POLICY_DISASSOCIATION);
        queueData.queueData = qData.toString();
        queueData.postTime = MDMUtil.getCurrentTimeInMillis();
        queueData.queueDataType = 302;
        MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(queueData, GET_APP_UPDATE_POLICY_CONSTANTS.get(queueData.queueDataType), queue);
    }


    /**
     * Queues a policy change from oldCollectionId to newCollectionId as type 303. Customer,
     * profile, user name and user id all come from the model, so a null model throws
     * NullPointerException here after logging and before anything is queued.
     */
    public static void producePolicyModificationQueueData(AppUpdatePolicyModel appUpdatePolicyModel, Long newCollectionId, Long oldCollectionId) throws Exception {
        
        logger.log(Level.INFO, "Policy modification queue data produced for oldCollection {0} and newCollection {1}",new Object[]{oldCollectionId, newCollectionId});
        DCQueue queue = DCQueueHandler.getQueue("app-update-policy");
        JSONObject qData = new JSONObject();
        qData.put("customerId", appUpdatePolicyModel.getCustomerId());
        qData.put("newCollectionId", newCollectionId);
        qData.put("oldCollectionId", oldCollectionId);
        qData.put("profileId",appUpdatePolicyModel.getProfileId());
        qData.put("userName",appUpdatePolicyModel.getUserName());
        qData.put("loggedOnUser",appUpdatePolicyModel.getUserId());
        DCQueueData queueData = new DCQueueData();
        DCQueueData queueData1 = new DCQueueData();
        queueData.fileName = getAppUpdatePolicyQueueFileName(appUpdatePolicyModel.getCustomerId(), AppUpdatePolicyQueueFileNames.POLICY_MODIFICATION);
        queueData.queueData = qData.toString();
        queueData.postTime = MDMUtil.getCurrentTimeInMillis();
        queueData.queueDataType = 303;
        MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(queueData, GET_APP_UPDATE_POLICY_CONSTANTS.get(queueData.queueDataType), queue);
    }


    /**
     * Queues an enterprise app update for the packages under labelId as type 304, using the
     * upper-case keys PACKAGE_ID, LABEL_ID and CUSTOMER_ID.
     */
    public static void produceEnterpriseAppUpdateQueueData(List<Long> packageId, Long labelId, Long customerId) throws Exception {
        
        logger.log(Level.INFO, "Enterprise app update queue data produced for appId {0} labelId {1}", new Object[]{packageId, labelId});
        DCQueue queue = DCQueueHandler.getQueue("app-update-policy");
        JSONObject qData = new JSONObject();
        qData.put("PACKAGE_ID", packageId);
        qData.put("LABEL_ID", labelId);
        qData.put("CUSTOMER_ID", customerId);
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = getAppUpdatePolicyQueueFileName(customerId, AppUpdatePolicyQueueFileNames.ENTERPRISE_APP_UPDATE);
        queueData.queueData = qData.toString();
        queueData.postTime = MDMUtil.getCurrentTimeInMillis();
        queueData.queueDataType = 304;
        MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(queueData, GET_APP_UPDATE_POLICY_CONSTANTS.get(queueData.queueDataType), queue);
    }


    /**
     * Builds the same payload as produceEnterpriseAppUpdateQueueData but queues it as type 305
     * with the ENTERPRISE_APP_APPROVAL suffix.
     */
    public static void produceEnterpriseAppApprovalQueueData(List<Long> packageId, Long labelId, Long customerId) throws Exception {
        
        logger.log(Level.INFO, "Enterprise app approval queue data produced for appId {0} labelId {1}", new Object[]{packageId, labelId});
        DCQueue queue = DCQueueHandler.getQueue("app-update-policy");
        JSONObject qData = new JSONObject();
        qData.put("PACKAGE_ID", packageId);
        qData.put("LABEL_ID", labelId);
        qData.put("CUSTOMER_ID", customerId);
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = getAppUpdatePolicyQueueFileName(customerId, AppUpdatePolicyQueueFileNames.ENTERPRISE_APP_APPROVAL);
        queueData.queueData = qData.toString();
        queueData.postTime = MDMUtil.getCurrentTimeInMillis();
        queueData.queueDataType = 305;
        MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(queueData, GET_APP_UPDATE_POLICY_CONSTANTS.get(queueData.queueDataType), queue);
    }


    /**
     * Queues store app updates as type 306; the package list goes under PACKAGE_IDS (plural) and
     * the platform under PLATFORM_TYPE. With org.json, putting a null value removes the key, so a
     * null platform leaves PLATFORM_TYPE out of the payload.
     */
    public static void produceStoreAppUpdateQueueData(List<Long> packageId, Long customerId, Integer platform) throws Exception {
        
        logger.log(Level.INFO, "Store app update queue data produced for appIds {0}", new Object[]{packageId});
        DCQueue queue = DCQueueHandler.getQueue("app-update-policy");
        JSONObject qData = new JSONObject();
        qData.put("PACKAGE_IDS", packageId);
        qData.put("PLATFORM_TYPE", platform);
        qData.put("CUSTOMER_ID", customerId);
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = getAppUpdatePolicyQueueFileName(customerId, AppUpdatePolicyQueueFileNames.STORE_APP_UPDATE);
        queueData.queueData = qData.toString();
        queueData.postTime = MDMUtil.getCurrentTimeInMillis();
        queueData.queueDataType = 306;
        MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(queueData, GET_APP_UPDATE_POLICY_CONSTANTS.get(queueData.queueDataType), queue);
    }


    /**
     * Delegates with RESOLVE_CONFLICT set to false, so this entry point never asks for conflict
     * resolution.
     */
    public static void produceAFWDevicePolicyUpdateData(Collection<Long> resourceList, Collection<Long> packageId, Long customerId) throws Exception {
        produceResolveAndUpdateDevicePolicyData(resourceList, packageId, customerId, Boolean.FALSE);
    }
    /**
     * Queues type 307 with the resources under resourceIds and the packages under PACKAGE_IDS,
     * plus resolveConflict as RESOLVE_CONFLICT; only callers of this method directly can send
     * true.
     */
    public static void produceResolveAndUpdateDevicePolicyData(Collection<Long> resourceList, Collection<Long> packageId, Long customerId, Boolean resolveConflict) throws Exception {
        
        logger.log(Level.INFO, "AFW Device Policy update data produced for resource {0}, apps {1}", new Object[]{resourceList, packageId});
        DCQueue queue = DCQueueHandler.getQueue("app-update-policy");
        JSONObject qData = new JSONObject();
        qData.put("PACKAGE_IDS", packageId);
        qData.put("resourceIds", resourceList);
        qData.put("CUSTOMER_ID", customerId);
        qData.put("RESOLVE_CONFLICT", resolveConflict);
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = getAppUpdatePolicyQueueFileName(customerId, AppUpdatePolicyQueueFileNames.AFW_DEVICE_POLICY_UPDATE);
        queueData.queueData = qData.toString();
        queueData.postTime = MDMUtil.getCurrentTimeInMillis();
        queueData.queueDataType = 307;
        MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(queueData, GET_APP_UPDATE_POLICY_CONSTANTS.get(queueData.queueDataType), queue);
    }
}
