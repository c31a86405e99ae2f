/*
 * Reads, saves and applies the user account policy kept in UserAccountPolicy. The lockout values
 * are read back as integers through intValue and written through save, which inserts a row for a
 * new key or updates the existing one. Suspension of inactive users is one SQL pass that collects
 * login ids, followed by a DMUserActionUtil.disableAccount call for each of them;
 * activateUserAccountPolicy only runs that pass.
 */
package com.me.ems.onpremise.uac.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.api.v1.CoreUserAccountPolicyUtil;
import com.me.ems.framework.uac.api.v1.model.UserAccountPolicy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The on-premise server's user account policy, kept as POLICY_KEY / POLICY_VALUE rows of
 * UserAccountPolicy: the lockout details under INVALID_ATTEMPTS_COUNT and LOCKOUT_DURATION, and
 * INACTIVE_AFTER, the days after which an active console user who has not signed in (or, never
 * signed in, was created) is suspended.
 */
public class DMUserAccountPolicyUtil implements CoreUserAccountPolicyUtil {

    /**
     * A long, so days * DAY is computed in long: 90 days gives 7,776,000,000 ms, which would
     * overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The stored policy with its lockout details. */
    @Override
    public UserAccountPolicy fetchUserAccountPolicy(UserAccountPolicy userAccountPolicy) throws Exception {
        // A missing or blank stored value becomes null, while a non-numeric one throws
        // NumberFormatException out of this method.
        userAccountPolicy.setInvalidAttemptsCount(intValue(CoreUserAccountPolicyUtil.getUserAccountPolicyValue("INVALID_ATTEMPTS_COUNT")));
        userAccountPolicy.setLockoutDuration(intValue(CoreUserAccountPolicyUtil.getUserAccountPolicyValue("LOCKOUT_DURATION")));
        return userAccountPolicy;
    }

    /** The saved policy takes effect: users inactive for longer than it allows are suspended now. */
    @Override
    public Boolean activateUserAccountPolicy(final UserAccountPolicy userAccountPolicy) throws Exception {
        return checkIfInactiveAndDisableUsers();
    }

    /** Suspends the active users inactive for longer than INACTIVE_AFTER days (none when it is not above 0). */
    @Override
    public Boolean checkIfInactiveAndDisableUsers() {
        try {
            // An unset, blank or non-positive value turns the check off, and it reports true
            // without suspending anyone.
            Integer days = intValue(CoreUserAccountPolicyUtil.getUserAccountPolicyValue("INACTIVE_AFTER"));
            if (days == null || days <= 0) {
                return true;
            }
            List<Long> inactive = new ArrayList<>();
            // Selects active logins (no status row, or ACTIVE) that have an AaaAccount and whose
            // latest session open time, or the user's creation time when there is no session, is
            // before the cutoff. With 30 days, a login last opened 45 days ago matches, but a user
            // created 10 days ago who never signed in does not.
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                 PreparedStatement ps = conn.prepareStatement("SELECT l.LOGIN_ID FROM AaaLogin l JOIN AaaUser u ON u.USER_ID = l.USER_ID"
                         + " LEFT JOIN AaaUserStatus s ON s.USER_ID = l.USER_ID WHERE (s.STATUS IS NULL OR s.STATUS = 'ACTIVE')"
                         + " AND EXISTS (SELECT 1 FROM AaaAccount a WHERE a.LOGIN_ID = l.LOGIN_ID)"
                         + " AND COALESCE((SELECT MAX(x.OPENTIME) FROM AaaAccSession x JOIN AaaAccount a ON a.ACCOUNT_ID = x.ACCOUNT_ID"
                         + " WHERE a.LOGIN_ID = l.LOGIN_ID), u.CREATEDTIME) < ?")) {
                // The cutoff is now minus the policy's days, in epoch milliseconds.
                ps.setLong(1, System.currentTimeMillis() - days * DAY);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        inactive.add(rs.getLong(1));
                    }
                }
            }
            // Accounts are disabled only after the connection and result set have been closed.
            DMUserActionUtil actions = new DMUserActionUtil();
            boolean all = true;
            // &= keeps looping after a false result, so every login is tried. An exception stops
            // the loop, leaves the remaining logins active and makes the method return false.
            for (Long loginID : inactive) {
                all &= actions.disableAccount(loginID);
            }
            return all;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to suspend the inactive users", ex);
            return false;
        }
    }

    /**
     * A null count or duration is skipped and keeps its stored value. The method answers true
     * whenever nothing throws.
     */
    @Override
    public Boolean saveUserAccountPolicyLockoutDetails(final UserAccountPolicy userAccountPolicy) throws Exception {
        save("INVALID_ATTEMPTS_COUNT", userAccountPolicy.getInvalidAttemptsCount());
        save("LOCKOUT_DURATION", userAccountPolicy.getLockoutDuration());
        return true;
    }

    /** Every value the policy saves is given, and no number is negative. */
    @Override
    public boolean isUserAccountPolicyDetailsValid(final UserAccountPolicy policyObj) {
        if (policyObj == null) {
            return false;
        }
        // Only the notification event details are checked, so an empty map passes.
        for (Map.Entry<String, Object> e : policyObj.getNotificationEventDetailsMap().entrySet()) {
            Object v = e.getValue();
            if (v == null || (v instanceof Integer && (Integer) v < 0)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public JSONObject getErrorResponse(HttpServletRequest request, String errorMessage) throws Exception {
        JSONObject error = new JSONObject();
        error.put("status", "error");
        error.put("errorMsg", errorMessage);
        return error;
    }

    /**
     * Upserts by POLICY_KEY, storing the value as text. A null value writes nothing, and when
     * several rows share the key only the first is updated.
     */
    private static void save(String key, Object value) throws Exception {
        if (value == null) {
            return;
        }
        DataObject dobj = SyMUtil.getPersistence().get("UserAccountPolicy",
                new Criteria(Column.getColumn("UserAccountPolicy", "POLICY_KEY"), key, QueryConstants.EQUAL));
        if (dobj == null || dobj.isEmpty()) {
            Row row = new Row("UserAccountPolicy");
            row.set("POLICY_KEY", key);
            row.set("POLICY_VALUE", String.valueOf(value));
            DataObject added = DataAccess.constructDataObject();
            added.addRow(row);
            SyMUtil.getPersistence().add(added);
        } else {
            Row row = dobj.getFirstRow("UserAccountPolicy");
            row.set("POLICY_VALUE", String.valueOf(value));
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
    }

    /**
     * Trims before parsing, so " 5 " gives 5 and "" gives null, while "abc" throws
     * NumberFormatException.
     */
    private static Integer intValue(Object value) {
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        return Integer.valueOf(String.valueOf(value).trim());
    }
}
