/*
 * Applies the on-premise server's rules for passwords, user status, the built-in admin and user
 * profiles on top of the framework's user handling. The policy lives in one AaaPasswordRule row
 * found by name. Reads merge its non-null columns over fixed defaults, and saves convert incoming
 * values from text, then insert the row or update it. A user's status comes from AaaUserStatus,
 * where no row means active; the active and admin checks read it, and hiding the built-in admin
 * writes it. Profile changes are saved to AaaUserProfile and then pushed into the framework's user
 * cache.
 */
package com.me.devicemanagement.onpremise.server.authentication;

import com.adventnet.authentication.PasswordException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The on-premise server's own user rules: the password policy (the "Normal" row of AaaPasswordRule), the
 * users' status (AaaUserStatus: ACTIVE or DISABLED), the built-in "admin" login, and the users' profile.
 */
public class DMOnPremiseUserUtil {
    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");
    public static final String DEFAULT_ADMIN_LOGIN_NAME = "admin";
    private static final String RULE_TABLE = "AaaPasswordRule";
    private static final String RULE_NAME = "Normal";
    /**
     * The policy columns that are read and written as integers.
     */
    private static final String[] INT_POLICY_KEYS = {"MIN_LENGTH", "PREVENT_REUSE_FOR", "BAD_ATTEMPT", "LOCK_PERIOD", "SPECIAL_CHAR_COUNT", "NUM_CHAR_COUNT"};
    /**
     * The policy columns that are read and written as booleans.
     */
    private static final String[] BOOLEAN_POLICY_KEYS = {"IS_COMPLEX_PASSWORD", "ENABLE_LOGIN_RESTRICTION", "IS_LOGIN_NAME_USAGE_RESTRICTED"};

    /**
     * The fallback policy. It also seeds getPasswordPolicyDetails, so any column the stored row
     * leaves null keeps the value set here. Keys not set here, such as NUM_CHAR_COUNT, appear in
     * the result only when the stored row has them.
     */
    public static JSONObject getDefaultPasswordPolicy() {
        JSONObject policy = new JSONObject();
        policy.put("MIN_LENGTH", 5);
        policy.put("PREVENT_REUSE_FOR", 0);
        policy.put("BAD_ATTEMPT", 0);
        policy.put("LOCK_PERIOD", 0);
        policy.put("SPECIAL_CHAR_COUNT", 0);
        policy.put("IS_COMPLEX_PASSWORD", false);
        policy.put("ENABLE_LOGIN_RESTRICTION", false);
        return policy;
    }

    /**
     * Picks the single policy row by its NAME; every read and save of the policy uses this.
     */
    private static Criteria ruleCriteria() {
        return new Criteria(Column.getColumn(RULE_TABLE, "NAME"), RULE_NAME, QueryConstants.EQUAL, false);
    }

    /**
     * The password policy in force; the default one when none was saved.
     */
    public static JSONObject getPasswordPolicyDetails() throws Exception {
        DataObject dobj = SyMUtil.getPersistence().get(RULE_TABLE, ruleCriteria());
        if (dobj == null || dobj.isEmpty()) {
            return getDefaultPasswordPolicy();
        }
        // If several rows share the name, only the first is used.
        Row row = dobj.getFirstRow(RULE_TABLE);
        JSONObject policy = getDefaultPasswordPolicy();
        for (String key : INT_POLICY_KEYS) {
            if (row.get(key) != null) {
                // Going through Number accepts whichever integer type the column yields.
                policy.put(key, ((Number) row.get(key)).intValue());
            }
        }
        for (String key : BOOLEAN_POLICY_KEYS) {
            if (row.get(key) != null) {
                policy.put(key, (Boolean) row.get(key));
            }
        }
        return policy;
    }

    /**
     * Saves the policy (values as numbers, booleans or their text); answers whether it was saved.
     */
    public static boolean addOrUpdatePasswordPolicy(JSONObject policyDetails) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get(RULE_TABLE, ruleCriteria());
            boolean isNew = dobj == null || dobj.isEmpty();
            // Updating the row that was read keeps the stored value of every column that
            // policyDetails leaves out.
            Row row = isNew ? new Row(RULE_TABLE) : dobj.getFirstRow(RULE_TABLE);
            row.set("NAME", RULE_NAME);
            for (String key : INT_POLICY_KEYS) {
                if (policyDetails.has(key) && !policyDetails.isNull(key)) {
                    // Each value is turned into text and trimmed before parsing, so 12, "12" and "
                    // 12 " all store 12. Text that is not a whole number throws, and the method
                    // then answers false without saving anything.
                    row.set(key, Integer.valueOf(String.valueOf(policyDetails.get(key)).trim()));
                }
            }
            for (String key : BOOLEAN_POLICY_KEYS) {
                if (policyDetails.has(key) && !policyDetails.isNull(key)) {
                    // Boolean.valueOf ignores case and treats anything other than "true" as false,
                    // so "TRUE" stores true and "yes" stores false.
                    row.set(key, Boolean.valueOf(String.valueOf(policyDetails.get(key)).trim()));
                }
            }
            // A new row must be added in a data object of its own; an existing row is marked
            // changed in the object it came from, and that object is updated.
            if (isNew) {
                DataObject added = DataAccess.constructDataObject();
                added.addRow(row);
                SyMUtil.getPersistence().add(added);
            } else {
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to save the password policy", ex);
            return false;
        }
    }

    /**
     * Whether the password meets the policy: at least MIN_LENGTH characters and, for a complex policy, upper
     * and lower case letters, a digit and at least SPECIAL_CHAR_COUNT (at least one) special characters.
     * A password equal to the login name is refused with a PasswordException.
     */
    public static boolean isValidPassword(String loginName, String password, JSONObject policy) throws PasswordException {
        if (password == null) {
            return false;
        }
        // The comparison ignores case, so login "Admin" rejects password "admin"; this check runs
        // before the length check.
        if (loginName != null && password.equalsIgnoreCase(loginName)) {
            throw new PasswordException("Password cannot be the same as Login Name");
        }
        // Falls back to 5 when the policy has no MIN_LENGTH, the same value the default policy
        // uses.
        int minLength = policy.optInt("MIN_LENGTH", 5);
        if (password.length() < minLength) {
            return false;
        }
        if (!policy.optBoolean("IS_COMPLEX_PASSWORD", false)) {
            return true;
        }
        boolean upper = false;
        boolean lower = false;
        boolean digit = false;
        int special = 0;
        // Each character counts in only one class, checked in this order, so anything that is not
        // an upper-case letter, lower-case letter or digit counts as special, including a space.
        for (char c : password.toCharArray()) {
            if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                special++;
            }
        }
        // Math.max requires at least one special character even when SPECIAL_CHAR_COUNT is 0. With
        // MIN_LENGTH 8, "Abcdef1!" passes (A upper, bcdef lower, 1 digit, ! one special), but
        // "Abcdefg1" fails because it has no special character.
        return upper && lower && digit && special >= Math.max(1, policy.optInt("SPECIAL_CHAR_COUNT", 1));
    }

    /**
     * Answers null for an unknown login, "ACTIVE" when the user has no status row, and otherwise
     * the stored STATUS text.
     */
    private static String getUserStatus(Long loginID) throws Exception {
        Long userID = DMUserHandler.getUserID(loginID);
        if (userID == null) {
            return null;
        }
        DataObject dobj = SyMUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userID, QueryConstants.EQUAL));
        if (dobj == null || dobj.isEmpty()) {
            return "ACTIVE";
        }
        return (String) dobj.getFirstValue("AaaUserStatus", "STATUS");
    }

    /**
     * Whether the user of the login exists and is active (a user without a status row is).
     */
    public static boolean isUserActive(Long loginID) {
        try {
            // For an unknown login the status is null and fails this comparison, so such a login
            // counts as inactive.
            return "ACTIVE".equalsIgnoreCase(getUserStatus(loginID));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the status of login " + loginID, ex);
            return false;
        }
    }

    private static boolean isDefaultAdmin(Long loginID) {
        // Decided by the login's user name, compared to "admin" ignoring case.
        return loginID != null && DEFAULT_ADMIN_LOGIN_NAME.equalsIgnoreCase(DMUserHandler.getUserName(loginID));
    }

    /**
     * Whether the login is the built-in admin and that user has been disabled.
     */
    public static boolean isDefaultAdminDisabled(Long loginID) {
        try {
            // The name check runs first, so no status is read for any other login.
            return isDefaultAdmin(loginID) && "DISABLED".equalsIgnoreCase(getUserStatus(loginID));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the status of login " + loginID, ex);
            return false;
        }
    }

    /**
     * Disables the built-in admin; answers false for any other login or when it could not be done.
     */
    public static boolean hideDefaultAdmin(Long loginID) {
        if (!isDefaultAdmin(loginID)) {
            return false;
        }
        try {
            Long userID = DMUserHandler.getUserID(loginID);
            DataObject dobj = SyMUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userID, QueryConstants.EQUAL));
            // With no status row yet, one is inserted already DISABLED; otherwise the existing
            // row's STATUS and UPDATEDTIME are changed.
            if (dobj == null || dobj.isEmpty()) {
                Row row = new Row("AaaUserStatus");
                row.set("USER_ID", userID);
                row.set("STATUS", "DISABLED");
                row.set("UPDATEDTIME", System.currentTimeMillis());
                DataObject added = DataAccess.constructDataObject();
                added.addRow(row);
                SyMUtil.getPersistence().add(added);
            } else {
                Row row = dobj.getFirstRow("AaaUserStatus");
                row.set("STATUS", "DISABLED");
                row.set("UPDATEDTIME", System.currentTimeMillis());
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to disable the default admin", ex);
            return false;
        }
    }

    /**
     * The ids of the account's sessions that are still open (AaaAccSession rows without a close time).
     */
    public static List<Long> getActiveSession(Long accountID) throws Exception {
        List<Long> sessionIDs = new ArrayList<>();
        DataObject sessionDO = SyMUtil.getPersistence().get("AaaAccSession", new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
        Iterator rows = sessionDO.getRows("AaaAccSession");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object closeTime = row.get("CLOSETIME");
            // A CLOSETIME that is null, 0 or negative counts as a session still open.
            if (closeTime == null || ((Number) closeTime).longValue() <= 0) {
                sessionIDs.add((Long) row.get("SESSION_ID"));
            }
        }
        return sessionIDs;
    }

    /**
     * Whether the user of the login was made in this server, and not by an integrated application such as
     * the help desk, whose logins DCAaaLogin holds.
     */
    public static boolean isUserCreatedByDC(Long loginID) {
        try {
            // No DCAaaLogin row for the login means the login was made in this server.
            return SyMUtil.getPersistence().get("DCAaaLogin", new Criteria(Column.getColumn("DCAaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL)).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read who created login " + loginID, ex);
            // When the read fails, the login is treated as made here.
            return true;
        }
    }

    /**
     * Sets the user's language, country and time zone (AaaUserProfile) and refreshes the cached locale.
     */
    public static void changeAAAProfile(Long userID, String languageCode, String countryCode, String timeZoneID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaUserProfile", "USER_ID"), userID, QueryConstants.EQUAL);
        DataObject dobj = SyMUtil.getPersistence().get("AaaUserProfile", criteria);
        boolean isNew = dobj == null || dobj.isEmpty();
        Row row = isNew ? new Row("AaaUserProfile") : dobj.getFirstRow("AaaUserProfile");
        // USER_ID is needed for the insert case; on an update it rewrites the same value.
        row.set("USER_ID", userID);
        row.set("LANGUAGE_CODE", languageCode);
        row.set("COUNTRY_CODE", countryCode);
        row.set("TIMEZONE", timeZoneID);
        if (isNew) {
            DataObject added = DataAccess.constructDataObject();
            added.addRow(row);
            SyMUtil.getPersistence().add(added);
        } else {
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
        // Runs only after the row is saved. The cache key is the user id followed by
        // "_USERLOCALE", for example "42_USERLOCALE" for user 42.
        DMUserHandler.updateUserDataInCache(userID + "_" + "USERLOCALE", new java.util.Locale(languageCode, countryCode));
    }
}
