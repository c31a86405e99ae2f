/*
 * REST resource for the signed-in user's alert preferences, one AlertNotificationPreference row
 * per user, event and medium. The user id comes from the request's security principal and never
 * from the body, so each call reads or writes only that user's rows. GET lists the rows as maps.
 * PUT upserts each entry by looking up the user-event-medium row and either adding it or changing
 * only its PREFERENCE. Read and write failures are logged and become a 500 APIException; ids that
 * cannot be parsed become a 400.
 */
package com.me.emsalerts.notifications.api.v1.controller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The signed-in user's alert notification preferences: for an event and a medium, whether the
 * user wants its alerts (AlertNotificationPreference).
 */
@Path("alerts/notificationPreferences")
public class NotificationPreferenceController {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");
    private static final String TABLE = "AlertNotificationPreference";

    /**
     * Injected by JAX-RS for the current request; getUserID expects its principal to be the
     * framework's User.
     */
    @Context
    private SecurityContext securityContext;

    private Long getUserID() {
        return ((User) securityContext.getUserPrincipal()).getUserID();
    }

    private static Criteria eq(String column, Object value) {
        return new Criteria(Column.getColumn(TABLE, column), value, QueryConstants.EQUAL);
    }

    /** [{"eventID", "mediumID", "preference"}, ...] */
    @GET
    @Produces("application/notificationPreferences.v1+json")
    public List<Map<String, Object>> getPreferences() throws APIException {
        List<Map<String, Object>> preferences = new ArrayList<>();
        try {
            // Returns an empty list when the user has no rows.
            Iterator rows = SyMUtil.getPersistence().get(TABLE, eq("USER_ID", getUserID())).getRows(TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Map<String, Object> preference = new HashMap<>();
                preference.put("eventID", row.get("EVENT_ID"));
                preference.put("mediumID", row.get("MEDIUM_ID"));
                preference.put("preference", row.get("PREFERENCE"));
                preferences.add(preference);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the notification preferences", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return preferences;
    }

    /** Body [{"eventID", "mediumID", "preference"}, ...]; each one is added or changed. */
    @PUT
    @Consumes("application/notificationPreferences.v1+json")
    public Response updatePreferences(List<Map<String, Object>> preferences) throws APIException {
        if (preferences == null) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "preferences");
        }
        Long userID = getUserID();
        try {
            for (Map<String, Object> preference : preferences) {
                // A missing key becomes the text "null", and a non-integer such as 12.0 fails to
                // parse; both throw NumberFormatException and end as a 400. An Integer 12 gives
                // "12" and so 12L.
                Long eventID = Long.valueOf(String.valueOf(preference.get("eventID")));
                Long mediumID = Long.valueOf(String.valueOf(preference.get("mediumID")));
                // Only "true", in any case, gives true: a missing value, "yes" or 1 all store
                // false.
                boolean wanted = Boolean.parseBoolean(String.valueOf(preference.get("preference")));
                // Matches this user's row for the event and medium; with no match a new row is
                // added, otherwise the first match is updated.
                DataObject dobj = SyMUtil.getPersistence().get(TABLE, eq("USER_ID", userID).and(eq("EVENT_ID", eventID)).and(eq("MEDIUM_ID", mediumID)));
                if (dobj.isEmpty()) {
                    Row row = new Row(TABLE);
                    row.set("EVENT_ID", eventID);
                    row.set("USER_ID", userID);
                    row.set("MEDIUM_ID", mediumID);
                    row.set("PREFERENCE", wanted);
                    dobj.addRow(row);
                    SyMUtil.getPersistence().add(dobj);
                } else {
                    Row row = dobj.getFirstRow(TABLE);
                    row.set("PREFERENCE", wanted);
                    dobj.updateRow(row);
                    SyMUtil.getPersistence().update(dobj);
                }
            }
        } catch (NumberFormatException ex) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "eventID, mediumID");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot save the notification preferences", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        // Returns 200 with no body, also for an empty list, which changes nothing.
        return Response.ok().build();
    }
}
