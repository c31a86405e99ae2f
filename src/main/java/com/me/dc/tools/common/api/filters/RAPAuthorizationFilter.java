/*
 * Rejects requests with 401 for marked resources when the server is in RAP mode and the caller's
 * remote access edition type is 2. The filter is name-bound by NotRAPProfessionalEdition, so it
 * runs only on marked classes or methods. It then checks whether the class or the method carries
 * the mark. A marked method named initiateChat on an unmarked class is the one exception: its JSON
 * body is read, put back into the request, and let through when chatType is 1.
 */
package com.me.dc.tools.common.api.filters;

import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.tools.common.api.annotations.NotRAPProfessionalEdition;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.message.internal.ReaderWriter;
import org.json.JSONException;
import org.json.JSONObject;

@Provider
@NotRAPProfessionalEdition
@Priority(4500)
public class RAPAuthorizationFilter implements ContainerRequestFilter {
	@Context
	private ResourceInfo resourceInfo;
	
	@Override
	public void filter(ContainerRequestContext containerRequestContext) throws IOException {
		
		
		Method resourceMethod = resourceInfo.getResourceMethod();
        Class<?> resourceClass = resourceInfo.getResourceClass();
		// The principal must be a DCUser: another type throws ClassCastException, and a null
		// principal fails at getLoginID below.
		DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
		
		boolean isNotRAPEdClass = resourceClass.isAnnotationPresent(NotRAPProfessionalEdition.class);
		boolean isNotRAPEdMethod = resourceMethod.isAnnotationPresent(NotRAPProfessionalEdition.class);
		
		boolean isRAP = CustomerInfoUtil.getInstance().isRAP();
		
		int editionType = (int) ToolsCommonUtil.getInstance().getRemoteAccessEditionType(dcUser.getLoginID());
		
		Response ACCESS_DENIED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
		
		// String.matches needs the whole name to match, so only a method named exactly
		// initiateChat qualifies.
		boolean isChat = resourceMethod.getName().matches("initiateChat");
		// Short-circuiting means the body is read only for a marked initiateChat method. Example:
		// {"chatType":1} makes isChatTypeAllowed true, so the method is not blocked, while
		// {"chatType":2} or an empty body blocks it.
		boolean isMethodBlocked = (isNotRAPEdMethod && (!isChat || !(isChatTypeAllowed(containerRequestContext))));
		// A marked class blocks every method in it, initiateChat included. Outside RAP mode, or
		// with any edition type other than 2, nothing is aborted.
		if (isRAP && editionType == 2 && (isNotRAPEdClass || isMethodBlocked)) {
			containerRequestContext.abortWith(ACCESS_DENIED);
		}
	}
	
	/**
	 * True only when chatType exists and its string form is exactly "1". A JSON number 1 and the
	 * string "1" both pass, while "01" does not.
	 */
	boolean isChatTypeAllowed(ContainerRequestContext containerRequestContext) { 
		try {
			String reqBody = getEntityBody(containerRequestContext);
			
			JSONObject requestBody = new JSONObject(reqBody);
			if(!requestBody.has("chatType")) {
				return false;
			}
			
			String chatType = String.valueOf(requestBody.get("chatType"));
			
			// Only chat type "1" is allowed in this edition
			return chatType == null ? false : chatType.equals("1");
		} catch(JSONException e) {
			// Malformed JSON, or a body that is a JSON array rather than an object, ends up here
			// and counts as not allowed.
			return false;
		}
    }
	
	// Reads the request body and puts it back so later readers still get it
	private String getEntityBody(ContainerRequestContext requestContext) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = requestContext.getEntityStream();
        final String defaultEntity = "{}";
        String result = defaultEntity;
        try {
            ReaderWriter.writeTo(in, out);
            byte[] requestEntity = out.toByteArray();
            // An empty body becomes "{}", which parses to an object with no chatType.
            if (requestEntity.length == 0) {
                result = defaultEntity;
            } else {
                result = new String(requestEntity, StandardCharsets.UTF_8);
            }
            // The original stream has been consumed by the copy, so without this reset the
            // resource method would receive an empty body.
            requestContext.setEntityStream(new ByteArrayInputStream(requestEntity));
        } catch (IOException ex) {

        }
        // If copying throws, result still holds "{}", so the caller sees no chatType.
        return result;
		
	}
	
}
