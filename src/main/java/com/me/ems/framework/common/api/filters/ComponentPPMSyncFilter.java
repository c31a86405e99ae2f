package com.me.ems.framework.common.api.filters;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.annotations.ComponentPPMDependency;
import com.me.ems.framework.common.api.response.APIResponse;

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
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.message.internal.ReaderWriter;
import org.json.JSONObject;

/**
 * Priority 2100 puts this filter after AUTHORIZATION (2000), because request filters with lower
 * values run first.
 */
@Provider
@Priority(Priorities.COMPONENT_PPM_DEPENDENCY)
public class ComponentPPMSyncFilter implements ContainerRequestFilter {

    @Context
    private ResourceInfo resourceInfo;

    /**
     * Sync state is queried only when the method carries ComponentPPMDependency and every
     * non-blank condition holds. Otherwise the request passes.
     */
    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        // Extracting necessary annotations from the resourceMethod
        Method resourceMethod = resourceInfo.getResourceMethod();
        // This is null when the annotation is absent. The && below short-circuits before it is
        // dereferenced.
        ComponentPPMDependency componentPPMDependency = resourceMethod.getAnnotation(ComponentPPMDependency.class);

        // Retrieving path parameters from the HTTP request URI.
        MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
        
        // Getting the component's PPM sync status
        boolean isComponentPPMSyncDone = resourceMethod.isAnnotationPresent(ComponentPPMDependency.class) 
                        && ( componentPPMDependency.ifQueryParamPresent().trim().equals("")     // if ifQueryParamPresent is empty
                            || pathParameters.containsKey(componentPPMDependency.ifQueryParamPresent().trim())) // check if the specified param is present in the request path parameters
                        && ( componentPPMDependency.ifRequestParamPresent().trim().equals("")   // if ifRequestParamPresent is empty
                            || isRequestParamValuePresent(containerRequestContext, componentPPMDependency)  // check if the specified request param is present in the request body and matches the value if specified 
                        ) 
                        ? ApiFactoryProvider.getComponentPPMApi().isComponentPPMSyncDone() 
                        : Boolean.TRUE;

        // Aborts with CPPMS001 while component PPM sync is not done.
        if (!isComponentPPMSyncDone) {
            Response COMPONENT_PPM_SYNC_NOT_DONE = APIResponse.errorResponse("CPPMS001");
            containerRequestContext.abortWith(COMPONENT_PPM_SYNC_NOT_DONE);
        }

    }

    /**
     * Checks whether a request parameter value is present in the request context.
     *
     * @param containerRequestContext The container request context containing the request data.
     * @param componentPPMDependency The ComponentPPMDependency annotation containing information about the request param to check.
     * @return true if the request param value is present (or if no specific value is required), false otherwise.
     */
    private boolean isRequestParamValuePresent(ContainerRequestContext containerRequestContext, ComponentPPMDependency componentPPMDependency) {
        // Get the request body as a String
        String reqBody = getEntityBody(containerRequestContext);
        // The body must be a JSON object. An empty or unreadable body becomes {}, and malformed
        // JSON throws JSONException out of the filter.
        JSONObject requestBody = new JSONObject(reqBody);

        // Check if the request body contains the specified request param
        if (requestBody.has(componentPPMDependency.ifRequestParamPresent())) {
            // If no specific value is required, return true
            if (componentPPMDependency.ifRequestParamValuePresent().trim().equals("")) {
                // With a required value, the parameter's string form is compared
                // case-insensitively, so JSON true matches "TRUE".
                return true;
            }
            // If a specific value is required, check if it matches the value in the request body
            return requestBody.get(componentPPMDependency.ifRequestParamPresent()).toString().equalsIgnoreCase(componentPPMDependency.ifRequestParamValuePresent());
        }
        return false;
    }

    private String getEntityBody(ContainerRequestContext requestContext) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = requestContext.getEntityStream();
        // Empty bodies and read failures both leave this default.
        String result = "{}";
        try {
            ReaderWriter.writeTo(in, out);
            byte[] requestEntity = out.toByteArray();

            if (requestEntity.length != 0) {
                result = new String(requestEntity, StandardCharsets.UTF_8);
            }
            // Reading consumed the entity stream, so a buffered copy is set back for the resource
            // method to read.
            requestContext.setEntityStream(new ByteArrayInputStream(requestEntity));
        } catch (IOException ignore) {
        }

        return result;
    }

}
