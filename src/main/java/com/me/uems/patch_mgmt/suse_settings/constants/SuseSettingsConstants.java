/*
 * Holds the SUSE task frequency key and the auth-token task number.
 */
package com.me.uems.patch_mgmt.suse_settings.constants;

public class SuseSettingsConstants {
    public static final String SUSE_TASK_FREQUENCY = "SUSE_TASK_FREQUENCY";
    public static final int SUSE_AUTHTOKEN_TASK = 2001;
}
