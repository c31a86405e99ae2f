package com.adventnet.sym.server.admin;

/**
 * Values of ResourceLiveStatus.STATUS, whether a computer answers: 1 live, 2 down, anything else
 * unknown (SYMClientUtil); the unknown value that queries skip is 3 (ToolsQuickSearchListQueryImpl).
 */
public class LiveStatusConstants {

    public static final int resourceLive = 1;

    public static final int resourceUnknown = 3;
}
