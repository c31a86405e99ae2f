package com.me.emsalerts.common.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Clean-up shared by the alert listeners: removing event-template relations (EventToTemplateRel)
 * together with everything hanging off them.
 */
final class AlertsListenerUtil {

    /** The tables keyed by EVENT_TEMPLATE_REL_ID that belong to a relation, children first. */
    private static final String[] REL_CHILD_TABLES = {
        "EventTemplateCustomerRel", "EventTemplateTargetRel", "EventEmailDetails",
        "EventSMSDetails", "EventPhoneNoDetails", "EventUserDetails"
    };

    private AlertsListenerUtil() {
    }

    static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    static Criteria in(String table, String column, List<Long> values) {
        return new Criteria(Column.getColumn(table, column), values.toArray(), QueryConstants.IN);
    }

    /** The values of the column in the rows of the table matching the criteria, without repeats. */
    static List<Long> ids(String table, String column, Criteria criteria) throws Exception {
        List<Long> ids = new ArrayList<>();
        DataObject dobj = SyMUtil.getPersistence().get(table, criteria);
        Iterator rows = dobj.getRows(table);
        while (rows.hasNext()) {
            Long id = (Long) ((Row) rows.next()).get(column);
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Deletes the relations and their customer, target, recipient and user rows. */
    static void deleteEventTemplateRels(List<Long> relIDs) throws Exception {
        if (relIDs == null || relIDs.isEmpty()) {
            return;
        }
        for (String table : REL_CHILD_TABLES) {
            SyMUtil.getPersistence().delete(in(table, "EVENT_TEMPLATE_REL_ID", relIDs));
        }
        SyMUtil.getPersistence().delete(in("EventToTemplateRel", "EVENT_TEMPLATE_REL_ID", relIDs));
    }
}
