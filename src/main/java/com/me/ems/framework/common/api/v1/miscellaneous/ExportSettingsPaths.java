/*
 * Declares three lower-case string constants for export settings and redaction levels, with no
 * behaviour of its own.
 */
package com.me.ems.framework.common.api.v1.miscellaneous;

public class ExportSettingsPaths {
    public static final String EXPORT_SETTINGS = "exportsettings";
    public static final String CURRENT_EXPORT_REDACT_TYPE = "currentexportredacttype";
    public static final String USER_CHOSEN_REDACT_LEVEL = "userchosenredactlevel";

}
