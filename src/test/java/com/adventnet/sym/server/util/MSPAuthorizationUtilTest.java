/*
 * Checks MSPAuthorizationUtil's access rules against fixture rows: one user mapped to one
 * customer, and two collections each tied to a different customer through CollnToCustomerRel.
 * isAccessible must allow an item only when the item's own customer is the one asked for and the
 * user is mapped to it. It must refuse an item kind it has no relation for, and must refuse a list
 * when any item fails. isCustomerListAccessible must refuse a list when any customer in it is not
 * mapped to the user.
 */
package com.adventnet.sym.server.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** On an MSP server a user reaches an item only when it is their customer's and they are mapped to that customer. */
class MSPAuthorizationUtilTest {

    /**
     * The IDs are fixed, so setup first deletes the mappings and relations for them. The customer
     * and collections are inserted with ON CONFLICT DO NOTHING, which lets reruns reuse the same
     * rows.
     */
    private static final long USER = 993001L;
    private static final long CUSTOMER = 993101L;
    private static final long OTHER_CUSTOMER = 993102L;
    private static final long COLLECTION = 993201L;
    private static final long OTHER_COLLECTION = 993202L;

    @BeforeAll
    static void applySchema() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            // The deletes come first because the mapping and relation inserts have no conflict
            // clause and would otherwise meet rows from an earlier run.
            st.execute("DELETE FROM LoginUserCustomerMapping WHERE DC_USER_ID = " + USER);
            st.execute("DELETE FROM CollnToCustomerRel WHERE COLLECTION_ID IN (" + COLLECTION + "," + OTHER_COLLECTION + ")");
            st.execute("INSERT INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (" + CUSTOMER + ", 'MSPAuthorizationUtilTest') ON CONFLICT DO NOTHING");
            st.execute("INSERT INTO LoginUserCustomerMapping (DC_USER_ID, CUSTOMER_ID) VALUES (" + USER + "," + CUSTOMER + ")");
            st.execute("INSERT INTO Collection (COLLECTION_ID) VALUES (" + COLLECTION + "), (" + OTHER_COLLECTION + ") ON CONFLICT DO NOTHING");
            st.execute("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (" + COLLECTION + "," + CUSTOMER + ")");
            // OTHER_CUSTOMER gets no CustomerInfo row and no user mapping; only its relation to
            // OTHER_COLLECTION is set up.
            st.execute("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (" + OTHER_COLLECTION + "," + OTHER_CUSTOMER + ")");
        }
    }

    @Test
    void itemIsReachedOnlyThroughItsOwnCustomerAndAMappedUser() {
        MSPAuthorizationUtil util = MSPAuthorizationUtil.getInstance();
        assertTrue(util.isAccessible(COLLECTION, CUSTOMER, USER, MSPAuthorizationUtil.COLLECTION));
        // another customer's collection, even when asked for under that customer
        assertFalse(util.isAccessible(OTHER_COLLECTION, CUSTOMER, USER, MSPAuthorizationUtil.COLLECTION));
        // Even when asked for under its own customer the collection is refused, because USER is
        // not mapped to OTHER_CUSTOMER.
        assertFalse(util.isAccessible(OTHER_COLLECTION, OTHER_CUSTOMER, USER, MSPAuthorizationUtil.COLLECTION));
        // a user not mapped to the customer
        assertFalse(util.isAccessible(COLLECTION, CUSTOMER, USER + 1, MSPAuthorizationUtil.COLLECTION));
        // a kind of item with no known customer relation is refused
        assertFalse(util.isAccessible(COLLECTION, CUSTOMER, USER, 9999));
        // a list passes only when every item does
        assertFalse(util.isAccessible(Arrays.asList(COLLECTION, OTHER_COLLECTION), CUSTOMER, USER, MSPAuthorizationUtil.TEST_GROUP_COLLECTION));
    }

    @Test
    void customerListNeedsEveryCustomerMapped() {
        MSPAuthorizationUtil util = MSPAuthorizationUtil.getInstance();
        assertTrue(util.isCustomerListAccessible(Arrays.asList(String.valueOf(CUSTOMER)), USER));
        // CUSTOMER alone passes, but adding OTHER_CUSTOMER, which USER is not mapped to, fails the
        // whole list.
        assertFalse(util.isCustomerListAccessible(Arrays.asList(String.valueOf(CUSTOMER), String.valueOf(OTHER_CUSTOMER)), USER));
    }
}
