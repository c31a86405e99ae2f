package com.adventnet.sym.server.util;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/**
 * The base of SecurityUtil: the security parameters (SecurityParams) and whether agents talk to
 * the server over HTTPS, inside the network (the default customer's post-install setting
 * ENABLE_HTTPS) and from branch offices (the security parameter ENABLE_WAN_HTTPS).
 */
public class SoMSecurityUtil extends com.me.devicemanagement.framework.server.util.SecurityUtil {

    public static Boolean isSecureCommunicationEnabled() {
        Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        return Boolean.valueOf(String.valueOf(AgentSettingsUtil.getAgentPostInstSettings(customerId).get("ENABLE_HTTPS")));
    }

    public static Boolean isWANSecureCommunicationEnabled() {
        return Boolean.valueOf(getSecurityParameter("ENABLE_WAN_HTTPS"));
    }
}
