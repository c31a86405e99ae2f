package com.me.smp.common.constants;

/**
 * Module ids and defaults of the device control audit and archive settings (tables AuditSetting,
 * keyed by CUSTOMER_ID and MODULE_ID, and ArchiveSetting). A module without a settings row uses
 * the defaults.
 */
public class AuditSettingConstants {

    /** AuditSetting.MODULE_ID of the device audit (devices plugged in and blocked). */
    public static final Integer DEVICE_AUDIT_SETTING_MODULE_ID = 1;

    /** AuditSetting.MODULE_ID of the file audit (file operations on devices). */
    public static final Integer FILE_AUDIT_SETTING_MODULE_ID = 2;

    /** AuditSetting.MODULE_ID of the file shadow audit (copies kept of files written to devices). */
    public static final Integer FILESHADOW_AUDIT_SETTING_MODULE_ID = 3;

    /** ArchiveSetting.MODULE_ID of the device control audit archive. */
    public static final Integer DEVICE_CONTROL_ARCHIVE_MODULE_ID = 1;

    /** Whether a report is enabled while no settings row says otherwise. */
    public static final Boolean DEFAULT_REPORT_STATE = Boolean.TRUE;

    /** Days device and file shadow audit rows are kept while no settings row says otherwise. */
    public static final Integer DEFAULT_DAYS_TO_RETAIN = 30;

    /** Days file audit rows are kept while no settings row says otherwise. */
    public static final Integer DEFAULT_FILE_DAYS_TO_RETAIN = 30;

    private AuditSettingConstants() {
    }
}
