package com.me.devicemanagement.framework.utils;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The framework's tunable settings, one JSON object: conf/framework-configurations.json under the server
 * home, with conf/dynamic-settings.json (the settings the server downloads, see DynamicSettingsProvider)
 * laid over it. Read once; a value set temporarily lasts until the server stops.
 */
public class FrameworkConfigurations {

    private static final Logger LOGGER = Logger.getLogger(FrameworkConfigurations.class.getName());
    private static final String[] FILES = {"framework-configurations.json", "dynamic-settings.json"};
    private static JSONObject configurations = null;

    public static synchronized JSONObject getFrameworkConfigurations() {
        if (configurations == null) {
            JSONObject loaded = new JSONObject();
            for (String name : FILES) {
                File file = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + name);
                if (!file.isFile()) {
                    continue;
                }
                try {
                    JSONObject json = JsonUtils.loadJsonFile(file);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        loaded.put(key, json.get(key));
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Unable to read the framework configurations of " + file, ex);
                }
            }
            configurations = loaded;
        }
        return configurations;
    }

    /** The value of the key inside the group; the default when the group or the key is missing. */
    public static Object getSpecificPropertyIfExists(String groupKey, String key, Object defaultValue) {
        JSONObject group = getFrameworkConfigurations().optJSONObject(groupKey);
        return group != null && group.has(key) ? group.get(key) : defaultValue;
    }

    /** Sets the setting for the running server; the files are not changed. */
    public static synchronized void temporarilySetFrameworkConfigurations(String key, Object value) {
        getFrameworkConfigurations().put(key, value);
    }
}
