/*
 * Appends the endpoint-intelligence proxy template when EICommonUtil reports that add-on enabled.
 * It decorates another SGSProxyFileData: the wrapped object's getProxyFileData runs first. This
 * module's getProxyData text is then appended to the builder it returns, which is the same builder
 * handed back to the caller.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;
import com.me.intelligence.core.utils.EICommonUtil;

import java.util.logging.Level;

public class SGSProxyFileEndpointIntelligenceAddOn extends BaseSGSProxyFileData {

  private SGSProxyFileData sgsProxyFileData = null;

  public SGSProxyFileEndpointIntelligenceAddOn(SGSProxyFileData sgsProxyFileData) {
    try{
      this.sgsProxyFileData = sgsProxyFileData;
      this.filePath = dynamicModuleBasePath + "nginx-proxy-ei.conf.template";
    } catch (Exception exception) {
      logger.log(Level.SEVERE, "Exception initializing SGSProxyFileEndpointIntelligenceAddOn", exception);
    }
  }

  public StringBuilder getProxyFileData() {
    if(isProxyFileDataApplicable()) {
      logger.log(Level.INFO, "EI add on SGS proxy data included");
      return sgsProxyFileData.getProxyFileData().append(getProxyData());
    }else{
      logger.log(Level.INFO, "EI add on SGS proxy data not applicable");
      return sgsProxyFileData.getProxyFileData();
    }
  }

  public Boolean isProxyFileDataApplicable(){
    // This is checked per call. When it is false, the wrapped builder is returned without any
    // added text.
    return EICommonUtil.isEndpointIntelligenceAddonEnabled();
  }
}
