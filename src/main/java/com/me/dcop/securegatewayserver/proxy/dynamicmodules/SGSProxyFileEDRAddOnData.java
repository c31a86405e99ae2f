/*
 * Appends the EDR add-on proxy template when the EDR util API from EDRApiFactoryProvider reports
 * EDR tasks allowed. Like each module in this package, it wraps an SGSProxyFileData and calls its
 * getProxyFileData first. It then either appends this template's text to the returned builder or
 * returns that builder as it is.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileEDRAddOnData extends BaseSGSProxyFileData {

  private SGSProxyFileData sgsProxyFileData = null;

  public SGSProxyFileEDRAddOnData(SGSProxyFileData sgsProxyFileData) {
    try {
      this.sgsProxyFileData = sgsProxyFileData;
      this.filePath = dynamicModuleBasePath + "nginx-proxy-edr-add-on.conf.template";
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception initializing SGSProxyFileEDRAddOnData", e);
    }
  }

  @Override
  public StringBuilder getProxyFileData() {
    if(isProxyFileDataApplicable()) {
      logger.log(Level.INFO, "EDR add on SGS proxy data included");
      return sgsProxyFileData.getProxyFileData().append(getProxyData());
    }else{
      logger.log(Level.INFO, "EDR add on SGS proxy data not applicable");
      return sgsProxyFileData.getProxyFileData();
    }
  }

  @Override
  public Boolean isProxyFileDataApplicable() {
    // The API is looked up through the factory on every call, so a change in its answer applies on
    // the next getProxyFileData call.
    return EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed();
  }
}
