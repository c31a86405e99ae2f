package com.me.dc.common.api.filters;

import com.me.dc.common.api.annotations.AllowEntityFilter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * Trims the answer of a resource marked AllowEntityFilter (on the method or its class) to the
 * keys that the request names in its "fields" query parameter, parted by commas. Answers of
 * other resources, answers that are not maps, and requests without the parameter pass unchanged.
 */
@Provider
public class DCEntityResponseFilter implements ContainerResponseFilter {

	public static final String FIELDS_PARAM = "fields";

	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
		if (!isFilterAllowed() || !(responseContext.getEntity() instanceof Map)) {
			return;
		}
		List<String> fieldParams = requestContext.getUriInfo().getQueryParameters().get(FIELDS_PARAM);
		if (fieldParams == null || fieldParams.isEmpty()) {
			return;
		}
		Map entity = (Map) responseContext.getEntity();
		Map filtered = new LinkedHashMap();
		for (String fieldParam : fieldParams) {
			for (String field : fieldParam.split(",")) {
				String key = field.trim();
				if (!key.isEmpty() && entity.containsKey(key)) {
					filtered.put(key, entity.get(key));
				}
			}
		}
		responseContext.setEntity(filtered);
	}

	private boolean isFilterAllowed() {
		if (resourceInfo == null) {
			return false;
		}
		Method method = resourceInfo.getResourceMethod();
		Class<?> resourceClass = resourceInfo.getResourceClass();
		return (method != null && method.isAnnotationPresent(AllowEntityFilter.class))
				|| (resourceClass != null && resourceClass.isAnnotationPresent(AllowEntityFilter.class));
	}
}
