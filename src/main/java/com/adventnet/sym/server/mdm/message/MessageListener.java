package com.adventnet.sym.server.mdm.message;

/**
 * The condition behind an MDM console message: true while all is well (the message stays hidden),
 * false when the message should be shown to the customer.
 */
public interface MessageListener {

    Boolean getMessageStatus(Long customerId);
}
