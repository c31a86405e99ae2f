/*
 * License listener for the configuration module whose only action when the license changes is
 * writing one INFO message to the ConfigLogger logger.
 */
package com.me.dc.configuration.listener;

import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigLicenseListenerImpl implements LicenseListener
{
    private static final Logger LOGGER = Logger.getLogger("ConfigLogger");
    @Override
    public void licenseChanged(LicenseEvent licenseEvent) {
        LOGGER.log(Level.INFO, "Objects of Config Factory Provider were reset");
	}
	
}
