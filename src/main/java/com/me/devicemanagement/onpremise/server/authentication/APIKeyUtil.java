/*
 * Makes API keys for a user on a service. createAPIKey draws 32 random bytes and returns their hex
 * text once in its result. It stores only the SHA-256 hex that digest produces, together with the
 * validity and the creator. Scope rows are written in a second add because they need the
 * API_KEY_ID that the first add generates. If anything fails after that first add, the key row is
 * deleted again, so a failure leaves no key stored without its scopes.
 */
package com.me.devicemanagement.onpremise.server.authentication;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API keys of the server's users for a service (APIKeyInfo: the user, the service, the key's
 * SHA-256 digest and its validity; APIKeyScopeRel: the scopes it grants). The key itself is
 * answered once, when it is made, and not kept.
 */
public class APIKeyUtil {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");
    /**
     * One SecureRandom serves every key drawn by every instance of the class.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static APIKeyUtil getNewInstance() {
        return new APIKeyUtil();
    }

    /**
     * Hashes the key's UTF-8 bytes with SHA-256 and writes them as lower-case hex, so the result
     * is always 64 characters long; createAPIKey stores this value and never the key itself.
     */
    static String digest(String apiKey) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apiKey.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Makes a key for USER_ID on SERVICE_ID, valid until VALIDITY, with the scope_ids; answers
     * status "success", API_KEY and API_KEY_ID, or status "failure" with a message.
     */
    public JSONObject createAPIKey(JSONObject keyParams) {
        JSONObject result = new JSONObject();
        Long apiKeyId = null;
        try {
            byte[] secret = new byte[32];
            RANDOM.nextBytes(secret);
            // The 32 bytes become 64 hex characters, and that text is the key the caller receives.
            String apiKey = HexFormat.of().formatHex(secret);
            DataObject dobj = DataAccess.constructDataObject();
            Row keyRow = new Row("APIKeyInfo");
            keyRow.set("USER_ID", keyParams.getLong("USER_ID"));
            keyRow.set("SERVICE_ID", keyParams.getLong("SERVICE_ID"));
            keyRow.set("API_KEY", digest(apiKey));
            // Without VALIDITY the row gets -1.
            keyRow.set("VALIDITY", keyParams.optLong("VALIDITY", -1L));
            keyRow.set("CREATED_BY", keyParams.optLong("logged_in_user"));
            keyRow.set("CREATED_TIME", System.currentTimeMillis());
            dobj.addRow(keyRow);
            dobj = SyMUtil.getPersistence().add(dobj);
            // The id is read from the data object the add returns, where the generated value is
            // filled in, not from the object built above; the scope rows point to this id.
            apiKeyId = (Long) dobj.getFirstValue("APIKeyInfo", "API_KEY_ID");
            JSONArray scopeIds = keyParams.optJSONArray("scope_ids");
            if (scopeIds != null && scopeIds.length() > 0) {
                DataObject scopes = DataAccess.constructDataObject();
                for (int i = 0; i < scopeIds.length(); i++) {
                    Row scopeRow = new Row("APIKeyScopeRel");
                    scopeRow.set("API_KEY_ID", apiKeyId);
                    // Each entry goes through toString, so both numbers and numeric strings such
                    // as "7" are accepted; any other text throws and sends control to the cleanup
                    // below.
                    scopeRow.set("SCOPE_ID", Long.valueOf(scopeIds.get(i).toString()));
                    scopes.addRow(scopeRow);
                }
                SyMUtil.getPersistence().add(scopes);
            }
            result.put("status", "success");
            result.put("API_KEY", apiKey);
            result.put("API_KEY_ID", apiKeyId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to make the API key", e);
            // apiKeyId is set only once the key row is stored, so null here means nothing was
            // written and there is nothing to remove.
            if (apiKeyId != null) {
                try {
                    Row storedRow = new Row("APIKeyInfo");
                    storedRow.set("API_KEY_ID", apiKeyId);
                    SyMUtil.getPersistence().delete(storedRow);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Unable to remove the incomplete API key", ex);
                }
            }
            result.put("status", "failure");
            // String.valueOf gives the text "null" when the exception carries no message.
            result.put("message", String.valueOf(e.getMessage()));
        }
        return result;
    }
}
