package com.adventnet.sym.server.mdm.task;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.core.security.MDMBaseSecurityUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Computes the checksums of the files the server hands to devices: the content management files
 * and the app files of each customer (MDMBaseSecurityUtil).
 */
public class FileCheckSumCalculationTask {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /** For every customer. */
    public void executeTask() {
        try {
            executeTask(Arrays.asList(CustomerInfoUtil.getInstance().getCustomerIdsFromDB()));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot list the customers to compute the file checksums of", ex);
        }
    }

    /** For these customers; a failure for one customer does not stop the others. */
    public void executeTask(List<Long> customerIds) {
        MDMBaseSecurityUtil securityUtil = MDMBaseSecurityUtil.getInstance();
        for (Long customerId : customerIds) {
            try {
                securityUtil.calculateCmFileChecksum(customerId);
                securityUtil.calculateCheckSumForApps(customerId);
                LOGGER.log(Level.INFO, "File checksums computed for customer {0}", customerId);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while computing the file checksums of customer " + customerId, ex);
            }
        }
    }
}
