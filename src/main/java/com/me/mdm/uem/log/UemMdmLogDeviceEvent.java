package com.me.mdm.uem.log;

/**
 * The device events of modern (MDM-based) management of computers on the MDM side that are logged
 * one line an event by UemMdmOneLineLogger.
 */
public enum UemMdmLogDeviceEvent {
    WINDOWS_EC_AGENT_INSTALLATION_INITIATED,
    MANAGED_IN_EC_AND_INSTALL_APP_COMMAND_SUCCESS
}
