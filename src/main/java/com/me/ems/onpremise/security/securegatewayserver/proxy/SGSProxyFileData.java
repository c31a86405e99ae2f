package com.me.ems.onpremise.security.securegatewayserver.proxy;

/**
 * Supplies proxy file contents, plus a flag saying whether those contents apply.
 */
public interface SGSProxyFileData {
    /**
     * get the contents of file
     */
    StringBuilder getProxyFileData();
    
    /**
     * Whether this implementation's contents apply to the proxy file.
     */
    Boolean isProxyFileDataApplicable();
}
