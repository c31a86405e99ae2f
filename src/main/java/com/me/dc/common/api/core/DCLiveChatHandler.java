/*
 * Chooses the SalesIQ live chat URL and widget code by checking demo mode first, then a zh_CN
 * locale, then the license type. An "R" license is further split by licensed system count. All
 * inputs are read before anything is written, so a failure such as an unparsable count leaves the
 * map holding only isErrorOccurred.
 */
package com.me.dc.common.api.core;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.ems.framework.common.core.LiveChatHandler;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCLiveChatHandler implements LiveChatHandler {
    private static Logger logger = Logger.getLogger(DCLiveChatHandler.class.getName());
   
    public void getProductSpecificLiveChatData(Map<String, Object> detailsMap)
    {
        try
        {
            boolean isDemoMode = ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
            String localeString = I18N.getLocale().toString();
            int largeCustomerComSize = (Integer) FrameworkConfigurations.getSpecificPropertyIfExists("SALESIQ_PROPERTIES", "DC_Large", 1000);
            LicenseProvider licenseProvider = LicenseProvider.getInstance();
            String computerLicCount = licenseProvider.getNoOfComutersManaged();
            String licenseType = licenseProvider.getLicenseType();
            String serverLicCount = licenseProvider.getNoOfServersLicense();
            // Unlimited or missing computer licenses keep this large value, which exceeds the
            // default threshold of 1000. For example, computers "500" and servers "50" give 550,
            // which is not above 1000 and selects the regular R code.
            int licensedSystemsCount = 1000000;
            if ((computerLicCount != null) && (!"Unlimited".equalsIgnoreCase(computerLicCount)))
            {
                licensedSystemsCount = Integer.parseInt(computerLicCount);
                if ((serverLicCount != null) && (!"Unlimited".equalsIgnoreCase(serverLicCount))) {
                    licensedSystemsCount += Integer.parseInt(serverLicCount);
                } else {
                    // When the server count is missing or unlimited and a server property is
                    // present, the total resets to 1000000. For example, computers "900" with
                    // servers "Unlimited" counts as large.
                    if (licenseProvider.isServerPropertyPresent()) {
                        licensedSystemsCount = 1000000;
                    }
                }
            }
            detailsMap.put("url", "https://salesiq.zoho.com/widget");
            if (isDemoMode)
            {
                detailsMap.put("widgetCode", 
                  "YOUR_DC_DEFAULT_WIDGET_CODE");
            }
            else if ("zh_CN".equals(localeString))
            {
                detailsMap.put("widgetCode", 
                  "YOUR_DC_CN_WIDGET_CODE");
                // The Chinese locale also switches the URL to the .cn host, overriding the one set
                // above.
                detailsMap.put("url", "https://salesiq.zoho.com.cn/widget");
            }
            else if ("R".equals(licenseType))
            {
                if (licensedSystemsCount > largeCustomerComSize) {
                    detailsMap.put("widgetCode", 
                      "YOUR_DC_R_LARGE_WIDGET_CODE");
                } else {
                    detailsMap.put("widgetCode", 
                      "YOUR_DC_R_WIDGET_CODE");
                }
            }
            else if ("F".equals(licenseType))
            {
                detailsMap.put("widgetCode", 
                  "YOUR_DC_F_WIDGET_CODE");
            }
            else
            {
                detailsMap.put("widgetCode", 
                  "YOUR_DC_DEFAULT_WIDGET_CODE");
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception occurred in product specific handling", ex);
            detailsMap.put("isErrorOccurred", Boolean.valueOf(true));
        }
    }
}
