/*
 * Supplies the NotificationPolicyService implementation by handing three fully qualified class
 * names to ImplementationFactory and casting the object it returns. The private constructor leaves
 * the static getter as the only entry point.
 */
package com.me.ems.framework.uac.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class NotificationPolicyFactoryProvider {

   static final String NOTIFICATION_POLICY_SERVICE_STANDALONE = "com.me.ems.framework.uac.api.v1.service.NotificationPolicyServiceImpl";
   static final String NOTIFICATION_POLICY_SERVICE_SUMMARY = "com.me.ems.framework.uac.api.v1.service.summaryserver.summary.SSNotificationPolicyServiceImpl";
   static final String NOTIFICATION_POLICY_SERVICE_PROBE = "com.me.ems.framework.uac.api.v1.service.summaryserver.probe.PSNotificationPolicyServiceImpl";

   private NotificationPolicyFactoryProvider() {
   }

   public static NotificationPolicyService getNotificationPolicyServiceObject() {

      // The names go in as standalone, probe, summary, which differs from the order the constants
      // are declared in.
      return (NotificationPolicyService) ImplementationFactory.getImplementationClass(NOTIFICATION_POLICY_SERVICE_STANDALONE, NOTIFICATION_POLICY_SERVICE_PROBE,
            NOTIFICATION_POLICY_SERVICE_SUMMARY);

   }
}
