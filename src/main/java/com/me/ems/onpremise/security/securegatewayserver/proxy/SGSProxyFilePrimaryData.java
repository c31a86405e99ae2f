package com.me.ems.onpremise.security.securegatewayserver.proxy;

/**
 * The innermost piece of the secure gateway server's proxy file: the primary proxy template under
 * conf/sgs, which every add-on piece wraps and appends to. It always applies.
 */
public class SGSProxyFilePrimaryData extends BaseSGSProxyFileData {

    public SGSProxyFilePrimaryData() {
        this.filePath = primaryProxyDataBasePath + "nginx-proxy.conf.template";
    }

    @Override
    public StringBuilder getProxyFileData() {
        return new StringBuilder(getProxyData());
    }

    @Override
    public Boolean isProxyFileDataApplicable() {
        return true;
    }
}
