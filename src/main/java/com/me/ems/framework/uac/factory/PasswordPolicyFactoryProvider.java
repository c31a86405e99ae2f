/*
 * Supplies the PasswordPolicyService implementation by passing three fully qualified class names
 * to ImplementationFactory and casting the object it returns. The class cannot be instantiated;
 * callers use only the static getter.
 */
package com.me.ems.framework.uac.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class PasswordPolicyFactoryProvider {

   static final String PASSWORD_POLICY_SERVICE_STANDALONE = "com.me.ems.framework.uac.api.v1.service.PasswordPolicyServiceImpl";
   static final String PASSWORD_POLICY_SERVICE_SUMMARY = "com.me.ems.framework.uac.api.v1.service.summaryserver.summary.SSPasswordPolicyServiceImpl";
   static final String PASSWORD_POLICY_SERVICE_PROBE = "com.me.ems.framework.uac.api.v1.service.summaryserver.probe.PSPasswordPolicyServiceImpl";

   private PasswordPolicyFactoryProvider() {
   }

   public static PasswordPolicyService getPasswordPolicyServiceObject() {

      // Argument order is standalone, probe, summary, not the declaration order of the constants.
      return (PasswordPolicyService) ImplementationFactory.getImplementationClass(PASSWORD_POLICY_SERVICE_STANDALONE, PASSWORD_POLICY_SERVICE_PROBE,
            PASSWORD_POLICY_SERVICE_SUMMARY);

   }
}
