/*
 * Fakes a JAX-RS request with two dynamic proxies, one for UriInfo and one for
 * ContainerRequestContext, and checks that getParameters merges path, query and JSON body values
 * into one multimap. The request proxy keeps its entity stream in a one-element array, so a stream
 * set by the code under test replaces the one that is returned afterwards and read by the test.
 */
package com.me.dc.common.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;

class AuthorizationUtilTest {

    @Test
    void parametersOfPathQueryAndBodyAreReadAndTheBodyStaysReadable() throws Exception {
        MultivaluedMap<String, String> path = new MultivaluedHashMap<>();
        path.add("resourceID", "301");
        MultivaluedMap<String, String> query = new MultivaluedHashMap<>();
        query.add("templateId", "7");
        String json = "{\"collectionIds\":[11,12],\"label\":\"x\"}";
        // An array so that the lambda below can swap the stream when setEntityStream is called.
        InputStream[] entity = {new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))};
        // Answers only the two parameter getters; every other UriInfo method returns null.
        UriInfo uriInfo = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[]{UriInfo.class},
                (proxy, method, args) -> method.getName().equals("getPathParameters") ? path : method.getName().equals("getQueryParameters") ? query : null);
        ContainerRequestContext request = (ContainerRequestContext) Proxy.newProxyInstance(ContainerRequestContext.class.getClassLoader(),
                new Class<?>[]{ContainerRequestContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getUriInfo":
                            return uriInfo;
                        case "getEntityStream":
                            return entity[0];
                        case "setEntityStream":
                            // If the code under test replaces the body stream, the replacement is
                            // kept here, and the last assertion reads whichever stream this holds.
                            entity[0] = (InputStream) args[0];
                            return null;
                        default:
                            return null;
                    }
                });

        // The JSON numbers in the body's array are expected back as the strings 11 and 12, one
        // entry per element, next to the path and query values.
        MultivaluedMap<String, String> parameters = AuthorizationUtil.getParameters(request);

        // ConfigurationAuthorizationFilter reads the body's collectionIds, the others the path and query IDs.
        assertEquals(Arrays.asList("11", "12"), parameters.get("collectionIds"));
        assertEquals(List.of("301"), parameters.get("resourceID"));
        assertEquals(List.of("7"), parameters.get("templateId"));
        // The held stream must still yield the full original JSON after getParameters has read the
        // body.
        assertEquals(json, new String(entity[0].readAllBytes(), StandardCharsets.UTF_8));
    }
}
