// Stand-in for the maker's agent framework: writes the metadata of the published agents into
// each tenant's client data folder (MeAgentServerConstants.meFwAgentMetaFile).
package com.manageengine.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;

public class MEMetadataHandler {

    private static final MEMetadataHandler INSTANCE = new MEMetadataHandler();

    public static MEMetadataHandler getInstance() {
        return INSTANCE;
    }

    /** Writes the metadata of every agent for every tenant. */
    public void publishApplicationAgentMetadata() throws Exception {
        write(null);
    }

    /** Writes the metadata again; the named agents are those that changed. */
    public void regenerateApplicationMetadata(String[] names) throws Exception {
        write(names);
    }

    private void write(String[] names) throws Exception {
        try (Connection conn = MEDynamicDBHandler.connection()) {
            JSONArray agents = new JSONArray();
            try (PreparedStatement ps = conn.prepareStatement("SELECT APPLICATION_AGENT_ID FROM MeApplicationAgent ORDER BY APPLICATION_AGENT_ID");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    agents.put(MEAgentHandler.agentJSON(conn, rs.getLong(1), null));
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("SELECT TENANT_ID FROM MeTenantDetails");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    File dir = new File(MeAgentServerConstants.getFullClientDataDirByTargetId(rs.getLong(1)));
                    dir.mkdirs();
                    Files.write(new File(dir, MeAgentServerConstants.meFwAgentMetaFile).toPath(), agents.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }
}
