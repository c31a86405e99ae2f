/*
 * Checks that a scheduled app update distribution returns the deployment window and the groups
 * holding the collection, but only for the customer that owns the update configuration. The setup
 * inserts a configuration with policy type 2, a deployment window template, the link between
 * collection, configuration and template, and two group rows for the collection, one marked for
 * delete. The test asks the handler for the same configuration and collection under the owning
 * customer and under another one. All ids are fixed, and setUp runs clean first so rows left by an
 * interrupted run don't block the inserts.
 */
package com.me.mdm.server.apps.appupdatepolicy.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A scheduled app update goes to the groups and devices holding the policy's collection, within
 * the deployment window of the customer's update configuration.
 */
class ScheduledAppUpdateDistributionHandlerTest {

    /**
     * Fixed ids kept in one narrow range so clean can find exactly the rows this class writes.
     */
    private static final long CUSTOMER = 9720001L;
    private static final long CONFIG = 9720002L;
    private static final long COLLECTION = 9720003L;
    private static final long TEMPLATE = 9720004L;
    private static final long GROUP = 9720005L;
    private static final long REMOVED_GROUP = 9720006L;
    private static final long PROFILE = 9720007L;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Removes leftovers first; inserting the same fixed ids again would collide.
        clean();
        sql("INSERT INTO AutoAppUpdateConfigDetails (APP_UPDATE_CONF_ID, CUSTOMER_ID, DISTRIBUTION_TYPE, POLICY_TYPE) VALUES (" + CONFIG + ", " + CUSTOMER + ", 1, 2)");
        // The window bounds are stored as the plain numbers 120 and 360, which the test expects
        // back unchanged.
        sql("INSERT INTO DeploymentWindowTemplate (DEPLOYMENT_TEMPLATE_ID, WINDOW_START_TIME, WINDOW_END_TIME) VALUES (" + TEMPLATE + ", 120, 360)");
        sql("INSERT INTO AutoAppUpdateConfigToCollection (COLLECTION_ID, APP_UPDATE_CONF_ID, DEPLOYMENT_TEMPLATE_ID) VALUES (" + COLLECTION + ", " + CONFIG + ", " + TEMPLATE + ")");
        // Both groups hold the collection, but only GROUP is not marked for delete.
        sql("INSERT INTO RecentProfileForGroup (GROUP_ID, PROFILE_ID, COLLECTION_ID, MARKED_FOR_DELETE) VALUES (" + GROUP + ", " + PROFILE + ", " + COLLECTION + ", false), ("
                + REMOVED_GROUP + ", " + PROFILE + ", " + COLLECTION + ", true)");
    }

    @AfterAll
    static void clean() throws Exception {
        sql("DELETE FROM RecentProfileForGroup WHERE COLLECTION_ID = " + COLLECTION);
        sql("DELETE FROM AutoAppUpdateConfigToCollection WHERE COLLECTION_ID = " + COLLECTION);
        sql("DELETE FROM DeploymentWindowTemplate WHERE DEPLOYMENT_TEMPLATE_ID = " + TEMPLATE);
        sql("DELETE FROM AutoAppUpdateConfigDetails WHERE APP_UPDATE_CONF_ID = " + CONFIG);
    }

    /**
     * Runs a raw SQL string; the values are concatenated in, which works here because they are all
     * numeric constants.
     */
    private static void sql(String statement) throws Exception {
        RelationalAPI.getInstance().execute(statement);
    }

    @Test
    void windowAndHoldersOfTheCustomersConfigurationOnly() throws Exception {
        Properties properties = new ScheduledAppUpdateDistributionHandler().executeScheduledAppUpdateDistribution(CONFIG, COLLECTION, CUSTOMER);
        // assertEquals here compares objects, so the stored value must be an Integer equal to 120,
        // not a Long.
        assertEquals(120, properties.get("slotStartTime"));
        assertEquals(360, properties.get("slotEndTime"));
        DataObject groups = (DataObject) properties.get("groupDO");
        assertEquals(1, groups.size("RecentProfileForGroup"));
        // Only the group not marked for delete is returned.
        assertEquals(GROUP, groups.getFirstValue("RecentProfileForGroup", "GROUP_ID"));

        // A customer that doesn't own the configuration gets no window keys and an empty app group
        // result.
        Properties otherCustomer = new ScheduledAppUpdateDistributionHandler().executeScheduledAppUpdateDistribution(CONFIG, COLLECTION, CUSTOMER + 1);
        assertFalse(otherCustomer.containsKey("slotStartTime"));
        assertTrue(((DataObject) otherCustomer.get("appGroupDO")).isEmpty());
    }
}
