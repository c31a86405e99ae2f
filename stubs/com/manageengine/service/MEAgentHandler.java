// Stand-in for the maker's agent framework: the agents the server publishes (table
// MeApplicationAgent), each as JSON with its columns, its STATUS (MeApplicationAgentStatus) and
// its TARGET list (MeApplicationAgentTargetMapping).
package com.manageengine.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEAgentHandler {

    private static final MEAgentHandler INSTANCE = new MEAgentHandler();

    /** The file in each tenant's client data folder that lists the agents and their status for it. */
    public static final String AGENT_STORE_FILE = "me-fw-agent-store.json";

    public static MEAgentHandler getInstance() {
        return INSTANCE;
    }

    /** The agents that match the criteria on MeApplicationAgent, with the status for the tenant (any tenant when null). */
    public JSONArray getMeApplicationAgents(Criteria criteria, Long tenantId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MeApplicationAgent"));
        query.addSelectColumn(Column.getColumn("MeApplicationAgent", "*"));
        query.setCriteria(criteria);
        DataObject agents = DataAccess.get(query);
        JSONArray result = new JSONArray();
        try (Connection conn = MEDynamicDBHandler.connection()) {
            Iterator it = agents.getRows("MeApplicationAgent");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                result.put(agentJSON(conn, (Long) row.get("APPLICATION_AGENT_ID"), tenantId));
            }
        }
        return result;
    }

    public JSONArray getMeApplicationAgentsByNames(String[] names) throws Exception {
        return byNames(names, null);
    }

    /** The named agents that have a status for some tenant (are provisioned per tenant). */
    public JSONArray getMeApplicationAgentsForTenantByNames(String[] names) throws com.adventnet.persistence.DataAccessException {
        JSONArray result = new JSONArray();
        try (Connection conn = MEDynamicDBHandler.connection();
             PreparedStatement ps = conn.prepareStatement("SELECT APPLICATION_AGENT_ID FROM MeApplicationAgent a WHERE APPLICATION_AGENT_NAME = ANY (?)"
                     + " AND EXISTS (SELECT 1 FROM MeApplicationAgentStatus s WHERE s.APPLICATION_AGENT_ID = a.APPLICATION_AGENT_ID AND s.TENANT_ID IS NOT NULL)"
                     + " ORDER BY APPLICATION_AGENT_ID")) {
            ps.setArray(1, conn.createArrayOf("varchar", names));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(agentJSON(conn, rs.getLong(1), null));
                }
            }
        } catch (Exception e) {
            throw new com.adventnet.persistence.DataAccessException(e);
        }
        return result;
    }

    /** The named agent; an empty object when there is none. */
    public JSONObject getMeApplicationAgentByName(String name) {
        try {
            return getMeApplicationAgentByNameChecked(name);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject getMeApplicationAgentByNameChecked(String name) throws Exception {
        JSONArray agents = byNames(new String[]{name}, null);
        return agents.length() == 0 ? new JSONObject() : agents.getJSONObject(0);
    }

    private JSONArray byNames(String[] names, Long tenantId) throws Exception {
        JSONArray result = new JSONArray();
        try (Connection conn = MEDynamicDBHandler.connection();
             PreparedStatement ps = conn.prepareStatement("SELECT APPLICATION_AGENT_ID FROM MeApplicationAgent WHERE APPLICATION_AGENT_NAME = ANY (?) ORDER BY APPLICATION_AGENT_ID")) {
            ps.setArray(1, conn.createArrayOf("varchar", names));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(agentJSON(conn, rs.getLong(1), tenantId));
                }
            }
        }
        return result;
    }

    static JSONObject agentJSON(Connection conn, long agentId, Long tenantId) throws Exception {
        JSONObject agent = new JSONObject();
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM MeApplicationAgent WHERE APPLICATION_AGENT_ID = ?")) {
            ps.setLong(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        agent.put(meta.getColumnLabel(i).toUpperCase(), value == null ? JSONObject.NULL : value);
                    }
                }
            }
        }
        String statusSql = "SELECT STATUS FROM MeApplicationAgentStatus WHERE APPLICATION_AGENT_ID = ?"
                + (tenantId == null ? "" : " AND (TENANT_ID = ? OR TENANT_ID IS NULL)") + " ORDER BY TENANT_ID NULLS LAST";
        try (PreparedStatement ps = conn.prepareStatement(statusSql)) {
            ps.setLong(1, agentId);
            if (tenantId != null) {
                ps.setLong(2, tenantId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                agent.put("STATUS", rs.next() ? rs.getInt(1) : 0);
            }
        }
        JSONArray targets = new JSONArray();
        try (PreparedStatement ps = conn.prepareStatement("SELECT TARGET FROM MeApplicationAgentTargetMapping WHERE APPLICATION_AGENT_ID = ?")) {
            ps.setLong(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    targets.put(rs.getString(1));
                }
            }
        }
        agent.put("TARGET", targets);
        return agent;
    }

    /** Writes each tenant's list of agents, with their status for it, into its client data folder. */
    public void publishTenantApplicationAgentStore() throws Exception {
        try (Connection conn = MEDynamicDBHandler.connection();
             PreparedStatement tenants = conn.prepareStatement("SELECT TENANT_ID FROM MeTenantDetails");
             ResultSet rs = tenants.executeQuery()) {
            while (rs.next()) {
                long tenantId = rs.getLong(1);
                JSONArray agents = new JSONArray();
                try (PreparedStatement ids = conn.prepareStatement("SELECT APPLICATION_AGENT_ID FROM MeApplicationAgent ORDER BY APPLICATION_AGENT_ID");
                     ResultSet agentIds = ids.executeQuery()) {
                    while (agentIds.next()) {
                        agents.put(agentJSON(conn, agentIds.getLong(1), tenantId));
                    }
                }
                File dir = new File(MeAgentServerConstants.getFullClientDataDirByTargetId(tenantId));
                dir.mkdirs();
                Files.write(new File(dir, AGENT_STORE_FILE).toPath(), agents.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
