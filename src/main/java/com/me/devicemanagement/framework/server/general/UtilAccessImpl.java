/*
 * Answers questions about the server's home, name, ports, URLs, product and features. It reads the
 * two settings files afresh on every call with no caching, so an edit takes effect on the next
 * call. readConf gives an empty Properties for a missing or unreadable file, in which case each
 * getter falls back to its default or to null. intSetting turns a missing or non-numeric value
 * into its default. The current user's name comes from the AuthUtilAccessAPI of
 * ApiFactoryProvider, and first-login state comes from SyMUtil's user parameters.
 */
package com.me.devicemanagement.framework.server.general;

import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * UtilAccessAPI from the settings files under the server home: conf/websettings.conf (ports) and
 * conf/product.conf (the server's name and type, the product and its install details).
 */
public class UtilAccessImpl implements UtilAccessAPI {

    private static final Logger LOGGER = Logger.getLogger(UtilAccessImpl.class.getName());

    private static Properties readConf(String fileName) {
        Properties props = new Properties();
        // When server.home is unset, the folder "home" under the working directory is used, the
        // same default as getServerHome and FileAccessImpl.
        File file = new File(System.getProperty("server.home", "home"), "conf" + File.separator + fileName);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                // A read failure is logged, and whatever was loaded before it is kept, so callers
                // mostly see defaults.
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        return props;
    }

    private static int intSetting(Properties props, String key, int defaultValue) {
        String value = props.getProperty(key);
        try {
            // Example: " 8443 " gives 8443 after trimming, while "abc" logs a warning and gives
            // the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Setting {0} is not a number: {1}", new Object[]{key, value});
            return defaultValue;
        }
    }

    @Override
    public String getServerHome() {
        return System.getProperty("server.home", "home");
    }

    @Override
    public String getExternalServerHome() {
        return getServerHome();
    }

    @Override
    public String getServerName() {
        return getGeneralProperties().getProperty("server.name", "127.0.0.1");
    }

    @Override
    public String getServerFQDNName() {
        return getGeneralProperties().getProperty("server.fqdn", getServerName());
    }

    @Override
    public String getServerType() {
        // Gives null when the key is unset; getCrsBaseUrl and getInstalledTime behave the same
        // way.
        return getGeneralProperties().getProperty("server.type");
    }

    @Override
    public int getHttpServerPort() {
        // the port the server runs on: the start's (-Dhttp.port, set to the port it answers on), else the setting
        Properties settings = getWebServerSettings();
        if (System.getProperty("http.port") != null) {
            // settings is a fresh copy read from the file on this call, so this change never
            // reaches disk. 8020 applies when neither the property nor the file gives a port.
            settings.setProperty("http.port", System.getProperty("http.port"));
        }
        return intSetting(settings, "http.port", 8020);
    }

    @Override
    public int getSSLPort() {
        // Gives 8383 when websettings.conf has no https.port or holds a non-number there.
        return intSetting(getWebServerSettings(), "https.port", 8383);
    }

    /**
     * The port the web server answers on: the server runs plain HTTP.
     */
    @Override
    public int getWebServerPort() {
        return getHttpServerPort();
    }

    @Override
    public Properties getWebServerSettings() {
        return readConf("websettings.conf");
    }

    @Override
    public String getServerURL() {
        return "http://" + getServerName() + ":" + getWebServerPort();
    }

    @Override
    public String getStaticServerURL() {
        return getServerURL();
    }

    @Override
    public String getServerBaseUrlForMail() {
        return getServerURL();
    }

    @Override
    public String getCrsBaseUrl() {
        return getGeneralProperties().getProperty("crs.base.url");
    }

    @Override
    public Properties getGeneralProperties() {
        return readConf("product.conf");
    }

    @Override
    public String getCustomerProduct() {
        return getGeneralProperties().getProperty("productcode", "");
    }

    @Override
    public List<String> getProductList() {
        List<String> products = new ArrayList<>();
        // Example: "a, b,,c" gives [a, b, c]. Without a products entry, the product code alone is
        // used, and when that is unset too, the list is empty.
        for (String product : getGeneralProperties().getProperty("products", getCustomerProduct()).split(",")) {
            if (!product.trim().isEmpty()) {
                products.add(product.trim());
            }
        }
        return products;
    }

    @Override
    public int getInitialInstalledBuild() {
        return intSetting(getGeneralProperties(), "initial.installed.build", 0);
    }

    @Override
    public String getInstalledTime() {
        return getGeneralProperties().getProperty("installed.time");
    }

    @Override
    public boolean isMSP() {
        // parseBoolean accepts "true" in any case and treats every other value as false; the sgs
        // flags below are read the same way.
        return Boolean.parseBoolean(getGeneralProperties().getProperty("msp", "false"));
    }

    @Override
    public String getUserNameForCurrentUser() {
        AuthUtilAccessAPI authUtil = ApiFactoryProvider.getAuthUtilAccessAPI();
        // Gives null when ApiFactoryProvider has no AuthUtilAccessAPI.
        return authUtil == null ? null : authUtil.getLoginName();
    }

    /**
     * A user signs in for the first time while no sign-in of theirs is recorded in the user parameters.
     */
    @Override
    public boolean isFirstLogin(Long userID) {
        return SyMUtil.getUserParameter(userID, "lastLoginTime") == null;
    }

    /**
     * Thread values named in the setting threadlocal.multiset.allowed may be set over again without a warning.
     */
    @Override
    public Boolean isMultiSetAllowed(String threadLocalName) {
        for (String name : getGeneralProperties().getProperty("threadlocal.multiset.allowed", "").split(",")) {
            // Each listed name is trimmed, then matched exactly and case-sensitively. A null name
            // never matches, and an unset setting allows none.
            if (name.trim().equals(threadLocalName)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    @Override
    public boolean isSecureGatewayServerConfigured() {
        return Boolean.parseBoolean(getGeneralProperties().getProperty("sgs.configured", "false"));
    }

    @Override
    public boolean isSgsExtAPIAccessEnabled() {
        // Each sgs access flag counts only while sgs.configured is true, so all three are false
        // without it.
        return isSecureGatewayServerConfigured() && Boolean.parseBoolean(getGeneralProperties().getProperty("sgs.extapi.access", "false"));
    }

    @Override
    public boolean isSgsMobileAppAccessEnabled() {
        return isSecureGatewayServerConfigured() && Boolean.parseBoolean(getGeneralProperties().getProperty("sgs.mobileapp.access", "false"));
    }

    @Override
    public boolean isSgsUiAccessEnabled() {
        return isSecureGatewayServerConfigured() && Boolean.parseBoolean(getGeneralProperties().getProperty("sgs.ui.access", "false"));
    }

    /**
     * The product adds nothing beyond the keys its caller puts.
     */
    @Override
    public void addAdditionalProductMetaProps(Map<String, Object> productMeta) {
    }
}
