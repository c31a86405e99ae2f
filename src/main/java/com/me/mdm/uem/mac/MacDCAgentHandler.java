package com.me.mdm.uem.mac;

import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * The endpoint agent for Macs that MDM deploys as a package: its version is the one this server
 * ships (macagentversion of conf/product.conf).
 */
public class MacDCAgentHandler {

    /** The server holds one product.conf, so every customer gets the same version. */
    public String getDCAgentVersionFromProductConf(Long customerID) {
        return SyMUtil.getProductProperty("macagentversion");
    }
}
