package com.adventnet.sym.server.util;

/**
 * The agent settings of the scope of management: AgentSettingsUtil under the name that the
 * scope's callers use.
 */
public class SoMAgentSettingsUtil extends AgentSettingsUtil {
}
