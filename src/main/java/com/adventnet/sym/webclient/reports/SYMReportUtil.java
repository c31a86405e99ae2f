package com.adventnet.sym.webclient.reports;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.util.Properties;

/**
 * Helpers of the reports and of the mails that link to the console.
 */
public class SYMReportUtil {

    /**
     * The console's address as seen from outside the network: the saved NAT address and its HTTPS
     * port (NAT_ADDRESS, NAT_HTTPS_PORT); null when no NAT address is saved.
     */
    public static String getServerNATURL() {
        Properties natProps = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
        if (natProps == null || natProps.get("NAT_ADDRESS") == null || natProps.get("NAT_ADDRESS").toString().isEmpty()) {
            return null;
        }
        Object httpsPort = natProps.get("NAT_HTTPS_PORT");
        return "https://" + natProps.get("NAT_ADDRESS") + (httpsPort == null ? "" : ":" + httpsPort);
    }
}
