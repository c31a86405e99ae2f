// Stand-in for the maker's request-security library: validates an XML payload; here, that it is
// well-formed XML, read with the safe parser.
package com.adventnet.iam.security;

import java.io.StringReader;

import org.xml.sax.InputSource;

public class XMLParameterValidation {

    private final String payload;

    public XMLParameterValidation(String servletContextPath, String payload, boolean isInputStream, String templateName) {
        this.payload = payload;
    }

    public void validateXML() {
        try {
            SecurityUtil.getDocumentBuilder().parse(new InputSource(new StringReader(payload)));
        } catch (Exception e) {
            throw new IAMSecurityException("INVALID_XML");
        }
    }
}
