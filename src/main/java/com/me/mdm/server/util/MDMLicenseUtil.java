/*
 * Settles a licence shortfall. It first checks that the devices chosen to keep fit the licensed
 * mobile device count. It then lists the customer's managed devices and passes every one not
 * chosen to ManagedDeviceHandler for status 6, awaiting licence.
 */
package com.me.mdm.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.enrollment.api.model.LicenseResolveModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves a mobile licence shortfall.
 */
public class MDMLicenseUtil {

    /** ManagedDevice.MANAGED_STATUS of a device that waits for a licence. */
    public static final int AWAITING_FOR_LICENSE = 6;

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /**
     * Keeps the chosen devices managed and moves every other managed device of the customer to
     * awaiting-for-licence. The chosen devices must fit in the licence; without a readable licence
     * nothing is changed (COM0015).
     */
    public void moveRemainingDevicesToWaitingForLicenseStatus(LicenseResolveModel model) throws Exception {
        // A null id list means no device is kept, so every managed device in scope is moved.
        List<Long> kept = model.getDeviceIds() == null ? new ArrayList<Long>() : model.getDeviceIds();
        String licensed;
        try {
            licensed = LicenseProvider.getInstance().getNoOfMobileDevicesManaged();
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "mobile device count of the licence cannot be read", e);
            licensed = null;
        }
        // With a licence of 25, choosing 26 devices throws. "unlimited" in any case skips the
        // count. A count that is no number makes parseInt throw NumberFormatException instead of
        // COM0015.
        if (licensed == null || (!licensed.equalsIgnoreCase("unlimited") && kept.size() > Integer.parseInt(licensed.trim()))) {
            throw new APIHTTPException("COM0015", new Object[]{"More devices chosen than the licence allows"});
        }
        Criteria criteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), ManagedDeviceHandler.MANAGED, 0);
        // Without a customer id, the criteria spans the managed devices of every customer.
        if (model.getCustomerId() != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), model.getCustomerId(), 0));
        }
        List<Long> remaining = new ArrayList<Long>();
        for (Map device : ManagedDeviceHandler.getInstance().getManagedDeviceList(criteria)) {
            Long resourceId = (Long) device.get("RESOURCE_ID");
            // contains scans the kept list for each device, so the work grows with the kept count
            // times the managed count.
            if (!kept.contains(resourceId)) {
                remaining.add(resourceId);
            }
        }
        LOGGER.log(Level.INFO, "moving {0} devices to awaiting for license", remaining.size());
        ManagedDeviceHandler.getInstance().updateManagedDeviceStatus(remaining, AWAITING_FOR_LICENSE);
    }
}
