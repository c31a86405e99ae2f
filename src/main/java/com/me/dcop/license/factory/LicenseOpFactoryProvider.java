/*
 * Supplies the LicenseOpService implementation for the current deployment by passing three fully
 * qualified class names (standalone, probe and summary server) to ImplementationFactory. The
 * factory picks one of them, and the result is cast to LicenseOpService.
 */
package com.me.dcop.license.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class LicenseOpFactoryProvider {

    /**
     * The private constructor blocks instances, since the class only has static members.
     */
    private LicenseOpFactoryProvider() {

    }
    private static final String LICENSE_OP_SERVICE_STANDALONE = "com.me.dcop.license.api.v1.service.LicenseOpServiceImpl";
    private static final String LICENSE_OP_SERVICE_PROBE = "com.me.dcop.license.summaryserver.probe.api.v1.service.PSLicenseOpServiceImpl";
    private static final String LICENSE_OP_SERVICE_SUMMARY = "com.me.dcop.license.summaryserver.summary.api.v1.service.SSLicenseOpServiceImpl";

    public static LicenseOpService getLicenseOpServiceObject(){

        return (LicenseOpService) ImplementationFactory.getImplementationClass(
                LICENSE_OP_SERVICE_STANDALONE,
                LICENSE_OP_SERVICE_PROBE,
                LICENSE_OP_SERVICE_SUMMARY
        );

    }

}
