/*
 * Handles license changes. Only when the license is now Professional edition does it run
 * SWPackageHandler's professional-edition check on published packages, disable SSP updates in
 * auto-update policies and add event 608 with the SSP revoke message key as the system user. The
 * info log line is written on every change, whatever the edition.
 */
package com.me.dc.softwaredeployment.listener;

import com.adventnet.sym.server.swpackage.AutoUpdatePolicyHandler;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SDLicenceListenerImpl implements LicenseListener {
	private static Logger swLogger = Logger.getLogger("SWDeploymentLogger");
    @Override
    public void licenseChanged(final LicenseEvent licenseEvent) {
    	// A new handler is built for each event, even when the edition check means it goes unused.
    	SWPackageHandler obj = new SWPackageHandler();
        final Boolean isProfessionalEdition = LicenseProvider.getInstance().isProfessionalEdition();
        if (isProfessionalEdition) {
            obj.checkProfEditionAndDelPublishPkg();
            AutoUpdatePolicyHandler.getInstance().disableSSPUpdateInAutoUpdatePolicy();
            DCEventLogUtil.getInstance().addEvent(608, "DC-SYSTEM-USER", null, "dc.sd.ssp.revoke.msg", null, true);
        }
        swLogger.log(Level.INFO, "Objects of SDFactoryProvider were reset");        
    }
}
