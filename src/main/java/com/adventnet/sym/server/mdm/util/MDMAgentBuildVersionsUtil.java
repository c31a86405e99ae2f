package com.adventnet.sym.server.mdm.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The details of the MDM agents' builds (e.g. agentstaticserverurl, the server the agent files are
 * fetched from): server home/conf/MDM/mdmAgentBuildVersions.properties, one key a line. The agents' static
 * server is this server (its static server address) unless the file names another.
 */
public class MDMAgentBuildVersionsUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /** The value of the key; null when the file or the key is missing. */
    public static String getMDMAgentInfo(String key) {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "MDM" + File.separator + "mdmAgentBuildVersions.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Exception while reading " + file, ex);
            }
        }
        if ("agentstaticserverurl".equals(key) && props.getProperty(key) == null) {
            return ApiFactoryProvider.getUtilAccessAPI().getStaticServerURL() + "/";
        }
        return props.getProperty(key);
    }
}
