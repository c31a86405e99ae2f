/*
 * Checks which status and code a DCAPIException ends up with when no status is given or when it
 * wraps another exception, and how dcErrorResponse turns one into a Response.
 */
package com.me.dc.common.api.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.me.dc.common.api.utils.DCAPIException;

import java.io.IOException;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class DCAPIResponseTest {

    @Test
    void exceptionWithoutStatusIsAServerError() {
        // This constructor takes only a code and a message key, and the response falls back to
        // 500.
        Response response = DCAPIResponse.dcErrorResponse(new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error"));

        assertEquals(500, response.getStatus());
    }

    @Test
    void wrappingKeepsTheCauseOfAnAPIFailure() {
        // PushNotificationUtil wraps whatever it catches, its own UNAUTHORIZED failure included.
        DCAPIException unauthorized = new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "Unauthorized User");

        // Wrapping a DCAPIException keeps its status and message. Wrapping any other exception
        // gives 500, INTERNAL_ERROR and the cause's own message.
        DCAPIException wrapped = new DCAPIException(unauthorized);
        DCAPIException other = new DCAPIException(new IOException("disk full"));

        assertEquals(Response.Status.UNAUTHORIZED, wrapped.getHttpStatus());
        assertEquals("Unauthorized User", wrapped.getErrorMsg());
        assertEquals(Response.Status.INTERNAL_SERVER_ERROR, other.getHttpStatus());
        assertEquals(DCAPIErrorCodes.INTERNAL_ERROR, other.getErrorCode());
        assertEquals("disk full", other.getErrorMsg());
    }

    @Test
    void codeReadBackIsTheSameObject() {
        // SoftwareSettingsUtil and PackageService compare codes with ==.
        DCAPIException ex = new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.ACCESS_DENIED, "dc.rest.authentication.unauthorized");

        // Identity is checked on the exception itself and again after one level of wrapping.
        assertSame(DCAPIErrorCodes.ACCESS_DENIED, ex.getErrorCode());
        assertSame(DCAPIErrorCodes.ACCESS_DENIED, new DCAPIException(ex).getErrorCode());
    }
}
