/*
 * Checks that adding a custom group notifies listeners with properties that InvListenerUtil can
 * match against a prohibited-software exclusion filter naming that group. The test stores a filter
 * whose component expression holds the group's unique name and links that filter to the current
 * customer. It registers a listener that records add events, adds a group with no resources, and
 * checks the single recorded event. In finally the listener is removed, the group is deleted, and
 * the exclusion link and Filter row are removed.
 */
package com.adventnet.sym.server.inventory.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.admin.CustomGroupDetails;
import com.adventnet.sym.server.admin.CustomGroupFactory;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A custom group that is added tells the listeners its name, so the prohibited-software handling finds the
 * exclusion filter that names the group.
 */
class AddedGroupPSWExclusionTest {

    @Test
    void anAddedGroupNamedByAnExclusionFilterIsSeenAsExcluded() throws Exception {
        ServerStart.applySchema(new File("home"));
        // A nanoTime suffix gives the group and the filter value a name that no earlier run used.
        String name = "psw-excl-" + System.nanoTime();
        List<CustomGroupEvent> added = new ArrayList<>();
        // Only additions are recorded; delete and modify events are ignored.
        CustomGroupListener listener = new CustomGroupListener() {
            @Override
            public void customGroupAdded(CustomGroupEvent event) {
                added.add(event);
            }

            @Override
            public void customGroupDeleted(CustomGroupEvent event) {
            }

            @Override
            public void customGroupModified(CustomGroupEvent event) {
            }
        };
        Long groupId = null;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("INSERT INTO Filter (FILTER_TYPE) VALUES (19)", Statement.RETURN_GENERATED_KEYS);
            // The keys come from getGeneratedKeys, which works here because each insert passed
            // RETURN_GENERATED_KEYS.
            long filterId = generatedKey(st);
            try {
                st.execute("INSERT INTO FilterExpression (FILTER_ID) VALUES (" + filterId + ")", Statement.RETURN_GENERATED_KEYS);
                long expressionId = generatedKey(st);
                // The group name is written into FILTER_COMP_VALUE as a quoted SQL literal, the
                // same string that is given to the group below.
                st.execute("INSERT INTO FilterComponentExpr (FILTER_EXPRESSION_ID, FILTER_CLASS_ID, FILTER_COMP_VALUE) VALUES (" + expressionId + ", 16, '" + name + "')");
                st.execute("INSERT INTO PSWExclusionToFilterRel (FILTER_ID, CUSTOMER_ID) VALUES (" + filterId + ", " + CustomerInfoUtil.getInstance().getCustomerId() + ")");
                // The listener is added after the filter rows exist and just before addGroup, so
                // the one expected event is this group's addition.
                CustomGroupUtil.addCustomGroupListener(listener);
                CustomGroupDetails details = new CustomGroupDetails();
                details.customerId = CustomerInfoUtil.getInstance().getCustomerId();
                details.groupName = name;
                details.resourceIds = new Long[0];
                groupId = CustomGroupFactory.getCGObject().addGroup(details);

                assertEquals(1, added.size());
                // The event's cgProperties map is turned into a JSONObject and checked together
                // with the new group id.
                assertTrue(InvListenerUtil.checkIfCustomGroupExcluded(new JSONObject(added.get(0).cgProperties), true, groupId));
            } finally {
                CustomGroupUtil.removeCustomGroupListener(listener);
                if (groupId != null) {
                    CustomGroupFactory.getCGObject().deleteGroup(new Long[]{groupId});
                }
                // The exclusion link is deleted before the Filter row it refers to.
                st.execute("DELETE FROM PSWExclusionToFilterRel WHERE FILTER_ID = " + filterId);
                st.execute("DELETE FROM Filter WHERE FILTER_ID = " + filterId);
            }
        }
    }

    private static long generatedKey(Statement st) throws Exception {
        try (java.sql.ResultSet keys = st.getGeneratedKeys()) {
            keys.next();
            return keys.getLong(1);
        }
    }
}
