/*
 * Defines the int event ids for inventory action-log entries, covering uninstall, prohibited
 * software, metering, scan settings, block policies, licenses and target alerts. It also defines
 * DC_SYSTEM_USER, a fixed user-name string.
 */
package com.me.dc.inventory.constants;

public interface InvActionLogConstant
{

    /**
     * Ids are unique and rise with gaps. Int fields in an interface are compile-time constants, so
     * code that uses them keeps the value it was built with until it is recompiled.
     */
    int SW_UNINSTALL_SUCCESS = 1001;
    int PROHIBITED_SW_USAGE_APPROVED = 1100;
    int PROHIBITED_SW_USAGE_REJECTED = 1101;
    int SW_METERING_ENABLED = 1105;
    int SW_METERING_DISABLED = 1106;
    int SCAN_SETTINGS_UPDATED = 1107;
    int EMAIL_ALERTS_ENABLED = 1108;
    int EMAIL_ALERTS_DISABLED = 1109;
    int PROHIBIT_SOFTWARE_ADDED = 1111;
    int PROHIBIT_AUTO_UNINSTALL_STATUS = 1113;
    int BLOCK_POLICY_ADDED = 1118;
    int BLOCK_POLICY_REMOVED = 1119;
    int BLOCK_POLICY_MODIFIED = 1120;
    int METERING_RULE_REMOVED = 1123;
    int METERING_RULE_ENABLED = 1125;
    int METERING_RULE_DISABLED = 1126;
    int FILE_SCAN_RULE_REMOVED = 1128;
    int FILE_SCAN_RULE_ENABLED = 1130;
    int FILE_SCAN_RULE_DISABLED = 1131;
    int LICENSE_ADDED = 1132;
    int LICENSE_MODIFIED = 1133;
    int LICENSE_REMOVED = 1134;
    int LICENSE_IMPORTED = 1140;
    int SW_LICENSE_EDITION_ADDED =1144;
    int SW_LICENSE_EDITION_DELETED = 1145;
    int BIT_LOCKER_KEY_ACCESSED = 1146;
    
    int TARGET_ALERTS_ADDED = 1160;
    int TARGET_ALERTS_UPDATED = 1161;
    int TARGET_ALERTS_SAVE_AS = 1162;
    int TARGET_ALERTS_DELETED = 1163;
    
    public static final String DC_SYSTEM_USER = "DC-SYSTEM-USER";

}
