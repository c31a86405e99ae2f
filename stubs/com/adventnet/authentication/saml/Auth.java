// Stand-in for the maker's sign-in library (SAML single sign-on): checks an identity provider's response. This
// stand-in has no identity provider: every response is refused.
package com.adventnet.authentication.saml;

import com.adventnet.authentication.saml.settings.SamlSettings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Auth {

    private final SamlSettings settings;
    private boolean authenticated;

    public Auth(SamlSettings settings, HttpServletRequest request, HttpServletResponse response) {
        this.settings = settings;
    }

    public void processResponse() throws SamlException {
        authenticated = false;
        throw new SamlException("SAML_NOT_AVAILABLE", "SAML single sign-on is not available in this server");
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public String getNameId() {
        return null;
    }

    public SamlSettings getSettings() {
        return settings;
    }
}
