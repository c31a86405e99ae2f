/*
 * Supplies usage-tracking properties for the BSP integration. getTrackerProperties returns a
 * single entry, BSPIntegSummary, holding a JSON summary built from the BSP server details, several
 * METracker counters and the add-on agent state. The summary is filled in a fixed order inside one
 * try, so an exception keeps the keys already added, drops the rest, and does not fail the
 * tracker.
 */
package com.me.galderel.integration.browsersecurityplus.metrack;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.medc.MEDCTracker;
import com.manageengine.service.MEAgentHandler;
import com.me.galderel.integration.browsersecurityplus.BSPIntegUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEDCBSPIntegTrackerImpl implements MEDCTracker {

    private Logger logger;

    public MEDCBSPIntegTrackerImpl() {
        logger = Logger.getLogger("BSPIntegrationLogger");
    }

    @Override
    public Properties getTrackerProperties() {
        Properties properties = new Properties();
        properties.put("BSPIntegSummary", getBSPIntegratedDetails());
        return properties;
    }

    /**
     * BSP_INTEGRATED is true whenever getBSPServerDetails returned any key. The enable flag uses
     * optBoolean, which accepts a Boolean or a "true"/"false" string and defaults to false.
     */
    private JSONObject getBSPIntegratedDetails() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject bspServerDetails = BSPIntegUtil.getInstance().getBSPServerDetails();
            jsonObject.put("BSP_INTEGRATION_ENABLE", String.valueOf(bspServerDetails.optBoolean(BSPIntegUtil.BSPENABLE, Boolean.FALSE)));
            // Each counter is read by its own key. A null property value is dropped by put, while
            // a null Properties object throws and ends the summary at that key.
            jsonObject.put("CLICK_BSP_INTEG_NOW", METrackerUtil.getMETrackParams("CLICK_BSP_INTEG_NOW").getProperty("CLICK_BSP_INTEG_NOW"));
            jsonObject.put("BSP_INTEGRATED", String.valueOf(bspServerDetails.length() > 0));
            jsonObject.put("BSP_SERVER_DOWNLOAD", METrackerUtil.getMETrackParams("BSP_SERVER_DOWNLOAD").getProperty("BSP_SERVER_DOWNLOAD"));
            jsonObject.put("BSP_TAB", METrackerUtil.getMETrackParams("BSP_TAB").getProperty("BSP_TAB"));
            jsonObject.put("BSP_ADDON_CLICK_DISABLE", METrackerUtil.getMETrackParams("BSP_ADDON_CLICK_DISABLE").getProperty("BSP_ADDON_CLICK_DISABLE"));
            jsonObject.put("BSP_ADDON_CLICK_ENABLE_NOW", METrackerUtil.getMETrackParams("BSP_ADDON_CLICK_ENABLE_NOW").getProperty("BSP_ADDON_CLICK_ENABLE_NOW"));
            jsonObject.put("BSP_ADDON_SETTING_PAGE", METrackerUtil.getMETrackParams("BSP_ADDON_SETTING_PAGE").getProperty("BSP_ADDON_SETTING_PAGE"));
            jsonObject.put("BSP_ADDON_ENABLE_TIME", METrackerUtil.getMETrackParams("BSP_ADDON_ENABLE_TIME").getProperty("BSP_ADDON_ENABLE_TIME"));
            jsonObject.put("BSP_ADDON_ENABLED", String.valueOf(getBSPAddOnEnabledState()));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error while getting bsp integ details to post in metrack data", ex);
        }
        return jsonObject;
    }

    /**
     * True only when the BrowserSecurity agent exists, its TARGET array has at least one entry and
     * its STATUS is nonzero. The loop returns on its first pass, so three targets with STATUS 1
     * give true, while an empty or absent TARGET gives false whatever the STATUS.
     */
    private boolean getBSPAddOnEnabledState() throws DataAccessException {
        JSONObject bspAddonObj = MEAgentHandler.getInstance().getMeApplicationAgentByName("BrowserSecurity");
        if (bspAddonObj != null) {
            JSONArray targetArray = bspAddonObj.optJSONArray("TARGET");
            // STATUS must be stored as an Integer; otherwise the get or the cast throws.
            // getBSPIntegratedDetails catches that and leaves BSP_ADDON_ENABLED out.
            int agentStatus = (Integer) bspAddonObj.get("STATUS");
            for (int t = 0; targetArray != null && t < targetArray.length(); t++) {
                if (agentStatus != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
