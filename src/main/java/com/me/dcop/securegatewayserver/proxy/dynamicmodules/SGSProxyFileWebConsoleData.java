/*
 * Supplies the web console UI proxy template as a new builder when the cached ui.fws.enabled flag
 * is set, and an empty builder otherwise, so callers get a non-null builder to append to either
 * way.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;

import java.io.File;
import java.util.logging.Level;

public class SGSProxyFileWebConsoleData extends BaseSGSProxyFileData {
    public SGSProxyFileWebConsoleData() {
        try {
            // Unlike the dynamic modules, the UI template sits under the primary proxy data path,
            // in a uiTemplates subfolder.
            filePath = primaryProxyDataBasePath + "uiTemplates" + File.separator + "nginx-ui.conf.template";
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception initializing SGSProxyFileWebConsoleData", e);
        }
    }

    @Override
    public StringBuilder getProxyFileData() {
        StringBuilder proxyFileData;
        if (isProxyFileDataApplicable()) {
            logger.log(Level.INFO, "SGS UI proxy file data included");
            proxyFileData = new StringBuilder(this.getProxyData());
        } else {
            logger.log(Level.INFO, "SGS UI proxy file data not applicable");
            proxyFileData = new StringBuilder();
        }
        return proxyFileData;
    }

    @Override
    public Boolean isProxyFileDataApplicable() {
        Boolean isApplicable = false;
        try {
            isApplicable = SecureGatewayServerUtils.getKeyFromCache("ui.fws.enabled");
        } catch (Exception e) {
            // A failed cache read leaves the default false, so the UI block is left out.
            logger.log(Level.SEVERE, "Exception in isProxyFileDataApplicable SGS UI", e);
        }
        return isApplicable;
    }
}
