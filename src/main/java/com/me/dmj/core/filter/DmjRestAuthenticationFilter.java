package com.me.dmj.core.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.filters.RestAuthenticationFilter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.json.JSONObject;

/**
 * Lets a request through only for a signed-in user (401 otherwise), and hands its customer and user on:
 * the X-Customer header as request property X-Customer, and the customer and user ids as servlet
 * attributes CUSTOMER_ID and USER_ID (the customer is the default one when the header names none and the
 * setup is not MSP), and the user as the request's security principal (an EMS User).
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class DmjRestAuthenticationFilter implements ContainerRequestFilter {

    private static final Logger LOGGER = Logger.getLogger(DmjRestAuthenticationFilter.class.getName());

    @Context
    private HttpServletRequest servletRequest;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        Long loginID = null;
        Long userID = null;
        try {
            loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        } catch (RuntimeException ex) {
            LOGGER.log(Level.INFO, "Cannot read the user of the request", ex);
        }
        if (loginID == null) {
            JSONObject body = new JSONObject().put("status", 401).put("error_description", "Unauthenticated request");
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity(body.toString()).type(MediaType.APPLICATION_JSON).build());
            return;
        }
        String customer = requestContext.getHeaderString("X-Customer");
        Long customerID = null;
        if (customer != null) {
            requestContext.setProperty("X-Customer", customer);
            if (customer.trim().matches("\\d+")) {
                customerID = Long.valueOf(customer.trim());
            }
        }
        if (customerID == null && !CustomerInfoUtil.getInstance().isMSP()) {
            customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        if (servletRequest != null) {
            servletRequest.setAttribute("CUSTOMER_ID", customerID);
            servletRequest.setAttribute("USER_ID", userID);
        }
        Credential credential = AuthUtil.getUserCredential();
        if (credential != null) {
            RestAuthenticationFilter.setUserSecurityContext(requestContext, credential);
        }
    }
}
