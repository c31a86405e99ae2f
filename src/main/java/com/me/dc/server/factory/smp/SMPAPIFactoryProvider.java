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

    public static final String UES_API_CLASS = "UES_API_CLASS";

    public static final String APP_CTRL_API_CLASS = "APP_CTRL_API_CLASS";

    public static final String DCM_API_CLASS = "DCM_API_CLASS";

    public static UESAPI getUESAPI() {
        return (UESAPI) getImplClassInstance(UES_API_CLASS);
    }

    public static AppCtrlAPI getAppCtrlAPI() {
        return (AppCtrlAPI) getImplClassInstance(APP_CTRL_API_CLASS);
    }

    public static DCMAPI getDCMAPI() {
        return (DCMAPI) getImplClassInstance(DCM_API_CLASS);
    }
}
