package com.me.devicemanagement.framework.server.api;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Default CommonUpdatesAPI. A value is looked up first among the update parameters the updates
 * check stored (UpdateParams, PARAM_NAME = key), then in the JSON object of
 * conf/common-updates.json under the server home, where a list or object value is given back as
 * its JSON text and any other value as its text. A missing key, a missing or unreadable file give
 * null. The file is read again on each call, so edits apply at once.
 */
public class CommonUpdatesImpl implements CommonUpdatesAPI {

    private static final Logger LOGGER = Logger.getLogger(CommonUpdatesImpl.class.getName());
    public static final String FILE_NAME = "common-updates.json";

    @Override
    public String getValue(String key) {
        if (key == null) {
            return null;
        }
        String stored = UpdatesParamUtil.getUpdParameter(key);
        if (stored != null) {
            return stored;
        }
        JSONObject updates = readFile();
        if (updates == null || !updates.has(key) || updates.isNull(key)) {
            return null;
        }
        return updates.get(key).toString();
    }

    private static JSONObject readFile() {
        try {
            String home = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
            File file = new File(home + File.separator + "conf" + File.separator + FILE_NAME);
            if (!file.isFile()) {
                return null;
            }
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read conf/" + FILE_NAME, ex);
            return null;
        }
    }
}
