package com.adventnet.sym.server.agent.request;

/**
 * Requests from the server to the agents of the managed computers, made by the scope of
 * management's callers with their own instance; it is the AgentRequestHandler (same delivery, same
 * stand-in behaviour without a notification server).
 */
public class SoMAgentRequestHandler extends AgentRequestHandler {
}
