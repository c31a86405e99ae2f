package com.me.integration.common.listeners;

import com.me.integration.common.model.UEMSIntegrationEvent;

/**
 * This interface contains 3 methods (Events) which need to be implemented, in any one of the Application Modules.
 * <p> The implementing class has to be registered in the {@link IntegrationEventListenerHandler} to get its methods invoked </p>
 *
 */
public interface UEMSIntegrationEventListener {

    /**
     * This method will be called once an application has been integrated (OAuth or Basic Auth)
     * <p>Upon calling of the method, you can have your business logic as needed</p>
     * @param uemsIntegEvent
     */
    void applicationIntegrated(UEMSIntegrationEvent uemsIntegEvent);

    /**
     * This method will be called upon the change of an Integration Feature.
     * @param uemsIntegEvent
     */
    void integrationFeatureUpdated(UEMSIntegrationEvent uemsIntegEvent);

    /**
     * This method will be called when the Integration is successfully deleted. (Say ServiceNow configurations for now)
     * @param uemsIntegEvent
     */
    void integrationDeleted(UEMSIntegrationEvent uemsIntegEvent);

}
