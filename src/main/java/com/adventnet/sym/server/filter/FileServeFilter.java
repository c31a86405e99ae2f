/*
 * Guards requests whose normalized URI contains "/domains". When the authorization service says
 * the check is not skipped and is switched on, the request must carry a ResourceID parameter and a
 * path of the form /client-data/<cx>/domains/<domain>/, and the service must accept that triple;
 * otherwise the filter answers 403 and ends the chain. init must run before doFilter, because it
 * compiles the shared pattern and primes the service's resource cache.
 */
package com.adventnet.sym.server.filter;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SecurityUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileServeFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger("AgentServerAuthLogger");
    /**
     * Static, so all instances share the pattern that the last init call compiled.
     */
    private static Pattern pattern ;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        ApiFactoryProvider.getFileServeAuthorizationAPI().initResourceCache();
        // The non-greedy groups take the first segment after /client-data/ and the first after
        // /domains/. For example, "/client-data/12/domains/CORP/a.txt" yields "12" and "CORP".
        // Because find() is used, the match may start anywhere in the URI.
        pattern = Pattern.compile("/client-data/(.*?)/domains/(.*?)/"); // cx id and domain name
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String uri = SecurityUtil.getNormalizedRequestURI(request);
        // The conditions short-circuit left to right, so the service is consulted only for
        // "/domains" URIs.
        if(uri.contains("/domains") && !ApiFactoryProvider.getFileServeAuthorizationAPI().isFileServeAuthSkipNeeded(servletRequest) && ApiFactoryProvider.getFileServeAuthorizationAPI().isFileAuthorizationOn()) {
            String domainName = null;
            String resourceID = servletRequest.getParameter("ResourceID");
            if(resourceID != null) {
                Matcher m = pattern.matcher(uri);
                if(m.find()) {
                    String cxID = m.group(1);
                    domainName = m.group(2);
                    boolean flag = ApiFactoryProvider.getFileServeAuthorizationAPI().isValidRequest(cxID, resourceID, domainName);
                    if(flag) {
                        filterChain.doFilter(servletRequest, servletResponse);
                        // Returning here keeps the 403 code below from running after the chain has
                        // handled the request.
                        return;
                    }
                }
            }
            ((HttpServletResponse) servletResponse).setStatus(HttpServletResponse.SC_FORBIDDEN);
            ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_FORBIDDEN);
            // domainName stays null when ResourceID is absent or the pattern does not match.
            LOGGER.log(Level.SEVERE, "403 for request {0} query param is empty {1}, rsID:{2}, dn:{3}", new Object[] {uri, resourceID == null, resourceID, domainName});
            return;
        }
        // Requests outside the guarded case pass through unchanged.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
