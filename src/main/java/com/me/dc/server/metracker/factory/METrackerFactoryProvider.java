/*
 * Lazily creates and caches one tracker implementation, choosing its class by the server's role
 * and loading it by reflection from the names in the constants class.
 */
package com.me.dc.server.metracker.factory;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class METrackerFactoryProvider
{
    private static Logger logger = Logger.getLogger("METrackLog");
    /**
     * Cached instance shared by every caller; it stays null until a load succeeds, so a failed
     * load is tried again on the next call.
     */
    private static METrackerInterface meTrackerInterface = null;

    public static METrackerInterface getMETrackerImpl(){
        try {
            if (meTrackerInterface == null) {

                // Checks run in a fixed order, so a probe server wins over a summary server, and
                // BSP applies only when neither role does.
                if (SyMUtil.isProbeServerOP()) {
                    meTrackerInterface = (METrackerInterface) Class.forName(METrackerFactoryConstant.PS_METracker_Impl)
                            .newInstance();
                } else if (SyMUtil.isSummaryServerOP()) {
                    meTrackerInterface = (METrackerInterface) Class.forName(METrackerFactoryConstant.SS_METracker_Impl)
                            .newInstance();
                }
                else if(CustomerInfoUtil.isBSPProduct()){
                    meTrackerInterface = (METrackerInterface) Class.forName(METrackerFactoryConstant.BSP_METracker_Impl)
                            .newInstance();
                }
                else {
                    meTrackerInterface = (METrackerInterface) Class.forName(METrackerFactoryConstant.DC_METracker_Impl)
                            .newInstance();
                }
            }
        }
        catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // On failure the error is only logged, and the caller gets null instead of an
            // exception.
            logger.log(Level.SEVERE, "Exception in getting METrackerImpl object", e);
        }
        return meTrackerInterface;
    }
}
