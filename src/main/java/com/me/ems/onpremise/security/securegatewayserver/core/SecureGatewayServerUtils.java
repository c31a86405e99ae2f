package com.me.ems.onpremise.security.securegatewayserver.core;

import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.core.SecureGatewayServerAPI;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.model.SecureGatewayServerSettings;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileDataDefaultImpl;
import com.me.ems.onpremise.security.securitysettings.SecuritySettingsUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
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

    /**
     * Whether the licence gives the gateway free of charge. Only the licence server grants that, and its stand-in
     * refuses, so the gateway always needs its licence or trial here.
     */
    public static boolean isSgsFreeFeatureEnabled() {
        return false;
    }

    /** The gateway setting of mobile app access: the apps reach the server through the installed gateway. */
    public static boolean isSgsMobileAppAccessEnabled() {
        return isSecureGatewayServerConfigured() && getKeyFromCache("mobile.app.sgs.enabled");
    }

    /** The gateway setting of external API access: API clients reach the server through the installed gateway. */
    public static boolean isSgsExtAPIAccessEnabled() {
        return isSecureGatewayServerConfigured() && getKeyFromCache("external.api.sgs.enabled");
    }

    /**
     * Whether the web console may be opened through the gateway: it is installed, and the time given for its
     * console access (security parameter sgsUiAccessExpiryTime) has not run out or the administrator acknowledged
     * the access (isSGSUiAccessAcknowledged).
     */
    public static boolean isSGSUIAccessAllowed() {
        return isSecureGatewayServerConfigured() && (Boolean.parseBoolean(SecurityUtil.getSecurityParameter("isSGSUiAccessAcknowledged"))
                || SecuritySettingsUtil.getInstance().getExpiryInDaysFromSecurityParams("sgsUiAccessExpiryTime") > 0L);
    }

    /** Whether mobile app access may be switched on: a gateway is installed. */
    public static boolean isSGSMobileAppAccessAllowed() {
        return isSecureGatewayServerConfigured();
    }

    /** Whether external API access may be switched on: a gateway is installed. */
    public static boolean isSGSExternalAPIAccessAllowed() {
        return isSecureGatewayServerConfigured();
    }

    /** Whether the administrator chose not to set up a gateway (security parameter isSGSConfigSkipped). */
    public static boolean isSgsConfigSkipped() {
        return Boolean.parseBoolean(SecurityUtil.getSecurityParameter("isSGSConfigSkipped"));
    }

    /** Whether the console should still ask for a gateway: none is installed and setting one up was not skipped. */
    public static boolean isSGSToBeEnabled() {
        return !isSecureGatewayServerConfigured() && !isSgsConfigSkipped();
    }

    /**
     * Switches web console access through the gateway ("enableUIAccess"); "IS_SGS_UI_ACCESS_AUTO_DISABLED" true
     * records that the server turned it off when its time ran out (kept as the security parameter of that name,
     * false for a change by a user). Gives the new state as "enableUIAccess".
     */
    public static Map enableOrDisableUIAccess(Map<String, Boolean> uiAccessInfo, String userName) throws Exception {
        boolean enable = Boolean.TRUE.equals(uiAccessInfo.get("enableUIAccess"));
        SecureGatewayServerPropertiesUtils.setSGSProperty("ui.fws.enabled", String.valueOf(enable));
        SecurityUtil.updateSecurityParameter("IS_SGS_UI_ACCESS_AUTO_DISABLED", String.valueOf(Boolean.TRUE.equals(uiAccessInfo.get("IS_SGS_UI_ACCESS_AUTO_DISABLED"))));
        LOGGER.log(Level.INFO, "Web console access through the secure gateway server set to {0} by {1}", new Object[]{enable, userName});
        Map<String, Object> result = new HashMap<>();
        result.put("enableUIAccess", isSgsUiAccessEnabled());
        return result;
    }

    /** Switches mobile app access through the gateway ("enableMobileAppAccess"); gives the new state under the same key. */
    public static Map enableOrDisableMobileAppAccess(Map<String, Boolean> accessInfo, String userName) throws Exception {
        boolean enable = Boolean.TRUE.equals(accessInfo.get("enableMobileAppAccess"));
        SecureGatewayServerPropertiesUtils.setSGSProperty("mobile.app.sgs.enabled", String.valueOf(enable));
        LOGGER.log(Level.INFO, "Mobile app access through the secure gateway server set to {0} by {1}", new Object[]{enable, userName});
        Map<String, Object> result = new HashMap<>();
        result.put("enableMobileAppAccess", isSgsMobileAppAccessEnabled());
        return result;
    }

    /** Switches external API access through the gateway ("enableExtAPIAccess"); gives the new state under the same key. */
    public static Map enableOrDisableExternalAPIAccess(Map<String, Boolean> accessInfo, String userName) throws Exception {
        boolean enable = Boolean.TRUE.equals(accessInfo.get("enableExtAPIAccess"));
        SecureGatewayServerPropertiesUtils.setSGSProperty("external.api.sgs.enabled", String.valueOf(enable));
        LOGGER.log(Level.INFO, "External API access through the secure gateway server set to {0} by {1}", new Object[]{enable, userName});
        Map<String, Object> result = new HashMap<>();
        result.put("enableExtAPIAccess", isSgsExtAPIAccessEnabled());
        return result;
    }

    /**
     * Hides the console message that points the administrator to the gateway's access settings (SGS_ADV_SETTINGS)
     * once those settings are changed.
     */
    public static void checkAndHideMessageSGSAdvSettings() {
        MessageProvider.getInstance().hideMessage("SGS_ADV_SETTINGS");
    }

    /** The product's update details of the gateway (PRODUCT_SGS_SETTINGS_API), when the product gives them. */
    public static void setSGSUpdateDetails(SecureGatewayServerSettings secureGatewayServerSettings) throws Exception {
        SecureGatewayServerAPI productSGSSettingsApi = ApiFactoryProvider.getProductSGSSettingsApi();
        if (productSGSSettingsApi != null) {
            productSGSSettingsApi.setSGSUpdateDetails(secureGatewayServerSettings);
        }
    }

    /** The proxy file the gateway runs with, as the proxy data pieces build it. */
    public static String getProxyFile() throws Exception {
        return new SGSProxyFileDataDefaultImpl().getProxyFileData();
    }

    /** The server's security settings the gateway follows (trusted communication, plain HTTP turned off), as text. */
    public static Map<String, Object> getSecurityConfigurations() {
        Map<String, Object> configurations = new HashMap<>();
        Properties details = SecuritySettingsUtil.getInstance().getSecuritySettingsDetails();
        for (String name : details.stringPropertyNames()) {
            configurations.put(name, details.getProperty(name));
        }
        return configurations;
    }

    /**
     * The web server's certificates the gateway presents, as PEM text: serverCertificate, rootCertificate and, when
     * the certificate has one, intermediateCertificate (the files SSLCertificateUtil names). The private key is not
     * handed out. Fails when the server certificate cannot be read.
     */
    public static Map<String, String> getCertificateFromServer() throws Exception {
        SSLCertificateUtil sslCertificateUtil = SSLCertificateUtil.getInstance();
        Map<String, String> certificates = new HashMap<>();
        certificates.put("serverCertificate", readText(sslCertificateUtil.getServerCertificateFilePath()));
        String rootCertificate = sslCertificateUtil.getServerCACertificateFilePath();
        if (rootCertificate != null && new File(rootCertificate).isFile()) {
            certificates.put("rootCertificate", readText(rootCertificate));
        }
        String intermediateCertificate = sslCertificateUtil.getIntermediateCertificateFilePath();
        if (intermediateCertificate != null && new File(intermediateCertificate).isFile()) {
            certificates.put("intermediateCertificate", readText(intermediateCertificate));
        }
        return certificates;
    }

    private static String readText(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Whether the server takes the connections the gateway forwards to it, on the ports it forwards them to:
     * "tcpPort" (the NAT NS port) and "wssPort" (the NAT RDS HTTPS port), tried on this machine. A forwarding the
     * gateway does not do (tcpForwardingEnabled, wssForwardingEnabled) counts as reachable.
     */
    public static Map getSecureGatewayServerStatus() throws Exception {
        Map<String, Object> status = new HashMap<>();
        status.put("tcpPort", !getKeyFromCache("tcpForwardingEnabled") || isPortOpen("127.0.0.1", natPort("NAT_NS_PORT")));
        status.put("wssPort", !getKeyFromCache("wssForwardingEnabled") || isPortOpen("127.0.0.1", natPort("NAT_RDS_HTTPS_PORT")));
        return status;
    }

    /**
     * Whether the installed gateway takes connections on the ports it forwards: "tcpReachable" (the NAT NS port)
     * and "wssReachable" (the NAT RDS HTTPS port) at its host (installedHostName). A forwarding it does not do
     * counts as reachable.
     */
    public static Map secureGatewayServerPortsStatus() throws Exception {
        String host = SecureGatewayServerPropertiesUtils.getSGSProperty("installedHostName");
        Map<String, Object> status = new HashMap<>();
        status.put("tcpReachable", !getKeyFromCache("tcpForwardingEnabled") || (host != null && isPortOpen(host.trim(), natPort("NAT_NS_PORT"))));
        status.put("wssReachable", !getKeyFromCache("wssForwardingEnabled") || (host != null && isPortOpen(host.trim(), natPort("NAT_RDS_HTTPS_PORT"))));
        return status;
    }

    /** The security parameter holding the time (ms) by which a gateway server is to be set up. */
    public static final String SGS_ENFORCING_TIME = "sgsEnforcingTime";

    /** Days given to set up a gateway server once the console starts asking for one. */
    public static final long SGS_ENFORCING_DAYS = 30L;

    /**
     * The licence allows the gateway again: a gateway that was installed and only turned off when the licence
     * stopped allowing it (sgsStatus "false" with no uninstall after its install) is turned on again, in its
     * settings and in the SyM parameter forwarding_server_config.
     */
    public static void enableSGSConfiguration() {
        try {
            String host = SecureGatewayServerPropertiesUtils.getSGSProperty("installedHostName");
            String installed = SecureGatewayServerPropertiesUtils.getSGSProperty("installationTime");
            String uninstalled = SecureGatewayServerPropertiesUtils.getSGSProperty("uninstallationTime");
            // both times are "yyyy-MM-dd HH:mm:ss", so their text order is their time order
            boolean uninstalledSince = uninstalled != null && (installed == null || uninstalled.compareTo(installed) >= 0);
            if (host == null || host.trim().isEmpty() || isSecureGatewayServerConfigured() || uninstalledSince) {
                return;
            }
            SecureGatewayServerPropertiesUtils.setSGSProperty("sgsStatus", "true");
            com.me.devicemanagement.framework.server.util.SyMUtil.updateSyMParameter("forwarding_server_config", "true");
            LOGGER.log(Level.INFO, "Secure gateway server at {0} turned on again for the licence", host);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to turn the secure gateway server configuration on", ex);
        }
    }

    /**
     * Keeps the time by which a gateway server is to be set up (SGS_ENFORCING_TIME): set SGS_ENFORCING_DAYS from now
     * when the console starts asking for one (isSGSToBeEnabled) and none is set, removed once it no longer asks.
     */
    public static void addOrUpdateEnforcingSGSTime() {
        try {
            if (!isSGSToBeEnabled()) {
                SecurityUtil.deleteSecurityParameter(SGS_ENFORCING_TIME);
            } else if (SecurityUtil.getSecurityParameter(SGS_ENFORCING_TIME) == null) {
                SecurityUtil.updateSecurityParameter(SGS_ENFORCING_TIME,
                        String.valueOf(System.currentTimeMillis() + java.util.concurrent.TimeUnit.DAYS.toMillis(SGS_ENFORCING_DAYS)));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to keep the time to set up a secure gateway server", ex);
        }
    }

    private static Integer natPort(String key) throws Exception {
        Object port = NATHandler.getNATConfigurationProperties().get(key);
        return port == null ? null : Integer.valueOf(port.toString().trim());
    }

    private static boolean isPortOpen(String host, Integer port) {
        if (port == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Port " + port + " of " + host + " does not answer: " + ex);
            return false;
        }
    }
}
