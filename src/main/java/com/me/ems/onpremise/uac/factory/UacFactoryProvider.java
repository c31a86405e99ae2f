package com.me.ems.onpremise.uac.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;
import com.me.ems.onpremise.uac.api.v1.service.factory.UserAccountService;

/**
 * The user account service and its validator for this kind of server. Only the standalone server's
 * user account service is part of this build; its validator adds no checks beyond those
 * UserAccountValidator holds itself.
 */
public class UacFactoryProvider {

    static final String USER_ACCOUNT_STANDALONE = "com.me.ems.onpremise.uac.api.v1.service.UserAccountServiceImpl";

    private UacFactoryProvider() {
    }

    public static UserAccountService getUserAccountServiceObject() {
        return (UserAccountService) ImplementationFactory.getImplementationClass(USER_ACCOUNT_STANDALONE, null, null);
    }

    public static UserAccountValidator getUserAccountValidatorObject() {
        return new UserAccountValidator() {
        };
    }
}
