package com.me.dc.patch.util;

import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchScanUtilAPI;

/**
 * Settings are read from the patch DB parameters only for scan type 2. Any other type gets the
 * fixed default with no lookup. A non-numeric stored value makes the numeric getters throw
 * NumberFormatException to the caller.
 */
public class PatchScanUtil implements PatchScanUtilAPI
{

   /*
    * 
    * @param type type of the scan
    * @return true when Q event should be enabled. 
    * 
    * For type 2 this returns the configured "patch.queue.enabled" value. For any other values, it returns false by default.
    */
    @Override
    public boolean isQueueEventEnabled(int type)
    {
        if (type == 2) {
            String value = PatchUtil.getInstance().getPatchDBParameter("patch.queue.enabled");
            if (SyMUtil.isStringValid(value)) {
                // Any stored value other than "true", ignoring case, gives false.
                return Boolean.parseBoolean(value);
            }
        }
        return false;
    }

     /*
    * 
    * @param type type of the scan
    * @return the minutes (long)
    * 
    * Based on this time the Timer thread is scheduled to execute the Q.
      Returns the configured "patch.queue.timeout" value for type 2, otherwise 60.
    */
    @Override
    public long getQueueTimeout(int type)
    {
        long timeout = 1l * 60;
        if (type == 2) {
            String value = PatchUtil.getInstance().getPatchDBParameter("patch.queue.timeout");
            if (SyMUtil.isStringValid(value)) {
                return Long.parseLong(value);
            }
        }
        return timeout;
    }

     /*
    * 
    * @param type type of the scan
    * @return Event clear time in minutes (long)
    * 
    * Based on this time the entry in Q is cleared if there is any exception or process is terminated abruptly. 
      Returns the configured "patch.event.timeout" value for type 2, otherwise 30.
    */
    @Override
    public long getEventTimeout(int type)
    {
        long timeout = 1l * 30;
        if (type == 2) {
            String value = PatchUtil.getInstance().getPatchDBParameter("patch.event.timeout");
            if (SyMUtil.isStringValid(value)) {
                return Long.parseLong(value);
            }
        }
        return timeout;
    }

   /*
    * 
    * @param type type of the scan
    * @return Max number of clients that can handle the scanning (int)
    * 
    * The maximum number of clients that will handle the scan operation
    */
    @Override
    public int getMaxClientsForScan(int type)
    {
        // -1 is returned for types other than 2, or when no valid patch.max.clients value is
        // stored.
        int maxClients = -1;
        if (type == 2) {
            String value = PatchUtil.getInstance().getPatchDBParameter("patch.max.clients");
            if (SyMUtil.isStringValid(value)) {
                return Integer.parseInt(value);
            }
        }
        return maxClients;

    }

   /*
    * 
    * @param type type of the scan
    * @return Time interval to send sync request (int)
    * 
    * Time interval in sending the sync request to agent.
    */
    @Override
    public int getClientTimeout(int type)
    {
        // 0 is returned for types other than 2, or when no valid patch.time.interval value is
        // stored.
        int timeOut = 0;
        if (type == 2) {
            String value = PatchUtil.getInstance().getPatchDBParameter("patch.time.interval");
            if (SyMUtil.isStringValid(value)) {
                return Integer.parseInt(value);
            }
        }
        return timeOut;
    }
}
