/*
 * Appends the BitLocker proxy template to the chained proxy configuration only when
 * CustomerInfoUtil reports BLM enabled. It wraps another SGSProxyFileData and calls it first, then
 * appends this module's getProxyData text to the builder that call returns, so the wrapped content
 * always comes first. When BLM is disabled, the wrapped builder passes through untouched.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileBitLockerAddOn extends BaseSGSProxyFileData {

  /**
   * Both branches of getProxyFileData call into this object, so it must be set before that method
   * runs.
   */
  private SGSProxyFileData sgsProxyFileData = null;

  public SGSProxyFileBitLockerAddOn(SGSProxyFileData sgsProxyFileData) {
    try{
      this.sgsProxyFileData = sgsProxyFileData;
      this.filePath = dynamicModuleBasePath + "nginx-proxy-bitlocker-add-on.conf.template";
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception initializing SGSProxyFileBitLockerAddOn", e);
    }
  }

  public StringBuilder getProxyFileData() {
    if(isProxyFileDataApplicable()) {
      logger.log(Level.INFO, "Bit locker addon SGS proxy file data included");
      return sgsProxyFileData.getProxyFileData().append(getProxyData());
    } else {
      logger.log(Level.INFO, "Bit locker addon SGS proxy file data not applicable");
      return sgsProxyFileData.getProxyFileData();
    }
  }

  public Boolean isProxyFileDataApplicable(){
    return CustomerInfoUtil.isBLMEnabled();
  }
}
