package com.adventnet.sym.server.mdm.apps;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;

/**
 * App management: where the server keeps the app packages it distributes.
 */
public class MDMAppMgmtHandler {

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
