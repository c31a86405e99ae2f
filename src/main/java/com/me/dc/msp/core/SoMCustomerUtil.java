package com.me.dc.msp.core;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scope-of-management layer of the customer utilities: the framework's customer checks
 * (com.me.ems.framework.common.core.CustomerUtil), under which the DC CustomerUtil adds its own.
 */
public class SoMCustomerUtil extends com.me.ems.framework.common.core.CustomerUtil {

    private static final Logger LOGGER = Logger.getLogger("MSPLogger");

    /** Managed computers (MANAGED_STATUS 61) per customer id; customers without any are left out. */
    public Map<Long, Integer> getManagedComputerCount() {
        Map<Long, Integer> computerCount = new HashMap<Long, Integer>();
        for (Map.Entry<Long, Long> entry : CustomerInfoUtil.getInstance().getManagedComputersCount().entrySet()) {
            computerCount.put(entry.getKey(), entry.getValue().intValue());
        }
        return computerCount;
    }

    /** Managed computers of the customer. */
    public int getManagedComputerCount(final Long customerID) {
        return CustomerInfoUtil.getInstance().getManagedComputersCount(customerID, null);
    }

    /** Managed computers of all customers together. */
    public int getAllManagedComputerCount() {
        return getManagedComputerCount().values().stream().mapToInt(Integer::intValue).sum();
    }

    /** True when the customer shows its own logo (CustomerInfo.IS_CUSTOM_LOGO_ENABLE) instead of the product's. */
    public boolean isCustomerLogoRebranded(final Long customerID) {
        try {
            return Boolean.TRUE.equals(DBUtil.getValueFromDB("CustomerInfo", "CUSTOMER_ID", customerID, "IS_CUSTOM_LOGO_ENABLE"));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Custom logo setting of customer " + customerID + " not read", ex);
            return false;
        }
    }
}
