/*
 * Supplies the live chat widget URL and a license-dependent widget code: the R code for license
 * type "R" and the default code otherwise. Any exception is logged and flagged in the map as
 * isErrorOccurred instead of being thrown.
 */
package com.me.dc.common.api.core;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.common.core.LiveChatHandler;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BSPLiveChatHandler implements LiveChatHandler {
  private static Logger logger = Logger.getLogger(BSPLiveChatHandler.class.getName());
  
  public void getProductSpecificLiveChatData(Map<String, Object> detailsMap)
  {
    try
    {
      String licenseType = LicenseProvider.getInstance().getLicenseType();
      detailsMap.put("url", "https://salesiq.zoho.com/widget");
      if ("R".equals(licenseType)) {
        detailsMap.put("widgetCode", "YOUR_BSP_R_WIDGET_CODE");
      } else {
    	detailsMap.put("widgetCode", "YOUR_BSP_DEFAULT_WIDGET_CODE");
      }
    }
    catch (Exception ex)
    {
      logger.log(Level.SEVERE, "Exception occurred in product specific handling", ex);
      detailsMap.put("isErrorOccurred", Boolean.valueOf(true));
    }
  }
}
