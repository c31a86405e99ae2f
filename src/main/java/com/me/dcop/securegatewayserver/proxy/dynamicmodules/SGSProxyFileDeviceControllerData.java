/*
 * Appends the device-control proxy template when either the DCP or the DLP add-on is enabled. It
 * wraps an SGSProxyFileData and asks it for its builder first, then appends this template's
 * getProxyData text to that same builder. With neither add-on on, the wrapped builder is returned
 * unchanged.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileDeviceControllerData extends BaseSGSProxyFileData {

    private SGSProxyFileData sgsProxyFileData = null;
    public SGSProxyFileDeviceControllerData(SGSProxyFileData sgsProxyFileData) {
        try {
            this.sgsProxyFileData = sgsProxyFileData;
            this.filePath = dynamicModuleBasePath + "nginx-proxy-device-control.conf.template";
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception initializing SGSProxyFileDeviceControllerData", e);
        }
    }

    @Override
    public StringBuilder getProxyFileData() {
        if(isProxyFileDataApplicable()) {
            logger.log(Level.INFO, "Device controller add on SGS proxy file data included");
            return sgsProxyFileData.getProxyFileData().append(getProxyData());
        }else{
            logger.log(Level.INFO, "Device controller add on SGS proxy file data not applicable");
            return sgsProxyFileData.getProxyFileData();
        }
    }

    @Override
    public Boolean isProxyFileDataApplicable() {
        // DLP alone is enough to include this block. DCP is checked first, and DLP is checked only
        // when DCP is off.
        return CustomerInfoUtil.isDCPAddonEnabled()||CustomerInfoUtil.isDLPAddonEnabled() ;
    }
}
