package com.adventnet.sym.server.inventory;

import java.util.Map;

import org.json.JSONObject;

/**
 * Inventory details of computers for other modules, one JSON object per computer id.
 */
public interface InventoryUtilAPI {

    Map<Long, JSONObject> getInvDetailsForResIDs(Long[] resourceIDs);
}
