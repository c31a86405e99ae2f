package com.me.mdm.api;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * One MDM API request as the request handlers see it. {@link #toJSONObject()} gives it in the form the
 * MDM services take:
 * <pre>
 * { "msg_header": { "request_url": ..., "resource_identifier": { "device_id": 12, ... },
 *                   "filters": { "customer_id": ..., "user_id": ..., "login_id": ..., "user_name": ..., query parameters } },
 *   "msg_body": { the JSON body, when there is one } }
 * </pre>
 * The resource identifiers come from the path: each segment followed by an id gives
 * "&lt;segment without its plural s&gt;_id" (/devices/12/apps/3 gives device_id 12 and app_id 3), starting at
 * the segment {@link #urlStartKey} when a handler sets it.
 */
public class APIRequest {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");

    public HttpServletRequest httpServletRequest;

    /**
     * The path segment the resource identifiers start at; null starts at the first segment.
     */
    public String urlStartKey;

    /**
     * The ids a resource method's path parameters give, under the parameters' own names (/oauth/{dirclien_id});
     * they stand beside those of the segments and win over them.
     */
    public Map<String, String> pathParameters;

    private HashMap<String, Object> parameterList;

    private String requestBody;

    public APIRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
        this.parameterList = new HashMap<>();
        if (httpServletRequest != null) {
            Enumeration<String> names = httpServletRequest.getParameterNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                this.parameterList.put(name.toLowerCase(), httpServletRequest.getParameter(name));
            }
            this.requestBody = readBody(httpServletRequest);
        }
    }

    /**
     * The query parameters, names in lower case.
     */
    public HashMap<String, Object> getParameterList() {
        return this.parameterList;
    }

    public HttpServletRequest getHttpServletRequest() {
        return this.httpServletRequest;
    }

    public JSONObject toJSONObject() {
        JSONObject header = new JSONObject();
        JSONObject filters = new JSONObject();
        for (String name : this.parameterList.keySet()) {
            filters.put(name, this.parameterList.get(name));
        }
        putUser(filters);
        JSONObject resourceIdentifier = new JSONObject();
        if (this.httpServletRequest != null) {
            header.put("request_url", this.httpServletRequest.getRequestURI());
            resourceIdentifier = getResourceIdentifier(this.httpServletRequest.getPathInfo(), this.urlStartKey);
        }
        if (this.pathParameters != null) {
            for (Map.Entry<String, String> parameter : this.pathParameters.entrySet()) {
                resourceIdentifier.put(parameter.getKey(), id(parameter.getValue()));
            }
        }
        header.put("resource_identifier", resourceIdentifier);
        header.put("filters", filters);
        JSONObject request = new JSONObject();
        request.put("msg_header", header);
        if (this.requestBody != null && !this.requestBody.trim().isEmpty()) {
            request.put("msg_body", new JSONObject(this.requestBody));
        }
        return request;
    }

    /**
     * Pairs each path segment with the id after it. An id that is a number is given as a Long.
     */
    static JSONObject getResourceIdentifier(String path, String urlStartKey) {
        JSONObject resourceIdentifier = new JSONObject();
        if (path == null) {
            return resourceIdentifier;
        }
        String[] segments = path.replaceAll("^/+", "").split("/");
        int start = 0;
        if (urlStartKey != null) {
            for (int i = 0; i < segments.length; i++) {
                if (segments[i].equalsIgnoreCase(urlStartKey)) {
                    start = i;
                    break;
                }
            }
        }
        for (int i = start; i + 1 < segments.length; i += 2) {
            String name = segments[i].toLowerCase();
            if (name.isEmpty()) {
                continue;
            }
            if (name.endsWith("s")) {
                name = name.substring(0, name.length() - 1);
            }
            resourceIdentifier.put(name + "_id", id(segments[i + 1]));
        }
        return resourceIdentifier;
    }

    private static Object id(String id) {
        try {
            return Long.valueOf(id);
        } catch (NumberFormatException ex) {
            // not a number: the id stays a string
            return id;
        }
    }

    private void putUser(JSONObject filters) {
        filters.remove("customer_id");
        filters.remove("user_id");
        filters.remove("login_id");
        filters.remove("user_name");
        Object customer = this.httpServletRequest == null ? null : this.httpServletRequest.getAttribute("CUSTOMER_ID");
        if (customer == null && this.httpServletRequest != null) {
            customer = this.httpServletRequest.getHeader("X-Customer");
        }
        if (customer != null && !"all".equalsIgnoreCase(customer.toString().trim())) {
            try {
                filters.put("customer_id", Long.valueOf(customer.toString().trim()));
            } catch (NumberFormatException ex) {
                LOGGER.log(Level.WARNING, "Invalid X-Customer {0}", customer);
            }
        }
        try {
            var authAPI = ApiFactoryProvider.getAuthUtilAccessAPI();
            if (authAPI == null) {
                LOGGER.log(Level.WARNING, "No sign-in service: the API request carries no user");
                return;
            }
            filters.put("user_id", authAPI.getUserID());
            filters.put("login_id", authAPI.getLoginID());
            filters.put("user_name", authAPI.getLoginName());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "No signed-in user for the API request", ex);
        }
    }

    private static String readBody(HttpServletRequest request) {
        String method = request.getMethod();
        if (method == null || "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method)) {
            return null;
        }
        String contentType = request.getContentType();
        if (contentType != null && !contentType.toLowerCase().contains("json")) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = request.getReader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
        } catch (IOException | IllegalStateException ex) {
            LOGGER.log(Level.WARNING, "Cannot read the API request body", ex);
            return null;
        }
        return body.toString();
    }
}
