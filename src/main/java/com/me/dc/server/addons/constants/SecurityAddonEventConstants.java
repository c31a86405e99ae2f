/*
 * Defines consecutive event codes from 31000 to 31005 for Security add-on enable, disable,
 * license, free-edition, modify and limited-computer activation events.
 */
package com.me.dc.server.addons.constants;

public class SecurityAddonEventConstants {

    public static final int SECURITY_ADDON_ENABLED = 31000;
    public static final int SECURITY_ADDON_DISABLED = 31001;
    public static final int SECURITY_ADDON_LICENSED = 31002;
    public static final int SECURITY_ADDON_FREEEDITION_ACTIVATED = 31003;
    public static final int SECURITY_ADDON_MODIFIED = 31004;
    public static final int SECURITY_ADDON_LIMITED_COMPUTER_ACTIVATED = 31005;
	
}
