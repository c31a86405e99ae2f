package com.me.devicemanagement.onpremise.server.startupstatus;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells the administrator at the server's machine how the start goes: subscribed to the startup
 * status topic, it opens the web console in the machine's default browser once the "Server
 * started" status arrives. Where the machine has no desktop, the console's address is logged.
 */
public class StartupStatusNotifierImpl implements MessageListener {

    private static final Logger LOGGER = Logger.getLogger(StartupStatusNotifierImpl.class.getName());

    /** The topic the startup status (a Properties whose "message" is e.g. "Server started") is published on. */
    public static final String STARTUP_STATUS_TOPIC = "StartupStatusTopic";

    private static StartupStatusNotifierImpl instance = null;
    private boolean subscribed = false;

    public static synchronized StartupStatusNotifierImpl getInstance() {
        if (instance == null) {
            instance = new StartupStatusNotifierImpl();
        }
        return instance;
    }

    /** Subscribes once to the startup status topic. */
    public synchronized void subscribeStartupStatusNotification() {
        if (!subscribed) {
            Messenger.subscribe(STARTUP_STATUS_TOPIC, this, false, null);
            subscribed = true;
            LOGGER.log(Level.INFO, "Subscribed to the startup status");
        }
    }

    @Override
    public void onMessage(Object msg) {
        if (!(msg instanceof Properties)) {
            return;
        }
        String status = ((Properties) msg).getProperty("message");
        LOGGER.log(Level.INFO, "Startup status: {0}", status);
        if ("Server started".equalsIgnoreCase(status)) {
            openWebConsole();
        }
    }

    private void openWebConsole() {
        String url = "http://127.0.0.1:" + WebServerUtil.getHttpPort() + "/";
        try {
            if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                LOGGER.log(Level.INFO, "Web console opened at {0}", url);
            } else {
                LOGGER.log(Level.INFO, "No desktop to open the web console on; it is at {0}", url);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to open the web console at " + url, e);
        }
    }
}
