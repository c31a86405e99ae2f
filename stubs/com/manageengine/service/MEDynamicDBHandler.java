// Stand-in for the maker's agent framework: tenants and the status of each agent for them
// (tables MeTenantDetails and MeApplicationAgentStatus).
package com.manageengine.service;

import com.adventnet.db.api.RelationalAPI;
import com.manageengine.meagent.exception.MEAgentErrorCodes;
import com.manageengine.meagent.exception.MEAgentException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEDynamicDBHandler {

    private static final MEDynamicDBHandler INSTANCE = new MEDynamicDBHandler();

    public static MEDynamicDBHandler getInstance() {
        return INSTANCE;
    }

    static Connection connection() throws Exception {
        return RelationalAPI.getInstance().getConnection();
    }

    /** The tenant id of the customer, adding the tenant when it has none. */
    public Long addOrUpdateTenantDetails(Long customerId) throws MEAgentException {
        try (Connection conn = connection()) {
            Long tenantId = tenantOf(conn, customerId);
            if (tenantId != null) {
                return tenantId;
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO MeTenantDetails (TENANT_REF_ID, TENANT_TYPE) VALUES (?, ?) RETURNING TENANT_ID")) {
                ps.setLong(1, customerId);
                ps.setString(2, "CustomerInfo");
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getLong(1);
                }
            }
        } catch (Exception e) {
            throw new MEAgentException(MEAgentErrorCodes.INTERNAL_ERROR, "Tenant of customer " + customerId + ": " + e.getMessage());
        }
    }

    static Long tenantOf(Connection conn, Long customerId) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement("SELECT TENANT_ID FROM MeTenantDetails WHERE TENANT_REF_ID = ?")) {
            ps.setLong(1, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /** Removes the tenant of the reference (for example a customer of type CustomerInfo) and its agent statuses. */
    public void deleteTenantDetails(Long referenceId, String referenceType) {
        try {
            deleteTenantDetailsChecked(referenceId, referenceType);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void deleteTenantDetailsChecked(Long referenceId, String referenceType) throws Exception {
        try (Connection conn = connection();
             PreparedStatement status = conn.prepareStatement("DELETE FROM MeApplicationAgentStatus WHERE TENANT_ID IN (SELECT TENANT_ID FROM MeTenantDetails WHERE TENANT_REF_ID = ? AND TENANT_TYPE = ?)");
             PreparedStatement tenant = conn.prepareStatement("DELETE FROM MeTenantDetails WHERE TENANT_REF_ID = ? AND TENANT_TYPE = ?")) {
            status.setLong(1, referenceId);
            status.setString(2, referenceType);
            status.executeUpdate();
            tenant.setLong(1, referenceId);
            tenant.setString(2, referenceType);
            tenant.executeUpdate();
        }
    }

    /**
     * Sets the status of agents for tenants: each element holds APPLICATION_AGENT_ID,
     * TENANT_REF_ID (a customer id) and STATUS. True when every status is stored.
     */
    public boolean meApplicationStatusUpdate(JSONArray statuses) throws Exception {
        try (Connection conn = connection()) {
            for (int i = 0; i < statuses.length(); i++) {
                JSONObject status = statuses.getJSONObject(i);
                Long tenantId = addOrUpdateTenantDetails(status.getLong("TENANT_REF_ID"));
                setStatus(conn, status.getLong("APPLICATION_AGENT_ID"), tenantId, status.getInt("STATUS"));
            }
        }
        return true;
    }

    /** Sets the status of the agents for every tenant that has one, and for no tenant in particular. */
    public boolean meApplicationStatusUpdateWithoutTenant(Set<Long> applicationAgentIds, int status) throws Exception {
        try (Connection conn = connection()) {
            for (Long agentId : applicationAgentIds) {
                try (PreparedStatement ps = conn.prepareStatement("UPDATE MeApplicationAgentStatus SET STATUS = ? WHERE APPLICATION_AGENT_ID = ?")) {
                    ps.setInt(1, status);
                    ps.setLong(2, agentId);
                    ps.executeUpdate();
                }
                setStatus(conn, agentId, null, status);
            }
        }
        return true;
    }

    public boolean meApplicationStatusUpdateWithoutTenant(Long applicationAgentId, int status) throws Exception {
        return meApplicationStatusUpdateWithoutTenant(java.util.Collections.singleton(applicationAgentId), status);
    }

    private static void setStatus(Connection conn, long agentId, Long tenantId, int status) throws Exception {
        String where = tenantId == null ? "TENANT_ID IS NULL" : "TENANT_ID = ?";
        try (PreparedStatement update = conn.prepareStatement("UPDATE MeApplicationAgentStatus SET STATUS = ? WHERE APPLICATION_AGENT_ID = ? AND " + where)) {
            update.setInt(1, status);
            update.setLong(2, agentId);
            if (tenantId != null) {
                update.setLong(3, tenantId);
            }
            if (update.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement insert = conn.prepareStatement("INSERT INTO MeApplicationAgentStatus (APPLICATION_AGENT_ID, TENANT_ID, STATUS) VALUES (?, ?, ?)")) {
            insert.setLong(1, agentId);
            if (tenantId == null) {
                insert.setNull(2, java.sql.Types.BIGINT);
            } else {
                insert.setLong(2, tenantId);
            }
            insert.setInt(3, status);
            insert.executeUpdate();
        }
    }
}
