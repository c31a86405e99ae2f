// Stand-in for the maker's agent framework: registers agent packages and publishes them.
package com.manageengine.service;

import com.manageengine.meagent.exception.MEAgentErrorCodes;
import com.manageengine.meagent.exception.MEAgentException;
import com.manageengine.meagent.util.MEApplicationMetadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

public class MeAgentProvisioningAPI {

    /** Publishes the metadata of every registered agent to every tenant. */
    public void applicationAgentProvisioning() throws MEAgentException {
        try {
            MEMetadataHandler.getInstance().publishApplicationAgentMetadata();
        } catch (Exception e) {
            throw new MEAgentException(MEAgentErrorCodes.INTERNAL_ERROR, e.getMessage());
        }
    }

    /** Registers (or updates) the named agent with the package described last, then publishes. */
    public void applicationAgentProvisioning(String name, ArrayList<MEApplicationMetadata> metadata) throws MEAgentException {
        if (name == null || metadata == null || metadata.isEmpty()) {
            throw new MEAgentException(MEAgentErrorCodes.PRECONDITION_FAILED, "An agent name and its package are needed");
        }
        MEApplicationMetadata meta = metadata.get(metadata.size() - 1);
        try (Connection conn = MEDynamicDBHandler.connection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO MeApplicationAgent (APPLICATION_AGENT_NAME, APPLICATION_VERSION, APPLICATION_CHECKSUM,"
                     + " APPLICATION_PUBLISH_URL, APPLICATION_TAG) VALUES (?, ?, ?, ?, ?) ON CONFLICT (APPLICATION_AGENT_NAME) DO UPDATE SET"
                     + " APPLICATION_VERSION = EXCLUDED.APPLICATION_VERSION, APPLICATION_CHECKSUM = EXCLUDED.APPLICATION_CHECKSUM,"
                     + " APPLICATION_PUBLISH_URL = EXCLUDED.APPLICATION_PUBLISH_URL, APPLICATION_TAG = EXCLUDED.APPLICATION_TAG")) {
            ps.setString(1, name);
            ps.setString(2, meta.getApplicationVersion());
            ps.setString(3, meta.getApplicationChecksum());
            ps.setString(4, meta.getApplicationPublishUrl());
            ps.setString(5, meta.getApplicationTag());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new MEAgentException(MEAgentErrorCodes.INTERNAL_ERROR, e.getMessage());
        }
        applicationAgentProvisioning();
    }
}
