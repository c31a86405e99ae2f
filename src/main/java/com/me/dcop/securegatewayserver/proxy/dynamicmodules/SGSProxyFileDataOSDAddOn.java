/*
 * Appends the OSD proxy template when DMModuleHandler reports OSD enabled, and otherwise passes
 * the wrapped SGSProxyFileData's builder through unchanged. The wrapped getProxyFileData runs
 * before this module appends, so the order in which modules are nested decides the order of blocks
 * in the final text.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileDataOSDAddOn extends BaseSGSProxyFileData {

	private SGSProxyFileData sgsProxyFileData = null;

  public SGSProxyFileDataOSDAddOn(SGSProxyFileData sgsProxyFileData	) {
    try{
      this.sgsProxyFileData = sgsProxyFileData;
      this.filePath = dynamicModuleBasePath + "nginx-proxy-osd.conf.template";
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception initializing SGSProxyFileDataOSDAddOn", e);
    }
	}

	@Override
	public StringBuilder getProxyFileData() {
		if(isProxyFileDataApplicable()) {
      logger.log(Level.INFO, "OSD SGS proxy file data included");
			return sgsProxyFileData.getProxyFileData().append(getProxyData());
		}else{
      logger.log(Level.INFO, "OSD SGS proxy file data not applicable");
      return sgsProxyFileData.getProxyFileData();
    }
	}

	@Override
	public Boolean isProxyFileDataApplicable(){
		// This is evaluated on each getProxyFileData call, not stored at construction.
		return DMModuleHandler.isOSDEnabled();
	}
}
