package com.me.devicemanagement.onpremise.server.util;

import com.me.devicemanagement.framework.server.api.DemoUtilImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether the server runs as the product's demo, as the framework tells it. Once the value is loaded from the
 * server's settings (loadDemoModeValFromConf), that value holds until it is loaded again.
 */
public class DemoUtil extends DemoUtilImpl {

    protected Logger logger = Logger.getLogger(DemoUtil.class.getName());

    private Boolean demoMode = null;

    /** Reads the demo mode from the server's settings (demo.mode) and keeps it. */
    public void loadDemoModeValFromConf() {
        demoMode = super.isDemoMode();
        logger.log(Level.INFO, "Demo mode: {0}", demoMode);
    }

    @Override
    public boolean isDemoMode() {
        return demoMode != null ? demoMode : super.isDemoMode();
    }
}
