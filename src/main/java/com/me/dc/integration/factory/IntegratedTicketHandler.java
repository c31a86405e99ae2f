/*
 * Hands ticket details to help desk handlers, either by posting them to the ticketing queue or by
 * passing them straight to every registered handler. Handlers are registered once into a shared
 * static set, and createTicket reads that set, so a handler must be registered before createTicket
 * can reach it.
 */
package com.me.dc.integration.factory;

import com.adventnet.sym.server.sdp.HelpDeskRequestInterface;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegratedTicketHandler {

    private static final Logger logger = Logger.getLogger("IntegTicketHandlerLogger");
    
    /**
     * Registered handlers, shared process-wide; as a HashSet it keeps an equal instance only once
     * and iterates in no fixed order.
     */
    private static final HashSet<HelpDeskRequestInterface> ticketHandlerClasses = new HashSet<>();

    /**
     * A null handler is ignored without logging.
     */
    public static void registerTicketHandler(HelpDeskRequestInterface ticketHandlerImpl) {
        if (ticketHandlerImpl != null) {
            ticketHandlerClasses.add(ticketHandlerImpl);
            logger.log(Level.INFO, "IntegratedTicketHandler ::: New Ticket Handler registered - {0}", ticketHandlerImpl);
        }
    }

	/**
	 * Returns SUCCESS or FAILURE and never throws; a null requestType raises inside the try and
	 * yields FAILURE.
	 */
	public static String addToQueue(Map ticketDetails, String requestType) {
        try {
            logger.log(Level.INFO, "IntegratedTicketHandler :::: addToQueue()");
            DCQueueData dcQueueData = new DCQueueData();
            // Only the help desk request type sets queueDataType; any other type leaves the field
            // at its default.
            if (requestType.equalsIgnoreCase(IntegratedTicketHandlerConstants.HELPDESK_REQUEST)) {
                dcQueueData.queueDataType = IntegratedTicketHandlerConstants.HELPDESK_REQUEST_QDATA;
            }
            dcQueueData.queueData = ticketDetails;
            dcQueueData.postTime = System.currentTimeMillis();
            // The clock is read again here, so the file name's timestamp can differ slightly from
            // postTime.
            dcQueueData.fileName = "integrated-ticket-handler-" + requestType + "-" + System.currentTimeMillis() + ".txt";
            DCQueueHandler.addToQueue(IntegratedTicketHandlerConstants.TICKETING_QUEUE, dcQueueData);
            logger.log(Level.INFO, "Request details added to integrated ticket queue successfully");
            return IntegratedTicketHandlerConstants.SUCCESS;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in adding ticket data to integrated ticket queue", ex);
            return IntegratedTicketHandlerConstants.FAILURE;
        }
    }
    
    public static void createTicket(Map ticketDetails, String requestType) {
        Properties ticketProperties = new Properties();
        // Properties rejects null keys or values, and this copy sits outside any try, so such a
        // map throws to the caller.
        ticketProperties.putAll(ticketDetails);
        for(HelpDeskRequestInterface ticketHandler: ticketHandlerClasses) {
            try {
                String status = ticketHandler.addRequest(ticketProperties, requestType, false, false);
                logger.log(Level.INFO, "Creating ticket for handler - {0}, Request Type - {1} ::: Response - {2}", new Object[] {ticketHandler, requestType, status});
            } catch(Exception ex) {
                logger.log(Level.SEVERE, "Exception in creating ticket for handler - " + ticketHandler, ex);
            }
        }
    }

}
