package com.me.devicemanagement.framework.server.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ServerSettingsAPI from the settings files under the server home: conf/proxy.conf (proxyHost, proxyPort,
 * proxyUser, proxyPass; empty when the server connects directly) and conf/websettings.conf (certificate.type); the
 * NAT settings (NAT_ADDRESS, NAT_HTTPS_PORT ...) are the ones saved in DCServerNATInfo.
 */
public class ServerSettingsImpl implements ServerSettingsAPI {

    private static final Logger LOGGER = Logger.getLogger(ServerSettingsImpl.class.getName());

    private static Properties readConf(String fileName) {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home", "home"), "conf" + File.separator + fileName);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        return props;
    }

    @Override
    public Properties getProxyConfiguration() {
        return readConf("proxy.conf");
    }

    /**
     * The proxy to reach the URL through: the given details where they name a proxy host, else the server's.
     */
    @Override
    public Properties getProxyConfiguration(String url, Properties proxyDetails) {
        if (proxyDetails != null && proxyDetails.getProperty("proxyHost") != null) {
            return proxyDetails;
        }
        return getProxyConfiguration();
    }

    @Override
    public Properties getNATConfigurationProperties() {
        return com.me.devicemanagement.onpremise.server.settings.nat.NATHandler.getNATConfigurationProperties();
    }

    /**
     * The kind of certificate the web server uses (websettings.conf certificate.type, 1 when not set); 3 stands for
     * a certificate imported with its root.
     */
    @Override
    public int getCertificateType() {
        String type = readConf("websettings.conf").getProperty("certificate.type", "1");
        return Integer.parseInt(type.trim());
    }
}
