/*
 * Inserts two customers and maps only one of them to a fixed technician id. It then checks access
 * through isCustomerAccessibleByUser with the second argument false and then true. A customer id
 * with no row is rejected with an exception. The mapping is inserted after both customers and
 * removed before them, so it never refers to a missing customer.
 */
package com.me.ems.framework.common.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Which customers of a service provider's server a user may work on. */
class CustomerUtilTest {

    /**
     * A fixed user id that appears only in LoginUserCustomerMapping; no user row is created for
     * it.
     */
    private static final long TECHNICIAN = 987654321L;
    private static long mappedCustomer;
    private static long otherCustomer;

    @BeforeAll
    static void addCustomers() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            mappedCustomer = customer(conn, "CustomerUtilTest mapped");
            otherCustomer = customer(conn, "CustomerUtilTest other");
            // Only mappedCustomer is mapped, so otherCustomer differs from it in nothing but the
            // mapping. The access checks therefore separate the effect of the mapping from that of
            // the second argument.
            st.execute("INSERT INTO LoginUserCustomerMapping (DC_USER_ID, CUSTOMER_ID) VALUES (" + TECHNICIAN + ", " + mappedCustomer + ")");
        }
    }

    /**
     * Inserts one CustomerInfo row and returns its generated CUSTOMER_ID through RETURNING; a
     * missing row would make getLong throw.
     */
    private static long customer(Connection conn, String name) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?) RETURNING CUSTOMER_ID")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @AfterAll
    static void removeCustomers() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // The mapping goes first because it refers to both customers' ids.
            st.execute("DELETE FROM LoginUserCustomerMapping WHERE DC_USER_ID = " + TECHNICIAN);
            st.execute("DELETE FROM CustomerInfo WHERE CUSTOMER_ID IN (" + mappedCustomer + ", " + otherCustomer + ")");
        }
    }

    @Test
    void technicianWorksOnItsCustomersOnlyAndAdministratorOnAll() throws Exception {
        assertTrue(CustomerUtil.isCustomerAccessibleByUser(mappedCustomer, false, TECHNICIAN));
        assertFalse(CustomerUtil.isCustomerAccessibleByUser(otherCustomer, false, TECHNICIAN));
        // With the second argument true the unmapped customer is accessible too, so that argument
        // bypasses the mapping check.
        assertTrue(CustomerUtil.isCustomerAccessibleByUser(otherCustomer, true, TECHNICIAN));
    }

    @Test
    void customerThatDoesNotExistIsNotFound() {
        // Id -5 matches no CustomerInfo row, so the call throws even with the second argument
        // true, and the message is the key string itself rather than a text.
        Exception missing = assertThrows(Exception.class, () -> CustomerUtil.isCustomerAccessibleByUser(-5L, true, TECHNICIAN));
        assertEquals("dc.rest.api.customer_update.customer_not_found", missing.getMessage());
    }
}
