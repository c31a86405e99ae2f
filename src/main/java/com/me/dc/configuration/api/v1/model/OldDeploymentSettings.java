package com.me.dc.configuration.api.v1.model;

import java.util.Properties;

/**
 * The old-style deployment settings of a patch collection (window, reboot, skip), the same settings
 * OldPatchConfigCollection holds.
 */
public class OldDeploymentSettings extends OldPatchConfigCollection {

    /** The settings as collection properties, each under its field name; unset ones are left out. */
    public Properties oldDeploymentSettingsProps() {
        Properties props = new Properties();
        putIfSet(props, "windowStartTime", windowStartTime);
        putIfSet(props, "windowStopTime", windowStopTime);
        putIfSet(props, "rebootValue", rebootValue);
        putIfSet(props, "excludeServer", excludeServer);
        putIfSet(props, "rebootTimeOut", rebootTimeOut);
        putIfSet(props, "rebootMessage", rebootMessage);
        putIfSet(props, "showProgress", showProgress);
        putIfSet(props, "skipCollection", skipCollection);
        putIfSet(props, "skipTillTime", skipTillTime);
        putIfSet(props, "skipCollTime", skipCollTime);
        putIfSet(props, "skipScheduleDate", skipScheduleDate);
        putIfSet(props, "skipShceduleTime", skipShceduleTime);
        return props;
    }

    private static void putIfSet(Properties props, String key, Object value) {
        if (value != null) {
            props.put(key, value);
        }
    }
}
