/*
 * Appends the mobile-app API proxy template when the cached mobile.app.sgs.enabled key is true. It
 * wraps an SGSProxyFileData and adds this template's text after the wrapped builder's content. The
 * backward-compatibility module reads the same template, but this one appends the text as
 * returned, with no placeholder replacement and no build-number check.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileMobileAppsData extends BaseSGSProxyFileData {

  private SGSProxyFileData sgsProxyFileData = null;

  public SGSProxyFileMobileAppsData(SGSProxyFileData sgsProxyFileData) {
    try{
      this.sgsProxyFileData = sgsProxyFileData;
      this.filePath = dynamicModuleBasePath + "nginx-proxy-mobile-app-specific-api.conf.template";
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception initializing SGSProxyFileDataAdminApps - Mobile App", e);
    }
  }

  @Override
  public StringBuilder getProxyFileData() {
    if(isProxyFileDataApplicable()) {
      logger.log(Level.INFO, "Admin apps SGS proxy file data included");
      return sgsProxyFileData.getProxyFileData().append(getProxyData());
    }else{
      logger.log(Level.INFO, "Admin apps SGS proxy file data not applicable");
      return sgsProxyFileData.getProxyFileData();
    }
  }

  @Override
  public Boolean isProxyFileDataApplicable(){
    Boolean isApplicable = Boolean.FALSE;
    try {
    // An exception from the cache read is caught below, which leaves the result false so the block
    // is skipped.
    isApplicable = SecureGatewayServerUtils.getKeyFromCache("mobile.app.sgs.enabled");
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception in isProxyFileDataApplicable Mobile apps", e);
    }
    return isApplicable;
  }
}
