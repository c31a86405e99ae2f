package com.me.ems.framework.common.factory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Common interface for authenticating and authorizing unified servlet requests
 * through the respective implementation versions.
 */

public interface UnifiedAuthenticationService {

    /**
     * This method is to provide abstraction in unified servlet
     */
    void init();

    /**
     * This method is to delegate authentication request to respective implementation versions
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    boolean authentication(HttpServletRequest request , HttpServletResponse response) throws ServletException, IOException;
    
    /**
     * This method is to delegate authorization request to respective implementation versions
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    boolean authorization(HttpServletRequest request , HttpServletResponse response) throws ServletException, IOException;
    
}
