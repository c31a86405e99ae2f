/*
 * Holds message keys for inventory license, prohibited-software and warranty notices and for
 * configuration prompts, each a string compared by exact value.
 */
package com.me.dc.inventory.constants;

public interface InvMsgConstants {

    public static final String LICENSE_ABT_TO_EXPIRE="LICENSE_ABT_TO_EXPIRE";
    public static final String LICENSE_EXPIRED="LICENSE_EXPIRED";
    public static final String UNDER_LICENSED_SW="UNDER_LICENSED_SW";
    public static final String PROHIBITED_SW = "PROHIBITED_SW";
    public static final String WARRANTY_EXPIRED="WARRANTY_EXPIRED";
    /* message constants for inventory configurations */
    public static final String INV_SCAN_NOT_DONE = "SCAN_NOT_DONE";
    public static final String INV_GROUP_SOFTWARE = "GROUP_SOFTWARE";
    public static final String INV_ADD_SW_LICENSES = "ADD_SW_LICENSES";
    public static final String INV_CONFIGURE_PROHIBITED_SOFTWARE = "CONFIGURE_PROHIBITED_SOFTWARE";
    public static final String INV_ENABLE_SDP_ALERTS = "SDP_ALERTS_ENABLE";
    public static final String INV_DISABLE_SDP_ALERTS = "SDP_ALERTS_DISABLE";
}
