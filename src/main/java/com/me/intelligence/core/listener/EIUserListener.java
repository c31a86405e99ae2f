/*
 * Forwards user and scope changes from the user listener framework to the endpoint intelligence
 * API, with one API call per event type and the event object passed through unchanged. Each
 * handler first checks that the add-on is enabled, so nothing is sent while it is off. Exceptions
 * from either the check or the forwarded call are logged as warnings and not rethrown. A failure
 * here therefore does not propagate back to the code that fired the event.
 */
package com.me.intelligence.core.listener;

import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.ScopeEvent;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.authentication.UserListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EIUserListener implements UserListener {

	private static final Logger EA_LOGGER = Logger
	.getLogger("EAServerLogger");
	
	private static final Logger EXCEPTION_LOGGER = Logger
	.getLogger("EAExceptionLogger");
	
	
	@Override
	public void userAdded(UserEvent userEvent) {				
		try {
			if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled()) {
				DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().userAdded(userEvent);
			}
		} catch (Exception exception) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while processing user added in EI: ", exception);
		}
	}

	@Override
	public void userDeleted(UserEvent userEvent) {
		try {
			if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled()) {
				DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().userDeleted(userEvent);
			}
		} catch (Exception exception) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while processing user deleted in EI: ", exception);
		}
	}

	@Override
	public void userModified(UserEvent userEvent) {		
		try {
			if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled()) {
				DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().userModified(userEvent);
			}
		} catch (Exception exception) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while processing user modified in EI: ", exception);
		}
	}

	/**
	 * Takes a ScopeEvent rather than a UserEvent, but it is forwarded the same way as the user
	 * events.
	 */
	@Override
	public void userManagedComputerChanged(ScopeEvent scopeEvent) {	
		try {
			if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled()) {
				DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().userManagedComputerChanged(scopeEvent);
			}
		} catch (Exception exception) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while processing user managed computer changed in EI: ", exception);
		}
	}

	/**
	 * Routed to a separate API method from userDeleted, so deleting an admin user does not trigger
	 * the userDeleted call in this class.
	 */
	@Override
	public void adminUserDeleted(UserEvent userEvent) {
		try {
			if (DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled()) {
				DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().adminUserDeleted(userEvent);
			}
		} catch (Exception exception) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception while processing admin user deleted in EI: ", exception);
		}
	}
}
