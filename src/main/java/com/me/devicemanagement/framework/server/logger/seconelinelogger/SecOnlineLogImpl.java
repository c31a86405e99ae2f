package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import com.me.devicemanagement.framework.utils.FrameworkConfigurations;

/**
 * Default SecOnlineLogAPI: the logger is on unless conf/framework-configurations.json has
 * {"security_oneline_logger": {"enabled": false}}. A value that is not a boolean is read as
 * text ("true" or "false", case ignored).
 */
public class SecOnlineLogImpl implements SecOnlineLogAPI {

    @Override
    public boolean isSecurityLoggerEnabled() {
        Object value = FrameworkConfigurations.getSpecificPropertyIfExists("security_oneline_logger", "enabled", Boolean.TRUE);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null || !"false".equalsIgnoreCase(value.toString().trim());
    }
}
