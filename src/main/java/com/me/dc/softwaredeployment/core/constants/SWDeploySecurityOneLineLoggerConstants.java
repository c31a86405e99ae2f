/*
 * String keys for auto-update policy add, modify and delete events, a change of the default
 * auto-update policy and an SSP rebrand save; consumers match on these exact values.
 */
package com.me.dc.softwaredeployment.core.constants;

public class SWDeploySecurityOneLineLoggerConstants {
    
    public static final String AUTOUPDATE_POLICY_ADD = "AutoUpdate_Policy_Add";
    public static final String AUTOUPDATE_POLICY_MODIFY = "AutoUpdate_Policy_Modify";
    public static final String AUTOUPDATE_POLICY_DELETE = "AutoUpdate_Policy_Delete";
    public static final String CHANGE_DEFAULT_AUTOUPDATE_POLICY = "Change_Default_AutoUpdate_Policy";
    public static final String SSP_REBRAND_SAVE_LOG = "SSP_Rebrand_save";
    
}
