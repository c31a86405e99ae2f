// Stand-in for the maker's sign-in library (SAML single sign-on): the state of single sign-on. This stand-in has
// no identity provider, so single sign-on is off.
package com.adventnet.authentication.saml.util;

import com.adventnet.authentication.saml.settings.SamlSettings;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class SamlUtil {

    /** Answers whether single sign-on is on, and its settings. */
    public static class SamlAuthHandler {
        public boolean isSamlEnabled(HttpServletRequest request) throws Exception {
            return SamlUtil.isSamlEnabled();
        }

        public SamlSettings getSamlSettings(HttpServletRequest request) {
            return new SamlSettings(null);
        }
    }

    private static final SamlAuthHandler HANDLER = new SamlAuthHandler();

    public static SamlAuthHandler getSamlAuthHandler() {
        return HANDLER;
    }

    public static boolean isSamlEnabled() throws Exception {
        return false;
    }

    /** Where sign-in pages of the web application start. */
    public static String getContextPath(HttpServletRequest request) {
        String context = request.getContextPath();
        return context == null || context.isEmpty() ? "/" : context;
    }

    /** An identifier for a SAML entity or message; XML ids must not start with a digit. */
    public String generateUniqueID() {
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }
}
