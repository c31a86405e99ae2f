package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.tools.rds.RDSShadowUserSesHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.util.CoreDBUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSUtil implements SdpRequestConstants {

    private static Logger logger = Logger.getLogger("RDSLogger");
    /**
     * The single lock key for every getRDSSettingsAsDOFromCache call, so those calls never touch
     * the RDS_SETTINGS cache concurrently.
     */
    private static final Integer RDS_SETTINGS_CACHE_LOCK = new Integer(1);

    private static final Long CONNECTION_ID_INITIAL_VALUE = 100000L;
    private static final SecureRandom CONNECTION_ID_RANDOM = new SecureRandom();
    private volatile AtomicLong lastAllocatedConnectionID;

    /**
     * Builds the body that getRDSSettingsAsDOFromCache runs under RDS_SETTINGS_CACHE_LOCK. The
     * body reads the whole RDS_SETTINGS map, passes it to clearRDSSettingsFromCache and writes it
     * back, so the read and the write must stay inside this one locked call.
     */
    private FairLockImpAPI getRDSSettingsAsDOFromCacheLambda(Long resourceId,Long customerId) {
        return lockObject -> {
                DataObject rdsSettingsDO = SyMUtil.getPersistence().constructDataObject();
                String srcMethod = "RDSUtil::getRDSSettingsAsDOFromCache ->";
                logger.log(Level.INFO, srcMethod + " ResourceId, " + resourceId + "customerId, "+customerId);
                Long branchOfficeId = WANHandler.getInstance().getBranchID(resourceId);
                HashMap rdsSettingsMap = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RDS_SETTINGS", 2);
                if (rdsSettingsMap == null) {
                    return rdsSettingsDO;
                }
                logger.log(Level.INFO, srcMethod + " RDS Settings cache {0}", rdsSettingsMap);

                Map<Long, Set<Long>> customerToResourceMap = (HashMap) rdsSettingsMap.get("CUSTOMER_RESOURCE");
                if (customerToResourceMap == null) {
                    return rdsSettingsDO;
                }

                // An empty DataObject comes back when the RDS_SETTINGS cache or its
                // CUSTOMER_RESOURCE map is absent, or when this resource is not listed under this
                // customer. Callers get rows only for a resource that is mapped to the given
                // customer.
                if (customerToResourceMap.containsKey(customerId) && customerToResourceMap.get(customerId).contains(resourceId)) {
                    Row resOperations = new Row("ResourceOperations");
                    resOperations.set("RESOURCE_ID", resourceId);
                    resOperations.set("REMOTE_DESKTOP", 1);
                    rdsSettingsDO.addRow(resOperations);

                    Map connectionDetailsMap = (HashMap) rdsSettingsMap.get("RCConnectionDetails");
                    if (connectionDetailsMap != null) {
                        rdsSettingsDO.addRow(ToolsCommonUtil.getInstance().convertMapToRow(connectionDetailsMap, "RCConnectionDetails"));
                    }

                    // Lookup keys differ by table. History, ongoing meetings and exclusions use
                    // resourceId. RC, file transfer, idle and recording settings use customerId.
                    // Performance settings use the branch office id.
                    Map<Long, Map> resIdToHistoryConnMap = (HashMap) rdsSettingsMap.get("RCHistoryConnection");
                    Row settingsRow = null;
                    if (resIdToHistoryConnMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(resIdToHistoryConnMap.get(resourceId), "RCHistoryConnection");
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map resIdToOngoingMeetingsMap = (HashMap) rdsSettingsMap.get("RCOnGoingMeetings"); //No I18N
                    if (resIdToOngoingMeetingsMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow((Map) resIdToOngoingMeetingsMap.get(resourceId), "RCOnGoingMeetings"); //No I18N
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map<Long, Map> resIdToExcludeComputersMap = (HashMap) rdsSettingsMap.get("RDSExcludeComputers");
                    if (resIdToExcludeComputersMap != null && resIdToExcludeComputersMap.containsKey(resourceId)) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(resIdToExcludeComputersMap.get(resourceId), "RDSExcludeComputers");
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map<Long, Map> customerIdToRCSetingsMap = (HashMap) rdsSettingsMap.get("RCSettings");
                    if (customerIdToRCSetingsMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(customerIdToRCSetingsMap.get(customerId), "RCSettings");
                        // The per-connection IS_SDP_PROMPT value, compared without regard to case,
                        // overrides the customer's IS_PROMPT_ENABLED. For example, "TRUE" sets 1
                        // and "false" sets 0. Any other value, or no cached connection entry,
                        // keeps the customer setting.
                        HashMap map = RDSUtil.getInstance().getConnectionIDfromCache(resourceId);
                        if (map != null) {
                            String isSDPPromptUser = (String) map.get("IS_SDP_PROMPT");
                            if (isSDPPromptUser != null && isSDPPromptUser.equalsIgnoreCase("true")) {
                                settingsRow.set("IS_PROMPT_ENABLED", 1); //No I18N
                                logger.log(Level.INFO, "IS_PROMPT_ENABLED set as true for SDP_REMOTE_CONTROL : ");
                            } else if (isSDPPromptUser != null && isSDPPromptUser.equalsIgnoreCase("false")) {
                                settingsRow.set("IS_PROMPT_ENABLED", 0); //No I18N
                                logger.log(Level.INFO, "IS_PROMPT_ENABLED set as false for SDP_REMOTE_CONTROL : ");
                            }
                        }
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map<Long, Map> customerIdToFTSettingsMap = (HashMap) rdsSettingsMap.get("FileTransferSettings");
                    if (customerIdToFTSettingsMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(customerIdToFTSettingsMap.get(customerId), "FileTransferSettings");
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map<Long, Map> customerIdToIdleSettingsMap = (HashMap) rdsSettingsMap.get("RCIdleSessionSettings");
                    if (customerIdToIdleSettingsMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(customerIdToIdleSettingsMap.get(customerId), "RCIdleSessionSettings");
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map<Long, Map> customerIdToScrRecMap = (HashMap) rdsSettingsMap.get("RCScrRecSettings");
                    if (customerIdToScrRecMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(customerIdToScrRecMap.get(customerId), "RCScrRecSettings");
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    Map<Long, Map> remoteOffToPerfMap = (HashMap) rdsSettingsMap.get("RCPerformanceSettings");
                    if (remoteOffToPerfMap != null) {
                        settingsRow = ToolsCommonUtil.getInstance().convertMapToRow(remoteOffToPerfMap.get(branchOfficeId), "RCPerformanceSettings");
                        rdsSettingsDO.addRow(settingsRow);
                    }

                    int osType = CoreDBUtil.getOperatingSystemType(resourceId);
                    if (osType == 1) {
                        Row getRDSDummyRow = RDSShadowUserSesHandler.getInstance().getShadowUserRow(resourceId);
                        if (getRDSDummyRow != null) {
                            rdsSettingsDO.addRow(getRDSDummyRow);
                            logger.log(Level.INFO, "Attached Shadow Session Row - " + getRDSDummyRow);
                        }
                    }

                    // clearRDSSettingsFromCache gets the same map instance that the next line
                    // stores. Its changes reach the shared cache only through that put, so these
                    // two calls must stay in this order and inside the lock.
                    clearRDSSettingsFromCache(resourceId, customerId, rdsSettingsMap);
                    ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("RDS_SETTINGS", rdsSettingsMap, 2);
                    logger.log(Level.INFO, srcMethod + "ResourceID-{0} RDS Settings DO - {1}", new Object[]{resourceId, rdsSettingsDO});
                    return rdsSettingsDO;
                }
                return rdsSettingsDO;
        };
    }
   

    /**
     * The RDS_SETTINGS read and write-back run while holding RDS_SETTINGS_CACHE_LOCK.
     */
    public DataObject getRDSSettingsAsDOFromCache(Long resourceId,Long customerId) throws Exception {
        FairLockImpAPI fairLockImpAPI = getRDSSettingsAsDOFromCacheLambda(resourceId,customerId);
        DataObject rdsSettingsDO = (DataObject) FairLockInvocationHandler.execute(RDS_SETTINGS_CACHE_LOCK, fairLockImpAPI);
        return rdsSettingsDO;
    }
  

    /**
     * Only MSP setups consult the NAT configuration. An empty NAT configuration leaves
     * GATEWAY_SSL_PORT as it is. Any exception is logged and the row keeps its current port.
     */
    private void updateNATPorts(Row rcConnectionDetailsRow) {
        boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
        if (isMsp) {
            // Check for the NAT Config and set the value
            try {
                Properties natProps = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
                if (natProps.size() > 0) {
                    Integer natRdsPort = (Integer) natProps.get("NAT_RDS_HTTPS_PORT");
                    logger.log(Level.WARNING, "RDS gate way port has been changed(NAT Ports) :- RDS Port : {0}  RDS_NAT_PORT :{1} ", new Object[]{rcConnectionDetailsRow.get("GATEWAY_SSL_PORT"), natRdsPort});
                    rcConnectionDetailsRow.set("GATEWAY_SSL_PORT", natRdsPort);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "updateNATPortForRDS : ", e);
            }

        }
    }
    
   
    private void setRCUpdatedVersionToCache(int updatedVersion){
        logger.log(Level.FINE, "In setRCUpdatedVersionToCache -> updatedVersion : {0}", updatedVersion);
        // Keeps only the last five decimal digits. For example, 1234567 is stored as 34567. A
        // negative input stays negative, because Java's % keeps the sign.
        updatedVersion = updatedVersion % 100000;
        ApiFactoryProvider.getCacheAccessAPI().putCache("RC_UPDATED_VERSION", updatedVersion, 2);
        logger.log(Level.FINE, "Exit setRCUpdatedVersionToCache ");
    }

    public void executeRCAsynTask() throws SyMException {
        String taskClassName = "com.adventnet.sym.server.tools.task.AsynRemoteControlTask";
        Properties taskProps = new Properties();
        int operationType = 6201;
        taskProps.put("operationType", operationType);
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());

        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps, "asynchThreadPool");
    }


    // Advances the last allocated id by a random step between 1 and 98
    public String getConnectionId() {
        // nextInt(98) yields 0..97, so the step is 1..98. addAndGet is atomic, so concurrent
        // callers always get distinct, increasing ids. For example, after 100000 the next id falls
        // between 100001 and 100098.
        long twoDigitRandomNumber = ((long) CONNECTION_ID_RANDOM.nextInt(98)) + 1;
        Long connectionID = lastAllocatedConnectionID.addAndGet(twoDigitRandomNumber);

        logger.log(Level.FINE, "RDSUtil::getConnectionId -> Random id for Connection ID : {0}", connectionID);
        return connectionID.toString();
    }

    /**
     * Seeds the counter from the highest CONNECTION_ID in RCHistoryConnection. An empty table
     * starts it at 100000. If the query throws, the counter starts from 0.
     */
    private AtomicLong getLastAllocatedConnectionID() {
        Long connectionID = new Long(0);
        try {
            connectionID = (Long) DBUtil.getMaxOfValue("RCHistoryConnection", "CONNECTION_ID", null);
            if (connectionID == null) {
                connectionID = CONNECTION_ID_INITIAL_VALUE;
            }
            logger.log(Level.INFO, "Last allocated connectionID {0}", connectionID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting RCHISTORYCONNECTION.CONNECTION_ID", ex);
        }
        return new AtomicLong(connectionID);
    }
   

    /**
     * Returns an empty map instead of null when nothing is cached, so callers can use the result
     * directly.
     */
    private HashMap getConnectionDetailFromCache() throws Exception {
        HashMap connectionDetailsHash = new HashMap();
        Object rcConnectionDetailsObj = ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RC_CONNECTION_DETAILS_MAP", 2);
        if (rcConnectionDetailsObj != null) {
            connectionDetailsHash = (HashMap) rcConnectionDetailsObj;
        }
        logger.log(Level.FINEST, "RDSUtil::getConnectionDetailFromCache -> connectionDetailsHash : {0}", connectionDetailsHash);

        return connectionDetailsHash;
    }

    /**
     * Stores the whole map under RC_CONNECTION_DETAILS_MAP in one call.
     */
    private void setConnectionDetailsToCache(HashMap connectionDetailsHash) {
        logger.log(Level.FINEST, "RDSUtil::setConnectionDetailsToCache -> connectionDetailsHash : {0}", connectionDetailsHash);
        ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("RC_CONNECTION_DETAILS_MAP", connectionDetailsHash, 2);
    }

    public HashMap convertCacheValueMap(String connectionId, String ticketId, String reasonMsg, String sdpAssetId, String sdpUserId, String isSDPPromptUser) throws Exception {
        HashMap valueMap = new HashMap();
        // The key is spelled CONNCTION_ID. Every reader uses this exact spelling, so it must not
        // change on one side only.
        valueMap.put("CONNCTION_ID", connectionId);
        // Null arguments are left out of the map, so readers get null from get() for them.
        if (ticketId != null) {
            valueMap.put("SDP_TICKET_ID", ticketId);
        }
        if (reasonMsg != null) {
            valueMap.put("REMARKS", reasonMsg);
        }
        if (sdpAssetId != null) {
            valueMap.put("SDP_ASSET_ID", sdpAssetId);
        }
        if (sdpUserId != null) {
            valueMap.put("SDP_USER_ID", sdpUserId);
        }
        if (isSDPPromptUser != null) {
            valueMap.put("IS_SDP_PROMPT", isSDPPromptUser);
        }
        return valueMap;
    }

    /**
     * Returns "" when no entry is cached for the resource. It returns null when an entry exists
     * without a connection id.
     */
    public String getRDSConnectionIdFromCache(Long resourceID) throws Exception {
        String connectionId = "";// No I18N
        HashMap valueMap = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
        if (valueMap != null) {
            connectionId = (String) valueMap.get("CONNCTION_ID");
        }
        return connectionId;
    }

    public String setViewerIPtoCache(Long resourceID,String viewerIP) throws Exception {
        String connectionId = "";// No I18N
        HashMap valueMap = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
        if (valueMap != null) {
            HashMap connectionIdHash = getConnectionDetailFromCache();
            valueMap.put("viewerIP",viewerIP);
            connectionIdHash.put(resourceID,valueMap);
        }
        return connectionId;
    }

    public String getViewerIPtoCache(Long resourceID) throws Exception {
        String viewerIP = "";// No I18N
        HashMap valueMap = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
        if (valueMap != null) {
            viewerIP = (String) valueMap.get("viewerIP");
        }
        return viewerIP;
    }

    public void setConnectionId(String connectionId, Long resourceId, String ticketId, String reasonMsg, String sdpAssetId, String sdpUserId, String isSDPPromptUser) throws Exception {
        String sourceMethod = "RDSUtil::setConnectionId";
        logger.log(Level.FINEST, "{0} -> ConnectionId : {1} & ticketId {2}", new Object[]{sourceMethod, connectionId, ticketId});

        HashMap valueMap = convertCacheValueMap(connectionId, ticketId, reasonMsg, sdpAssetId, sdpUserId, isSDPPromptUser);
        // The stored map holds only the fields built above, under the String form of resourceId.
        ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("RC_CONNECTION_DETAILS_MAP", String.valueOf(resourceId), valueMap, 2);
    }

    public HashMap getConnectionIDfromCache(Long resourceId) throws Exception {
        String sourceMethod = "RDSUtil::getConnectionIDfromCache";
        try {
            logger.log(Level.FINEST, "{0} Method starts here", sourceMethod);
            HashMap connectionIdHash;
            String connectionID = null;
            HashMap connectionIDs = null;
            // Entries are keyed by the resource id as a String, matching setConnectionId and
            // clearConnectionIdFromCache. A Long key would not find them.
            connectionIdHash = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RC_CONNECTION_DETAILS_MAP", String.valueOf(resourceId), 2);
            if (connectionIdHash != null) {
                logger.log(Level.FINEST, "{0}The connectionId hash is : {1}", new Object[]{sourceMethod, connectionID});
                connectionIDs = connectionIdHash;
            }
            // If nothing is cached for the resource, this dereference throws and the catch below
            // returns null. Callers therefore get null for both a missing entry and a failed
            // lookup.
            logger.log(Level.INFO, "{0} -> ConnectionId for resourceID {1} is : {2}", new Object[]{sourceMethod, resourceId, connectionIDs.get("CONNCTION_ID")});
            logger.log(Level.INFO, "{0} -> Reason - {1}. SDP Ticket ID - {2}", new Object[]{sourceMethod, connectionIDs.get("REMARKS"), connectionIDs.get("SDP_TICKET_ID")});
            return connectionIDs;
        } catch (Exception exp) {
            logger.log(Level.WARNING, sourceMethod + " -> Caught exception while Getting connection Id from cache : ", exp);
            return null;
        }
    }

    /**
     * Resolves the resource for the meeting key and clears its cached connection entry. Errors are
     * logged and not rethrown.
     */
    public void clearConnectionIdFromCacheForMeetingKey(String meetingKey) throws Exception {
        String sourceMethod = "RDSUtil::clearConnectionIdFromCacheForMeetingKey";
        try {
            Long resourceID = RDSUtil.getInstance().getResourceIDFromMeetingKey(meetingKey);
            logger.log(Level.SEVERE, "{0} meetingKey {1} mapped to Resource id - {2}", new Object[]{sourceMethod, meetingKey, resourceID});

            clearConnectionIdFromCache(resourceID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "{0} Exception while getting resourceId from sysId - ", new Object[]{sourceMethod, ex});
        }
    }

    /**
     * The entry is removed only if one is cached for this resource. Failures are logged and not
     * rethrown, despite the throws clause.
     */
    public void clearConnectionIdFromCache(Long resourceId) throws Exception {
        String sourceMethod = "RDSUtil::clearConnectionIdFromCache";
        try {
            logger.log(Level.FINEST, "{0} -> Method starts here  ", sourceMethod);
            HashMap connectionIDs = null;
            Object connectionIDHash = ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RC_CONNECTION_DETAILS_MAP", String.valueOf(resourceId), 2);
            if (connectionIDHash != null) {
                connectionIDs = (HashMap) connectionIDHash;
            }
            if (connectionIDs != null) {
                logger.log(Level.INFO, "{0} -> ConnectionId to be removed from Cache : {1}", new Object[]{sourceMethod, connectionIDs.get("CONNCTION_ID")});
                ApiFactory.getCacheAccessAPI().removeMapKeyFromHashMap("RC_CONNECTION_DETAILS_MAP", String.valueOf(resourceId), 2);
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, sourceMethod + " -> Caught exception while clearing connection Id from cache : ", exp);
        }
    }

    /**
     * Reads free space on the partition holding server.home. File.getFreeSpace returns 0 if that
     * path does not exist.
     */
    public long getServerFreeSpace() {
        String baseDir = System.getProperty("server.home");
        File serverFile = new File(baseDir);
        return serverFile.getFreeSpace();
    }

    /**
     * Returns true only when screen recording is enabled for the customer and the server has less
     * than 2 GiB free. It returns false when there is no recording settings row.
     */
    public boolean checkFreeSpaceStatus(Long customerId) {
        boolean showDialog = false;
        Row scrRecRow = getRCScrRecSettingsRow(customerId);
        if (scrRecRow != null) {
            Integer isScrRecEnabled = (Integer) scrRecRow.get("RECORDING_ENABLED");
            if (isScrRecEnabled == 1) {
                long freeSpace = getServerFreeSpace();
                // The 2L forces long arithmetic. 2 * 1024^3 is 2,147,483,648, which exceeds
                // Integer.MAX_VALUE and would overflow as int.
                if (freeSpace < 2L * 1024 * 1024 * 1024) {
                    showDialog = true;
                }
                logger.log(Level.FINEST, "RDSUtil::checkFreeSpaceStatus -> isFreeSpace is Low{0}", showDialog);
            }
        }
        return showDialog;
    }

    /*
     * sendSdpWorklog - Sends the connection history to SDP
     *                  1. If an SDP asset id is cached for the resource, it is added as RDS history
     *                  2. Else it is added as a worklog entry
     * @param - logmap -> Map which has the history connection related information
     */
    public void sendSdpWorklog(HashMap logmap, HashMap resPropMap) {
        try {
            // When nothing is cached for the resource, valueMap is null. The exception that
            // follows is logged and nothing is sent to SDP.
            Long resourceID = (Long) logmap.get("resourceID");
            HashMap valueMap = RDSUtil.getInstance().getConnectionIDfromCache(resourceID);
            String sdpAssetID = (String) valueMap.get("SDP_ASSET_ID");
            if (sdpAssetID != null && !sdpAssetID.equals("")) {
                SolutionUtil.getInstance().addRDSHistoryToSDP(logmap, resPropMap);
            } else {
                SolutionUtil.getInstance().addWorklogEnrtyToSDP(logmap, resPropMap);
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, " -> Caught exception while clearing connection Id from cache : ", exp);
        }
    }

    /**
     * True only when at least one RDSExcludeComputers row exists for the resource. A lookup error
     * yields false.
     */
    public boolean isPromptExcluded(Long resId) {
        Row row = null;
        boolean isPromptExcluded = false;
        try {
            String tableName = "RDSExcludeComputers";
            Criteria custCrit = new Criteria(new Column(tableName, "RESOURCE_ID"), resId, 0);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            row = resultDO.getRow(tableName);
            if (row != null) {
                isPromptExcluded = true;
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting whether the resource id is excluded ", ex);
        }
        return isPromptExcluded;
    }
}
