package com.me.devicemanagement.framework.server.mobapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether each login has signed in from the mobile app (MobileAppLoginDetails: IS_APP_LOGGED_IN,
 * USER_AGENT, LAST_LOGGED_IN_TIME), with an in-memory copy for quick checks. The copy holds only
 * logins that still exist and is rebuilt by updateMobileAppCache.
 */
public class MobileAppUtil {

    private static final Logger LOGGER = Logger.getLogger(MobileAppUtil.class.getName());
    private static final MobileAppUtil INSTANCE = new MobileAppUtil();
    private static final String TABLE = "MobileAppLoginDetails";

    private volatile Map<Long, Boolean> appLoggedIn = Collections.emptyMap();

    public static MobileAppUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Records whether the login uses the app and with which user agent; the sign-in time is set
     * when isAppLoggedIn is true.
     */
    public void updateMobileAppLoginDetails(Long loginID, boolean isAppLoggedIn, String userAgent) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "LOGIN_ID"), loginID, QueryConstants.EQUAL);
        DataObject dobj = SyMUtil.getPersistence().get(TABLE, criteria);
        Row row = dobj.isEmpty() ? new Row(TABLE) : dobj.getFirstRow(TABLE);
        row.set("LOGIN_ID", loginID);
        row.set("IS_APP_LOGGED_IN", isAppLoggedIn);
        row.set("USER_AGENT", userAgent);
        if (isAppLoggedIn) {
            row.set("LAST_LOGGED_IN_TIME", System.currentTimeMillis());
        }
        if (dobj.isEmpty()) {
            DataObject added = new WritableDataObject();
            added.addRow(row);
            SyMUtil.getPersistence().add(added);
        } else {
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
    }

    /** Rebuilds the in-memory copy from the table, keeping only logins that still exist (AaaLogin). */
    public void updateMobileAppCache() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
            query.addJoin(new Join(TABLE, "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(TABLE, "*"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            Map<Long, Boolean> fresh = new HashMap<>();
            Iterator rows = dobj.getRows(TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                fresh.put((Long) row.get("LOGIN_ID"), Boolean.TRUE.equals(row.get("IS_APP_LOGGED_IN")));
            }
            appLoggedIn = Collections.unmodifiableMap(fresh);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot refresh the mobile app login cache", ex);
        }
    }

    /** Whether the login has signed in from the app, as of the last cache refresh. */
    public boolean isMobileAppLoggedIn(Long loginID) {
        return Boolean.TRUE.equals(appLoggedIn.get(loginID));
    }

    /** Whether any login has signed in from the app, as of the last cache refresh. */
    public boolean isMobileAppUsed() {
        return appLoggedIn.containsValue(Boolean.TRUE);
    }

    /**
     * Records that the user (user id) has just signed in from the app with the user agent ("iOS",
     * "Android", ...), and refreshes the in-memory copy.
     *
     * @throws IllegalArgumentException when the user has no login
     */
    public void addMobileAppLoginEntry(Long userID, String userAgent) throws Exception {
        Long loginID = com.me.devicemanagement.framework.server.authentication.DMUserHandler.getLoginIdForUserId(userID);
        if (loginID == null) {
            throw new IllegalArgumentException("User " + userID + " has no login");
        }
        updateMobileAppLoginDetails(loginID, true, userAgent);
        updateMobileAppCache();
    }

    /** How many logins are signed in from the Android app (user agent naming Android). */
    public int getAndroidMobileAppLogInUsersCount() {
        return countAppLogins("android");
    }

    /** How many logins are signed in from the iOS app (user agent naming iOS, iPhone or iPad). */
    public int getiOSMobileAppLogInUsersCount() {
        return countAppLogins("ios", "iphone", "ipad");
    }

    private int countAppLogins(String... agentNames) {
        int count = 0;
        try {
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "IS_APP_LOGGED_IN"), Boolean.TRUE, QueryConstants.EQUAL));
            Iterator rows = dobj.getRows(TABLE);
            while (rows.hasNext()) {
                Object agent = ((Row) rows.next()).get("USER_AGENT");
                String lower = agent == null ? "" : agent.toString().toLowerCase(java.util.Locale.ROOT);
                for (String name : agentNames) {
                    if (lower.contains(name)) {
                        count++;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot count the mobile app logins", ex);
        }
        return count;
    }
}
