/*
 * Seeds one user with login, account and password rows written straight into the tables. It then
 * runs BulkUserDeletionUtil on that login id for a User whose login and user ids are -1. A second
 * deletion started while the first is pending must fail with code BUD002. The test polls
 * fetchDeleteStatus until its status is no longer 1, then expects status 2, one success and no
 * AaaLogin row.
 */
package com.me.devicemanagement.onpremise.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A bulk deletion queues each selected user; the user queue deletes them one at a time, and the deletion's
 * status reports them done. Another deletion is refused meanwhile.
 */
class BulkUserDeletionUtilTest {

    @BeforeAll
    static void schema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    /**
     * Binds the arguments in order, runs the query and returns column 1 of the first row; each
     * insert uses RETURNING so it works with executeQuery.
     */
    private static long id(Connection c, String sql, Object... args) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * True if any AaaLogin row has this id. It opens its own connection for each check.
     */
    private static boolean loginExists(long loginId) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT 1 FROM AaaLogin WHERE LOGIN_ID = ?")) {
            ps.setLong(1, loginId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    @Test
    void queuedUserIsDeletedAndReportedDone() throws Exception {
        long loginId;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the name unique across runs, since this class deletes
            // nothing if the deletion fails.
            String name = "bulkdel-" + System.nanoTime();
            long userId = id(c, "INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", name);
            loginId = id(c, "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, name);
            // Upsert, so an existing System service row is reused and its id is still returned.
            long serviceId = id(c, "INSERT INTO AaaService (NAME) VALUES ('System') ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING SERVICE_ID");
            long accountId = id(c, "INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", loginId, serviceId);
            long passwordId = id(c, "INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM) VALUES ('x', 's', 'SHA-512') RETURNING PASSWORD_ID");
            id(c, "INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", accountId, passwordId);
        }
        User admin = new User();
        admin.setLoginID(-1L);
        admin.setUserID(-1L);
        Map<String, Object> details = new HashMap<>();
        // Selected users are given as login ids in string form.
        details.put("selectedUsers", Collections.singletonList(String.valueOf(loginId)));

        BulkUserDeletionUtil bulkDeletion = new BulkUserDeletionUtil();
        bulkDeletion.bulkUserDeletion(details, null, admin);
        // a second deletion is refused while this one is pending, and leaves its count
        APIException refused = assertThrows(APIException.class, () -> new BulkUserDeletionUtil().bulkUserDeletion(details, null, admin));
        assertEquals("BUD002", refused.getErrorCode());

        Map status = bulkDeletion.fetchDeleteStatus();
        // up to a minute: in the whole suite every server started before in this JVM has registered its user listeners too
        for (int i = 0; i < 600 && Integer.valueOf(1).equals(status.get("status")); i++) {
            Thread.sleep(100);
            status = bulkDeletion.fetchDeleteStatus();
        }
        // 2 is the status of the finished deletion, with successCount 1 for the single selected
        // user.
        assertEquals(2, status.get("status"));
        assertEquals(1, status.get("successCount"));
        assertFalse(loginExists(loginId));
    }
}
