/*
 * Fills the live chat details map with the SalesIQ widget URL and a widget code chosen by license
 * type. A license type of "R" gets the R code, and anything else, including null, gets the default
 * code. If reading the license type throws, the map gets only isErrorOccurred set to true.
 */
package com.me.dc.common.api.core;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.common.core.LiveChatHandler;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ACPLiveChatHandler implements LiveChatHandler {
    private static Logger logger = Logger.getLogger(ACPLiveChatHandler.class.getName());
   
    public void getProductSpecificLiveChatData(Map<String, Object> detailsMap)
    {
        try
        {
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            detailsMap.put("url", "https://salesiq.zoho.com/widget");
            if ("R".equals(licenseType)) {
                detailsMap.put("widgetCode",
                        "YOUR_ACP_R_WIDGET_CODE");
            }
            else {
                detailsMap.put("widgetCode",
                        "YOUR_ACP_DEFAULT_WIDGET_CODE");
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception occurred in product specific handling", ex);
            detailsMap.put("isErrorOccurred", Boolean.valueOf(true));
        }
    }
}
