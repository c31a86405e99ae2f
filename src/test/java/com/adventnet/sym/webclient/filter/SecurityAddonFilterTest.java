/*
 * Checks that when the rest of the filter chain throws an unchecked exception,
 * SecurityAddonFilter.doFilter surfaces it as a ServletException. The request and response are
 * dynamic proxies that answer every boolean method with false and every other method with null, so
 * the filter runs without a servlet container. server.home is set and the schema applied first.
 */
package com.adventnet.sym.webclient.filter;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.server.start.ServerStart;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/** The web client's page filter hands a failure further down the chain on to the container. */
class SecurityAddonFilterTest {

    @Test
    void failureFurtherDownTheChainReachesTheContainer() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        // Boolean methods must get false, because a proxy handler that returns null for a
        // primitive return type makes the proxy call throw.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
            (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletResponse.class},
            (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        // The chain is a lambda standing in for FilterChain.doFilter, and it always throws
        // IllegalStateException.
        assertThrows(ServletException.class, () -> new SecurityAddonFilter().doFilter(request, response, (req, res) -> {
            throw new IllegalStateException("page failed");
        }));
    }
}
