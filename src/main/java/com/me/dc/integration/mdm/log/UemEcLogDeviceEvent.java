package com.me.dc.integration.mdm.log;

/**
 * The device events of modern (MDM-based) management of computers that are logged one line an
 * event by UemEcOneLineLogger.
 */
public enum UemEcLogDeviceEvent {
    CDM_MARKED_MANAGED,
    CDM_MARKED_UNMANAGED,
    CDM_ENTRY_NOT_AVAILABLE,
    MAC_MOBILE_CONFIG_DOWNLOAD_SUCCESS,
    MAC_MOBILE_CONFIG_DOWNLOAD_FAILED,
    WINDOWS_OTP_CREATED,
    WINDOWS_OTP_CREATION_FAILED
}
