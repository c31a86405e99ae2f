/*
 * Exposes the advanced-search promotion flag under "advSearch/promo". GET returns the service's
 * flag map, and DELETE asks the service to remove the promotion and reports whether anything
 * changed.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.ems.framework.common.api.annotations.AllowEntityFilter;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.service.AdvancedSearchService;

import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("advSearch")
public class AdvancedSearchController {
    /**
     * Each controller instance gets its own service, created at field initialization.
     */
    AdvancedSearchService service = new AdvancedSearchService();

    @GET
    @Path("promo")
    @AllowEntityFilter
    @Produces("application/advSearchPromotion.v1+json")
    public Map<String, Boolean> isSearchPromotionRequired() throws APIException {
        return service.isSearchPromotionRequired();
    }

    @DELETE
    @Path("promo")
    public Response removeSearchPromotion() {
        boolean advSearchPromotion = service.removeSearchPromotion();
        // A false result from the service becomes 304 Not Modified; true becomes 200 OK, both
        // without a body.
        if (!advSearchPromotion) {
            return Response.notModified().build();
        }
        return Response.ok().build();
    }
}
