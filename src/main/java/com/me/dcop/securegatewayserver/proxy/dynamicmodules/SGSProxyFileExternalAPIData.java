/*
 * Appends the external-API proxy template unconditionally, since its applicability check always
 * returns true. It wraps another SGSProxyFileData and appends this template's getProxyData text
 * after whatever the wrapped chain produced, so the not-applicable branch of getProxyFileData is
 * never taken.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileExternalAPIData extends BaseSGSProxyFileData {

  private SGSProxyFileData sgsProxyFileData = null;

  public SGSProxyFileExternalAPIData(SGSProxyFileData sgsProxyFileData) {
    try{
      this.sgsProxyFileData = sgsProxyFileData;
      this.filePath = dynamicModuleBasePath + "nginx-proxy-external-api.conf.template";
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception initializing SGSProxyFileExternalAPIData", e);
    }
  }

  @Override
  public StringBuilder getProxyFileData() {
    if(isProxyFileDataApplicable()) {
      logger.log(Level.INFO, "SGS External API proxy file data included");
      return sgsProxyFileData.getProxyFileData().append(getProxyData());
    }else{
      logger.log(Level.INFO, "SGS External API proxy file data not applicable");
      return sgsProxyFileData.getProxyFileData();
    }
  }

  @Override
  public Boolean isProxyFileDataApplicable(){
    // This is a constant true, so no flag or query gates this block.
    return Boolean.TRUE;
  }
}
