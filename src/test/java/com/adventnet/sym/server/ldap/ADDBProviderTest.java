/*
 * Checks ADGroupTreeHandler.getChildTreeNodes for a custom group tree built from stored AD rows.
 * The test stores a domain resource and an AD hierarchy: OU Sales at the top holds SalesGroup and
 * OU East, and EastGroup sits under East. Asked for the children of Sales in domain 997301, the
 * handler should return only SalesGroup. With includeSubLevel it should also return EastGroup, in
 * second place. The rows are deleted before the inserts and again in finally.
 */
package com.adventnet.sym.server.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.configuration.core.handlers.ADGroupTreeHandler;
import com.me.ems.framework.common.core.TreeNode;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.jupiter.api.Test;

/** The AD group tree of a custom group is browsed from the AD objects the server keeps: one level, or two with sub levels. */
class ADDBProviderTest {

    /**
     * One id list serves every delete, so cleanup always matches the inserted rows.
     */
    private static final String IDS = "997301, 997302, 997303, 997304, 997305";

    @Test
    void customGroupTreeListsTheKeptGroupsUnderTheOU() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            // Deleting first clears rows from a run that stopped before its finally block.
            st.execute("DELETE FROM ADResource WHERE RESOURCE_ID IN (" + IDS + ")");
            st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (" + IDS + ")");
            st.execute("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (997301, 'ADDBTEST', 'ADDBTEST', 5),"
                    + " (997302, 'Sales', 'ADDBTEST', 6), (997303, 'SalesGroup', 'ADDBTEST', 7), (997304, 'East', 'ADDBTEST', 6), (997305, 'EastGroup', 'ADDBTEST', 7)");
            // PARENT_GUID links each row to its parent's GUID, and NULL marks Sales as the top of
            // the hierarchy.
            st.execute("INSERT INTO ADResource (RESOURCE_ID, GUID, DN, PARENT_GUID) VALUES (997302, 'addb-ou-sales', 'OU=Sales,DC=addbtest,DC=com', NULL),"
                    + " (997303, 'addb-g-sales', 'CN=SalesGroup,OU=Sales,DC=addbtest,DC=com', 'addb-ou-sales'),"
                    + " (997304, 'addb-ou-east', 'OU=East,OU=Sales,DC=addbtest,DC=com', 'addb-ou-sales'),"
                    + " (997305, 'addb-g-east', 'CN=EastGroup,OU=East,OU=Sales,DC=addbtest,DC=com', 'addb-ou-east')");
            try {
                Map userParams = new HashMap();
                userParams.put("forCustomGroup", Boolean.TRUE);
                MultivaluedMap<String, String> request = new MultivaluedHashMap<>();
                request.putSingle("domainID", "997301");
                request.putSingle("guid", "addb-ou-sales");

                // The East OU under Sales is not in the one-level result, which holds only
                // SalesGroup.
                List<TreeNode> oneLevel = new ADGroupTreeHandler().getChildTreeNodes(1L, userParams, request);
                assertEquals(1, oneLevel.size());
                assertEquals("addb-g-sales", oneLevel.get(0).id);
                // The expected path joins the DN's DC parts with dots and then follows the OU and
                // CN names from the top down: DC=addbtest,DC=com, OU=Sales and CN=SalesGroup give
                // addbtest.com/Sales/SalesGroup.
                assertEquals("addbtest.com/Sales/SalesGroup", oneLevel.get(0).properties.get("canonicalPath"));

                request.putSingle("includeSubLevel", "true");
                List<TreeNode> twoLevels = new ADGroupTreeHandler().getChildTreeNodes(1L, userParams, request);
                assertEquals(2, twoLevels.size());
                assertEquals("addb-g-east", twoLevels.get(1).id);
            } finally {
                st.execute("DELETE FROM ADResource WHERE RESOURCE_ID IN (" + IDS + ")");
                st.execute("DELETE FROM Resource WHERE RESOURCE_ID IN (" + IDS + ")");
            }
        }
    }
}
