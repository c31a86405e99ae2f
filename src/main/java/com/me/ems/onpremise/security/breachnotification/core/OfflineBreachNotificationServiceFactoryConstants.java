/*
 * Holds the fully qualified class names of the DC and SS OfflineBreachNotificationService
 * implementations, which OfflineBreachNotificationServiceFactoryProvider passes to
 * ImplementationFactory.
 */
package com.me.ems.onpremise.security.breachnotification.core;

public class OfflineBreachNotificationServiceFactoryConstants {
    
    public static final String DC_OFFLINE_BREACH_NOTIFICATION_SERVICE = "com.me.ems.onpremise.security.breachnotification.core.api.v1.service.OfflineBreachNotificationServiceImpl";
    public static final String SS_OFFLINE_BREACH_NOTIFICATION_SERVICE = "com.me.ems.onpremise.security.breachnotification.summaryserver.core.api.v1.service.SSOfflineBreachNotificationServiceImpl";
}
