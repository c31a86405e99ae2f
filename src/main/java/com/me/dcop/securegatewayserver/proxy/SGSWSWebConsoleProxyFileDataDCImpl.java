/*
 * Supplies the WS web console proxy section for SGS from the nginx-ws-ui.conf.template file. The
 * template content is returned only when the cached ui.fws.enabled flag is on; otherwise a
 * one-line # placeholder is returned.
 */
package com.me.dcop.securegatewayserver.proxy;

import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;

import java.io.File;
import java.util.logging.Level;

public class SGSWSWebConsoleProxyFileDataDCImpl extends BaseSGSProxyFileData {

    /**
     * The path is built from the inherited primaryProxyDataBasePath. If building it throws, the
     * error is logged and filePath is left as it was.
     */
    public SGSWSWebConsoleProxyFileDataDCImpl() {
        try {
            super.filePath = primaryProxyDataBasePath + "uiTemplates" + File.separator + "nginx-ws-ui.conf.template";
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception initializing SGSWSWebConsoleProxyFileDataImpl", e);
        }
    }

    @Override
    public StringBuilder getProxyFileData() {
        if (isProxyFileDataApplicable()) {
            logger.log(Level.INFO,"WS Web Console Proxy File Applicable for SGS");
            return new StringBuilder(getProxyData());
        }
        logger.log(Level.INFO,"WS Web Console Proxy File not Applicable for SGS");
        // The placeholder begins with # so the output stays a comment line rather than an empty
        // result.
        return new StringBuilder("#Empty WS Web Console Proxy File \n");
    }

    @Override
    public Boolean isProxyFileDataApplicable() {
        // Starts at FALSE, so an exception while reading the cache makes the section not
        // applicable.
        Boolean isApplicable = Boolean.FALSE;
        try {
            isApplicable =  SecureGatewayServerUtils.getKeyFromCache("ui.fws.enabled");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in SGSWSWebConsoleProxyFileDataImpl SGS UI", e);
        }
        return isApplicable;
    }
}
