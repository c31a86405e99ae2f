package com.me.mdm.server.remotesession;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The requests to the remote assistance service. The service is an outside party this server does not reach:
 * a session request is refused (null, no session), as the session manager's callers expect when none could be
 * made.
 */
public class AssistAPIManager {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    public JSONObject generateSession(HashMap headers, HashMap<String, String> queryParams, JSONObject assistProperties) {
        LOGGER.log(Level.WARNING, "The remote assistance service is not reachable from this server; no session for customer {0}",
                assistProperties == null ? null : assistProperties.opt("customerId"));
        return null;
    }
}
