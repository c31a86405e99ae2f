/*
 * Checks that the authorization exception mapper turns an IAMSecurityException left in a request
 * attribute into the matching HTTP status and a JSON error body. Each case builds a request proxy
 * whose only answering method is getAttribute, backed by a map keyed by the exception's class
 * name. It also builds a response proxy that records setStatus and hands out a PrintWriter over a
 * StringWriter. After service runs, the recorded status and the errorCode and errorMsg fields of
 * the written body are compared with the expected ones.
 */
package com.me.dc.uac.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.iam.security.IAMSecurityException;
import com.me.dc.common.api.response.DCAPIErrorCodes;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DCAuthorizationExceptionMapperTest {

    @Test
    void securityFailuresAnswerTheirStatusAndErrorBody() throws Exception {
        // The first three codes expect 400, 401 and 403 with their own error codes. The last
        // expects the upload-rule code to fall back to 500 with the internal error code.
        assertAnswer("EXTRA_KEY_FOUND_IN_JSON", 400, DCAPIErrorCodes.EXTRA_PARAM, "The request holds parameters that are not allowed");
        assertAnswer("AUTHENTICATION_FAILED", 401, DCAPIErrorCodes.UAC_UNAUTHENTICATED, "Sign in to use this API");
        assertAnswer("UNAUTHORISED", 403, DCAPIErrorCodes.UAC_UNAUTHORIZED, "You are not authorized to do this");
        assertAnswer("UPLOAD_RULE_NOT_CONFIGURED", 500, DCAPIErrorCodes.INTERNAL_ERROR, "The request could not be completed because of an internal error");
    }

    private static void assertAnswer(String securityCode, int status, Long errorCode, String errorMsg) throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(IAMSecurityException.class.getName(), new IAMSecurityException(securityCode));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getAttribute") ? attributes.get(args[0]) : null);
        // A one-element array lets the lambda record the status, since a captured local must be
        // effectively final. If setStatus is never called it stays 0, and the status check fails.
        int[] answered = new int[1];
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setStatus")) {
                        answered[0] = (Integer) args[0];
                    }
                    return method.getName().equals("getWriter") ? writer : null;
                });

        new DCAuthorizationExceptionMapper().service(request, response);
        // Flushing before reading makes sure anything the writer holds has reached the
        // StringWriter before the body is parsed.
        writer.flush();

        assertEquals(status, answered[0]);
        JSONObject json = new JSONObject(body.toString());
        // The DCAPIErrorCodes constants are Long objects, so the expected code is unboxed to
        // compare against getLong.
        assertEquals(errorCode.longValue(), json.getLong("errorCode"));
        assertEquals(errorMsg, json.getString("errorMsg"));
    }
}
