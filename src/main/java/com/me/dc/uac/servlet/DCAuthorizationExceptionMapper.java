/*
 * Turns a security-layer rejection stored on the request into a JSON error response. service
 * routes every request to authExceptionMapper. That method reads the IAMSecurityException saved as
 * a request attribute under its class name and maps its error code to a status and a DCAPIResponse
 * error body. It writes the body as JSON. Codes it does not recognise are forwarded to the common
 * error page.
 */
package com.me.dc.uac.servlet;

import com.adventnet.iam.security.IAMSecurityException;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class DCAuthorizationExceptionMapper extends HttpServlet {
    /**
     * Overriding service sends every HTTP method, not only GET or POST, down the same mapping
     * path.
     */
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.authExceptionMapper(req, resp);
    }

    private void authExceptionMapper(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        IAMSecurityException ex = (IAMSecurityException) request.getAttribute(IAMSecurityException.class.getName());
        // With no exception attribute or no error code, no status is set and nothing is written
        // here.
        String errorCode = ex != null ? ex.getErrorCode() : null;
        if (ex != null && errorCode != null) {
            Map<String, Object> errorMap = new HashMap<>();
            // Status mapping: extra parameters or extra JSON keys give 400, missing or failed
            // authentication 401, unauthorised 403, and an undefined JSON template or upload rule
            // 500.
            switch (errorCode) {
                case "EXTRA_PARAM_FOUND":
                case "EXTRA_KEY_FOUND_IN_JSON": {
                    response.setStatus(Response.Status.BAD_REQUEST.getStatusCode());
                    errorMap = DCAPIResponse.dcErrorResponse(DCAPIErrorCodes.EXTRA_PARAM, "dc.rest.api_extra_param", new String[0]);
                    break;
                }
                case "NOT_AUTHENTICATED":
                case "AUTHENTICATION_FAILED": {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    errorMap = DCAPIResponse.dcErrorResponse(DCAPIErrorCodes.UAC_UNAUTHENTICATED, "dc.rest.authentication.unauthenticated", new String[0]);
                    break;
                }
                case "UNAUTHORISED": {
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    errorMap = DCAPIResponse.dcErrorResponse(DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
                    break;
                }
                case "JSON_TEMPLATE_RULE_NOT_DEFINED":
                case "UPLOAD_RULE_NOT_CONFIGURED": {
                    response.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    errorMap = DCAPIResponse.dcErrorResponse(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                    break;
                }
                default: {
                    request.getRequestDispatcher("/jsp/common/errorPage.jsp").forward(request, response);
                    break;
                }
            }
            response.setHeader("content-type", "application/json");
            response.getWriter().println(new JSONObject(errorMap));
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
}
