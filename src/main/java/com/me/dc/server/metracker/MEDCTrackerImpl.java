/*
 * Supplies usage-tracking data to an uploader through the ZCDataHandler callbacks. The constructor
 * asks the METrackerInterface chosen by METrackerFactoryProvider for a map of tracker class names
 * to input keys and keeps it in trackerHash. uploadData later hands that same map to
 * METrackerHandler to build the ApplicationData, setResponse passes the upload reply on to
 * METrackerDiffUtil, and installation details come from MEDCInstallationDetails.
 */
package com.me.dc.server.metracker;

import com.adventnet.sym.server.medc.MEDCInstallationDetails;
import com.me.dc.server.metracker.factory.METrackerFactoryProvider;
import com.me.dc.server.metracker.factory.METrackerInterface;
import com.me.devicemanagement.onpremise.server.metrack.METrackerDiffUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerHandler;
import com.me.tools.upload.Response;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.ZCDataHandler;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class MEDCTrackerImpl implements ZCDataHandler{
    private static Logger logger = Logger.getLogger("METrackLog");
    /**
     * Filled by the constructor through addTrackers; uploadData reads it, so it stays null only if
     * addTrackers was never run.
     */
    protected HashMap<String, String> trackerHash = null;

    public MEDCTrackerImpl() {
        this.addTrackers();
    }

    /**
     * Replaces trackerHash with the map from whichever implementation the factory provider
     * returns, and returns that same map to the caller.
     */
    public HashMap addTrackers() {
        METrackerInterface meTrackerImpl = METrackerFactoryProvider.getMETrackerImpl();
        trackerHash = meTrackerImpl.addTrackers();
        return trackerHash;
    }

    @Override
    public ApplicationData uploadData() {
        // Uses the map stored at construction rather than building a new one, so trackers that
        // would only be added later are left out until addTrackers runs again.
        return new METrackerHandler().generateAppData(trackerHash, false);
    }

    @Override
    public Response getRecentResponse() {
        return null;
    }

    @Override
    public void setResponse(Response response) {
        // The reply is passed straight on and not kept, so getRecentResponse does not return it.
        METrackerDiffUtil.getInstance().processCreatorV2Response(response);
    }

    @Override
    public Properties getInstallationDetails() {
        Properties installationDetails = new MEDCInstallationDetails().getInstallationDetails();
        return installationDetails;
    }

    @Override
    public void uploadODData(long jobid) {

    }
    
    @Override
    public int getProductVersion() {
        return 0;
    }

    @Override
    public String getMultiQueryFile() {
        return "";
    }
}
