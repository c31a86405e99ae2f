package com.me.dcop.uac.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out the user account service, built on the first lookup from the class set for
 * DC_USER_ACCOUNT_SERVICE_CLASS and kept after that.
 */
public class UacFactoryProvider {

    private UacFactoryProvider() {
    }

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    private static UserAccountService userAccountService = null;

    public static synchronized UserAccountService getUserAccountServiceObject() {
        if (userAccountService == null) {
            LOGGER.log(Level.INFO, "'UserAccountService' Object is null, Hence creating a new Object.");
            userAccountService = (UserAccountService) ApiFactoryProvider.getImplClassInstance("DC_USER_ACCOUNT_SERVICE_CLASS");
        }
        return userAccountService;
    }
}
