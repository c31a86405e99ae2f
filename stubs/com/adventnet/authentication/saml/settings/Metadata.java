// Stand-in for the maker's sign-in library (SAML single sign-on): the service provider's metadata document. This
// stand-in holds no service provider, so the document names none.
package com.adventnet.authentication.saml.settings;

public class Metadata {

    public String getMetadataString() throws Exception {
        throw new IllegalStateException("SAML single sign-on is not available in this server");
    }
}
