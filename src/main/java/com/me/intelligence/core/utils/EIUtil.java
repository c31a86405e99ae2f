/*
 * Static helpers for the intelligence feature: one decides whether the intelligence tab is shown
 * for the current customer, the other registers a metadata key for a customer and regenerates that
 * customer's metadata. Both catch every exception into the exception logger, so callers get a
 * boolean instead of a failure.
 */
package com.me.intelligence.core.utils;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EIUtil {

    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");

    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

  public static boolean isIntelligenceTabEnabledForCustomer() {
    // Starts false, so an MSP setup or any exception before the assignments leaves the tab hidden.
    boolean status = Boolean.FALSE;

    try {
        // MSP customers keep the default false status.
      if(!CustomerInfoUtil.getInstance().isMSP()) {
        status = DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().isEndpointIntelligenceAddonEnabled();
        // The tab parameter is read only when the addon reports disabled, so an enabled addon
        // alone is enough to show the tab.
        if (!status) {
          // If addon not present, check the tab parameter
          status = DCApiFactoryProvider.getEndpointIntelligenceCommonAPI().showEndpointIntelligenceTab();
        }
      }

      EA_LOGGER.log(Level.FINE, "Endpoint Intelligence tab status is: {0}", status);
    } catch (Exception e) {
      EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while checking if intelligence tab can be shown for the customer: ", e);
    }

    return status;
  }

    public static boolean updateAndGenerateCustomerMetaData(String metadataKey, Long customerId) {
        try {
            // Update the customer meta entry
            DCMetaDataUtil.getInstance()
                          .addOrUpdateCustomerMeta(metadataKey, customerId);
            // Generate the customer meta data
            DCMetaDataUtil.getInstance()
                          .generateCustomerMetaData(customerId);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in updating and generating customer meta data: ", e);
        }
        // True is returned in every case, including when the catch block ran, so the result does
        // not report whether the metadata was written.
        return Boolean.TRUE;
    }
}
