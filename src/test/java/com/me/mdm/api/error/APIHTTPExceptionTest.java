/*
 * Runs a small Jersey resource in memory and checks the HTTP status and JSON error body produced
 * when its methods throw APIHTTPException or return an unsupported-method result. Each call builds
 * a fresh ApplicationHandler, so no socket is opened and the tests share no state.
 */
package com.me.mdm.api.error;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** An APIHTTPException thrown by an MDM REST job is answered as an HTTP error with the code's status. */
class APIHTTPExceptionTest {

    @Path("/mdm")
    public static class ErrorsResource {

        @GET
        @Path("/unsupported")
        public Object unsupported() {
            // a handler that does not override a method answers COM0001
            return new ApiRequestHandler().doPut(new APIRequest(null));
        }

        @GET
        @Path("/fail/{code}")
        public Object fail(@PathParam("code") String code) {
            // The path segment is the error code and "set_name" its only message argument, giving
            // "Required field is missing: set_name" for COM0029.
            throw new APIHTTPException(code, new Object[]{"set_name"});
        }

        @GET
        @Path("/status")
        public Object status() {
            // Built from a bare status with no arguments; the response is expected to carry that
            // status, 400.
            throw new APIHTTPException(400, null);
        }
    }

    private static ContainerResponse get(String path) throws Exception {
        // Only ErrorsResource is registered; apply returns a future whose get waits for the
        // finished response.
        ApplicationHandler handler = new ApplicationHandler(new ResourceConfig(ErrorsResource.class));
        // Base and request URIs are given separately so the path after the base is matched against
        // the @Path values; security context and properties are left null.
        ContainerRequest request = new ContainerRequest(URI.create("http://127.0.0.1/"), URI.create("http://127.0.0.1" + path),
                "GET", null, new MapPropertiesDelegate(), null);
        return handler.apply(request).get();
    }

    @Test
    void unsupportedMethodOfAHandlerAnswers405WithItsErrorCode() throws Exception {
        ContainerResponse response = get("/mdm/unsupported");

        assertEquals(405, response.getStatus());
        JSONObject body = new JSONObject((String) response.getEntity());
        assertEquals("COM0001", body.getString("error_code"));
        assertEquals(405, body.getInt("status"));
    }

    @Test
    void statusAndMessageComeFromTheCodeTableWithTheArguments() throws Exception {
        ContainerResponse missing = get("/mdm/fail/COM0029");
        assertEquals(400, missing.getStatus());
        assertEquals("Required field is missing: set_name", new JSONObject((String) missing.getEntity()).getString("error_description"));

        assertEquals(404, get("/mdm/fail/COM0008").getStatus());
        assertEquals(403, get("/mdm/fail/COM0013").getStatus());
        // a code without an entry is an internal error, described by itself
        ContainerResponse unknown = get("/mdm/fail/Unable%20to%20get%20Query");
        // The code reaches the exception decoded, as "Unable to get Query", because @PathParam
        // values are decoded by default.
        assertEquals(500, unknown.getStatus());
        assertEquals("Unable to get Query", new JSONObject((String) unknown.getEntity()).getString("error_description"));
    }

    @Test
    void explicitStatusWins() throws Exception {
        assertEquals(400, get("/mdm/status").getStatus());
    }
}
