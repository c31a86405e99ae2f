package com.adventnet.sym.server.inventory;

import java.util.List;

import org.json.JSONArray;

/**
 * The values of an inventory class's sub-component setting (a WMIClassProps property whose VALUE_FETCHER names the
 * implementing class), as the scan settings show them, update them and hand them to the agents.
 */
public interface SubComponentFetcher {

    JSONArray getSubComponentValues(Long customerID);

    boolean updateSubComponentValues(Long customerID, JSONArray values);

    JSONArray getSubComponentForAgent(Long customerID, boolean isEnabled);

    boolean deleteExcludedSubComponents(Long customerID, List excludedIDs);
}
