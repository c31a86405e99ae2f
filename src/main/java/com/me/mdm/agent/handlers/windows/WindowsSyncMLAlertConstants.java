/*
 * String constants for Windows SyncML alert handling: known alert meta-type values in a nested
 * class, plus three item keys that match the @JsonProperty names on WindowsSyncMLAlert.
 */
package com.me.mdm.agent.handlers.windows;

public class WindowsSyncMLAlertConstants {

    /**
     * This nested class is not static, but its members are compile-time constants, so no instance
     * is needed to reach them through the outer class name.
     */
    public class WindowsAlertMetaConstants {
        public static final String MODERN_APP_INSTALL_ALERT = "Reversed-Domain-Name:com.microsoft.mdm.EnterpriseHostedAppInstall.result";
        public static final String PUSH_CHANNEL_ALERT = "com.microsoft:mdm.pushchannelrenew";
        public static final String SCEP_STATUS_ALERT = "com.microsoft:mdm.SCEPcertinstall.result";
        public static final String LOGIN_STATUS_ALERT="com.microsoft/MDM/LoginStatus";
    }

    public static final String ALERT_ITEM_META_TYPE ="AlertItemMetaType";
    public static final String ALERT_ITEM_SOURCE ="AlertItemSource";
    public static final String ALERT_ITEM_DATA_VALUE ="AlertItemDataValue";


}
