package com.me.mdm.server.factory.android;

import com.adventnet.sym.server.mdm.apps.android.AndroidAppLicenseMgmtHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out the app management command handler of an Android management type: the class
 * app-mgmt-command-handlers.properties beside this class names for "platform type.management
 * type" (9 Google-managed devices, 10 devices of the product's own agent), a new instance per
 * call, since a handler keeps the state of the command it runs. A type it names no class for, or
 * a class this build does not hold, gets the plain AndroidAppLicenseMgmtHandler.
 */
public class GoogleMgmtFactoryProvider {

    private static final Logger LOGGER = Logger.getLogger("MDMGoogleMgmtLogger");

    private static Properties handlers = null;

    private static synchronized Properties getHandlers() {
        if (handlers == null) {
            Properties properties = new Properties();
            try (InputStream in = GoogleMgmtFactoryProvider.class.getResourceAsStream("app-mgmt-command-handlers.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Cannot read the app management command handlers", ex);
            }
            handlers = properties;
        }
        return handlers;
    }

    public AndroidAppLicenseMgmtHandler getAppMgmtCommandHandler(int platformType, int androidMgmtType) {
        String className = getHandlers().getProperty(platformType + "." + androidMgmtType);
        if (className != null) {
            try {
                return (AndroidAppLicenseMgmtHandler) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException ex) {
                LOGGER.log(Level.WARNING, "App management command handler " + className + " of management type " + androidMgmtType + " is not in this build", ex);
            }
        }
        return new AndroidAppLicenseMgmtHandler();
    }
}
