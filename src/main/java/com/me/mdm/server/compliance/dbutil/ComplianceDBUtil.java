package com.me.mdm.server.compliance.dbutil;

import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.me.mdm.server.compliance.ComplianceFacade;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the event log entries of the compliance jobs, and reads the compliance profiles.
 */
public class ComplianceDBUtil {

    private static final String ARGS_SEPARATOR = "@@@";

    /**
     * One entry: event_id, remarks (a message key), remarks_args ("@@@" between the arguments), user_name,
     * customer_id and, where the event is of one device, resource_id.
     */
    public static void complianceEventLogEntry(JSONObject eventLogJSON) throws Exception {
        Long resourceID = eventLogJSON.has("resource_id") ? eventLogJSON.getLong("resource_id") : null;
        MDMEventLogHandler.getInstance().MDMEventLogEntry(eventLogJSON.getInt("event_id"), resourceID, eventLogJSON.optString("user_name", null),
                eventLogJSON.getString("remarks"), remarksArgs(eventLogJSON.opt("remarks_args")), customerID(eventLogJSON));
    }

    /**
     * The entries of an event of many devices: one for each of resource_ids, or one for the event when it
     * names no devices (a group event). remarks_args is an array of the arguments.
     */
    public static void complianceBulkEventLogEntry(JSONObject eventLogJSON) throws Exception {
        int eventID = eventLogJSON.getInt("event_id");
        String userName = eventLogJSON.optString("user_name", null);
        String remarks = eventLogJSON.getString("remarks");
        String remarksArgs = remarksArgs(eventLogJSON.opt("remarks_args"));
        Long customerID = customerID(eventLogJSON);
        JSONArray resourceIDs = eventLogJSON.optJSONArray("resource_ids");
        if (resourceIDs == null || resourceIDs.length() == 0) {
            MDMEventLogHandler.getInstance().MDMEventLogEntry(eventID, null, userName, remarks, remarksArgs, customerID);
            return;
        }
        for (int i = 0; i < resourceIDs.length(); i++) {
            MDMEventLogHandler.getInstance().MDMEventLogEntry(eventID, resourceIDs.getLong(i), userName, remarks, remarksArgs, customerID);
        }
    }

    private static Long customerID(JSONObject eventLogJSON) {
        return eventLogJSON.has("customer_id") ? eventLogJSON.getLong("customer_id") : null;
    }

    private static String remarksArgs(Object args) {
        if (args == null) {
            return null;
        }
        if (args instanceof JSONArray) {
            JSONArray array = (JSONArray) args;
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    joined.append(ARGS_SEPARATOR);
                }
                joined.append(array.get(i));
            }
            return joined.toString();
        }
        return String.valueOf(args);
    }

    /**
     * The customer's compliance profile (compliance_id, customer_id) with its policies.
     */
    public static JSONObject getComplianceProfile(JSONObject request) throws Exception {
        return new ComplianceFacade().getComplianceProfile(request);
    }
}
