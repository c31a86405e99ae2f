/*
 * Finds the Validator on the matched resource method, or else on its class, at authorization
 * priority. It makes a new instance of the named IdAuthorizer and passes it the values of the
 * named path parameter together with the CUSTOMER_ID and USER_ID servlet attributes. Those
 * attributes come from DmjRestAuthenticationFilter, which runs first at authentication priority. A
 * request with no Validator passes unchecked.
 */
package com.me.dmj.core.filter;

import com.me.dmj.core.IdAuthorizer;
import com.me.dmj.core.annotations.Validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.json.JSONObject;

/**
 * Runs the {@link Validator} of the called method (or its class): the ids of its path parameter go to its
 * authorizer with the caller's customer and user. An authorizer's WebApplicationException answers as
 * it is; any other failure answers 403.
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class DmjRestAuthorizationFilter implements ContainerRequestFilter {

    private static final Logger LOGGER = Logger.getLogger(DmjRestAuthorizationFilter.class.getName());

    @Context
    private ResourceInfo resourceInfo;

    @Context
    private HttpServletRequest servletRequest;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // The method's annotation wins, and the class annotation is read only when the method has
        // none.
        Validator validator = resourceInfo == null || resourceInfo.getResourceMethod() == null ? null
                : resourceInfo.getResourceMethod().getAnnotation(Validator.class);
        if (validator == null && resourceInfo != null && resourceInfo.getResourceClass() != null) {
            validator = resourceInfo.getResourceClass().getAnnotation(Validator.class);
        }
        if (validator == null) {
            return;
        }
        // A path parameter that is absent gives null ids, which reach the authorizer as they are.
        // The values are copied into a List<Object> to match the authorizer's signature.
        List<String> values = requestContext.getUriInfo().getPathParameters().get(validator.pathParam());
        List<Object> ids = values == null ? null : new ArrayList<>(values);
        Object customerID = servletRequest == null ? null : servletRequest.getAttribute("CUSTOMER_ID");
        Object userID = servletRequest == null ? null : servletRequest.getAttribute("USER_ID");
        try {
            // A new authorizer is made for every request through its no-argument constructor, so
            // no authorizer state carries over between requests.
            IdAuthorizer authorizer = validator.authorizerClass().getDeclaredConstructor().newInstance();
            // The customer id is passed as its decimal string, so Long 12 becomes "12". A USER_ID
            // that is not a Long throws ClassCastException, which the second catch turns into a
            // 403.
            authorizer.authorize(customerID == null ? null : String.valueOf(customerID), (Long) userID, validator.pathParam(), ids);
        } catch (WebApplicationException ex) {
            // A WebApplicationException, such as DmjAPIException, already carries its own
            // response, so it propagates unchanged.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, including one in creating the authorizer, aborts with 403 and
            // code COM0013, so the resource method never runs.
            LOGGER.log(Level.WARNING, "Ids of " + validator.pathParam() + " refused: " + ids, ex);
            JSONObject body = new JSONObject().put("status", 403).put("error_code", "COM0013").put("error_description", "Not authorized to perform this operation");
            requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).entity(body.toString()).type(MediaType.APPLICATION_JSON).build());
        }
    }
}
