package com.me.devicemanagement.framework.start.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether the server verifies the agents' authentication: the web server setting enable.auth.verify is "true"
 * (read once, when the class is loaded).
 */
public class AgentAuthenticationConstants {

    public static final boolean ENABLE_AUTH_VERIFY = readAuthVerify();

    private static boolean readAuthVerify() {
        try {
            return Boolean.parseBoolean(WebServerUtil.getWebServerSettings().getProperty("enable.auth.verify", "false").trim());
        } catch (Exception ex) {
            Logger.getLogger(AgentAuthenticationConstants.class.getName()).log(Level.WARNING, "Cannot read the web server settings", ex);
            return false;
        }
    }
}
