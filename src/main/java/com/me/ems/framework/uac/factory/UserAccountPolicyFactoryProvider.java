/*
 * Supplies the UserAccountPolicyService implementation by passing three fully qualified class
 * names to ImplementationFactory and casting the object it returns. The private constructor leaves
 * the static getter as the only entry point.
 */
package com.me.ems.framework.uac.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class  UserAccountPolicyFactoryProvider {

  static final String USERACCPOLICY_SERVICE_STANDALONE = "com.me.ems.framework.uac.api.v1.service.UserAccountPolicyServiceImpl";
   static final String USERACCPOLICY_SERVICE_SUMMARY = "com.me.ems.framework.uac.api.v1.service.summaryserver.summary.SSUserAccountPolicyServiceImpl";
   static final String USERACCPOLICY_SERVICE_PROBE = "com.me.ems.framework.uac.api.v1.service.summaryserver.probe.PSUserAccountPolicyServiceImpl";

   private UserAccountPolicyFactoryProvider() {
   }

   public static UserAccountPolicyService getUserAccountPolicyServiceObject() {

      // The order passed is standalone, probe, summary, which differs from the order the constants
      // are declared in.
      return (UserAccountPolicyService) ImplementationFactory.getImplementationClass(USERACCPOLICY_SERVICE_STANDALONE, USERACCPOLICY_SERVICE_PROBE,
            USERACCPOLICY_SERVICE_SUMMARY);

   }
}
