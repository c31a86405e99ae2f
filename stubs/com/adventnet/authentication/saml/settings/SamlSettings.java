// Stand-in for the maker's sign-in library (SAML single sign-on): the settings of the identity provider.
package com.adventnet.authentication.saml.settings;

public class SamlSettings {

    private final String idpNameIDAttribute;

    public SamlSettings(String idpNameIDAttribute) {
        this.idpNameIDAttribute = idpNameIDAttribute;
    }

    /** What the identity provider asserts as the name: a login name, or "mailID" for a mail address. */
    public String getIdpNameIDAttribute() {
        return idpNameIDAttribute;
    }
}
