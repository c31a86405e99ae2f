package com.me.mdm.core.auth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The purpose keys of this on-premise server: the key of a purpose is the customer's purpose token
 * itself (MDMPurposeToken, as MDMUtilAPI.getPurposeToken gives back the token a device signs in
 * with), so a key is valid when it equals the token stored for the purpose and customer.
 * MDMBasicAuthPurposeAPIKeyGenerator stores the tokens and hands its work to this class.
 */
public class MDMOnPremisePurposeAPIKeyGenerator extends MDMPurposeAPIKeyGenerator {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    @Override
    public APIKey createAPIKey(JSONObject keyParams) throws Exception {
        return new APIKey(keyParams.getString("PURPOSE_TOKEN"));
    }

    @Override
    public boolean validateAPIKey(JSONObject keyParams) {
        try {
            String received = keyParams.optString("RECEIVED_TOKEN", null);
            if (received == null || received.isEmpty()) {
                return false;
            }
            Criteria criteria = new Criteria(Column.getColumn("MDMPurposeToken", "PURPOSE_KEY"), keyParams.getInt("PURPOSE_KEY"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MDMPurposeToken", "CUSTOMER_ID"), keyParams.opt("CUSTOMER_ID") == null ? null : keyParams.getLong("CUSTOMER_ID"), QueryConstants.EQUAL));
            DataObject dataObject = MDMUtil.getPersistence().get("MDMPurposeToken", criteria);
            return !dataObject.isEmpty() && sameToken(received, (String) dataObject.getFirstValue("MDMPurposeToken", "PURPOSE_TOKEN"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating the purpose key", ex);
            return false;
        }
    }

    @Override
    public APIKey generateAPIKey(JSONObject keyParams) {
        try {
            String purposeToken = keyParams.getString("GENERATED_PURPOSETOKEN");
            Long customerId = keyParams.has("CUSTOMER_ID") ? keyParams.getLong("CUSTOMER_ID") : null;
            if (MDMBasicAuthPurposeAPIKeyGenerator.addOrUpdatePurposeToken(keyParams.getInt("PURPOSE_KEY"), customerId, purposeToken) == null) {
                return null;
            }
            keyParams.put("PURPOSE_TOKEN", purposeToken);
            return createAPIKey(keyParams);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while generating the purpose key", ex);
            return null;
        }
    }

    /** The key must be one of the purpose tokens of the customer whose enrollment template the token is. */
    @Override
    public boolean validateTemplateTokenWithPurposeToken(String encAPIKey, String templateToken) throws Exception {
        if (encAPIKey == null || encAPIKey.isEmpty() || templateToken == null) {
            return false;
        }
        Long customerId = EnrollmentTemplateHandler.getCustomerIdForTemplateToken(templateToken);
        if (customerId == null) {
            return false;
        }
        DataObject dataObject = MDMUtil.getPersistence().get("MDMPurposeToken",
                new Criteria(Column.getColumn("MDMPurposeToken", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        for (Iterator iterator = dataObject.getRows("MDMPurposeToken"); iterator.hasNext(); ) {
            if (sameToken(encAPIKey, (String) ((Row) iterator.next()).get("PURPOSE_TOKEN"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameToken(String received, String stored) {
        return stored != null && stored.equals(received);
    }
}
