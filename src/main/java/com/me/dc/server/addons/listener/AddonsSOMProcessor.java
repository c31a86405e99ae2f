/*
 * Consumes queued add-on SoM entries and recomputes add-on component status from their JSON
 * customer and resource payload. Type 1 entries regenerate status with the flag false and may then
 * reveal the limited-license message. Type 2 entries regenerate status with the flag true, and any
 * other type does nothing.
 */
package com.me.dc.server.addons.listener;

import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AddonsSOMProcessor extends DCQueueDataProcessor {
    @Override
    public void processData(DCQueueData qData) {
        try {
            int dataType = qData.queueDataType;
            // The inherited logger may be unset, so it is created on first use, before any
            // logging.
            if (logger == null) {
                logger = Logger.getLogger(DCQueueDataProcessor.class.getName());
            }

            logger.log(Level.INFO, "AddonsSOMProcessor: {0},{1}", new Object[]{dataType, qData.queueData});

            switch (dataType) {
                case 1: {
                    // The payload is cast to a String and parsed as JSON; a cast or parse failure
                    // is caught below and only logged.
                    JSONObject jsonObject = new JSONObject((String) qData.queueData);
                    AddOnHandler.getInstance().regenerateComponentStatus(jsonObject, false);
                    computerAdded();
                    break;
                }
                case 2: {
                    JSONObject jsonObject = new JSONObject((String) qData.queueData);
                    AddOnHandler.getInstance().regenerateComponentStatus(jsonObject, true);
                    break;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "AddonsSOMProcessor processData Exception", ex);
        }
    }

    /**
     * Unhides the limited-license message when the feature flag is on and licensed seats exceed
     * used seats. For example, 10 licensed seats against 6 installed computers plus 2 servers
     * reveals it. Failures are logged and rethrown, so processData logs them a second time.
     */
    private void computerAdded() throws Exception {
        try {
            if (SecurityAddOnFlags.getInstance().isLimitedComputerFeatureEnabled()) {
                SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
                logger.log(Level.INFO, "Som level notification enabled");
                if (securityAddonHandler.getLicensedResourceCountForAddon() > securityAddonHandler.getAddOnInstalledComputersCount() + securityAddonHandler.getManagedServersCount()) {
                    MessageProvider.getInstance().unhideMessage("SECURITY_ADDON_LIMITED_LICENSE_PURCHASED");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "AddonsSOMProcessor computerAdded Exception", ex);
            throw ex;
        }
    }
}
