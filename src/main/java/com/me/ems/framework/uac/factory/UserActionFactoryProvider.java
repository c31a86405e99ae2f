/*
 * Supplies the UserActionService implementation through ImplementationFactory and casts the object
 * it returns. Unlike the other providers, its summary and probe class names sit under an onpremise
 * package.
 */
package com.me.ems.framework.uac.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class UserActionFactoryProvider {

   static final String USER_ACTION_SERVICE_STANDALONE = "com.me.ems.framework.uac.api.v1.service.UserActionServiceImpl";
   static final String USER_ACTION_SERVICE_SUMMARY = "com.me.ems.onpremise.uac.api.v1.service.summaryserver.summary.SSUserActionServiceImpl";
   static final String USER_ACTION_SERVICE_PROBE = "com.me.ems.onpremise.uac.api.v1.service.summaryserver.probe.PSUserActionServiceImpl";

   private UserActionFactoryProvider() {
   }

   public static UserActionService getUserActionServiceObject() {

      // Five names are passed here rather than three, with the standalone class repeated in the
      // first, fourth and fifth positions.
      return (UserActionService) ImplementationFactory.getImplementationClass(USER_ACTION_SERVICE_STANDALONE, USER_ACTION_SERVICE_PROBE,
            USER_ACTION_SERVICE_SUMMARY, USER_ACTION_SERVICE_STANDALONE, USER_ACTION_SERVICE_STANDALONE);

   }
}
