package com.me.devicemanagement.framework.webclient.cache;

import javax.servlet.http.HttpServletRequest;

/**
 * Values kept in the session of the request's user.
 */
public interface SessionAPI {

    void addToSession(HttpServletRequest request, String name, Object value);

    /** The value kept under the name; null when there is none or the request has no session. */
    Object getSessionAttribute(HttpServletRequest request, String name);

    void removeSessionAttribute(HttpServletRequest request, String name);
}
