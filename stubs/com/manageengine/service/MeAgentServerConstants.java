// Stand-in for the maker's agent framework: where each tenant's agent files are.
package com.manageengine.service;

import java.io.File;

public class MeAgentServerConstants {

    /** The agent metadata file in a tenant's client data folder. */
    public static final String meFwAgentMetaFile = "me-fw-agent-meta.json";

    /** The tenant's client data folder, relative to the server home. */
    public static String getRelativeClientDataDir(Long tenantId) {
        return "client-data" + File.separator + "meagent" + File.separator + tenantId;
    }

    public static String getFullClientDataDirByTargetId(Long tenantId) {
        return System.getProperty("server.home", ".") + File.separator + getRelativeClientDataDir(tenantId);
    }
}
