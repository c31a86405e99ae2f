package com.adventnet.sym.server.admin;

import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.server.admin.SoMEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Home page messages that follow the scope of management: the "agent not installed" messages
 * (SOM_NOT_DEFINED_WRITE, and SOM_NOT_DEFINED_MSP_WRITE for MSP) stay hidden for a customer once
 * its first computer is added, and show again when all its computers are deleted.
 */
public class MessageSoMListener extends AbstractSoMListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    private static final String[] SOM_NOT_DEFINED_MESSAGES = {"SOM_NOT_DEFINED_WRITE", "SOM_NOT_DEFINED_MSP_WRITE"};

    @Override
    public void firstComputerAdded(SoMEvent[] somEvents) {
        setSoMNotDefinedMessages(somEvents, true);
    }

    @Override
    public void allComputersDeleted(SoMEvent[] somEvents) {
        setSoMNotDefinedMessages(somEvents, false);
    }

    private void setSoMNotDefinedMessages(SoMEvent[] somEvents, boolean hide) {
        if (somEvents == null) {
            return;
        }
        MessageProvider provider = MessageProvider.getInstance();
        for (SoMEvent somEvent : somEvents) {
            if (somEvent == null || somEvent.customerID == null) {
                continue;
            }
            try {
                for (String messageName : SOM_NOT_DEFINED_MESSAGES) {
                    if (hide) {
                        provider.hideMessage(messageName, somEvent.customerID);
                    } else {
                        provider.unhideMessage(messageName, somEvent.customerID);
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "MessageSoMListener: cannot update the messages of customer " + somEvent.customerID, ex);
            }
        }
    }
}
