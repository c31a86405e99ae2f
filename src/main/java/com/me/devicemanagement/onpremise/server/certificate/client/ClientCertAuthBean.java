package com.me.devicemanagement.onpremise.server.certificate.client;

import com.me.devicemanagement.framework.utils.JsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The settings of client certificate authentication, read once from conf/client-cert-auth.json under the server
 * home: a JSON object whose groups become maps, e.g. clientCertAuthIntroducedAgentVersion with windowsAgentVersion,
 * linuxAgentVersion and macAgentVersion (the agent versions that brought client certificates). A missing file gives
 * an empty group.
 */
public class ClientCertAuthBean {

    private static final Logger LOGGER = Logger.getLogger("AgentServerAuthLogger");
    private static ClientCertAuthBean instance;
    private final Map<String, Object> clientCertAuthConfig = new HashMap<>();

    private ClientCertAuthBean() {
        clientCertAuthConfig.put("clientCertAuthIntroducedAgentVersion", new HashMap<String, Object>());
        File file = new File(System.getProperty("server.home", "home") + File.separator + "conf" + File.separator + "client-cert-auth.json");
        if (!file.isFile()) {
            return;
        }
        try {
            JSONObject json = JsonUtils.loadJsonFile(file);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                clientCertAuthConfig.put(key, value instanceof JSONObject ? new HashMap<>(((JSONObject) value).toMap()) : value);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the client certificate authentication settings of " + file, ex);
        }
    }

    public static synchronized ClientCertAuthBean getInstance() {
        if (instance == null) {
            instance = new ClientCertAuthBean();
        }
        return instance;
    }

    public Map<String, Object> getClientCertAuthConfig() {
        return clientCertAuthConfig;
    }
}
