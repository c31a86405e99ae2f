package com.me.devicemanagement.framework.server.summaryserver.integration.aplus.constants;

import java.io.File;

/**
 * Values of the report BI sync to the analytics integration.
 */
public class SSBISyncConstants {

    /** The folder under the server home where the data for the analytics integration is prepared. */
    public static final String APLUS_DATA_PATH = System.getProperty("server.home", "home") + File.separator + "aplusdata";

    private SSBISyncConstants() {
    }
}
