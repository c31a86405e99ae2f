package com.me.devicemanagement.framework.webclient.export;

import com.adventnet.client.view.common.ExportUtils;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Properties;

import org.json.JSONObject;

/**
 * The redaction of personal data in an export of a view, as the export settings set it
 * (ExportSettingsUtil): the type forced on every export, else the default; where each user chooses,
 * the signed-in user's choice. Type 1 is MASK (*****), 2 is HIDE (left empty) and any other NONE
 * (shown as is).
 */
public class ExportPiiValueHandler {

    public static final String MASK = "MASK";
    public static final String HIDE = "HIDE";
    public static final String NONE = "NONE";

    /** The redaction of the view's personal data in its export: MASK, HIDE or NONE. */
    public static String getMaskedValue(ViewContext viewContext) throws Exception {
        JSONObject redact = ExportSettingsUtil.getExportConfiguration().getJSONObject("fw_export_redact_type");
        String type = redact.get("enable").toString();
        if ("0".equals(type)) {
            type = redact.get("default").toString();
        }
        if ("4".equals(type)) {
            type = ExportSettingsUtil.getUserSpecifiedRedactType(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
        }
        if ("1".equals(type)) {
            return MASK;
        }
        return "2".equals(type) ? HIDE : NONE;
    }

    /** Each personal-data column of the view (its export masking configuration) with the redaction in force. */
    public static Properties getMaskedValueMap(ViewContext viewContext) throws Exception {
        Properties columns = ExportUtils.getExportMaskingConfig(viewContext.getModel().getViewConfiguration());
        String type = getMaskedValue(viewContext);
        Properties masked = new Properties();
        for (String column : columns.stringPropertyNames()) {
            masked.setProperty(column, type);
        }
        return masked;
    }
}
