package com.me.ems.onpremise.uac.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.alerts.AlertDataHandler;
import com.me.ems.onpremise.uac.factory.UserManagementService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The standalone server's user management jobs (UserManagementFactoryProvider): the password expiry
 * of the server's own users (the user management parameter passwordExpireAfter, in days; 0 when
 * passwords do not expire), whether users must change their password after the policy changed (user
 * parameter PASSWORD_POLICY_CHANGED, which UserManagementUtil reads) and the account status
 * (AaaAccountStatusExtn.STATUS: 0 active, 2 disabled) of a login found by name.
 */
public class UserManagementServiceImpl implements UserManagementService {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The directory users' authentication; any other signs in with the server's own password. */
    private static final String AD_AUTHENTICATION = "adAuthentication";

    /**
     * Tells the server's own active users about their password expiry, run once a day by the user
     * management task: a user whose password expires within DEFAULT_PWD_EXPIRY_IN_DAYS days gets the
     * NOTIFY_BEFORE_PASSWORD_EXPIRY notice on the day that period starts, and one whose password
     * expired gets the NOTIFY_AFTER_PASSWORD_EXPIRY notice on the day it expired. A password's age
     * counts from its AaaPassword.CREATEDTIME. False when the users could not be read or told.
     */
    @Override
    public boolean checkIfPasswordExpiredAndUpdate() {
        String expireAfter = UserMgmtUtil.getUserMgmtParameter("passwordExpireAfter");
        int days;
        try {
            days = expireAfter == null || expireAfter.trim().isEmpty() ? 0 : Integer.parseInt(expireAfter.trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "passwordExpireAfter is not a number: {0}", expireAfter);
            return false;
        }
        if (days <= 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        long notifyBefore = DCUserConstants.PasswordPolicy.DEFAULT_PWD_EXPIRY_IN_DAYS * DAY;
        boolean allTold = true;
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT l.LOGIN_ID, l.USER_ID, l.NAME, p.CREATEDTIME,"
                     + " (SELECT c.EMAILID FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE uc.USER_ID = l.USER_ID LIMIT 1)"
                     + " FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAccPassword ap ON ap.ACCOUNT_ID = a.ACCOUNT_ID"
                     + " JOIN AaaPassword p ON p.PASSWORD_ID = ap.PASSWORD_ID LEFT JOIN AaaUserStatus s ON s.USER_ID = l.USER_ID"
                     + " WHERE (s.STATUS IS NULL OR s.STATUS = 'ACTIVE') AND (l.DOMAINNAME IS NULL OR l.DOMAINNAME = '-') AND p.CREATEDTIME IS NOT NULL")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long expiry = rs.getLong(4) + days * DAY;
                    Long eventCode = null;
                    if (now >= expiry && now - expiry < DAY) {
                        eventCode = DCUserConstants.UserAlertConstant.NOTIFY_AFTER_PASSWORD_EXPIRY;
                    } else if (expiry > now && expiry - now <= notifyBefore && expiry - now > notifyBefore - DAY) {
                        eventCode = DCUserConstants.UserAlertConstant.NOTIFY_BEFORE_PASSWORD_EXPIRY;
                    }
                    if (eventCode != null) {
                        allTold &= notify(eventCode, rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(5));
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to check the users' password expiry", ex);
            return false;
        }
        return allTold;
    }

    private boolean notify(Long eventCode, long loginID, long userID, String loginName, String email) {
        try {
            JSONObject alertJSON = new JSONObject();
            alertJSON.put("loginName", loginName);
            alertJSON.put("userEmails", email == null ? new ArrayList<String>() : Arrays.asList(email));
            alertJSON.put("userIDs", Arrays.asList(userID));
            alertJSON.put("eventCode", eventCode);
            AlertDataHandler.getInstance(eventCode).invokeAlertListeners(alertJSON);
            LOGGER.log(Level.INFO, "Password expiry notice {0} sent for login id {1}", new Object[]{eventCode, loginID});
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to send the password expiry notice " + eventCode + " for login id " + loginID, ex);
            return false;
        }
    }

    /** Suspends the users inactive for longer than the user account policy allows. */
    @Override
    public Boolean checkIfInactiveAndDisableUsers() {
        return new com.me.ems.onpremise.uac.core.DMUserAccountPolicyUtil().checkIfInactiveAndDisableUsers();
    }

    /**
     * Sets the account status of the login of that name: a directory login (adAuthentication, any
     * domain) or else the server's own. False when there is no such login.
     */
    @Override
    public boolean disableUserByName(String userName, String authType, Integer accountStatus) {
        String domain = AD_AUTHENTICATION.equalsIgnoreCase(authType) ? "l.DOMAINNAME IS NOT NULL AND l.DOMAINNAME <> '-'" : "(l.DOMAINNAME IS NULL OR l.DOMAINNAME = '-')";
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = conn.prepareStatement("SELECT a.ACCOUNT_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
                     + " WHERE LOWER(l.NAME) = LOWER(?) AND " + domain)) {
            select.setString(1, userName);
            List<Long> accountIDs = new ArrayList<>();
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    accountIDs.add(rs.getLong(1));
                }
            }
            for (Long accountID : accountIDs) {
                try (PreparedStatement upsert = conn.prepareStatement("INSERT INTO AaaAccountStatusExtn (ACCOUNT_ID, STATUS) VALUES (?, ?)"
                        + " ON CONFLICT (ACCOUNT_ID) DO UPDATE SET STATUS = EXCLUDED.STATUS")) {
                    upsert.setLong(1, accountID);
                    upsert.setInt(2, accountStatus);
                    upsert.executeUpdate();
                }
            }
            LOGGER.log(Level.INFO, "Account status of {0} ({1}) set to {2} for {3} accounts", new Object[]{userName, authType, accountStatus, accountIDs.size()});
            return !accountIDs.isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to set the account status of " + userName, ex);
            return false;
        }
    }

    /** Marks every active user as having to change the password after the password policy changed. */
    @Override
    public boolean updatePasswordChangeRequiredParamForAllUsers() {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT l.USER_ID FROM AaaLogin l LEFT JOIN AaaUserStatus s ON s.USER_ID = l.USER_ID"
                     + " WHERE s.STATUS IS NULL OR s.STATUS = 'ACTIVE'");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                SyMUtil.updateUserParameter(rs.getLong(1), "PASSWORD_POLICY_CHANGED", "true");
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to mark the users to change their password", ex);
            return false;
        }
    }
}
