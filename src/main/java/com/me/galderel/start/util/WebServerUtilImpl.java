package com.me.galderel.start.util;

import com.adventnet.sym.server.tools.RDSUtil;
import com.me.devicemanagement.framework.start.util.WebServerUtilAPI;
import com.me.devicemanagement.onpremise.webclient.common.SYMClientUtil;

import java.util.Properties;

/**
 * The on-premise server's web server settings behind the framework's WebServerUtil: the settings
 * files of the server home (conf/websettings.conf, conf/wssettings.conf) as the on-premise
 * WebServerUtil keeps them, and the distribution servers' web settings as DCWebServerUtil
 * generates them.
 */
public class WebServerUtilImpl implements WebServerUtilAPI {

    @Override
    public Properties getWebServerSettings() throws Exception {
        return DCWebServerUtil.getWebServerSettings();
    }

    @Override
    public Properties getWebServerSettings(Boolean convertWebSettingsPropsBasedOnArch) throws Exception {
        return DCWebServerUtil.getWebServerSettings(convertWebSettingsPropsBasedOnArch);
    }

    @Override
    public void updateDsWebSettings(Properties wsProps) {
        DCWebServerUtil.updateDsWebSettings(wsProps);
    }

    /**
     * Whether remote sessions go through the server's WebSocket gateway, that is, not through the
     * gateway of the computer itself (as the remote control settings report it).
     */
    @Override
    public boolean isWebSocketGatewayEnabled() {
        return !RDSUtil.getInstance().isMyComputerGatewayEnabled();
    }

    @Override
    public Properties getWSSettingsProps() throws Exception {
        return DCWebServerUtil.getWSSettingsProps();
    }

    @Override
    public void storeProperWebServerSettings(Properties webServerProps) throws Exception {
        DCWebServerUtil.storeProperWebServerSettings(webServerProps);
    }

    @Override
    public boolean hasWriteAccess(String sharePath) {
        return DCWebServerUtil.hasWriteAccess(sharePath);
    }

    @Override
    public int refreshWebServerSettings() {
        return DCWebServerUtil.refreshWebServerSettings();
    }

    /** Whether the patch store and the software repository can be reached (store_access_status, swrepository_access_status). */
    @Override
    public Properties getRepositoriesAccessStatus() {
        return SYMClientUtil.webServerLocationReachableProps();
    }

    @Override
    public void setDsWebSettingsFileChangedStatus(String status) throws Exception {
        DCWebServerUtil.setDsWebSettingsFileChangedStatus(status);
    }
}
