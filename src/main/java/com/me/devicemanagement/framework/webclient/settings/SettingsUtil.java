package com.me.devicemanagement.framework.webclient.settings;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.api.ServerSettingsAPI;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the server settings pages.
 */
public class SettingsUtil {

    private static final Logger LOGGER = Logger.getLogger(SettingsUtil.class.getName());

    /** The settings pages' logger, which the product's SettingsUtil uses. */
    protected static Logger logger = Logger.getLogger("SettingsLogger");

    /** Whether an address is saved for reaching the server through NAT (NAT_ADDRESS set and not blank). */
    public static boolean isNATConfigured() {
        try {
            ServerSettingsAPI settings = ApiFactoryProvider.getServerSettingsAPI();
            Properties nat = settings == null ? null : settings.getNATConfigurationProperties();
            Object address = nat == null ? null : nat.get("NAT_ADDRESS");
            return address != null && !address.toString().trim().isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the NAT settings", ex);
            return false;
        }
    }
}
