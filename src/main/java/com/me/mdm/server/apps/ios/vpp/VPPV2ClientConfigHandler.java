/*
 * Links a stored store token to its remote client configuration through the V2 API.
 * checkAndUpdateVPPClientConfig is the main path: it resolves the service URL and fetches the
 * client config for the stored token. It then compares the remote mdmInfo id, or failing that the
 * V1 data, with the locally stored token UUID, and either reports a conflicting client context or
 * posts a new context, then reconciles the stored store identification and saves the token
 * details. checkVPPClientConfig runs the same comparison for a given token but neither posts a
 * context nor saves details. Results travel as JSONObject and Properties maps keyed by "status",
 * "errorNumber" and "errorMessage".
 */
package com.me.mdm.server.apps.ios.vpp;

import com.adventnet.sym.server.mdm.apps.vpp.VPPFactory;
import com.adventnet.sym.server.mdm.apps.vpp.VPPV2ResponseProcessor;
import com.adventnet.sym.server.mdm.apps.vpp.VPPV2ServiceConfigHandler;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.mdm.server.apps.businessstore.ios.IOSStoreHandler;
import com.me.mdm.server.util.MDMFeatureParamsHandler;
import com.me.mdm.server.util.MDMSecurityLogger;
import com.me.mdm.webclient.i18n.MDMI18N;

import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Overrides the fetch and claim steps of VPPClientConfigHandler with V2 requests; logger,
 * generateVPPTokenUUID, getV1ClientConfigDataForValidation and populateCountryCode are inherited
 * from it.
 */
public class VPPV2ClientConfigHandler extends VPPClientConfigHandler {
    /**
     * Read once when the handler is constructed, so a flag change reaches only handlers built
     * afterwards. When true, verification reports the config as already set and no new context is
     * posted.
     */
    Boolean isSharedVPPToken = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("IsSharedVPPToken");

    @Override
    public JSONObject checkAndUpdateVPPClientConfig(Long businessStoreID, Long customerID) {
        JSONObject resultJson = new JSONObject();
        try {
            // Runs before the token lookup and the GET, so the service URL step happens on every
            // call, even for a token that later fails.
            new VPPV2ServiceConfigHandler().checkAndFetchServiceUrl();
            logger.log(Level.INFO, "Fetching VPP V2 ClientConfig for businessStoreId: {0}", businessStoreID);
            String sToken = VPPTokenDataHandler.getVppToken(businessStoreID);
            Properties clientConfigProp = getVppClientConfig(sToken);

            // Properties is a Hashtable and throws NullPointerException on a null value, so a null
            // store id is skipped; a null customerID at the next line throws and ends in the
            // 888802 branch below.
            if (businessStoreID != null) {
                clientConfigProp.put("BUSINESSSTORE_ID", businessStoreID);
            }
            clientConfigProp.put("CUSTOMER_ID", customerID);
            // An errorNumber key marks a failed fetch; its code and message are passed through
            // unchanged in the else branch.
            if (!clientConfigProp.containsKey("errorNumber")) {
                JSONObject clientConfigData = verifyAndFetchVPPV2ClientConfigData(clientConfigProp, businessStoreID);
                String status = clientConfigData.optString("status", "");
                // "error" means the token is bound to another context, whose mdmInfo is returned
                // as clientContext; an empty status gets 888800; any other status string leaves
                // resultJson empty.
                if (status.equalsIgnoreCase("error")) {
                    String mdmInfo = clientConfigData.optString("mdmInfo");
                    resultJson.put("status", "error");
                    resultJson.put("errorNumber", 888801);
                    resultJson.put("errorMessage", "differentClientContext");
                    resultJson.put("clientContext", mdmInfo);
                } else if (status.equalsIgnoreCase("success")) {
                    resultJson.put("status", "success");
                    Boolean isClientConfigSet = clientConfigData.optBoolean("isClientConfigSet");
                    // A new context is posted only when tokens are not shared and verification
                    // found no existing claim by this install; it is posted before the
                    // identification is reconciled and the token details are saved.
                    if (!isSharedVPPToken && !isClientConfigSet) {
                        generateAndAddVppClientConfig(businessStoreID, customerID);
                    }
                    validateAndUpdateBusinessStoreIdentification(businessStoreID, customerID, sToken, clientConfigData);
                    // clientConfigProp now also carries the BUSINESSSTORE_ID and CUSTOMER_ID added
                    // above, so they are saved with the token details.
                    new VPPV2TokenDataHandler().addOrUpdateVppTokenDetails(clientConfigProp);
                } else if (MDMStringUtils.isEmpty(status)) {
                    resultJson.put("status", "error");
                    resultJson.put("errorNumber", 888800);
                    resultJson.put("errorMessage", MDMI18N.getI18Nmsg("mdm.vpp.sync.failureCommonMessage"));
                }
            } else {
                resultJson.put("status", "error");
                resultJson.put("errorNumber", clientConfigProp.get("errorNumber"));
                resultJson.put("errorMessage", clientConfigProp.get("errorMessage"));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception in checkAndUpdateVPPClientConfig ", ex);
            // Nested because JSONObject.put can itself throw; a failure here is only logged and
            // the partly filled result is returned.
            try {
                resultJson.put("status", "error");
                resultJson.put("errorNumber", 888802);
                resultJson.put("errorMessage", MDMI18N.getMsg("mdm.vpp.sync.failureCommonMessage", new Object[0]));
            } catch (Exception ex1) {
                logger.log(Level.SEVERE, " Exception in setting error json in checkAndUpdateVPPClientConfig ", ex1);
            }
        }
        return resultJson;
    }

    /**
     * Same ownership test as checkAndUpdateVPPClientConfig for a caller-supplied token, without
     * posting or saving anything. On an exception only the log records it, and the returned object
     * holds whatever was put before it, possibly nothing.
     */
    public JSONObject checkVPPClientConfig(String sToken, Long businessStoreID) {
        JSONObject resultJson = new JSONObject();
        try {
            Properties clientConfigProp = getVppClientConfig(sToken);
            if (clientConfigProp.containsKey("errorNumber")) {
                resultJson.put("status", "error");
                resultJson.put("errorNumber", clientConfigProp.get("errorNumber"));
                resultJson.put("errorMessage", clientConfigProp.get("errorMessage"));
            } else {
                JSONObject clientConfigData = verifyAndFetchVPPV2ClientConfigData(clientConfigProp, businessStoreID);
                String status = clientConfigData.optString("status", "");
                if (status.equalsIgnoreCase("success")) {
                    resultJson.put("status", "success");
                } else {
                    resultJson.put("status", "error");
                    resultJson.put("errorNumber", 888801);
                    if (clientConfigData.has("mdmInfo")) {
                        // The remark joins a message key and a link template with "@@@"; the
                        // $(mdmUrl) placeholder is filled by replaceProductUrlLoaderValuesinText.
                        String errorRemark = "mdm.api.error.vpptoken.content.mismatch@@@$(mdmUrl)/how-to/mdm-vpp-token-from-one-service-to-another.html";
                        errorRemark = MDMUtil.replaceProductUrlLoaderValuesinText(errorRemark, null);
                        resultJson.put("errorMessage", errorRemark);
                        resultJson.put("mdmInfo", clientConfigData.get("mdmInfo"));
                    } else {
                        // Returned as the raw i18n key, whereas checkAndUpdateVPPClientConfig
                        // resolves the same key to text.
                        resultJson.put("errorMessage", "mdm.vpp.sync.failureCommonMessage");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception in checkVPPClientConfig ", e);
        }
        return resultJson;
    }

    @Override
    public Properties getVppClientConfig(String sToken) throws Exception {
        Properties prop = new Properties();
        try {
            JSONObject responseJSON = VPPV2APIRequestHandler.processVPPRequestAndGetResponse(null, "clientConfig", sToken, null, "GET");
            prop = (Properties) VPPV2ResponseProcessor.processResponse(responseJSON, "clientConfig");
            MDMSecurityLogger.info(logger, "VPPClientConfigHandler", "getVppV2ClientConfig", "Request for clientConfigSrvUrl: {0}", responseJSON);
            // These branches only log; prop is returned unchanged in every case. The third logs
            // only when both LOCATION_NAME and BUSINESSSTORE_IDENTIFICATION are present.
            if (prop.containsKey("errorMessage")) {
                logger.log(Level.WARNING, "Error: Response for clientConfig");
            } else if (!prop.containsKey("LOCATION_NAME")) {
                logger.log(Level.WARNING, "No location details found for uploaded token. Could be a legacy token");
            } else if (prop.containsKey("BUSINESSSTORE_IDENTIFICATION")) {
                logger.log(Level.INFO, "Response received for clientConfig - Location Name: {0}", prop.get("LOCATION_NAME"));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "VPPClientConfigHandler: Exception in getVppClientConfig() ", ex);
        }
        return prop;
    }

    @Override
    public void generateAndAddVppClientConfig(Long businessStoreID, Long customerId) {
        new VPPFactory().getVPPServiceConfigHandler().checkAndFetchServiceUrl();
        String vppTokenUUID = generateVPPTokenUUID();
        VPPTokenDataHandler.updateVppTokenUUID(vppTokenUUID, businessStoreID);
        JSONObject clientConfigParams = createVppV2ClientConfigData(vppTokenUUID);
        addVppClientConfigV2(clientConfigParams, businessStoreID);
        MessageProvider.getInstance().hideMessage("VPP_USED_IN_OTHER_MDM", customerId);
    }

    /**
     * Decides whether the token is claimed by this install. With stored UUID "A": remote id "B"
     * gives error; id "A" gives success with isClientConfigSet true; an empty id or no mdmInfo
     * gives success with isClientConfigSet false. When shared tokens are enabled it returns
     * success before any lookup.
     */
    private JSONObject verifyAndFetchVPPV2ClientConfigData(Properties prop, Long businessStoreID) {
        JSONObject resultJson = new JSONObject();
        Properties v1ClientConfigData = null;
        String locationId = prop.get("BUSINESSSTORE_IDENTIFICATION").toString();
        if (isSharedVPPToken) {
            resultJson.put("status", "success");
            resultJson.put("isClientConfigSet", true);
            resultJson.put("v2UniqueId", locationId);
            return resultJson;
        }
        String mdmInfo = null;
        // mdmInfo from the V2 response is preferred; V1 data is fetched only when it is absent and
        // used only if it reports isUsedInV1.
        if (prop.containsKey("mdmInfo")) {
            mdmInfo = prop.get("mdmInfo").toString();
        } else {
            String sToken = VPPTokenDataHandler.getVppToken(businessStoreID);
            v1ClientConfigData = getV1ClientConfigDataForValidation(sToken);
            if ((Boolean)v1ClientConfigData.getOrDefault("isUsedInV1", false)) {
                mdmInfo = v1ClientConfigData.get("mdmInfo").toString();
            }
        }
        String vppTokenUUID = VPPTokenDataHandler.getVppTokenUUID(businessStoreID);
        try {
            if (!MDMStringUtils.isEmpty(mdmInfo)) {
                // A value that does not parse as JSON lands in the catch, which reports success
                // with isClientConfigSet false, so the caller posts a fresh context over it.
                JSONObject mdmInfoJSON = new JSONObject(mdmInfo);
                String id = mdmInfoJSON.optString("id");
                if (!vppTokenUUID.equals(id) && !MDMStringUtils.isEmpty(id)) {
                    resultJson.put("status", "error");
                    resultJson.put("mdmInfo", mdmInfo);
                } else if (!MDMStringUtils.isEmpty(vppTokenUUID) && !MDMStringUtils.isEmpty(id)) {
                    resultJson.put("status", "success");
                    resultJson.put("isClientConfigSet", true);
                } else {
                    resultJson.put("status", "success");
                    resultJson.put("isClientConfigSet", false);
                }
            } else {
                resultJson.put("status", "success");
                resultJson.put("isClientConfigSet", false);
            }
            // Applies only when the V1 path ran. A matching V1 location forces isClientConfigSet
            // false, so the caller posts a V2 context, and passes the V1 ids on for identifier
            // migration.
            if (v1ClientConfigData != null && v1ClientConfigData.get("LOCATION_ID").equals(locationId)) {
                resultJson.put("v1UniqueId", v1ClientConfigData.get("uId"));
                resultJson.put("locationId", v1ClientConfigData.get("LOCATION_ID"));
                resultJson.put("isClientConfigSet", false);
            }
            // v2UniqueId is the BUSINESSSTORE_IDENTIFICATION value read at the top; it is set here
            // only when no exception occurred.
            resultJson.put("v2UniqueId", locationId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception in verifyVPPV2ClientConfigData ", ex);
            logger.log(Level.SEVERE, "mdmInfo: {0} -  is not as expected. Hence, setting client config again", mdmInfo);
            resultJson.put("status", "success");
            resultJson.put("isClientConfigSet", false);
        }
        return resultJson;
    }

    /**
     * Builds the posted context: name is the product display name, id is the token UUID. On an
     * exception the partly filled object is returned.
     */
    private JSONObject createVppV2ClientConfigData(String vppTokenUUID) {
        JSONObject clientContext = new JSONObject();
        try {
            String productName = ProductUrlLoader.getInstance().getValue("displayname");
            clientContext.put("name", productName);
            clientContext.put("id", vppTokenUUID);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception in createVppClientContext ", ex);
        }
        return clientContext;
    }

    /**
     * POSTs the context for the store's token. The country code is populated only when the
     * response has no errorMessage, and exceptions are logged, not rethrown.
     */
    private void addVppClientConfigV2(JSONObject clientConfigParams, Long businessStoreID) {
        try {
            String sToken = VPPTokenDataHandler.getVppToken(businessStoreID);
            String command = VPPV2APIRequestGenerator.getVPPClientConfigRequestData(clientConfigParams);
            JSONObject responseJSON = VPPV2APIRequestHandler.processVPPRequestAndGetResponse(command, "clientConfig", sToken, null, "POST");
            Properties prop = (Properties) VPPV2ResponseProcessor.processResponse(responseJSON, "clientConfig");
            if (prop != null && prop.containsKey("errorMessage")) {
                logger.log(Level.WARNING, "Error: Response for clientConfigSrvUrl of businessStoreID: {0}", new Object[]{businessStoreID, responseJSON});
            } else if (prop != null && !prop.containsKey("LOCATION_NAME")) {
                logger.log(Level.WARNING, "No location details found for uploaded token of businessStoreID: {0}. Could be a legacy token", businessStoreID);
            } else if (prop != null && prop.containsKey("LOCATION_NAME")) {
                logger.log(Level.INFO, "Response received for clientConfig of businessStoreID: {0} - Location Name: {1}", new Object[]{businessStoreID, prop.get("LOCATION_NAME")});
            }
            if (prop != null && !prop.containsKey("errorMessage")) {
                populateCountryCode(prop, businessStoreID);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while adding addVppClientConfig ", e);
        }
    }

    /**
     * Migrates the stored identifier from the V1 unique id to the V2 location id. Example: stored
     * "U1" and v2 "L9"; if V1 reports UNIQUE_ID "U1" and LOCATION_ID "L9", the DB is updated with
     * both. If the stored value already equals v2, or is empty, nothing is written.
     */
    private void validateAndUpdateBusinessStoreIdentification(Long businessStoreId, Long customerId, String sToken, JSONObject clientConfigData) {
        String existingBusinessStoreIdentifier = VPPTokenDataHandler.getVPPBusinessStoreIdentification(businessStoreId);
        String v1businessStoreIdentifier = clientConfigData.optString("v1UniqueId", null);
        String v1LocationId = clientConfigData.optString("locationId", null);
        String v2businessStoreIdentifier = clientConfigData.optString("v2UniqueId", null);

        if (!existingBusinessStoreIdentifier.isEmpty()) {
            if (!existingBusinessStoreIdentifier.equals(v2businessStoreIdentifier)) {
                Properties clientConfigPropsV1 = null;
                // V1 data is requested again only when verification did not already supply
                // v1UniqueId, which avoids a second V1 call after a location match.
                if (v1businessStoreIdentifier == null) {
                    clientConfigPropsV1 = getV1ClientConfigDataForValidation(sToken);
                    v1businessStoreIdentifier = clientConfigPropsV1.getProperty("UNIQUE_ID");
                    v1LocationId = clientConfigPropsV1.getProperty("LOCATION_ID");
                }
                // Both conditions must hold, so a stored identifier from another token, or a V1
                // location that differs from the V2 one, leaves the DB untouched.
                if (existingBusinessStoreIdentifier.equals(v1businessStoreIdentifier) && v2businessStoreIdentifier.equals(v1LocationId)) {
                    IOSStoreHandler iosStoreHandler = new IOSStoreHandler(businessStoreId, customerId);
                    iosStoreHandler.updateBusinessStoreIdentificationInDB(businessStoreId, v1businessStoreIdentifier, v2businessStoreIdentifier);
                }
            }
        } else {
            logger.log(Level.INFO, "The BusinessStoreIdentifier is empty so we will continue with add.");
        }
    }
}
