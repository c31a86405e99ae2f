/*
 * Appends the application-control proxy template when either the ACP or the DLP add-on is enabled,
 * so enabling only DLP still brings this block in. The module wraps an SGSProxyFileData and adds
 * its text after the wrapped builder's content. Otherwise it returns that builder unchanged.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileDataApplicationControlAddOn extends BaseSGSProxyFileData {

  private SGSProxyFileData sgsProxyFileData = null;

  public SGSProxyFileDataApplicationControlAddOn(SGSProxyFileData sgsProxyFileData) {
     try{
      this.sgsProxyFileData = sgsProxyFileData;
      this.filePath = dynamicModuleBasePath + "nginx-proxy-application-control.conf.template";
     } catch (Exception e) {
       logger.log(Level.SEVERE, "Exception initializing SGSProxyFileDataApplicationControlAddOn", e);
     }
  }
  public StringBuilder getProxyFileData() {
    if(isProxyFileDataApplicable()) {
      logger.log(Level.INFO, "Application control SGS proxy file data included");
      return sgsProxyFileData.getProxyFileData().append(getProxyData());
    }else{
      logger.log(Level.INFO, "Application control SGS proxy file data not applicable");
      return sgsProxyFileData.getProxyFileData();
    }
  }

  public Boolean isProxyFileDataApplicable(){
    // This is a short-circuit OR: the DLP check runs only when the ACP check is false.
    return CustomerInfoUtil.isACPAddonEnabled()
      || CustomerInfoUtil.isDLPAddonEnabled();
  }
}
