/*
 * Registers the sign-in filter, the response filter, the exception mapper and a small controller
 * under a private provider. It builds an in-memory Jersey application from that provider and sends
 * GET requests through it with no HTTP server. The signed-in user is set or cleared through
 * AuthUtil before each request. The controller echoes what the security context exposes, so the
 * responses show how the filter turns the stored credential into the request's principal.
 */
package com.me.ems.framework.common.api.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.ems.framework.uac.api.v1.model.User;

import java.net.URI;
import java.util.List;
import java.util.Set;

import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Only a signed-in user reaches the EMS API's controllers, as the principal of the request. */
class RestAuthenticationFilterTest {

    @Path("whoami")
    public static class WhoAmIController {
        @GET
        public String whoAmI(@Context SecurityContext securityContext) {
            // The cast relies on the filter installing a User as the principal.
            User user = (User) securityContext.getUserPrincipal();
            // Returns the name, the login id, whether Common_Write is held and the admin flag,
            // separated by spaces, so one string checks all four.
            return user.getName() + " " + user.getLoginID() + " " + securityContext.isUserInRole("Common_Write") + " " + user.isAdminUser();
        }

        /** Open to everyone, as the login page's details are. */
        @GET
        @Path("open")
        @PermitAll
        public String open(@Context SecurityContext securityContext) {
            return "open to " + securityContext.getUserPrincipal();
        }
    }

    /** A provider of its own, so that the filter is not added to the EMS API of the other tests. */
    enum TestProvider implements JerseyControllerLoader.Provider {
        AUTHENTICATED_API
    }

    /**
     * Built once for the class and shared by both tests.
     */
    private static ApplicationHandler handler;

    @BeforeAll
    static void registerLikeTheServices() {
        // The set names every class the application is built from, and is supplied lazily through
        // the lambda.
        JerseyControllerLoader.getInstance().addControllerClasses(TestProvider.AUTHENTICATED_API,
                () -> Set.of(RestAuthenticationFilter.class, RestResponseFilter.class, RestExceptionMapper.class, WhoAmIController.class));
        Application api = new Application() {
            @Override
            public Set<Class<?>> getClasses() {
                return JerseyControllerLoader.getInstance().getAllControllersForProvider(TestProvider.AUTHENTICATED_API);
            }
        };
        // ResourceConfig wraps the anonymous Application, so the classes are read from the loader
        // when the handler is built.
        handler = new ApplicationHandler(ResourceConfig.forApplication(api));
    }

    private static ContainerResponse get() throws Exception {
        return get("whoami");
    }

    private static ContainerResponse get(String path) throws Exception {
        URI base = URI.create("http://127.0.0.1/emsapi/");
        // No security context and empty properties are given, so any principal must come from the
        // filter; apply returns a future, and get waits for the response.
        return handler.apply(new ContainerRequest(base, base.resolve(path), "GET", null, new MapPropertiesDelegate(), null)).get();
    }

    @Test
    void requestWithoutSignedInUserIsUnauthorizedUnlessTheMethodIsOpenToAll() throws Exception {
        // Clearing the credential first keeps a user set by another test on this thread from
        // leaking in.
        AuthUtil.setUserCredential(null);
        ContainerResponse response = get();
        assertEquals(401, response.getStatus());
        // The 401 body is JSON, with the error code under errorCode.
        assertEquals("USER0005", new JSONObject((String) response.getEntity()).getString("errorCode"));
        ContainerResponse open = get("whoami/open");
        assertEquals(200, open.getStatus());
        // The principal prints as null, so the open method is reached without a user.
        assertEquals("open to null", open.getEntity());
    }

    @Test
    void signedInUserIsThePrincipalWithItsRolesAndIsDroppedAfterTheRequest() throws Exception {
        AuthUtil.setUserCredential(new Credential(5L, 7L, 9L, "admin", "-", "System", List.of("Common_Write"), 1L));
        ContainerResponse response = get();
        assertEquals(200, response.getStatus());
        // admin and 7 come from the credential, the first true from its Common_Write role, and the
        // last true is the admin flag the principal reports.
        assertEquals("admin 7 true true", response.getEntity());
        // The stored credential has been cleared by the time the response is returned, so the next
        // request on this thread starts without a user.
        assertEquals(null, AuthUtil.getUserCredential());
    }
}
