package com.adventnet.sym.server.toolsgateway.util;

/**
 * Ids of the remote tools that the agents' gateway replies carry (TOOLS_ID). The remote computer
 * rename is tool 19: its reply codes are 19xxx, as each tool's codes start with its id.
 */
public class ToolConstants {

    public static class ToolID {
        public static final int COMPUTER_RENAME = 19;
    }
}
