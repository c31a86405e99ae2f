/*
 * Appends the endpoint DLP proxy template when CustomerInfoUtil reports the DLP add-on enabled.
 * The module decorates another SGSProxyFileData: getProxyFileData always calls the wrapped object
 * first. It then either appends this template's getProxyData text to the returned builder or
 * passes that builder back as is.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileDataEndpointDlpAddon extends BaseSGSProxyFileData {

  private SGSProxyFileData sgsProxyFileData = null;

  public SGSProxyFileDataEndpointDlpAddon(SGSProxyFileData sgsProxyFileData) {
    try {
      this.sgsProxyFileData = sgsProxyFileData;
      this.filePath = dynamicModuleBasePath + "nginx-proxy-endpoint-dlp.conf.template";
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception initializing SGSProxyFileDataEndpointDlpAddon", e);
    }

  }

  public StringBuilder getProxyFileData() {
    if(isProxyFileDataApplicable()) {
      logger.log(Level.INFO, "Endpoint DLP SGS proxy file data included");
      return sgsProxyFileData.getProxyFileData().append(getProxyData());
    }else{
      logger.log(Level.INFO, "Endpoint DLP SGS proxy file data not applicable");
      return sgsProxyFileData.getProxyFileData();
    }
  }

  public Boolean isProxyFileDataApplicable(){
    // The same DLP flag also turns on the application-control and device-control modules.
    return CustomerInfoUtil.isDLPAddonEnabled();
  }
}
