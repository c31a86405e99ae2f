package com.me.galderel.server.nsserver;

import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.NotificationServiceAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The notification server's settings (port, TLS, client certificate authentication, polling) and
 * the jobs around them. The notification server reads its settings from conf/ns-settings.conf
 * under the server home; the TLS and client authentication choices are also kept in the database
 * (SyMParameter). A change the running notification server has still to take up is marked by
 * NS_SETTINGS_MODIFIED, which syncNSDynamicSettings clears once it is applied.
 */
public class NSUtil {

    private static final Logger LOGGER = Logger.getLogger("NSClientLogger");

    private static final String PORT_KEY = "ns.port";
    private static final String TLS_KEY = "IS_TLS_ENABLED";
    private static final String CLIENT_AUTH_KEY = "IS_CLIENT_AUTH_ENABLED";
    private static final String MODIFIED_KEY = "NS_SETTINGS_MODIFIED";
    private static final String TLS_PARAM = "NS_TLS_ENABLED";
    private static final String CLIENT_AUTH_PARAM = "NS_CLIENT_AUTH_ENABLED";
    private static final int CERTIFICATE_EXPIRY_WARNING_DAYS = 30;

    private static NSUtil nsUtil = null;

    public static synchronized NSUtil getInstance() {
        if (nsUtil == null) {
            nsUtil = new NSUtil();
        }
        return nsUtil;
    }

    private static NotificationServiceAPI getNotificationService() {
        return DCApiFactoryProvider.getNotificationServiceAPI();
    }

    private static File getSettingsFile() {
        return new File(System.getProperty("server.home", "."), "conf" + File.separator + "ns-settings.conf");
    }

    private synchronized Properties loadSettings() {
        Properties settings = new Properties();
        File file = getSettingsFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        return settings;
    }

    private synchronized void updateSettings(Map<String, String> values) throws IOException {
        Properties settings = loadSettings();
        settings.putAll(values);
        File file = getSettingsFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, "Notification server settings");
        }
    }

    private void updateSetting(String key, String value) throws IOException {
        Map<String, String> values = new HashMap<>();
        values.put(key, value);
        updateSettings(values);
    }

    /**
     * The notification server's settings file, with IS_NS_ENABLED, IS_NS_COMPONENT_ENABLED and
     * NS_STATUS as the notification server reports them.
     */
    public Properties getNSProperties() {
        Properties nsProperties = loadSettings();
        boolean isNSEnabled = getNotificationService().isNSEnabled();
        nsProperties.setProperty("IS_NS_ENABLED", String.valueOf(isNSEnabled));
        nsProperties.setProperty("IS_NS_COMPONENT_ENABLED", String.valueOf(getNotificationService().isNSComponentEnabled()));
        nsProperties.setProperty("NS_STATUS", isNSEnabled ? "Running" : "Stopped");
        return nsProperties;
    }

    /** The settings of getNSProperties by name, with the port under nsPort. */
    public Map getNSDetailsMap() {
        Map<String, Object> nsDetails = new HashMap<>();
        for (Map.Entry<Object, Object> entry : getNSProperties().entrySet()) {
            nsDetails.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        nsDetails.put("nsPort", getNSPort());
        return nsDetails;
    }

    public int getNSPort() {
        return getNotificationService().getNSPort();
    }

    /** Whether the notification server is set to take TLS connections. */
    public boolean isTLSEnabled() {
        return Boolean.parseBoolean(loadSettings().getProperty(TLS_KEY, "false").trim());
    }

    /** Whether the notification server is set to ask agents for their client certificate. */
    public boolean isClientAuthEnabled() {
        return Boolean.parseBoolean(loadSettings().getProperty(CLIENT_AUTH_KEY, "false").trim());
    }

    /** The TLS choice stored in the database; the settings file's when none is stored. */
    public boolean getTLSEnabledStatusFromDB() {
        String value = SyMUtil.getSyMParameter(TLS_PARAM);
        return value == null ? isTLSEnabled() : Boolean.parseBoolean(value);
    }

    /** The client authentication choice stored in the database; the settings file's when none is stored. */
    public boolean getClientAuthStatusFromDB() {
        String value = SyMUtil.getSyMParameter(CLIENT_AUTH_PARAM);
        return value == null ? isClientAuthEnabled() : Boolean.parseBoolean(value);
    }

    /**
     * Stores whether agents must show their client certificate. With applyNow the running
     * notification server is marked to take the change up.
     */
    public void updateNSClientAuth(boolean enableClientAuth, boolean applyNow) throws IOException {
        SyMUtil.updateSyMParameter(CLIENT_AUTH_PARAM, String.valueOf(enableClientAuth));
        updateSetting(CLIENT_AUTH_KEY, String.valueOf(enableClientAuth));
        if (applyNow) {
            setNSSettingsModificationStatus(true);
        }
        LOGGER.log(Level.INFO, "Notification server client authentication set to {0}", enableClientAuth);
    }

    /**
     * Stores whether the notification server takes only TLS connections, leaving the older plain
     * ones off. With applyNow the running notification server is marked to take the change up.
     */
    public void disableOldTLSVersions(boolean enableTLS, boolean applyNow) throws IOException {
        SyMUtil.updateSyMParameter(TLS_PARAM, String.valueOf(enableTLS));
        updateSetting(TLS_KEY, String.valueOf(enableTLS));
        if (applyNow) {
            setNSSettingsModificationStatus(true);
        }
        LOGGER.log(Level.INFO, "Notification server TLS set to {0}", enableTLS);
    }

    /** Stores the polling settings that are given; a null one keeps its value. */
    public void updateNSPollingProperties(Boolean isPollingEnabled, Integer nsPollingInterval, Integer lanReRegisterTimeOut, Integer wanReRegisterTimeOut) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (isPollingEnabled != null) {
            values.put("IS_POLLING_ENABLED", String.valueOf(isPollingEnabled));
        }
        if (nsPollingInterval != null) {
            values.put("NS_POLLING_INTERVAL", String.valueOf(nsPollingInterval));
        }
        if (lanReRegisterTimeOut != null) {
            values.put("LAN_RE_REGISTER_TIMEOUT", String.valueOf(lanReRegisterTimeOut));
        }
        if (wanReRegisterTimeOut != null) {
            values.put("WAN_RE_REGISTER_TIMEOUT", String.valueOf(wanReRegisterTimeOut));
        }
        updateSettings(values);
    }

    /** Marks whether the running notification server has still to take up changed settings. */
    public void setNSSettingsModificationStatus(boolean isModified) throws IOException {
        updateSetting(MODIFIED_KEY, String.valueOf(isModified));
    }

    /** The licence changed: the notification server has to take it up. */
    public void licenseModified() throws IOException {
        setNSSettingsModificationStatus(true);
    }

    /**
     * Stores the port agents connect to the notification server on. The answer contains
     * "Successfully" when the port was saved, and else tells why it was not.
     */
    public String saveNSPortSettings(int nsPort) throws IOException {
        if (nsPort < 1 || nsPort > 65535) {
            return "Invalid port number " + nsPort + ": it must be between 1 and 65535";
        }
        if (nsPort == getNSPort()) {
            return "Notification server port " + nsPort + " saved Successfully";
        }
        if (isPortInUse(nsPort)) {
            return "Port " + nsPort + " is used by another program";
        }
        updateSetting(PORT_KEY, String.valueOf(nsPort));
        setNSSettingsModificationStatus(true);
        LOGGER.log(Level.INFO, "Notification server port set to {0}", nsPort);
        return "Notification server port " + nsPort + " saved Successfully";
    }

    private static boolean isPortInUse(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Opens the notification server's port for incoming TCP connections in the Windows firewall;
     * false where that failed or the firewall is not Windows'.
     */
    public boolean addNSPortInFirewallException() {
        int nsPort = getNSPort();
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
            LOGGER.log(Level.WARNING, "Only the Windows firewall is managed; port {0} is not opened", nsPort);
            return false;
        }
        try {
            Process process = new ProcessBuilder("netsh", "advfirewall", "firewall", "add", "rule", "name=NotificationServer-" + nsPort,
                    "dir=in", "action=allow", "protocol=TCP", "localport=" + nsPort).redirectErrorStream(true).start();
            boolean opened = process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0;
            LOGGER.log(Level.INFO, "Notification server port {0} opened in the firewall: {1}", new Object[]{nsPort, opened});
            return opened;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to open port " + nsPort + " in the firewall", ex);
            return false;
        }
    }

    /**
     * Notes in NS_PORT_BLOCKED whether the running notification server's port takes connections
     * on this machine.
     */
    public void updateNSFirewallPortStatus() {
        if (!getNotificationService().isNSEnabled()) {
            return;
        }
        boolean isBlocked = !isPortInUse(getNSPort());
        SyMUtil.updateSyMParameter("NS_PORT_BLOCKED", String.valueOf(isBlocked));
        LOGGER.log(Level.INFO, "Notification server port blocked: {0}", isBlocked);
    }

    /** Hands changed settings to the running notification server, and clears the mark once it took them. */
    public void syncNSDynamicSettings() {
        Properties settings = loadSettings();
        if (!Boolean.parseBoolean(settings.getProperty(MODIFIED_KEY, "false").trim()) || !getNotificationService().isNSEnabled()) {
            return;
        }
        try {
            if (getNotificationService().updateTLS(isTLSEnabled())) {
                setNSSettingsModificationStatus(false);
                LOGGER.log(Level.INFO, "Notification server took up the changed settings");
            } else {
                LOGGER.log(Level.WARNING, "Notification server did not take up the changed settings; tried again on the next run");
            }
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to sync the notification server settings", ex);
        }
    }

    /**
     * Writes conf/ns-details.xml under the server home: the port, TLS and client authentication of
     * the notification server, for the agents.
     */
    public void generateNSDetailsXML() throws IOException {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "ns-details.xml");
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NSDetails>\n");
            writer.write("  <NSPort>" + getNSPort() + "</NSPort>\n");
            writer.write("  <IsTLSEnabled>" + isTLSEnabled() + "</IsTLSEnabled>\n");
            writer.write("  <IsClientAuthEnabled>" + isClientAuthEnabled() + "</IsClientAuthEnabled>\n");
            writer.write("</NSDetails>\n");
        }
        LOGGER.log(Level.INFO, "Notification server details written to {0}", file);
    }

    /**
     * Where agents show client certificates to the notification server, notes in
     * NS_CLIENT_CERT_EXPIRING whether the client root CA that signs them expires within 30 days
     * (or has expired).
     */
    public void checkNSClientCertificateExpiry() {
        if (!isClientAuthEnabled()) {
            return;
        }
        File certificateFile = ClientCertificateUtil.getInstance().getClientRootCACertificatePath().toFile();
        if (!certificateFile.isFile()) {
            LOGGER.log(Level.WARNING, "No client root CA at {0}", certificateFile);
            return;
        }
        try (InputStream in = new FileInputStream(certificateFile)) {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            long remaining = certificate.getNotAfter().getTime() - System.currentTimeMillis();
            boolean isExpiring = remaining <= TimeUnit.DAYS.toMillis(CERTIFICATE_EXPIRY_WARNING_DAYS);
            SyMUtil.updateSyMParameter("NS_CLIENT_CERT_EXPIRING", String.valueOf(isExpiring));
            LOGGER.log(isExpiring ? Level.WARNING : Level.INFO, "Client root CA expires on {0}", certificate.getNotAfter());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the client root CA " + certificateFile, ex);
        }
    }
}
