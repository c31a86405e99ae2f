package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server as the agent installers of the remote offices name it: its addresses and port as the server
 * records them (DCServerInfo: SERVER_MAC_NAME, SERVER_FQDN, SERVER_MAC_IPADDR, SERVER_SEC_IPADDR, HTTPS_PORT ...)
 * and, when the server is reached through NAT, the NAT address and ports (NAT_ADDRESS, NAT_HTTPS_PORT ...).
 * Read when an installer is made, so each one takes the settings of that moment. Problems go to the logger of
 * the installers' creation. Inferred from its users (the agent installer creators) and the server's tables.
 */
public class DCServerSpec {

    private final Logger logger;

    public DCServerSpec(Logger logger) {
        this.logger = logger;
    }

    /** The server's settings for an agent installer, each value as text; those the server does not hold are left out. */
    public Properties getServerProperties() {
        Properties serverProps = new Properties();
        copy(SyMUtil.getDCServerInfo(), serverProps);
        try {
            copy(ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties(), serverProps);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read the NAT settings for the agent installers", ex);
        }
        return serverProps;
    }

    private static void copy(Properties from, Properties to) {
        if (from == null) {
            return;
        }
        for (Map.Entry<Object, Object> entry : from.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().toString().isEmpty()) {
                to.setProperty(entry.getKey().toString(), entry.getValue().toString());
            }
        }
    }
}
