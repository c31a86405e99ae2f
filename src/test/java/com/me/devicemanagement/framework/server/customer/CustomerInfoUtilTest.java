/*
 * Checks two things. First, a customer is stored once per name, ignoring letter case. Second, a
 * scoped lookup with no login leaves CustomerInfoThreadLocal's flag unchanged. setUp points
 * server.home at the home directory, applies the schema and deletes the test customer, and the
 * same clean runs again after all tests so reruns start without that row.
 */
package com.me.devicemanagement.framework.server.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A customer is added once under its name (-1 the id of a name no customer has); a second customer of the same name, case aside, is refused with -1. The scoped customer lookup leaves the thread's SDP flag as it found it. */
class CustomerInfoUtilTest {

    @BeforeAll
    static void setUp() throws Exception {
        // server.home must be set before the schema is applied; the scope test also builds its
        // product.conf path from it.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        clean();
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM CustomerInfo WHERE CUSTOMER_NAME = 'Test Org 9871'");
        }
    }

    @Test
    void customerIsAddedOnceByName() {
        Properties info = new Properties();
        info.put("CUSTOMER_EMAIL", "org@example.test");
        // The -1 before adding confirms that no earlier run left this name behind.
        assertEquals(-1L, CustomerInfoUtil.getInstance().getCustomerId("Test Org 9871"));
        Long customerId = CustomerInfoUtil.getInstance().addCustomer("Test Org 9871", info);
        assertTrue(customerId > 0);
        assertEquals("org@example.test", CustomerInfoUtil.getInstance().getCustomerInfo(customerId).get("CUSTOMER_EMAIL"));

        // The name is given only in upper case. Because the name match ignores case, this add is
        // refused with -1.
        Properties same = new Properties();
        same.put("CUSTOMER_NAME", "TEST ORG 9871");
        assertEquals(-1L, CustomerInfoUtil.getInstance().addCustomer(same));
    }

    @Test
    void scopedCustomerLookupWithoutALoginLeavesTheSdpFlagAsItWas() throws Exception {
        Path product = Path.of(System.getProperty("server.home"), "conf", "product.conf");
        // The shipped file is kept in memory and written back in finally, so msp=true does not
        // outlast this test.
        String shipped = Files.readString(product);
        // The flag is set to false first so the assertion can tell an unchanged value from one the
        // lookup wrote. finally resets it to null for later code on this thread.
        CustomerInfoThreadLocal.setIsSDPCustomer("false");
        try {
            Files.writeString(product, shipped.replace("msp=false", "msp=true"));
            assertTrue(CustomerInfoUtil.getInstance().getCustomerIDsForScope(null, 1).isEmpty());
            assertEquals("false", CustomerInfoThreadLocal.getIsSDPCustomer());
        } finally {
            Files.writeString(product, shipped);
            CustomerInfoThreadLocal.setIsSDPCustomer(null);
        }
    }
}
