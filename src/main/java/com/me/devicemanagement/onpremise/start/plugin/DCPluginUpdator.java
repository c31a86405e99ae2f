package com.me.devicemanagement.onpremise.start.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Switches the server's start between running on its own and running as a plug-in of a help desk
 * server. The start reads its JRE settings from conf/wrapper.conf; a plug-in's settings wait beside
 * it as conf/wrapper_plugin.conf and the standalone ones as conf/wrapper_standalone.conf. These two
 * file names are this build's own choice.
 */
public class DCPluginUpdator {

    private static final Logger LOGGER = Logger.getLogger("SDPIntegrationLog");

    static final String WRAPPER_CONF = "wrapper.conf";
    static final String PLUGIN_WRAPPER_CONF = "wrapper_plugin.conf";
    static final String STANDALONE_WRAPPER_CONF = "wrapper_standalone.conf";

    private DCPluginUpdator() {
    }

    /**
     * Puts the plug-in's wrapper settings in place of wrapper.conf when isPlugin (keeping the
     * standalone ones aside), or the standalone ones back when not. Nothing changes when the
     * settings to put in place are not there, that is when they are already in use.
     */
    public static void renameWrapperPluginConf(boolean isPlugin) throws IOException {
        File confDir = new File(System.getProperty("server.home"), "conf");
        File wrapperConf = new File(confDir, WRAPPER_CONF);
        File incoming = new File(confDir, isPlugin ? PLUGIN_WRAPPER_CONF : STANDALONE_WRAPPER_CONF);
        File outgoing = new File(confDir, isPlugin ? STANDALONE_WRAPPER_CONF : PLUGIN_WRAPPER_CONF);
        if (!incoming.isFile()) {
            LOGGER.log(Level.INFO, "Wrapper settings for plug-in mode {0} already in use", isPlugin);
            return;
        }
        if (wrapperConf.isFile()) {
            Files.move(wrapperConf.toPath(), outgoing.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(incoming.toPath(), wrapperConf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        LOGGER.log(Level.INFO, "Wrapper settings switched to {0} for plug-in mode {1}", new Object[] { incoming.getName(), isPlugin });
    }
}
