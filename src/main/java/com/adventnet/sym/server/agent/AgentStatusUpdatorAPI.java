package com.adventnet.sym.server.agent;

import java.util.HashMap;

/**
 * The edition's recording of what agents report when they contact the server: their contact
 * details, and the SSL errors they met.
 */
public interface AgentStatusUpdatorAPI {

    void updateAgentContactFromMap(HashMap map);

    void addOrUpdateSSLErrorToMCErrorCode(HashMap sslErrorMap);
}
