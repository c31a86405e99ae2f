/*
 * Declares the chat operations that push session, member, computer-session and status data to a
 * summary server, read a connection status, and update a cached chat status. Every method has a
 * default body that throws an Exception, so a call fails at run time unless the implementation in
 * use overrides that method.
 */
package com.adventnet.sym.webclient.chat.factory;

import java.util.HashMap;
import java.util.Map;

public interface ChatInterface {

    public default void updateChatSessionDataToSummaryServer(Map sessionDetails) throws Exception {
        throw new Exception("Invalid Implementation");
    }

    public default void updateChatMemberDataToSummaryServer(Map participantDetails) throws Exception {
        throw new Exception("Invalid Implementation");
    }

    public default void updateChatComputerSessionDataToSummaryServer(long lSessionId, long lResourceId, long lParticipantId, long lUserResId, Integer initiatedServer) throws Exception {
        throw new Exception("Invalid Implementation");
    }

    public default void updateChatStatusDataToSummaryServer(HashMap chatStatusDetail) throws Exception {
        throw new Exception("Invalid Implementation");
    }

    public default Map<String, Object> getChatConnectionStatus(String sessionID, Long userID) throws Exception {
        throw new Exception("Invalid Implementation");
    }

    public default void updateChatStatusInCache(HashMap chatStatusDetail, Integer status, String sessionResId) throws Exception {
        throw new Exception("Invalid Implementation");
    }
}
