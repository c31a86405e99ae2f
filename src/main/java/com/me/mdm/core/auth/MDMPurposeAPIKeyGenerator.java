package com.me.mdm.core.auth;

import org.json.JSONObject;

/**
 * Makes and checks the keys that give access for one purpose (PURPOSE_KEY) of a customer (CUSTOMER_ID).
 */
public abstract class MDMPurposeAPIKeyGenerator {

    /**
     * The key for the purpose token the parameters carry (PURPOSE_TOKEN).
     */
    public abstract APIKey createAPIKey(JSONObject keyParams) throws Exception;

    /**
     * Whether the token received (RECEIVED_TOKEN) is the key of the purpose.
     */
    public abstract boolean validateAPIKey(JSONObject keyParams);

    /**
     * Stores a new purpose token (GENERATED_PURPOSETOKEN) and gives its key; null when that fails.
     */
    public abstract APIKey generateAPIKey(JSONObject keyParams);

    /**
     * Whether the encoded key belongs to the enrollment template of the token.
     */
    public abstract boolean validateTemplateTokenWithPurposeToken(String encAPIKey, String templateToken) throws Exception;
}
