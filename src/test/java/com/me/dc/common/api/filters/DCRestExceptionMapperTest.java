/*
 * Registers a test controller, the exception mapper and the object mapper provider through
 * JerseyControllerLoader. It then builds an in-memory Jersey ApplicationHandler from that
 * provider's classes and sends GET requests straight to it, with no network. One resource throws a
 * DCAPIException and the other returns an org.json value, so the status and JSON body written for
 * each can be checked.
 */
package com.me.dc.common.api.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A DC API failure reaches the client as its status and the JSON error body. */
class DCRestExceptionMapperTest {

    @Path("rds")
    public static class ConnectionController {
        @GET
        @Path("connection")
        @Produces("application/rdsConnection.v1+json")
        public Map<String, Object> connect() throws DCAPIException {
            // As RDSOnPremiseService answers a request without a connection ID.
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_DATA, "dc.rest.api_param_missing", "ConnectionId");
        }

        @GET
        @Path("targets")
        @Produces("application/targets.v1+json")
        public Map<String, Object> targets() {
            // The map holds a JSONObject, so the body must carry it as a nested JSON object with a
            // resourceIds array; the second test reads this back.
            return Map.of("targetData", new JSONObject().put("resourceIds", new long[]{301, 302}));
        }
    }

    /** A provider of its own, so that the test controller is not added to the DC API of other tests. */
    enum TestProvider implements JerseyControllerLoader.Provider {
        DC_TEST_API
    }

    private static ApplicationHandler handler;

    @BeforeAll
    static void registerLikeTheServices() {
        // The mapper and provider are listed next to the controller, so the handler built from
        // this provider's classes uses them.
        JerseyControllerLoader.getInstance().addControllerClasses(TestProvider.DC_TEST_API,
                () -> Set.of(DCRestExceptionMapper.class, ObjectMapperProvider.class, ConnectionController.class));
        Application api = new Application() {
            @Override
            public Set<Class<?>> getClasses() {
                return JerseyControllerLoader.getInstance().getAllControllersForProvider(TestProvider.DC_TEST_API);
            }
        };
        // Built once in BeforeAll and shared by both tests.
        handler = new ApplicationHandler(ResourceConfig.forApplication(api));
    }

    /**
     * The status comes back through the one-element array because the method already returns the
     * body text.
     */
    private static String get(String path, int[] status) throws Exception {
        URI base = URI.create("http://127.0.0.1/dcapi/");
        // The path is resolved against the base, so rds/connection becomes /dcapi/rds/connection.
        // The request has no security context and no configuration.
        ContainerRequest request = new ContainerRequest(base, base.resolve(path), "GET", null, new MapPropertiesDelegate(), null);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // apply writes the response entity into the stream and returns a future; get waits for it.
        status[0] = handler.apply(request, body).get().getStatus();
        return body.toString(StandardCharsets.UTF_8);
    }

    @Test
    void failureAnswersItsStatusAndErrorBody() throws Exception {
        int[] status = new int[1];
        JSONObject body = new JSONObject(get("rds/connection", status));

        // 412 is PRECONDITION_FAILED, the status the controller gave the exception.
        assertEquals(412, status[0]);
        assertEquals(DCAPIErrorCodes.INVALID_DATA.longValue(), body.getLong("errorCode"));
        // The message key dc.rest.api_param_missing is expanded with its argument, ConnectionId,
        // into this text.
        assertEquals("The parameter ConnectionId is missing", body.getString("errorMsg"));
    }

    @Test
    void orgJsonValuesAreWrittenAsTheirJson() throws Exception {
        int[] status = new int[1];
        JSONObject body = new JSONObject(get("rds/targets", status));

        assertEquals(200, status[0]);
        // Index 1 is the second id, 302.
        assertEquals(302, body.getJSONObject("targetData").getJSONArray("resourceIds").getLong(1));
    }
}
