/*
 * Stores a caller-supplied basic-auth token as the MDMPurposeToken row for a purpose key and
 * customer, then turns it into an API key. generateAPIKey reads the purpose key, optional customer
 * ID and generated token from the parameters and writes the token with addOrUpdatePurposeToken.
 * Only if that write succeeds does it add the token to the parameters and build the key. Key
 * creation and validation are delegated to the purpose API key generator supplied by
 * MDMApiFactoryProvider.
 */
package com.me.mdm.core.auth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MDMBasicAuthPurposeAPIKeyGenerator extends MDMPurposeAPIKeyGenerator {

	private static Logger logger = Logger.getLogger("MDMLogger");

	public static String addOrUpdatePurposeToken(int purposeKey, Long customerID, String purposeToken) {
		// A null customer ID falls back to the current customer from CustomerInfoUtil.
		customerID = (customerID == null) ? CustomerInfoUtil.getInstance().getCustomerId() : customerID;
		try {
		    Criteria criteria1 = new Criteria(Column.getColumn("MDMPurposeToken", "PURPOSE_KEY"), purposeKey, QueryConstants.EQUAL);
		    Criteria criteria2 = new Criteria(Column.getColumn("MDMPurposeToken", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
			// Rows are matched on both purpose key and customer, so each customer holds one token
			// per purpose key.
			DataObject dataObj = MDMUtil.getPersistence().get("MDMPurposeToken", criteria1.and(criteria2));

			// With no matching row a new row is inserted; otherwise only PURPOSE_TOKEN is
			// replaced, keeping the row's ID.
			if (dataObj.isEmpty()) {
				Row purposeTokenRow = new Row("MDMPurposeToken");
				purposeTokenRow.set("PURPOSE_KEY",purposeKey );
				purposeTokenRow.set("PURPOSE_TOKEN", purposeToken);
				purposeTokenRow.set("CUSTOMER_ID", customerID);
				dataObj.addRow(purposeTokenRow);
			} else {
				Row purposeTokenRow = dataObj.getRow("MDMPurposeToken");
				purposeTokenRow.set("PURPOSE_TOKEN", purposeToken);
				dataObj.updateRow(purposeTokenRow);
			}
			MDMUtil.getPersistence().update(dataObj);

		}catch (Exception e) {
		    // Failures are logged and null is returned, as the token was not stored.
		    logger.log(Level.SEVERE, "Issue in creating Purpose Token", e);
		    return null;
		}
		// Returns the token that was written, and it is non-null only when the stored value was
		// non-null and the update succeeded.
		return purposeToken;
	}

	/**
	 * These overrides forward unchanged to the factory-provided generator.
	 */
	@Override
	public APIKey createAPIKey(JSONObject key_params) throws Exception {
		return MDMApiFactoryProvider.getMdmPurposeAPIKeyGenerator().createAPIKey(key_params);
	}

	@Override
	public boolean validateAPIKey(JSONObject key_params) {
		return MDMApiFactoryProvider.getMdmPurposeAPIKeyGenerator().validateAPIKey(key_params);
	}


	@Override
	public boolean validateTemplateTokenWithPurposeToken(String encAPIKey, String templateToken) throws Exception {
		return MDMApiFactoryProvider.getMdmPurposeAPIKeyGenerator().validateTemplateTokenWithPurposeToken(encAPIKey, templateToken);
	}

	/**
	 * Returns null if a required parameter is missing, the token cannot be stored, or key creation
	 * throws.
	 */
	@Override
	public APIKey generateAPIKey(JSONObject key_params) {

		try {
			int purpose_key = key_params.getInt("PURPOSE_KEY");
			Long customerId = null;
			// Without CUSTOMER_ID the customer stays null and addOrUpdatePurposeToken uses the
			// current customer.
			if (key_params.has("CUSTOMER_ID")) {
				customerId = key_params.getLong("CUSTOMER_ID");
			}
			String purposeToken = (String) key_params.get("GENERATED_PURPOSETOKEN");
			if (addOrUpdatePurposeToken(purpose_key, customerId, purposeToken) == null) {
				return null;
			}
			// PURPOSE_TOKEN is added to the caller's parameter object, so the caller sees this
			// change.
			key_params.put("PURPOSE_TOKEN", purposeToken);
			APIKey apiKey =  createAPIKey(key_params);

			return apiKey;
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while creating Basic Auth Purpose API key : ", e);
		}
		return null;
	}
}
