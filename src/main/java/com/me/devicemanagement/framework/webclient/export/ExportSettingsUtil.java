package com.me.devicemanagement.framework.webclient.export;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import org.json.JSONObject;

/**
 * How personal data is redacted in exported reports. The setting (server parameter EXPORT_SETTINGS, JSON)
 * holds fw_export_redact_type: {enable, default}, where enable is the type forced on every export (0 none
 * forced, so the default applies; 4 each user chooses) and the types are 1 masked (*****), 2 removed (--),
 * 3 shown as is. A user's own choice is the user parameter export_redact_type.
 */
public class ExportSettingsUtil {

    private static final String EXPORT_SETTINGS = "EXPORT_SETTINGS";
    private static final String REDACT_TYPE = "fw_export_redact_type";

    /** The export settings; no redaction forced when none were saved. */
    public static JSONObject getExportConfiguration() {
        String saved = SyMUtil.getSyMParameter(EXPORT_SETTINGS);
        JSONObject settings = saved == null || saved.isEmpty() ? new JSONObject() : new JSONObject(saved);
        if (!settings.has(REDACT_TYPE)) {
            settings.put(REDACT_TYPE, new JSONObject().put("enable", "0").put("default", "0"));
        }
        return settings;
    }

    /** The redact type in force for exports: the forced type, else the default. */
    public static int getRedactTypeOfExportSettings() {
        JSONObject redact = getExportConfiguration().getJSONObject(REDACT_TYPE);
        String type = redact.get("enable").toString();
        if ("0".equals(type)) {
            type = redact.get("default").toString();
        }
        return Integer.parseInt(type);
    }

    /** The redact type the user chose for exports; null when the user chose none. */
    public static String getUserSpecifiedRedactType(Long userID) {
        return userID == null ? null : SyMUtil.getUserParameter(userID, "export_redact_type");
    }
}
