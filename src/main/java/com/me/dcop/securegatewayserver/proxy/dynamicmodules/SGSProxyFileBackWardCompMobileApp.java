/*
 * Appends the mobile-app API proxy template, with its %mobile.app.proxy.headers% placeholder
 * blanked, when the gateway's reported build number is below 90110 and mobile-app access is
 * enabled in the cache. Like the other modules, it wraps an SGSProxyFileData and adds to that
 * object's builder.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerPropertiesUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileBackWardCompMobileApp extends BaseSGSProxyFileData {
  private SGSProxyFileData sgsProxyFileData = null;

  public SGSProxyFileBackWardCompMobileApp(SGSProxyFileData sgsProxyFileData) {
    try {
      this.sgsProxyFileData = sgsProxyFileData;
      this.filePath = dynamicModuleBasePath + "nginx-proxy-mobile-app-specific-api.conf.template";
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception initializing SGSProxyFileBackWardCompMobileApp - Mobile App", e);
    }
  }

  @Override
  public StringBuilder getProxyFileData() {
    if (isProxyFileDataApplicable()) {
      logger.log(Level.INFO, "Backward Comp Admin apps SGS proxy file data included");
      // The placeholder is replaced with nothing, so no header block is emitted. The pattern has
      // no regex metacharacters, so replaceAll matches it literally.
      return sgsProxyFileData.getProxyFileData().append(getProxyData().replaceAll("%mobile.app.proxy.headers%", ""));
    } else {
      logger.log(Level.INFO, "Backward Comp Admin apps SGS proxy file data not applicable");
      return sgsProxyFileData.getProxyFileData();
    }
  }

  @Override
  public Boolean isProxyFileDataApplicable() {
    Boolean isApplicable = Boolean.FALSE;
    try {
      // A missing or non-numeric buildNumber throws here and is caught below, which leaves the
      // result false.
      Long sgsBuildNumber = new Long(SecureGatewayServerPropertiesUtils.getSGSProperty("buildNumber"));
      // Example: build 90109 passes the first test, and the cache flag decides. Build 90110
      // short-circuits to false without reading the cache.
      isApplicable = (sgsBuildNumber < 90110L) && SecureGatewayServerUtils.getKeyFromCache("mobile.app.sgs.enabled");
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception in Backward Comp - isProxyFileDataApplicable Mobile apps", e);
    }
    return isApplicable;
  }
}
