/*
 * Narrows the tracker map to a fixed set of eleven class-to-key entries. It replaces the parent's
 * list rather than filtering it, so none of the parent's add-on, module or framework checks run
 * here. It inherits addServerDetails unchanged from METrackerImpl.
 */
package com.me.dc.server.metracker.bsp;

import com.me.dc.server.metracker.METrackerImpl;

import java.util.HashMap;

public class MEBSPTrackerImpl extends METrackerImpl{

    @Override
    public HashMap addTrackers() {
        HashMap<String, String> trackerHash = new HashMap<>();
        
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerCommonImpl","inputcommon");            
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerSoMImpl","inputsom");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerUACImpl","inputusermgmt");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerGenSettingsImpl","inputgeneralsettings");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerEvaluatorImpl","inputdcpageclicks");
        // Shares inputcommon with MEDCTrackerCommonImpl; both stay because the map is keyed by
        // class name.
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerNSImpl","inputcommon");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerReportsImpl","inputdcreports");
        trackerHash.put("com.me.devicemanagement.onpremise.server.metrack.METrackerTrackingImpl","inputmetrackingtracker");
        trackerHash.put("com.adventnet.sym.server.medc.MEDCTrackerPPMImpl","inputPPMDetails");
        // The two BSP trackers are put in with no add-on check, unlike in the parent where
        // CustomerInfoUtil.isBSPAddonEnabled decides.
        trackerHash.put("com.me.bmp.server.addons.metracker.MEBMPInvTrackerImpl", "inputbspinventory");
        trackerHash.put("com.me.bmp.server.metracker.common.MEBMPTrackerEvaluvatorImpl", "inputpagenavigation");
        
        return trackerHash;
    }
    
}
