/*
 * Takes items from a processing queue and, for items marked as new tickets, passes their detail
 * map to IntegratedTicketHandler.createTicket with the request type "HELPDESK_REQUEST".
 */
package com.me.dc.integration.core.ticketing;

import com.me.dc.integration.factory.IntegratedTicketHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegratedTicketDataProcessor extends DCQueueDataProcessor
{

    private Logger logger = Logger.getLogger("IntegratedTicketDataProcessor");

    @Override
    public void processData(DCQueueData qData)
    {
        logger.log(Level.INFO, "Processing ticket creation from Queue | File - {0}", qData.fileName);

        Map ticketDetails = (Map) qData.queueData;

        // Only type 1 creates a ticket; an item of any other type is logged above and then
        // dropped. The Map cast runs before this check, so a non-Map payload throws
        // ClassCastException whatever its type.
        if(qData.queueDataType == 1) /*New Ticket*/
        {
            IntegratedTicketHandler.createTicket(ticketDetails, "HELPDESK_REQUEST");
        }
    }
}
