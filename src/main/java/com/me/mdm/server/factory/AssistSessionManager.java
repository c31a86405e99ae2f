package com.me.mdm.server.factory;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The remote assistance sessions of the managed devices, as the edition's remote assistance integration gives them.
 */
public interface AssistSessionManager {

    Logger logger = Logger.getLogger("MDMLogger");

    /** Whether the customer's remote assistance integration is set up. */
    boolean isAssistIntegrated(Long customerId);

    /** A new session of the customer's remote assistance account; null when none could be made. */
    JSONObject generateSession(Long customerId);

    /** The address the customer's sessions are opened at. */
    String getAssistSessionUrl(Long customerId);

    /** Whether the address is one of the remote assistance service. */
    boolean validateAssistUrl(String assistURL);
}
