package com.me.integration.common.listeners;

import com.me.integration.common.logger.UEMSIntegLoggerConstants;
import com.me.integration.common.logger.UEMSIntegrationLoggerUtil;
import com.me.integration.common.model.UEMSIntegrationEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class IntegrationEventListenerHandler {

    /**
     * A HashSet ignores a listener equal to one already held, and iterates in no registration
     * order.
     */
    private final Set<UEMSIntegrationEventListener> eventListenerImpls = new HashSet<>();

    private static IntegrationEventListenerHandler integrationEventListenerHandler = null;

    private static final UEMSIntegrationLoggerUtil sdpLogger = UEMSIntegrationLoggerUtil.getSDPLogger(UEMSIntegLoggerConstants.INTEGRATION_EVENT_LISTENER);

    private IntegrationEventListenerHandler() {
    }

    /**
     * Lazily creates the one shared instance on first call; the constructor is private.
     */
    public static IntegrationEventListenerHandler getInstance() {
        if (integrationEventListenerHandler == null) {
            integrationEventListenerHandler = new IntegrationEventListenerHandler();
        }
        return integrationEventListenerHandler;
    }

    /**
     * This method used to register the implementation listeners.
     * <p>This API is used to register the classes which implements the {@link UEMSIntegrationEventListener} interface to the queue ( cannot add same listener object multiple times ) <br>
     * The object is added to the listener queue ( set here )</p>
     * @param consumerObj
     */
    public void registerIntegrationListenerImpl(UEMSIntegrationEventListener consumerObj) {
        try {
            eventListenerImpls.add(consumerObj); //XXX: can't add same listener object more than once
            sdpLogger.log(Level.INFO, "Subscriber Registered. All subscribers - {0}", consumerObj.getClass().getName());
        } catch (Exception e) {
            sdpLogger.log(Level.SEVERE, "Exception when registering the subscriber - {0}, with error - {1}. All registered consumers - {2}", new Object[] {consumerObj.getClass().getName(), e.getMessage(), eventListenerImpls});
        }

    }

    /**
     * Once you enable or disable the Integration Feature (ServiceNow(Change or Incident), you have to invoke this method from your class
     * @param uemsIntegEvent
     */
    public void invokeIntegrationFeatureUpdateListeners(UEMSIntegrationEvent uemsIntegEvent) {
        sdpLogger.log(Level.INFO, "Invoking Integration Features Updated Event Listeners");
        // Listeners run synchronously on the caller's thread; if one throws, the rest in the set
        // are skipped and the exception reaches the caller.
        for (UEMSIntegrationEventListener integrationEventListener : eventListenerImpls) {
            integrationEventListener.integrationFeatureUpdated(uemsIntegEvent);
        }
    }

    /**
     * Once you are done with the OAuth, or Basic Auth Integration, you have to invoke this method from your class
     * @param uemsIntegEvent
     */
    public void invokeAppIntegratedListeners(UEMSIntegrationEvent uemsIntegEvent) {
        sdpLogger.log(Level.INFO, "Invoking Application Integrated Event Listeners");

        // Same rule as above: an exception from one listener stops the loop.
        for (UEMSIntegrationEventListener integrationEventListener : eventListenerImpls) {
            integrationEventListener.applicationIntegrated(uemsIntegEvent);
        }
    }

    /**
     * Once you are successfully done with deleting the Integration (ServiceNow configurations), you have to invoke this method from your class
     * @param uemsIntegEvent
     */
    public void invokeIntegrationDeletedListeners(UEMSIntegrationEvent uemsIntegEvent) {
        sdpLogger.log(Level.INFO, "Invoking Integration Deleted Event Listeners");
        // Same rule as above: an exception from one listener stops the loop.
        for (UEMSIntegrationEventListener integrationEventListener : eventListenerImpls) {
            integrationEventListener.integrationDeleted(uemsIntegEvent);
        }

    }

}
