package com.me.devicemanagement.onpremise.server.metrack;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.lang.management.ManagementFactory;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The installation's own details that the usage data carries: the installation id (DID) and
 * whether it is known, the machine's operating system, memory, country and language. Product
 * editions extend this and add their own keys (MEDCInstallationDetails). Each call builds a new
 * set from this machine and the server's settings; nothing leaves the server.
 */
public class MEInstallationDetails {

    private static final Logger LOGGER = Logger.getLogger("METrackLog");

    public Properties getInstallationDetails() {
        Properties details = new Properties();
        details.putAll(getDID());
        details.setProperty("OS", getOSDetails());
        details.setProperty("Ram", getRamDetails());
        details.putAll(getCountryInfo());
        return details;
    }

    /** DID and DID_Status: "Available", or "DIDNotAvailable" when the installation has no id yet. */
    public Properties getDID() {
        Properties props = new Properties();
        String did = null;
        try {
            did = SyMUtil.getDIDValue();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the DID", e);
        }
        boolean available = did != null && !did.trim().isEmpty() && !did.equalsIgnoreCase("DIDNotAvailable");
        props.setProperty("DID", available ? did : "DIDNotAvailable");
        props.setProperty("DID_Status", available ? "Available" : "DIDNotAvailable");
        return props;
    }

    /** Name, version and architecture of this machine's operating system. */
    public String getOSDetails() {
        return System.getProperty("os.name", "") + " " + System.getProperty("os.version", "") + " " + System.getProperty("os.arch", "");
    }

    /** This machine's physical memory in MB; "" when the platform does not tell it. */
    public String getRamDetails() {
        try {
            java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            if (os instanceof com.sun.management.OperatingSystemMXBean) {
                long bytes = ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize();
                return String.valueOf(bytes / (1024L * 1024L));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the memory size", e);
        }
        return "";
    }

    /** OS_Country and OS_Lang of the machine's default locale. */
    public Properties getCountryInfo() {
        Properties props = new Properties();
        Locale locale = Locale.getDefault();
        props.setProperty("OS_Country", locale.getCountry());
        props.setProperty("OS_Lang", locale.getLanguage());
        return props;
    }
}
