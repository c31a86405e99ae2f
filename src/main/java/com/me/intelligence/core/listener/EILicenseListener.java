/*
 * Forwards every license change event to the Endpoint Intelligence API without checking whether
 * the add-on is enabled, and logs any exception at WARNING instead of letting it reach the caller.
 */
package com.me.intelligence.core.listener;

import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;
import com.me.intelligence.core.constants.EIDCConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EILicenseListener implements LicenseListener
{
    private static final Logger EA_LOGGER = Logger.getLogger(EIDCConstants.EA_LOGGER);
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger(EIDCConstants.EA_EXCEPTION_LOGGER);

    @Override
    public void licenseChanged(LicenseEvent licenseEvent)
    {
        try
        {
            // There is no enabled check here, so the API receives the event even while the add-on
            // is off.
            DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().licenseChanged(licenseEvent);
        }
        catch (Exception e)
        {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while handling license change event: ", e);
        }
    }
}
