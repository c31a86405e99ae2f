/*
 * Servlet filter that asks SecurityAddonHandler whether a request belongs on the endpoint security
 * add-on page and, if so, marks the request and sends a redirect there before passing the request
 * down the chain. The redirect carries a query parameter that stops the redirected request from
 * being sent there again.
 */
package com.adventnet.sym.webclient.filter;

import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.devicemanagement.framework.webclient.common.QuickLoadUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Redirects eligible requests to the endpoint security add-on page
 * */
public class SecurityAddonFilter implements Filter
{
    private String className = SecurityAddonFilter.class.getName();
    Logger logger = Logger.getLogger(className);
    @Override 
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override     
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        try {
            // Only the exact, case-sensitive value "true" counts, so
            // "?isSecurityAddonRedirect=TRUE" or a missing parameter gives false and the handler
            // is consulted.
            boolean isFreeEditionRedirectedRequest = servletRequest.getParameter("isSecurityAddonRedirect")!=null ? servletRequest.getParameter("isSecurityAddonRedirect").equals("true") : Boolean.FALSE;
            if(SecurityAddonHandler.redirectToSecurityAddonPage((HttpServletRequest) servletRequest) && !isFreeEditionRedirectedRequest){
            servletRequest.setAttribute("isSecurityAddonFreeEditionRedirect", Boolean.TRUE);
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            // Everything after # is a browser-side fragment and never reaches the server, which
            // sees webclient with the two query parameters.
            String baseURL= "webclient?isSecurityAddonRedirect=true&Admin=true#/uems/admin/endpoint-security";
            QuickLoadUtil.redirectURL(baseURL,(HttpServletRequest) servletRequest,response);
            }
            // The chain continues whether or not a redirect was sent, so later filters see the
            // request with the attribute set when it was.
            filterChain.doFilter(servletRequest, servletResponse);
        } catch (Exception exp) {
            // Any exception stops here, including one thrown further down the chain; it is logged
            // and rethrown, so the container's error handling answers the request.
            exp.printStackTrace();
            logger.log(Level.SEVERE, "Exception occurred in " + className + " Method :: doFilter.  Exception is " + exp.getMessage() );
            throw new ServletException(exp);
        }
    }

    @Override 
    public void destroy() {

    }
}
