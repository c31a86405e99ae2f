// Stand-in for the maker's sign-in library (SAML single sign-on): a SAML sign-in that failed, with its error code.
package com.adventnet.authentication.saml;

public class SamlException extends Exception {

    private final String errorCode;

    public SamlException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
