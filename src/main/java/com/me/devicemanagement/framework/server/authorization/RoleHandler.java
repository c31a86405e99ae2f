/*
 * Manages user-management roles over JDBC connections from RelationalAPI, using PostgreSQL syntax
 * (RETURNING, DELETE ... USING, ON CONFLICT DO NOTHING, ANY of an array). addRoles, modifyRoles
 * and deleteRoles first run their checks on the connection, then do their writes through
 * inTransaction. They fire the matching role listener only once those writes have gone through.
 * relateModules turns the chosen AaaRole ids into module relations. syncAuthorizedRoles, which
 * modifyRoles calls inside its transaction, rebuilds the users' AaaAuthorizedRole rows from those
 * relations. The read helpers first and exists open one connection per query.
 */
package com.me.devicemanagement.framework.server.authorization;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;
import com.me.dc.uac.core.RoleManagementConstants;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the user-management roles (UMRole): a role holds UM modules (UMRoleModuleRelation), each of which grants
 * one AaaRole. The users of a role (UsersRoleMapping) get the AaaRoles of its enabled modules in AaaAuthorizedRole.
 * Adding, changing and deleting a role tells the role listeners. The add, modify and delete operations answer
 * with the result codes below.
 */
public class RoleHandler {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    /**
     * Only the *_FAILED codes stand for a caught exception, or for modify also an id with no
     * UMRole row. ROLE_NAME_EXISTS, ROLE_HAS_USERS and ROLE_NOT_FOUND come from checks made before
     * any write.
     */
    public static final int ROLE_ADDED = 40015;
    public static final int ROLE_ADD_FAILED = 40016;
    public static final int ROLE_NAME_EXISTS = 40018;
    public static final int ROLE_MODIFIED = 40019;
    public static final int ROLE_MODIFY_FAILED = 40020;
    public static final int ROLE_DELETED = 40021;
    public static final int ROLE_DELETE_FAILED = 40022;
    public static final int ROLE_HAS_USERS = 40023;
    public static final int ROLE_NOT_FOUND = 40024;

    /** A module is enabled when it belongs to no product module or its product module is enabled (DCUserModuleExtn). */
    static final String ENABLED_MODULE = "(m.DC_MODULE_ID IS NULL OR m.DC_MODULE_ID IN (SELECT MODULE_ID FROM DCUserModuleExtn))";

    /** Adds a role holding the UM modules of the given AaaRole ids. */
    public int addRoles(String roleName, String roleDescription, String loginName, String[] roleIdList) {
        // Declared outside the try so the listener call, made after the connection is closed, can
        // still use the new id.
        Long umRoleId;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // This name check runs outside the transaction, comparing UM_ROLE_NAME for equality.
            if (findRoleId(conn, roleName) != null) {
                return ROLE_NAME_EXISTS;
            }
            // The UMRole insert and its module relations commit or roll back together. For
            // example, an id such as "abc" in roleIdList throws NumberFormatException, which rolls
            // back the new row and returns ROLE_ADD_FAILED.
            umRoleId = inTransaction(conn, () -> {
                Long id;
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO UMRole (UM_ROLE_NAME, UM_ROLE_DESCRIPTION, MODIFIED_TIME) VALUES (?, ?, ?) RETURNING UM_ROLE_ID")) {
                    ps.setString(1, roleName);
                    ps.setString(2, roleDescription);
                    ps.setLong(3, System.currentTimeMillis());
                    try (ResultSet rs = ps.executeQuery()) {
                        // RETURNING yields a single row that holds the generated UM_ROLE_ID.
                        rs.next();
                        id = rs.getLong(1);
                    }
                }
                relateModules(conn, id, roleIdList);
                return id;
            });
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding role " + roleName, ex);
            return ROLE_ADD_FAILED;
        }
        LOGGER.log(Level.INFO, "Role {0} added by {1}", new Object[]{roleName, loginName});
        // Reached only after a successful commit, so a failed add never tells the listeners.
        RoleListenerHandler.getInstance().invokeRoleAddedListeners(new RoleEvent(umRoleId));
        return ROLE_ADDED;
    }

    /** Renames the role, replaces its modules and gives its users the new set of AaaRoles. */
    public int modifyRoles(String roleID, String roleName, String roleDescription, String loginName, String[] roleIdList) {
        Long umRoleId;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // A non-numeric roleID throws NumberFormatException, which the catch below turns into
            // ROLE_MODIFY_FAILED.
            umRoleId = Long.valueOf(roleID);
            Long sameName = findRoleId(conn, roleName);
            // A role may keep its own name. Renaming role 7 to a name held by role 9 gives
            // ROLE_NAME_EXISTS, while a name found on role 7 itself lets the change go on.
            if (sameName != null && !sameName.equals(umRoleId)) {
                return ROLE_NAME_EXISTS;
            }
            int updated = inTransaction(conn, () -> {
                int n;
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE UMRole SET UM_ROLE_NAME = ?, UM_ROLE_DESCRIPTION = ?, MODIFIED_TIME = ? WHERE UM_ROLE_ID = ?")) {
                    ps.setString(1, roleName);
                    ps.setString(2, roleDescription);
                    ps.setLong(3, System.currentTimeMillis());
                    ps.setLong(4, umRoleId);
                    n = ps.executeUpdate();
                }
                // With no row for the id, nothing else is touched, the empty transaction commits
                // and the caller gets ROLE_MODIFY_FAILED.
                if (n == 0) {
                    return 0;
                }
                // The old relations go first so the role ends up with exactly the new module list,
                // not a union with the old one.
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM UMRoleModuleRelation WHERE UM_ROLE_ID = ?")) {
                    ps.setLong(1, umRoleId);
                    ps.executeUpdate();
                }
                relateModules(conn, umRoleId, roleIdList);
                // This runs in the same transaction after the new relations exist, so the role's
                // users' AaaAuthorizedRole rows commit together with its modules.
                syncAuthorizedRoles(conn, umRoleId);
                return n;
            });
            if (updated == 0) {
                return ROLE_MODIFY_FAILED;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while modifying role " + roleID, ex);
            return ROLE_MODIFY_FAILED;
        }
        LOGGER.log(Level.INFO, "Role {0} modified by {1}", new Object[]{roleName, loginName});
        RoleListenerHandler.getInstance().invokeRoleUpdatedListeners(new RoleEvent(umRoleId));
        return ROLE_MODIFIED;
    }

    /** Deletes a role that no user holds. */
    public int deleteRoles(String roleID, String loginName) {
        Long umRoleId;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            umRoleId = Long.valueOf(roleID);
            // Both checks return before any write, and try-with-resources still closes the
            // connection.
            try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM UMRole WHERE UM_ROLE_ID = ?")) {
                ps.setLong(1, umRoleId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return ROLE_NOT_FOUND;
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM UsersRoleMapping WHERE UM_ROLE_ID = ?")) {
                ps.setLong(1, umRoleId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return ROLE_HAS_USERS;
                    }
                }
            }
            inTransaction(conn, () -> {
                // Relation rows are removed before the UMRole row so none is left pointing at a
                // deleted role.
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM UMRoleModuleRelation WHERE UM_ROLE_ID = ?")) {
                    ps.setLong(1, umRoleId);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM UMRole WHERE UM_ROLE_ID = ?")) {
                    ps.setLong(1, umRoleId);
                    return ps.executeUpdate();
                }
            });
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while deleting role " + roleID, ex);
            return ROLE_DELETE_FAILED;
        }
        LOGGER.log(Level.INFO, "Role {0} deleted by {1}", new Object[]{roleID, loginName});
        RoleListenerHandler.getInstance().invokeRoleDeletedListeners(new RoleEvent(umRoleId));
        return ROLE_DELETED;
    }

    /** Whether the role holds a module of the given application (DMApplication.DMAPPLICATION_NAME). */
    public boolean hasUmRoleApplicationPermission(String applicationName, Long umRoleId) throws DataAccessException {
        // Follows role → module → product module → application and is true once one chain matches.
        // Whether the module is enabled is not checked here.
        return exists("SELECT 1 FROM UMRoleModuleRelation r JOIN UMModule m ON m.UM_MODULE_ID = r.UM_MODULE_ID"
                + " JOIN DMApplnToDCUserModRel rel ON rel.DC_MODULE_ID = m.DC_MODULE_ID"
                + " JOIN DMApplication a ON a.DMAPPLICATION_ID = rel.DMAPPLICATION_ID"
                + " WHERE a.DMAPPLICATION_NAME = ? AND r.UM_ROLE_ID = ?", applicationName, umRoleId);
    }

    /** The AaaRole id of the named role, or null when there is none. */
    public Long getRoleID(String roleName) throws DataAccessException {
        return (Long) first("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", roleName);
    }

    /** The product module (UMModule.DC_MODULE_ID) of the named AaaRole, or 0 when it has none or the lookup fails. */
    public long getDCModuleId(String roleName) {
        try {
            Object moduleId = first("SELECT m.DC_MODULE_ID FROM UMModule m JOIN AaaRole a ON a.ROLE_ID = m.ROLE_ID"
                    + " WHERE a.NAME = ? AND m.DC_MODULE_ID IS NOT NULL ORDER BY m.UM_MODULE_ID", roleName);
            // When several modules match, the ORDER BY picks the lowest UM_MODULE_ID. Going
            // through Number accepts whatever numeric type the driver returns.
            return moduleId == null ? 0L : ((Number) moduleId).longValue();
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Exception while getting the module of role " + roleName, ex);
            return 0L;
        }
    }

    /**
     * Gives the users of the role (all users when umRoleId is null) exactly the AaaRoles of their role's enabled
     * modules: module-granted rows are removed and the current ones added; roles no module grants are kept.
     */
    public static void syncAuthorizedRoles(Connection conn, Long umRoleId) throws SQLException {
        // The filter holds the only placeholder in each statement, since ENABLED_MODULE has none,
        // so index 1 binds umRoleId in both.
        String roleFilter = umRoleId == null ? "" : " AND urm.UM_ROLE_ID = ?";
        // Removes only rows whose ROLE_ID is granted by some UMModule, for accounts of users
        // holding the role, so AaaRoles granted outside the modules survive.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM AaaAuthorizedRole ar USING AaaAccount ac, UsersRoleMapping urm"
                + " WHERE ar.ACCOUNT_ID = ac.ACCOUNT_ID AND ac.LOGIN_ID = urm.LOGIN_ID"
                + " AND ar.ROLE_ID IN (SELECT ROLE_ID FROM UMModule)" + roleFilter)) {
            if (umRoleId != null) {
                ps.setLong(1, umRoleId);
            }
            ps.executeUpdate();
        }
        // Re-adds one row per account and module-granted role of enabled modules. DISTINCT merges
        // a role granted by several modules, and ON CONFLICT skips rows already present.
        // ENABLED_MODULE names UMModule through the alias m, which this join uses.
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID)"
                + " SELECT DISTINCT ac.ACCOUNT_ID, m.ROLE_ID FROM UsersRoleMapping urm"
                + " JOIN AaaAccount ac ON ac.LOGIN_ID = urm.LOGIN_ID"
                + " JOIN UMRoleModuleRelation r ON r.UM_ROLE_ID = urm.UM_ROLE_ID"
                + " JOIN UMModule m ON m.UM_MODULE_ID = r.UM_MODULE_ID"
                + " WHERE " + ENABLED_MODULE + roleFilter + " ON CONFLICT DO NOTHING")) {
            if (umRoleId != null) {
                ps.setLong(1, umRoleId);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Unlike Supplier, run may throw SQLException, so the lambdas can use JDBC directly.
     */
    public interface SqlWork<T> {
        T run() throws SQLException;
    }

    /** Runs the work in one transaction: the thread's, or one of its own. */
    public static <T> T inTransaction(Connection conn, SqlWork<T> work) throws SQLException {
        // When the thread already has a transaction connection, this method neither changes
        // auto-commit nor commits or rolls back, and leaves those to the surrounding transaction.
        boolean own = RelationalAPI.getTransactionConnection() == null;
        if (own) {
            conn.setAutoCommit(false);
        }
        try {
            T t = work.run();
            if (own) {
                conn.commit();
            }
            return t;
        } catch (SQLException | RuntimeException ex) {
            if (own) {
                conn.rollback();
            }
            throw ex;
        } finally {
            if (own) {
                // Restoring auto-commit makes later statements on this connection commit on their
                // own again.
                conn.setAutoCommit(true);
            }
        }
    }

    private static void relateModules(Connection conn, Long umRoleId, String[] roleIdList) throws SQLException {
        // A null or empty list leaves the role with no modules and skips both inserts.
        if (roleIdList == null || roleIdList.length == 0) {
            return;
        }
        Long[] roleIds = new Long[roleIdList.length];
        for (int i = 0; i < roleIdList.length; i++) {
            // Each id is trimmed before parsing, so " 12" becomes 12. A non-number throws and
            // aborts the caller's transaction.
            roleIds[i] = Long.valueOf(roleIdList[i].trim());
        }
        Array ids = conn.createArrayOf("bigint", roleIds);
        // Relates every module that grants one of the given AaaRoles; ON CONFLICT skips relations
        // already there.
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO UMRoleModuleRelation (UM_ROLE_ID, UM_MODULE_ID)"
                + " SELECT ?, UM_MODULE_ID FROM UMModule WHERE ROLE_ID = ANY(?) ON CONFLICT DO NOTHING")) {
            ps.setLong(1, umRoleId);
            ps.setArray(2, ids);
            ps.executeUpdate();
        }
        // the role form gives a module without features its own role of a level (modulesRoleDetailsMap), which brings the
        // module's other roles of that level, e.g. Software Deployment's ConfigFeaturesCommon_Read with SWDeploy_Read
        List<String> moduleRoles = new ArrayList<>();
        // Collects the role names listed for every module that has no entry in
        // moduleNameFeatureClassMap.
        for (Map.Entry<String, Object> module : RoleManagementConstants.modulesRoleDetailsMap.entrySet()) {
            if (!RoleManagementConstants.moduleNameFeatureClassMap.containsKey(module.getKey())) {
                moduleRoles.addAll((List<String>) module.getValue());
            }
        }
        // For each given role in that list, this also relates the modules of the same product
        // module whose AaaRole name has the same trailing underscore suffix. For example, a given
        // Reports_Write brings every sibling ending in _Write. A name without such a suffix yields
        // NULL and matches nothing.
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO UMRoleModuleRelation (UM_ROLE_ID, UM_MODULE_ID)"
                + " SELECT ?, m.UM_MODULE_ID FROM UMModule g JOIN AaaRole gr ON gr.ROLE_ID = g.ROLE_ID JOIN UMModule m ON m.DC_MODULE_ID = g.DC_MODULE_ID"
                + " JOIN AaaRole r ON r.ROLE_ID = m.ROLE_ID WHERE g.ROLE_ID = ANY(?) AND gr.NAME = ANY(?)"
                + " AND substring(r.NAME from '_[A-Za-z]+$') = substring(gr.NAME from '_[A-Za-z]+$') ON CONFLICT DO NOTHING")) {
            ps.setLong(1, umRoleId);
            ps.setArray(2, ids);
            // An empty list gives an empty array, so ANY matches nothing and no row is added.
            ps.setArray(3, conn.createArrayOf("varchar", moduleRoles.toArray()));
            ps.executeUpdate();
        }
    }

    /**
     * Returns the UM_ROLE_ID of the role with exactly this name, or null when there is none.
     */
    private static Long findRoleId(Connection conn, String roleName) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT UM_ROLE_ID FROM UMRole WHERE UM_ROLE_NAME = ?")) {
            ps.setString(1, roleName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /**
     * Binds the params by position with setObject and returns column 1 of the first row, or null
     * when there is no row. An SQLException is wrapped as DataAccessException.
     */
    private static Object first(String sql, Object... params) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (SQLException ex) {
            throw new DataAccessException(ex.getMessage(), ex);
        }
    }

    private static boolean exists(String sql, Object... params) throws DataAccessException {
        // Depends on the query selecting a non-null value such as SELECT 1, because a NULL in the
        // first row also gives null.
        return first(sql, params) != null;
    }
}
