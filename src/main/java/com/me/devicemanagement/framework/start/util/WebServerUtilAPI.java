/*
 * Contract for the web server's settings as Properties: reading, refreshing and storing them, the
 * web socket gateway switch, and write access to shares and repositories. Most readers and the
 * store method declare Exception, so callers must handle settings that cannot be read or saved.
 */
package com.me.devicemanagement.framework.start.util;

import java.util.Properties;

/**
 * The web server's settings as the product keeps them (set with WebServerUtil.setInstanceClass).
 */
public interface WebServerUtilAPI {

    Properties getWebServerSettings() throws Exception;

    Properties getWebServerSettings(Boolean convertWebSettingsPropsBasedOnArch) throws Exception;

    void updateDsWebSettings(Properties wsProps);

    boolean isWebSocketGatewayEnabled();

    Properties getWSSettingsProps() throws Exception;

    void storeProperWebServerSettings(Properties webServerProps) throws Exception;

    boolean hasWriteAccess(String sharePath);

    int refreshWebServerSettings();

    Properties getRepositoriesAccessStatus();

    void setDsWebSettingsFileChangedStatus(String status) throws Exception;
}
