package com.me.devicemanagement.onpremise.server.util;

import java.io.File;

/**
 * The on-premise server's optional tools. The chat bot is a separate process that the server starts with its
 * script in the server's bin folder (ChatBotProcessUtil); it is there to start only where that script is.
 */
public class ToolsFlags {

    private static final String CHAT_BOT_SCRIPT = "ChatBotProcess.bat";

    /** Whether this server carries the chat bot (its start script is in the bin folder). */
    public boolean isChatBotEnabled() {
        return new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + CHAT_BOT_SCRIPT).isFile();
    }
}
