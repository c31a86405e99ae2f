/*
 * Relays computer lifecycle events from the SoM handler to the endpoint intelligence API, but only
 * while that add-on is enabled. The added, deleted, managed and not-managed handlers share one
 * shape. Each checks the add-on flag, collects every event's resourceID into a list used only for
 * the INFO log, then passes the unchanged event array to the matching API call. Any exception is
 * logged as a warning and swallowed, so it never reaches the caller; this includes the one a null
 * array causes when the add-on is enabled. Duplicate and agent-status events go straight to the
 * base class.
 */
package com.me.intelligence.core.listener;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.admin.SoMEvent;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EISoMListener extends AbstractSoMListenerImpl
{

	/**
	 * Two loggers: normal flow goes to the server log, and caught exceptions go to the exception
	 * log.
	 */
	private static final Logger EA_LOGGER = Logger
			.getLogger("EAServerLogger");
	
	private static final Logger EXCEPTION_LOGGER = Logger
			.getLogger("EAExceptionLogger");

	public void computersAdded(SoMEvent[] somEvents) {
		try {
			if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled()) {
				// The IDs are gathered only for the log message, while the API below receives the
				// full events. An empty array logs [] and still calls the API.
				ArrayList<Long> computer = new ArrayList();
				for (int i = 0; i < somEvents.length; i++) {
					computer.add(somEvents[i].resourceID);
				}
				EA_LOGGER.log(Level.INFO, "Computers to be added in EI are: {0}", new Object[]{computer});
				DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().addComputers(somEvents);
			}
		} catch (Exception exception) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while processing computers addition: ", exception);
		}
	}

	public void computersDeleted(SoMEvent[] somEvents) {
		try {
			if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled()) {
				ArrayList<Long> computer = new ArrayList();
				for (int i = 0; i < somEvents.length; i++) {
					computer.add(somEvents[i].resourceID);
				}
				EA_LOGGER.log(Level.INFO, "Computers to be deleted from EI are: {0}", new Object[]{computer});
				DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().removeComputers(somEvents);
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while processing computers deletion: ", e);
		}
	}
	
	/**
	 * Not forwarded to the add-on; the behaviour is whatever the base class does.
	 */
	@Override
	public void computerDuplicated(SoMEvent[] somEvents) {
		super.computerDuplicated(somEvents);
	}

	@Override
	public void computersAgentStatusChanged(SoMEvent[] somEvents) {
		super.computersAgentStatusChanged(somEvents);
	}

	public void computersManaged(SoMEvent[] somEvents) {
		try {
			if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled()) {
				ArrayList<Long> computer = new ArrayList();
				for (int i = 0; i < somEvents.length; i++) {
					computer.add(somEvents[i].resourceID);
				}
				EA_LOGGER.log(Level.INFO, "Computers to be managed from EI are: {0}", new Object[]{computer});
				DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().manageComputers(somEvents);
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while processing computers to managed state: ", e);
		}
	}

	public void computersNotManaged(SoMEvent[] somEvents) {
		try {
			if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled()) {
				ArrayList<Long> computer = new ArrayList();
				for (int i = 0; i < somEvents.length; i++) {
					computer.add(somEvents[i].resourceID);
				}
				EA_LOGGER.log(Level.INFO, "Computers to be changed to unmanaged state from EI are: {0}", new Object[]{computer});
				DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().unManageComputers(somEvents);
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while processing computers to unmanaged state: ", e);
		}
	}

}
