/*
 * Gets an OfflineBreachNotificationService from ImplementationFactory by class name and casts it
 * to the interface. The DC implementation name fills the first two arguments and the SS name the
 * third. The factory decides which class is instantiated.
 */
package com.me.ems.onpremise.security.breachnotification.core;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class OfflineBreachNotificationServiceFactoryProvider {
    
    public static OfflineBreachNotificationService getOfflineBreachNotificationService() {
        return (OfflineBreachNotificationService) ImplementationFactory.getImplementationClass(
                OfflineBreachNotificationServiceFactoryConstants.DC_OFFLINE_BREACH_NOTIFICATION_SERVICE,
                OfflineBreachNotificationServiceFactoryConstants.DC_OFFLINE_BREACH_NOTIFICATION_SERVICE,
                OfflineBreachNotificationServiceFactoryConstants.SS_OFFLINE_BREACH_NOTIFICATION_SERVICE);
    }
}
