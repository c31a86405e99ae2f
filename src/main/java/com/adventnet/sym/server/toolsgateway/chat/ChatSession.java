package com.adventnet.sym.server.toolsgateway.chat;

import com.adventnet.sym.server.toolsgateway.util.ToolSession;

import java.util.Locale;

/**
 * A text chat (chat type 1) between a technician and the user logged on to a computer, held by
 * the tools gateway; messages are shown in the locale of the technician who started it.
 */
public class ChatSession extends ToolSession {

    private Locale initiatedUserLocale;
    private Long initiatedUserID;

    public ChatSession(String sessionId) {
        super(sessionId);
    }

    public Locale getInitiatedUserLocale() {
        return initiatedUserLocale;
    }

    public void setInitiatedUserLocale(Locale initiatedUserLocale) {
        this.initiatedUserLocale = initiatedUserLocale;
    }

    public Long getInitiatedUserID() {
        return initiatedUserID;
    }

    public void setInitiatedUserID(Long initiatedUserID) {
        this.initiatedUserID = initiatedUserID;
    }
}
