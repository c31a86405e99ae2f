/*
 * Plain mutable holder with no checks: every setter stores whatever it is given, including null.
 * Nothing here builds or checks the cache key.
 */
package com.adventnet.sym.server.tools;

/**
 * The state of the chat that goes with a remote control session, as RDSChatHandler caches it
 * for a computer and technician (key resourceID + DC_CONSTANT + technician id).
 */
public class RDSChatStatus {

    private Long resourceID;
    private Long agentActiveConsoleUserID;
    private String chatSessionID;
    private String resourceIdLoginId;
    /**
     * A new entry reads as not started until a status is set.
     */
    private String rdsChatStatus = RDSChatHandler.RDSCHAT_YET_TO_START;
    private String techSessionID;

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public Long getAgentActiveConsoleUserID() {
        return agentActiveConsoleUserID;
    }

    public void setAgentActiveConsoleUserID(Long agentActiveConsoleUserID) {
        this.agentActiveConsoleUserID = agentActiveConsoleUserID;
    }

    public String getChatSessionID() {
        return chatSessionID;
    }

    public void setChatSessionID(String chatSessionID) {
        this.chatSessionID = chatSessionID;
    }

    public String getResourceIdLoginId() {
        return resourceIdLoginId;
    }

    public void setResourceIdLoginId(String resourceIdLoginId) {
        this.resourceIdLoginId = resourceIdLoginId;
    }

    public String getRDSChatStatus() {
        return rdsChatStatus;
    }

    /**
     * Any string is stored, not only the status constants of RDSChatHandler.
     */
    public void setRDSChatStatus(String rdsChatStatus) {
        this.rdsChatStatus = rdsChatStatus;
    }

    public String getTechSessionID() {
        return techSessionID;
    }

    public void setTechSessionID(String techSessionID) {
        this.techSessionID = techSessionID;
    }
}
