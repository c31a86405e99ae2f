package com.me.mdm.server.enrollment;

import javax.servlet.http.HttpServletRequest;

/**
 * Enrollment requests as devices address them in their HTTP requests.
 */
public class MDMEnrollmentHandler {

    /**
     * The enrollment request id (erid parameter) of the device request; null when it carries none.
     * A query string whose separators arrived as "&amp;" names the parameter "amp;erid".
     */
    public static Long fetcherid(HttpServletRequest request) {
        String erid = request.getParameter("erid");
        if (erid == null) {
            erid = request.getParameter("amp;erid");
        }
        if (erid == null || erid.trim().isEmpty()) {
            return null;
        }
        return Long.valueOf(erid.trim());
    }
}
