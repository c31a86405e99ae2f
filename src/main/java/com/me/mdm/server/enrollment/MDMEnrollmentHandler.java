package com.me.mdm.server.enrollment;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Enrollment requests as devices address them in their HTTP requests, and the enrollment of the
 * device platform a request comes from (by its user agent).
 */
public class MDMEnrollmentHandler {

    /** The enrollment handler of the platform of the user agent: Android's, or the common one. */
    public static MDMEnrollmentHandler getEnrollmentHandler(String userAgent) {
        if (userAgent != null && userAgent.toLowerCase().contains("android")) {
            return new MDMAndroidEnrollmentHandler();
        }
        return new MDMEnrollmentHandler();
    }

    /**
     * The token with which the device of the enrollment request enrolls with the platform's
     * management service; the platforms without such a service have none (IOException).
     */
    public String getEnrollmentToken(Long enrollmentRequestId, Long customerId, int provisioningMode) throws Exception {
        throw new IOException("No enrollment token for this platform");
    }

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
