package com.me.devicemanagement.framework.server.api;

import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * The server runs as a demo when the product setting demo.mode is true.
 */
public class DemoUtilImpl implements DemoUtilAPI {

    @Override
    public boolean isDemoMode() {
        return Boolean.parseBoolean(SyMUtil.getProductProperties().getProperty("demo.mode", "false"));
    }
}
