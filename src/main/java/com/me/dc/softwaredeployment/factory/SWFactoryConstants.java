/*
 * Fully qualified class names of the summary-server and standalone auto-update policy services,
 * which SWFactoryProvider passes as strings to ImplementationFactory.
 */
package com.me.dc.softwaredeployment.factory;

public class SWFactoryConstants {
    public static final String AUTO_UPDATE_POLICY_SUMMARY_SERVICE = "com.me.dc.softwaredeployment.summaryserver.summary.api.v1.service.SSAutoUpdatePolicyService";
    public static final String AUTO_UPDATE_POLICY_STANDALONE_SERVICE = "com.me.dc.softwaredeployment.api.v1.service.AutoUpdatePolicyService";
}
