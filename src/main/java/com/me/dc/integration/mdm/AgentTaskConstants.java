package com.me.dc.integration.mdm;

/**
 * Agent request commands of modern management. The value stands apart from the agent's other
 * request commands (1, 2, 6, 11, 14, 15, 18 to 21, 802).
 */
public class AgentTaskConstants {

    public static final int MODERN_MGMT_ENROLLMENT = 901;
}
