/*
 * Returns scan settings for a numeric scan type. Only scan type 1 reads values from inventory
 * parameters through InvDBUtil. Every other type gets a fixed default.
 */
package server.com.me.galderel.server.util;

import com.adventnet.sym.server.factory.DCScanUtilAPI;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * This class defines the methods to get the common scan configuration details.
 */
public class DCScanUtilAPIImpl implements DCScanUtilAPI {

    @Override
    public boolean isQueueEventEnabled(final int scanType) {
        // This false value is returned for any scan type other than 1, and for type 1 when the
        // parameter is absent.
        final boolean fromSummary = false;
        if (scanType == 1) {
            final String isQueueEnabled = InvDBUtil.getInvParameter("inv.queue.enabled");
            // If the stored text fails SyMUtil.isStringValid, control falls through and returns
            // false.
            if (SyMUtil.isStringValid(isQueueEnabled)) {
                // Boolean.parseBoolean returns true only for "true", ignoring case, so text such
                // as "yes" or "1" gives false.
                final boolean status = Boolean.parseBoolean(isQueueEnabled);
                return status;
            }
        }
        return fromSummary;
    }

    @Override
    public long getQueueTimeout(final int scanType) {
        // Non-inventory types get 60.
        long timeout = 60L;
        if (scanType == 1) {
            timeout = InvDBUtil.getParamValue("inv.queue.timeout");
        }
        return timeout;
    }

    @Override
    public long getEventTimeout(final int scanType) {
        // Non-inventory types get 30.
        long timeout = 30L;
        if (scanType == 1) {
            timeout = InvDBUtil.getParamValue("inv.event.timeout");
        }
        return timeout;
    }

    @Override
    public int getMaxClientsForScan(final int scanType) {
        // Non-inventory types get -1.
        int timeOut = -1;
        if (scanType == 1) {
            timeOut = InvDBUtil.getParamValue("inv.max.clients");
        }
        return timeOut;
    }

    @Override
    public int getClientTimeout(final int scanType) {
        // Non-inventory types get 0.
        int timeOut = 0;
        if (scanType == 1) {
            timeOut = InvDBUtil.getParamValue("inv.time.interval");
        }
        return timeOut;
    }

}
