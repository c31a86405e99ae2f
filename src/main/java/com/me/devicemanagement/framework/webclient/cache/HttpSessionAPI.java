package com.me.devicemanagement.framework.webclient.cache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps the values in the request's servlet session: adding starts a session where there is none, reading and
 * removing do not.
 */
public class HttpSessionAPI implements SessionAPI {

    @Override
    public void addToSession(HttpServletRequest request, String name, Object value) {
        request.getSession(true).setAttribute(name, value);
    }

    @Override
    public Object getSessionAttribute(HttpServletRequest request, String name) {
        HttpSession session = request.getSession(false);
        return session == null ? null : session.getAttribute(name);
    }

    @Override
    public void removeSessionAttribute(HttpServletRequest request, String name) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(name);
        }
    }
}
