package com.me.ems.summaryserver.common.util;

import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.File;
import java.util.Properties;

/**
 * The probe server's own properties that it reports to its summary server (such as
 * probe.saml.status), kept in conf/ProbeProperties.properties under the server home.
 */
public class ProbePropertyUtil {

    static String getProbePropertiesFile() {
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + "ProbeProperties.properties";
    }

    /** Sets the property, keeping the others in the file. */
    public static synchronized void updateProbeProperty(String key, String value) {
        Properties props = new Properties();
        props.setProperty(key, value);
        StartupUtil.storeProperties(props, getProbePropertiesFile());
    }
}
