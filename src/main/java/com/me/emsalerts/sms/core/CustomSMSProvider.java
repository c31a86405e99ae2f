package com.me.emsalerts.sms.core;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The SMS gateway the administrator set up for alerts: an HTTP address messages are sent to, the
 * method and the request parameters (with the $mobile_number$ and $message$ placeholders) and the
 * text a successful answer holds. One row of CustomSMSSettings.
 */
public class CustomSMSProvider {

    private static final String TABLE = "CustomSMSSettings";

    private DataObject getSettingsDO() throws Exception {
        return SyMUtil.getPersistence().get(TABLE, (Criteria) null);
    }

    /** Whether a gateway is set up; false when the settings cannot be read. */
    public boolean isSMSSettingsConfigured() {
        try {
            return !getSettingsDO().isEmpty();
        } catch (Exception ex) {
            return false;
        }
    }

    /** {"sendURL", "httpMethod", "requestParameters", "successResponse", "configuredTime"}; empty when none is set up. */
    public Map<String, Object> getSMSSettings() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        DataObject dobj = getSettingsDO();
        if (!dobj.isEmpty()) {
            Row row = dobj.getFirstRow(TABLE);
            settings.put("sendURL", row.get("SEND_URL"));
            settings.put("httpMethod", row.get("HTTP_METHOD"));
            settings.put("requestParameters", row.get("REQUEST_PARAMETERS"));
            settings.put("successResponse", row.get("SUCCESS_RESPONSE"));
            settings.put("configuredTime", row.get("CONFIGURED_TIME"));
        }
        return settings;
    }

    /** Stores the gateway ({"sendURL" (required), "httpMethod" (GET or POST), "requestParameters", "successResponse"}). */
    public void saveSMSSettings(Map<String, Object> settings) throws Exception {
        DataObject dobj = getSettingsDO();
        boolean isNew = dobj.isEmpty();
        Row row = isNew ? new Row(TABLE) : dobj.getFirstRow(TABLE);
        row.set("SEND_URL", settings.get("sendURL"));
        Object method = settings.get("httpMethod");
        row.set("HTTP_METHOD", method == null ? "GET" : method.toString().toUpperCase());
        row.set("REQUEST_PARAMETERS", settings.get("requestParameters"));
        row.set("SUCCESS_RESPONSE", settings.get("successResponse"));
        row.set("CONFIGURED_TIME", System.currentTimeMillis());
        if (isNew) {
            dobj.addRow(row);
            SyMUtil.getPersistence().add(dobj);
        } else {
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
    }

    public void deleteSMSSettings() throws Exception {
        SyMUtil.getPersistence().delete(new DeleteQueryImpl(TABLE));
    }
}
