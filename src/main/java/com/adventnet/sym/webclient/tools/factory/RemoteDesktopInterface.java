/*
 * Declares one default method that throws unless an implementation overrides it.
 */
package com.adventnet.sym.webclient.tools.factory;

public interface RemoteDesktopInterface {

    default void updateMeetingStatusToSummaryServer(Long resourceID, int meetingStatus, Integer shadowUserStatus) throws Exception {
        throw new Exception("Invalid Implementation");
    }
}
