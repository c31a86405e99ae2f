package com.me.mdm.server.apps.ios.vpp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The client configuration of a business store's VPP token with Apple's volume purchase service (which MDM the token
 * is bound to), original (V1) API. Apple's service is outside this program: the V1 requests are not sent, and each
 * read of the configuration answers with the service's error form (errorNumber, errorMessage), as a failed call does.
 */
public class VPPClientConfigHandler {

    protected static Logger logger = Logger.getLogger("MDMVPPAppsMgmtLogger");

    /** Reads the token's client configuration and, when it can be read, saves the token details; status success or error. */
    public JSONObject checkAndUpdateVPPClientConfig(Long businessStoreID, Long customerID) {
        JSONObject result = new JSONObject();
        try {
            Properties clientConfig = getVppClientConfig(VPPTokenDataHandler.getVppToken(businessStoreID));
            if (clientConfig.containsKey("errorNumber")) {
                result.put("status", "error");
                result.put("errorNumber", clientConfig.get("errorNumber"));
                result.put("errorMessage", clientConfig.get("errorMessage"));
                return result;
            }
            if (businessStoreID != null) {
                clientConfig.put("BUSINESSSTORE_ID", businessStoreID);
            }
            clientConfig.put("CUSTOMER_ID", customerID);
            new VPPTokenDataHandler().addOrUpdateVppTokenDetails(clientConfig);
            result.put("status", "success");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in checkAndUpdateVPPClientConfig", e);
            result.put("status", "error");
            result.put("errorNumber", VPPV2APIRequestHandler.SERVICE_NOT_REACHABLE);
            result.put("errorMessage", "mdm.vpp.sync.failureCommonMessage");
        }
        return result;
    }

    /** The token's client configuration as the V1 service gives it. */
    public Properties getVppClientConfig(String sToken) throws Exception {
        Properties prop = new Properties();
        prop.put("errorNumber", VPPV2APIRequestHandler.SERVICE_NOT_REACHABLE);
        prop.put("errorMessage", "mdm.vpp.sync.failureCommonMessage");
        logger.log(Level.WARNING, "VPP V1 clientConfig is outside this server; no request sent");
        return prop;
    }

    /** Binds the token to this server: a new id for it is kept with the token. */
    public void generateAndAddVppClientConfig(Long businessStoreID, Long customerId) {
        VPPTokenDataHandler.updateVppTokenUUID(generateVPPTokenUUID(), businessStoreID);
    }

    /**
     * What the V1 service says of the token, to check whether another MDM holds it: isUsedInV1 (and then mdmInfo,
     * LOCATION_ID, uId, UNIQUE_ID). The V1 service is not reached, so the token is not known to be used there.
     */
    public Properties getV1ClientConfigDataForValidation(String sToken) {
        Properties prop = new Properties();
        Properties clientConfig;
        try {
            clientConfig = getVppClientConfig(sToken);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getV1ClientConfigDataForValidation", e);
            clientConfig = new Properties();
        }
        boolean used = clientConfig.containsKey("mdmInfo");
        prop.put("isUsedInV1", used);
        for (String key : new String[]{"mdmInfo", "LOCATION_ID", "uId", "UNIQUE_ID"}) {
            if (clientConfig.get(key) != null) {
                prop.put(key, clientConfig.get(key));
            }
        }
        return prop;
    }

    /** A new id for a token's client configuration. */
    public String generateVPPTokenUUID() {
        return UUID.randomUUID().toString();
    }

    /** Keeps the COUNTRY_CODE of the client configuration with the store's token. */
    public void populateCountryCode(Properties prop, Long businessStoreID) {
        Object countryCode = prop.get("COUNTRY_CODE");
        if (countryCode == null) {
            return;
        }
        try {
            SelectQuery query = VPPTokenDataHandler.getVppTokenDetailsQuery();
            query.addSelectColumn(Column.getColumn("MdVPPTokenDetails", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), businessStoreID, QueryConstants.EQUAL));
            DataObject dataObject = MDMUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("MdVPPTokenDetails");
                row.set("COUNTRY_CODE", countryCode);
                dataObject.updateRow(row);
                MDMUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in populateCountryCode", e);
        }
    }
}
