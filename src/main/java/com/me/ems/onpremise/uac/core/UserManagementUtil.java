package com.me.ems.onpremise.uac.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.me.dc.server.factory.UserAccountManagementAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.webclient.admin.PasswordConfirmationUtil;
import com.me.ems.framework.uac.api.v1.model.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The on-premise server's user accounts (DC_USER_ACCOUNT_MANAGEMENT_CLASS): whether the default administrator
 * ("admin") still signs in with the password the server was installed with (SyM parameter IS_PASSWORD_CHANGED not
 * "true"), in which case that user must change it before using the console, and whether the password policy was
 * changed for the signed-in user (user parameter PASSWORD_POLICY_CHANGED). The add and update user forms take no
 * details beyond the product's own.
 */
public class UserManagementUtil implements UserAccountManagementAPI {

    private static final String DEFAULT_ADMIN = "admin";

    private static final String DEFAULT_PASSWORD_USED = "DEFAULT_PASSWORD_USED";

    @Override
    public Map<? extends String, ?> getAddUserDetails() {
        return new HashMap<String, Object>();
    }

    @Override
    public Map<? extends String, ?> getUpdateUserDetails(final DataObject userDataObject) {
        return new HashMap<String, Object>();
    }

    @Override
    public boolean isPasswordChangeRequired() {
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        return DEFAULT_ADMIN.equalsIgnoreCase(loginName) && isDefaultCredActive();
    }

    @Override
    public boolean isDefaultCredActive() {
        return !Boolean.parseBoolean(SyMUtil.getSyMParameter("IS_PASSWORD_CHANGED"));
    }

    @Override
    public boolean isPasswordPolicyChanged() {
        Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        return userID != null && Boolean.parseBoolean(SyMUtil.getUserParameter(userID, "PASSWORD_POLICY_CHANGED"));
    }

    /**
     * Whether the login's user still signs in with the default password: as last recorded for the
     * user (user parameter DEFAULT_PASSWORD_USED), or, for the default administrator, while the
     * install password is unchanged.
     */
    public boolean isDefaultPasswordUsed(Long loginID) {
        Long userID = loginID == null ? null : DMUserHandler.getUserID(loginID);
        if (userID != null && Boolean.parseBoolean(SyMUtil.getUserParameter(userID, DEFAULT_PASSWORD_USED))) {
            return true;
        }
        return loginID != null && DEFAULT_ADMIN.equalsIgnoreCase(DMUserHandler.getUserName(loginID)) && isDefaultCredActive();
    }

    /** Records whether the user signs in with the default password. */
    public void updateDefaultPasswordStatus(Long userID, boolean isDefaultPasswordUsed) throws SyMException {
        SyMUtil.updateUserParameter(userID, DEFAULT_PASSWORD_USED, String.valueOf(isDefaultPasswordUsed));
    }

    /** Whether the login must change its password before using the console: it still uses the default one. */
    public boolean getPwdChangeRequiredStatus(Long loginID) {
        return isDefaultPasswordUsed(loginID);
    }

    /** Whether the login is the server's own, not a directory's (no domain, or "-"). */
    public boolean isLocalUser(Long loginID) {
        String domainName = loginID == null ? null : DMUserHandler.getDCUserDomain(loginID);
        return domainName == null || domainName.trim().isEmpty() || "-".equals(domainName.trim());
    }

    /** Whether the e-mail address is the one the server's mail server sends from, case ignored. */
    public static boolean isUserMailServerEmailSame(String email) {
        String fromAddress = ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails().get("mail.fromAddress");
        return email != null && fromAddress != null && email.trim().equalsIgnoreCase(fromAddress.trim());
    }

    /** Whether a user other than this one has the e-mail address. */
    public static boolean isEmailExistForOtherUser(String email, Long userID) throws Exception {
        return new CoreUserUtil().isEmailAlreadyExists(email, userID == null ? null : DMUserHandler.getLoginIdForUserId(userID));
    }

    /**
     * Whether every active user that signs in through the service desk integration (a login in DCAaaLogin;
     * a user without a status row counts as active) has an e-mail address.
     */
    public static boolean isMailPresentForAllActiveSDPUsers() throws Exception {
        String sql = "SELECT COUNT(*) FROM AaaLogin l JOIN DCAaaLogin d ON d.LOGIN_ID = l.LOGIN_ID"
                + " LEFT JOIN AaaUserStatus s ON s.USER_ID = l.USER_ID WHERE COALESCE(s.STATUS, ?) = ?"
                + " AND NOT EXISTS (SELECT 1 FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID"
                + " WHERE uc.USER_ID = l.USER_ID AND c.EMAILID IS NOT NULL AND c.EMAILID <> '')";
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, "ACTIVE");
            statement.setString(2, "ACTIVE");
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() && resultSet.getLong(1) == 0;
            }
        }
    }

    /**
     * The e-mail addresses (as each user has it) that more than one user has, case ignored as the user forms
     * compare them.
     */
    public List<String> getDuplicateUserEmails() throws Exception {
        String sql = "SELECT c.EMAILID FROM AaaContactInfo c JOIN AaaUserContactInfo uc ON uc.CONTACTINFO_ID = c.CONTACTINFO_ID"
                + " WHERE LOWER(c.EMAILID) IN (SELECT LOWER(c2.EMAILID) FROM AaaContactInfo c2 JOIN AaaUserContactInfo uc2"
                + " ON uc2.CONTACTINFO_ID = c2.CONTACTINFO_ID WHERE c2.EMAILID <> ? GROUP BY LOWER(c2.EMAILID) HAVING COUNT(DISTINCT uc2.USER_ID) > 1)";
        List<String> emails = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, "");
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    if (!emails.contains(resultSet.getString(1))) {
                        emails.add(resultSet.getString(1));
                    }
                }
            }
        }
        return emails;
    }

    /**
     * Signs the user in with the password (a local user's against the stored hash; a domain user's through
     * the domain, as PasswordConfirmationUtil confirms it) and gives the user with its roles, or null when the
     * login is unknown or the password does not match.
     */
    public static User validateAndAuthenticateUser(String userName, String password, String domainName) throws Exception {
        boolean local = domainName == null || domainName.trim().isEmpty() || "-".equals(domainName.trim());
        Long loginID = DMUserHandler.getLoginIdForUser(userName, local ? null : domainName.trim());
        if (loginID == null && local) {
            loginID = DMUserHandler.getLoginIdForUser(userName);
        }
        if (loginID == null) {
            return null;
        }
        PasswordConfirmationUtil confirmation = new PasswordConfirmationUtil();
        boolean valid = local ? confirmation.validateDCUser(userName, password) : confirmation.validateADUser(userName, domainName.trim(), password);
        if (!valid) {
            return null;
        }
        User user = new User();
        user.setLoginID(loginID);
        user.setUserID(DMUserHandler.getUserID(loginID));
        user.setName(userName);
        user.setDomainName(local ? null : domainName.trim());
        user.setAllRoles(DMUserHandler.getRoleNameListForLoginUser(loginID));
        return user;
    }

    /**
     * Whether the default administrator ("admin") is still active but has been inactive for longer than the user
     * account policy allows (INACTIVE_AFTER days): not signed in for that long, or, never signed in, created that
     * long ago. False when the policy sets no such limit or there is no such user.
     */
    public boolean isDefaultAdminInactive() throws Exception {
        Object inactiveAfter = com.me.ems.framework.uac.api.v1.CoreUserAccountPolicyUtil.getUserAccountPolicyValue("INACTIVE_AFTER");
        int days = inactiveAfter == null || inactiveAfter.toString().trim().isEmpty() ? 0 : Integer.parseInt(inactiveAfter.toString().trim());
        Long loginID = DMUserHandler.getLoginIdForUser(DEFAULT_ADMIN);
        if (days <= 0 || loginID == null
                || !com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil.isUserActive(loginID)) {
            return false;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT COALESCE((SELECT MAX(x.OPENTIME) FROM AaaAccSession x"
                     + " JOIN AaaAccount a ON a.ACCOUNT_ID = x.ACCOUNT_ID WHERE a.LOGIN_ID = l.LOGIN_ID), u.CREATEDTIME)"
                     + " FROM AaaLogin l JOIN AaaUser u ON u.USER_ID = l.USER_ID WHERE l.LOGIN_ID = ?")) {
            ps.setLong(1, loginID);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
                long lastActive = rs.getLong(1);
                return !rs.wasNull() && lastActive < System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
            }
        }
    }

    /** Disables the default administrator ("admin"); false when there is no such user or it could not be done. */
    public boolean disableDefaultAdmin() {
        return com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil.hideDefaultAdmin(DMUserHandler.getLoginIdForUser(DEFAULT_ADMIN));
    }

    /** The user management parameter that keeps the time the server's trial licence ended. */
    static final String TRIAL_ENDED_TIME = "TRIAL_ENDED_TIME";

    /**
     * After a licence upgrade: when the licence replaced was a trial licence and the installed one is
     * not, keeps the time the trial ended; the first such time stays.
     */
    public static void checkAndUpdateTrialEndedTime() {
        if (LicenseProvider.LICENSE_TYPE_TRIAL.equals(License.getOldLicenseObject().getLicenseType())
                && !LicenseProvider.getInstance().isEvaluationLicense()
                && UserMgmtUtil.getUserMgmtParameter(TRIAL_ENDED_TIME) == null) {
            UserMgmtUtil.updateUserMgmtParameter(TRIAL_ENDED_TIME, String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Ends every signed-in session of every user except the current one, after a licence upgrade
     * changed what the console offers; with no user on this thread every session ends.
     */
    public void closeAllUserSessionsExceptCurrent() {
        com.adventnet.authentication.Credential credential = com.adventnet.authentication.util.AuthUtil.getUserCredential();
        com.adventnet.authentication.util.AuthUtil.closeAllSessionsExcept(credential == null ? null : credential.getSessionId());
    }
}
