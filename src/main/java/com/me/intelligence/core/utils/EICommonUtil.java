package com.me.intelligence.core.utils;

import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.intelligence.core.constants.EIDCConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Common checks of the Endpoint Intelligence add-on.
 */
public class EICommonUtil {

    private static final Logger EA_LOGGER = Logger.getLogger(EIDCConstants.EA_LOGGER);

    private static final Logger EXCEPTION_LOGGER = Logger.getLogger(EIDCConstants.EA_EXCEPTION_LOGGER);

    /**
     * Whether the add-on is on for the current customer: the INTEL_ADDON_STATUS customer parameter
     * that EndpointIntelligenceAddonHandler.updateIntelligenceModuleStatus keeps is "true".
     */
    public static boolean isEndpointIntelligenceAddonEnabled() {
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            return Boolean.parseBoolean(CustomerParamsHandler.getInstance().getParameterValue(EIDCConstants.INTEL_ADDON_STATUS, customerId));
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while checking the Endpoint Intelligence add-on status: ", e);
            return false;
        }
    }

    /**
     * Fills the Endpoint Intelligence engine's own tables. That engine and its tables are not part of
     * this build, so there is nothing to fill and the tables count as populated.
     */
    public static boolean populateEITables() {
        EA_LOGGER.log(Level.INFO, "No Endpoint Intelligence engine: no EI tables to populate");
        return true;
    }

    /**
     * Switches the Endpoint Intelligence engine's schedules on or off. That engine and its schedules
     * are not part of this build (no EI schedule is registered), so there is none to switch.
     */
    public static void updateEISchedulerState(boolean state) {
        EA_LOGGER.log(Level.INFO, "No Endpoint Intelligence engine: no EI schedules to set to {0}", state);
    }
}
