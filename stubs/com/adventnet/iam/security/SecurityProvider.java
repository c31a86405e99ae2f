// Stand-in for the maker's request-security library: the provider a web application names in its security
// settings, which the library's filter asks to authorize each request that matches a URL rule. The library's own
// provider adds no check of its own; products extend it. (The SecurityFilter stand-in holds no URL rules and
// loads no provider.)
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class SecurityProvider {

    /** Throws IAMSecurityException when the request may not run the rule's action; the library's provider allows it. */
    public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule actionRule) {
    }
}
