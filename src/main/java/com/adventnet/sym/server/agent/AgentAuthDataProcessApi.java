package com.adventnet.sym.server.agent;

/**
 * Processes the authentication data that agents send. DCApiFactoryProvider holds a field of this
 * type; no code calls a member of it yet, so it declares none.
 */
public interface AgentAuthDataProcessApi {
}
