/*
 * Holds the fixed message texts and error codes the patch API returns when it validates task input
 * or fails a task action. All members are public static final String fields, so callers read them
 * directly, and the class also implements the framework's APIConstants interface.
 */
package com.adventnet.sym.webclient.patch;

import com.me.devicemanagement.framework.webclient.api.util.APIConstants;

public class PatchAPIConstants implements APIConstants
{
    /**
     * These messages report target and platform input that is missing or invalid. The valid
     * options are listed in the message text itself.
     */
    public static final String TARGET_TYPE_NOT_SPECIFIED="Specify Target Type";
    public static final String SPECIFIED_TARGET_TYPE_INVALID="Target type should be DOMAIN/REMOTE_OFFICE/CUSTOM_GROUP ";
    public static final String TARGETS_NOT_SPECIFIED="Specify Targets";
    public static final String PLATFORM_NOT_SPECIFIED="Specify Platform";
    public static final String SPECIFIED_PLATFORM_INVALID="Specify Valid Platform (Windows/Mac/Linux)";
    public static final String SPECIFIED_MODIFIED_PLATFORM_INVALID ="specified platform is invalid for task. task has belong to other platform";
    public static final String UPDATES_NOT_SPECIFIED="Specify at least one update";
    public static final String APPLICATION_TYPE_INVALID="Application type you have specified is invalid";
    public static final String OS_APPLICATION_LIST_EMPTY="Provided OS Applications list is empty";
    public static final String OS_APPLICATION_LIST_INVALID="Provided OS Applications list is invalid ";
    public static final String TP_APPLICATION_LIST_EMPTY="Provided TP Applications list is empty";
    public static final String TP_APPLICATION_LIST_INVALID="Provided TP Applications list is invalid";
    public static final String SPECIFY_DEPLOYMENT_TEMPLATE="Specify Deployment template";
    public static final String SPECIFY_VALID_DEPLOYMENT_TEMPLATE="Specify Valid Deployment template";
    /**
     * The message gives the expected expiry time format and states that the expiry must fall at
     * least three hours after the current time.
     */
    public static final String EXPIRY_TIME_INVALID="Expiry Time is invalid.it should be MM/DD/YYYY, HH:mm and Configure the Expiry Time, after 3 hours from the Current Time";
    /**
     * The notification interval messages state the allowed range, 1 to 24, as plain text. The
     * check itself happens in whatever code uses the constant.
     */
    public static final String FAILURE_NOTIFY_DURATION="Failure Notification interval value should be between 1 to 24";
    public static final String REPORT_NOTIFY_DURATION="Daily Report Notification interval value should be between 1 to 24";
    public static final String FAILURE_ATTACHMENT_OPTION="Failure attachment format should be pdf/csv/xls";
    public static final String REPORT_ATTACHMENT_OPTION="Report attachment format should be pdf/csv/xls";
    public static final String SPECIFY_VALID_EMAIL="Specify a valid email address for notification";
    public static final String INFORMATION_NOT_PROVIDED="No such information is provided for creating/modifying task";
    public static final String TASK_CREATION_PROBLEM="Problem occurred while creating task";
    public static final String TASK_MODIFICATION_PROBLEM="Problem occurred while modifying task";
    public static final String TARGET_VALIDATION_MSG="Provide valid targets which are in your scope ";
    public static final String DELAY_DEPLOYMENT_MSG="Specify delay deployment interval between 0 and 1000";

    /**
     * Each _MSG constant pairs with the _CODE constant that follows it. The codes run from 7001 to
     * 7005 and are stored as strings, not numbers.
     */
    public static final String TASK_NAME_INVALID_MSG="Provided task name is invalid. No such task is present";
    public static final String TASK_NAME_INVALID_CODE="7001";
    public static final String SUSPEND_ACTION_FAILED_MSG="Problem has occurred while suspending the task";
    public static final String SUSPEND_ACTION_FAILED_CODE="7002";
    public static final String RESUME_ACTION_FAILED_MSG="Problem has  occurred while resuming the task";
    public static final String RESUME_ACTION_FAILED_CODE="7003";
    public static final String DELETE_ACTION_FAILED_MSG="Problem has occurred while deleting the task";
    public static final String DELETE_ACTION_FAILED_CODE="7004";

    /**
     * This privilege pair is used when the user lacks access to the requested operation. It
     * carries code 7005.
     */
    public static final String USER_PREVILEGE_MSG="User doesn't have access privileges to perform this operation";
    public static final String USER_PREVILEGE_CODE ="7005";
    
    
    /**
     * The deadline settings messages expect a yyyy-MM-dd date, which is a different format from
     * the one in the expiry time message. The forceRebootOption value must be between 0 and 2.
     */
    public static final String SPECIFY_DEADLINE_TIME ="deadlineTime is invalid.it should be yyyy-MM-dd, HH:mm";
    public static final String SPECIFY_PREFERRED_DAYS ="Specify preferred days value for deadlineSettings. value should be greater than zero";
    public static final String FORCE_REBOOT_OPTION ="Specify forceRebootOption param in deadlineSettings. Mandatory param if deadline Settings has enabled.value should be in 0-2";
    public static final String SPECIFY_TIMEZONE ="Specify timezone param";    

}
