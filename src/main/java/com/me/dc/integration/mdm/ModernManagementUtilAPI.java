/*
 * Declares the calls DC modules make for modern-managed devices: deployment and device counts,
 * location tracking settings, state and errors, and per-device traits such as platform, agent,
 * supervision and OS version. It also covers lost mode request data, OSD device listing and MAC
 * address checks. Its JSONObject is org.json.simple's, not the org.json type used by
 * DCModernMgmtAPI.
 */
package com.me.dc.integration.mdm;

import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;
import org.json.simple.JSONObject;

/**
 * Modern management (MDM-managed Windows and macOS computers) as the DC modules use it.
 */
public interface ModernManagementUtilAPI {

    /**
     * Of the counts, only this one declares SyMException; getMDMOnlyAgentCount declares plain
     * Exception.
     */
    int getUnifiedMCAndImgDeploymentCount(String domainName, Integer agentStatus, Boolean isServer) throws SyMException;

    Boolean isDeployedMacAddress(String macAddress);

    int getUEMCommonDeviceCount();

    int getUEMDCMDMDeviceCount(Integer platform);

    int getUEMDCOSDDeviceCount();

    int getUEMDCDeviceCount(Integer platform);

    int getUEMOSDDeploymentCount();

    JSONObject getUEMDeploymentErrors();

    String getUEMNSFailuresErrors();

    HashMap getLocationErrorMap(Long deviceID);

    HashMap getRecentDeviceLocationDetails(Long deviceID, Long customerId);

    HashMap getDeviceGeoTrackingErrorRenderingProperties(Long deviceId, Long customerID);

    void setLostModeRequestData(Long deviceID, HttpServletRequest request);

    Boolean hasLocationSupportCompatibleAgent(Long deviceid);

    String getSyMParameter(String paramName);

    Boolean isAgentVersionNotNull(Long deviceid);

    Boolean isIOSNativeAgentEnable(Long customerId);

    Boolean isOsVersionGreaterThanForResource(Long deviceid, Float osVersionToCompare);

    Boolean isIOSNativeAgentInstalled(Long deviceid);

    Boolean isSupervisedAnd9_3Above(Long deviceID);

    Boolean isIOSNativeInstalled(Long deviceid);

    Boolean isUnmanaged(Long deviceid);

    Boolean isSupervisedDevice(Long deviceid);

    Boolean isWindows81OrAboveDevice(Long deviceid);

    String getBatteryStatus(Long deviceid);

    int getEnrollmentTemplateTypeForErid(Long deviceid);

    Boolean isWin10Redstone4OrAboveOSVersion(Long deviceid);

    int getNotificationServiceType(int platform, Long customerID);

    int getPlatform(Long deviceID);

    String getDeviceName(Long deviceID);

    int getAgentType(Long deviceID);

    Boolean isLocationTrackingEnabled(Long customerId);

    Boolean isResourceIncluded(Long customerId);

    int getLocationTrackingStatus(Long customerId);

    Boolean isLocationTrackingEnabledforDevice(Long deviceid);

    /**
     * isPasscodePresent and isActivationLockEnabled return Object, not Boolean like the other
     * is-queries, so callers have to check the type before casting.
     */
    Object isPasscodePresent(Long deviceID);

    Object isActivationLockEnabled(Long deviceID);

    float externalCapacity(Long deviceID);

    /**
     * requiredActionNames picks which actions are listed, and each action comes back as a
     * String-keyed map.
     */
    List<Map<String, Object>> getResourceActionsList(Long deviceID, Long customerID, List<String> requiredActionNames);

    /**
     * filterParams is a JAX-RS MultivaluedMap, so one filter name can carry several values.
     * Results are paged by limit and offset.
     */
    Map getOSDDevices(MultivaluedMap<String, String> filterParams, Long[] customerIDs, Long userID, Long loginID, int limit, int offset) throws Exception;

    Map validateMacAddress(List<String> macAddress, Integer machineType) throws Exception;

    /**
     * Takes SoM resource ids as Long and returns device ids as Strings.
     */
    List<String> getOSDDeviceIds(Long[] somResourceIds, Integer machineType) throws Exception;

    int getMDMOnlyAgentCount(Long customerID, Integer platform) throws Exception;
}
