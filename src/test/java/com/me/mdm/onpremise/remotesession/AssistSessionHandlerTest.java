/*
 * Walks isAssistIntegrated through three states of a per-run customer's AssistAccountDetails row:
 * no row, an empty token and a stored token. It then expects generateSession to return null. The
 * row is deleted in a finally block.
 */
package com.me.mdm.onpremise.remotesession;

import com.me.server.start.TestUsers;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/**
 * A customer's remote assistance is integrated only with an access token stored; the session request goes to an
 * outside service this server does not reach, so no session comes.
 */
class AssistSessionHandlerTest {

    @Test
    void integrationNeedsAStoredTokenAndNoSessionComesWithoutTheService() throws Exception {
        ServerStart.applySchema(new File("home"));
        // A customer ID near 600,000,000 that changes each run, so it stays apart from other
        // tests' rows.
        long customer = 600_000_000L + System.nanoTime() % 100_000_000L;
        AssistSessionHandler handler = new AssistSessionHandler();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try {
                assertFalse(handler.isAssistIntegrated(customer));
                // A row whose ACCESS_TOKEN is empty still counts as not integrated.
                TestUsers.update(conn, "INSERT INTO AssistAccountDetails (CUSTOMER_ID, CUSTOMER_COUNTRY_CODE, ACCESS_TOKEN) VALUES (?, 'US', '')", customer);
                assertFalse(handler.isAssistIntegrated(customer));
                // The token is built in SQL as 'token' joined with the customer ID, so the ID is
                // bound as a string for the join and as a number for the WHERE clause.
                TestUsers.update(conn, "UPDATE AssistAccountDetails SET ACCESS_TOKEN = 'token' || ?, TOKEN_TYPE = 'Bearer' WHERE CUSTOMER_ID = ?", String.valueOf(customer), customer);
                assertTrue(handler.isAssistIntegrated(customer));
                assertNull(handler.generateSession(customer));
            } finally {
                TestUsers.update(conn, "DELETE FROM AssistAccountDetails WHERE CUSTOMER_ID = ?", customer);
            }
        }
    }

}
