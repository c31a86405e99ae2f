/*
 * Builds an in-process Jersey ApplicationHandler over every controller registered under a provider
 * of the test's own, and sends ContainerRequest objects to it directly with no HTTP server. Each
 * request is answered according to the credential AuthUtil holds when it is sent. signOut clears
 * that credential after every test, so each test starts signed out. The upload test walks one file
 * through upload, status, download, a lookup under the wrong module, delete, and status again.
 */
package com.me.ems.framework.server.jersey;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.ems.framework.securitymgmt.api.jersey.SecurityMgmtFWJerseyControllers;
import com.me.ems.framework.uac.api.v1.controller.UserJerseyControllers;
import com.me.ems.onpremise.login.api.v1.controller.LoginJerseyControllers;
import com.me.ems.onpremise.useraccount.api.v1.controller.AccountJerseyControllers;
import com.me.server.start.ServerStart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.StreamingOutput;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The EMS API (/emsapi) as the services register it: its sign-in filters guard the framework's controllers. */
class EMSJerseyControllerTest {

    /**
     * Built once in registerLikeTheServices and shared by all tests; its controller set is fixed
     * when the handler is built.
     */
    private static ApplicationHandler handler;

    /** A provider of its own, registered as the services register the EMS API, so that other tests' EMS API stays as they build it. */
    enum TestProvider implements JerseyControllerLoader.Provider {
        EMS_API
    }

    @BeforeAll
    static void registerLikeTheServices() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Each method reference supplies one set of controller classes, and all of them are merged
        // under the test provider.
        JerseyControllerLoader.getInstance().addControllerClasses(TestProvider.EMS_API,
                EMSJerseyController::emsAPIJerseyControllers, EMSJerseyController::emsReportsAPIJerseyControllers,
                SecurityMgmtFWJerseyControllers::getSecurityMgmtEMSJerseyControllers, UserJerseyControllers::getJerseyControllers,
                LoginJerseyControllers::getJerseyControllers, AccountJerseyControllers::getJerseyControllers);
        // The servlet container's request, which the filters read, with no parameters, attributes or session.
        HttpServletRequest servletRequest = (HttpServletRequest) Proxy.newProxyInstance(EMSJerseyControllerTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        // The Application's getClasses reads the loader, so the handler serves exactly the classes
        // registered just above for TestProvider.EMS_API.
        handler = new ApplicationHandler(ResourceConfig.forApplication(new Application() {
            @Override
            public Set<Class<?>> getClasses() {
                return JerseyControllerLoader.getInstance().getAllControllersForProvider(TestProvider.EMS_API);
            }
        }).register(new AbstractBinder() {
            @Override
            protected void configure() {
                // The proxy is bound as the injectable HttpServletRequest, since no servlet
                // container exists here; boolean methods answer false and every other method
                // answers null.
                bind(servletRequest).to(HttpServletRequest.class);
            }
        }));
    }

    @AfterEach
    void signOut() {
        // Without this reset, a credential left by one test would let the next test's requests
        // through the sign-in filters.
        AuthUtil.setUserCredential(null);
    }

    private static ContainerResponse call(String method, String path, String contentType, byte[] body) throws Exception {
        URI base = URI.create("http://127.0.0.1/emsapi/");
        ContainerRequest request = new ContainerRequest(base, base.resolve(path), method, null, new MapPropertiesDelegate(), null);
        if (contentType != null) {
            request.getHeaders().add("Content-Type", contentType);
            request.setEntityStream(new ByteArrayInputStream(body));
        }
        return handler.apply(request).get();
    }

    @Test
    void controllersAnswerOnlySignedInUsers() throws Exception {
        // No credential is set, so the filters answer 401 before the controller runs.
        assertEquals(401, call("GET", "exportsettings/currentexportredacttype", null, null).getStatus());
    }

    @Test
    void uploadedFileIsRegisteredStreamedBackAndDeleted() throws Exception {
        // User id 1, name admin, role list Common_Write; the credential is set again before every
        // request in this test.
        AuthUtil.setUserCredential(new Credential(1L, 1L, 1L, "admin", "-", "System", List.of("Common_Write"), 1L));
        ContainerResponse upload = call("POST", "files?fileName=notes.txt&module=Support", "application/octet-stream",
                "agent logs".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, upload.getStatus(), String.valueOf(upload.getEntity()));
        // The upload answers with a map whose file_id is used to build every later path.
        Object fileID = ((Map) upload.getEntity()).get("file_id");

        AuthUtil.setUserCredential(new Credential(1L, 1L, 1L, "admin", "-", "System", List.of("Common_Write"), 1L));
        ContainerResponse status = call("GET", "fileUploadStatus/" + fileID + "?module=Support", null, null);
        // An upload finished within the same request already reports "completed".
        assertEquals("completed", ((Map) status.getEntity()).get("status"));

        AuthUtil.setUserCredential(new Credential(1L, 1L, 1L, "admin", "-", "System", List.of("Common_Write"), 1L));
        ContainerResponse download = call("GET", "files/" + fileID + "?module=Support", null, null);
        assertEquals(200, download.getStatus());
        // The download entity is a StreamingOutput, so its bytes are written into this buffer to
        // compare with the uploaded text.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        ((StreamingOutput) download.getEntity()).write(content);
        assertEquals("agent logs", content.toString(StandardCharsets.UTF_8));

        AuthUtil.setUserCredential(new Credential(1L, 1L, 1L, "admin", "-", "System", List.of("Common_Write"), 1L));
        ContainerResponse otherModule = call("GET", "files/" + fileID + "?module=Inventory", null, null);
        // The same file id asked for under another module answers 404, so a file is reachable only
        // through the module it was uploaded with.
        assertEquals(404, otherModule.getStatus(), String.valueOf(otherModule.getEntity()));

        AuthUtil.setUserCredential(new Credential(1L, 1L, 1L, "admin", "-", "System", List.of("Common_Write"), 1L));
        // The delete answers 204 with no body, and afterwards the status lookup for the same id
        // answers 404.
        assertEquals(204, call("DELETE", "files/" + fileID + "?module=Support", null, null).getStatus());
        AuthUtil.setUserCredential(new Credential(1L, 1L, 1L, "admin", "-", "System", List.of("Common_Write"), 1L));
        assertEquals(404, call("GET", "fileUploadStatus/" + fileID + "?module=Support", null, null).getStatus());
    }
}
