package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the web console.
 */
public class DMWebClientCommonUtil {

    /**
     * The folder the web console is served from: the request's web application root, else the console's
     * folder under the server home (webapps/DesktopCentral).
     */
    public static String getWebappsContextPath(HttpServletRequest request) {
        String path = request == null || request.getServletContext() == null ? null : request.getServletContext().getRealPath("/");
        if (path == null) {
            path = SyMUtil.getServerHomeDir() + File.separator + "webapps" + File.separator + "DesktopCentral";
        }
        return path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
    }
}
