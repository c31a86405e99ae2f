/*
 * Converts the stored Defender policy row into a WindowsDefenderPayload and builds the payload
 * that removes the same settings. createPayload reads 24 columns from the first WpDefenderPolicy
 * row and records each one as a named command: 18 through setDefenderPolicyCommand and 6 through
 * setDefenderCommand. Boolean columns become "1" or "0", and Integer columns are sent as their
 * decimal text. createRemoveProfilePayload names the same 18 and 6 settings through the matching
 * delete methods, so a setting added to one method needs its counterpart in the other.
 */
package com.me.mdm.server.windows.profile.payload.transform;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.windows.profile.payload.WindowsDefenderPayload;
import com.me.mdm.server.windows.profile.payload.WindowsPayload;

import java.util.logging.Level;

public class DO2WindowsDefenderPayload extends DO2WindowsPayload
{

    /**
     * Maps true to "1" and false to "0", the text form used for every Boolean Defender setting. A
     * null flag fails on unboxing with a NullPointerException, which the caller's catch block
     * handles.
     */
    private String convertBooleanToIntString(Boolean flag)
    {
        return flag ? "1" : "0";
    }

    /**
     * Builds the Defender payload from one policy row. All columns are read before any command is
     * set, so a failure while reading leaves the payload empty. A null value instead fails at its
     * own setter, leaving the commands before it in place. In either case the exception is logged
     * and the payload is still returned.
     */
    @Override
    public WindowsPayload createPayload(DataObject dataObject)
    {

        WindowsDefenderPayload windowsDefenderPayload = new WindowsDefenderPayload();
        try
        {
            // Only the first WpDefenderPolicy row is used; any further rows are ignored.
            Row windowsDefenderRow = dataObject.getFirstRow("WpDefenderPolicy");

            Boolean archiveScanning = (Boolean) windowsDefenderRow.get("ALLOW_ARCHIVE_SCANNING");
            Boolean behaviourMonitoring = (Boolean) windowsDefenderRow.get("ALLOW_BEHAVIOR_MONITORING");
            Boolean cloudProtection = (Boolean) windowsDefenderRow.get("ALLOW_CLOUD_PROTECTION");
            Boolean emailScanning = (Boolean) windowsDefenderRow.get("ALLOW_EMAIL_SCANNING");
            Boolean fullScanForMappedNetworkDrives = (Boolean) windowsDefenderRow.get("ALLOW_FULL_SCAN_ON_MAPPED_NETWORKDRIVES");
            Boolean fullScanForRemovableDrives = (Boolean) windowsDefenderRow.get("ALLOW_FULL_SCAN_REMOVABLE_DRIVE_SCANNING");
            Boolean intrusionPreventionSystem = (Boolean) windowsDefenderRow.get("ALLOW_INTRUSION_PREVENTION_SYSTEM");
            Boolean iOAVProtection = (Boolean) windowsDefenderRow.get("ALLOW_IOAV_PROTECTION");
            // This and the other three Integer columns are read as Integer rather than Boolean,
            // and each is later sent through toString, so a stored 2 becomes "2".
            Integer cloudBlockLevel = (Integer) windowsDefenderRow.get("CLOUD_BLOCK_LEVEL");
            Boolean onAccessProtection = (Boolean) windowsDefenderRow.get("ALLOW_ONACCESS_PROTECTION");
            Boolean realTimeMonitoring = (Boolean) windowsDefenderRow.get("ALLOW_REALTIME_MONITORING");
            Boolean networkFileScanning = (Boolean) windowsDefenderRow.get("ALLOW_SCANNING_NETWORK_FILES");
            Boolean scriptScanning = (Boolean) windowsDefenderRow.get("ALLOW_SCRIPT_SCANNING");
            Boolean userUIAccess = (Boolean) windowsDefenderRow.get("ALLOW_USER_UI_ACCESS");
            Boolean signaturesBeforeScan = (Boolean) windowsDefenderRow.get("CHECK_FOR_SIGNATURES_BEFORE_RUNNINGSCAN");
            Integer PUAProtection = (Integer) windowsDefenderRow.get("PUA_PROTECTION");
            Integer realTimeScanDirection = (Integer) windowsDefenderRow.get("REALTIME_SCAN_DIRECTION");
            Integer scanParameter = (Integer) windowsDefenderRow.get("SCAN_PARAMETER");
            Boolean allowAsyncInspection = (Boolean) windowsDefenderRow.get("ALLOW_SWITCH_TO_ASYNC_INSPECTION");
            Boolean disableThrottleOnIdleScan = (Boolean) windowsDefenderRow.get("DISABLE_CPU_THROTTLE_ON_IDLE_SCANS");
            Boolean disableNetworkPerfTelemetry = (Boolean) windowsDefenderRow.get("DISABLE_NETWORK_PROTECTION_PERF_TELEMETRY");
            Boolean enableFileHashCompute = (Boolean) windowsDefenderRow.get("ENABLE_FILEHASH_COMPUTATION");
            Boolean hideExclusionsForAdmins = (Boolean) windowsDefenderRow.get("HIDE_EXCLUSIONS_FROM_LOCAL_ADMINS");
            Boolean hideExclusionsForUsers = (Boolean) windowsDefenderRow.get("HIDE_EXCLUSIONS_FROM_LOCAL_USERS");

            // These 18 settings go through the policy command group, in the same order as the
            // removal list in createRemoveProfilePayload.
            windowsDefenderPayload.setDefenderPolicyCommand("AllowArchiveScanning", convertBooleanToIntString(archiveScanning));
            windowsDefenderPayload.setDefenderPolicyCommand("AllowBehaviorMonitoring", convertBooleanToIntString(behaviourMonitoring));
            windowsDefenderPayload.setDefenderPolicyCommand("AllowCloudProtection", convertBooleanToIntString(cloudProtection));
            windowsDefenderPayload.setDefenderPolicyCommand("AllowEmailScanning", convertBooleanToIntString(emailScanning));
            windowsDefenderPayload.setDefenderPolicyCommand("AllowFullScanOnMappedNetworkDrives", convertBooleanToIntString(fullScanForMappedNetworkDrives));
            windowsDefenderPayload.setDefenderPolicyCommand("AllowFullScanRemovableDriveScanning", convertBooleanToIntString(fullScanForRemovableDrives));
            windowsDefenderPayload.setDefenderPolicyCommand("AllowIntrusionPreventionSystem", convertBooleanToIntString(intrusionPreventionSystem));
            windowsDefenderPayload.setDefenderPolicyCommand("AllowIOAVProtection", convertBooleanToIntString(iOAVProtection));
            windowsDefenderPayload.setDefenderPolicyCommand("AllowOnAccessProtection", convertBooleanToIntString(onAccessProtection));
            windowsDefenderPayload.setDefenderPolicyCommand("AllowRealtimeMonitoring", convertBooleanToIntString(realTimeMonitoring));
            windowsDefenderPayload.setDefenderPolicyCommand("AllowScanningNetworkFiles", convertBooleanToIntString(networkFileScanning));
            windowsDefenderPayload.setDefenderPolicyCommand("AllowScriptScanning", convertBooleanToIntString(scriptScanning));
            windowsDefenderPayload.setDefenderPolicyCommand("AllowUserUIAccess", convertBooleanToIntString(userUIAccess));
            windowsDefenderPayload.setDefenderPolicyCommand("CheckForSignaturesBeforeRunningScan", convertBooleanToIntString(signaturesBeforeScan));
            // Integer settings skip convertBooleanToIntString. A null value here throws at
            // toString, and none of the remaining commands are set.
            windowsDefenderPayload.setDefenderPolicyCommand("CloudBlockLevel", cloudBlockLevel.toString());
            windowsDefenderPayload.setDefenderPolicyCommand("PUAProtection", PUAProtection.toString());
            windowsDefenderPayload.setDefenderPolicyCommand("RealTimeScanDirection", realTimeScanDirection.toString());
            windowsDefenderPayload.setDefenderPolicyCommand("ScanParameter", scanParameter.toString());
            // The last six settings use setDefenderCommand, a separate group that the removal
            // payload clears with setDefenderDeletePayload.
            windowsDefenderPayload.setDefenderCommand("AllowSwitchToAsyncInspection", convertBooleanToIntString(allowAsyncInspection));
            windowsDefenderPayload.setDefenderCommand("DisableCpuThrottleOnIdleScans", convertBooleanToIntString(disableThrottleOnIdleScan));
            windowsDefenderPayload.setDefenderCommand("DisableNetworkProtectionPerfTelemetry", convertBooleanToIntString(disableNetworkPerfTelemetry));
            windowsDefenderPayload.setDefenderCommand("EnableFileHashComputation", convertBooleanToIntString(enableFileHashCompute));
            windowsDefenderPayload.setDefenderCommand("HideExclusionsFromLocalAdmins", convertBooleanToIntString(hideExclusionsForAdmins));
            windowsDefenderPayload.setDefenderCommand("HideExclusionsFromLocalUsers", convertBooleanToIntString(hideExclusionsForUsers));
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Unable to create Defender Profile payload", ex);
        }
        return windowsDefenderPayload;
    }

    /**
     * Builds the removal payload from setting names alone, without reading the data object. Each
     * name here matches the name used in createPayload.
     */
    @Override
    public WindowsPayload createRemoveProfilePayload(DataObject dataObject)
    {

        WindowsDefenderPayload windowsDefenderPayload = new WindowsDefenderPayload();
        try
        {
            // Policy-group settings are removed through setDefenderPolicyCSPDefenderPayload, with
            // one call for each name set by setDefenderPolicyCommand.
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowArchiveScanning");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowBehaviorMonitoring");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowCloudProtection");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowEmailScanning");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowFullScanOnMappedNetworkDrives");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowFullScanRemovableDriveScanning");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowIntrusionPreventionSystem");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowIOAVProtection");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowOnAccessProtection");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowRealtimeMonitoring");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowScanningNetworkFiles");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowScriptScanning");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("AllowUserUIAccess");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("CheckForSignaturesBeforeRunningScan");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("CloudBlockLevel");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("PUAProtection");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("RealTimeScanDirection");
            windowsDefenderPayload.setDefenderPolicyCSPDefenderPayload("ScanParameter");
            // The six settings set with setDefenderCommand are removed here with
            // setDefenderDeletePayload.
            windowsDefenderPayload.setDefenderDeletePayload("AllowSwitchToAsyncInspection");
            windowsDefenderPayload.setDefenderDeletePayload("DisableCpuThrottleOnIdleScans");
            windowsDefenderPayload.setDefenderDeletePayload("DisableNetworkProtectionPerfTelemetry");
            windowsDefenderPayload.setDefenderDeletePayload("EnableFileHashComputation");
            windowsDefenderPayload.setDefenderDeletePayload("HideExclusionsFromLocalAdmins");
            windowsDefenderPayload.setDefenderDeletePayload("HideExclusionsFromLocalUsers");
        }
        catch (Exception ex)
        {
            // The exception is logged, and the payload is returned with whatever names were added
            // before the failure.
            logger.log(Level.SEVERE, "Unable to create Defender Profile payload", ex);
        }
        return windowsDefenderPayload;
    }
}
