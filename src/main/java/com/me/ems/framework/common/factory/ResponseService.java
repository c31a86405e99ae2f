package com.me.ems.framework.common.factory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;

/**
 * Interface for ResponseServiceImpl
 * @see com.me.ems.framework.common.api.filters.ResponseServiceImpl
 * @see com.me.ems.framework.common.summaryserver.service.ResponseServiceImpl
 */
public interface ResponseService {

    /**
     * This method is to filter the API response for the given request
     * @param requestContext
     * @param compRequestContext
     * @param request
     * @throws IOException
     */
    void filter(ContainerRequestContext requestContext, ContainerResponseContext compRequestContext,
        HttpServletRequest request) throws IOException;

}
