package com.me.mdm.server.factory;

import java.util.HashMap;

/**
 * The user an MDM API request acts as: user_id, login_id and user_name, from the signed-in user of the
 * request or else from its API key; null when neither names one.
 */
public interface APIUserDetailsUtil {

    HashMap getAPIUserDetails(String authString, Long customerID) throws Exception;
}
