/*
 * Turns each APIException that reaches the JAX-RS runtime into the answer
 * APIResponse.errorResponse builds from the exception's status and JSON body, and logs the failure
 * first.
 */
package com.me.ems.framework.common.api.filters;

import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers an APIException thrown by a REST controller with its status and error body.
 */
@Provider
public class RestExceptionMapper implements ExceptionMapper<APIException> {

    private static final Logger LOGGER = Logger.getLogger(RestExceptionMapper.class.getName());

    @Override
    public Response toResponse(APIException exception) {
        LOGGER.log(Level.INFO, "REST API failed with error code {0}", exception.getErrorCode());
        // The stack trace goes only to FINE, so it appears only when that level is enabled; INFO
        // keeps just the error code.
        LOGGER.log(Level.FINE, "REST API failure", exception);
        return APIResponse.errorResponse(exception);
    }
}
