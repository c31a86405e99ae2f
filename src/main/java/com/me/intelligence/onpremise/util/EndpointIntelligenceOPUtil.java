package com.me.intelligence.onpremise.util;

import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.intelligence.core.constants.EIDCConstants;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * On-premise helpers of Endpoint Intelligence: the custom logs its agents send and the nginx proxy
 * conf for the EA server.
 */
public class EndpointIntelligenceOPUtil {

    private static final Logger EA_LOGGER = Logger.getLogger(EIDCConstants.EA_LOGGER);

    private static final Logger EXCEPTION_LOGGER = Logger.getLogger(EIDCConstants.EA_EXCEPTION_LOGGER);

    static final String EA_PROXY_CONF_TEMPLATE = "nginx" + File.separator + "conf" + File.separator + "ea-proxy.conf.template";

    static final String EA_PROXY_CONF = "nginx" + File.separator + "conf" + File.separator + "ea-proxy.conf";

    /**
     * Writes the custom log a resource sent (directly, or through the distribution server of its
     * branch office) to the EA server log.
     */
    public void addCustomLog(String resourceId, String jsonContent, boolean isDS, long branchId) {
        if (isDS) {
            EA_LOGGER.log(Level.INFO, "Custom log of resource {0} through the distribution server of branch {1}: {2}", new Object[]{resourceId, branchId, jsonContent});
        } else {
            EA_LOGGER.log(Level.INFO, "Custom log of resource {0}: {1}", new Object[]{resourceId, jsonContent});
        }
    }

    /**
     * Renders the EA proxy conf of nginx (nginx/conf/ea-proxy.conf under the server home) from its
     * template with the current web server settings (placeholders %key%), as the web server's own conf
     * files are rendered. The tree ships no such template; without it nothing is rendered. A failure
     * is logged.
     */
    public void generateNginxEAProxy() {
        String serverHome = WebServerUtil.getServerHomeCanonicalPath();
        File template = new File(serverHome, EA_PROXY_CONF_TEMPLATE);
        if (!template.isFile()) {
            EA_LOGGER.log(Level.INFO, "No template {0}; no EA proxy conf rendered", template);
            return;
        }
        try {
            Properties wsProps = WebServerUtil.getWebServerSettings();
            wsProps.setProperty("server.home", serverHome.replace("\\", "/"));
            StartupUtil.findAndReplaceStrings(template.getPath(), new File(serverHome, EA_PROXY_CONF).getPath(), wsProps, "%");
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while generating the nginx EA proxy conf: ", e);
        }
    }
}
