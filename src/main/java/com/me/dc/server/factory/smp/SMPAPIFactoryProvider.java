package com.me.dc.server.factory.smp;

import com.me.dc.server.addons.utils.SMPCommonUtilAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/**
 * Hands out the implementations of the security modules, each named by a settings key (see
 * ApiFactoryProvider). A key that is not set gives null.
 */
public class SMPAPIFactoryProvider extends ApiFactoryProvider {

    public static final String SMP_COMMON_UTIL_API_CLASS = "SMP_COMMON_UTIL_API_CLASS";

    public static SMPCommonUtilAPI getSmpCommonUtilAPI() {
        return (SMPCommonUtilAPI) getImplClassInstance(SMP_COMMON_UTIL_API_CLASS);
    }
}
