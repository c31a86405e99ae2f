package com.me.mdm.uem;

/**
 * Values MDM sends to the endpoint management side through the modern management API: the
 * uemPlatformType of a Mac (the MDM platform type of Apple, as that side reads it).
 */
public class UEMConstants {

    public static final int MODERN_MGMT_MAC_PLATFORM_TYPE = 1;
}
