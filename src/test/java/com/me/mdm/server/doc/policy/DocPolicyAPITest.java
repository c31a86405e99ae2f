/*
 * Adds a document policy for a customer that is fresh on each run, then lists the customer's
 * policies and checks that the stored settings come back. A policy without a name must be refused.
 * Requests go straight to DocPolicyAPIRequestHandler through a proxy servlet request that carries
 * the customer header and a JSON body.
 */
package com.me.mdm.server.doc.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.content.DocPolicyAPIRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.server.start.ServerStart;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A customer's document policies through the document policy API handler. */
class DocPolicyAPITest {

    /**
     * Per-run customer: a nanoTime of 1,234,567,890 gives 500,000,000 + 34,567,890 = 534,567,890,
     * so the listing holds only this run's policy.
     */
    private static final long CUSTOMER = 500_000_000L + System.nanoTime() % 100_000_000L;

    @BeforeAll
    static void schema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    /**
     * The proxy serves only the listed methods and returns null for the rest. The body can be read
     * again because getReader makes a new reader on each call.
     */
    private static APIRequest request(String method, String path, String body) {
        HttpServletRequest servletRequest = (HttpServletRequest) Proxy.newProxyInstance(DocPolicyAPITest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod":
                            return method;
                        case "getPathInfo":
                            return path;
                        case "getRequestURI":
                            return "/api/v1/mdm" + path;
                        case "getHeader":
                            return "X-Customer".equals(args[0]) ? String.valueOf(CUSTOMER) : null;
                        case "getParameterNames":
                            return Collections.emptyEnumeration();
                        case "getContentType":
                            return "application/json";
                        case "getReader":
                            return new BufferedReader(new StringReader(body));
                        default:
                            return null;
                    }
                });
        APIRequest apiRequest = new APIRequest(servletRequest);
        // urlStartKey is set after construction, on the APIRequest this helper returns.
        apiRequest.urlStartKey = "docpolicies";
        return apiRequest;
    }

    @Test
    void anAddedPolicyIsListedWithItsSettings() {
        DocPolicyAPIRequestHandler handler = new DocPolicyAPIRequestHandler();
        JSONObject added = (JSONObject) ((JSONObject) handler.doPost(request("POST", "/docpolicies",
                "{\"config_name\":\"Read only\",\"description\":\"no sharing\",\"document_share\":0,\"clip_restrict\":1,\"require_password\":1}"))).get("RESPONSE");

        JSONArray listed = ((JSONObject) ((JSONObject) handler.doGet(request("GET", "/docpolicies", ""))).get("RESPONSE")).getJSONArray("policy");
        // One policy is expected because the other test's POST is refused, so nothing else is
        // stored for this customer.
        assertEquals(1, listed.length());
        JSONObject policy = listed.getJSONObject(0);
        // The id returned by the POST must be the id in the listing, which ties the listed row to
        // this add.
        assertEquals(added.getLong("docpolic_id"), policy.getLong("docpolic_id"));
        assertEquals("Read only", policy.getString("config_name"));
        assertEquals(1, policy.getInt("clip_restrict"));
        assertEquals(1, policy.getInt("require_password"));
        // auto_download is absent from the POST body, so the 0 read back is the value stored when
        // the field is not given.
        assertEquals(0, policy.getInt("auto_download"));
    }

    @Test
    void aPolicyWithoutANameIsRefused() {
        DocPolicyAPIRequestHandler handler = new DocPolicyAPIRequestHandler();
        // The body has a description but no config_name, and that alone must make the handler
        // throw.
        assertThrows(APIHTTPException.class, () -> handler.doPost(request("POST", "/docpolicies", "{\"description\":\"x\"}")));
    }
}
