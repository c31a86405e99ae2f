package com.me.ems.framework.personalization.core;

import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

/**
 * Usage counts of the personalization pages: the calls of the active-session lookup, kept as the METrackParams
 * counter "ActiveSessionCalls" (0 while nothing has counted one).
 */
public class PersonalizationUtil {

    private static final String ACTIVE_SESSION_CALLS = "ActiveSessionCalls";

    public int getActiveSessionCalls() {
        return Integer.parseInt(METrackerUtil.getMETrackParams(ACTIVE_SESSION_CALLS).getProperty(ACTIVE_SESSION_CALLS, "0"));
    }
}
