package com.me.ems.framework.common.api.v1.controller;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.common.api.v1.service.LiteFilterFetchValue;
import com.me.ems.framework.common.api.v1.service.LiteFilterValueFetchImpl;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

/**
 * The framework's lite filters with the values the user may choose (LiteFilterValueFetchImpl):
 * GET liteFilters?filters=alertType,... answers each named filter the framework knows, keyed by
 * its name in the order asked; a name it does not know is left out. The path and the media type
 * are chosen here, after the DC API's lite filters.
 */
@Path("liteFilters")
public class LiteFilterController {

    LiteFilterFetchValue liteFilterFetchValue = new LiteFilterValueFetchImpl();

    @GET
    @Produces("application/liteFilters.v1+json")
    public Map<String, LiteFilter> fetchFilters(@QueryParam("filters") String filters, @Context UriInfo uriInfo, @Context SecurityContext securityContext) throws APIException {
        if (filters == null || filters.trim().isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "filters");
        }
        User user = (User) securityContext.getUserPrincipal();
        MultivaluedMap paramMap = new MultivaluedHashMap(uriInfo.getQueryParameters());
        Map<String, LiteFilter> result = new LinkedHashMap<>();
        for (String filter : filters.split(",")) {
            LiteFilter liteFilter = liteFilterFetchValue.fetchValuesForFilter(filter.trim(), user, paramMap);
            if (liteFilter != null) {
                result.put(filter.trim(), liteFilter);
            }
        }
        return result;
    }
}
