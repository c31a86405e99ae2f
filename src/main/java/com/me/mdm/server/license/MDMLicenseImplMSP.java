package com.me.mdm.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MDM licence of a managed-service-provider setup, where the mobile devices of the licence are
 * allocated to customers (DeviceLimitToCustomerMapping).
 */
public class MDMLicenseImplMSP extends MDMLicenseImpl {

    /** Devices allocated to the customers the criteria select. */
    public int getTotalDeviceAllocated(Criteria criteria) throws Exception {
        DataObject dataObject = DataAccess.get("DeviceLimitToCustomerMapping", criteria);
        int total = 0;
        Iterator rows = dataObject.getRows("DeviceLimitToCustomerMapping");
        while (rows.hasNext()) {
            Object devices = ((Row) rows.next()).get("NO_OF_DEVICES");
            if (devices != null) {
                total += ((Number) devices).intValue();
            }
        }
        return total;
    }

    /**
     * The mobile devices the customers take from the licence: a customer's allocation, or its managed
     * devices where it has no allocation.
     */
    public int getTotalDeviceAllocatedOrManaged() {
        return getTotalDevicesAllocatedExcludingCustomer(null);
    }

    /** As getTotalDeviceAllocatedOrManaged, leaving out the customer given (none when null). */
    public int getTotalDevicesAllocatedExcludingCustomer(Long excludedCustomerId) {
        int total = 0;
        try {
            for (Long customerId : CustomerInfoUtil.getInstance().getCustomerIdsFromDB()) {
                if (customerId.equals(excludedCustomerId)) {
                    continue;
                }
                int allocated = getTotalDeviceAllocated(new Criteria(Column.getColumn("DeviceLimitToCustomerMapping", "CUSTOMER_ID"), customerId, 0));
                total += allocated > 0 ? allocated : ManagedDeviceHandler.getInstance().getManagedDeviceCountForCustomer(customerId);
            }
        } catch (Exception ex) {
            Logger.getLogger("MDMLogger").log(Level.SEVERE, "Unable to count the mobile devices allocated to the customers", ex);
        }
        return total;
    }

    /**
     * Whether the licence of the whole setup is used up: the managed devices of all customers fill
     * the licence's mobile devices (the customer's own allocation is checked by the MSP alerts).
     */
    public boolean isMobileDeviceLicenseReached(Long customerId) {
        return MDMEnrollmentUtil.isLicenseLimitReached(customerId);
    }
}
