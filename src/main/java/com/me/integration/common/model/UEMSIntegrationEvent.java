package com.me.integration.common.model;

import java.util.Properties;

/**
 * What an integration event tells its listeners: the integrated application's name and, where the event
 * carries them, its settings.
 */
public class UEMSIntegrationEvent {

    private final String appName;
    private Properties properties;

    public UEMSIntegrationEvent(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
