/*
 * Declares operations, with no implementation, for building authentication Properties per resource
 * and customer, generating, fetching and validating API keys, merging two token strings, and a few
 * license or customer checks. Five of its methods declare throws Exception, which callers must
 * catch or propagate.
 */
package com.me.dc.server.factory;

import java.util.Properties;

public interface AuthTokenAPI {

	Properties getDSAuthProperties(Long resourceID, Long customerID)
			throws Exception;

	Properties getAgentAuthProperties(Long resourceID, Long customerID,
			String key, Long dssoId) throws Exception;

	boolean validateDSAPIKey(Long customerID);

	boolean validateAgentAPIKey(Long customerId, String key);

	void generateCustomerAPIKey(Long customerId) throws Exception;

	String getAPIKey(Long customerId) throws Exception;

	boolean validateAgentAPIKeyForResXML(String key);

	boolean isValidLicenseForRoamingUser();

	String mergeTokens(String key1, String key2);

	String getTokenFromRequest(String authFailedHeader);

	Boolean validateCustomerSpace();

	String generateDynamicKey();

	Properties getEncryptedAuthProperties(String authToken, String zuid,
			int serviceID)  throws Exception;
}
