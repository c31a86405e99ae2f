package com.me.mdm.server.license;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;

import java.util.Iterator;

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
     * Whether the licence of the whole setup is used up: the managed devices of all customers fill
     * the licence's mobile devices (the customer's own allocation is checked by the MSP alerts).
     */
    public boolean isMobileDeviceLicenseReached(Long customerId) {
        return MDMEnrollmentUtil.isLicenseLimitReached(customerId);
    }
}
