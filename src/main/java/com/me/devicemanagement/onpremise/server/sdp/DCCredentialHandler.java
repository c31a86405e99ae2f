/*
 * Caches each account's role names under a case-insensitive login-and-domain key and answers role
 * lookups from that cache. init() joins AaaLogin to AaaAccount, fetches each account's roles
 * through AuthDBUtil, and swaps the result into the shared ROLES map. getUserRole only reads that
 * map, so it returns null for every user until init() has run at least once.
 */
package com.me.devicemanagement.onpremise.server.sdp;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The roles of the server's users, cached for the help desk integrations that sign in with the
 * server's accounts: init() reads every account's roles (AaaLogin, AaaAccount, AaaAuthorizedRole,
 * AaaRole); getUserRole answers from that cache.
 */
public class DCCredentialHandler {

    private static final Logger LOGGER = Logger.getLogger(DCCredentialHandler.class.getName());
    private static final Map<String, ArrayList<String>> ROLES = new ConcurrentHashMap<String, ArrayList<String>>();

    /**
     * Builds the cache key as lower-cased login and domain joined by a backslash; a null or empty
     * domain becomes "-", so ("Admin", null) gives "admin\-". loginName must not be null.
     */
    private static String key(String loginName, String domainName) {
        String domain = domainName == null || domainName.isEmpty() ? "-" : domainName;
        return loginName.toLowerCase() + "\\" + domain.toLowerCase();
    }

    /** Reads the roles of every account again. */
    public static synchronized void init() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
            DataObject accounts = DataAccess.get(query);
            Map<String, ArrayList<String>> fresh = new ConcurrentHashMap<String, ArrayList<String>>();
            Iterator logins = accounts.getRows("AaaLogin");
            while (logins.hasNext()) {
                Row login = (Row) logins.next();
                // Finds the login's account among the rows already fetched, without another query.
                Row account = accounts.getRow("AaaAccount", new com.adventnet.ds.query.Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), login.get("LOGIN_ID"), QueryConstants.EQUAL));
                if (account != null) {
                    // Each login is stored under its own key; a duplicate key keeps the roles of
                    // the last row read.
                    fresh.put(key((String) login.get("NAME"), (String) login.get("DOMAINNAME")), new ArrayList<String>(AuthDBUtil.getRoles((Long) account.get("ACCOUNT_ID"))));
                }
            }
            // Updates the shared map in place rather than clearing it, so concurrent lookups never
            // see an empty cache. Keys missing from the fresh read are dropped afterwards.
            ROLES.putAll(fresh);
            ROLES.keySet().retainAll(fresh.keySet());
            LOGGER.log(Level.INFO, "Roles of {0} accounts cached", ROLES.size());
        } catch (Exception e) {
            // On failure the cache keeps whatever it held before.
            LOGGER.log(Level.SEVERE, "Unable to read the users' roles", e);
        }
    }

    /** The user's roles; null when the user is not in the cache. */
    public static ArrayList getUserRole(String loginName, String domainName) {
        return ROLES.get(key(loginName, domainName));
    }
}
