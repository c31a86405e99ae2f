package com.me.devicemanagement.framework.server.api;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.Properties;

/**
 * API keys of logins (table APIKeyDetails), one per login and service type. Keys are stored only
 * in the handler's encrypted form; the encryption is deterministic, so a presented key is found by
 * encrypting it and comparing.
 */
public interface AuthenticationKeyHandlerAPI {

    /** A new random key. */
    String generateTechAPIKey();

    /** Stores (or replaces) the login's key for the service: props loginID, apiKey, SCOPE, SERVICE_TYPE. */
    DataObject addOrUpdateAPIKey(Properties props) throws SyMException, DataAccessException;

    /** The login's key for the service (props loginID, SERVICE_TYPE), made and stored when it has none. */
    String getOrAddAuthToken(Properties props) throws DataAccessException, SyMException;

    /** The APIKeyDetails and AaaLogin rows of the active login owning the key; null or empty when none does. */
    DataObject authenticateAPIKey(String authKey, Integer serviceType);

    /** The key's stored form under the older scheme, still accepted when presented. */
    String getEncryptedAuthToken(String authKey, Integer serviceType);

    /** The key's stored form. */
    String getSHA256EncryptedAuthToken(String authKey, Integer serviceType);

    /** The key back from a stored form of either scheme; null when it cannot be read. */
    String getDecryptedAuthToken(String encryptedAuthToken, Integer serviceType);
}
