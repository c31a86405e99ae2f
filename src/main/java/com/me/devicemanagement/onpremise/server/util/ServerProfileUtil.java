package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.persistence.StandAlonePersistence;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.util.DCLogUtil;
import com.me.devicemanagement.onpremise.winaccess.WmiAccessProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server profiles of the on-premise server. A profile (1 is the smallest) fixes the server's JRE
 * memory (jreMax, MB), the web server's limits (maxThread, maxConnections, acceptCount), the chat
 * bot's JRE memory (chatBoxJreMax, MB) and whether event-based summary is on (eventEnabled, 1/0).
 * Each profile's values and the hardware it needs (minCores, minRamGB) are read from
 * conf/server_profiles.conf as profile.N.key=value. The profile applied is kept in the server
 * parameter serverProfileSet, and the hardware it was worked out for in conf/server_hardware.conf.
 */
public class ServerProfileUtil extends StandAlonePersistence {

    private static final Logger logger = Logger.getLogger("ScalabilityLogger");

    public static final String SERVER_PROFILE_PARAM = "serverProfileSet";

    /** The values of the profile last read by getProfileParameters(int). */
    protected static HashMap<String, Integer> profileParametersCache = new HashMap<String, Integer>();

    private static Properties profileDefinitions = null;

    private static String confFile(String name) {
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + name;
    }

    /** The profile tool logs to logs/serverprofile_N.txt. */
    public static void initLogger() {
        Properties props = new Properties();
        props.setProperty("java.util.logging.FileHandler.pattern", (System.getProperty("server.home", "..") + File.separator + "logs" + File.separator + "serverprofile_%g.txt").replace("\\", "/"));
        props.setProperty("java.util.logging.FileHandler.limit", "5000000");
        props.setProperty("java.util.logging.FileHandler.count", "2");
        DCLogUtil.initLogger(props);
    }

    /** Reads the profile definitions; the tool cannot go on without them. */
    public static void invoke() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "..");
        }
        File file = new File(confFile("server_profiles.conf"));
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        profileDefinitions = StartupUtil.getProperties(file.getPath());
        logger.log(Level.INFO, "Server profile definitions read from {0}", file);
    }

    private static Properties getProfileDefinitions() throws Exception {
        if (profileDefinitions == null) {
            invoke();
        }
        return profileDefinitions;
    }

    /** The values of the profile; an undefined profile throws. */
    public static HashMap<String, Integer> getProfileParameters(int profile) throws Exception {
        String prefix = "profile." + profile + ".";
        HashMap<String, Integer> params = new HashMap<String, Integer>();
        for (String key : getProfileDefinitions().stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                params.put(key.substring(prefix.length()), Integer.parseInt(profileDefinitions.getProperty(key).trim()));
            }
        }
        if (params.isEmpty()) {
            throw new IllegalArgumentException("No server profile " + profile);
        }
        profileParametersCache = params;
        return params;
    }

    /** The physical processor cores of this server (wmic), or the processors the JVM sees when wmic cannot run. */
    public static int cpuPhysicalCoreCount() {
        int cores = 0;
        try {
            Process child = new ProcessBuilder("wmic", "cpu", "get", "NumberOfCores/Format:List").start();
            child.getOutputStream().close();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(child.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("NumberOfCores=")) {
                        cores += Integer.parseInt(line.substring("NumberOfCores=".length()).trim());
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "wmic cannot give the core count here: {0}", e.toString());
        }
        if (cores <= 0) {
            cores = Runtime.getRuntime().availableProcessors();
        }
        logger.log(Level.INFO, "Server core count : {0}", cores);
        return cores;
    }

    private static long ramInBytes() {
        String ram = WmiAccessProvider.getRAMDetails();
        return ram == null ? -1L : Long.parseLong(ram.trim());
    }

    /** The largest profile whose minimum cores and memory this server has; 1 when it meets none. */
    public static int eligibleProfileBasedOnHardware() {
        int eligible = 1;
        try {
            int cores = cpuPhysicalCoreCount();
            double ramGB = ramInBytes() / (1024.0 * 1024 * 1024);
            Properties defs = getProfileDefinitions();
            for (int profile = 1; defs.getProperty("profile." + profile + ".jreMax") != null; profile++) {
                int minCores = Integer.parseInt(defs.getProperty("profile." + profile + ".minCores", "0").trim());
                int minRamGB = Integer.parseInt(defs.getProperty("profile." + profile + ".minRamGB", "0").trim());
                if (cores >= minCores && ramGB >= minRamGB) {
                    eligible = profile;
                }
            }
            logger.log(Level.INFO, "Eligible profile for {0} cores and {1} GB RAM : {2}", new Object[]{cores, ramGB, eligible});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while finding the eligible profile", e);
        }
        return eligible;
    }

    /** True when the cores or memory differ from those recorded, nothing is recorded, or a recalculation was asked for. */
    public static boolean isHardwareChanged() {
        Properties stored = StartupUtil.getProperties(confFile("server_hardware.conf"));
        if (stored.isEmpty() || Boolean.parseBoolean(stored.getProperty("recalculate"))) {
            return true;
        }
        return !String.valueOf(cpuPhysicalCoreCount()).equals(stored.getProperty("cores"))
                || !String.valueOf(ramInBytes()).equals(stored.getProperty("ram"));
    }

    /** Records the server's present cores and memory, which the next isHardwareChanged compares with. */
    public static void createOrUpdateServerHardwareConf() {
        Properties props = new Properties();
        props.setProperty("cores", String.valueOf(cpuPhysicalCoreCount()));
        props.setProperty("ram", String.valueOf(ramInBytes()));
        props.setProperty("recalculate", "false");
        StartupUtil.storeProperties(props, confFile("server_hardware.conf"));
    }

    /** Marks whether the next profile calculation runs even when the hardware is unchanged. */
    public static void recalculateProfiles(boolean recalculate) {
        Properties props = new Properties();
        props.setProperty("recalculate", String.valueOf(recalculate));
        StartupUtil.storeProperties(props, confFile("server_hardware.conf"));
    }

    /** The server's JRE settings (conf/wrapper.conf). */
    public static Properties getJreProps() {
        return StartupUtil.getProperties(confFile("wrapper.conf"));
    }

    /** The web server's settings (conf/websettings.conf). */
    public static Properties getWebsettingsProps() {
        return StartupUtil.getProperties(confFile("websettings.conf"));
    }

    /** Applies the profile that fits the hardware. */
    public static void setProfileAutomatic(boolean overwriteValues) throws Exception {
        setServerProfile(eligibleProfileBasedOnHardware(), overwriteValues);
    }

    /**
     * Applies the profile: each value is raised to the profile's, or set to it when overwriteValues
     * is true; then the profile is recorded.
     */
    public static void setServerProfile(int profile, boolean overwriteValues) throws Exception {
        HashMap<String, Integer> params = getProfileParameters(profile);
        logger.log(Level.INFO, "Applying server profile {0} : {1}", new Object[]{profile, params});
        Properties jreProps = new Properties();
        putIfRaised(jreProps, getJreProps(), "wrapper.java.maxmemory", params.get("jreMax"), overwriteValues);
        if (!jreProps.isEmpty()) {
            StartupUtil.storeProperties(jreProps, confFile("wrapper.conf"));
        }
        Properties current = getWebsettingsProps();
        Properties webProps = new Properties();
        putIfRaised(webProps, current, "tomcat.maxThread", params.get("maxThread"), overwriteValues);
        putIfRaised(webProps, current, "tomcat.maxConnections", params.get("maxConnections"), overwriteValues);
        putIfRaised(webProps, current, "tomcat.acceptCount", params.get("acceptCount"), overwriteValues);
        if (webProps.getProperty("tomcat.maxConnections") != null) {
            webProps.setProperty("tomcat.dedicatedui.maxthreadconn", webProps.getProperty("tomcat.maxConnections"));
        }
        if (!webProps.isEmpty()) {
            StartupUtil.storeProperties(webProps, confFile("websettings.conf"));
        }
        SyMUtil.updateServerParameter(SERVER_PROFILE_PARAM, String.valueOf(profile));
    }

    private static void putIfRaised(Properties target, Properties current, String key, Integer value, boolean overwrite) {
        if (value == null) {
            return;
        }
        String now = current.getProperty(key);
        if (overwrite || now == null || Integer.parseInt(now.trim()) < value) {
            target.setProperty(key, String.valueOf(value));
        }
    }
}
