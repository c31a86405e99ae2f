package com.me.ems.framework.common.siem.api.v1.eventlog.core;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.ems.framework.common.api.utils.EventLogApiUtil;
import com.me.ems.framework.common.api.v1.eventlog.model.EventLogAPIModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the rows of the event log view into the audit log API's entries: each view column the API knows
 * (by its column name, with or without its table) becomes the API's field, and each time also gets its ISO
 * 8601 form. The remarks are worded from their key and arguments (EVENT_REMARKS_ARGS), as the event viewer words them.
 */
public class ActionLogAPIDataProvider {

    private static final Logger LOGGER = Logger.getLogger(ActionLogAPIDataProvider.class.getName());

    private static final Map<String, String> FIELDS = new HashMap<>();

    static {
        FIELDS.put("EVENT_LOG_ID", EventLogAPIConstants.EVENTLOGID);
        FIELDS.put("EVENT_ID", EventLogAPIConstants.EVENTID);
        FIELDS.put("EVENT_TIMESTAMP", EventLogAPIConstants.EVENTTIME);
        FIELDS.put("EVENT_REMARKS", EventLogAPIConstants.REMARKS);
        FIELDS.put("LOGON_USER_NAME", EventLogAPIConstants.USERNAME);
        FIELDS.put("EVENT_MODULE", EventLogAPIConstants.MODULE);
        FIELDS.put("EVENT_TYPE", EventLogAPIConstants.TYPE);
        FIELDS.put("COMPUTER_NAME", EventLogAPIConstants.COMPUTERNAME);
        FIELDS.put("DOMAIN_NETBIOS_NAME", EventLogAPIConstants.DOMAINNAME);
        FIELDS.put("DOMAIN_NAME", EventLogAPIConstants.DOMAINNAME);
        FIELDS.put("USER_IP", EventLogAPIConstants.USERIP);
        FIELDS.put("VIEWER_IP", EventLogAPIConstants.VIEWERIP);
        FIELDS.put("START_TIME", EventLogAPIConstants.STARTTIME);
        FIELDS.put("END_TIME", EventLogAPIConstants.ENDTIME);
        FIELDS.put("TIME_DURATION", EventLogAPIConstants.TIMEDURATION);
        FIELDS.put("APPLICATION", EventLogAPIConstants.APPLICATION);
        FIELDS.put("PRIORITY", EventLogAPIConstants.PRIORITY);
        FIELDS.put("HOST_NAME", EventLogAPIConstants.HOSTNAME);
    }

    private static final Map<String, String> ISO_FIELDS = new HashMap<>();

    static {
        ISO_FIELDS.put(EventLogAPIConstants.EVENTTIME, EventLogAPIConstants.EVENTTIMEISO);
        ISO_FIELDS.put(EventLogAPIConstants.STARTTIME, EventLogAPIConstants.STARTTIMEISO);
        ISO_FIELDS.put(EventLogAPIConstants.ENDTIME, EventLogAPIConstants.ENDTIMEISO);
    }

    /** The view's rows (the "rows" of its JSON model) as audit log entries. */
    public static List<HashMap<String, Object>> convertintoJsonform(JSONObject viewModel, HttpServletRequest request, ViewContext vc) {
        List<HashMap<String, Object>> entries = new ArrayList<>();
        JSONArray rows = viewModel.optJSONArray("rows");
        if (rows == null) {
            return entries;
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            HashMap<String, Object> entry = new HashMap<>();
            for (String column : row.keySet()) {
                String name = column.contains(".") ? column.substring(column.lastIndexOf('.') + 1) : column;
                String field = FIELDS.get(name.toUpperCase());
                if (field == null) {
                    continue;
                }
                Object value = row.isNull(column) ? null : row.get(column);
                if ("EVENT_REMARKS".equalsIgnoreCase(name) && value != null) {
                    value = I18NUtil.transformRemarks(value.toString(), row.optString(column + "_ARGS", null));
                }
                entry.put(field, value);
                String isoField = ISO_FIELDS.get(field);
                if (isoField != null && value != null && value.toString().matches("\\d+")) {
                    entry.put(isoField, iso.format(new Date(Long.parseLong(value.toString()))));
                }
            }
            entries.add(entry);
        }
        LOGGER.fine(() -> "Audit log entries: " + entries.size());
        return entries;
    }

    /**
     * A cell of the event log view, in its VALUE: the event type (EventCode.EVENT_TYPE) and the user
     * (EventLog.LOGON_USER_NAME) as the audit log API names them, the module (EventCode.EVENT_MODULE_LABEL) as its
     * label's message; "--" for a cell without a value. On screen (no isExport, or "false") the user is HTML-encoded.
     */
    public static void renderEventCell(String columnAlias, Object data, HashMap<String, Object> columnProperties, String value, ViewContext viewContext) throws Exception {
        String rendered = "--";
        if (data != null) {
            EventLogAPIModel eventLogModel = new EventLogAPIModel();
            if ("EventCode.EVENT_TYPE".equalsIgnoreCase(columnAlias)) {
                EventLogApiUtil.getEventType(Integer.valueOf(data.toString()), eventLogModel);
                rendered = eventLogModel.getEventType();
            } else if ("EventCode.EVENT_MODULE_LABEL".equalsIgnoreCase(columnAlias)) {
                rendered = I18N.getMsg(data.toString());
            } else if ("EventLog.LOGON_USER_NAME".equalsIgnoreCase(columnAlias)) {
                EventLogApiUtil.getUserName(data.toString(), eventLogModel);
                rendered = eventLogModel.getUserName();
                String isExport = viewContext == null || viewContext.getRequest() == null ? null : viewContext.getRequest().getParameter("isExport");
                if (isExport == null || "false".equalsIgnoreCase(isExport)) {
                    rendered = DMIAMEncoder.encodeHTML(rendered);
                }
            } else {
                rendered = data.toString();
            }
        }
        columnProperties.put("VALUE", rendered);
    }
}
