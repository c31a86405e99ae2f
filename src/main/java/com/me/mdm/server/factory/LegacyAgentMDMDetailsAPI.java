package com.me.mdm.server.factory;

import org.json.JSONObject;

/**
 * What the MDM side gives the desktop agents of the edition: the Mac agent's app data, and the adding of an agent
 * package to the app repository.
 */
public interface LegacyAgentMDMDetailsAPI {

    /** The Mac agent app's data for the customer (-1: the agent configuration alone). */
    JSONObject getMacAgentAppData(Long customerID);

    /** Adds the package to the app repository, or updates it when IS_UPDATE is set. */
    void addPackageInRepository(JSONObject jsonObject);
}
