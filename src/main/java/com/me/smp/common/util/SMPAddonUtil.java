package com.me.smp.common.util;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.som.core.DcMetaDataObject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Work the security add-on's changes leave for the distribution servers.
 */
public class SMPAddonUtil {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");

    /**
     * Stamps DSInfoChanged with the current time in the customer's master meta data and regenerates its
     * meta data, so the customer's distribution servers fetch the changed add-on files. False (logged)
     * when that fails.
     */
    public boolean updatedDSMetaDataFiles(Long customerId) {
        try {
            String changedTime = String.valueOf(System.currentTimeMillis());
            DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParam("DSInfoChanged", changedTime, customerId);
            DCMetaDataUtil.getInstance().generateMetaData(new DcMetaDataObject(customerId, new String[]{"DSInfoChanged"}, "SECURITY"));
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot update the DS meta data of customer " + customerId, ex);
            return false;
        }
    }

    /**
     * The same for each customer; true when every one succeeded.
     */
    public boolean updatedDSMetaDataFiles(List<Long> customerIds) {
        boolean updated = true;
        for (Long customerId : customerIds) {
            updated &= updatedDSMetaDataFiles(customerId);
        }
        return updated;
    }
}
