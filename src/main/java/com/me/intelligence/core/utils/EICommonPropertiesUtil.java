package com.me.intelligence.core.utils;

import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;

/**
 * The common settings of the Endpoint Intelligence module: conf/ei-common.properties under the server
 * home, read on each lookup. The tree names no such setting and ships no file; without it every
 * lookup answers null.
 */
public class EICommonPropertiesUtil {

    public static final String EI_COMMON_PROPERTIES_FILE = "conf" + File.separator + "ei-common.properties";

    private EICommonPropertiesUtil() {
    }

    /**
     * The value of the setting; null when it is not set.
     */
    public static String getProperty(String propName) {
        return StartupUtil.getProperties(WebServerUtil.getServerHomeCanonicalPath() + File.separator + EI_COMMON_PROPERTIES_FILE).getProperty(propName);
    }
}
