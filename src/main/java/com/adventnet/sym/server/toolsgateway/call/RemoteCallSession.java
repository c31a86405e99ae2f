/*
 * Carries a call's fixed details (the computer, the logged-on user, the customer, the technician's
 * name and the chat type), all set once in the constructor. Beside them are three values that
 * callers change as the call goes on: a failure flag, a remarks-updated flag and a usage tracking
 * parameter. The constructor also makes the technician's name the session's initiator through
 * ToolSession.
 */
package com.adventnet.sym.server.toolsgateway.call;

import com.adventnet.sym.server.toolsgateway.util.ToolSession;

/**
 * An audio or video call (chat types other than 1) between a technician and the user logged on
 * to a computer, held by the tools gateway.
 */
public class RemoteCallSession extends ToolSession {

    private final Long resourceId;
    private final Long loggedOnUserId;
    private final Long customerId;
    private final String userName;
    private final String loggedOnUserName;
    private final Integer chatType;
    /**
     * Both flags start false, so a call counts as neither failed nor remarked until a caller sets
     * them.
     */
    private boolean isCallFailed = false;
    private boolean isRemarksUpdated = false;
    /**
     * Null until setMETrackParam is called.
     */
    private String meTrackParam;

    public RemoteCallSession(String sessionId, Long resourceId, Long loggedOnUserId, Long customerId, String userName, String loggedOnUserName, Integer chatType) {
        super(sessionId);
        this.resourceId = resourceId;
        this.loggedOnUserId = loggedOnUserId;
        this.customerId = customerId;
        this.userName = userName;
        this.loggedOnUserName = loggedOnUserName;
        this.chatType = chatType;
        // Runs after super, so the initiator kept by ToolSession is the technician's userName, not
        // the logged-on user.
        setInitiatorName(userName);
    }

    public Long getResourceId() {
        return resourceId;
    }

    public Long getLoggedOnUserId() {
        return loggedOnUserId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public String getUserName() {
        return userName;
    }

    public String getLoggedOnUserName() {
        return loggedOnUserName;
    }

    public Integer getChatType() {
        return chatType;
    }

    public boolean isCallFailed() {
        return isCallFailed;
    }

    public void setIsCallFailed(boolean isCallFailed) {
        this.isCallFailed = isCallFailed;
    }

    public boolean isRemarksUpdated() {
        return isRemarksUpdated;
    }

    public void setIsRemarksUpdated(boolean isRemarksUpdated) {
        this.isRemarksUpdated = isRemarksUpdated;
    }

    /** Why the call failed, for the usage tracking (e.g. "CallerPortBlocked"). */
    public String getMETrackParam() {
        return meTrackParam;
    }

    public void setMETrackParam(String meTrackParam) {
        this.meTrackParam = meTrackParam;
    }
}
