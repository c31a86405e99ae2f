package com.me.devicemanagement.onpremise.start.util;

import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.server.start.ServerStart;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The on-premise server's web server: its settings (conf/websettings.conf and conf/wssettings.conf under the
 * server home), the conf files rendered from them (nginx/conf/*.template, placeholders %key%), and the nginx
 * process that serves them.
 */
public class WebServerUtil {
    protected static Logger logger = Logger.getLogger(WebServerUtil.class.getName());

    public static final String WEB_SETTINGS_CONF = "conf" + File.separator + "websettings.conf";
    public static final String WS_SETTINGS_CONF = "conf" + File.separator + "wssettings.conf";
    public static final String MAINTENANCE_MODE_FILE = "webapps" + File.separator + "DesktopCentral" + File.separator + "maintenance.html";
    public static final String DEFAULT_WEBSERVER_NAME = "nginx";
    private static final String NGINX_CONF_FILE = "nginx" + File.separator + "conf" + File.separator + "nginx.conf";
    private static final String NGINX_CONF_TEMPLATE_FILE = "nginx" + File.separator + "conf" + File.separator + "nginx.conf.template";
    private static final String NGINX_SSL_CONF_FILE = "nginx" + File.separator + "conf" + File.separator + "nginx-ssl.conf";
    private static final String NGINX_SSL_CONF_TEMPLATE_FILE = "nginx" + File.separator + "conf" + File.separator + "nginx-ssl.conf.template";
    private static final String DEFAULT_SSL_PROTOCOLS = "TLSv1.2";

    public static String getServerHomeCanonicalPath() {
        String serverHome = System.getProperty("server.home", ".");
        try {
            return new File(serverHome).getCanonicalPath();
        } catch (IOException ex) {
            return new File(serverHome).getAbsolutePath();
        }
    }

    private static String webSettingsFile() {
        return getServerHomeCanonicalPath() + File.separator + WEB_SETTINGS_CONF;
    }

    public static Properties getWebServerSettings() throws Exception {
        return getWebServerSettings(Boolean.TRUE);
    }

    /**
     * The settings as written. With convertWebSettingsPropsBasedOnArch, a setting kept per architecture
     * (key.64bit, key.32bit) is also given under its plain key, with the value for the architecture the
     * server runs as.
     */
    public static Properties getWebServerSettings(Boolean convertWebSettingsPropsBasedOnArch) throws Exception {
        Properties props = StartupUtil.getProperties(webSettingsFile());
        if (Boolean.TRUE.equals(convertWebSettingsPropsBasedOnArch)) {
            String suffix = "." + StartupUtil.dcProductArch().replace("-", "");
            for (String key : props.stringPropertyNames()) {
                if (key.endsWith(suffix)) {
                    props.setProperty(key.substring(0, key.length() - suffix.length()), props.getProperty(key));
                }
            }
        }
        return props;
    }

    public static void storeProperWebServerSettings(Properties webServerProps) throws Exception {
        StartupUtil.storeProperties(webServerProps, webSettingsFile());
    }

    /**
     * Stores the settings; with generateConfFiles the web server's conf files are rendered again from them.
     */
    public static void storeProperWebServerSettings(Properties webServerProps, Boolean generateConfFiles) throws Exception {
        storeProperWebServerSettings(webServerProps);
        if (Boolean.TRUE.equals(generateConfFiles)) {
            generateWebServerConfFiles();
        }
    }

    /**
     * The protocol of the connector that the server's web server (com.me.server.start.ServerStart) bound on the port:
     * its web port (http.port) and the remote control gateway's plain port (ws.port); null where it bound none.
     */
    public static String getConnectorProtocolByPort(String port) {
        return ServerStart.getBoundConnectorProtocol(Integer.parseInt(port.trim()));
    }

    /**
     * Whether one of the server's connectors is bound on the port and listens on it.
     */
    public static boolean isPortStarted(String port) {
        if (getConnectorProtocolByPort(port) == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(port.trim())), 2000);
            return true;
        } catch (IOException | NumberFormatException ex) {
            return false;
        }
    }

    public static void addOrUpdateWebServerProps(String key, String value) throws Exception {
        Properties props = new Properties();
        props.setProperty(key, value);
        StartupUtil.storeProperties(props, webSettingsFile());
    }

    public static Properties getWSSettingsProps() throws Exception {
        return StartupUtil.getProperties(getServerHomeCanonicalPath() + File.separator + WS_SETTINGS_CONF);
    }

    public static void storeWSSettingsProps(Properties wsSettingsProps) throws Exception {
        StartupUtil.storeProperties(wsSettingsProps, getServerHomeCanonicalPath() + File.separator + WS_SETTINGS_CONF);
    }

    private static String getSetting(String key, String defaultValue) {
        try {
            return getWebServerSettings(false).getProperty(key, defaultValue).trim();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read the web server settings", ex);
            return defaultValue;
        }
    }

    private static int getIntSetting(String key, int defaultValue) {
        try {
            return Integer.parseInt(getSetting(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException ex) {
            logger.log(Level.WARNING, "Invalid value for {0} in the web server settings", key);
            return defaultValue;
        }
    }

    public static int getHttpPort() {
        return getIntSetting("http.port", 8020);
    }

    public static int getHttpsPort() {
        return getIntSetting("https.port", 8383);
    }

    /**
     * The port agents and browsers reach the server on: the https port when https is enforced, else the
     * http port.
     */
    public static int getServerPort() {
        return Boolean.parseBoolean(getSetting("enforce.https.communication", "false")) ? getHttpsPort() : getHttpPort();
    }

    public static String getWebServerName() {
        return getSetting("webserver.name", DEFAULT_WEBSERVER_NAME);
    }

    public static String getWebSettingsSamlFqdnName() {
        return getSetting("saml.fqdn.name", "");
    }

    public static int getApacheLogFilesCountToMaintain() {
        return getIntSetting("webserver.logfiles.count", 10);
    }

    public static String getApacheAccessLogFileNamePrefix() {
        return getSetting("webserver.accesslog.prefix", "access");
    }

    public static String getApacheErrorLogFileNamePrefix() {
        return getSetting("webserver.errorlog.prefix", "error");
    }

    public static boolean hasWriteAccess(String sharePath) {
        if (sharePath == null || sharePath.trim().isEmpty()) {
            return false;
        }
        File dir = new File(sharePath);
        if (!dir.isDirectory()) {
            return false;
        }
        try {
            File probe = File.createTempFile("writeaccess", ".tmp", dir);
            return probe.delete();
        } catch (IOException ex) {
            logger.log(Level.INFO, "No write access to " + sharePath, ex);
            return false;
        }
    }

    /**
     * Runs the command, logs what it prints and answers its exit code.
     */
    public static int executeCommand(String[] command) throws Exception {
        logger.log(Level.INFO, "Executing command: {0}", Arrays.toString(command));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.log(Level.INFO, line);
            }
        }
        int exitCode = process.waitFor();
        logger.log(Level.INFO, "Command exited with {0}", exitCode);
        return exitCode;
    }

    /**
     * The ssl protocols the settings allow (apache.sslprotocol, comma or space separated), TLSv1.2 when unset.
     */
    public static String getSSLProtocol(Properties wsProps) {
        String protocols = wsProps.getProperty("apache.sslprotocol");
        if (protocols == null || protocols.trim().isEmpty()) {
            return DEFAULT_SSL_PROTOCOLS;
        }
        return protocols.trim();
    }

    /**
     * Of the protocols asked for, those the web socket server supports (a space separated list), kept in the
     * order asked; the supported list itself when none matches.
     */
    public static String getWebSocketSupportedProtocols(String sslProtocols, String supportedProtocols) {
        Set<String> supported = new LinkedHashSet<>(Arrays.asList(supportedProtocols.trim().split("[,\\s]+")));
        StringBuilder result = new StringBuilder();
        for (String protocol : sslProtocols.trim().split("[,\\s]+")) {
            if (supported.contains(protocol)) {
                result.append(result.length() == 0 ? "" : ",").append(protocol);
            }
        }
        return result.length() == 0 ? String.join(",", supported) : result.toString();
    }

    /**
     * Fills the basic auth placeholders: the auth lines stay in the conf only when
     * enable.domain.folder.auth is true, else they are commented out.
     */
    public static void setBasicAuth(Properties wsProps) {
        boolean enabled = Boolean.parseBoolean(wsProps.getProperty("enable.domain.folder.auth", "false"));
        wsProps.setProperty("basic.auth.comment", enabled ? "" : "#");
    }

    /**
     * Fills the gzip placeholder: agent downloads are compressed when agent.gzip.compression is true.
     */
    public static void includeGzipCompressionFiles(Properties wsProps) {
        boolean enabled = Boolean.parseBoolean(wsProps.getProperty("agent.gzip.compression", "false"));
        wsProps.setProperty("gzip.comment", enabled ? "" : "#");
    }

    /**
     * Fills the client certificate placeholder: agents must show their certificate when agent.wo.cca is not
     * true.
     */
    public static void setClientCertAuthForCID(Properties wsProps) {
        boolean withoutCca = Boolean.parseBoolean(wsProps.getProperty("agent.wo.cca", "false"));
        wsProps.setProperty("ssl.verify.client", withoutCca ? "optional" : "on");
    }

    /**
     * Renders nginx/conf/nginx.conf and nginx/conf/nginx-ssl.conf from their templates with the current settings.
     */
    public static void generateWebServerConfFiles() throws Exception {
        Properties wsProps = getWebServerSettings();
        String serverHome = getServerHomeCanonicalPath();
        wsProps.setProperty("server.home", serverHome.replace("\\", "/"));
        setBasicAuth(wsProps);
        includeGzipCompressionFiles(wsProps);
        wsProps.setProperty("apache.sslprotocol", getSSLProtocol(wsProps).replaceAll(",", " "));
        renderTemplate(serverHome, NGINX_CONF_TEMPLATE_FILE, NGINX_CONF_FILE, wsProps);
        setClientCertAuthForCID(wsProps);
        renderTemplate(serverHome, NGINX_SSL_CONF_TEMPLATE_FILE, NGINX_SSL_CONF_FILE, wsProps);
    }

    private static void renderTemplate(String serverHome, String template, String target, Properties wsProps) throws Exception {
        File templateFile = new File(serverHome, template);
        if (templateFile.isFile()) {
            StartupUtil.findAndReplaceStrings(templateFile.getPath(), new File(serverHome, target).getPath(), wsProps, "%");
        } else {
            logger.log(Level.INFO, "No template {0}; {1} left as it is", new Object[]{templateFile, target});
        }
    }

    /**
     * Renders the conf files again and reloads the web server. Answers 0 when done, 1 when rendering failed.
     */
    public static int refreshWebServerSettings() {
        try {
            generateWebServerConfFiles();
            NginxServerUtils.reloadNginxServer();
            return 0;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to refresh the web server settings", ex);
            return 1;
        }
    }

    public static void startWebServer(String serverHome) throws Exception {
        NginxServerUtils.startNginxServer(serverHome);
    }

    public static void stopServers() {
        NginxServerUtils.stopNginxServer();
    }
}
