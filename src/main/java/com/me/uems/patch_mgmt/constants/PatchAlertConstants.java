/*
 * String names for patch alerts: three for APD (task, daily report and general), one for test
 * groups, and TASK_ID as the parameter name kept for APD alerts.
 */
package com.me.uems.patch_mgmt.constants;

public class PatchAlertConstants{
    public static final String APD_ALERT_NAME                       = "apd-task-alert";
    public static final String APD_DAILY_REPORT_ALERT               = "apd-daily-alert";
    public static final String ALERT_NAME_FOR_APD                   = "apd-alert";
    public static final String TG_ALERT_NAME                        = "test-group-alert";
    public static final String APD_ALERT_PARAM_NAME                 = "TASK_ID";
}
