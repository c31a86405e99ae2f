package com.adventnet.sym.server.mdm.util;

import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.HashMap;
import java.util.List;

/**
 * The MDM module's entries in the server's event log, made through DCEventLogUtil: the device the
 * event concerns, the user, the remarks key and its arguments (joined by "@@@", as the event log
 * keeps them).
 */
public class MDMEventLogHandler {

    private static MDMEventLogHandler handler = null;

    public static synchronized MDMEventLogHandler getInstance() {
        if (handler == null) {
            handler = new MDMEventLogHandler();
        }
        return handler;
    }

    /** Logs the event now; resourceID, when given, is the device it concerns. */
    public void MDMEventLogEntry(int eventID, Long resourceID, String userName, String remarks, Object remarksArgs, Long customerID) {
        addEvent(eventID, resourceID, userName, remarks, remarksArgs, customerID, null);
    }

    /** Logs the event at the time (now when null) with the remarks' arguments. */
    public void addEvent(int eventID, Long resourceID, String userName, String remarks, List remarksArgs, Long customerID, Long eventTime) {
        addEvent(eventID, resourceID, userName, remarks, (Object) join(remarksArgs), customerID, eventTime);
    }

    /**
     * Logs a bulk action on the resources: one event per remarks argument (each names its resource,
     * e.g. "command@@@device"), or one event per resource when there are no arguments.
     */
    public void addEvent(int eventID, List resourceIDs, String userName, String remarks, List remarksArgs, Long customerID, Long eventTime) {
        if (remarksArgs != null && !remarksArgs.isEmpty()) {
            for (Object remarksArg : remarksArgs) {
                addEvent(eventID, (Long) null, userName, remarks, (Object) (remarksArg == null ? null : String.valueOf(remarksArg)), customerID, eventTime);
            }
        } else if (resourceIDs != null) {
            for (Object resourceID : resourceIDs) {
                addEvent(eventID, Long.valueOf(String.valueOf(resourceID)), userName, remarks, (Object) null, customerID, eventTime);
            }
        }
    }

    /** Logs the event of the user at the time (now when null) with the remarks' arguments. */
    public void addEvent(int eventID, DCUser user, String remarks, List remarksArgs, Long customerID, Long eventTime) {
        addEvent(eventID, null, user == null ? null : user.getName(), remarks, (Object) join(remarksArgs), customerID, eventTime);
    }

    /** Logs the event of the user (by name) at the time (now when null) with the remarks' arguments. */
    public void addEvent(int eventID, String userName, String remarks, List remarksArgs, Long customerID, Long eventTime) {
        addEvent(eventID, null, userName, remarks, (Object) join(remarksArgs), customerID, eventTime);
    }

    private void addEvent(int eventID, Long resourceID, String userName, String remarks, Object remarksArgs, Long customerID, Long eventTime) {
        HashMap resMap = new HashMap();
        if (resourceID != null) {
            resMap.put("resourceID", resourceID);
        }
        DCEventLogUtil.getInstance().addEventForAll(eventID, userName, resMap, remarks, remarksArgs, false, customerID, null, eventTime);
    }

    private static String join(List args) {
        if (args == null || args.isEmpty()) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (Object arg : args) {
            if (joined.length() > 0) {
                joined.append("@@@");
            }
            joined.append(arg);
        }
        return joined.toString();
    }
}
