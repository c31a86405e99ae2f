package com.adventnet.sym.server.mdm.apps;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;

/**
 * App management: where the server keeps the app packages it distributes.
 */
public class MDMAppMgmtHandler {

    /** The model types (MdModelInfo.MODEL_TYPE) iOS apps are distributed to: 1 iPhone, 2 iPad. */
    public static final java.util.List<Integer> IOS_APP_DISTRIBUTION_ALLOWED_MODELS = java.util.Collections.unmodifiableList(java.util.Arrays.asList(1, 2));

    private static MDMAppMgmtHandler handler = null;

    public static synchronized MDMAppMgmtHandler getInstance() {
        if (handler == null) {
            handler = new MDMAppMgmtHandler();
        }
        return handler;
    }

    /** The app repository: {server home}/mdm/apprepository. */
    public String getAppRepositoryBaseFolderPath() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "mdm" + File.separator + "apprepository";
    }
}
