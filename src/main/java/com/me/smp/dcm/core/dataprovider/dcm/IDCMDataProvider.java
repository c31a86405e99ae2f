package com.me.smp.dcm.core.dataprovider.dcm;

import java.util.HashMap;
import java.util.List;

/**
 * The device control audit data.
 */
public interface IDCMDataProvider {

    /**
     * Per supported device type, a map with "supportedDeviceID" and "deviceCount" (Long): the
     * device audit events (DeviceAuditEvents) when includeAuditEvents, plus the devices found by
     * scans (DeviceScanEvents) when includeScanEvents; with uniqueDevices each device
     * (DEVICE_INSTANCE_PATH) counts once per type.
     */
    List<HashMap<String, Object>> getSupportedDevicesAudit(Boolean includeAuditEvents, Boolean includeScanEvents, Boolean uniqueDevices) throws Exception;
}
