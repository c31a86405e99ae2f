package com.me.devicemanagement.framework.server.general;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The server's own settings: its home, name, ports and addresses, and the product it runs as.
 */
public interface UtilAccessAPI {

    String getServerHome();

    String getExternalServerHome();

    String getServerName();

    String getServerFQDNName();

    String getServerType();

    int getHttpServerPort();

    int getSSLPort();

    int getWebServerPort();

    Properties getWebServerSettings();

    String getServerURL();

    String getStaticServerURL();

    String getServerBaseUrlForMail();

    String getCrsBaseUrl();

    Properties getGeneralProperties();

    String getCustomerProduct();

    List<String> getProductList();

    int getInitialInstalledBuild();

    String getInstalledTime();

    boolean isMSP();

    String getUserNameForCurrentUser();

    boolean isFirstLogin(Long userID);

    Boolean isMultiSetAllowed(String threadLocalName);

    boolean isSecureGatewayServerConfigured();

    boolean isSgsExtAPIAccessEnabled();

    boolean isSgsMobileAppAccessEnabled();

    boolean isSgsUiAccessEnabled();

    void addAdditionalProductMetaProps(Map<String, Object> productMeta);

    /**
     * The value kept under the key in the deployment's secret store. An on-premise server has no such store: it
     * throws UnsupportedOperationException, which callers take as "not set".
     */
    default String getSecret(String key) {
        throw new UnsupportedOperationException("No secret store on this server for " + key);
    }
}
