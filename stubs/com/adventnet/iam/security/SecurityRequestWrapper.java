// Stand-in for the maker's request-security library: the request as the security filter hands it on,
// with typed parameters, the client's address and the rule configured for its URL.
package com.adventnet.iam.security;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.w3c.dom.Element;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private static final String ATTRIBUTE = SecurityRequestWrapper.class.getName();

    private Element xmlInput;

    private SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /** The wrapper of the request, made once a request. */
    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        if (request instanceof SecurityRequestWrapper) {
            return (SecurityRequestWrapper) request;
        }
        SecurityRequestWrapper wrapper = (SecurityRequestWrapper) request.getAttribute(ATTRIBUTE);
        if (wrapper == null) {
            wrapper = new SecurityRequestWrapper(request);
            request.setAttribute(ATTRIBUTE, wrapper);
        }
        return wrapper;
    }

    /** The parameter as a number; null when absent; IAMSecurityException when it is not a number. */
    public Long getLongParameter(String name) {
        String value = getParameter(name);
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new IAMSecurityException("PATTERN_NOT_MATCHED");
        }
    }

    public String getRemoteUserIPAddr() {
        return getRemoteAddr();
    }

    public String getUserAgent() {
        return getHeader("User-Agent");
    }

    /** The rule configured for the request's path in its application; null when none is. */
    public ActionRule getURLActionRule() {
        return SecurityFilterProperties.getInstance(this).getActionRule(SecurityUtil.getRequestPath(this));
    }

    /** The root element of the XML that the request body ("zoho-inputstream") holds. */
    public Element getXMLParameter(String name) {
        if (xmlInput == null) {
            try (InputStream in = getInputStream()) {
                xmlInput = SecurityUtil.getDocumentBuilder().parse(in).getDocumentElement();
            } catch (Exception e) {
                throw new IAMSecurityException("INVALID_XML");
            }
        }
        return xmlInput;
    }
}
