package com.me.devicemanagement.framework.server.util;

/**
 * Framework name of the update parameters store (UpdateParams: PARAM_NAME, PARAM_VALUE); every
 * method is that of {@link com.me.devicemanagement.onpremise.server.util.UpdatesParamUtil}
 * (getUpdParameter, updateUpdParams, deleteUpdParameter, getUpdateProductMsg).
 */
public class UpdatesParamUtil extends com.me.devicemanagement.onpremise.server.util.UpdatesParamUtil {
}
