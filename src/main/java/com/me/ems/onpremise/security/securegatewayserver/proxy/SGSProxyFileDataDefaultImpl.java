package com.me.ems.onpremise.security.securegatewayserver.proxy;

import java.util.logging.Logger;

public class SGSProxyFileDataDefaultImpl {

    private static final Logger LOGGER = Logger.getLogger(SGSProxyFileDataDefaultImpl.class.getName());    

    /* contents of proxy file, taken from the primary data */
    public String getProxyFileData() throws Exception {
        // Creates a new SGSProxyFilePrimaryData on every call and returns its builder's text as a
        // String.
        return new SGSProxyFilePrimaryData().getProxyFileData().toString();
    }

}
