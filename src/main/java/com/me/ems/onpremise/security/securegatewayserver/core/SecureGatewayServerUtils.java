package com.me.ems.onpremise.security.securegatewayserver.core;

import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * State of the secure gateway server.
 */
public class SecureGatewayServerUtils {

    private static final Logger LOGGER = Logger.getLogger("SecurityLogger");

    /** How long the check of the gateway waits for it to take a connection. */
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    /** Whether a gateway server is installed: its last install or uninstall report left sgsStatus "true". */
    public static boolean isSecureGatewayServerConfigured() {
        return Boolean.parseBoolean(SecureGatewayServerPropertiesUtils.getSGSProperty("sgsStatus"));
    }

    /**
     * The gateway setting of the key as a flag, from the settings held in memory
     * (SecureGatewayServerPropertiesUtils): true only when it is set to "true".
     */
    public static Boolean getKeyFromCache(String key) {
        return Boolean.parseBoolean(SecureGatewayServerPropertiesUtils.getSGSProperty(key));
    }

    /** Whether the web console is reached through the installed gateway server ("ui.fws.enabled"). */
    public static boolean isSgsUiAccessEnabled() {
        return isSecureGatewayServerConfigured() && getKeyFromCache("ui.fws.enabled");
    }

    /**
     * Whether the installed gateway server is up: it takes a connection at its host (installedHostName,
     * as its install reported) on the port it forwards to the server's web port, the NAT HTTPS port (the
     * server's https.port when no NAT port is saved). False when no gateway is installed.
     */
    public static boolean isSecureGatewayServerRunning() {
        String host = SecureGatewayServerPropertiesUtils.getSGSProperty("installedHostName");
        if (!isSecureGatewayServerConfigured() || host == null || host.trim().isEmpty()) {
            return false;
        }
        try (Socket socket = new Socket()) {
            Object port = NATHandler.getNATConfigurationProperties().get("NAT_HTTPS_PORT");
            if (port == null) {
                port = WebServerUtil.getWebServerSettings().getProperty("https.port");
            }
            socket.connect(new InetSocketAddress(host.trim(), Integer.parseInt(port.toString().trim())), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "The secure gateway server at " + host + " does not answer: " + ex);
            return false;
        }
    }

    /**
     * The error body of a failed gateway request: an APIException's own errorCode and errorMsg, any
     * other exception as the internal error GENERIC0005 with its message.
     */
    public static Map getExceptionMap(Exception exception) {
        if (exception instanceof APIException) {
            return ((APIException) exception).toJSONObject().toMap();
        }
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("errorCode", "GENERIC0005");
        errorMap.put("errorMsg", exception.getMessage() != null ? exception.getMessage() : exception.getClass().getName());
        return errorMap;
    }

    /**
     * Notes the gateway server's install (true) or uninstall, with its time, in the server's information file
     * (logs/server_info.props under the installation folder), beside the other entries there.
     */
    public static void updateSGSinstallEventInServerInfoProps(Boolean installed) throws Exception {
        String serverInfoFile = com.me.devicemanagement.onpremise.server.util.SyMUtil.getInstallationDir() + java.io.File.separator + "logs"
                + java.io.File.separator + "server_info.props";
        java.util.Properties sgsProps = new java.util.Properties();
        sgsProps.setProperty("SGS.Installed", String.valueOf(Boolean.TRUE.equals(installed)));
        sgsProps.setProperty(Boolean.TRUE.equals(installed) ? "SGS.InstalledTime" : "SGS.UninstalledTime", String.valueOf(System.currentTimeMillis()));
        com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil.storeProperties(sgsProps, serverInfoFile, true);
        LOGGER.log(Level.INFO, "Secure gateway server install state noted in {0}: {1}", new Object[]{serverInfoFile, installed});
    }
}
