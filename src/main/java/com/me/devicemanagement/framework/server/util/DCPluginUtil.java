package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's part as a plug-in of a help desk server. The server runs as a plug-in when the integration
 * parameter DC_PluginMode (table IntegrationParams) is "true". The product's subclass handles the requests
 * the help desk server sends.
 */
public class DCPluginUtil {

    static final String PLUGIN_MODE_PARAM = "DC_PluginMode";

    private static final Logger LOGGER = Logger.getLogger("SDPIntegrationLog");

    private static DCPluginUtil pluginUtil;

    public static synchronized DCPluginUtil getInstance() {
        if (pluginUtil == null) {
            pluginUtil = new DCPluginUtil();
        }
        return pluginUtil;
    }

    public boolean isPlugin() {
        try {
            DataObject paramDO = SyMUtil.getPersistence().get("IntegrationParams",
                    new Criteria(Column.getColumn("IntegrationParams", "PARAM_NAME"), PLUGIN_MODE_PARAM, QueryConstants.EQUAL));
            return !paramDO.isEmpty() && Boolean.parseBoolean((String) paramDO.getFirstValue("IntegrationParams", "PARAM_VALUE"));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read whether the server runs as a plug-in", ex);
            return false;
        }
    }
}
