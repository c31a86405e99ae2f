package com.me.devicemanagement.framework.server.roles.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.authorization.RoleHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Brings the users' granted roles (AaaAuthorizedRole) in line with their user-management roles after modules or
 * add-ons are switched on or off.
 */
public class RoleHandlerImpl {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    private static RoleHandlerImpl roleHandlerImpl = null;

    public static synchronized RoleHandlerImpl getInstance() {
        if (roleHandlerImpl == null) {
            roleHandlerImpl = new RoleHandlerImpl();
        }
        return roleHandlerImpl;
    }

    /** Gives every user exactly the AaaRoles of the enabled modules of the user's role. Failures are logged. */
    public void handleUserModuleRoles() {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            RoleHandler.inTransaction(conn, () -> {
                RoleHandler.syncAuthorizedRoles(conn, null);
                return null;
            });
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "Exception while handling the user module roles", ex);
        }
    }

    /** Takes the named AaaRoles from every user. */
    public void deleteRolesFromAAAAuthorizedTable(String[] roleNames) throws DataAccessException {
        run("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ANY(?))", roleNames);
    }

    /** Gives the named AaaRoles back to the users whose role holds a module granting them. */
    public void populateRolesinAAAAuthorizedTable(String[] roleNames) throws DataAccessException {
        run("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID)"
                + " SELECT DISTINCT ac.ACCOUNT_ID, m.ROLE_ID FROM UsersRoleMapping urm"
                + " JOIN AaaAccount ac ON ac.LOGIN_ID = urm.LOGIN_ID"
                + " JOIN UMRoleModuleRelation r ON r.UM_ROLE_ID = urm.UM_ROLE_ID"
                + " JOIN UMModule m ON m.UM_MODULE_ID = r.UM_MODULE_ID"
                + " JOIN AaaRole a ON a.ROLE_ID = m.ROLE_ID"
                + " WHERE a.NAME = ANY(?) ON CONFLICT DO NOTHING", roleNames);
    }

    private static void run(String sql, String[] roleNames) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setArray(1, conn.createArrayOf("varchar", roleNames));
            int count = ps.executeUpdate();
            LOGGER.log(Level.INFO, "{0} granted roles changed for {1}", new Object[]{count, String.join(",", roleNames)});
        } catch (SQLException ex) {
            throw new DataAccessException(ex.getMessage(), ex);
        }
    }
}
