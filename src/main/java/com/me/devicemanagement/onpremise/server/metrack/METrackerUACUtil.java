package com.me.devicemanagement.onpremise.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The user management counts of the usage data (MEDCTrackerUACImpl), read from this server's own
 * user tables: AaaLogin, AaaUserStatus, AaaUserProfile, AaaUserContactInfo, UsersRoleMapping,
 * UMRole, UserCustomGroupMapping with CustomGroup (GROUP_CATEGORY 1 static, 5 static unique),
 * UserRemoteOfficeMapping, the All_Managed_Computer role and APIKeyDetails. A count that cannot be
 * read is logged and given as 0 (an empty set).
 */
public class METrackerUACUtil {

    private static final Logger LOGGER = Logger.getLogger("METrackLog");

    /**
     * The roles users added: a role added through the console (RoleHandler.addRoles) carries the
     * time it was added or last changed (UMRole.MODIFIED_TIME); the roles the product ships carry none.
     */
    private static final String CUSTOM_ROLE_SQL = "SELECT UM_ROLE_ID FROM UMRole WHERE MODIFIED_TIME IS NOT NULL";

    private static List<Object[]> rows(String sql, Object... params) {
        List<Object[]> result = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[columns];
                    for (int c = 0; c < columns; c++) {
                        row[c] = rs.getObject(c + 1);
                    }
                    result.add(row);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the user management counts: " + sql, e);
        }
        return result;
    }

    private static int count(String sql, Object... params) {
        List<Object[]> result = rows(sql, params);
        return result.isEmpty() || result.get(0)[0] == null ? 0 : ((Number) result.get(0)[0]).intValue();
    }

    private static Set<Long> ids(String sql, Object... params) {
        Set<Long> ids = new HashSet<>();
        for (Object[] row : rows(sql, params)) {
            ids.add(((Number) row[0]).longValue());
        }
        return ids;
    }

    /**
     * activeUser, inactiveUser and disabledUser by AaaUserStatus.STATUS (a user without a status
     * row is active), localAuthUser (domain "-" or none) and adAuthUser (any other domain), as
     * text.
     */
    public static Map<String, String> getUserDetailsMap() {
        Map<String, String> details = new HashMap<>();
        String statusSql = "SELECT COUNT(DISTINCT l.USER_ID) FROM AaaLogin l LEFT JOIN AaaUserStatus s ON s.USER_ID = l.USER_ID WHERE COALESCE(s.STATUS, 'ACTIVE') = ?";
        details.put("activeUser", String.valueOf(count(statusSql, "ACTIVE")));
        details.put("inactiveUser", String.valueOf(count(statusSql, "INACTIVE")));
        details.put("disabledUser", String.valueOf(count(statusSql, "DISABLED")));
        details.put("localAuthUser", String.valueOf(count("SELECT COUNT(*) FROM AaaLogin WHERE DOMAINNAME IS NULL OR DOMAINNAME = ? OR DOMAINNAME = ?", "-", "")));
        details.put("adAuthUser", String.valueOf(count("SELECT COUNT(*) FROM AaaLogin WHERE DOMAINNAME IS NOT NULL AND DOMAINNAME <> ? AND DOMAINNAME <> ?", "-", "")));
        return details;
    }

    /** UsersWithMail and UsersWithoutMail among the active users of the details map (getUserDetailsMap). */
    public static Map<String, String> getUserMailDetailsMap(Map userDetails) {
        Map<String, String> mailDetails = new HashMap<>();
        int withMail = count("SELECT COUNT(DISTINCT uc.USER_ID) FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID JOIN AaaLogin l ON l.USER_ID = uc.USER_ID LEFT JOIN AaaUserStatus s ON s.USER_ID = uc.USER_ID WHERE c.EMAILID IS NOT NULL AND c.EMAILID <> ? AND COALESCE(s.STATUS, 'ACTIVE') = ?", "", "ACTIVE");
        mailDetails.put("UsersWithMail", String.valueOf(withMail));
        Object active = userDetails == null ? null : userDetails.get("activeUser");
        if (active != null) {
            mailDetails.put("UsersWithoutMail", String.valueOf(Math.max(0, Integer.parseInt(active.toString()) - withMail)));
        }
        return mailDetails;
    }

    /** nonEnglishUsers (a language set other than English) and languages: the users of each language (AaaUserProfile). */
    public static JSONObject getLocalizationDetails() {
        JSONObject localization = new JSONObject();
        JSONObject languages = new JSONObject();
        int nonEnglish = 0;
        for (Object[] row : rows("SELECT LANGUAGE_CODE, COUNT(*) FROM AaaUserProfile WHERE LANGUAGE_CODE IS NOT NULL AND LANGUAGE_CODE <> ? GROUP BY LANGUAGE_CODE", "")) {
            int users = ((Number) row[1]).intValue();
            languages.put(String.valueOf(row[0]), users);
            if (!String.valueOf(row[0]).toLowerCase().startsWith("en")) {
                nonEnglish += users;
            }
        }
        localization.put("nonEnglishUsers", nonEnglish);
        localization.put("languages", languages);
        return localization;
    }

    /** The number of roles users added (see CUSTOM_ROLE_SQL). */
    public static int trackuserCreateRoleDetails() {
        return count("SELECT COUNT(*) FROM (" + CUSTOM_ROLE_SQL + ") r");
    }

    /** The logins mapped to a role the product ships. */
    public static int getDefaultRoleMapperUserCount() {
        return count("SELECT COUNT(*) FROM UsersRoleMapping WHERE UM_ROLE_ID NOT IN (" + CUSTOM_ROLE_SQL + ")");
    }

    /** The logins mapped to a role users added. */
    public static int getCustomRoleMappedUserCount() {
        return count("SELECT COUNT(*) FROM UsersRoleMapping WHERE UM_ROLE_ID IN (" + CUSTOM_ROLE_SQL + ")");
    }

    /** The logins whose scope holds a static custom group (GROUP_CATEGORY 1). */
    public static Set<Long> getStaticCGMappedUsersIds() {
        return ids("SELECT DISTINCT m.LOGIN_ID FROM UserCustomGroupMapping m JOIN CustomGroup g ON g.RESOURCE_ID = m.GROUP_RESOURCE_ID WHERE g.GROUP_CATEGORY = ?", 1);
    }

    /** The logins whose scope holds a static unique custom group (GROUP_CATEGORY 5). */
    public static Set<Long> getUniqueCGMappedUsersIds() {
        return ids("SELECT DISTINCT m.LOGIN_ID FROM UserCustomGroupMapping m JOIN CustomGroup g ON g.RESOURCE_ID = m.GROUP_RESOURCE_ID WHERE g.GROUP_CATEGORY = ?", 5);
    }

    /** The logins that share their exact set of custom groups with at least one other login. */
    public static int getSameCGScopeUsersCount() {
        return sameScopeCount("SELECT LOGIN_ID, GROUP_RESOURCE_ID FROM UserCustomGroupMapping");
    }

    /** The logins that share their exact set of remote offices with at least one other login. */
    public static int getSameROScopeUsersCount() {
        return sameScopeCount("SELECT LOGIN_ID, BRANCH_OFFICE_ID FROM UserRemoteOfficeMapping");
    }

    private static int sameScopeCount(String sql) {
        Map<Long, Set<Long>> scopes = new HashMap<>();
        for (Object[] row : rows(sql)) {
            scopes.computeIfAbsent(((Number) row[0]).longValue(), k -> new TreeSet<>()).add(((Number) row[1]).longValue());
        }
        Map<Set<Long>, Integer> logins = new HashMap<>();
        for (Set<Long> scope : scopes.values()) {
            logins.merge(scope, 1, Integer::sum);
        }
        int same = 0;
        for (int users : logins.values()) {
            if (users > 1) {
                same += users;
            }
        }
        return same;
    }

    /** The logins that manage all computers (authorized role All_Managed_Computer). */
    public static int getAllManagedComputersScopeUsersCount() {
        return count("SELECT COUNT(DISTINCT a.LOGIN_ID) FROM AaaAccount a JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE r.NAME = ?", "All_Managed_Computer");
    }

    /** The reason given when two-factor authentication was turned off for good (user management parameter TFAPermanentDisableReason); null when none was given. */
    public static String getTfaDisableReason() {
        return UserMgmtUtil.getUserMgmtParameter("TFAPermanentDisableReason");
    }

    /** KEY_USAGE: the active API keys of each service type (APIKeyDetails), as an object; empty when there are none. */
    public static JSONObject getAPIKeyMgmtData() {
        JSONObject data = new JSONObject();
        JSONObject usage = new JSONObject();
        for (Object[] row : rows("SELECT SERVICE_TYPE, COUNT(*) FROM APIKeyDetails WHERE STATUS = ? GROUP BY SERVICE_TYPE", "active")) {
            usage.put(String.valueOf(row[0]), ((Number) row[1]).intValue());
        }
        if (usage.length() > 0) {
            data.put("KEY_USAGE", usage);
        }
        return data;
    }
}
