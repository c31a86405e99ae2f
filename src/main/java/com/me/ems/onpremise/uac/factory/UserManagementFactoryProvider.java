/*
 * Resolves the UserManagementService by handing ImplementationFactory the class names of the
 * standalone, probe and summary server implementations.
 */
package com.me.ems.onpremise.uac.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class UserManagementFactoryProvider {

    static final String USER_MANAGEMENT_STANDALONE = "com.me.ems.onpremise.uac.api.v1.service.UserManagementServiceImpl";

    static final String USER_MANAGEMENT_SUMMARY = "com.me.ems.onpremise.uac.summaryserver.summary.api.v1.service.SSUserManagementServiceImpl";

    static final String USER_MANAGEMENT_PROBE = "com.me.ems.onpremise.uac.summaryserver.probe.api.v1.service.PSUserManagementServiceImpl";

    public static UserManagementService getUserManagementServiceObject(){
        // The arguments go in the order standalone, probe, summary. The returned object is cast,
        // so the chosen class must implement UserManagementService.
        return (UserManagementService) ImplementationFactory.getImplementationClass(USER_MANAGEMENT_STANDALONE,
                USER_MANAGEMENT_PROBE, USER_MANAGEMENT_SUMMARY);
    }
}
