/*
 * Logs every DCAPIException at INFO with its stack trace before turning it into the HTTP answer.
 */
package com.me.dc.common.api.filters;

import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a DCAPIException thrown by a DC REST resource with its status and error body.
 */
@Provider
public class DCRestExceptionMapper implements ExceptionMapper<DCAPIException> {

    private static final Logger LOGGER = Logger.getLogger(DCRestExceptionMapper.class.getName());

    @Override
    public Response toResponse(DCAPIException exception) {
        // The error code is joined into the message text, so each log line names the code
        // alongside the trace.
        LOGGER.log(Level.INFO, "DC REST API failed with error code " + exception.getErrorCode(), exception);
        return DCAPIResponse.dcErrorResponse(exception);
    }
}
