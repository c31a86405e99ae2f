package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.toolsgateway.rds.RDSGatewayUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSUtil implements SdpRequestConstants {

    private static Logger logger = Logger.getLogger("RDSLogger");
    /**
     * Both the add and the clear paths pass this same object to FairLockInvocationHandler.execute.
     * Each path reads the whole "RDS_SETTINGS" map, changes it and writes it back, so sharing one
     * lock stops one update from overwriting the other.
     */
    private static final Integer RDS_SETTINGS_CACHE_LOCK = new Integer(1);

    private HashMap getAgentContactDetailFromCache() throws Exception {
        HashMap agentContactHash = new HashMap();
        // In SAS mode the cache is not read, and an empty map is returned.
        boolean isSAS = CustomerInfoUtil.isSAS();
        if (!isSAS) {
            Object rcAgentContactObj = ApiFactoryProvider.getCacheAccessAPI().getCache("RC_AGENT_CONTACT_DETAILS");
            if (rcAgentContactObj != null) {
                agentContactHash = (HashMap) rcAgentContactObj;
            }
            logger.log(Level.FINEST, "In getAgentContactDetailFromCache --> agentContactHash : {0}", agentContactHash);
        }
        return agentContactHash;
    }

    private void setAgentContactToCache(HashMap agentContactHash) {
        logger.log(Level.FINEST, "In setAgentContactToCache -> agentContactHash : {0}", agentContactHash);
        ApiFactoryProvider.getCacheAccessAPI().putCache("RC_AGENT_CONTACT_DETAILS", agentContactHash, 2);
    }

    private Integer getRCUpdatedVersionFromCache() {
        Integer updatedVersion = 0;
        logger.log(Level.FINE, "Entering getRCUpdatedVersionFromCache ");
        Object updatedVersionObj = ApiFactoryProvider.getCacheAccessAPI().getCache("RC_UPDATED_VERSION", 2);
        if (updatedVersionObj != null) {
            // Only the last five digits of the cached version are kept, for example 1234567
            // becomes 34567. A missing cache entry gives 0.
            updatedVersion = ((Integer) updatedVersionObj).intValue() % 100000;
        }
        logger.log(Level.FINE, "In getRCUpdatedVersionFromCache -> updatedVersion : {0}", new Object[]{updatedVersion});
        return updatedVersion;
    }

    /**
     * The lambda only captures the arguments. The work happens later, when
     * FairLockInvocationHandler runs it under the lock.
     */
    private FairLockImpAPI getAddOrUpdateRDSSettingsLambda(Long resourceId, Long customerId, Long userId, Long branchOfficeId) {
        FairLockImpAPI fairLockImpAPI = (object) -> {
            String srcMethod = "RDSUtil::addOrUpdateRDSSettingsInCache ->";
            logger.log(Level.INFO, "***********    Start of addOrUpdateRDSSettingsInCache *************");
            logger.log(Level.INFO, "resourceID :" + resourceId);
            // This is a read-modify-write of the whole cached map. It is only safe because it runs
            // under RDS_SETTINGS_CACHE_LOCK until the putIntoHashMap call below.
            HashMap<String, Map> rdsSettingsMap = (HashMap) Optional.ofNullable((HashMap) ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RDS_SETTINGS", 2)).orElseGet(() -> new HashMap<>());
            logger.log(Level.INFO, srcMethod + "before changing for RDS settings cache : {0}", rdsSettingsMap);
            // Each resource is registered under its customer and under its branch. The clear path
            // uses these sets to decide when per-customer and per-branch settings can be removed.
            // A null branch ID is stored as a null HashMap key.
            Map<Long, Set<Long>> customerToResourceMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("CUSTOMER_RESOURCE")).orElseGet(() -> new HashMap<>());
            Set resourceSet = (Set) Optional.ofNullable(customerToResourceMap.get(customerId)).orElseGet(() -> new HashSet<>());
            resourceSet.add(resourceId);
            customerToResourceMap.put(customerId, resourceSet);
            rdsSettingsMap.put("CUSTOMER_RESOURCE", customerToResourceMap);
            Map<Long, Set<Long>> branchToResourceMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("BRANCH_RESOURCE")).orElseGet(() -> new HashMap<>());
            resourceSet = (Set) Optional.ofNullable(branchToResourceMap.get(branchOfficeId)).orElseGet(() -> new HashSet<>());
            resourceSet.add(resourceId);
            branchToResourceMap.put(branchOfficeId, resourceSet);
            rdsSettingsMap.put("BRANCH_RESOURCE", branchToResourceMap);
            Row rcConnectionDetailsRow = RDSUtil.getInstance().getRCConnectionDetailsRow();
            if (!CustomerInfoUtil.getInstance().isSAS()) {
                updateNATPorts(rcConnectionDetailsRow);
            }
            if (RDSUtil.getInstance().isRtcEnabled()) {
                // This always stores 1.
                rcConnectionDetailsRow.set("IS_RTC_ENABLED", Integer.valueOf(Boolean.TRUE ? 1 : 0));
            }
            Map rcConnectionDetailsMap = ToolsCommonUtil.getInstance().convertRowToMap(rcConnectionDetailsRow);
            rdsSettingsMap.put("RCConnectionDetails", rcConnectionDetailsMap);
            Row rcSettingsRow = RDSUtil.getInstance().getRCSettingsRow(customerId);
            if (rcSettingsRow != null) {
                String promptMsg = (String) rcSettingsRow.get("PROMPT_MESSAGE");
                String techName = RDSUtil.getInstance().getUserName(userId);
                String reasonMessage = RDSUtil.getInstance().getReasonMessageFromCache(resourceId);
                reasonMessage = reasonMessage != null ? reasonMessage : "";
                if (techName != null) {
                    // If the prompt is still the default localized text, the literal word
                    // "Administrator" is swapped for the technician's name. Otherwise the
                    // "$user_name$" placeholder is replaced. PROMPT_MESSAGE must be non-null here.
                    if (promptMsg.equals(I18N.getMsg("dc.rc.rdsPrmptSettngsAction.message_desc", new Object[0]))) {
                        promptMsg = promptMsg.replace("Administrator", techName);
                    } else {
                        promptMsg = promptMsg.replace("$user_name$", techName);
                    }
                }
                // With no cached reason, the placeholder is replaced by an empty string.
                promptMsg = promptMsg.replace("$reason$", reasonMessage);
                rcSettingsRow.set("PROMPT_MESSAGE", promptMsg);
                boolean isServerOS = RDSUtil.getInstance().isServerOS(resourceId);
                boolean isexcludeServerOS = excludedServerOSUCP();
                // The unboxing requires IS_PERMANENT_PROMPT to be non-null.
                int isPermanentPrompt = (Integer) rcSettingsRow.get("IS_PERMANENT_PROMPT");
                // The prompt is switched off only for a non-permanent prompt on a server OS when
                // server OS exclusion is enabled. A permanent prompt is never changed here.
                if (isPermanentPrompt == 0) {
                    if (isServerOS == true && isexcludeServerOS == true) {
                        rcSettingsRow.set("IS_PROMPT_ENABLED", 0);
                    }
                }
                Map<Long, Map> customerIdToRCSetingsMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RCSettings")).orElseGet(() -> new HashMap<>());
                // Settings are stored per customer and overwritten on every call, so the latest
                // row for the customer wins.
                customerIdToRCSetingsMap.put(customerId, ToolsCommonUtil.getInstance().convertRowToMap(rcSettingsRow));
                rdsSettingsMap.put("RCSettings", customerIdToRCSetingsMap);
            }

            Row fileTransferSettingsRow = RDSUtil.getInstance().getFileTransferSettingsRow(customerId);
            if (fileTransferSettingsRow != null) {
                Map<Long, Map> customerIdToFTSettingsMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("FileTransferSettings")).orElseGet(() -> new HashMap<>());
                customerIdToFTSettingsMap.put(customerId, ToolsCommonUtil.getInstance().convertRowToMap(fileTransferSettingsRow));
                rdsSettingsMap.put("FileTransferSettings", customerIdToFTSettingsMap);
            }

            Row rcScrRecSettingsRow = RDSUtil.getInstance().getRCScrRecSettingsRow(customerId);
            if (rcScrRecSettingsRow != null) {
                logger.log(Level.INFO, srcMethod + "RCScrRecSettings row :" + rcScrRecSettingsRow);
                Map<Long, Map> customerIdToScrRecMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RCScrRecSettings")).orElseGet(() -> new HashMap<>());
                customerIdToScrRecMap.put(customerId, ToolsCommonUtil.getInstance().convertRowToMap(rcScrRecSettingsRow));
                rdsSettingsMap.put("RCScrRecSettings", customerIdToScrRecMap);
            }

            Row rcIdleSessionSettingsRow = RDSUtil.getInstance().getIdleSessionDetailRow(customerId);
            if (rcIdleSessionSettingsRow != null) {
                logger.log(Level.INFO, srcMethod + " RCIdleSettings row :" + rcIdleSessionSettingsRow);
                Map<Long, Map> customerIdToIdleSettingsMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RCIdleSessionSettings")).orElseGet(() -> new HashMap<>());
                customerIdToIdleSettingsMap.put(customerId, ToolsCommonUtil.getInstance().convertRowToMap(rcIdleSessionSettingsRow));
                rdsSettingsMap.put("RCIdleSessionSettings", customerIdToIdleSettingsMap);
            }

            Criteria rdsExcludecriteria = new Criteria(Column.getColumn("RDSExcludeComputers", "RESOURCE_ID"), resourceId, 0);
            DataObject rdsExcludeComputersDO = SyMUtil.getPersistence().get("RDSExcludeComputers", rdsExcludecriteria);
            Row rdsexcludecomputerRow = rdsExcludeComputersDO.getRow("RDSExcludeComputers");
            if (rdsexcludecomputerRow != null) {
                Map<Long, Map> resIdToExcludeComputersMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RDSExcludeComputers")).orElseGet(() -> new HashMap<>());
                resIdToExcludeComputersMap.put(resourceId, ToolsCommonUtil.getInstance().convertRowToMap(rdsexcludecomputerRow));
                rdsSettingsMap.put("RDSExcludeComputers", resIdToExcludeComputersMap);
            }

            // The history entry is written for every resource, even when no connection ID is
            // cached.
            String connectionIds = RDSUtil.getInstance().getRDSConnectionIdFromCache(resourceId);
            Row rcConnectionRow = new Row("RCHistoryConnection");
            rcConnectionRow.set("CONNECTION_ID", connectionIds);
            rcConnectionRow.set("RESOURCE_ID", resourceId);
            logger.log(Level.INFO, srcMethod + " RCConnectionHistory row for resourceId :" + resourceId + " is :" + rcConnectionRow);
            Map<Long, Map> resIdToHistoryConnMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RCHistoryConnection")).orElseGet(() -> new HashMap<>());
            resIdToHistoryConnMap.put(resourceId, ToolsCommonUtil.getInstance().convertRowToMap(rcConnectionRow));
            rdsSettingsMap.put("RCHistoryConnection", resIdToHistoryConnMap);

            String tableName = "RCOnGoingMeetings";
            Criteria crit = new Criteria(Column.getColumn(tableName, "RESOURCE_ID"), resourceId, 0);
            DataObject dataObject = SyMUtil.getPersistence().get(tableName, crit);
            Row rcMeetingsrow = dataObject.getRow(tableName, crit);
            if (rcMeetingsrow != null) {
                String originalMeetingKey = (String) rcMeetingsrow.get("MEETING_KEY");
                // The meeting key is cached only in encoded form, with a new random ID on every
                // call, so repeated calls store different values.
                String encodedMeetingKey = RDSGatewayUtil.getEncodedMeetingKey(originalMeetingKey, KeyGenerator.generateRandomID());
                rcMeetingsrow.set("MEETING_KEY", encodedMeetingKey);
                Map<Long, Map> resIdToOngoingMeetingsMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RCOnGoingMeetings")).orElseGet(() -> new HashMap<>());
                resIdToOngoingMeetingsMap.put(resourceId, ToolsCommonUtil.getInstance().convertRowToMap(rcMeetingsrow));
                rdsSettingsMap.put("RCOnGoingMeetings", resIdToOngoingMeetingsMap);
            }
            // Performance settings are per branch, so they are skipped when the resource has no
            // branch.
            if (branchOfficeId != null) {
                Criteria rdsPerformanceCriteria = new Criteria(Column.getColumn("RCPerformanceSettings", "BRANCH_OFFICE_ID"), branchOfficeId, 0);
                DataObject rdsPerformanceDO = SyMUtil.getPersistence().get("RCPerformanceSettings", rdsPerformanceCriteria);
                Row rdsPerformanceRow = rdsPerformanceDO.getRow("RCPerformanceSettings");
                if (rdsPerformanceRow != null) {
                    Map<Long, Map> remoteOffToPerfMap = (Map) Optional.ofNullable((HashMap) rdsSettingsMap.get("RCPerformanceSettings")).orElseGet(() -> new HashMap<>());
                    remoteOffToPerfMap.put(branchOfficeId, ToolsCommonUtil.getInstance().convertRowToMap(rdsPerformanceRow));
                    rdsSettingsMap.put("RCPerformanceSettings", remoteOffToPerfMap);
                }
            }

            ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("RDS_SETTINGS", rdsSettingsMap, 2);
            logger.log(Level.INFO, "After changing for RDS settings cache : {0}", rdsSettingsMap);
            logger.log(Level.INFO, "**************  addOrUpdateRDSSettingsInCache  *************");
            // execute needs a return value, and nothing uses this one.
            return null;
        };
        return fairLockImpAPI;
    }

    public void addOrUpdateRDSSettingsInCache(Long resourceId, Long customerId, Long userId) throws Exception {
        // The branch is looked up before the lock is taken, so the lock only covers the cache
        // update.
        Long branchOfficeId = WANHandler.getInstance().getBranchID(resourceId);
        logger.log(Level.INFO, "addOrUpdateRDSSettingsInCache:: branchOfficeId :{0}", branchOfficeId);
        FairLockImpAPI fairLockImpAPI = getAddOrUpdateRDSSettingsLambda(resourceId, customerId, userId, branchOfficeId);
        FairLockInvocationHandler.execute(RDS_SETTINGS_CACHE_LOCK, fairLockImpAPI);
    }

    private FairLockImpAPI getClearRDSSettingsFromCacheLambda(Long resourceId, Long customerId, Long branchId, HashMap settingsMap) {
        FairLockImpAPI fairLockImpAPI = (object) -> {
            String srcMethod = "RDSUtil::clearRDSSettingsFromCache ->";
            logger.log(Level.INFO, "Inside clearRDSSettingsFromCache: ResourceId-" + resourceId + ", customerId-{0}", customerId);
            boolean putToCache = false;
            // When the caller passes a map, it is changed in place and is not written back, so
            // persisting it is up to the caller. When the caller passes null, the map is loaded
            // from the cache here and stored again at the end.
            HashMap rdsSettingsMap = settingsMap;
            if (rdsSettingsMap == null) {
                rdsSettingsMap = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RDS_SETTINGS", 2);
                putToCache = true;
            }
            // If nothing is cached, there is nothing to clear, and the cache is not written.
            if (rdsSettingsMap == null) {
                return null;
            }
            logger.log(Level.INFO, srcMethod + "Before clearing RDS settings cache : {0}", rdsSettingsMap);
            Map<Long, Set<Long>> customerToResourceMap = (HashMap) rdsSettingsMap.get("CUSTOMER_RESOURCE");
            // Without the customer index the per-customer cleanup cannot be decided, so the method
            // returns without changing anything.
            if (customerToResourceMap == null) {
                return null;
            }
            Set customerResourceSet = customerToResourceMap.get(customerId);
            if (customerResourceSet != null) {
                customerResourceSet.remove(resourceId);
                if (customerResourceSet.isEmpty()) {
                    customerToResourceMap.remove(customerId);
                }
            }
            Map<Long, Set<Long>> branchToResourceMap = (HashMap) rdsSettingsMap.get("BRANCH_RESOURCE");
            Set branchResourceSet = null;
            // The containsKey check skips both branch removal and the performance cleanup below
            // when the branch was never registered.
            if (branchToResourceMap != null && branchToResourceMap.containsKey(branchId)) {
                branchResourceSet = branchToResourceMap.get(branchId);
                branchResourceSet.remove(resourceId);
                if (branchResourceSet.isEmpty()) {
                    branchToResourceMap.remove(branchId);
                }
            }

            Map<Long, Map> resIdToHistoryConnMap = (HashMap) rdsSettingsMap.get("RCHistoryConnection");
            if (resIdToHistoryConnMap != null) {
                resIdToHistoryConnMap.remove(resourceId);
            }
            Map resIdToOngoingMeetingsMap = (HashMap) rdsSettingsMap.get("RCOnGoingMeetings");
            if (resIdToOngoingMeetingsMap != null) {
                resIdToOngoingMeetingsMap.remove(resourceId);
            }
            Map<Long, Map> resIdToExcludeComputersMap = (HashMap) rdsSettingsMap.get("RDSExcludeComputers");
            if (resIdToExcludeComputersMap != null) {
                resIdToExcludeComputersMap.remove(resourceId);
            }
            // Customer-level settings are dropped only when this call removed the customer's last
            // resource. The local set is still empty even after its map entry was removed above,
            // so the check holds.
            if (customerResourceSet != null && customerResourceSet.isEmpty()) {
                Map<Long, Map> customerIdToRCSetingsMap = (HashMap) rdsSettingsMap.get("RCSettings");
                if (customerIdToRCSetingsMap != null) {
                    customerIdToRCSetingsMap.remove(customerId);
                }
                Map<Long, Map> customerIdToFTSettingsMap = (HashMap) rdsSettingsMap.get("FileTransferSettings");
                if (customerIdToFTSettingsMap != null) {
                    customerIdToFTSettingsMap.remove(customerId);
                }
                Map<Long, Map> customerIdToIdleSettingsMap = (HashMap) rdsSettingsMap.get("RCIdleSessionSettings");
                if (customerIdToIdleSettingsMap != null) {
                    customerIdToIdleSettingsMap.remove(customerId);
                }
                Map<Long, Map> customerIdToScrRecMap = (HashMap) rdsSettingsMap.get("RCScrRecSettings");
                if (customerIdToScrRecMap != null) {
                    customerIdToScrRecMap.remove(customerId);
                }
            }
            // Branch performance settings are dropped only when the branch's last resource was
            // removed.
            if (branchResourceSet != null && branchResourceSet.isEmpty()) {
                Map<Long, Map> remoteOffToPerfMap = (HashMap) rdsSettingsMap.get("RCPerformanceSettings");
                if (remoteOffToPerfMap != null) {
                    remoteOffToPerfMap.remove(branchId);
                }
            }
            // Connection details are shared by every customer, so they are kept until no customer
            // has any resource registered.
            if (customerToResourceMap.isEmpty()) {
                rdsSettingsMap.remove("RCConnectionDetails");
            }
            if (putToCache) {
                ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("RDS_SETTINGS", rdsSettingsMap, 2);
            }
            logger.log(Level.INFO, srcMethod + "CustomerId - {0}, ResourceId - {1}, After clearing RDS settings cache : {2}", new Object[]{customerId, resourceId, rdsSettingsMap});
            // execute needs a return value, and nothing uses this one.
            return null;
        };
        return fairLockImpAPI;
    }

    public void clearRDSSettingsFromCache(Long resourceId, Long customerId) throws Exception {
        this.clearRDSSettingsFromCache(resourceId, customerId, null);
    }

    public void clearRDSSettingsFromCache(Long resourceId, Long customerId, HashMap settingsMap) throws Exception {
        // The branch is looked up before the lock is taken, so the lock only covers the cache
        // update.
        Long branchId = WANHandler.getInstance().getBranchID(resourceId);
        FairLockImpAPI fairLockImpAPI = getClearRDSSettingsFromCacheLambda(resourceId, customerId, branchId, settingsMap);
        FairLockInvocationHandler.execute(RDS_SETTINGS_CACHE_LOCK, fairLockImpAPI);
    }

}
