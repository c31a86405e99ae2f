package com.me.devicemanagement.onpremise.server.license.handler;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.license.SchedulerProductMappingProcesser;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The on-premise server's product: its code (productcode of the product's settings) and what is
 * redone when the installed licence moves the server to another product. The code the schedules
 * were last set for is kept in the SyM parameter LAST_PRODUCT_CODE.
 */
public class CommonOnpremiseServicehandler {

    private static final Logger LOGGER = Logger.getLogger("LicenseLogger");
    private static final String LAST_PRODUCT_CODE = "LAST_PRODUCT_CODE";
    private static CommonOnpremiseServicehandler instance = null;

    public static synchronized CommonOnpremiseServicehandler getInstance() {
        if (instance == null) {
            instance = new CommonOnpremiseServicehandler();
        }
        return instance;
    }

    public String getCurrentProductCode() {
        return ProductUrlLoader.getInstance().getValue("productcode");
    }

    /** When the product changed since the schedules were last set, they are set again for the product now in use. */
    public void migrationHandling() throws Exception {
        String current = getCurrentProductCode();
        String previous = SyMUtil.getSyMParameter(LAST_PRODUCT_CODE);
        if (previous != null && current != null && !previous.equalsIgnoreCase(current)) {
            LOGGER.log(Level.INFO, "Product changed from {0} to {1}; resetting the schedules", new Object[]{previous, current});
            SchedulerProductMappingProcesser.getInstance(true).resetAllSchedules(true, previous);
        }
        if (current != null) {
            SyMUtil.updateSyMParameter(LAST_PRODUCT_CODE, current);
        }
    }
}
