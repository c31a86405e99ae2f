/*
 * Serves a one-controller application under a private provider, with the exception mapper as the
 * only other class. It checks the status and JSON body a client gets for each kind of
 * APIException. The path segment picks the failure: a status with one message and argument, a
 * status with several messages, or a bare error code. Requests go through an in-memory
 * ApplicationHandler, so no server or sign-in is involved.
 */
package com.me.ems.framework.common.api.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A controller's APIException reaches the client of the EMS API as its HTTP status and an error body. */
class RestExceptionMapperTest {

    @Path("nat")
    public static class NatController {
        @GET
        @Path("{port}")
        public String save(@PathParam("port") String port) throws APIException {
            if ("unsafe".equals(port)) {
                // Insertion order matters, because the client's errorMsg joins the messages in
                // this order.
                Map<String, Object> messages = new LinkedHashMap<>();
                messages.put("dc.admin.server.nat.port.invalid", new String[] { "natNsPort" });
                // A null argument array, for a message key whose text has no placeholder.
                messages.put("ems.rest.api.internal_error", null);
                throw new APIException(Response.Status.BAD_REQUEST, "NAT70804", messages);
            }
            if ("invalid".equals(port)) {
                // Status, code, message key, and the one argument that fills the key's
                // placeholder.
                throw new APIException(Response.Status.BAD_REQUEST, "NAT70802", "dc.admin.server.nat.port.invalid", "natHttpsPort");
            }
            // Only an error code with no status; the mapper answers 500 for it.
            throw new APIException("GENERIC0005");
        }
    }

    /** A provider of its own, so that the sign-in filters the services add to the EMS API stay out. */
    enum TestProvider implements JerseyControllerLoader.Provider {
        EMS_API
    }

    private static ApplicationHandler handler;

    @BeforeAll
    static void registerLikeTheServices() {
        // Without the sign-in filter in this set, requests need no credential.
        JerseyControllerLoader.getInstance().addControllerClasses(TestProvider.EMS_API,
                () -> Set.of(RestExceptionMapper.class, NatController.class));
        // served as EMSApplicationLoader serves the EMSAPI provider
        Application emsApi = new Application() {
            @Override
            public Set<Class<?>> getClasses() {
                return JerseyControllerLoader.getInstance().getAllControllersForProvider(TestProvider.EMS_API);
            }
        };
        // ResourceConfig wraps the anonymous Application, so the classes are read from the loader
        // when the handler is built.
        handler = new ApplicationHandler(ResourceConfig.forApplication(emsApi));
    }

    private static ContainerResponse get(String path) throws Exception {
        URI base = URI.create("http://127.0.0.1/api/");
        // A GET with no entity, security context or properties; get waits on the future that apply
        // returns.
        return handler.apply(new ContainerRequest(base, base.resolve(path), "GET", null, new org.glassfish.jersey.internal.MapPropertiesDelegate(), null)).get();
    }

    @Test
    void statusCodeAndResolvedMessageReachTheClient() throws Exception {
        ContainerResponse response = get("nat/invalid");
        assertEquals(400, response.getStatus());
        JSONObject body = new JSONObject((String) response.getEntity());
        assertEquals("NAT70802", body.getString("errorCode"));
        // The key is resolved to its text, and natHttpsPort fills its placeholder.
        assertEquals("The port given for natHttpsPort is not valid", body.getString("errorMsg"));
    }

    @Test
    void failureWithoutStatusAnswersServerError() throws Exception {
        ContainerResponse response = get("nat/other");
        assertEquals(500, response.getStatus());
        // An APIException without a status becomes a 500 response with its code in the body.
        assertEquals("GENERIC0005", new JSONObject((String) response.getEntity()).getString("errorCode"));
    }

    @Test
    void everyMessageOfAFailureWithSeveralCausesReachesTheClient() throws Exception {
        ContainerResponse response = get("nat/unsafe");
        assertEquals(400, response.getStatus());
        // Both resolved messages arrive, joined by one space, with natNsPort filling the
        // placeholder of the first.
        assertEquals("The port given for natNsPort is not valid The request could not be completed because of an internal error",
                new JSONObject((String) response.getEntity()).getString("errorMsg"));
    }
}
