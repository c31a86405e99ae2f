/*
 * Adds the browser-security proxy template to the chained proxy configuration when the
 * BrowserSecurity add-on flag is on or the product itself is BSP. It wraps another
 * SGSProxyFileData: getProxyFileData first asks the wrapped object for its builder, then appends
 * this module's inherited getProxyData text, so this block lands after everything the inner chain
 * produced.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileBSPAddOnData extends BaseSGSProxyFileData {
  /**
   * getProxyFileData dereferences this on both branches, so it must be set to a non-null object
   * before that call.
   */
  private SGSProxyFileData sgsProxyFileData = null;

  public SGSProxyFileBSPAddOnData(SGSProxyFileData sgsProxyFileData) {
    try {
      this.sgsProxyFileData = sgsProxyFileData;
      this.filePath = dynamicModuleBasePath + "nginx-proxy-bsp-add-on.conf.template";
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception initializing SGSProxyFileBSPAddOnData", e);
    }
  }

  @Override
  public StringBuilder getProxyFileData() {
    if (isProxyFileDataApplicable()) {
      logger.log(Level.INFO, "BSP add on SGS proxy data included");
      return sgsProxyFileData.getProxyFileData().append(getProxyData());
    } else {
      logger.log(Level.INFO, "BSP add on SGS proxy data not applicable");
      return sgsProxyFileData.getProxyFileData();
    }
  }

  @Override
  public Boolean isProxyFileDataApplicable() {
    return SecurityAddOnFlags.getInstance().isAddonApplicable("BrowserSecurity") || CustomerInfoUtil.isBSPProduct();
  }
}
