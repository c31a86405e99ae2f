/*
 * Extracts the configuration identifier from a declaration/management endpoint and fetches the
 * device's custom declaration JSON for it from DeclarativeManagementHandler.
 */
package com.me.mdm.server.ios.declarativeMgmt.management;

import com.me.mdm.server.ios.declarativeMgmt.DeclarativeManagementHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DDMMgmtRequestHandler {
    public static final Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");
    public static JSONObject processMgmtDeclarations(String endpoint, Long resourceId) {
        JSONObject responseData = new JSONObject();
        try {
            // Takes the text after the marker, trimmed, so "declaration/management/abc " yields
            // "abc". On any failure the empty object built above is returned instead.
            String configurationIdentifier = endpoint.split("declaration/management/")[1].trim();
            responseData = new DeclarativeManagementHandler().getDDMCustomDeclarationResponseJSON(resourceId, configurationIdentifier);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while processing the Declarative Management Requests..", ex);
        }
        return responseData;
    }
}
