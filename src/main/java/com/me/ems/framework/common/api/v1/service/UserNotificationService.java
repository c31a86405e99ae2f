package com.me.ems.framework.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

/**
 * Which users are told of changes to a functionality (for example a settings page), per kind of
 * notification (for example "email" or "push"): {kind: [user id, ...]}. Kept in
 * UserNotifySettings (FUNCTIONALITY, NOTIFY_TYPE, USER_ID).
 */
public class UserNotificationService {

    private static final Logger LOGGER = Logger.getLogger(UserNotificationService.class.getName());
    private static final String TABLE = "UserNotifySettings";
    private static final int MAX_NAME = 100;

    /** The users per kind for the functionality; empty when none are set. 400 for a missing or too long name. */
    public HashMap<String, HashSet> getNotifyUsers(String functionality) throws APIException {
        checkName(functionality, "func");
        HashMap<String, HashSet> result = new HashMap<>();
        try {
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, functionalityCriteria(functionality.trim()));
            Iterator rows = dobj.getRows(TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                result.computeIfAbsent((String) row.get("NOTIFY_TYPE"), kind -> new HashSet()).add(row.get("USER_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the notified users of " + functionality, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return result;
    }

    /**
     * Sets the users for each kind given for the functionality named by path, replacing that
     * kind's earlier users; kinds not given are left as they are, and an empty set clears a kind.
     * User ids may be numbers or numeric text. 400 for a bad name, kind or user id.
     */
    public void updateNotifyUsers(String path, Map<String, HashSet> notifyChangesToUserMap) throws APIException {
        checkName(path, "path");
        if (notifyChangesToUserMap == null) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002", "ems.rest.api.invalid_input");
        }
        String functionality = path.trim();
        Map<String, Set<Long>> wanted = new HashMap<>();
        for (Map.Entry<String, HashSet> entry : notifyChangesToUserMap.entrySet()) {
            checkName(entry.getKey(), "kind");
            Set<Long> users = new LinkedHashSet<>();
            if (entry.getValue() != null) {
                for (Object user : entry.getValue()) {
                    try {
                        users.add(user instanceof Number ? ((Number) user).longValue() : Long.valueOf(String.valueOf(user).trim()));
                    } catch (NumberFormatException ex) {
                        throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002", "ems.rest.api.invalid_input");
                    }
                }
            }
            wanted.put(entry.getKey().trim(), users);
        }
        try {
            for (Map.Entry<String, Set<Long>> entry : wanted.entrySet()) {
                SyMUtil.getPersistence().delete(functionalityCriteria(functionality)
                        .and(new Criteria(Column.getColumn(TABLE, "NOTIFY_TYPE"), entry.getKey(), QueryConstants.EQUAL)));
                if (entry.getValue().isEmpty()) {
                    continue;
                }
                DataObject dobj = new WritableDataObject();
                for (Long userID : entry.getValue()) {
                    Row row = new Row(TABLE);
                    row.set("FUNCTIONALITY", functionality);
                    row.set("NOTIFY_TYPE", entry.getKey());
                    row.set("USER_ID", userID);
                    dobj.addRow(row);
                }
                SyMUtil.getPersistence().add(dobj);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot save the notified users of " + functionality, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    private static Criteria functionalityCriteria(String functionality) {
        return new Criteria(Column.getColumn(TABLE, "FUNCTIONALITY"), functionality, QueryConstants.EQUAL);
    }

    private static void checkName(String name, String what) throws APIException {
        if (name == null || name.trim().isEmpty() || name.trim().length() > MAX_NAME) {
            LOGGER.log(Level.INFO, "Rejected notify-users request: bad {0}", what);
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0002", "ems.rest.api.invalid_input");
        }
    }
}
