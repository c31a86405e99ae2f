/*
 * Holds five public string constants naming pools: chat, WOL, event viewer, remote shares, and
 * TOOLS_POOL, whose value is asynchThreadPool.
 */
package com.adventnet.sym.server.tools;

public class ToolsSchedulerConstants {

    public static final String CHAT_POOL = "chatPool";
    public static final String WOL_POOL = "wolPool";
    public static final String EVENT_VIEWER_POOL = "eventViewerPool";
    public static final String REMOTE_SHARES_POOL = "remoteSharesPool";
    public static final String TOOLS_POOL = "asynchThreadPool";
}
