/*
 * Holds shared constants for the nginx debug feature: setting and property keys, request option
 * names, the disable task's name, and log folder paths built from the server home directory.
 */
package com.me.devicemanagement.onpremise.server.webserver.nginx;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;

public class NginxDebugConstants {

    /**
     * Private so the class is never instantiated; every member is used statically.
     */
    private NginxDebugConstants() {

    }

    public static final String NGINX_DEBUG_SETTINGS_KEY = "enable.nginx.debug";

    public static final String NGINX_DEBUG_MODE_ENABLE = "NGINX_DEBUG_MODE_ENABLE";

    public static final String NGINX_DEBUG_DAYS = "NGINX_DEBUG_DAYS";

    public static final String NGINX_DEBUG_ENABLE_TIME = "NGINX_DEBUG_ENABLE_TIME";

    public static final String NGINX_DEBUG_DISABLE_TIME = "NGINX_DEBUG_DISABLE_TIME";

    public static final String NGINX_DEBUG_FORCE_ENABLE = "NGINX_DEBUG_FORCE_ENABLE";

    public static final String NGINX_DEBUG_ENABLE_COUNT = "NGINX_DEBUG_ENABLE_COUNT";

    public static final String NGINX_DEBUG_UPLOAD_LIMIT_EXCEED_COUNT = "NGINX_DEBUG_UPLOAD_LIMIT_EXCEED_COUNT";

    public static final String NGINX_DEBUG_DISABLE_TASK = "NginxDebugDisableTask";

    public static final String NGINX_OPTIONS_ENABLE = "enable";

    public static final String NGINX_OPTIONS_DEBUG_DAYS = "debugDays";

    /**
     * Read once when the class is first initialised, and every path below is built from it, so an
     * exception thrown here fails class initialisation.
     */
    private static final String SERVER_HOME = ApiFactoryProvider.getUtilAccessAPI().getServerHome();

    private static final String LOGS_FOLDER = "logs";

    public static final String LOGS_FOLDER_PATH = SERVER_HOME + File.separator + LOGS_FOLDER;

    public static final String NGINX_DEBUG_LOGS_FOLDER_NAME = "nginxdebuglogs";

    /**
     * Example: with server home /opt/srv on a Unix-like system, this resolves to
     * /opt/srv/logs/nginxdebuglogs, and the upload path below resolves to
     * /opt/srv/logs/nginxdebuglogsupload.
     */
    public static final String NGINX_DEBUG_LOGS_FOLDER_PATH = LOGS_FOLDER_PATH + File.separator + NGINX_DEBUG_LOGS_FOLDER_NAME;

    public static final String NGINX_DEBUG_LOGS_UPLOAD_FOLDER = "nginxdebuglogsupload";

    public static final String NGINX_DEBUG_LOGS_UPLOAD_FOLDER_PATH = LOGS_FOLDER_PATH + File.separator + NGINX_DEBUG_LOGS_UPLOAD_FOLDER;
}
