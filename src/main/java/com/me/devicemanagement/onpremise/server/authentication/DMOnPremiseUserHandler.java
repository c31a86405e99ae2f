/*
 * Removes every console user except the given login's user and the system user, clearing their
 * rows table by table. One helper reads a single column from all rows that match a criteria, and
 * another builds an IN criteria over such a list. deleteDCUsersExceptCurrent first collects the
 * login, user, account and password ids. It then deletes the dependent tables before the tables
 * they refer to.
 */
package com.me.devicemanagement.onpremise.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's user handling with what the on-premise server adds.
 */
public class DMOnPremiseUserHandler extends DMUserHandler {
    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    /**
     * Returns an empty list, never null, when no row matches, so callers can test isEmpty.
     */
    private static List<Object> values(String table, String column, Criteria criteria) throws Exception {
        List<Object> values = new ArrayList<>();
        DataObject dobj = SyMUtil.getPersistence().get(table, criteria);
        if (dobj != null && !dobj.isEmpty()) {
            Iterator<Row> rows = dobj.getRows(table);
            while (rows.hasNext()) {
                values.add(rows.next().get(column));
            }
        }
        return values;
    }

    private static Criteria in(String table, String column, List<Object> values) {
        return new Criteria(Column.getColumn(table, column), values.toArray(), QueryConstants.IN);
    }

    /**
     * Removes every console user but the one signed in (and the server's own system user), with their
     * accounts, passwords, roles, status, profile and contacts: what the free edition keeps.
     */
    public static void deleteDCUsersExceptCurrent(Long loginID) throws Exception {
        Long currentUserID = getUserID(loginID);
        Long systemUserID = getDCSystemUserId();
        // A login is removed only when it matches none of the ids that must survive; each user
        // condition is added only when that id was found.
        Criteria others = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.NOT_EQUAL);
        if (systemUserID != null) {
            others = others.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), systemUserID, QueryConstants.NOT_EQUAL));
        }
        if (currentUserID != null) {
            others = others.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), currentUserID, QueryConstants.NOT_EQUAL));
        }
        List<Object> loginIDs = values("AaaLogin", "LOGIN_ID", others);
        // With no logins to remove the method stops here, which also keeps the IN criteria below
        // from being built over empty lists.
        if (loginIDs.isEmpty()) {
            return;
        }
        // Read with the same criteria as the login ids and before the logins are deleted, because
        // afterwards that criteria would match nothing.
        List<Object> userIDs = values("AaaLogin", "USER_ID", others);
        List<Object> accountIDs = values("AaaAccount", "ACCOUNT_ID", in("AaaAccount", "LOGIN_ID", loginIDs));
        if (!accountIDs.isEmpty()) {
            SyMUtil.getPersistence().delete(in("AaaAuthorizedRole", "ACCOUNT_ID", accountIDs));
            // The password ids must be collected before the AaaAccPassword link rows are removed,
            // since they are reached only through those rows.
            List<Object> passwordIDs = values("AaaAccPassword", "PASSWORD_ID", in("AaaAccPassword", "ACCOUNT_ID", accountIDs));
            SyMUtil.getPersistence().delete(in("AaaAccPassword", "ACCOUNT_ID", accountIDs));
            if (!passwordIDs.isEmpty()) {
                SyMUtil.getPersistence().delete(in("AaaPassword", "PASSWORD_ID", passwordIDs));
            }
            SyMUtil.getPersistence().delete(in("AaaAccount", "ACCOUNT_ID", accountIDs));
        }
        // Logins are deleted only after the accounts that point to them, and the user tables only
        // after the logins.
        SyMUtil.getPersistence().delete(in("AaaLogin", "LOGIN_ID", loginIDs));
        // AaaUser comes last, after the three tables that hold rows keyed by its USER_ID.
        for (String table : new String[]{"AaaUserStatus", "AaaUserProfile", "AaaUserContactInfo", "AaaUser"}) {
            SyMUtil.getPersistence().delete(in(table, "USER_ID", userIDs));
        }
        LOGGER.log(Level.INFO, "Removed the users of logins {0}; login {1} kept", new Object[]{loginIDs, loginID});
    }
}
