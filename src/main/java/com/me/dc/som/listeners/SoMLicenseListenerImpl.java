/*
 * Reacts to a licence change by working out the state of two messages through MessageProvider. It
 * reads the licence state from DCLicenseAPI and the number of waiting computers from SoMUtil. The
 * event itself is never read, and every value is fetched again on each call, so the outcome does
 * not depend on which change fired it.
 */
package com.me.dc.som.listeners;

import com.adventnet.sym.server.admin.SoMUtil;
import com.me.devicemanagement.framework.server.license.DCLicenseAPI;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Brings the scope-of-management licence messages in line with a new licence: LICENSE_EXCEEDED
 * while the managed computers exceed it, LICENSE_AVAILABLE while it has room left and computers
 * from the service desk integration wait to be managed.
 */
public class SoMLicenseListenerImpl implements LicenseListener {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    @Override
    public void licenseChanged(LicenseEvent licenseEvent) {
        try {
            DCLicenseAPI licenseAPI = LicenseProvider.getInstance().getDCLicenseAPI();
            MessageProvider messageProvider = MessageProvider.getInstance();
            // Only this check drives LICENSE_EXCEEDED, so the message is shown or hidden again on
            // every licence change.
            if (licenseAPI.isDCLicenseLimitExceed()) {
                messageProvider.unhideMessage("LICENSE_EXCEEDED");
            } else {
                messageProvider.hideMessage("LICENSE_EXCEEDED");
            }
            // Computers and servers are counted separately and summed, and the server property
            // flag is passed to the computer count.
            int sdpComputers = SoMUtil.getInstance().getSDPComputersCount(licenseAPI.isServerPropertyPresent()) + SoMUtil.getInstance().getSDPServersCount();
            // Both conditions must hold: for example, 0 computers plus 0 servers hides
            // LICENSE_AVAILABLE even when the licence has room left.
            if (!licenseAPI.isDCLicenseLimitReached() && sdpComputers > 0) {
                messageProvider.unhideMessage("LICENSE_AVAILABLE");
            } else {
                messageProvider.hideMessage("LICENSE_AVAILABLE");
            }
        } catch (Exception ex) {
            // The failure is logged and not rethrown, so the licence change goes on, and a message
            // updated before the failure keeps its new state.
            LOGGER.log(Level.SEVERE, "Exception while updating the licence messages after a licence change", ex);
        }
    }
}
