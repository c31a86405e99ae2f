/*
 * Supplies the external API section of the secure gateway proxy configuration, read from a
 * template file under the inherited module base path.
 */
package com.me.mdm.server.sgs;

import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileExternalAPIData extends BaseSGSProxyFileData {
    public SGSProxyFileExternalAPIData() {
        try {
            // Any exception here is only logged, so the object is still built but this constructor
            // leaves filePath unset.
            filePath = dynamicModuleBasePath + "nginx-proxy-external-api.conf.template";
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception initializing SGSProxyFileExternalAPIData", e);
        }
    }

    @Override
    public StringBuilder getProxyFileData() {
        // Callers get a fresh StringBuilder, empty when not applicable.
        if (isProxyFileDataApplicable()) {
            logger.log(Level.INFO, "SGS External API proxy file data included");
            return new StringBuilder(getProxyData());
        } else {
            logger.log(Level.INFO, "SGS External API proxy file data not applicable");
            return new StringBuilder();
        }
    }

    @Override
    public Boolean isProxyFileDataApplicable() {
        // Unconditionally true, so getProxyFileData always returns the template data.
        return true;
    }
}
