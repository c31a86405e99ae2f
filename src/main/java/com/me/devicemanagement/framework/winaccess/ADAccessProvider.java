package com.me.devicemanagement.framework.winaccess;

import com.me.devicemanagement.framework.server.admin.DomainHandler;
import java.util.Map;

/**
 * The framework's access to Active Directory domains: everything of the server's AD access
 * provider (com.adventnet.sym.winaccess.ADAccessProvider), plus checking an account's password
 * against a domain controller.
 */
public class ADAccessProvider extends com.adventnet.sym.winaccess.ADAccessProvider {

    private static ADAccessProvider instance;

    public static synchronized ADAccessProvider getInstance() {
        if (instance == null) {
            instance = new ADAccessProvider();
        }
        return instance;
    }

    /**
     * Binds to the domain controller (LDAP, or LDAPS when isSSL, on the port; 389 or 636 when the
     * port is not set) as the login and
     * answers 0 when the password is accepted, else DomainHandler's error code
     * (DomainHandler.INVALID_CREDENTIALS for a refused password, DomainHandler.SERVER_NOT_REACHABLE
     * when the controller cannot be reached, 1 for other failures).
     */
    public int validatePasswordWithErrorCode(String domainName, String adDomainName, String dcName, String loginName,
                                             String password, boolean isSSL, int port) {
        int ldapPort = port > 0 ? port : (isSSL ? 636 : 389);
        Map result = DomainHandler.getInstance().validatePassWordForDomain(null, domainName, adDomainName, dcName, loginName, password, 0, isSSL, ldapPort);
        if (Boolean.TRUE.equals(result.get("VALID_PASSWORD"))) {
            return 0;
        }
        Object code = result.get("ERROR_CODE");
        return code instanceof Number ? ((Number) code).intValue() : 1;
    }
}
