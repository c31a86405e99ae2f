/*
 * Adds the mobile app external API proxy template to the output of another SGSProxyFileData, which
 * this class wraps. getProxyFileData first takes the wrapped object's output. It appends this
 * module's data only when the cached flags show mobile app access on and external API access off.
 * Otherwise the wrapped output passes through unchanged.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileMobileAppsExternalAPIsData extends BaseSGSProxyFileData {
    
    /**
     * The wrapped builder, set once in the constructor; its output is fetched on both branches of
     * getProxyFileData and always comes first.
     */
    private SGSProxyFileData sgsProxyFileData = null;
    
    public SGSProxyFileMobileAppsExternalAPIsData(SGSProxyFileData sgsProxyFileData) {
        try {
            this.sgsProxyFileData = sgsProxyFileData;
            filePath = dynamicModuleBasePath + "nginx-proxy-mobileapp-external-api.conf.template";
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception initializing SGSProxyFileDataAdminAppsExternalAPIs - Mobile App External APIs", e);
        }
    }
    
    @Override
    public StringBuilder getProxyFileData() {
        StringBuilder proxyFileData;
        if (isProxyFileDataApplicable()) {
            logger.log(Level.INFO, "Mobile App External APIs SGS proxy file data included");
            // append changes the wrapped builder's result in place, so this module's text follows
            // everything the wrapped builder produced.
            proxyFileData = this.sgsProxyFileData.getProxyFileData().append(this.getProxyData());
        } else {
            logger.log(Level.INFO, "Mobile App External APIs SGS proxy file data not applicable");
            proxyFileData = this.sgsProxyFileData.getProxyFileData();
        }
        return proxyFileData;
    }
    
    @Override
    public Boolean isProxyFileDataApplicable() {
        try {
            // Only applies when mobile app access is enabled but external API access is not
            Boolean isMobileAppAccessEnabled = SecureGatewayServerUtils.getKeyFromCache("mobile.app.sgs.enabled");
            Boolean isExternalAPIAccessEnabled = SecureGatewayServerUtils.getKeyFromCache("external.api.sgs.enabled");
            // Unboxing throws if either cached flag is null; that exception is caught below and
            // the module is then treated as not applicable.
            return isMobileAppAccessEnabled && !isExternalAPIAccessEnabled;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isProxyFileDataApplicable Mobile App External APIs", e);
        }
        return false;
    }
}
