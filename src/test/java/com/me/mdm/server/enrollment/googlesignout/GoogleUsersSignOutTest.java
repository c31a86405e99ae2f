/*
 * Adds a domain for a customer that is fresh on this run and sets the customer's re-authenticate
 * flag to "true". It grants OAuth scopes one at a time and calls updateReAuthenticateStatus after
 * each grant. The flag stays "true" after the read-only scope and turns "false" only after the
 * security scope is also stored. The finally block removes the scopes, the domain and the customer
 * parameters even when an assertion fails.
 */
package com.me.mdm.server.enrollment.googlesignout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/**
 * The re-authentication asked of a customer for the G Suite sign-out ends only once the customer's G Suite domain
 * (101) was granted the user security scope.
 */
class GoogleUsersSignOutTest {

    @Test
    void reAuthenticationEndsOnceTheSignOutScopeIsGranted() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Per-run customer: a nanoTime of 1,234,567,890 gives 534,567,890.
        long customer = 500_000_000L + System.nanoTime() % 100_000_000L;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try {
                // The INSERT returns the generated DOMAIN_ID, which the scope rows below refer to.
                long domainId = TestUsers.id(conn, "INSERT INTO DMDomain (NAME, CLIENT_ID, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING DOMAIN_ID", "gsuite" + customer + ".test", customer);
                CustomerParamsHandler.getInstance().addOrUpdateParameter("SIGN_OUT_RE_AUTHENTICATE", "true", customer);
                // This first scope is not the one the flag waits for, so the next call must leave
                // it at "true".
                TestUsers.update(conn, "INSERT INTO DMDomainOAuthScope (DOMAIN_ID, SCOPE) VALUES (?, 'https://www.googleapis.com/auth/admin.directory.user.readonly')", domainId);
                GoogleUsersSignOut.updateReAuthenticateStatus(customer);
                assertEquals("true", CustomerParamsHandler.getInstance().getParameterValue("SIGN_OUT_RE_AUTHENTICATE", customer));

                TestUsers.update(conn, "INSERT INTO DMDomainOAuthScope (DOMAIN_ID, SCOPE) VALUES (?, 'https://www.googleapis.com/auth/admin.directory.user.security')", domainId);
                GoogleUsersSignOut.updateReAuthenticateStatus(customer);
                assertEquals("false", CustomerParamsHandler.getInstance().getParameterValue("SIGN_OUT_RE_AUTHENTICATE", customer));
            } finally {
                // Scopes are deleted first because their filter finds the customer's domains
                // through DMDomain, which must still hold them.
                TestUsers.update(conn, "DELETE FROM DMDomainOAuthScope WHERE DOMAIN_ID IN (SELECT DOMAIN_ID FROM DMDomain WHERE CUSTOMER_ID = ?)", customer);
                TestUsers.update(conn, "DELETE FROM DMDomain WHERE CUSTOMER_ID = ?", customer);
                TestUsers.update(conn, "DELETE FROM CustomerParams WHERE CUSTOMER_ID = ?", customer);
            }
        }
    }

}
