package com.me.mdm.server.profiles.config;

import com.adventnet.sym.webclient.mdm.config.BeanClassFactoryProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The payloads of the profile API by name: the CONFIG_ID a payload name (payload_id) stands for,
 * read from payload-configurations.properties beside this class, the table of its own an item of
 * the payload has (payload-tables.properties), and the ConfigHandler of the
 * payload, the class BeanClassFactoryProvider names for its CONFIG_ID. A handler class this tree
 * does not hold is served by DefaultConfigHandler, the handler of every plain payload.
 */
public class ProfileConfigurationUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    private static ProfileConfigurationUtil instance = null;

    private final Properties payloadConfigIds = new Properties();

    private final Properties payloadTables = new Properties();

    private ProfileConfigurationUtil() {
        try (InputStream in = ProfileConfigurationUtil.class.getResourceAsStream("payload-configurations.properties")) {
            if (in != null) {
                payloadConfigIds.load(in);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the payload configurations", ex);
        }
        try (InputStream in = ProfileConfigurationUtil.class.getResourceAsStream("payload-tables.properties")) {
            if (in != null) {
                payloadTables.load(in);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the payload tables", ex);
        }
    }

    public static synchronized ProfileConfigurationUtil getInstance() {
        if (instance == null) {
            instance = new ProfileConfigurationUtil();
        }
        return instance;
    }

    /**
     * The CONFIG_ID of the payload; null for a name that is no payload.
     */
    public Integer getConfigID(String payloadName) {
        String configId = payloadName == null ? null : payloadConfigIds.getProperty(payloadName.trim());
        return configId == null ? null : Integer.valueOf(configId.trim());
    }

    /**
     * The table of its own in which an item of the payload keeps its values (payload-tables.properties,
     * by CONFIG_DATA_ITEM_ID); null when the payload has none there.
     */
    public String getPayloadTable(String payloadName) {
        String table = payloadName == null ? null : payloadTables.getProperty(payloadName.trim());
        return table == null ? null : table.trim();
    }

    /**
     * A new instance of the ConfigHandler of the payload; null for a name that is no payload.
     */
    public Object getPayloadConfigurationHandler(String payloadName) {
        Integer configId = getConfigID(payloadName);
        if (configId == null) {
            return null;
        }
        String className = BeanClassFactoryProvider.getPayloadHandler(configId);
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException ex) {
            LOGGER.log(Level.INFO, "Handler {0} of payload {1} is not in this build, the default handler serves it", new Object[]{className, payloadName});
            return new DefaultConfigHandler();
        } catch (ReflectiveOperationException ex) {
            LOGGER.log(Level.SEVERE, "Cannot create the handler " + className + " of payload " + payloadName, ex);
            return new DefaultConfigHandler();
        }
    }
}
