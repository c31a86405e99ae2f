/*
 * Blocks requests whose endpoint maps to a functionality that is not enabled, except GET and HEAD
 * requests and paths matching an optional regex. init compiles the "skip" parameter into
 * skipPattern. doFilter asks isURLAllowedByDefault first, and only for other requests reads the
 * URL action rule from the SecurityRequestWrapper and passes it to isEndpointRestricted. A
 * restricted request ends with an IAMSecurityException instead of going down the chain.
 */
package com.me.devicemanagement.framework.webclient.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.UEMFunctionalityUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class FunctionalityRestrictionFilter implements Filter {

    private static final Logger logger = Logger.getLogger(FunctionalityRestrictionFilter.class.getName());
    /**
     * Null means no path is skipped; it is set only in init and read on every request.
     */
    public Pattern skipPattern = null;

    /**
     * Overridden method from the Filter interface
     * Initializes the FunctionalityRestrictionFilter
     *
     */
    @Override
    public void init(final FilterConfig filterConfig) throws ServletException
    {
        final String skip = filterConfig.getInitParameter("skip");
        // An absent or empty "skip" parameter leaves skipPattern null, so then only the HTTP
        // method can bypass the check.
        if (skip != null && skip.length() != 0) {
            this.skipPattern = Pattern.compile(skip);
        }
        logger.log(Level.SEVERE, "FunctionalityRestrictionFilter initialized.");
    }

    /**
     * Overridden method from the Filter interface
     * blocks requests whose endpoint functionality is restricted
     *
     * @param servletRequest  the ServletRequest object
     * @param servletResponse the ServletResponse object
     * @param filterChain     the FilterChain object to chain the filter
     * @throws IOException      if an I/O error occurs during this filter's processing of the servletRequest.
     * @throws ServletException if the processing fails for any other reason
     */
    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
       
        final HttpServletRequest request = (HttpServletRequest) servletRequest;

        if(!isURLAllowedByDefault(request)){
            SecurityRequestWrapper secureRequest = SecurityRequestWrapper.getInstance(request);
            // When no wrapper is returned the request is passed on without a restriction check.
            if (secureRequest!=null && isEndpointRestricted(secureRequest.getURLActionRule())) {
                logger.log(Level.SEVERE,"Functionality is blocked due to Functionality-based restriction for "+request.getRequestURI());
                // Throwing here, before filterChain.doFilter, keeps later filters and the servlet
                // from seeing the request.
                throw new IAMSecurityException("UNAUTHORISED");
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }


    @Override
    public void destroy()
    {
        logger.log(Level.SEVERE, "FunctionalityRestrictionFilter destroyed.");
    }

    public boolean isEndpointRestricted(ActionRule rule) {
        boolean isRestricted = Boolean.FALSE;
        // Nothing is restricted unless the "functionality_based_restriction" parameter is "true"
        // (any case). Once it is, a rule starts restricted and is freed only by a usable
        // "functionality" attribute. For example, "Patch:Deploy" builds the key "patch_deploy",
        // and "Patch:*" is allowed outright. A missing attribute, or one without a colon such as
        // "Patch", stays restricted.
        if ("true".equalsIgnoreCase(SyMUtil.getSyMParameter("functionality_based_restriction"))) {
            isRestricted = Boolean.TRUE;
            String functionalityString = rule.getCustomAttribute("functionality");
            if (functionalityString!=null) {
            // Only the first two colon-separated parts are used, so "A:B:C" is checked as "a_b".
            String[] funcArr = functionalityString.split(":");
            if(funcArr.length>1) {
                if ("*".equals(funcArr[1])) {
                    isRestricted = Boolean.FALSE ;
                } else {
                    String cacheKey = funcArr[0].toLowerCase()+"_"+funcArr[1].toLowerCase();
                    if (UEMFunctionalityUtil.isFunctionalityAllowed(cacheKey)) {
                        isRestricted = Boolean.FALSE;
                    }
                }
            } else {
                logger.log(Level.INFO,"Functionality param is not configured properly : "+functionalityString);
            }
            }
        }
        return isRestricted;
    }

    public boolean isURLAllowedByDefault(HttpServletRequest request) {
        try {
            // matches() needs the whole request path to fit the pattern, not just part of it.
            boolean isPatternMatched = (skipPattern == null) ? Boolean.FALSE : skipPattern.matcher(SecurityUtil.getRequestPath(request)).matches();
            String method = request.getMethod();
            if (isPatternMatched || ("get".equalsIgnoreCase(method) || "head".equalsIgnoreCase(method))) {
                //Allowed by default;
                return true;
            }
        } catch (Exception ex) {
            // Any failure while reading the path or method falls through to false, so the request
            // still gets the full restriction check.
            logger.log(Level.SEVERE, "Exception while checking default URL case :", ex);
        }
        return false;
    }
}
