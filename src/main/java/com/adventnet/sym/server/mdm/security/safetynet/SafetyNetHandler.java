package com.adventnet.sym.server.mdm.security.safetynet;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.server.enrollment.deprovision.DeprovisionRequest;

import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The actions on devices that fail the device integrity checks (SafetyNet, Play Integrity).
 */
public class SafetyNetHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /**
     * Wipes the device that failed a check, as the compliance rules ask: the device is
     * deprovisioned with the wipe type (2 a complete wipe, any other a corporate wipe) and the
     * remarks key of the failed check, started by the server (no user) with no wipe reason (0).
     * The reason text is logged.
     */
    public void handlePostResponseWipe(Long resourceId, int wipeType, String remarks, String reason) {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
        LOGGER.log(Level.INFO, "Wiping device {0} (type {1}): {2}", new Object[]{resourceId, wipeType, reason});
        DeprovisionRequest request = new DeprovisionRequest(customerId, null, null, wipeType, 0, remarks, Collections.singletonList(resourceId));
        ManagedDeviceHandler.getInstance().deprovisionDevice(request);
    }
}
