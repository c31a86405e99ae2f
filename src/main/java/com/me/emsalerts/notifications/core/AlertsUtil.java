/*
 * Fills alert templates and looks up users' phone numbers. Both methods return a usable value
 * instead of throwing: the content unchanged for null input and a possibly empty comma-separated
 * string on query failure.
 */
package com.me.emsalerts.notifications.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the alert notifications: filling a template's $variables$ and the users' phone numbers.
 */
public class AlertsUtil {

    private static final Logger LOGGER = Logger.getLogger("EMSAlertsLogger");

    /** The content with each $name$ that the values name replaced by its value. */
    public String expandedContent(Map alertProps, String content) {
        // A null map leaves the content unchanged, and null content stays null.
        if (content == null || alertProps == null) {
            return content;
        }
        String expanded = content;
        for (Object entry : alertProps.entrySet()) {
            Map.Entry variable = (Map.Entry) entry;
            String name = String.valueOf(variable.getKey());
            // A key already wrapped in dollars is used as is. Otherwise it is wrapped: "host"
            // becomes "$host$", "$host$" stays, and "$" (length 1) becomes "$$$".
            String placeholder = name.startsWith("$") && name.endsWith("$") && name.length() > 1 ? name : "$" + name + "$";
            // Replacement is literal and covers every occurrence. A null value erases the
            // placeholder. Entries run in the map's order, so a value containing a later entry's
            // placeholder is expanded too.
            expanded = expanded.replace(placeholder, variable.getValue() == null ? "" : String.valueOf(variable.getValue()));
        }
        return expanded;
    }

    /** The phone numbers of the users (their contact information), comma separated. */
    public String getPhoneNumberOfUserID(Long[] userIDs) {
        // Keeps the first-seen order and drops repeated numbers shared by several users.
        Set<String> numbers = new LinkedHashSet<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
            query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userIDs, QueryConstants.IN));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            Iterator rows = dobj.getRows("AaaContactInfo");
            while (rows.hasNext()) {
                // Only the LANDLINE column is read; values are trimmed and blank ones skipped. For
                // example, " 123 ", "123" and "" give "123".
                Object number = ((Row) rows.next()).get("LANDLINE");
                if (number != null && !number.toString().trim().isEmpty()) {
                    numbers.add(number.toString().trim());
                }
            }
        } catch (Exception ex) {
            // On failure the numbers gathered so far are still joined, which may give an empty
            // string.
            LOGGER.log(Level.WARNING, "Unable to read the users' phone numbers", ex);
        }
        return String.join(",", numbers);
    }
}
