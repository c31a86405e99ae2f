/*
 * Trashes, restores or deletes a customer's data usage policies, which are Profile rows of
 * PROFILE_TYPE 8. Each public method first resolves and checks the ids through
 * getCustomerProfileIds, and only then changes the Profile table. That check raises COM0005 when
 * no id is given and COM0008 when any id is not one of the customer's data usage policies.
 * Failures while reading or writing are logged on TEMLogger and become COM0004.
 */
package com.me.mdm.server.datausage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.mdm.api.error.APIHTTPException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moves the customer's data usage policies (profiles of type 8) to the trash and back. The
 * policies are named by the request path (profile_id) or by the body's profile_ids; the customer
 * is the request's (msg_header.filters.customer_id).
 */
public class DataUsagePolicyFacade {

    private static final Logger LOGGER = Logger.getLogger("TEMLogger");
    /**
     * A Profile row of any other type counts as not found, even when its id was named.
     */
    private static final int DATA_USAGE_PROFILE_TYPE = 8;

    /**
     * With move_to_trash true, moves the named policies to the trash; otherwise deletes them
     * (their Profile rows). Every named policy must be one of the customer's data usage
     * policies (COM0008 otherwise).
     */
    public void deleteOrTrashProfile(JSONObject request) throws APIHTTPException {
        // Runs outside the try, so COM0005 and COM0008 reach the caller unchanged instead of being
        // turned into COM0004.
        List<Long> profileIds = getCustomerProfileIds(request);
        try {
            Criteria criteria = new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileIds.toArray(), QueryConstants.IN);
            // move_to_trash defaults to false, so a request without it deletes outright instead of
            // trashing.
            if (request.optBoolean("move_to_trash", false)) {
                setMovedToTrash(criteria, true);
                LOGGER.log(Level.INFO, "Data usage policies {0} moved to trash", profileIds);
            } else {
                DataAccess.delete("Profile", criteria);
                LOGGER.log(Level.INFO, "Data usage policies {0} deleted", profileIds);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing data usage policies " + profileIds, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Brings the named policies back from the trash.
     */
    public void restoreProfileFromTrash(JSONObject request) throws APIHTTPException {
        List<Long> profileIds = getCustomerProfileIds(request);
        try {
            // Sets IS_MOVED_TO_TRASH to false on every named policy in one update, whether or not
            // it was in the trash.
            setMovedToTrash(new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileIds.toArray(), QueryConstants.IN), false);
            LOGGER.log(Level.INFO, "Data usage policies {0} restored from trash", profileIds);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while restoring data usage policies " + profileIds, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Issues one UPDATE for all matched Profile rows; true trashes them and false restores them.
     */
    private void setMovedToTrash(Criteria criteria, boolean movedToTrash) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("Profile");
        updateQuery.setUpdateColumn("IS_MOVED_TO_TRASH", movedToTrash);
        updateQuery.setCriteria(criteria);
        DataAccess.update(updateQuery);
    }

    private List<Long> getCustomerProfileIds(JSONObject request) throws APIHTTPException {
        JSONObject header = request.optJSONObject("msg_header") == null ? new JSONObject() : request.getJSONObject("msg_header");
        JSONObject resource = header.optJSONObject("resource_identifier") == null ? new JSONObject() : header.getJSONObject("resource_identifier");
        JSONObject filters = header.optJSONObject("filters") == null ? new JSONObject() : header.getJSONObject("filters");
        List<Long> profileIds = new ArrayList<>();
        // A profile_id in the path wins over the body; an absent id, or -1, falls back to
        // msg_body.profile_ids.
        if (resource.optLong("profile_id", -1L) != -1L) {
            profileIds.add(resource.getLong("profile_id"));
        } else {
            JSONObject body = request.optJSONObject("msg_body");
            JSONArray ids = body == null ? null : body.optJSONArray("profile_ids");
            // The loop condition also covers a missing body or array, which leaves the list empty.
            for (int i = 0; ids != null && i < ids.length(); i++) {
                profileIds.add(ids.getLong(i));
            }
        }
        if (profileIds.isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{"profile_ids"});
        }
        List<Long> found = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
            query.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
            query.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"));
            // The customer comes from msg_header.filters.customer_id; only policies linked to it
            // through ProfileToCustomerRel are found.
            query.setCriteria(new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), DATA_USAGE_PROFILE_TYPE, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), filters.opt("customer_id"), QueryConstants.EQUAL)));
            Iterator<Row> rows = DataAccess.get(query).getRows("Profile");
            while (rows.hasNext()) {
                found.add((Long) rows.next().get("PROFILE_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading data usage policies " + profileIds, ex);
            throw new APIHTTPException("COM0004");
        }
        // Reports every requested id that was not found at once. For example, asking for [3, 4, 5]
        // when only 3 and 5 match gives COM0008 with "profile_id - [4]".
        List<Long> missing = new ArrayList<>(profileIds);
        missing.removeAll(found);
        if (!missing.isEmpty()) {
            throw new APIHTTPException("COM0008", new Object[]{"profile_id - " + missing});
        }
        // Returns the requested list as given, duplicates included, not the found one.
        return profileIds;
    }
}
