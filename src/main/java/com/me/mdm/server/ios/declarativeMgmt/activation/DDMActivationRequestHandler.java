/*
 * Builds the activation declaration a device asks for through the declarative management endpoint.
 * processActivationDeclarations takes the identifier after "declaration/activation/" and builds a
 * simple activation only for DEFAULT_ACT_0. That activation starts with server token "1" and lists
 * the default status configuration, plus the device's custom configuration identifiers when the
 * custom config feature is on. The feature check sets the shared isCustomDDMEnabled field, which
 * getStandardConfigurationsForDevice reads next, so the two must run in that order. Errors are
 * logged.
 */
package com.me.mdm.server.ios.declarativeMgmt.activation;

import com.me.mdm.server.ios.declarativeMgmt.configuration.DDMDeclarationItemsRequestEndpoint;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DDMActivationRequestHandler {
    public Logger logger = Logger.getLogger("MDMDeclarativeMgmtLogger");
    private static DDMActivationRequestHandler ddmActivationRequestHandler = null;
    /**
     * Shared by all calls on the single instance and reset on each build before it is read.
     */
    private boolean isCustomDDMEnabled = Boolean.FALSE;

    public static DDMActivationRequestHandler getInstance() {
        if (ddmActivationRequestHandler == null) {
            ddmActivationRequestHandler = new DDMActivationRequestHandler();
        }
        return ddmActivationRequestHandler;
    }

    public JSONObject processActivationDeclarations(String endpoint, Long collectionId) {
        JSONObject responseData = null;
        try {
            // For "…/declaration/activation/DEFAULT_ACT_0" this gives "DEFAULT_ACT_0". An endpoint
            // without the marker throws here, and the method returns null.
            String activationIdentifier = endpoint.split("declaration/activation/")[1].trim();
            // Matching ignores case, and any other identifier leaves the response null.
            if ("DEFAULT_ACT_0".equalsIgnoreCase(activationIdentifier)) {
                responseData = getDefaultSimpleActivationDeclaration(activationIdentifier ,collectionId);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception while process the Declarative Management Activations Request..", ex);
        }

        return responseData;
    }

    private JSONObject getDefaultSimpleActivationDeclaration(String identifier, Long collectionId) {
        SimpleActivationDeclaration simpleActivationDeclaration = null;
        try {
            simpleActivationDeclaration = new SimpleActivationDeclaration(identifier, "1");
            // Reset so a value set by an earlier call does not add custom items once the feature
            // is off.
            isCustomDDMEnabled = Boolean.FALSE;
           if (MDMFeatureParamsHandler.getInstance().isFeatureEnabled("EnableDDMCustomConfig")) {
                isCustomDDMEnabled = Boolean.TRUE;
                // The token of the custom declarations not marked for delete, the one the
                // declaration-items manifest gives this activation; any applied or removed
                // declaration changes it.
                String actUpdatedToken = new DDMDeclarationItemsRequestEndpoint().getCustomUpdatedServerToken(collectionId);
                // Without a custom token the activation keeps server token "1".
                if (actUpdatedToken != null) {
                    simpleActivationDeclaration.setIdentifier(identifier);
                    simpleActivationDeclaration.setServerToken(actUpdatedToken);
                }
            }
            // Runs after the flag is set above, since the list depends on it.
            simpleActivationDeclaration.setStandardConfigurationsItems(getStandardConfigurationsForDevice(collectionId));
            simpleActivationDeclaration.getPayload().put("StandardConfigurations", simpleActivationDeclaration.getStandardConfigurationsItems());
        }catch (Exception ex){
            logger.log(Level.WARNING,"Exception while getting simple activation declaration", ex);
        }
        return simpleActivationDeclaration.toJSONObject();
    }

    private List getStandardConfigurationsForDevice(Long collectionId) {
        List standardConfigurationsItemList = new ArrayList();
        // The default status configuration is always listed first.
        standardConfigurationsItemList.add("DEFAULT_STATUS_CONFIG_0");
        if (isCustomDDMEnabled) {
            HashMap<String, JSONArray> customDeclarationsMap = new DDMDeclarationItemsRequestEndpoint().getCustomDDMDeclarationManifestList(collectionId);
            // An empty map leaves only the default item. With two custom configuration entries,
            // the list holds three identifiers.
            if (!customDeclarationsMap.isEmpty()){
                JSONArray customStandardConfigList = customDeclarationsMap.get("configuration");
                for (Object item : customStandardConfigList) {
                    JSONObject jObj = (JSONObject) item;
                    standardConfigurationsItemList.add(jObj.get("Identifier"));
                }
            }
        }
        return standardConfigurationsItemList;
    }

}
