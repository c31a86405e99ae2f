/*
 * Resolves an asset request by taking the identifier after declaration/asset/. It then asks
 * DeclarativeManagementHandler for that custom declaration's JSON for the collection. A single
 * shared instance is created lazily.
 */
package com.me.mdm.server.ios.declarativeMgmt.asset;

import com.me.mdm.server.ios.declarativeMgmt.DeclarativeManagementHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DDMAssetRequestHandler {
    public Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");
    private static DDMAssetRequestHandler ddmAssetRequestHandler = null;

    public static DDMAssetRequestHandler getInstance() {
        if (ddmAssetRequestHandler == null) {
            ddmAssetRequestHandler = new DDMAssetRequestHandler();
        }
        return ddmAssetRequestHandler;
    }

    public JSONObject processAssetDeclarations(String endpoint, Long collectionId) {
        // Starts as an empty object, so a failure while splitting or loading returns {} instead of
        // null. For example, an endpoint without declaration/asset/ throws on index 1 and yields
        // {}.
        JSONObject responseData = new JSONObject();
        try {
            String configurationIdentifier = endpoint.split("declaration/asset/")[1].trim();
            responseData = new DeclarativeManagementHandler().getDDMCustomDeclarationResponseJSON(collectionId, configurationIdentifier);
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception while processing the Declarative Asset Requests..", ex);
        }
        return responseData;
    }
}
