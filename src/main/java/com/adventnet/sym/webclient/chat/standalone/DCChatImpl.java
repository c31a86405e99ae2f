/*
 * Implements ChatInterface for a standalone server. The four summary-server update methods only
 * log at FINE and return, and updateChatStatusInCache hands its arguments to DCChatUtil.
 * getChatConnectionStatus is not overridden, so calling it falls through to the interface default
 * that throws.
 */
package com.adventnet.sym.webclient.chat.standalone;

import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.adventnet.sym.webclient.chat.factory.ChatInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCChatImpl implements ChatInterface {

    private static Logger logger = Logger.getLogger("ChatGatewayLogger");

    @Override
    public void updateChatSessionDataToSummaryServer(Map sessionDetails) {
        logger.log(Level.FINE, "Standalone Server - no need to update");
    }

    @Override
    public void updateChatMemberDataToSummaryServer(Map participantDetails) {
        logger.log(Level.FINE, "Standalone Server - no need to update");
    }

    @Override
    public void updateChatComputerSessionDataToSummaryServer(long lSessionId, long lResourceId, long lParticipantId, long lUserResId, Integer initiatedServer) {
        logger.log(Level.FINE, "Standalone Server - no need to update");
    }

    @Override
    public void updateChatStatusDataToSummaryServer(HashMap chatStatusDetail) {
        logger.log(Level.FINE, "Standalone Server - no need to update");
    }

    /**
     * DCChatUtil takes these arguments in a different order, with status and session resource id
     * first and the status map last.
     */
    @Override
    public void updateChatStatusInCache(HashMap chatStatusDetail, Integer status, String sessionResId) throws Exception {
        DCChatUtil.getInstance().updateChatStatusinCache(status, sessionResId, chatStatusDetail);
    }

}
