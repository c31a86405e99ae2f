package com.me.devicemanagement.framework.webclient.common;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the browser on to a page of the console.
 */
public class QuickLoadUtil {

    /**
     * Redirects the request to the URL: one relative to the console (such as "webclient?...#/...") is taken from
     * the web application's context path, an absolute one ("/..." or with a scheme) as it is.
     */
    public static void redirectURL(String url, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String target = url.startsWith("/") || url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? url : request.getContextPath() + "/" + url;
        response.sendRedirect(response.encodeRedirectURL(target));
    }

    private QuickLoadUtil() {
    }
}
